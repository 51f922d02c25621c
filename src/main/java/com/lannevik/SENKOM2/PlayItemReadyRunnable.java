package com.lannevik.SENKOM2;

final class PlayItemReadyRunnable implements Runnable {
    final ResultCallback callback;
    final AudioItem item;
    final PlayerActivity2 audio;

    PlayItemReadyRunnable(PlayerActivity2 audio, AudioItem item, ResultCallback callback) {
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
        PlayerActivity2.access$3200(audio, item, callback);
        PlayerActivity2.access$4600(audio);
        audio.showingDialog = true;
        audio.showDialog(2);
        PlayerActivity2.access$4100(audio, item.getId());
    }
}
