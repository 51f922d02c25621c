package com.lannevik.SENKOM2;

/**
 * Maps enum ordinals to fixed case numbers starting at 1, so a switch on these enums keys on the
 * numbers below rather than on declaration order. An ordinal not listed keeps the default 0.
 */
final class EnumSwitchMap49252 {
    static final int[] $SwitchMap$com$lannevik$SENKOM2$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$lannevik$SENKOM2$PlaylistStatus;
    static final int[] $SwitchMap$com$lannevik$SENKOM2$PlaybackState;
    static final int[] $SwitchMap$com$lannevik$SENKOM2$RepeatMode;

    static {
        // Each store sits in its own try, so a constant that no longer exists is skipped with
        // NoSuchFieldError and the remaining entries are still filled.
        try {
            $SwitchMap$com$lannevik$SENKOM2$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$lannevik$SENKOM2$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // Sized from values().length, so every current ordinal has a slot even if it gets no case
        // number.
        $SwitchMap$com$lannevik$SENKOM2$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$lannevik$SENKOM2$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$lannevik$SENKOM2$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$lannevik$SENKOM2$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$lannevik$SENKOM2$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$lannevik$SENKOM2$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$lannevik$SENKOM2$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$lannevik$SENKOM2$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$lannevik$SENKOM2$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$lannevik$SENKOM2$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$lannevik$SENKOM2$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$lannevik$SENKOM2$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$lannevik$SENKOM2$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
