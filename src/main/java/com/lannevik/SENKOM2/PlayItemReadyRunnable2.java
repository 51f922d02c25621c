package com.lannevik.SENKOM2;

final class PlayItemReadyRunnable2 implements Runnable {
    final ResultCallback callback;
    final AudioItem item;
    final Audio47040 audio;

    PlayItemReadyRunnable2(Audio47040 audio, AudioItem item, ResultCallback callback) {
        super();
        this.audio = audio;
        this.item = item;
        this.callback = callback;
    }

    /**
     * showingTrackInfo is raised before showDialog(2). The item uri reaches isNewHtml only after the
     * dialog is shown.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio47040.setStreamTrackInfo(audio, item, callback);
        Audio47040.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Audio47040.isNewHtml(audio, item.getUri());
    }
}
