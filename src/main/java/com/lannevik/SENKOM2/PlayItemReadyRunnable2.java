package com.lannevik.SENKOM2;

final class PlayItemReadyRunnable2 implements Runnable {
    final ResultCallback callback;
    final AudioItem item;
    final PlayerActivity3 audio;

    PlayItemReadyRunnable2(PlayerActivity3 audio, AudioItem item, ResultCallback callback) {
        super();
        this.audio = audio;
        this.item = item;
        this.callback = callback;
    }

    /**
     * showingDialog is raised before showDialog(2). The item id reaches access$4100 only after the
     * dialog is shown.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        PlayerActivity3.access$3200(audio, item, callback);
        PlayerActivity3.access$4600(audio);
        audio.showingDialog = true;
        audio.showDialog(2);
        PlayerActivity3.access$4100(audio, item.getId());
    }
}
