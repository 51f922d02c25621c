/*
 * Shows a playlist of audio tracks in a list and drives playback through a bound AudioService,
 * with an AudioCacheService bound alongside. onCreate builds the playlist from resource arrays or
 * asks the playlist manager service to load or expand a saved copy, answered through the playlist
 * receiver. onStart binds both services and registers three receivers that update the seek bar,
 * title and buttons; onStop undoes this. Shuffle and repeat choices are kept in shared preferences
 * and pushed to both the activity's and the service's playlist. Track info is fetched by
 * background loaders behind managed dialogs, with its fields saved across recreation.
 */
package com.lannevik.SENKOM2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio48540 extends SherlockListActivity implements View.OnClickListener {
  /**
   * -1 is the "not yet known" marker: onCreate reads the theme index only while the field still
   * holds -1. onCreate and onStart apply the value to the action bar, and the share text uses it
   * to look up the app title.
   */
  int themeId = -1; // always fetch this the first time (see onCreate)
  
  /**
   * Group ids for context menu items. onContextItemSelected switches on the group id, while the
   * item id of each entry carries the list row position.
   */
  private final static int MENU_GROUP_ID_RINGTONE = 1;
  private final static int MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
  private final static int MENU_GROUP_ID_ALARM_SOUND = 3;
  private final static int MENU_GROUP_ID_SHARE = 4;
  private final static int MENU_GROUP_ID_TRACK_INFO = 6;
  private final static int MENU_GROUP_ID_SAVE_TRACK = 11;
  private final static int MENU_GROUP_ID_STREAM_TRACK = 12;
  private final static int MENU_GROUP_ID_BOOKMARK = 13;
  private final static int MENU_GROUP_ID_PLAY = 14;
  private final static int MENU_GROUP_ID_RESTART_TRACK = 15;
  private final static int MENU_GROUP_ID_PAUSE = 16;
  private final static int MENU_GROUP_ID_STOP = 17;
  private final static int MENU_GROUP_ID_RESET_POSITION = 18;
  private final static int MENU_GROUP_ID_DELETE_TRACK = 19;
  
  /**
   * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog and onPrepareDialog
   * refills it each time it is shown.
   */
  private static final int ABOUT_DIALOG = 0;
  static final int TRACK_INFO_DIALOG = 2;
  static final int GETTING_TRACK_INFO_DIALOG = 3;

  /**
   * Inflated once when TRACK_INFO_DIALOG is created and reused by onPrepareDialog to fill the
   * rows. onSaveInstanceState also reads its scroll view to save the scroll offset.
   */
  private View trackInfoView;
  private ImageView backgroundImage;
  /**
   * Package-private because the service receiver writes to it. onStop sets it to null and
   * refreshSeekBar looks it up again, so any user must handle null.
   */
  SeekBar seekBar;
  TextView timeCurrentView;

  /**
   * Added to list row positions to get playlist indexes. It is private and never assigned in this
   * class, so it stays 0 and rows map one to one onto playlist indexes.
   */
  private int listOffset;
  /**
   * List scroll state taken in onSaveInstanceState and read back in onRestoreInstanceState.
   * onResume applies it once and then clears it, so a later resume does not jump back.
   */
  private Parcelable listState;
  /**
   * The refresh action item, kept only when needRefreshAction is set. While it is null,
   * showExpandProgress cannot show the spinner and defers it through progressShowing.
   */
  private MenuItem refreshMenuItem;
  /**
   * Whether the options menu keeps the refresh action. It is true whenever the playlist is
   * expandable and is saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Deferred spinner request: true when expansion progress was asked for before the refresh item
   * existed. onCreateOptionsMenu replays it, and it is saved under a different key name in the
   * bundle.
   */
  private boolean progressShowing;
  /**
   * True while the track info dialog is open. When set, onCreate loads the playlist with a max age
   * of 0 instead of one day, and onPrepareDialog fills the info view.
   */
  boolean showingTrackInfo;

  private LoadTask trackInfoTask;
  /**
   * Text shown in the track info dialog rows. A null or empty value hides the row's heading,
   * divider and text, and all of these values are saved and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. While non-null, onSaveInstanceState stores it under
   * "GettingTrackInfo", so a recreated activity treats the fetch as still in progress.
   */
  AudioItem trackInfoItem;
  /**
   * Vertical scroll offset of the info dialog's scroll view. It is saved only while the dialog is
   * showing and is restored from the bundle, defaulting to 0.
   */
  int trackInfoScrollY;
  /**
   * The running info loader task. onDestroy cancels it with interrupt and showTrackInfoAsync
   * clears it once results are ready.
   */
  LoadTask trackInfoLoader;

  /**
   * When true, the next refreshList call with both a playlist and a bound service may start track
   * 0. onCreate resets it to false, and only refreshList clears it after acting.
   */
  boolean pendingPlaylistLoad;

  /**
   * Created when the activity is constructed, so it posts to that thread's looper. The track info
   * results are posted through it so they run on the UI thread after the current callback.
   */
  private final Handler uiHandler = new Handler();

  /**
   * One toast reused by showToast, so a new message replaces the visible text instead of queueing
   * another toast.
   */
  private Toast toast = null;

  /**
   * Live-stream URI whose info fetch is known to fail; isDifferentHtml compares against it to skip
   * a repeat fetch. It is volatile, so a write on any thread is visible to UI-thread reads, and it
   * is saved in the bundle.
   */
  volatile String lastBadHtml;

  /**
   * Static, so one helper is shared by every instance. onCreate asks it whether the action bar
   * should use home-as-up.
   */
  private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

  CacheStore playlistLoader;
  /**
   * True when the playlist comes from the manager service rather than from resource arrays
   * directly. It gates the save in onStop and the reload in onRestart, and it survives recreation
   * through the bundle.
   */
  private boolean playlistExpandable;

  /**
   * True from onRetainNonConfigurationInstance until the next onPause resets it.
   */
  private boolean nonConfigRetained;

  /**
   * Get the service connection.
   */
  private ServiceConnection serviceConnection = new PlayerServiceConnection(this);
  /**
   * Display rotation read at the end of onCreate; it stays -1 if no default display is returned.
   */
  private int displayRotation = -1;

  /**
   * Clear the pending track info request and show the track info dialog for
   * the given audio item.
   * @param item the item to show the info for
   * @param metadata the stream metadata to show
   */
  void showTrackInfoAsync(final AudioItem item, final ResultCallback metadata) {
    // Clearing the loader and item first marks the fetch as finished. onSaveInstanceState then no
    // longer saves "GettingTrackInfo", and onDestroy has nothing to cancel. The dialog update is
    // posted so it runs on the UI thread.
    trackInfoLoader = null;
    trackInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Audio49252TrackInfoLoader(this, item, metadata));
    }
  }

  /**
   * Fill the track info fields from the given item and its stream metadata.
   * @param item the item to show the info for
   * @param metadata the stream metadata, or the empty metadata if none
   */
  void setShoutcastTrackInfo(AudioItem item, ResultCallback metadata) {
    // The empty metadata object is compared by identity and means "no stream data", as passed when
    // a URI is known bad. For example, item title T and song title S give the title "T", two line
    // breaks, then "S".
    if (metadata != null && metadata != ResultCallback.empty()) {
      String newline = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.getTitle();
      }
      // Builds five lines in order: online or offline (any nonzero status counts as online),
      // current and unique listeners, peak listeners, max listeners and bitrate. A status of 0
      // yields the offline line.
      trackInfoShoutcast = new StringBuilder()
          .append(metadata.getStatus() != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.getCurrentListeners()),
              Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.getPeakListeners()))).append(newline)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.getMaxListeners()))).append(newline)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.getBitrate()))).toString();
    } else {
      trackInfoTitle = item.getTitle();
      trackInfoShoutcast = "";
    }
    // Streams carry no artist, album or year here, so blank values make onPrepareDialog hide those
    // three rows.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.getDescription();
  }

  /**
   * Determine whether the media at the given URI is in the audio cache.
   * @param uri the URI of the media
   * @return true if the cached file exists
   */
  boolean isCached(String uri) {
    // Returns false whenever cacheService is null, for example after onStop clears it, or when the
    // URI is null or empty. Otherwise it checks whether the file at the service's path for that
    // URI exists.
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Hand the given playlist to the audio service, keeping the current track
   * of the service's playlist when both playlists match.
   * @param playlist the newly loaded playlist
   */
  void syncServicePlaylist(Playlist playlist) {
    // When the service has no playlist, the new one is simply handed over. If the service's list
    // is not identical to this activity's playlist field, the method returns early unless it is
    // the same playlist. In that case the service's current track is found in the new list, first
    // by index, then by item, then by URI. The service's playback state is copied over before the
    // list is handed to the service.
    if (audioService != null && playlist != null) {
      // see if the service has a playlist
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.logState();
        if (!serviceList.isIdenticalTo(this.playlist)) {
          // the service's playlist does not match the new playlist
          if (!serviceList.isSamePlaylist(playlist)) {
            // The service is playing some other playlist, so it is left untouched and keeps its
            // own list.
            return;
          }
          // find the current track in the playlist
          int index = serviceList.getCurrentIndex();
          // The service's index is trusted only if the item at that index is the item the service
          // is actually playing. For example, if index 3 holds a different item, the new list is
          // searched for the current item instead.
          if (index == -1
              || !AudioItem.isSameItem(serviceList.getItem(index),
                  audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOfItem(currentItem);

              // if item was not found, try to find by URI
              if (index == -1) {
                index = playlist.indexOfUri(currentItem.getUri());
              }
            } else {
              // -1 marks that no track was found to select.
              index = -1;
            }
          }

          // if found, select it in the newly-loaded playlist
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }

        // sync the current state of the service with the new playlist
        playlist.setPlaybackState(audioService.getState());
      }
      // These two calls also run when the service had no playlist, so the new list always reaches
      // a bound service.
      audioService.setPlaylist(playlist);
      audioService.refreshPlaylist();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // inflate our views
    setContentView(R.layout.audio_list);

    // set up the player controls and info
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    // The music controls are inflated from a stub. NO_ID as the inflated id lets the inflated root
    // keep the id from its own layout.
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View tempView = musicControlsStub.inflate();
      if (tempView == null) {
        musicControlsStub.setVisibility(View.GONE);
      } else {
        TextView titleView = (TextView) tempView.findViewById(R.id.track_title);
        if (titleView != null) {
          try {
            // parseColor throws IllegalArgumentException for a string it cannot parse; the catch
            // then keeps the layout's color.
            titleView.setTextColor(Color.parseColor("#ff4255"));
          } catch (IllegalArgumentException e) {
            // leave the color at the default value
          }
        }
      }
    }
    // The button fields may already be set, so lookups happen only when null. Every control listed
    // here routes its click to onClick, which dispatches by view id.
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
    ImageButton lastButton = (ImageButton) findViewById(R.id.prev);
    if (lastButton != null) {
      lastButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    // The shuffle and repeat indicator boxes are clickable and cycle the modes in onClick.
    View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
    if (shuffleIndicatorBox != null) {
      shuffleIndicatorBox.setOnClickListener(this);
    }
    View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
    if (repeatIndicatorBox != null) {
      repeatIndicatorBox.setOnClickListener(this);
    }

    // get the theme
    if (themeId == -1) {
      themeId = ActivityUtils.getThemeIndex(this);
    }

    // set up the action bar
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActivityUtils.configureActionBar(actionBar, false,
          homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
      ActivityUtils.applyTheme(this, actionBar, themeId);
    }

    // set up the list and its adapter
    ListView listView = getListView();
    // Registering the list lets onCreateContextMenu build a per-row menu on long press.
    registerForContextMenu(listView);

    // get the background image
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio48540_background_image);
    }
    View tint = findViewById(R.id.background_frosting);
    if (tint != null) {
      // Alpha 0x7F is 127 of 255, about half opacity, so the grey layer partly dims the background
      // image.
      tint.setBackgroundColor(0x7F333333); // mask is AARRGGBB
    }

    // check if the activity is being restored
    boolean restoringTrackInfo;
    // Restores the track info state and the menu flags saved by onSaveInstanceState; the keys must
    // match those used there.
    if (savedInstanceState != null) {
      // check if showing track info
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      // get the bad html
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // get whether or not we were getting track info
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a fetch was in progress or the info dialog was open. Either case later forces a
      // playlist load with max age 0.
      restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState
          .getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // The last title is shown again right away, before the service sends any broadcast.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // This key stores progressShowing, so an expansion spinner that was pending before
      // recreation is replayed once the menu exists.
      progressShowing = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState
          .getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    pendingPlaylistLoad = false;

    // The playlist is set up here only when the manager service is not already loading or
    // expanding; otherwise its result arrives later through the playlist receiver. An expandable
    // playlist is loaded from the saved copy, accepting up to 24 × 60 × 60 × 1000 = 86,400,000 ms
    // of age, or 0 when track info is being restored. A playlist that is not expandable is built
    // directly from the track arrays.
    if (!Audio48540_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio48540_track_types, R.array.Audio48540_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // try loading the playlist; if it fails, we'll need to expand it
        // if showing track info, don't load from old cache
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L
            : 0L);
      } else {
        // build the playlist directly from the track resources
        playlist = new PlaylistExpander(this)
            .setAssetName("Audio48540/playlist_388441_341420_48540")
            .setTrackArrays(this, R.array.Audio48540_track_files, R.array.Audio48540_track_titles, R.array.Audio48540_track_descriptions, R.array.Audio48540_track_types)
            .setSource(PlaylistSource.AUTOMATIC)
            .setPlayOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwnerClass(this.getClass().getName())
            .build();
        // show the playlist
        refreshList(listView);
      }
    } else {
      // Only a fresh start recomputes these flags; a recreated activity keeps the values restored
      // from the bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio48540_track_types, R.array.Audio48540_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The spinner is deferred through progressShowing if the menu is not built yet.
      if (Audio48540_PlaylistManager.isExpanding(this)) {
        showExpandProgress();
      }
    }

    // set the volume control stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  
    // Passes the content layout to the shared lifecycle helper; its later callbacks mirror the
    // activity lifecycle below.
    ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
    
    ActivityBootstrap.init(this);
    
    // Reads the rotation of the default display into displayRotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Ask the playlist manager to load the saved playlist.
   * @param maxAgeMillis the maximum age of the saved playlist to accept
   */
  private void loadPlaylist(long maxAgeMillis) {
    // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
    // playlist receiver falls back to expandPlaylist on the latter. The file name matches the one
    // used by savePlaylist and expandPlaylist.
    Intent playlistIntent = new Intent("com.lannevik.SENKOM2.Audio48540.PlaylistManager.action.LOAD", null,
        this, Audio48540_PlaylistManager.class);
    playlistIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME",
        "Audio48540_playlist.json");
    playlistIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(playlistIntent);
  }

  /**
   * Fill the list with songs from the current playlist.
   * @param listView
   */
  void refreshList(ListView listView) {
    // The first call creates the adapter and later calls swap the playlist into it. The list
    // position saved by saveListPosition is then restored from the activity's own preferences,
    // defaulting to row 0 at offset 0.
    if (listView != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio48540));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // restore the list position
        int index = prefs.getInt("listIndex", 0);
        int top = prefs.getInt("listTop", 0);
        // Scrolls to the saved first visible row, placed with its saved pixel offset from the top.
        getListView().setSelectionFromTop(index, top);
      }
      // Handles a pending request to start playback. If the service is stopped, or paused while
      // holding another playlist, track 0 starts; if it is paused on this playlist, it is left
      // alone. The flag is cleared only when the playlist and service are both present, so
      // otherwise the request waits for a later call.
      if (pendingPlaylistLoad && playlist != null && audioService != null) {
        // start playing, if previous state was "playing"
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        // Starts from track 0 when the service is stopped, or paused while another playlist
        // was in the service.
        if (audioService.isStopped()
            || (audioService.isPaused() && !playing)) {
          playTrack(0);
        }
        pendingPlaylistLoad = false;
      }
    }
  }

  /**
   * Update the shuffle indicator image.
   * @param playOrder the play order to match to an image
   */
  void updateShuffleIndicator(PlayOrder playOrder) {
    // The play order must not be null, because a switch on a null enum throws
    // NullPointerException. Any order other than SHUFFLE shows the "off" image.
    ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicatorView != null) {
      switch (playOrder) {
      case SEQUENTIAL:
        shuffleIndicatorView.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_indicator_shuffle_off));
        break;
      case SHUFFLE:
        shuffleIndicatorView.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_indicator_shuffle_on));
        break;
      default:
        shuffleIndicatorView.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_indicator_shuffle_off));
      }
    }
  }

  /**
   * Update the modes for the playlist and show the given toast message.
   * @param playOrder the new play order
   * @param toastMessage the message to show (or length 0 for no toast)
   */
  private void setPlaylistMode(PlayOrder playOrder, String toastMessage) {
    // update the play order of the activity playlist
    if (playlist != null) {
      // Sets the order on the activity's playlist and shuffles that list whenever shuffle is
      // turned on.
      playlist.setPlayOrder(playOrder);

      // shuffle the playlist if turning on shuffle
      if (playOrder == PlayOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // set the play order of the playlist being played by the service
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      // The service's playlist gets the same order. It is shuffled only when hasSameOrder does not
      // match the activity's list, so a list already in the same order is not reshuffled.
      servicePlaylist.setPlayOrder(playOrder);

      // shuffle the service's playlist unless it matches the activity playlist
      if (playOrder == PlayOrder.SHUFFLE
          && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    // show the selected mode
    updateShuffleIndicator(playOrder);

    // store the new state in preferences
    SharedPreferences settings = getSharedPreferences(
        "com.lannevik.SENKOM2.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }

    // show a toast to indicate the new state
    if (toastMessage != null && toastMessage.length() > 0) {
      // Menu selections pass null, so only clicks on the indicator boxes show a toast.
      showToast(toastMessage);
    }
  }

  /**
   * A null mode throws NullPointerException in the switch. Any unmatched mode shows the "off"
   * image.
   */
  void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicatorView != null) {
      switch (repeatMode) {
      case OFF:
        repeatIndicatorView.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_indicator_repeat_off));
        break;
      case ONE_TRACK:
        repeatIndicatorView.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_indicator_repeat_one));
        break;
      case ALL_TRACKS:
        repeatIndicatorView.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_indicator_repeat_all));
        break;
      default:
        repeatIndicatorView.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_indicator_repeat_off));
        break;
      }
    }
  }

  /**
   * Pushes the mode to the service and the activity's playlist, updates the indicator, stores it
   * under REPEAT_MODE and shows a toast if a message is given. Unlike the play order, the repeat
   * mode goes to the service itself, not to its playlist.
   */
  private void setRepeatMode(RepeatMode repeatMode, String msg) {
    // update the repeat mode of the service and the playlist
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(repeatMode);
    }

    updateRepeatIndicator(repeatMode);

    // store the new state in preferences
    SharedPreferences settings = getSharedPreferences(
        "com.lannevik.SENKOM2.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // show a toast to indicate the new state
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  void updatePlayPauseButtons(boolean playing) {
    // "Playing" counts only when the service is playing this activity's playlist. For example,
    // while another playlist plays, the play button shows and the pause button hides. When both
    // buttons are found, exactly one of them is visible.
    boolean isPlaying = playing && isPlayingPlaylist();
    
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        // hide play button if already playing
        playButton.setVisibility(View.GONE);
      } else {
        // show the play button, since not already playing
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        // show the pause button, since already playing
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        // hide pause button if not already playing
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  /**
   * Determine whether the given text is known to be different from last bad
   * HTML data.
   * @param text the text to check
   * @return true if text is not null and different from last bad HTML data,
   *         otherwise false
   */
  boolean isDifferentHtml(String text) {
    // Null text returns false, so a live stream with no URI is treated like a known-bad one and
    // skips fetching.
    return text != null && !text.equals(lastBadHtml);
  }

  /**
   * Start playing the track at the given position.
   */
  private void playTrack(int position) {
      // select the track in the playlist
      if (playlist != null) {
        // Selects the track before handing the playlist to the service, so the service gets a list
        // already pointing at it. getListAdapter must be set by refreshList beforehand, or the
        // item lookup throws NullPointerException.
        playlist.setCurrentIndex(position);
      }

      // see if we have an audio item at the requested position
      AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
      if (audioItem != null) {
        if (audioService != null) {
          // tell the audio playback service to start playing the audio
          audioService.setPlaylist(playlist);
          audioService.refreshPlaylist();
          // Turns off auto-resume, then sends the play action with the track index as an extra.
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          intent.putExtra("com.lannevik.SENKOM2.extra.TRACK_INDEX", position);
          startService(intent);

          // we have to wait for the broadcast from the service in order to
          // update the track title
          trackTitleView = null;

          // Without a connection, the same play intent is used to bind, and bindRequested stops
          // onStart from binding again. With a connection, the seek bar is refreshed at once.
          if (!serviceConnected) {
            // bind to the service, if we have not already done so
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
          } else {
            // update the seek bar
            refreshSeekBar();
          }
        }
      }
  }

  /**
   * Show a toast with the given message, creating the toast if it does not
   * already exist.
   * @param msg the message to show, with length greater than 0
   */
  private void showToast(String msg) {
    // Null or empty messages are ignored. The toast is created lazily with empty text, and later
    // calls only replace its text.
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Get the name of the given ringtone type.
   * @param ringtoneType the ringtone type
   * @return the name of the ringtone type
   */
  private String ringtoneTypeName(int ringtoneType) {
    // Only the three RingtoneManager types are accepted; any other value throws
    // IllegalArgumentException. Callers in this class pass only those three.
    String msg;
    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE: {
      msg = getString(R.string.ringtone);
      break;
    }
    case RingtoneManager.TYPE_NOTIFICATION: {
      msg = getString(R.string.notification_sound);
      break;
    }
    case RingtoneManager.TYPE_ALARM: {
      msg = getString(R.string.alarm_sound);
      break;
    }
    default: {
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    }
    return msg;
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and a cellular radio for the ringtone type only. Each failure shows a long toast. On
   * success SetRingtoneService gets the item, the playlist folder and the type, and its result
   * comes back to SetRingtoneReceiver.
   */
  private void requestSetRingtone(int position, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem;
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          if (audioItem.getSourceType().isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            // spawn a service to set the ringtone
            Intent playerIntent = new Intent(this, SetRingtoneService.class);
            playerIntent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_ITEM",
                audioItem);
            playerIntent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.AUDIO_FOLDER",
                playlist.getFolder());
            playerIntent.putExtra("com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(playerIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage,
              ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * View references cached on first lookup.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Reset to null in playTrack and onStop; refreshSeekBar treats null as "title not yet shown" and
   * then asks the service for its text.
   */
  private TextView trackTitleView;
  /**
   * Mirrors the last title passed to setTrackTitle, even when no view was found. It is
   * package-private because the service receiver compares it with the no_track string, and it is
   * saved across recreation.
   */
  String statusText;

  /**
   * Null until the service connection fills it and again after onDestroy. Callers either check it
   * or call isPlayingPlaylist, which does.
   */
  AudioService audioService;
  private Audio48540$AudioServiceReceiver audioReceiver;
  private Audio48540$SetRingtoneReceiver setRingtoneReceiver;
  private Audio48540$PlaylistManagerReceiver playlistReceiver;
  /**
   * Tested with bindRequested in onStart and onStop to decide whether to bind or unbind.
   */
  boolean serviceConnected = false;

  /**
   * Refreshed from the podcast preferences on every onStart.
   */
  private SourceType streamMode = SourceType.STREAM;

  /**
   * Set as soon as a bind is requested, so onStart does not bind twice before the connection
   * arrives. onStop clears it after unbinding.
   */
  private boolean bindRequested = false;

  /**
   * These flags gate the context menu entries and their handlers. They are private and never
   * changed in this class, so all four entries are offered.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;

  boolean fetchingInfo = false;

  /**
   * Builds "title (details)" where the details are album, artist and year joined by commas,
   * skipping empty ones. For example, title T, album A and year Y give "T (A, Y)". The URI is
   * appended after a space when the item shares it. An item with no title falls back to its URI,
   * or to empty text. The result is wrapped in the listening_to format.
   */
  private String describeTrack(AudioItem audioItem) {
    String trackDesc;
    if (audioItem != null) {
      String title = audioItem.getTitle();
      if (title != null && title.length() > 0) {
        StringBuilder titleBuf = new StringBuilder();
        titleBuf.append(title);

        String album = audioItem.getAlbum();
        String artist = audioItem.getArtist();
        String year = audioItem.getYear();

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          titleBuf.append(" (");
          if (hasAlbum) {
            titleBuf.append(album);
            if (hasArtist) {
              titleBuf.append(", ");
              titleBuf.append(artist);
            }
            if (hasYear) {
              titleBuf.append(", ");
              titleBuf.append(year);
            }
          } else if (hasArtist) {
            titleBuf.append(artist);
            if (hasYear) {
              titleBuf.append(", ");
              titleBuf.append(year);
            }
          } else if (hasYear) {
            titleBuf.append(year);
          }
          titleBuf.append(")");
        }

        if (audioItem.isUriShared()) {
          if (titleBuf.length() > 0) {
            titleBuf.append(" ");
          }
          titleBuf.append(audioItem.getUri());
        }

        trackDesc = titleBuf.toString();
      } else {
        String uri = audioItem.getUri();
        if (uri != null && uri.length() > 0) {
          StringBuilder titleBuf = new StringBuilder();
          titleBuf.append(audioItem.getUri());

          trackDesc = titleBuf.toString();
        } else {
          trackDesc = "";
        }
      }
    } else {
      trackDesc = "";
    }
    return getString(R.string.listening_to, trackDesc);
  }

  /**
   * Prefers the service's now-playing text when the service has a current track, skipping empty
   * text and the no_track text, and appends the current item's URI if it is shared. Without a
   * current service track, it describes the playlist's current item. If all of this yields
   * nothing, the app title is used. The text is sent as plain-text ACTION_SEND.
   */
  private Intent createShareIntent() {
    String title = "";
    if (audioService != null && audioService.hasCurrentTrack()) {
      String trackTitle = audioService.getNowPlayingText();
      if (trackTitle != null && trackTitle.length() > 0
          && !trackTitle.equals(getString(R.string.no_track))) {
        title = getString(R.string.listening_to, trackTitle);
      }

      // append the URI of the current item if it should be shared
      AudioItem currentItem = audioService.getCurrentItem();
      if (currentItem != null && currentItem.isUriShared()) {
        if (title.length() > 0) {
          title += " ";
        }
        title += currentItem.getUri();
      }
    } else {
      // describe the current track in the playlist
      if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem lastItem = playlist.getCurrentItem();
        title = describeTrack(lastItem);
      }
    }
    if (title.length() == 0) {
      title = getString(R.string.listening_to,
          ActivityUtils.getAppTitle(this, themeId));
    }

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, title);
    return intent;
  }

  /**
   * Shows the spinner in the refresh item when it exists. Otherwise the request is recorded in
   * progressShowing, and onCreateOptionsMenu shows it once the menu is built.
   */
  private void showExpandProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressShowing = false; // clear after displayed to actionbar
    } else {
      progressShowing = true; // display after actionbar is shown
    }
  }

  /**
   * Also clears any deferred request, so a finished or failed expansion does not bring the spinner
   * back in a rebuilt menu.
   */
  void hideExpandProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    progressShowing = false;
  }

  /**
   * The progress updater that refreshSeekBar posts one second later while the service is playing.
   */
  Runnable seekUpdater = new Audio48542ProgressUpdater(this);

  /**
   * Started by the receivers while paused so the current time blinks, and stopped in every other
   * state, leaving the time view visible.
   */
  TimeBlinker timeBlinker = new TimeBlinker(new Audio48542Blinker(this));

  boolean blinkShowNext;

  /**
   * Set up the seek bar based on the current playback state.
   */
  final void refreshSeekBar() {
    // The view is looked up again on every call because onStop clears the field. The bar is
    // enabled only while the service holds this activity's playlist. A position or duration of -1
    // shows "0:00".
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        // the seek bar is active because audio is actually playing
        seekBar.setEnabled(true);
        
        if (audioService.hasCurrentTrack()) {
          // initialize the seek bar max value
          seekBar.setMax(audioService.getDuration());
  
          // get the title of the current track
          if (trackTitleView == null) {
            // if the track title is still unknown and playback is still
            // active, then check what the title should be
            setTrackTitle(audioService.getNowPlayingText());
          }
  
          // update the seek position
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
  
          // restart seek updating
          if (audioService.isPlaying()) {
            // Posting on the seek bar runs the updater on the UI thread after 1000 ms; it is
            // posted only while actually playing, not while paused.
            seekBar.postDelayed(seekUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0); // reset the seek position
        }
        // A new listener is attached on each refresh, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
  
        // show play or pause depending on the play state
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // the seek bar is disabled because audio is not playing
        seekBar.setEnabled(false);
      }
    }
  }

  private static boolean useSeekPlayback = true;

  /**
   * Null until the cache connection fills it and again after onStop. Context menu actions then
   * fall back to sending intents to AudioCacheService.
   */
  AudioCacheService cacheService;

  private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

  /**
   * The playlist shown in the list. The playlist receiver replaces it when a load or expansion
   * finishes.
   */
  Playlist playlist;

  /**
   * Builds a fresh playlist from the asset name and current mode preferences, publishes it through
   * the manager's static current playlist, and asks the manager to fill it from the resource
   * arrays and save it afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR. If the
   * build yields null, the current list is shown instead with a toast.
   */
  final void expandPlaylist() {
    // ask the playlist manager to expand the playlist
    Intent playlistIntent = new Intent("com.lannevik.SENKOM2.Audio48540.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio48540_PlaylistManager.class);
    Playlist expandingPlaylist = new PlaylistExpander(this)
        .setAssetName("Audio48540/playlist_388441_341420_48540")
        .setSource(PlaylistSource.AUTOMATIC)
        .setPlayOrder(getPlaylistMode())
        .setRepeatMode(getRepeatMode())
        .setOwnerClass(this.getClass().getName())
        .build();
    if (expandingPlaylist != null) {
      // The PLAYLIST_EXPANDED handler later reads getCurrentPlaylist, so the new playlist is
      // stored there before the service starts.
      Audio48540_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
      playlistIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48540_track_files);
      playlistIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48540_track_titles);
      playlistIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio48540_track_descriptions);
      playlistIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio48540_track_types);
      playlistIntent.putExtra(
          "com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME",
          "Audio48540_playlist.json");
      // let the playlist manager save the playlist automatically
      playlistIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(playlistIntent);

      // show expand progress animation so the user knows something is
      // happening
      showExpandProgress();
    } else {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

      // refresh the list using the current playlist
      refreshList(getListView());
    }
  }

  /**
   * Caches the time view on first lookup; the text is dropped if the view is missing.
   */
  final void setCurrentTime(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private TextView timeTotalView;

  private void setTotalTime(String text) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }
  }

  /**
   * Records the text in statusText before the view lookup, so the value is kept for the receivers
   * and the bundle even without a view.
   */
  final void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Get the audio playlist repeat mode.
   * @return the current repeat mode of the audio playlist
   */
  final RepeatMode getRepeatMode() {
    // Reads the REPEAT_MODE name, defaulting to OFF. valueOf throws IllegalArgumentException if
    // the stored name is not a RepeatMode constant. The fallback to the playlist, then the
    // service, then OFF is reached only when no preferences object is returned.
    RepeatMode repeatMode = null;

    // get the repeat preference
    SharedPreferences settings = getSharedPreferences(
        "com.lannevik.SENKOM2.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE",
          RepeatMode.OFF.name()));
    }

    // if not there, then use current playlist repeat mode
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.getRepeatMode();
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }

    // return the current repeat mode
    return repeatMode;
  }

  /**
   * Get the audio playlist play order.
   * @return the current play order of the audio playlist
   */
  final PlayOrder getPlaylistMode() {
    // Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the same
    // valueOf failure on an unknown stored name.
    PlayOrder playOrder = null;

    // get the play order preference
    SharedPreferences settings = getSharedPreferences(
        "com.lannevik.SENKOM2.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      playOrder = PlayOrder.valueOf(settings.getString(
          "PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
    }

    // if not there, then use the current playlist play order
    if (playOrder == null) {
      if (playlist != null) {
        playOrder = playlist.getPlayOrder();
      } else if (audioService != null) {
        playOrder = audioService.getPlayOrder();
      } else {
        playOrder = PlayOrder.SEQUENTIAL;
      }
    }

    // return the current play order
    return playOrder;
  }

  /**
   * Saves the first visible row and its pixel offset. For example, row 5 scrolled 12 px above the
   * top saves index 5 and top -12, which refreshList restores. It also saves the playlist's
   * playback state name and current index. An empty list saves top 0.
   */
  private void saveListPosition() {
    // save the list position and top
    int index = getListView().getFirstVisiblePosition();
    View sample = getListView().getChildAt(0);
    int top = sample == null ? 0 : sample.getTop();
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);
        if (playlist != null) {
          editor.putString("playerState", playlist.getPlaybackState()
              .name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Determine whether or not we are currently playing this playlist.
   * @return true if we are currently playing this playlist
   */
  final boolean isPlayingPlaylist() {
    // True only when the service and playlist both exist and the service holds the same playlist.
    boolean playingPlaylist = audioService != null
        && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
    return playingPlaylist;
  }

  @Override
  protected void onStart() {
    // Every step here is undone in onStop: the audio service is bound unless already bound or
    // pending, the cache service is bound each time, and each receiver is registered only while
    // its field is null. The final refreshSeekBar call syncs the controls with the service.
    super.onStart();

    ActivityLifecycleHelper.onStart(this);
    
    ActivityUtils.applyActionBarTheme(getSupportActionBar(), themeId);

    streamMode = PodcastPreferences.getSourceType(this);

    // bind to the audio service
    if (!serviceConnected && !bindRequested) {
      bindRequested = true;
      Intent playerIntent = new Intent("com.lannevik.SENKOM2.audio.action.START", null, this,
          AudioService.class);
      playerIntent.putExtra("com.lannevik.SENKOM2.extra.PLAYER_TYPE", 0);
      bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Bound without a guard, matching the unconditional unbind in onStop.
    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
        Context.BIND_AUTO_CREATE);
    // The audio receiver takes state, position, title, track and error broadcasts and updates the
    // seek bar, time, title and buttons from them.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.lannevik.SENKOM2.broadcast.STATE_CHANGED");
      filter.addAction("com.lannevik.SENKOM2.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lannevik.SENKOM2.broadcast.POSITION_CHANGED");
      filter.addAction("com.lannevik.SENKOM2.broadcast.TRACK_CHANGED");
      filter.addAction("com.lannevik.SENKOM2.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new Audio48540$AudioServiceReceiver(this);
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.lannevik.SENKOM2.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Audio48540$SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    // The playlist receiver handles load, expand and error results. PLAYLIST_SAVED is included in
    // the filter but gets no handling in the receiver.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lannevik.SENKOM2.Audio48540.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new Audio48540$PlaylistManagerReceiver(this);
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // initialize the state of the user interface
    refreshSeekBar();
  }

  boolean bindIsEnqueued;

  @Override
  protected void onStop() {
    super.onStop();

    // Saves only expandable playlists, and only when the manager is not already saving or
    // expanding.
    if (playlistExpandable && !Audio48540_PlaylistManager.isSavingOrExpanding(this)) {
      // save the current playlist to cache
      savePlaylist();
    }

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    // Unbinds a connection that is made or still pending. bindRequested is reset so the next
    // onStart binds again.
    if (serviceConnected || bindRequested) {
      // disconnect from services
      unbindService(serviceConnection);
      serviceConnected = false;
      bindRequested = false;
    }
    // Always unbound, pairing with the unconditional bind in onStart.
    unbindService(cacheServiceConnection);
    cacheService = null;
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // reset variables
    trackTitleView = null;
    // Dropping the cached views makes the next refresh look them up again. hideExpandProgress also
    // clears any deferred spinner request.
    seekBar = null;
    hideExpandProgress();

    ActivityLifecycleHelper.onStop(this);
  }

  /**
   * Publishes the activity's playlist through the manager's static current playlist, then starts a
   * SAVE to the same file name that loadPlaylist reads.
   */
  final void savePlaylist() {
    Intent playlistIntent = new Intent("com.lannevik.SENKOM2.Audio48540.PlaylistManager.action.SAVE", null,
        this, Audio48540_PlaylistManager.class);
    playlistIntent.putExtra("com.lannevik.SENKOM2.PlaylistManager.extra.FILENAME",
        "Audio48540_playlist.json");
    Audio48540_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE counts as no radio.
   */
  private boolean hasCellularRadio() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null
        || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The share intent is built here and attached to the share provider, so it reflects the track at
   * menu creation time. The refresh item is kept only when needRefreshAction is set, and it is
   * remembered so the expansion spinner can be shown in it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // get the item so it can be enabled or disabled
    if (shareMenuEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        // before using the share action provider, set the share history xml
        // file so it can keep track of the user's most commonly-used choices
        ShareActionProvider shareProvider = (ShareActionProvider) shareMenuItem
            .getActionProvider();
        if (shareProvider != null) {
          shareProvider.setShareHistoryFileName("share_history.xml");
  
          // set the intent for sharing
          shareProvider.setShareIntent(createShareIntent());
        }
      }
    } else {
      // don't show the share button
      menu.removeItem(R.id.share);
    }
    inflater.inflate(R.menu.default_options_menu, menu);
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressShowing) {
        // Replays a spinner requested before the menu existed.
        showExpandProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The shuffle cases leave handled false, so those items are also passed on to
    // ActivityUtils.handleOptionsItem and the superclass. The repeat cases count as handled only
    // when a playlist exists.
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.stop: {
      // tell audio intent service to stop playing audio
      if (audioService != null) {
        Intent playerIntent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(playerIntent);
      }
      handled = true;
      break;
    }
    case R.id.refresh: {
      // save the list position, then expand the playlist again
      saveListPosition();
      expandPlaylist();
      handled = true;
      break;
    }
    case R.id.share: {
      Intent intent = createShareIntent();

      startActivity(intent);
      handled = true;

      break;
    }
    case R.id.shuffle_mode_on: {
      setPlaylistMode(PlayOrder.SHUFFLE, null);
      break;
    }
    case R.id.shuffle_mode_off: {
      setPlaylistMode(PlayOrder.SEQUENTIAL, null);
      break;
    }
    case R.id.repeat_mode_off: {
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }
      break;
    }
    case R.id.repeat_mode_single: {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    }
    case R.id.repeat_mode_all: {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    }
    case R.id.goto_current_track:
      if (playlist != null && playlist.getCurrentIndex() != -1) {
        // Scrolls to the current track, converting its playlist index back to a row position.
        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
      }
      handled = true;
      break;
    }
    // Evaluated left to right, so ActivityUtils and then the superclass see the item only if
    // nothing before has handled it.
    return handled || ActivityUtils.handleOptionsItem(this, item) || super
        .onOptionsItemSelected(item);
  }

  @Override
  protected void onListItemClick(ListView listView, View view, int position,
      long id) {
    // Row position plus listOffset gives the playlist index; a negative result is ignored.
    int offset = listOffset + position;
    if (offset >= 0) {
      // this is a paged view, so we have to add the current page offset
      playTrack(offset);
    }
    super.onListItemClick(listView, view, position, id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each row (artist, album, year, stream data, description) shows its heading, divider and text
    // when its value is non-empty, and hides all three otherwise. A missing title shows the
    // no-title string.
    if (id == TRACK_INFO_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView
            .findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
            titleText.setText(getString(R.string.track_has_no_title));
          } else {
            titleText.setText(trackInfoTitle);
          }
        }

        View artistHeadingView = trackInfoView
            .findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView
            .findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeadingView = trackInfoView
            .findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView
            .findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView
            .findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeadingView = trackInfoView
            .findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView
            .findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeadingView = trackInfoView
            .findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView
            .findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView
            .findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView infoScroller = (ScrollView) trackInfoView
                .findViewById(R.id.scrollview);
            if (infoScroller != null) {
              // Posted so the scroll runs after the dialog has been laid out.
              infoScroller.post(new Audio48542ScrollRunnable(this, infoScroller));
            }
          }
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == GETTING_TRACK_INFO_DIALOG) {
      // Live streams fetch stream metadata from their URI, and other items read tags from the
      // asset or URL. Without an item, Audio48542ErrorToast is posted instead.
      AudioItem item = trackInfoItem;
      // Starts the fetch chosen by the item's type. Live streams fetch by their URI unless that
      // URI is the last bad one, in which case the empty metadata is shown at once. Assets and
      // URLs are read by tag loaders, all reporting through a callback. Each started loader is
      // kept in trackInfoLoader so onDestroy can cancel it.
      if (item != null) {
        if (item.getSourceType().isLiveStream()) {
          final String html = item.getUri();
          if (isDifferentHtml(html)) {
            trackInfoItem = item;
            final Audio48542ItemListener callback = new Audio48542ItemListener(this, item);
            TrackInfoFetcher fetcher = new TrackInfoFetcher(callback);
            trackInfoLoader = fetcher;
            fetcher.execute(new String[] { html });
          } else {
            // don't fetch known-bad HTML again
            showTrackInfoAsync(item, ResultCallback.empty());
          }
        } else {
          // read the info from the media
          trackInfoItem = item;
          final TrackInfoCallback callback = new TrackInfoCallback(this, item);
          if (item.isAsset()) {
            AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
            trackInfoLoader = assetLoader;
            try {
              String path = item.getUri();
              // After a screen turn the playlist may still be loading: with no folder the open
              // fails and the catch shows the title and description only.
              String playlistDirectory = playlist != null ? playlist.getFolder() : null;
              // An empty folder is skipped. For example, folder F and URI a.mp3 open "F/a.mp3",
              // and with no folder "a.mp3" is opened as is.
              if (playlistDirectory != null && !"".equals(playlistDirectory)) {
                path = playlistDirectory + "/" + path;
              }
              // openFd throws IOException, for example for a missing asset. The catch then clears
              // the fetch state and posts an update built from the item alone.
              assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoLoader = null;
              // Clearing the item stops a recreated activity from restarting this failed fetch.
              trackInfoItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Audio48542TrackInfoUpdate(this, item));
              }
            }
          } else {
            UrlInfoLoader urlLoader = new UrlInfoLoader(callback);
            trackInfoLoader = urlLoader;
            urlLoader.execute(new String[] { item.getUri() });
          }
        }
      } else {
        if (uiHandler != null) {
          uiHandler.post(new Audio48542ErrorToast(this));
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs are created once per id here and refilled by onPrepareDialog each time they
    // are shown.
    Dialog dialog;
    switch (id) {
    case ABOUT_DIALOG:
      dialog = AboutDialogBuilder.createAboutDialog(this);
      break;
    case TRACK_INFO_DIALOG: {
      LayoutInflater inflater = LayoutInflater.from(this);
      // Kept in the field so onPrepareDialog and onSaveInstanceState can reach the rows and scroll
      // view.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title);
      builder.setView(trackInfoView);

      // Set the dialog OK button
      builder
          .setPositiveButton(android.R.string.ok, new Audio48542DialogClickListener(this));
      builder.setOnCancelListener(new Audio48542DialogCancelListener(this));
      dialog = builder.create();
      break;
    }
    case GETTING_TRACK_INFO_DIALOG: {
      dialog = new ProgressDialog(this);
      ProgressDialog progressDialog = (ProgressDialog) dialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      // Indeterminate because the loaders report no progress; the cancel listener handles the user
      // backing out of the fetch.
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new Audio48542TaskCancelListener(
          this));
      break;
    }
    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  @Override
  public void onClick(View v) {
    // Dispatches by view id. Play hands over the playlist and starts at its current index, or 0
    // without a playlist. Previous and next go through the service only when it is playing this
    // playlist; otherwise the selection moves in the local list and the rows are redrawn.
    if (v != null) {
      int viewId = v.getId();
      if (viewId == R.id.play) {
        // tell audio service to start playing new audio
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.refreshPlaylist();
          Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          playerIntent.putExtra(
              "com.lannevik.SENKOM2.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          playerIntent.putExtra("com.lannevik.SENKOM2.extra.PLAYER_TYPE",
              0);
          startService(playerIntent);
        }
      } else if (viewId == R.id.pause) {
        // tell audio intent service to pause playing audio
        if (audioService != null) {
          Intent playerIntent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(playerIntent);
        }
      } else if (viewId == R.id.stop) {
        // tell audio intent service to stop playing audio
        if (audioService != null) {
          Intent playerIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(playerIntent);
        }
      } else if (viewId == R.id.prev) {
        // go to the previous track
        if (isPlayingPlaylist()) {
          Intent playerIntent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(playerIntent);
        } else if (playlist != null) {
          playlist.moveToPrevious();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      } else if (viewId == R.id.next) {
        // go to the next track
        if (isPlayingPlaylist()) {
          Intent playerIntent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(playerIntent);
        } else if (playlist != null) {
          playlist.moveToNext(NextTrigger.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      } else if (viewId == R.id.indicator_shuffle_box) {
        PlayOrder playOrder = getPlaylistMode();
        // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF. Each change shows a toast.
        if (playOrder == PlayOrder.SEQUENTIAL) {
          setPlaylistMode(PlayOrder.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(PlayOrder.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat_box) {
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        case OFF: {
          setRepeatMode(RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        }
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu radio items that match the stored preferences; any repeat mode other than
    // ONE_TRACK or ALL_TRACKS checks "off".
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem shuffleModeItem = shuffleMenu
            .findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int repeatModeId;
        switch (repeatMode) {
        case ONE_TRACK: {
          repeatModeId = R.id.repeat_mode_single;
          break;
        }
        case ALL_TRACKS: {
          repeatModeId = R.id.repeat_mode_all;
          break;
        }
        default: {
          repeatModeId = R.id.repeat_mode_off;
        }
        }
        MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu); // Call to the default handler
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    // The playlist index is the row position plus listOffset, but entries store the bare row
    // position as their item id, so onContextItemSelected adds the offset again. An invalid index
    // adds no entries. The ringtone entry is added only with a cellular radio.
    super.onCreateContextMenu(menu, v, menuInfo);

    // get info about the user's selection
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

    // get the audio item corresponding the selection
    int position = info.position + listOffset;
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.getTitle());
        // Set the new custom menu and it descriptions
        menu.add(MENU_GROUP_ID_TRACK_INFO, info.position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed) {
        if (hasCellularRadio()) {
          menu.add(MENU_GROUP_ID_RINGTONE, info.position, 0,
              R.string.audio_context_menu_ringtone);
        }
      }

      if (notificationAllowed) {
        menu.add(MENU_GROUP_ID_NOTIFICATION_SOUND, info.position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed) {
        menu.add(MENU_GROUP_ID_ALARM_SOUND, info.position, 0,
            R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(MENU_GROUP_ID_SHARE, info.position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled;
    // The item id holds the row position; -1 and unknown groups go to the superclass. Every known
    // group reports handled, even when its checks leave nothing to do.
    int position = item.getItemId();
    if (position != -1) {
      int offset = listOffset + position;
      switch (item.getGroupId()) {
        case MENU_GROUP_ID_RINGTONE: {
          if (ringtoneAllowed) {
            requestSetRingtone(offset, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }
        case MENU_GROUP_ID_NOTIFICATION_SOUND: {
          if (notificationAllowed) {
            requestSetRingtone(offset, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }
        case MENU_GROUP_ID_ALARM_SOUND: {
          if (alarmAllowed) {
            requestSetRingtone(offset, RingtoneManager.TYPE_ALARM);
          }
          break;
        }
        case MENU_GROUP_ID_SHARE: {
          Intent intent = null;
          if (shareAllowed) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(offset);
              if (audioItem != null) {
                String title = describeTrack(audioItem);
                if (title.length() == 0) {
                  title = getString(R.string.listening_to,
                      ActivityUtils.getAppTitle(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
              } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
          }
          if (intent != null) {
            startActivity(intent);
          }
          break;
        }
        case MENU_GROUP_ID_TRACK_INFO: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(offset);
            if (audioItem != null) {
              trackInfoItem = audioItem;
              // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
              // this item.
              showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
          break;
        }
        case MENU_GROUP_ID_SAVE_TRACK: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(offset);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.getSourceType().isLiveStream()) {
              if (cacheService != null) {
                // With the cache service bound, the download is requested directly; otherwise the
                // same request goes to AudioCacheService as a DOWNLOAD intent.
                cacheService.startDownload(audioItem.getUri(), false, true);
              } else {
                Intent playerIntent = new Intent(
                    "com.lannevik.SENKOM2.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                playerIntent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI",
                    audioItem.getUri());
                playerIntent.putExtra("com.lannevik.SENKOM2.extra.AUTOPLAY", true);
                startService(playerIntent);
              }
            }
          }
          break;
        }
        case MENU_GROUP_ID_STREAM_TRACK: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(offset);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.getSourceType().isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.getUri(), false, false);
              } else {
                Intent playerIntent = new Intent(
                    "com.lannevik.SENKOM2.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                playerIntent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI",
                    audioItem.getUri());
                playerIntent.putExtra("com.lannevik.SENKOM2.extra.AUTOPLAY", false);
                startService(playerIntent);
              }
            }
          }
          break;
        }
        case MENU_GROUP_ID_BOOKMARK: {
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(offset);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.getUri());
            }
          }
          break;
        }
        case MENU_GROUP_ID_PLAY: {
          playTrack(offset);
          break;
        }
        case MENU_GROUP_ID_RESTART_TRACK: {
          playTrack(offset);
          break;
        }
        case MENU_GROUP_ID_PAUSE: {
          // Acts only when this row is the current track of the playlist the service is playing;
          // other rows are ignored.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(offset)) {
            audioService.refreshPlaylist();
            audioService.setAutoResume(false);

            // tell audio intent service to pause playing audio
            Intent playerIntent = new Intent(
                audioService.getPauseAction(), null,
                this, audioService.getClass());
            startService(playerIntent);
          }
          break;
        }
        case MENU_GROUP_ID_STOP: {
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(offset)) {
            audioService.refreshPlaylist();
            audioService.setAutoResume(false);

            // tell audio intent service to stop playing audio
            Intent playerIntent = new Intent(
                audioService.getStopAction(), null,
                this, audioService.getClass());
            startService(playerIntent);
          }
          break;
        }
        case MENU_GROUP_ID_RESET_POSITION: {
          // move the track back to its start
          if (audioService != null && playlist != null) {
            // For the service's current track, it seeks to 0 and also clears the cached progress
            // if the cache is bound. For any other row, only the cached progress is cleared, which
            // needs the cache service. The list is redrawn only when something was reset.
            boolean changed;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(offset)) {
              audioService.refreshPlaylist();
              audioService.setAutoResume(false);

              // seek the playing track to its start
              audioService.seekTo(0);

              // reset the position stored in the cache, if present
              if (cacheService != null) {
                cacheService.setProgress(playlist.getItemKey(offset), 0);
              }

              // the list changed
              changed = true;
            } else if (cacheService != null) {
              // reset the position stored in the cache
              cacheService.setProgress(playlist.getItemKey(offset), 0);

              // the list changed
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case MENU_GROUP_ID_DELETE_TRACK: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(offset);
            if (audioItem != null) {
              if (cacheService != null) {
                // Deletes directly when the cache service is bound, otherwise through a DELETE
                // intent to AudioCacheService.
                cacheService.deleteCachedFile(audioItem.getUri());
              } else {
                Intent playerIntent = new Intent(
                    "com.lannevik.SENKOM2.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                playerIntent.putExtra("com.lannevik.SENKOM2.extra.FROM_URI",
                    audioItem.getUri());
                startService(playerIntent);
              }
            }
          }
          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onDestroy() {
    // Cancels the running info loader and clears the fetch item and service reference. Clearing
    // the background image's drawables drops the view's references to them.
    ActivityLifecycleHelper.onDestroy(this);
    
    super.onDestroy();

    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true /* interrupt */);
      trackInfoLoader = null;
    }
    trackInfoItem = null;

    audioService = null;

    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // These keys must match those read in onCreate and onRestoreInstanceState. The scroll offset
    // is saved only while the info dialog is showing.
    super.onSaveInstanceState(outState);

    // save the list state
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    // save the bad html
    outState.putString("LastBad7Html", lastBadHtml);

    // check if showing track info
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scroller = trackInfoView
          .findViewById(R.id.scrollview);
      if (scroller != null) {
        trackInfoScrollY = scroller.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressShowing);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // The list state is only stored here; onResume applies it.
    super.onRestoreInstanceState(savedInstanceState);

    // get the list state
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }

    ActivityLifecycleHelper.onResume(this);
  }

  @Override
  protected void onPause() {
    ActivityLifecycleHelper.onPause(this);

    // The list position is written on every pause, so refreshList can restore it later.
    super.onPause();

    // remember the list position
    saveListPosition();
    nonConfigRetained = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For an expandable playlist, the manager's status decides what happens: EXPANDED runs the
    // expansion again and SAVED reloads the saved copy with a one-day max age. Any other status
    // does nothing.
    if (playlistExpandable) {
      ActivityLifecycleHelper.onRestart();
      
      PlaylistStatus status = Audio48540_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // expand playlist from latest event
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L); // get the recent copy
      }
    }
  }

  @Override
  public void onBackPressed() {
    ActivityLifecycleHelper.onBackPressed(this);
    
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause resets it to
    // false.
    nonConfigRetained  = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }
}
