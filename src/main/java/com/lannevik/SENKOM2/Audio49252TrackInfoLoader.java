package com.lannevik.SENKOM2;

final class Audio49252TrackInfoLoader implements Runnable {
    final Audio49252 audio;
    final AudioItem item;
    final ResultCallback callback;

    Audio49252TrackInfoLoader(Audio49252 audio, AudioItem item, ResultCallback callback) {
        this.audio = audio;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown; access$4100 gets the item id only after
        // showDialog(2).
        this.audio.removeDialog(3);
        Audio49252.access$3200(this.audio, this.item, this.callback);
        Audio49252.access$4600(this.audio);
        this.audio.infoDialogVisible = true;
        this.audio.showDialog(2);
        Audio49252.access$4100(this.audio, this.item.getId());
    }
}
