/*
 * Runs a playlist screen: a list of tracks with transport controls that drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads and per-track cache state.
 * The playlist is either built at once from resource arrays or, when those resources need
 * expanding, requested from Audio570534_PlaylistManager. The manager hands the result back through
 * its static loaded-playlist holder plus a local broadcast. Player state reaches the screen as
 * local broadcasts that update the seek bar, title and buttons; a background CacheSyncTask
 * reconciles cache records with files on disk and the player once both services and the playlist
 * are present. Shuffle and repeat modes persist in shared preferences, and setting a track as a
 * system sound passes through write-settings and storage permission steps that keep the pending
 * request in two fields.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu callbacks itself, which is why
 * refreshPlaylistAdapter passes this activity to AudioListAdapter three times.
 */
public class Audio570534 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

	/**
	 * Ids of the two managed dialogs; preparing DIALOG_GETTING_TRACK_INFO starts a background
	 * lookup whose result later opens DIALOG_TRACK_INFO through showTrackInfo.
	 */
	static final int DIALOG_TRACK_INFO								= 2;
	static final int DIALOG_GETTING_TRACK_INFO						= 3;
	/**
	 * Context menu group for the track info entry; in the context menu the group id picks the
	 * action while the item id carries the list row index.
	 */
	private static final int CONTEXT_GROUP_TRACK_INFO				= 6;
	/**
	 * Group ids of the three sound menu entries, reused as permission request codes so
	 * onRequestPermissionsResult and onActivityResult can tell which sound type was asked for.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE			= 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND	= 2;
	private static final int PERMISSIONS_REQUEST_ALARM_SOUND		= 3;
	/**
	 * Translate the request codes into RingtoneManager types that are passed to SetRingtoneService
	 * and to getSoundTypeName.
	 */
	private static final int RINGTONE_TYPE_RINGTONE					= RingtoneManager.TYPE_RINGTONE;
	private static final int RINGTONE_TYPE_NOTIFICATION				= RingtoneManager.TYPE_NOTIFICATION;
	private static final int RINGTONE_TYPE_ALARM					= RingtoneManager.TYPE_ALARM;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending sound request.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS			= 50;
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), sent as the maximum age of the saved playlist
	 * file when asking the manager to load it.
	 */
	private static final long ONE_DAY								= 86400000L;
	/**
	 * Keys in the getPrefs file; values are enum names written with name() and read back with
	 * valueOf.
	 */
	private static final String TAG_REPEAT_MODE						= "REPEAT_MODE";
	private static final String TAG_PLAYLIST_MODE					= "PLAYLIST_MODE";
	/**
	 * Key for the first fully visible list row; unlike the mode keys it lives in the activity's
	 * own getPreferences file.
	 */
	private static final String TAG_LISTINDEX						= "listIndex";

	/**
	 * True while the track info dialog is open; saved across recreation and cleared by the
	 * dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Dialog field values filled by setTrackInfo; they are saved in the instance state so a
	 * recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a lookup is in progress, and it is
	 * parcelled into the saved state so onCreate can tell a lookup was running.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	InfoTask infoTask;
	/**
	 * Compared with a live stream's uri in isNewErrorHtml: when equal, the stream lookup is
	 * skipped and only the title is shown. Volatile, so a write from any thread is visible to the
	 * main thread reading it.
	 */
	volatile String lastErrorHtml;

	protected RecyclerView recyclerView;		
	protected LinearLayoutManager layoutManager;	

	/**
	 * Result of Playlist.loadFromResources: true means the playlist is built by the manager
	 * service, which also turns on saving in onStop, reloading in onRestart and the refresh menu
	 * item.
	 */
	private boolean playlistExpandable;	
	/**
	 * Request to start track 0 once both the playlist and the service are present; cleared when
	 * honoured, and onCreate resets it to false.
	 */
	private boolean playFirstOnLoad;
	/**
	 * Set when refresh progress is wanted before the refresh menu item exists; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; saved and restored with the instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;

	/**
	 * The playlist shown by the list. It may be swapped for the service's own matching playlist or
	 * for the manager's loaded one, so that the list, the service and this field share one object.
	 */
	private Playlist playlist;
	private AudioCacheController.StatusListener cacheObserver;
	/**
	 * -1 until onCreate fills in the default station id; the station name stands in for the share
	 * text when no track text is available.
	 */
	int stationId = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing and saved so the
	 * title survives recreation.
	 */
	String statusText;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType			= PlayerType.STREAM;

	/**
	 * Which optional context menu entries are offered; each flag is checked again when the entry
	 * is chosen.
	 */
	private boolean ringtoneEnabled 		= true;
	private boolean notificationEnabled 	= true;
	private boolean alarmEnabled 			= true;
	private boolean shareEnabled 			= true;

	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareActionShown 		= true;
	/**
	 * The sound request waiting on a permission: its PERMISSIONS_REQUEST_ code and the list row,
	 * both -1 when nothing is pending. Every outcome of the permission flow resets them.
	 */
	private int pendingRequestCode 			= -1;
	private int pendingTrackIndex 			= -1;
	private int toolbarColor;
	/**
	 * Tints for the controls, starting as white with alpha 0xdf (223 of 255); applyThemeColors
	 * recomputes both, inactive being a dimmed form of active.
	 */
	private int activeColor 				= 0xdfffffff;
	private int inactiveColor 				= 0xdfffffff;		

	private static boolean firstStart= true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the current theme matches
	 * "material".
	 */
	private static AndromoActivity.ThemeChecker themeChecker= new AndromoActivity.ThemeChecker();

	/**
	 * Controls found lazily by id; onStop and playTrack null trackTitleView (and onStop the seek
	 * bar) so the next access looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;				
	private TextView totalTimeView;
	private TextView trackTitleView;				

	/**
	 * Content view of the most recently created info dialog, read in onSaveInstanceState for its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * One Toast reused by showToast, so quick successive messages replace its text instead of
	 * queueing.
	 */
	private Toast toast= null;					
	private MenuItem refreshMenuItem;				
	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives; onStart binds only when both are false, so a pending bind is not repeated.
	 */
	private boolean serviceBinding 			= false;
	private boolean serviceBound 			= false;
	/**
	 * Holds bindService's return value, so it is true from the moment of the call rather than from
	 * onServiceConnected.
	 */
	private boolean cacheBound;
	private boolean blinkVisible 			= false;
	/**
	 * Created with the activity, so its posts run on the main thread; used to leave dialog
	 * callbacks before changing dialogs.
	 */
	private final Handler handler 			= new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation 				= -1;	
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 for none; played when the
	 * service connects or the adapter is refreshed, then reset to -1.
	 */
	private int autoPlayTrack 				= -1;	

	/**
	 * Bound service references and the local broadcast receivers; each receiver is registered in
	 * onStart and unregistered and nulled in onStop.
	 */
	private AudioService audioService;				
	private AudioCacheService cacheService;			
	private AudioServiceReceiver audioReceiver;		
	private SetRingtoneReceiver ringtoneReceiver;	
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;		

	/**
	 * At most one sync runs: startCacheSync does nothing while this is non-null, and onStop
	 * cancels and clears it.
	 */
	private CacheSyncTask cacheTask;			
	/**
	 * Each tick flips the current-time view between visible and invisible, giving the blinking
	 * time shown while paused; stopBlinkingTime restores visibility.
	 */
	private BlinkController blinker= new BlinkController(new Runnable() {
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible= !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second; it reschedules itself only while the service is
	 * playing, so the loop ends on its own when playback stops.
	 */
	private Runnable progressUpdater= new Runnable() {
		public void run() {
			if(audioService == null)
				return;

			if(seekBar != null) {
				int p= audioService.getCurrentPosition();
				// -1 is the service's value for no position; the time text then falls back to
				// 0:00.
				if(p != -1) {
					seekBar.setProgress(p);
					setCurrentTimeText(TimeFormat.format(p));
				} else {
					seekBar.setProgress(p);
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};				

	/**
	 * On connect the service is taken from the binder and the controls refreshed. The playlists
	 * are then reconciled: an empty service receives this playlist, a service holding a matching
	 * playlist lends its object to this screen. Last, any pending auto play runs and the cache
	 * sync is attempted.
	 */
	private ServiceConnection playbackConnection= new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService= (AudioService) ((ServiceBinder) service).serviceRef.get();			
			serviceBound= true;			
			updatePlayerUi();

			if(audioService != null) {
				// Paused playback of this screen's playlist is shown by a blinking time.
				if(isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					startBlinkingTime();	
			}

			if(playlist != null) {
				if(audioService != null) {
					Playlist p= audioService.getPlaylist();
					// The service has nothing loaded: give it this playlist and start from
					// position 0 without resuming an earlier position.
					if(p == null || p.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition= 0;
						audioService.setResumeEnabled(false);
					} else {
						// The service already holds an equal playlist: adopt its object so current
						// index and player state match, and point the adapter at it.
						if(playlist.matches(p)) {
							playlist= p;
							audioService.startPosition= 0;
							audioService.setResumeEnabled(false);

							AudioListAdapter adapter= (AudioListAdapter) recyclerView.getAdapter();
							if(adapter != null)
								adapter.setPlaylist(p); 
						}
					}

					// An index from the launch intent takes priority over playFirstOnLoad; both
					// are consumed here, so a later refreshPlaylistAdapter does not play again.
					if(autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack= -1;
						playFirstOnLoad= false;
					} else if(playFirstOnLoad) {
						playTrack(0);
						playFirstOnLoad= false;
					}					
				}
			}
			updateModeIcons();
			// The sync needs both services and the playlist, so it is attempted from both
			// connections; whichever arrives last actually starts it.
			startCacheSync();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound= false;
		}
	};

	private ServiceConnection cacheConnection= new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService= (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound= true;
			// Rows show cache states, so each change redraws them; the cache sync makes changes
			// off the main thread.
			cacheObserver= new AudioCacheController.StatusListener() {
				public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
					runOnUiThread(new Runnable() {
						public void run() {
							if(recyclerView != null && recyclerView.getAdapter() != null)
								recyclerView.getAdapter().notifyDataSetChanged();
						}
					});
				}
			};
			cacheService.setStatusListener(cacheObserver);
			// Switches the cache service to the shared cache file first and then merges this
			// screen's own saved cache file into it, before a sync reads the states.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio570534_cache.dat");
			startCacheSync();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound= false;
			cacheObserver= null;
		}
	};

	/**
	 * A negative index is not a row and is ignored.
	 */
	@Override
	public void onItemClick(int listIndex) {
		if(listIndex >= 0) {
			playTrack(listIndex);
			getEventName();	
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the row's menu with the row index as every item id and the group id as the action,
	 * which onContextItemSelected dispatches on; an invalid index produces no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int listIndex) {
		if(playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem ai= playlist.getItem(listIndex);

			if(ai != null) {
				// With an item the header shows its title and a track info entry is offered;
				// without one only a generic header appears.
				contextMenu.setHeaderTitle(ai.title); 
				contextMenu.add(CONTEXT_GROUP_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
			} else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);	

			// The ringtone entry needs phone hardware as judged by isCellularPhone.
			if(ringtoneEnabled && isCellularPhone())
				contextMenu.add(PERMISSIONS_REQUEST_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				contextMenu.add(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, listIndex, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				contextMenu.add(PERMISSIONS_REQUEST_ALARM_SOUND, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				contextMenu.add(4, listIndex, 0, R.string.audio_context_menu_share);			
			// Groups 11 to 19 are download, playback and cache actions; they are listed for every
			// valid row regardless of its cache or playback state.
			contextMenu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
			contextMenu.add(12, listIndex, 0, R.string.audio_context_menu_download);
			contextMenu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
			contextMenu.add(14, listIndex, 0, R.string.audio_context_menu_play);
			contextMenu.add(15, listIndex, 0, R.string.audio_context_menu_resume);
			contextMenu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
			contextMenu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
			contextMenu.add(18, listIndex, 0, R.string.audio_context_menu_restart);
			contextMenu.add(19, listIndex, 0, R.string.audio_context_menu_delete_cached_file);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list row index set in onCreateContextMenu.
		int listIndex= item.getItemId();

		// An id of -1 is passed on to the superclass without looking at the group.
		if(listIndex == -1)				
			return super.onContextItemSelected(item);
		else {
			int group= item.getGroupId();

			switch(group) {
			// Stores the item and opens the progress dialog; onPrepareDialog reads pendingInfoItem
			// and starts the lookup.
			case CONTEXT_GROUP_TRACK_INFO:
				if(playlist != null) {
					AudioItem ai= playlist.getItem(listIndex);
					if(ai != null) {
						pendingInfoItem= ai;
						showDialog(DIALOG_GETTING_TRACK_INFO);								
					}
				}
				break;

			case PERMISSIONS_REQUEST_RINGTONE:
				if(ringtoneEnabled) {
					// Without system write-settings access the user is sent to
					// requestWriteSettingsPermission first; onActivityResult resumes with the same
					// code and row.
					if(canWriteSettings())
						setSoundWithPermission(PERMISSIONS_REQUEST_RINGTONE, listIndex);
					else
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, listIndex);
				}
				break;

			case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
				if(notificationEnabled) {
					if(canWriteSettings())
						setSoundWithPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, listIndex);
					else
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, listIndex);
				}
				break;

			case PERMISSIONS_REQUEST_ALARM_SOUND:
				if(alarmEnabled) {
					if(canWriteSettings())
						setSoundWithPermission(PERMISSIONS_REQUEST_ALARM_SOUND, listIndex);
					else
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, listIndex);
				}
				break;

			// Shares the row's now-playing text as plain text; when that text is empty, "listening
			// to" with the station name is shared instead.
			case 4:			
				if(shareEnabled) {
					Intent shareIntent= null;

					if(playlist != null) {
						AudioItem ai= playlist.getItem(listIndex);
						if(ai != null) {
							String np= buildNowPlayingText(ai);
							String listeningTo;
							if(np.length() == 0) 
								listeningTo= getString(R.string.listening_to, StationInfo.getName(this, stationId));	
							else
								listeningTo= np;

							shareIntent= new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);	
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			// Download and play: builds a pending PLAY intent that the cache service can fire when
			// the download is ready. Items that are not cacheable or are live streams are skipped
			// without a message.
			case 11:		
				if(playlist != null) {
					AudioItem ai= playlist.getItem(listIndex);
					if(ai != null && ai.isCacheable() && !ai.source.isLiveStream()) {
						// Fresh request codes matter because PendingIntent.getService with flags 0
						// returns an existing matching PendingIntent with its old extras instead
						// of this one.
						int requestCode= DefaultRequestCodes.next();
						Playlist loadedPlaylist= playlist;	
						String titleToPlay= ai.title;

						Intent playIntent= new Intent("com.bratevio.LaguUpindanIpinTerbaru.audio.action.PLAY", null, this, AudioService.class);		
						playIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TRACK_INDEX", listIndex);								
						playIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.PLAYER_TYPE", 0);								

						if(loadedPlaylist != null)
							playIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.PLAYLIST_ID", loadedPlaylist.id);	
						playIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio570534_PlaylistManager.getActionPrefix());	

						if(titleToPlay != null && !titleToPlay.isEmpty()) {
							playIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TITLE", titleToPlay);
						}

						// The play request also carries a pending LOAD intent for this screen's
						// saved playlist file.
						Intent loadPlaylistIntent= Audio570534_PlaylistManager.createLoadIntent(this, "Audio570534_playlist.json");									
						PendingIntent loadPlaylistPi= PendingIntent.getService(this, DefaultRequestCodes.next(), loadPlaylistIntent, 0);	
						playIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPi);						

						PendingIntent playWhenReadyPi= PendingIntent.getService(this, requestCode, playIntent, 0);

						if(playWhenReadyPi != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD start intent with AUTOPLAY set.
							if(cacheService != null) {
								cacheService.download(ai.uri, false, true, playWhenReadyPi);	
							} else {
								Intent downloadIntent= new Intent("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI", ai.uri);
								downloadIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUTOPLAY_INTENT", playWhenReadyPi);										
								startService(downloadIntent);		
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {								
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					} 
				}	
				break;

			// Download only: queues the file without playing; the same cacheable and non-live
			// checks as above apply.
			case 12:		
				if(playlist != null) {
					AudioItem ai= playlist.getItem(listIndex);
					if(ai != null && ai.isCacheable() && !ai.source.isLiveStream()) {
						if(cacheService != null) {
							cacheService.queueDownload(ai.uri);
						} else {
							Intent downloadIntent= new Intent("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI", ai.uri);
							downloadIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUTOPLAY", false);															
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13:		
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if(playlist != null && cacheService != null) {
					AudioItem ai= playlist.getItem(listIndex);
					if(ai != null)
						cacheService.cancelDownload(ai.uri);		
				}
				break;

			// Play and resume both start the row through playTrack.
			case 14:		
			case 15:
				playTrack(listIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:		
				// Pause applies only when the service is playing this screen's playlist and the
				// row is its current track; other rows are ignored.
				if(audioService != null && playlist != null) {
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
						audioService.startPosition= 0;
						audioService.setResumeEnabled(false);
						Intent pauseIntent= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:		
				// Stop follows the same rule as pause: only the current track of this playlist in
				// the service.
				if(audioService != null && playlist != null) {
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
						audioService.startPosition= 0;
						audioService.setResumeEnabled(false);

						Intent stopIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case 18:		
				// Restart: the current track seeks to 0 and its saved cache progress is cleared;
				// another row only has its saved progress cleared, which needs the cache service.
				// The list redraws only when something was changed.
				if(audioService != null && playlist != null) {
					boolean clearCurrent= false;
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
						audioService.startPosition= 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if(cacheService != null)
							cacheService.setProgress(playlist.getUri(listIndex), 0);
						clearCurrent= true;
					} else {
						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(listIndex), 0);
							clearCurrent= true;
						}
					}
					if(clearCurrent) {
						RecyclerView.Adapter adapter= recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:		
				// A bound cache service deletes directly; otherwise a DELETE start intent carries
				// the uri.
				if(playlist != null) {
					AudioItem ai= playlist.getItem(listIndex);
					if(ai != null) {
						if(cacheService != null) {
							cacheService.deleteCachedFile(ai.uri);
						} else {
							Intent deleteIntent= new Intent("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);	
							deleteIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI", ai.uri);												
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
		}

		// Every handled group reports the item as consumed, even when its checks made it do
		// nothing.
		return true;
	}

	/**
	 * Sets up the controls and list, restores dialog, title and refresh state, then either asks
	 * the manager to load or expand the playlist or builds it from resources. The order matters:
	 * the list must exist before refreshPlaylistAdapter and the saved flags before the load
	 * decision.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager= LocalBroadcastManager.getInstance(this);							

		setToolbarTitle(R.string.Audio570534_activity_title);
		ViewStub stub= findViewById(R.id.music_controls);
		if(stub != null) {
			// The stub is replaced by the music_controls layout; NO_ID keeps the inflated root's
			// own id instead of assigning a new one.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);	
		}										

		if(playButton== null)
			playButton= findViewById(R.id.play);
		if(playButton!= null)
			playButton.setOnClickListener(this);

		if(pauseButton== null)
			pauseButton= findViewById(R.id.pause);
		if(pauseButton!= null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton= findViewById(R.id.prev);
		if(prevButton!= null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton= findViewById(R.id.next);
		if(nextButton!= null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton= findViewById(R.id.indicator_shuffle);
		if(shuffleButton!= null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton= findViewById(R.id.indicator_repeat);
		if(repeatButton!= null)
			repeatButton.setOnClickListener(this);

		recyclerView= findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so item changes need no relayout of the
		// RecyclerView itself.
		recyclerView.setHasFixedSize(true);

		layoutManager= new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(stationId == -1)
			stationId= StationInfo.getDefaultId(this);

		// True when an info lookup was running before recreation; it forces the reload age to 0
		// below.
		boolean gettingTrackInfo= false;		
		if(savedInstanceState != null) {
			showingTrackInfo= savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml= savedInstanceState.getString("LastBad7Html");

			// A parcelled item here means the getting-info dialog was open; onPrepareDialog will
			// restart its lookup.
			pendingInfoItem= savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingInfoItem != null)
				gettingTrackInfo= true;
			trackInfoTitle= savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum= savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear= savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY= savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText= savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			progressPending= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded= savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable= savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent= getIntent();
		if(intent != null) {
			// -1 when the launching intent asks for no specific track.
			autoPlayTrack= intent.getIntExtra("AutoPlayTrack", -1);				
		}

		playFirstOnLoad= false;

		// Only when the manager is not already busy with this playlist is a new load or a direct
		// build started.
		if(!Audio570534_PlaylistManager.isLoadingOrExpanding(this)) {	
			// loadFromResources tells whether the resource arrays need the manager to expand them.
			playlistExpandable= Playlist.loadFromResources(this, R.array.Audio570534_track_types, R.array.Audio570534_track_files);
			if(playlistExpandable) {	
				refreshNeeded= true;

				// A saved playlist up to a day old is acceptable; when an info dialog is being
				// restored, 0 is sent instead of 86400000.
				long maxAge= ONE_DAY;	
				if(showingTrackInfo || gettingTrackInfo) {		
					maxAge= 0;	
				}
				requestPlaylistLoad(maxAge);
			} else {
				// Static playlist: built straight from the four resource arrays with the saved
				// shuffle and repeat modes and shown at once.
				Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder(this);
				builder.name= "Audio570534/playlist_1010466_702704_570534";		
				Playlist.PlaylistBuilder tracksBuilder= builder.addTracksFromResources(this, R.array.Audio570534_track_files, R.array.Audio570534_track_titles, R.array.Audio570534_track_descriptions, R.array.Audio570534_track_types);
				tracksBuilder.loadMode= Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode= getSavedShuffleMode();
				tracksBuilder.repeatMode= getSavedRepeatMode();
				tracksBuilder.activityClassName= getClass().getName();
				playlist= tracksBuilder.build();

				refreshPlaylistAdapter();
			}
		} else {			
			// The manager is already working: on a fresh start only the expandable flag is
			// computed (a restored state carries it already), and progress is shown while it
			// expands. The playlist arrives later by broadcast.
			if(savedInstanceState == null) {
				playlistExpandable= Playlist.loadFromResources(this, R.array.Audio570534_track_types, R.array.Audio570534_track_files);
				refreshNeeded= playlistExpandable;				
			}
			if(Audio570534_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout= findViewById(R.id.contentAdLayout);	
		AdHelper.loadContentAd(this, layout);

		WindowManager wm= (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display= wm.getDefaultDisplay();
		if(display != null)
			lastRotation= display.getRotation();

		// -1 asks applyThemeColors to derive the tints from the toolbar theme.
		applyThemeColors(-1);
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Loads the content ad again once the base class reports a delayed ad load.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout= findViewById(R.id.contentAdLayout);	
		AdHelper.loadContentAd(this, layout);
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only under the material theme.
		return themeChecker.matchesTheme(this, "material");
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The share item is shown as an action with its icon, or removed; the refresh item is kept
	 * only when refreshNeeded, and a progress request made before the menu existed is replayed.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater= getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareActionShown) {
			MenuItem item= menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);						
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);

		if(refreshNeeded) {
			refreshMenuItem= menu.findItem(R.id.refresh);
			if(progressPending)
				startRefreshProgress();
		} else {
			refreshMenuItem= null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat radio items from the saved preferences, not from the playlist
	 * object.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item= menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu submenu= item.getSubMenu();
			if(submenu != null) {
				Playlist.ShuffleMode shuffleMode= getSavedShuffleMode();
				int id= shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem submenuItem= submenu.findItem(id);
				if(submenuItem != null)
					submenuItem.setChecked(true);
			}
		}

		item= menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu submenu= item.getSubMenu();
			if(submenu != null) {
				Playlist.RepeatMode repeatMode= getSavedRepeatMode();
				int id= R.id.repeat_mode_off;
				switch(repeatMode) {
				case OFF:				id= R.id.repeat_mode_off; break;
				case ONE_TRACK:			id= R.id.repeat_mode_single; break;
				case ALL_TRACKS:		id= R.id.repeat_mode_all; break;
				default:				break;
				}
				MenuItem submenuItem= submenu.findItem(id);
				if(submenuItem != null)
					submenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle choices leave handled false, so they also reach the superclass; repeat choices count
	 * as handled only when a playlist exists.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled= false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled= true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled= true;
			}
			break;

		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled= true;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled= true;
			}
			break;

		case R.id.refresh:			
			// The list position is saved before the manager rebuilds the playlist, so
			// refreshPlaylistAdapter can scroll back to it.
			savePlaybackState();

			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled= true;
			break;

		// Builds the share text from the service's now-playing text, adding the current item's uri
		// when shareable; without a prepared service the playlist's current item is used. Example:
		// text "Song A" with a shareable item gives "listening to Song A" followed by a space and
		// the uri.
		case R.id.share:
			String np= "";
			if(audioService != null && audioService.isPrepared()) {
				String title= audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) 
					np= getString(R.string.listening_to, title);
				AudioItem ai= audioService.getCurrentItem();
				if(ai != null && ai.isShareable()) {
					if(np.length() > 0)
						np= np + " ";
					np= np + ai.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem ai= playlist.getCurrentItem();
				np= buildNowPlayingText(ai);
			}
			String listeningTo;
			if(np.length() == 0)
				listeningTo= getString(R.string.listening_to, StationInfo.getName(this, stationId));	
			else
				listeningTo= np;

			Intent shareIntent= new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);				
			startActivity(shareIntent);
			handled= true;
			break;

		// Stop is sent only with a bound service, but the item counts as handled either way.
		case R.id.stop:
			if(audioService != null) {
				Intent stopIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled= true;
			break;
		}

		if(!handled) {
			if(super.onOptionsItemSelected(item))
				return true;
			return false;
		} else
			return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list position and current track each time the screen leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		configChanging= false;		
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * On return from stopped, the manager's status decides: EXPANDED re-expands, SAVED reloads the
	 * file with a one-day age, any other status leaves the playlist alone.
	 */
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdHelper.resetAd();

			PlaylistStatus status= Audio570534_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(ONE_DAY);
			}
		}
	}

	/**
	 * Binds both services and registers the three receivers; each step is guarded so repeated
	 * starts do not bind or register twice.
	 */
	protected void onStart() {
		super.onStart();

		playerType= PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBinding) {
			serviceBinding= true;
			Intent bindIntent= new Intent("com.bratevio.LaguUpindanIpinTerbaru.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with the bind, as with the play requests.
			bindIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound)
			cacheBound= bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if(audioReceiver == null) {
			// Player events the screen follows; STATE_CHANGED and POSITION_CHANGED drive the
			// controls and row states.
			IntentFilter filter= new IntentFilter("com.bratevio.LaguUpindanIpinTerbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.bratevio.LaguUpindanIpinTerbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bratevio.LaguUpindanIpinTerbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.bratevio.LaguUpindanIpinTerbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.bratevio.LaguUpindanIpinTerbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver= new AudioServiceReceiver();		
			if(audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if(ringtoneReceiver == null) {
			// Results of SetRingtoneService.
			IntentFilter filter= new IntentFilter("com.bratevio.LaguUpindanIpinTerbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bratevio.LaguUpindanIpinTerbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver= new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null) {
			// Replies from the playlist manager to LOAD, EXPAND and SAVE requests.
			IntentFilter filter= new IntentFilter("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver= new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy with it, cancels the sync, unbinds,
	 * unregisters, and drops cached views so they are found again next time.
	 */
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, so this save does not overlap its own
		// work.
		if(playlistExpandable && !Audio570534_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask= null;
		}

		// Unbinds a completed or a pending connection; the binding flags are reset so onStart binds
		// again.
		if(serviceBound || serviceBinding) {		
			unbindService(playbackConnection);
			serviceBound= false;
			serviceBinding= false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound= false;
		}

		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver= null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver= null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver= null;
		}

		// Cleared so updatePlayerUi and setTrackTitle look the views up again after restart.
		trackTitleView= null;
		seekBar= null;

		stopRefreshProgress();
	}

	/**
	 * Cancels any info lookup and drops the service reference before the activity goes away.
	 */
	protected void onDestroy() {
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask= null;
		}
		pendingInfoItem= null;

		audioService= null;
		super.onDestroy();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging= true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys written here must match those read in onCreate; the scroll position is taken from the
	 * live dialog only while it is showing.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);			
		outState.putString("LastBad7Html", lastErrorHtml);			
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollViewHolder= trackInfoView.findViewById(R.id.scrollview);
			if(scrollViewHolder != null) {
				trackInfoScrollY= scrollViewHolder.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);			
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Play hands this playlist to the service and starts its current index; prev and next move the
	 * service when it plays this playlist and otherwise only move the local selection.
	 */
	public void onClick(View v) {
		if(v == null)
			return;

		int id= v.getId();

		if(id == R.id.play) {
			if(audioService != null) {
				// The service is given this screen's playlist on every press, even if it was
				// playing a different one.
				audioService.setPlaylist(playlist);
				audioService.startPosition= 0;

				Intent playIntent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());	
				int index= 0;
				// Index 0 is sent when there is no playlist.
				if(playlist != null)
					index= playlist.getCurrentIndex();
				playIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();					
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			// Pause and stop go to the service as start intents for its own actions.
			if(audioService != null) {
				Intent pauseIntent= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}

		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent stopIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

		} else if(id == R.id.prev) {
			// While the service plays another playlist, only this list's selection moves and the
			// rows redraw.
			if(isPlayingCurrentPlaylist()) {
				Intent prevIntent= new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if(playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter= recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else 
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			
			}
		} else if(id == R.id.next) {
			if(isPlayingCurrentPlaylist()) {
				Intent nextIntent= new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if(playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter= recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();

				} else 
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
			}

		} else if(id == R.id.indicator_shuffle) {
			// The toggle reads the saved mode, so it follows what was last stored rather than the
			// playlist field.
			Playlist.ShuffleMode shuffleMode= getSavedShuffleMode();		
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

		} else if(id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with a toast.
			Playlist.RepeatMode repeatMode= getSavedRepeatMode();		
			switch(repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog= new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the task and removes the dialog, so the next showDialog creates a
			// fresh one and onPrepareDialog starts a new lookup.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {								
				@Override
				public void onCancel(DialogInterface dialog) {
					if(infoTask != null) {
						infoTask.cancel(true);
						infoTask= null;
						pendingInfoItem= null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog= progressDialog;
			break;

		case DIALOG_TRACK_INFO:
			LayoutInflater inflater= LayoutInflater.from(this);
			// Inflated anew whenever the dialog is created; onPrepareDialog fills it each time it
			// is shown.
			trackInfoView= inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder= new AlertDialog.Builder(this);
			dialog= builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// OK and cancel both clear the flag so a recreated activity does not
							// reopen the dialog.
							showingTrackInfo= false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo= false;
						}
					})
					.create();
			break;

		default:
			dialog= super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog: the info dialog gets its fields filled, the getting-info dialog
	 * starts the lookup suited to the pending item.
	 */
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case DIALOG_TRACK_INFO:
			TextView titleView;
			// Fields are filled only while showingTrackInfo is set and the view exists; an empty
			// title shows the "no title" text.
			if(showingTrackInfo && trackInfoView != null) {
				titleView= trackInfoView.findViewById(R.id.title_text);
				if(titleView != null)
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				// For each optional field the heading, divider and text are shown together when
				// the value is non-empty and hidden as GONE otherwise; setTrackInfo sets artist,
				// album and year to "", so those sections hide.
				View aHeadingView= trackInfoView.findViewById(R.id.artist_heading);
				View aLineView= trackInfoView.findViewById(R.id.artist_line);
				TextView artistView= trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(aHeadingView != null)
						aHeadingView.setVisibility(View.VISIBLE);
					if(aLineView != null)
						aLineView.setVisibility(View.VISIBLE);
					if(artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if(aHeadingView != null)
						aHeadingView.setVisibility(View.GONE);
					if(aLineView != null)
						aLineView.setVisibility(View.GONE);
					if(artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View alHeadingView= trackInfoView.findViewById(R.id.album_heading);
				View alLineView= trackInfoView.findViewById(R.id.album_line);
				TextView albumView= trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(alHeadingView != null)
						alHeadingView.setVisibility(View.VISIBLE);
					if(alLineView != null)
						alLineView.setVisibility(View.VISIBLE);
					if(albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if(alHeadingView != null)
						alHeadingView.setVisibility(View.GONE);
					if(alLineView != null)
						alLineView.setVisibility(View.GONE);
					if(albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yHeadingView= trackInfoView.findViewById(R.id.year_heading);
				View yLineView= trackInfoView.findViewById(R.id.year_line);
				TextView yearView= trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yHeadingView != null)
						yHeadingView.setVisibility(View.VISIBLE);
					if(yLineView != null)
						yLineView.setVisibility(View.VISIBLE);
					if(yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if(yHeadingView != null)
						yHeadingView.setVisibility(View.GONE);
					if(yLineView != null)
						yLineView.setVisibility(View.GONE);
					if(yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View sHeadingView= trackInfoView.findViewById(R.id.shoutcast_heading);
				View sLineView= trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView= trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(sHeadingView != null)
						sHeadingView.setVisibility(View.VISIBLE);
					if(sLineView != null)
						sLineView.setVisibility(View.VISIBLE);
					if(shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if(sHeadingView != null)
						sHeadingView.setVisibility(View.GONE);
					if(sLineView != null)
						sLineView.setVisibility(View.GONE);
					if(shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View dHeadingView= trackInfoView.findViewById(R.id.description_heading);
				View dLineView= trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView= trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(dHeadingView != null)
						dHeadingView.setVisibility(View.VISIBLE);
					if(dLineView != null)
						dLineView.setVisibility(View.VISIBLE);
					if(descriptionView != null) {
						descriptionView.setText(trackInfoDescription);

						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its text;
						// before layout there is nothing to scroll.
						final ScrollView scrollView= trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(dHeadingView != null)
						dHeadingView.setVisibility(View.GONE);
					if(dLineView != null)
						dLineView.setVisibility(View.GONE);
					if(descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Dispatches on the pending item; each branch that starts a task returns with the
			// progress dialog still open for the task's callback.
			final AudioItem item= pendingInfoItem;
			if(item != null) {
				if(item.source.isLiveStream()) {
					// A stream whose uri equals lastErrorHtml skips the status lookup and shows
					// only its title.
					if(isNewErrorHtml(item.uri)) {
						pendingInfoItem= item;
						StreamInfoTask streamInfoTask= new StreamInfoTask(new StreamStatusCallback(this, item));
						infoTask= streamInfoTask;
						streamInfoTask.execute(item.uri);		
						return;
					}
					pendingInfoItem= null;
					handler.post(new TitleOnlyTrackInfo(this, item));
					return;
				}

				pendingInfoItem= item;
				final TrackInfoCallback callback= new FileInfoCallback(this, item);

				// Asset files are opened as a file descriptor here on the main thread, and the
				// task reads the info from it.
				if(item.isAsset()) {
					AssetInfoTask assetTask= new AssetInfoTask(callback);
					infoTask= assetTask;
					try {
						String uri= item.uri;
						// A restored dialog comes before this screen's playlist is loaded again; the
						// manager still holds the one it last gave out.
						Playlist owner= playlist != null ? playlist : Audio570534_PlaylistManager.getLoadedPlaylist();
						String folder= owner != null ? owner.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder uses the uri alone.
						String path= folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(getAssets().openFd(path));
					} catch (IOException e) {
						e.printStackTrace();
						infoTask= null;
						pendingInfoItem= null;
						if(handler != null) {
							handler.post(new TrackInfoFailure(this));
						}
					}
					return;
				}

				// Any other item is looked up remotely by its uri.
				RemoteInfoTask remoteInfoTask= new RemoteInfoTask(callback);
				infoTask= remoteInfoTask;
				remoteInfoTask.execute(item.uri);					
				return;
			}

			// With no pending item the dialog is removed in a posted runnable, after the current
			// show call has finished.
			if(handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the PERMISSIONS_REQUEST_ values passed in setSoundWithPermission; on
		// grant the pending row is set as that sound type.
		switch(requestCode) {
		case PERMISSIONS_REQUEST_RINGTONE:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
			} 
			break;

		case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
			} 
			break;

		case PERMISSIONS_REQUEST_ALARM_SOUND:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
			} 
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending state is cleared after every result, granted or not, including codes handled by
		// the superclass.
		pendingRequestCode= -1;
		pendingTrackIndex= -1;
	}

	/**
	 * -1 means no toolbar colour was found: the controls' background is left alone and only the
	 * tints are recomputed.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int backgroundColor) {
		if(toolbarColor != -1) {
			this.toolbarColor= toolbarColor;

			LinearLayout layout= findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(backgroundColor);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean permissionGranted= false;
		// After the write-settings screen, access is checked again; if granted, the same sound
		// request continues with the storage permission step.
		if(requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				permissionGranted= true;

				if(pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}

			// Pending state is cleared only on refusal; on success setSoundWithPermission has
			// already used and cleared it or kept it for the next permission step.
			if(!permissionGranted) {			
				pendingRequestCode= -1;
				pendingTrackIndex= -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onUserLeaveHint() {

	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio570534_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action= intent.getAction();

			if(!isPlayingCurrentPlaylist())	
				return;

			if("com.bratevio.LaguUpindanIpinTerbaru.broadcast.STATE_CHANGED".equals(action)) {
				String s= intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.STATE");

				// The STATE extra must be a PlaybackState name; valueOf throws on any other
				// string.
				AudioService.PlaybackState state= AudioService.PlaybackState.valueOf(s);

				switch(state) {
				case Preparing:
					if(audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);

					stopBlinkingTime();

					if(seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");					
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinkingTime();

					// On stop the title is blanked unless it already reads "no track".
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinkingTime();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinkingTime();
					break;

				default:
					break;
				}

				// Rows show play states, so every state change redraws them.
				RecyclerView.Adapter adapter= recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();

			} else if("com.bratevio.LaguUpindanIpinTerbaru.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int p= intent.getIntExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(p);
					setCurrentTimeText(TimeFormat.format(p));
				}

			} else if("com.bratevio.LaguUpindanIpinTerbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {				
				// Empty text shows "no track"; otherwise, when the service is stopped and the
				// title shows something other than "no track", the title is blanked.
				String s= intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.NOW_PLAYING_TEXT");
				if(s == null || s.length() == 0)	
					s= getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))	
					s= "";
				setTrackTitle(s);
			} else if("com.bratevio.LaguUpindanIpinTerbaru.broadcast.TRACK_CHANGED".equals(action)) {			
			} else if("com.bratevio.LaguUpindanIpinTerbaru.broadcast.ERROR".equals(action)) {
				// Player errors replace the title text; a missing message leaves it unchanged.
				String errorMessage= intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}						
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action= intent.getAction();

			if(!"com.bratevio.LaguUpindanIpinTerbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bratevio.LaguUpindanIpinTerbaru.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlists delivered by the manager, asks for an expansion when loading failed, and
	 * stops refresh progress when expanding ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action= intent.getAction();

			// The attach decision below is taken before playlist is replaced, so it compares the
			// service with the old playlist.
			if("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the new playlist to the service when it holds none or this activity's playlist
				boolean attachToService= !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

				// The saved shuffle and repeat modes override those stored in the delivered
				// playlist.
				Playlist.RepeatMode repeat= getSavedRepeatMode();
				Playlist.ShuffleMode shuffle= getSavedShuffleMode();					

				Playlist p= Audio570534_PlaylistManager.getLoadedPlaylist();
				if(p != null) {
					playlist= p;						
					playlist.repeatMode= repeat;
					playlist.shuffleMode= shuffle;

					attachPlaylistToService(playlist);
					refreshPlaylistAdapter();						
					updateModeIcons();
					// The loaded playlist is saved back at once through the manager.
					savePlaylist();			

					if(attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition= 0;
					}
					startCacheSync();
					updatePlayerUi();
					if(audioService != null) {
						if(isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
							startBlinkingTime();	
					}						
				}
			} else if("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: expand it from resources instead.
				expandPlaylist();
			} else if("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as LOADED, except that the expanded playlist is not saved here and
				// progress stops afterwards, even when no playlist arrived.
				boolean attachToService= !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeat= getSavedRepeatMode();
				Playlist.ShuffleMode shuffle= getSavedShuffleMode();

				Playlist p= Audio570534_PlaylistManager.getLoadedPlaylist();
				if(p != null) {
					playlist= p;						
					playlist.repeatMode= repeat;
					playlist.shuffleMode= shuffle;

					attachPlaylistToService(playlist);
					refreshPlaylistAdapter();						
					updateModeIcons();
					if(attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition= 0;
					}
					startCacheSync();
				}
				stopRefreshProgress();
			} else if("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error ends the refresh progress; saving and loading errors
				// change nothing here.
				String playlistStatus= intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.STATUS");
				if(playlistStatus != null) {
					PlaylistStatus status= PlaylistStatus.valueOf(playlistStatus);
					switch(status) {
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:	
						break;

					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Walks the playlist off the main thread and reconciles each tracked cache record with the
	 * files on disk and with the player's current item; the result tells whether the rows must
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Audio570534 activity;

		protected void onPostExecute(Object result) {
			Boolean recyclerViewDataNeedsUpdating= (Boolean) result;

			// A cancelled task does not touch the list.
			if(!isCancelled() && recyclerViewDataNeedsUpdating) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter= activity.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			Boolean recyclerViewDataNeedsUpdating= false;

			if(activity.playlist != null && activity.cacheService != null) {
				// Policy flags are read once per run, so every row in the run is judged by the
				// same values.
				boolean withinGracePeriod= CachePolicy.withinGracePeriod();
				boolean wifiOnly= CachePolicy.isWifiOnly();

				if(activity.audioService != null) {
					// When the service plays another playlist, currentItem is an empty item so no
					// row counts as current.
					boolean isThisPlaylist= activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if(isThisPlaylist)
						currentItem= activity.audioService.getCurrentItem();
					else 
						currentItem= AudioItem.empty();
					int size= activity.playlist.size();
					for(int i= 0; i < size; ++i) {
						if(isCancelled())
							break;
						AudioItem item= activity.playlist.getItem(i);
						if(item != null) {
							String uri= item.uri;
							boolean isCurrent= item.matches(currentItem);
							if(activity.cacheService.isTracked(uri)) {
								CacheItem ci= activity.cacheService.getItem(uri);
								// A cached entry loses its pin when the grace period is over or
								// its file is gone.
								if(ci.cached) {
									if(!withinGracePeriod || !activity.isCachedFile(ci.filePath)) {
										activity.cacheService.setPinned(uri, false);									
										recyclerViewDataNeedsUpdating= true;
									}

								} else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded but not yet cached: pinned when its file exists
									// within the grace period, otherwise reset to NONE; either way
									// the rows redraw.
									if(withinGracePeriod && activity.isCachedFile(ci.filePath)) {
										activity.cacheService.setPinned(uri, true);									
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									recyclerViewDataNeedsUpdating= true;
								}
								CacheItem.CacheState currentCacheState= ci.state;
								// Queued entries are queued again under the wifi-only policy when
								// still downloadable.
								if(wifiOnly && currentCacheState == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.source.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);									
									}
								} else if(currentCacheState == CacheItem.CacheState.PLAYING || currentCacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any row that is not the
									// service's current track of this playlist becomes STOPPED.
									if(!isThisPlaylist || !isCurrent) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										recyclerViewDataNeedsUpdating= true;
									}
								}
							}

							// The current track gets STREAMING or PLAYING while playing, or PAUSED
							// while paused; other states leave it as it was.
							if(isThisPlaylist && isCurrent) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									recyclerViewDataNeedsUpdating= true;
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									recyclerViewDataNeedsUpdating= true;
								}
							}
						}
					}

				} else {
					// Without the player only the pin and file checks run, since no row can be
					// current.
					int size= activity.playlist.size();
					for(int i= 0; i < size; ++i) {
						if(isCancelled())
							break;
						AudioItem ai= activity.playlist.getItem(i);
						if(ai != null) {
							String uri= ai.uri;
							if(!activity.cacheService.isTracked(uri))
								continue;
							CacheItem ci= activity.cacheService.getItem(uri);
							if(ci.cached) {
								if(!withinGracePeriod || !activity.isCachedFile(ci.filePath)) {
									activity.cacheService.setPinned(uri, false);
									recyclerViewDataNeedsUpdating= true;
								}
							} else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
								if(withinGracePeriod && activity.isCachedFile(ci.filePath)) {
									activity.cacheService.setPinned(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								recyclerViewDataNeedsUpdating= true;
							}
						}
					}					
				}
			}

			return recyclerViewDataNeedsUpdating;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId= -1;

		switch(type) {
		case RINGTONE_TYPE_RINGTONE:
			resId= R.string.ringtone;
			break;

		case RINGTONE_TYPE_NOTIFICATION:
			resId= R.string.notification_sound;
			break;

		case RINGTONE_TYPE_ALARM:
			resId= R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF's name; the playlist, service and OFF
	 * fallbacks apply only when prefs is null. A stored string that is not an enum name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedRepeatMode= null;

		SharedPreferences prefs= getPrefs();
		if(prefs != null) {
			String repeatModeString= prefs.getString(TAG_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			savedRepeatMode= Playlist.RepeatMode.valueOf(repeatModeString);			
		}

		if(savedRepeatMode == null) {
			if(playlist != null)
				savedRepeatMode= playlist.repeatMode;
			else if(audioService != null)
				savedRepeatMode= audioService.getRepeatMode();
			else
				savedRepeatMode= Playlist.RepeatMode.OFF;
		}

		return savedRepeatMode;
	}

	/**
	 * Same scheme as the repeat mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode= null;

		SharedPreferences prefs= getPrefs();
		if(prefs != null) {
			String shuffleModeString= prefs.getString(TAG_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			savedShuffleMode= Playlist.ShuffleMode.valueOf(shuffleModeString);
		}

		if(savedShuffleMode == null) {
			if(playlist != null)
				savedShuffleMode= playlist.shuffleMode;
			else if(audioService != null)
				savedShuffleMode= audioService.getShuffleMode();
			else
				savedShuffleMode= Playlist.ShuffleMode.SEQUENTIAL;
		}

		return savedShuffleMode;
	}

	private SharedPreferences getPrefs() {
		// A fixed private file holding the shuffle and repeat modes.
		return getSharedPreferences("com.bratevio.LaguUpindanIpinTerbaru.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
	 * player state and current index; commit writes synchronously before returning.
	 */
	private void savePlaybackState() {
		if(layoutManager != null) {
			int index= layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1)
				index= 0;

			SharedPreferences prefs= getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEditor= prefs.edit();
				if(prefsEditor != null) {
					prefsEditor.putInt(TAG_LISTINDEX, index);
					if(playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist matches this one; every control that
	 * talks to the service checks this first.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if(audioService != null && playlist != null)
			return playlist.matches(audioService.getPlaylist());
		return false;
	}

	private boolean canWriteSettings() {
		boolean canWrite= false;

		// Before Android M, apps need no user grant to write system settings, so access is
		// assumed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite= Settings.System.canWrite(Audio570534.this);
		} else {
			canWrite= true;
		}

		return canWrite;
	}

	private boolean isCellularPhone() {
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules one out.
		return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isNewErrorHtml(String uri) {
		// A null uri is never new.
		return uri != null && !uri.equals(lastErrorHtml);
	}

	private boolean isCachedFile(String path) {
		// True only with a bound cache service and a non-empty path whose resolved cache file
		// exists.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCacheFilePath(path)).exists();
	}

	/**
	 * Publishes the playlist in the manager's static holder before the SAVE request, which carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent= new Intent("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.action.SAVE", null, this, Audio570534_PlaylistManager.class);
		intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.FILENAME", "Audio570534_playlist.json");		
		Audio570534_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist holding this screen's name, modes and activity class but
	 * no tracks, then sends the resource array ids for the manager to fill it;
	 * SAVE_AFTER_EXPANDING writes the result to the file. The reply comes as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent= new Intent("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio570534_PlaylistManager.class);

		Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder(this);
		builder.name= "Audio570534/playlist_1010466_702704_570534";
		builder.loadMode= Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode= getSavedShuffleMode();
		builder.repeatMode= getSavedRepeatMode();
		builder.activityClassName= getClass().getName();
		Audio570534_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570534_track_files);
		intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570534_track_titles);
		intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570534_track_descriptions);
		intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570534_track_types);
		intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.FILENAME", "Audio570534_playlist.json");		
		intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit is in
	 * milliseconds.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent= new Intent("com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.action.LOAD", null, this, Audio570534_PlaylistManager.class);
		intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.FILENAME", "Audio570534_playlist.json");		
		intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);		
		startService(intent);
	}

	/**
	 * Hands newPlaylist to the service. When the service holds a different playlist object that
	 * matches the new one, the new playlist inherits the service's current track; a non-matching
	 * service playlist leaves the service untouched. The player state is copied in either case
	 * that continues.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist= audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureLoaded();
				if(!servicePlaylist.sameAs(playlist)) {
					if(!servicePlaylist.matches(newPlaylist))
						return;

					// Carry the service's current track over to the new playlist
					int index= servicePlaylist.getCurrentIndex();
					// When the service's index does not point at its current item, that item is
					// searched in the new playlist, first as an item, then by uri. Example:
					// service index 3 but current item found at 5 gives index 5; not found gives
					// -1.
					if(index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current= audioService.getCurrentItem();
						if(current != null) {
							index= newPlaylist.indexOf(current);
							if(index == -1)
								index= newPlaylist.indexOf(current.uri);
						} else
							index= -1;
					}
					// An index that is not valid in the new playlist leaves its current index
					// unchanged.
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState= audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition= 0;
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
	 * row, then honours auto play only when the service is stopped or is paused on another
	 * playlist.
	 */
	private void refreshPlaylistAdapter() {
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio570534));
		} else {
			AudioListAdapter adapter= (AudioListAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist); 
		}

		SharedPreferences prefs= getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int index= prefs.getInt(TAG_LISTINDEX, 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean isThisPlaylist= playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
					playTrack(autoPlayTrack);
				// The launch index is consumed even when it was not played, so it cannot fire
				// later.
				autoPlayTrack= -1;
			} else if(playFirstOnLoad) {
				boolean isThisPlaylist= playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
					playTrack(0);
			} else
				return;
			playFirstOnLoad= false;
		}
	}

	/**
	 * Re-finds the seek bar each call; with this playlist playing it syncs range, position, times
	 * and title, otherwise it resets every control to "no track".
	 */
	private void updatePlayerUi() {
		seekBar= findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when there is no view yet, no
					// text, or "no track".
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					String time;
					int p= audioService.getCurrentPosition();
					if(p != -1) {
						seekBar.setProgress(p);
						time= TimeFormat.format(p);
					} else {
						seekBar.setProgress(0);
						time= "0:00";
					}

					setCurrentTimeText(time);

					int maxTime= audioService.getDuration();
					if(maxTime != -1)
						time= TimeFormat.format(maxTime);
					else
						time= "0:00";

					setTotalTimeText(time);
					// Starts the once-a-second progress loop while playing.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist plays; programmatic
						// progress changes are ignored.
						if(fromUser && audioService != null) {
							if(isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Not playing this playlist: disable the bar, zero both times, show play and "no
				// track", stop blinking and redraw the rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");					
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkingTime();

				RecyclerView.Adapter adapter= recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Pause is shown only when playing and the service plays this playlist; otherwise play is
	 * shown, never both.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause= playing && isPlayingCurrentPlaylist();

		if(playButton == null)
			playButton= findViewById(R.id.play);
		if(playButton != null) {
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton= findViewById(R.id.pause);
		if(pauseButton != null) {
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Zeroes the bar and the current time, finding the bar again if onStop dropped it.
	 */
	private void resetProgress() {
		if(seekBar == null)
			seekBar= findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(String text) {
		if(totalTimeView== null)
			totalTimeView= findViewById(R.id.time_total);
		if(totalTimeView!= null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView== null)
			currentTimeView= findViewById(R.id.time_current);
		if(currentTimeView!= null)
			currentTimeView.setText(text);
	}

	/**
	 * Starts the paused-time blink; stopBlinkingTime ends it.
	 */
	void startBlinkingTime() {
		if(blinker != null)
			blinker.start();
	}

	/**
	 * Visibility is forced back because the blinker may stop while the time is hidden; without a
	 * time view nothing is stopped.
	 */
	private void stopBlinkingTime() {
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText= title;
		if(trackTitleView== null)
			trackTitleView= findViewById(R.id.track_title);
		if(trackTitleView!= null)
			trackTitleView.setText(title);
	}

	/**
	 * Both icons follow the saved modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	/**
	 * SEQUENTIAL sets the shuffle drawable with the inactive tint; SHUFFLE keeps the current
	 * drawable and tints it active.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle= findViewById(R.id.indicator_shuffle);		
		if(indicatorShuffle!= null) {
			int color;
			switch(shuffleMode) {
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color= inactiveColor;
				break;

			case SHUFFLE:	
				color= activeColor;	
				break;

			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, shuffling each; the service's
	 * is not shuffled again when sharesOrderWith reports it shares order with this one. The mode
	 * is then stored and shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String indicatorString) {
		if(playlist != null) {
			playlist.shuffleMode= shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if(audioService != null) {
			Playlist p= audioService.getPlaylist();
			if(p != null) {
				p.shuffleMode= shuffleMode;

				if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					if(playlist != null) {
						if(!p.sharesOrderWith(playlist))
							p.shuffle();
					} else {
						p.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs= getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor= prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(TAG_PLAYLIST_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if(indicatorString != null && indicatorString.length() > 0)
			showToast(indicatorString);
	}

	/**
	 * ONE_TRACK shows repeat-one, ALL_TRACKS and OFF the plain repeat drawable; the final tint is
	 * active for the first two and inactive for OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat= findViewById(R.id.indicator_repeat);
		if(indicatorRepeat!= null) {
			int color;
			switch(repeatMode) {
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color= activeColor;
				break;

			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));					
				int themeColor= ThemeAttributes.getColor(this, R.attr.colorPrimary);
				indicatorRepeat.setColorFilter(themeColor);
				color= activeColor;
				break;

			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color= inactiveColor;
				break;

			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and this playlist, updates the icon and stores it; the toast
	 * appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String indicatorString) {
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode= repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs= getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor= prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(TAG_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}
		if(indicatorString != null && indicatorString.length() > 0)
			showToast(indicatorString);
	}

	/**
	 * Selects the row, then plays it through the service only when both an adapter item and a
	 * service exist; otherwise only the selection changes.
	 */
	private void playTrack(int index) {
		if(playlist!= null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter= (AudioListAdapter) recyclerView.getAdapter();
		AudioItem ai;
		if(adapter!= null)
			ai= (AudioItem) adapter.getItem(index);
		else
			ai= null;

		if(ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition= 0;
			audioService.setResumeEnabled(false);

			Intent playIntent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TRACK_INDEX", index);								
			startService(playIntent);
			// Forces the title view to be looked up again on the next update.
			trackTitleView= null;

			// If the service is not bound yet, the play intent is also used to bind;
			// onServiceConnected then refreshes the controls.
			if(!serviceBound) {
				serviceBinding= true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else
				updatePlayerUi();
		}
	}

	/**
	 * Builds the share text: title with details in brackets, plus the uri when shareable; with no
	 * title, the uri alone. Example: title "Song", artist "Band", year "1999" gives "Song (Band,
	 * 1999)". The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String listeningTo= "";

		if(item != null) {
			String title= item.title;
			if(title != null && title.length() > 0) {
				String artist= item.artist;
				String album= item.album;
				String year= item.year;

				boolean hasArtist= artist != null && artist.length() > 0;
				boolean hasAlbum= album != null && album.length() > 0;
				boolean hasYear= year != null && year.length() > 0;

				if(hasArtist || hasAlbum || hasYear) {
					String details= title + " (";
					if(hasArtist) {
						details= details + artist;
						if(hasAlbum) {
							details= details + ", " + album;
						}
						if(hasYear) {
							details= details + ", " + year;
						}						
					} else if(hasAlbum) {
						details= details + album;
						if(hasYear) {
							details= details + ", " + year;
						}						
					} else if(hasYear) 
						details= details + year;
					title= details + ")";
				}

				if(item.isShareable()) {
					listeningTo= (title.length() > 0 ? title + " " : title) + item.uri;
				} else
					listeningTo= title;

			} else {
				String uri= item.uri;
				if(uri != null && uri.length() > 0)
					listeningTo= item.uri;
			}
		}

		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * The same listener serves both buttons, and the caller's listener switches on which button
	 * was pressed; back or outside taps go to onCancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onConfirm)
		.setNegativeButton(android.R.string.cancel, onConfirm)
		.setOnCancelListener(onCancel)
		.create()
		.show();
	}

	/**
	 * Without the refresh item yet, progress is deferred through progressPending until
	 * onCreateOptionsMenu can show it.
	 */
	private void startRefreshProgress() {
		if(refreshMenuItem != null) {
			progressPending= false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else
			progressPending= true;

	}

	/**
	 * Always clears the deferred request, even when there is no item to collapse.
	 */
	void stopRefreshProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending= false;
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null)
				toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);			
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * backgroundColor -1 derives the active tint from the toolbar theme's text colour; any other
	 * value is used as is. The inactive tint is a dimmed active one when a toolbar theme exists,
	 * otherwise equal to active.
	 */
	private void applyThemeColors(int backgroundColor) {
		if(backgroundColor == -1) {
			int toolbarThemeId= ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				activeColor= ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeId));
			}
		} else
			activeColor= backgroundColor;
		inactiveColor= activeColor;

		int toolbarThemeId= ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			inactiveColor= ThemeAttributes.getDimmedColor(ThemeAttributes.getThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView playButton= findViewById(R.id.play);
		if(playButton!= null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton= findViewById(R.id.pause);
		if(pauseButton!= null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);			

		TextView trackTitle= findViewById(R.id.track_title);
		if(trackTitle!= null)
			trackTitle.setTextColor(activeColor);

		TextView currentTime= findViewById(R.id.time_current);
		if(currentTime!= null)
			currentTime.setTextColor(activeColor);		

		ImageView prevButton= findViewById(R.id.prev);
		if(prevButton!= null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);			

		ImageView nextButton= findViewById(R.id.next);
		if(nextButton!= null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);			

		ImageView shuffleButton= findViewById(R.id.indicator_shuffle);
		if(shuffleButton!= null)
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);			

		ImageView repeatButton= findViewById(R.id.indicator_repeat);
		if(repeatButton!= null)
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);			

		TextView totalTime= findViewById(R.id.time_total);
		if(totalTime!= null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Remembers the request, then asks for confirmation; OK opens the system write-settings screen
	 * for this package, whose result arrives in onActivityResult. Any other button or a cancel
	 * clears the request.
	 */
	private void requestWriteSettingsPermission(final int type, int listIndex) {
		pendingRequestCode= type;
		pendingTrackIndex= listIndex;

		String message= getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener= new DialogInterface.OnClickListener() {					
			public void onClick(DialogInterface dialog, int button) {
				switch(button) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent permissionIntent= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					permissionIntent.setData(Uri.parse("package:com.bratevio.LaguUpindanIpinTerbaru"));  
					startActivityForResult(permissionIntent, ACTION_MANAGE_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode= -1;
					pendingTrackIndex= -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener= new DialogInterface.OnCancelListener() {					
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode= -1;
				pendingTrackIndex= -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Second step: storage permission. Missing permission leads to a rationale dialog or a direct
	 * request using the type as request code; a granted permission sets the sound at once and
	 * clears the pending state.
	 */
	private void setSoundWithPermission(int type, int listIndex) {
		pendingRequestCode= type;
		pendingTrackIndex= listIndex;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message= getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener= new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dialog, int button) {
						switch(button) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingRequestCode, so onRequestPermissionsResult
							// sees the same sound type.
							ActivityCompat.requestPermissions(Audio570534.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode= -1;
							pendingTrackIndex= -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener= new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode= -1;
						pendingTrackIndex= -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch(type) {
			case PERMISSIONS_REQUEST_RINGTONE:
				setAsSound(listIndex, RINGTONE_TYPE_RINGTONE);
				break;

			case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
				setAsSound(listIndex, RINGTONE_TYPE_NOTIFICATION);
				break;

			case PERMISSIONS_REQUEST_ALARM_SOUND:
				setAsSound(listIndex, RINGTONE_TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode= -1;
			pendingTrackIndex= -1;
		}			
	}

	/**
	 * Needs mounted external storage, a valid row, a non-live track and, for ringtones, phone
	 * hardware; each failure shows a toast. On success SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int listIndex, int type) {
		String state= Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item= null;
			if(playlist != null) {
				if(playlist.isValidIndex(listIndex))
					item= playlist.getItem(listIndex);
				if(item != null) {
					if(item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if(!isCellularPhone() && type == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent= new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.SetRingtoneService.RINGTONE_TYPE", type);					
					startService(ringtoneIntent);
				} else		
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else				
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
	 * filled info dialog, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
		infoTask= null;
		pendingInfoItem= null;
		if(handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, status);
					trackInfoScrollY= 0;
					showingTrackInfo= true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Runs the cache sync once both services it reads are bound and the playlist is there.
	 */
	private void startCacheSync() {
		// A finished task stays in cacheTask, so a later call runs again only after onStop has
		// cleared it.
		if(cacheService != null && audioService != null && playlist != null && cacheTask == null) {
			cacheTask= new CacheSyncTask();
			cacheTask.activity= this;
			cacheTask.execute();
		}
	}

	/**
	 * With a stream status the title gains the current song on a new line after a blank line, and
	 * the shoutcast section lists online state, listeners, peak, maximum and bitrate. Without one
	 * only the item title is used and the section is empty.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastStatus status) {
		String shoutcast;
		if(status != null && status != ShoutcastStatus.empty()) {
			String newline= System.getProperty("line.separator");
			if(status.getSongTitle().length() > 0) 
				trackInfoTitle= item.title + newline + newline + status.getSongTitle();
			else 
				trackInfoTitle= item.title;

			// Any non-zero streamStatus reads as online.
			shoutcast= getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)) + newline +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)) + newline +
					getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)) + newline +
					getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate));
		} else {
			trackInfoTitle= item.title;
			shoutcast= "";
		}

		trackInfoShoutcast= shoutcast;
		// Artist, album and year are always blanked, so their sections stay hidden.
		trackInfoArtist= "";
		trackInfoAlbum= "";
		trackInfoYear= "";
		trackInfoDescription= item.description;
	}
}
