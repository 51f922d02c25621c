/*
 * Shows a playlist of audio tracks in a list screen and drives playback through a bound
 * AudioService, with an AudioCacheService handling downloads and cached progress. At creation the
 * playlist is either built at once from resource arrays and an asset, or, when it is expandable,
 * requested from Audio47332_PlaylistManager. The manager's results come back as broadcasts to
 * PlaylistManagerReceiver, which syncs the new playlist with the service, shows it and saves it.
 * Playback news flows the other way through AudioServiceReceiver, which updates the seek bar,
 * times, title and play/pause buttons only while the service is playing this activity's playlist.
 * onStart binds both services and registers the receivers, and onStop undoes each step, so the two
 * must stay paired. Repeat and shuffle choices are kept in the shared preferences file
 * "com.lannevik.SENKOM2.AudioActivity" and are reapplied to each playlist the manager delivers.
 */
package com.lannevik.SENKOM2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * A list activity that is also the click listener for its own transport controls; onCreate
 * attaches it to the play, pause, previous and next buttons and to the shuffle and repeat
 * indicator boxes, and onClick tells them apart by view id.
 */
public class Audio47332 extends SherlockListActivity
                      implements View.OnClickListener {

    /**
     * Created and registered in onStart only while null, then unregistered and set back to null in
     * onStop, so at most one registration exists per start/stop cycle.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and cleared in onStop, so it cannot outlive the visible period
     * of the screen.
     */
    private Audio47251CacheRefreshTask pendingTask;
    /**
     * Track whose info the track-info dialog is fetching. The context menu sets it before
     * showDialog so onPrepareDialog can read it. It is saved under "GettingTrackInfo" so a fetch
     * survives recreation, and it is cleared by showTrackInfo, by a failed asset open and by
     * onDestroy.
     */
    AudioItem pendingItem;
    /**
     * When true, the next refreshList may start playback from track 0 and then resets it to false;
     * onCreate clears it before any playlist load is requested.
     */
    boolean playlistPending;
    /**
     * Set in onRetainNonConfigurationInstance during a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; it is true for
     * expandable playlists and is saved across recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the loading spinner made before the menu existed.
     * onCreateOptionsMenu replays it once refreshItem is found, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * True when the playlist is built by the playlist manager rather than directly; it gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item whose action view is swapped for a spinner; null when the menu has not
     * been created yet or the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * List view state captured in onSaveInstanceState, read back in onRestoreInstanceState, and
     * applied once in onResume before being cleared.
     */
    private Parcelable listState;
    /**
     * Asynchronous track-info fetch now running. onDestroy cancels it, and showTrackInfo drops it
     * once results arrive.
     */
    LoadTask loadTask;
    /**
     * Blinks the current-time view while playback is paused; startTimeBlink starts it and
     * showTimeCurrent stops it and leaves the time visible.
     */
    TimeBlinker timeBlinker = new TimeBlinker(new Audio47332BlinkTask(this));
    /**
     * Playlist shown in the list. The receivers and helper classes read and replace it, and it is
     * swapped whenever the manager reports a loaded or expanded list.
     */
    Playlist playlist;
    CacheStore cacheStore;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Reference to the bound playback service. It is null until a connection exists and is cleared
     * in onDestroy, so callers here test it before use.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Static, so its value is shared by all instances of this activity in the process.
     */
    private static boolean enabled = true;

    /**
     * Static helper shared by all instances; onCreate asks it whether the action bar should show
     * home-as-up.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    // used to load track info
    volatile String lastHtml;
    /**
     * -1 means the theme index has not been resolved yet; onCreate resolves it only in that case.
     */
    int theme = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private SourceType sourceType = SourceType.STREAM;
    /**
     * One toast is reused, so quick shuffle or repeat toggles replace its text instead of queueing
     * separate toasts.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be showing. It is saved across recreation; when
     * set, onCreate loads the playlist with no age limit and onPrepareDialog fills the dialog.
     */
    boolean showingTrackInfo;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // state variables
    boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;

    /**
     * These flags gate the matching context menu entries and the actions behind them; the ringtone
     * entry also needs a phone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    // used to get and set details about current track
    String statusText;

    // used in the context menu and track info
    private int indexOffset;

    // used to get and show track info
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;

    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState only while the
     * dialog shows, so a recreated dialog can return to the same place.
     */
    int trackInfoScrollY;

    boolean updatePending = false;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI thread
     * after the current message finishes.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 means it could not be read.
     */
    private int rotation = -1;

    /**
     * Both connections receive this activity. serviceConnection is passed to bindService from
     * onStart and playTrack, cacheServiceConnection only from onStart, and onStop unbinds both.
     */
    private ServiceConnection serviceConnection = new Audio47332ServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new Audio47332CacheServiceConnection(this);
    AudioCacheService audioCacheService;
    boolean cacheBound;

    /**
     * Posted on the seek bar with a 1000 ms delay by updateSeekBar, and only while the service
     * reports it is playing.
     */
    Runnable progressUpdater = new Audio47332ProgressUpdater(this);

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; they must stay
     * distinct.
     */
    static final int TRACK_INFO_ID = 2,
                     ABOUT_DIALOG_ID = 0,
                     DOWNLOADING_TRACK_ID = 3;

    /**
     * Builds the share text for one item. With a title it gives "title (album, artist, year)",
     * leaving out empty parts and the parentheses when all are empty; for example title "Song",
     * album "A", no artist, year "1999" gives "Song (A, 1999)". Without a title it uses the URI
     * alone. The result is placed into the listening_to string, so a null item still yields that
     * string with an empty value.
     */
    private String getListeningText(AudioItem audioItem) {
        String result = "",
               title = null,
               albumTitle = null,
               artist = null,
               year = null;
        boolean haveAlbum = false,
                haveArtist = false,
                haveYear = false;

        if (audioItem != null) {
            title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                albumTitle = audioItem.getAlbum();
                artist = audioItem.getArtist();
                year = audioItem.getYear();
                haveAlbum = albumTitle != null && albumTitle.length() > 0;
                haveArtist = artist != null && artist.length() > 0;
                haveYear = year != null && year.length() > 0;

                // The first part present opens the list inside the parentheses and later parts are
                // joined with ", ", so no stray separator appears when album or artist is missing.
                if (haveAlbum || haveArtist || haveYear) {
                    result = title + " (";

                    if (haveAlbum) {
                        result += albumTitle;

                        if (haveArtist) {
                            result += ", " + artist;
                        }

                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveArtist) {
                        result += artist;

                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }

                    result += ")";
                } else {
                    result = title;
                }

                // The URI is added after a space only when the item allows sharing it, for example
                // "Song (A) uri".
                if (audioItem.isUriShared()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += audioItem.getUri();
                }
            } else {
                // A track with no title falls back to its URI; if that is empty too the text stays
                // empty.
                String uri = audioItem.getUri();

                if (uri != null && uri.length() > 0) {
                    result = audioItem.getUri();
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Builds a plain-text ACTION_SEND intent. First choice is the service's now-playing text,
     * unless it is the no_track placeholder, followed by the URI when the current item shares it.
     * With no current track it uses the selected playlist item via getListeningText. If the text
     * is still empty it names the app instead.
     */
    private Intent createShareIntent() {
        String text = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                    !nowPlayingText.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlayingText);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isUriShared()) {
                if (text.length() > 0) {
                    text += " ";
                }

                text += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // there is a selection
            AudioItem audioItem = playlist.getCurrentItem();
            text = getListeningText(audioItem);
        }

        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActivityUtils.getAppTitle(this, theme));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        return shareIntent;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type, that the device has a phone. Each
     * failing check shows its own long toast. Otherwise SetRingtoneService is started with the
     * item, the playlist folder and the type, and its outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int clickedIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(clickedIndex)) {
                    audioItem = playlist.getItem(clickedIndex);
                }

                if (audioItem != null) {
                    if (audioItem.getSourceType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // don't try to set ringtone on a non-phone device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // SD card not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * ageInMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver; the latter leads to an expansion.
     */
    private void requestPlaylistLoad(long ageInMillis) {
        Intent intent = new Intent("com.lannevik.SENKOM2.Audio47332.PlaylistManager.action.LOAD",
                null, this, Audio47332_PlaylistManager.class);

        intent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME",
                "Audio47332_playlist.json");
        intent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(intent);
    }

    /**
     * Does nothing for a null list view. The first call creates the adapter and later calls hand
     * the current playlist to it. The scroll position saved by saveListState under "listIndex" and
     * "listTop" is then restored, defaulting to the top row at offset 0.
     */
    private void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio47332));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

            if (sharedPrefs != null) {
                int index = sharedPrefs.getInt("listIndex", 0);
                int top = sharedPrefs.getInt("listTop", 0);

                // restore list position
                getListView().setSelectionFromTop(index, top);
            }

            // start playing the new playlist if the audio service is stopped,
            // or if it is paused with a different playlist
            if (playlistPending && playlist != null && audioService != null) {
                // Compared before deciding to start, so a paused session on this same playlist is
                // left paused rather than restarted from track 0.
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    // Playback starts only when the service is stopped, or when it is paused on a
                    // different list.
                    playTrack(0);
                }

                // Cleared whether or not playback started, so a later refresh will not start
                // playback again.
                playlistPending = false;
            }
        }
    }

    // fills the track info from a live stream's metadata
    void setStreamTrackInfo(AudioItem item, ResultCallback info) {
        if (info != null && info != ResultCallback.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }

            // Five lines, one per metadata value: online or offline from a non-zero status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate, each
            // formatted through its string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.getCurrentListeners()),
                            Integer.valueOf(info.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.getBitrate()))).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Looks the view up lazily and caches it; with no such view in the layout the text is dropped.
     */
    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    final void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    final void setTrackTitle(String title) {
        // Stored before the view lookup, so the text is kept and saved under "StatusText" even
        // when the title view is absent.
        this.statusText = title;

        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. RepeatMode.valueOf
     * throws IllegalArgumentException for a stored string that is not an exact constant name. The
     * fallback to the playlist, then the service, then OFF runs only when no preferences object is
     * returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.lannevik.SENKOM2.AudioActivity",
                MODE_PRIVATE);

        if (sharedPrefs != null) {
            repeatMode = RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the play order, stored under "PLAYLIST_MODE" and defaulting
     * to SEQUENTIAL.
     */
    final PlayOrder getPlayOrder() {
        PlayOrder playOrder = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.lannevik.SENKOM2.AudioActivity",
                MODE_PRIVATE);

        if (sharedPrefs != null) {
            playOrder = PlayOrder.valueOf(sharedPrefs.getString("PLAYLIST_MODE",
                    PlayOrder.SEQUENTIAL.name()));
        }

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Saves the first visible row and its top pixel offset, so a list scrolled with row 12 sitting
     * 30 px above the top stores index 12 and top -30. It also stores the playlist's playback
     * state and current index when a playlist exists. commit writes synchronously before
     * returning.
     */
    private void saveListState() {
        int index = getListView().getFirstVisiblePosition();
        View itemView = getListView().getChildAt(0);
        int top = (itemView == null) ? 0 : itemView.getTop();
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * list; the receivers and button logic use it to ignore a service busy with another playlist.
     */
    final boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * The blinking stops and the time shows only once the current time view has been found, which
     * setTimeCurrent does.
     */
    final void showTimeCurrent() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; only a phone type of PHONE_TYPE_NONE
     * counts as having no phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            hasPhone = !(phoneType == TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * With the refresh item present the spinner is shown at once; otherwise the request is
     * deferred through progressPending until onCreateOptionsMenu finds the item.
     */
    private void showLoadingIndicator() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Hands a new playlist to the service while keeping the service's track position. If the
     * service holds a list that is not identical to the activity's but is the same playlist as the
     * new one, the now-playing index is carried over into the new list and its playback state is
     * copied. If the service holds a different playlist, the method returns before calling
     * setPlaylist, so that playback is left alone. Null arguments or no service do nothing.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.logState();
                if (!audioPlaylist.isIdenticalTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is trusted only if its item matches what
                    // the service reports as playing.
                    int currentIndex = audioPlaylist.getCurrentIndex();

                    // check that the audio playlist's current item is the one being played
                    if (currentIndex == -1 ||
                            !AudioItem.isSameItem(audioPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        // did not find it. try to use the current audio service's now playing
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            // find this item's index in the new list
                            currentIndex = newPlaylist.indexOfItem(nowPlaying);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlaying.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // now make the index of this playlist match the
                    // now playing item
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Runs even when the lists were identical, so the new list always reflects the
                // service's current state.
                newPlaylist.setPlaybackState(audioService.getState());
            }

            // Now pass this playlist to the audio service
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Also clears progressPending, so a menu created later will not bring the spinner back.
     */
    final void hideLoadingIndicator() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Null or empty text is ignored; the single cached toast is created on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE action,
     * since the intent carries only the file name; the order must stay so the manager finds the
     * list.
     */
    final void savePlaylistFile() {
        // save the expanded list
        Intent intent = new Intent("com.lannevik.SENKOM2.Audio47332.PlaylistManager.action.SAVE",
                null, this, Audio47332_PlaylistManager.class);

        intent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME",
                "Audio47332_playlist.json");
        Audio47332_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * False for null; otherwise true whenever the value differs from lastHtml, including the first
     * check when lastHtml is still null.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for that URI.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The pause button shows only while playing this activity's playlist; otherwise play shows.
     * Exactly one of the two is visible, and the buttons are looked up lazily.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * playlist: max becomes the track duration, progress the position, and both times are
     * formatted, with -1 from the service shown as "0:00". While playing it schedules
     * progressUpdater one second later. Otherwise the bar is disabled.
     */
    final void updateSeekBar() {
        int time = -1;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Runs only when no title view is cached yet, as after playTrack or onStop
                    // clears it, so a fresh screen picks up the current title.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    time = audioService.getPosition();

                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeCurrent(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    time = audioService.getDuration();
                    if (time != -1) {
                        setTimeTotal(TimeFormatter.format(time));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new Audio47332SeekListener(this));

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Turns playback broadcasts from the service into screen updates. It acts only while the
     * service plays this activity's playlist, so news about another playlist is ignored. It is
     * registered in onStart and unregistered in onStop.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Audio47332 activity;

        public AudioServiceReceiver(Audio47332 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (activity.isPlayingPlaylist()) {
                if ("com.lannevik.SENKOM2.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.lannevik.SENKOM2.extra.STATE");

                    // The extra must hold an exact PlaybackState name; valueOf throws for null or
                    // any other text.
                    PlaybackState state = PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // A new track is starting, so the title is refreshed, pause shows,
                        // blinking stops and the time is reset to zero.
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }

                            activity.updatePlayButtons(true);
                            activity.showTimeCurrent();

                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }

                            activity.setTimeCurrent("0:00");
                            break;

                        case Stopped:
                            // Resets the bar and time and clears the title unless it already shows
                            // the no_track placeholder.
                            activity.resetSeekBar();
                            activity.updatePlayButtons(false);
                            activity.showTimeCurrent();
                            if (activity.statusText != null &&
                                    !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }

                            break;

                        case Playing:
                            // updateSeekBar also restarts the once-a-second progress updates.
                            activity.updateSeekBar();
                            activity.updatePlayButtons(true);
                            activity.showTimeCurrent();

                            break;

                        case Paused:
                            // Play shows again and the time blinks to mark the pause.
                            activity.updatePlayButtons(false);
                            activity.startTimeBlink();
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so they reflect the new state.
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lannevik.SENKOM2.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored until a seek bar has been found; otherwise both the bar and the
                    // current time jump to the reported position.
                    if (activity.seekBar != null) {
                        int position = intent.getIntExtra("com.lannevik.SENKOM2.extra.SEEK_POSITION", 0);

                        activity.seekBar.setProgress(position);
                        activity.setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.lannevik.SENKOM2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingTextStr =
                            intent.getStringExtra("com.lannevik.SENKOM2.extra.NOW_PLAYING_TEXT");

                    // A missing or empty text shows the no-track string. A text that arrives while
                    // the service is stopped is blanked, and a title that already shows the
                    // no-track string stays.
                    if (nowPlayingTextStr == null || nowPlayingTextStr.length() == 0) {
                        nowPlayingTextStr = activity.getString(R.string.no_track);
                    } else if (activity.audioService != null &&
                            activity.audioService.getState() == PlaybackState.Stopped &&
                            activity.statusText != null) {
                        nowPlayingTextStr = activity.statusText.equals(activity.getString(R.string.no_track))
                                ? activity.statusText : "";
                    }

                    activity.setTrackTitle(nowPlayingTextStr);
                } else if ("com.lannevik.SENKOM2.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.lannevik.SENKOM2.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.lannevik.SENKOM2.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the activity's
     * playlist, get the stored repeat and play-order settings, are synced with the service and
     * shown; a missing saved file starts an expansion; expansion errors hide the spinner.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio47332 activity;

        public PlaylistManagerReceiver(Audio47332 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Got the playlist, so now get the current track
                boolean playingThisPlaylist = activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder playOrder = activity.getPlayOrder();
                // The manager hands the list over through a static slot; null means nothing is
                // ready and the screen stays as it is.
                Playlist newPlaylist = Audio47332_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    // The stored settings override whatever modes the loaded file carried.
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);

                    activity.syncPlaylist(activity.playlist);

                    activity.refreshList(activity.getListView());

                    activity.applyPlaylistModes();

                    // The freshly loaded list is written back through the manager.
                    activity.savePlaylistFile();

                    // Hands the new list to the service again even though syncPlaylist did so,
                    // this time also when the service had no playlist.
                    if (playingThisPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                    }

                    activity.updateSeekBar();

                    // A paused service playing this list makes the time blink, since no new
                    // STATE_CHANGED arrives to start it.
                    if (activity.audioService != null && activity.isPlayingPlaylist()) {
                        if (activity.audioService.getState() == PlaybackState.Paused) {
                            activity.startTimeBlink();
                        }
                    }
                }
            } else if ("com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // the playlist has not been saved, so expand it
                activity.expandPlaylist();
            } else if ("com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, except the list is not saved here; expandPlaylist
                // already asked the manager to save after expanding.
                boolean playingThisPlaylist = activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder playOrder = activity.getPlayOrder();
                Playlist expandedPlaylist = Audio47332_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    activity.playlist = expandedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);

                    activity.syncPlaylist(activity.playlist);

                    activity.refreshList(activity.getListView());

                    activity.applyPlaylistModes();

                    if (playingThisPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                    }
                }

                // The spinner is hidden even when no expanded list was published.
                activity.hideLoadingIndicator();
            } else if ("com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.lannevik.SENKOM2.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // Needs a valid PlaylistStatus name; only ERROR_EXPANDING changes anything, by
                    // ending the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            activity.hideLoadingIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions, and unregistered in
     * onStop.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio47332 activity;

        public SetRingtoneReceiver(Audio47332 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lannevik.SENKOM2.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio47332 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     *  called from View.OnClickListener
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();

            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.refreshPlaylist();
                    // send a start intent to the service
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.lannevik.SENKOM2.extra.TRACK_INDEX",
                                playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.lannevik.SENKOM2.extra.TRACK_INDEX", 0);
                    }
                    // Player type 0 is the same value onStart uses when binding the service.
                    intent.putExtra("com.lannevik.SENKOM2.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    // send a pause intent to the service
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    // send a stop intent to the service
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                if (isPlayingPlaylist()) {
                    // send an intent to the service to move to the previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // With no playback of this list, moving only changes the highlighted
                        // selection; nothing plays.
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.next) {
                if (isPlayingPlaylist()) {
                    // send an intent to the service to move to the next track
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(NextTrigger.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.indicator_shuffle_box) {
                String text;
                PlayOrder playOrder;

                // Any order other than SEQUENTIAL counts as shuffled, so the toggle always lands
                // on one of the two.
                if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
                    playOrder = PlayOrder.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    playOrder = PlayOrder.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(playOrder, text);
            } else if (viewID == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs when a fetch finishes. It drops the task and pending item, then posts the display work
     * to the UI thread through the handler with the item and its result.
     */
    void showTrackInfo(AudioItem item, ResultCallback callback) {
        // don't call dismissDialog here, because it waits for the dialog to be
        // created, and this is called within the UI thread

        loadTask = null;

        pendingItem = null;

        if (handler != null) {
            handler.post(new Audio47332ShowLoadedTrack(this, item, callback));
        }
    }

    /**
     * Brings both indicator images in line with the stored settings; called after each playlist
     * arrives.
     */
    void applyPlaylistModes() {
        PlayOrder playOrder = getPlayOrder();

        updateShuffleIndicator(playOrder);
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * An unknown order shows the same icon as SEQUENTIAL.
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView imageView = null;

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the order to the activity's playlist, shuffling it when turning shuffle on, and to
     * the service's playlist. The service list is shuffled only when it lacks the same order as
     * the activity list, so two lists already in one order are not reshuffled apart. The choice is
     * saved under "PLAYLIST_MODE", and the toast appears only when text is given; the menu entries
     * pass null.
     */
    private void setShuffleMode(PlayOrder playOrder, String text) {
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);

            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.setPlayOrder(playOrder);

            if (playOrder == PlayOrder.SHUFFLE &&
                (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playOrder);

        SharedPreferences sharedPrefs = getSharedPreferences("com.lannevik.SENKOM2.AudioActivity",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            // show a message toast saying shuffle on/off
            showToast(text);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = null;

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, updates the icon and saves it
     * under "REPEAT_MODE", so getRepeatMode returns it from now on; a null text skips the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.lannevik.SENKOM2.AudioActivity",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            // show a message toast saying repeat on/off/one
            showToast(text);
        }
    }

    /**
     *  called from ActionBarSherlock
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    // The index is looked up only while the service plays this list; -1 falls
                    // through to the no_current_track toast.
                    int index = audioService != null && isPlayingPlaylist() ?
                            playlist.indexOfItem(audioService.getCurrentItem()) : -1;

                    if (index != -1) {
                        // Converts the playlist index back to a list row; with an offset of 2,
                        // item 5 selects row 3.
                        setSelection(index - indexOffset);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    // send a stop intent to the service
                    startService(intent);
                }

                handled = true;

                break;

            case R.id.refresh:
                // The position is saved first so refreshList can restore it after the expanded
                // list arrives.
                saveListState();
                expandPlaylist();

                handled = true;

                break;

            case R.id.share:
                Intent shareIntent = createShareIntent();

                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;

            default:
                break;
        }

        return handled || ActivityUtils.handleOptionsItem(this, item) ||
                super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat settings before each
     * showing, so the menu follows changes made with the indicator boxes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // sync the shuffle/repeat submenu check marks
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = getPlayOrder() == PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     *  called from Activity
     */
    @Override
    public void onBackPressed() {
        // Call back to ActivityLifecycleHelper
        ActivityLifecycleHelper.onBackPressed(this);

        super.onBackPressed();
    }

    /**
     *  called from Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set inside the inflated layout, so findViewById can still find
            // the controls by their own ids.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) view.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    // parseColor throws IllegalArgumentException for text it cannot parse; the
                    // catch leaves the default color.
                    try {
                        trackTitleView.setTextColor(Color.parseColor("#ffff00"));
                    } catch (IllegalArgumentException exception) {
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        if (theme == -1) {
            theme = ActivityUtils.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActivityUtils.configureActionBar(actionBar,
                    false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActivityUtils.applyTheme(this, actionBar, theme);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                R.drawable.audio47332_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }

        // track info is shown or being fetched
        boolean trackInfoPending = false;

        // Reads the same keys onSaveInstanceState writes; a pending item or a showing dialog marks
        // track info as pending so the playlist is loaded without an age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoPending = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so the spinner comes back when the menu is rebuilt and the refresh action
            // keeps its place.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // load the saved playlist if it is at most 1 day (86,400,000 ms) old,
        // or whatever its age while track info is pending
        playlistPending = false;

        if (!Audio47332_PlaylistManager.isLoadingOrExpanding(this)) {
            // Checks again only when the manager is idle, so a fresh decision is made for each new
            // load.
            playlistExpandable = Playlist.isExpandable(Audio47332.this,
                    R.array.Audio47332_track_types,
                    R.array.Audio47332_track_files);
            if (playlistExpandable) {
                // show the refresh button in the Action bar
                needRefreshAction = true;
                if (showingTrackInfo || trackInfoPending) {
                    requestPlaylistLoad(0L);
                } else {
                    requestPlaylistLoad(86400000L);
                }
            } else {
                // A playlist that is not expandable is built synchronously from the track arrays
                // and asset, using the stored order and repeat mode, and shown at once.
                playlist = new PlaylistExpander(this)
                    .setAssetName("Audio47332/playlist_388441_341420_47332")
                    .setTrackArrays(this,
                            R.array.Audio47332_track_files,
                            R.array.Audio47332_track_titles,
                            R.array.Audio47332_track_descriptions,
                            R.array.Audio47332_track_types)
                    .setSource(PlaylistSource.AUTOMATIC)
                    .setPlayOrder(getPlayOrder())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClass(getClass().getName())
                    .build();

                refreshList(listView);
            }
        } else {
            // On a restart the saved flags are kept; only a fresh start recomputes them while the
            // manager is busy.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio47332.this,
                        R.array.Audio47332_track_types,
                        R.array.Audio47332_track_files);
            }

            if (Audio47332_PlaylistManager.isExpanding(Audio47332.this)) {
                showLoadingIndicator();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Call back to ActivityLifecycleHelper
        ActivityLifecycleHelper.onCreate(this,
            (LinearLayout) findViewById(R.id.contentLayout));
        // Call back to ActivityBootstrap
        ActivityBootstrap.init(this);

        Display display = ((WindowManager)
            getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Each entry uses the row position as its item id and an action code as its group id, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Entries appear only for a valid playlist index, and track info only when the
     * item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // set up the context menu after long-clicking on one of the rows
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Row position plus indexOffset gives the playlist index.
        int absoluteIndex = info.position + indexOffset;

        if (playlist != null && playlist.isValidIndex(absoluteIndex)) {
            AudioItem audioItem = playlist.getItem(absoluteIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());

                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds each dialog the first time its id is shown; after that onPrepareDialog runs on each
     * showing. The track-info view is kept in a field so onPrepareDialog and onSaveInstanceState
     * can read it. Cancelling the progress dialog goes through Audio47332CancelLoadListener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new Audio47332ClickListener(this))
                        .setOnCancelListener(new Audio47332CancelListener(this))
                        .create();

                break;

            case ABOUT_DIALOG_ID:
                dialog = AboutDialogBuilder.createAboutDialog(this);

                break;

            case DOWNLOADING_TRACK_ID:
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new Audio47332CancelLoadListener(this));

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The provider gets an intent built now, so its text reflects the playback state at menu
        // creation.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider =
                    (ShareActionProvider) item.getActionProvider();

                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();

                    provider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // Keeps the refresh item only when needed and replays a spinner request made before the
        // menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showLoadingIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Saves the list position on each pause so refreshList can restore it later.
     */
    @Override
    protected void onPause() {
        // Call back to ActivityLifecycleHelper
        ActivityLifecycleHelper.onPause(this);

        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     *  called from ListActivity
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // put the clicked index into the playlist
        int absoluteIndex = position + indexOffset;

        if (absoluteIndex >= 0) {
            playTrack(absoluteIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Selects the index in the playlist, then, if a service reference exists, hands it the
     * playlist, turns off auto-resume and sends a play intent with TRACK_INDEX. The title view
     * cache is cleared so updateSeekBar sets the new title. When not yet bound, the same intent is
     * used to bind; otherwise the seek bar is refreshed at once.
     */
    void playTrack(int index) {

        AudioItem audioItem = null;

        // put the clicked index into the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter at the same index, so a null item sends nothing.
        audioItem = (AudioItem) getListAdapter().getItem(index);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.refreshPlaylist();
                audioService.setAutoResume(false);

                // send a start intent to the service
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.lannevik.SENKOM2.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     *  called from Activity
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();

        if (itemId != -1) {
            int index = itemId + indexOffset;

            switch (item.getGroupId()) {
                // Refreshing the playlist and turning off auto-resume come before the pause action
                // is sent.
                case 16:// pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 17:// stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case 14:
                    playTrack(index);

                    break;
                case 15:
                    playTrack(index);

                    break;
                // Resets the item's stored progress to 0 in the cache service. When the item is
                // the one playing, the service also seeks to 0 first. Rows are redrawn only when
                // something was reset.
                case 18:// dump from cache
                    // if the item is playing and it is also chosen to dump from
                    // cache, then stop playing this and then dump from cache
                    boolean dumped = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            }

                            dumped = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            dumped = true;
                        }

                        if (dumped) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Uses the bound cache service directly, or sends a DELETE intent with the URI
                // when it is not bound.
                case 19:// delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.lannevik.SENKOM2.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Only cacheable items that are not live streams are downloaded. The direct call's
                // last argument matches the AUTOPLAY extra the intent path sends, true here and
                // false for group 12.
                case 11:// download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.getSourceType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.lannevik.SENKOM2.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.lannevik.SENKOM2.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case 12: // download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.getSourceType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.lannevik.SENKOM2.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.lannevik.SENKOM2.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Needs a bound cache service; with none the request is dropped.
                case 13:// cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }

                    break;

                case 1: // ringtone
                    if (ringtoneEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2: // notification
                    if (notificationEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3: // alarm
                    if (alarmEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String text = getListeningText(audioItem);

                                // Text that comes back empty is replaced by a line naming the app.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ActivityUtils.getAppTitle(this, theme));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                case 6:// get track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // set pendingItem so we can load it from onPrepareDialog()
                            pendingItem = audioItem;
                            showDialog(DOWNLOADING_TRACK_ID);
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     *  called from Activity
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_ID:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        View subView = trackInfoView.findViewById(R.id.title_text);
                        if (subView != null) {
                            TextView textView = (TextView) subView;

                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }

                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }

                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }

                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }

                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }

                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    scrollView.post(new Audio47251ScrollTask(this, scrollView));
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }

                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }

                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;

            case DOWNLOADING_TRACK_ID:
                AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    // A live stream's URI is fetched only when isNewHtml finds it differs from
                    // lastHtml; otherwise the dialog shows with empty metadata.
                    if (audioItem.getSourceType().isLiveStream()) {
                        if (isNewHtml(audioItem.getUri())) {
                            pendingItem = audioItem;
                            TrackInfoFetcher fetcher = new TrackInfoFetcher(new Audio47332LoadListener(this, audioItem));
                            loadTask = fetcher;
                            fetcher.execute(audioItem.getUri());
                        } else {
                            showTrackInfo(audioItem, ResultCallback.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        Audio47332TrackInfoListener listener = new Audio47332TrackInfoListener(this, audioItem);

                        // Asset tracks are read from the packaged file through its descriptor;
                        // other tracks are read from their URI.
                        if (audioItem.isAsset()) {
                            // get the track info from the asset file itself
                            AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                            loadTask = assetTask;
                            try {
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "a" and URI "b.mp3" open "a/b.mp3". A null or empty
                                // folder uses the URI as it is. After a screen turn the playlist
                                // may still be loading: with no folder the open fails and the
                                // catch shows the title and description only.
                                String fileName = audioItem.getUri();
                                String folderName = playlist != null ? playlist.getFolder() : null;

                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                loadTask = null;

                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio47332ShowTrackDialog(this, audioItem));
                                }
                            }
                        } else {
                            UrlInfoLoader fileTask = new UrlInfoLoader(listener);
                            loadTask = fileTask;
                            fileTask.execute(audioItem.getUri());
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio47332UnableToGetInfoTask(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     *  called from Activity
     */
    @Override
    protected void onDestroy() {
        // Call back to ActivityLifecycleHelper
        ActivityLifecycleHelper.onDestroy(this);

        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;

        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     *  called from Activity
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     *  called from Activity
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View subView = trackInfoView.findViewById(R.id.scrollview);

            if (subView != null) {
                trackInfoScrollY = subView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     *  called from Activity
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Call back to ActivityLifecycleHelper
            ActivityLifecycleHelper.onRestart();

            PlaylistStatus status = Audio47332_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     *  called from Activity
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     *  called from Activity
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        // Call back to ActivityLifecycleHelper
        ActivityLifecycleHelper.onResume(this);
    }

    /**
     *  called from Activity
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Call back to ActivityLifecycleHelper
        ActivityLifecycleHelper.onStart(this);

        ActivityUtils.applyActionBarTheme(getSupportActionBar(), theme);

        sourceType = PodcastPreferences.getSourceType(Audio47332.this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lannevik.SENKOM2.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.lannevik.SENKOM2.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard; onStop unbinds it each time, so the two calls stay
        // paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannevik.SENKOM2.broadcast.STATE_CHANGED");

            filter.addAction("com.lannevik.SENKOM2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lannevik.SENKOM2.broadcast.POSITION_CHANGED");
            filter.addAction("com.lannevik.SENKOM2.broadcast.TRACK_CHANGED");
            filter.addAction("com.lannevik.SENKOM2.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.lannevik.SENKOM2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lannevik.SENKOM2.Audio47332.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     *  called from Activity
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio47332_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // A connection that is made or still pending is unbound, so none is left behind.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideLoadingIndicator();

        // Call back to ActivityLifecycleHelper
        ActivityLifecycleHelper.onStop(this);
    }

    /**
     *  called from Activity
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Finds the seek bar if needed, rewinds it to 0 and shows "0:00" as the current time.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeCurrent("0:00");
    }

    /**
     * Builds a bare playlist from the asset with the stored order and repeat mode and publishes it
     * through the manager's static slot before sending EXPAND. The intent carries the four
     * resource array ids, the file name and a save-after-expanding flag, and the spinner shows
     * until PLAYLIST_EXPANDED or ERROR arrives. If the build yields null, a toast appears and the
     * current playlist is shown instead.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.lannevik.SENKOM2.Audio47332.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio47332_PlaylistManager.class);

        Playlist expansion = new PlaylistExpander(this)
                .setAssetName("Audio47332/playlist_388441_341420_47332")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlayOrder(getPlayOrder())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();

        if (expansion != null) {
            Audio47332_PlaylistManager.setCurrentPlaylist(expansion);
            expandIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio47332_track_files);
            expandIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio47332_track_titles);
            expandIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio47332_track_descriptions);
            expandIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio47332_track_types);
            expandIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME",
                    "Audio47332_playlist.json");
            expandIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expandIntent);
            showLoadingIndicator();
        } else {
            Toast.makeText(Audio47332.this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * The blinking stays on until showTimeCurrent stops it when playback resumes, starts or stops.
     */
    void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
