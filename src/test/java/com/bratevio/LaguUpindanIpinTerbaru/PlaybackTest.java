/*
 * Drives the audio screen through Host. launch builds the host and screen and looks up the bound
 * AudioService. The helpers click views, rows, row-menu entries and options and then settle, while
 * run advances the main looper's clock so the shadow media players prepare, play and end. Each
 * test reads the outcome from the service's state and current item and from the screen's views.
 * setUp clears the manager's loaded playlist and sets the default media info before any player
 * opens.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.bratevio.LaguUpindanIpinTerbaru.AudioService.PlaybackState;
import com.bratevio.LaguUpindanIpinTerbaru.Playlist.RepeatMode;
import com.bratevio.LaguUpindanIpinTerbaru.Playlist.ShuffleMode;

/**
 * Playing a tapped row, the player controls, shuffle and repeat, and share from the app's start
 * (the shipped three asset tracks), then the rules they rest on.
 * Every track the host's player opens lasts 3 s and takes 100 ms to prepare unless a test says
 * otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final String TRACK_1= "Placeholder Track 1", TRACK_2= "Placeholder Track 2", TRACK_3= "Placeholder Track 3";
	/**
	 * ID is the screen's playlist id and EXTRA the prefix of the service's extras, both used to
	 * build play intents the way the screen does.
	 */
	private static final String ID= "Audio570534/playlist_1010466_702704_570534", EXTRA= "com.bratevio.LaguUpindanIpinTerbaru.extra.";
	private Host host;
	private Audio570534 screen;
	private AudioService service;

	@Before
	public void setUp() {
		// The loaded playlist is static, so without this one test's playlist would reach the next
		// test's launch.
		Audio570534_PlaylistManager.setLoadedPlaylist(null);
		// Each track lasts 3000 ms and takes 100 ms to prepare.
		media(new MediaInfo(3000, 100));
	}

	/**
	 * The screen leaves the local broadcasts, which outlive a test.
	 */
	@After
	public void tearDown() {
		// Tests that never launch leave host null and have no screen to take down.
		if(host != null)
			host.screen.pause().stop().destroy();
	}

	private static void media(MediaInfo info) {
		// The provider ignores the data source, so every player opened after this call gets the
		// same info until the next call.
		ShadowMediaPlayer.setMediaInfoProvider(source -> info);
	}

	private void launch() {
		host= new Host();
		screen= host.launch();
		service= host.service(AudioService.class);
	}

	private void run(int millis) {
		// The shadow players prepare and advance on the main looper's clock, so time must pass
		// there first; settle then handles whatever that released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View row(int index) {
		// getChildAt counts laid-out children, so index is a position among the rows on screen,
		// not an adapter position.
		return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
	}

	private void click(int id) {
		view(id).performClick();
		host.settle();
	}

	/**
	 * Clicks a control or a row and lets the track it starts get ready.
	 */
	private void play(int id) {
		click(id);
		// 100 ms matches the default preparation delay, so the started track ends up Playing.
		run(100);
	}

	private void play(View row) {
		row.performClick();
		host.settle();
		run(100);
	}

	private String current() {
		return service.getCurrentItem().title;
	}

	private void rowMenu(int index, int titleId) {
		row(index).performLongClick();
		ShadowAlertDialog menu= shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		List<String> titles= new ArrayList<>();
		for(int i= 0; i < menu.getAdapter().getCount(); ++i)
			titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
		// The entry is found by its title, so a change in the menu's order does not change which
		// action a test takes; a title that is missing gives index -1.
		menu.clickOnItem(titles.indexOf(screen.getString(titleId)));
		host.settle();
	}

	private Menu menu() {
		// Rebuilding the menu makes its checked items reflect the current modes.
		screen.invalidateOptionsMenu();
		host.settle();
		return shadowOf(screen).getOptionsMenu();
	}

	private void option(int id) {
		screen.onOptionsItemSelected(menu().findItem(id));
		host.settle();
	}

	/**
	 * A playlist another screen would have given the service.
	 */
	private static Playlist other() {
		// Two remote tracks with no descriptions, under an id that differs from the screen's, so
		// the service holds a playlist the screen did not give it.
		return new Playlist.PlaylistBuilder("other", "other").addTracks(new String[] {"http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3"}, new String[] {"A", "B"}, new String[0], new String[] {"remote", "remote"}).build();
	}

	private String shared() {
		// Takes the next started activity, so each share must be read exactly once and in order.
		Intent sent= shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		launch();
		row(1).performClick();
		host.settle();
		// The clock has not moved, so the 100 ms preparation is still running even though the
		// title already shows.
		assertEquals(PlaybackState.Preparing, service.getState());
		assertEquals(TRACK_2, text(R.id.track_title));
		run(100);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		// The seek bar's maximum is the duration in milliseconds: 3000 ms shows as 0:03.
		assertEquals(3000, ((SeekBar) view(R.id.seekbar)).getMax());
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		assertEquals("Playing", ((TextView) row(1).findViewById(R.id.status)).getText().toString());
		run(1000);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void controlButtonsAndTheStopOptionDriveTheService() {
		launch();
		play(R.id.play);
		assertEquals(TRACK_1, current());
		run(500);
		click(R.id.pause);
		assertEquals(PlaybackState.Paused, service.getState());
		int position= service.getCurrentPosition();
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// While paused, the current time blinks; 500 ms later its visibility has flipped.
		int visibility= view(R.id.time_current).getVisibility();
		run(500);
		assertNotEquals(visibility, view(R.id.time_current).getVisibility());
		click(R.id.play);
		assertEquals(PlaybackState.Playing, service.getState());
		// Resuming continues from the paused position rather than starting over.
		assertTrue(service.getCurrentPosition() >= position);
		play(R.id.next);
		assertEquals(TRACK_2, current());
		play(R.id.prev);
		assertEquals(TRACK_1, current());
		option(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void rowMenuActsOnlyOnTheCurrentTrack() {
		launch();
		rowMenu(1, R.string.audio_context_menu_play);
		// 1100 ms passes the 100 ms preparation, leaving Track 2 playing.
		run(1100);
		assertEquals(TRACK_2, current());
		// Row 0 is not the current track, so its pause entry leaves playback running.
		rowMenu(0, R.string.audio_context_menu_pause);
		assertEquals(PlaybackState.Playing, service.getState());
		rowMenu(1, R.string.audio_context_menu_pause);
		assertEquals(PlaybackState.Paused, service.getState());
		rowMenu(1, R.string.audio_context_menu_restart);
		assertEquals(0, service.getCurrentPosition());
		assertEquals("0:00", text(R.id.time_current));
		rowMenu(1, R.string.audio_context_menu_resume);
		assertEquals(PlaybackState.Playing, service.getState());
		rowMenu(1, R.string.audio_context_menu_stop);
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void previousAndNextMoveOnlyTheSelectionWhileAnotherPlaylistPlays() {
		launch();
		Playlist other= other();
		service.setPlaylist(other);
		// Starts the other playlist by handing the play action straight to the service, so the
		// screen never chose it.
		host.deliver(new Intent(service.getPlayAction(), null, host.app, AudioService.class));
		run(100);
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		// One more millisecond lets any delayed screen update post before the checks.
		run(1);
		assertTrue(row(0).isActivated());
		assertEquals("A", current());
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals(0, other.getCurrentIndex());
	}

	@Test
	public void shuffleAndRepeatCycleFromButtonsAndMenusAndAreKept() {
		launch();
		// The modes are kept in the activity's preferences under PLAYLIST_MODE and REPEAT_MODE.
		SharedPreferences prefs= screen.getSharedPreferences("com.bratevio.LaguUpindanIpinTerbaru.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		// From OFF, each click moves repeat one step: ONE_TRACK, then ALL_TRACKS, then back to
		// OFF.
		String[] toasts= {"Repeating current song", "Repeating all songs", "Repeat is off"};
		RepeatMode[] modes= {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		for(int i= 0; i < modes.length; ++i) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(modes[i], service.getRepeatMode());
		}
		// The options set a mode directly, whatever the current one is.
		option(R.id.repeat_mode_all);
		option(R.id.shuffle_mode_on);
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
		Menu menu= menu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheStationName() {
		launch();
		option(R.id.share);
		// With nothing played yet, share names the station.
		assertEquals("Listening to Lagu Upin dan Ipin Terbaru", shared());
		play(row(1));
		option(R.id.share);
		assertEquals("Listening to " + TRACK_2, shared());
		// The row menu shares that row's track, not the one playing.
		rowMenu(0, R.string.audio_context_menu_share);
		assertEquals("Listening to " + TRACK_1, shared());
	}

	/**
	 * A saved playlist brings a remote track with its details.
	 */
	@Test
	public void shareNamesTheDetailsAndAddressOfARemoteTrack() throws Exception {
		String song= "http://127.0.0.1:9/song.mp3";
		// The saved file carries the screen's own playlist id and was just written, so launch
		// loads it instead of expanding the shipped arrays.
		Playlist saved= new Playlist.PlaylistBuilder(ID, ID).addTracks(new String[] {song}, new String[] {"Song"}, new String[0], new String[] {"remote"}).build();
		saved.getItem(0).artist= "A";
		saved.getItem(0).album= "B";
		saved.getItem(0).year= "2001";
		new Playlist.PlaylistFile(saved).write(org.robolectric.RuntimeEnvironment.getApplication(), "Audio570534_playlist.json");
		launch();
		rowMenu(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Song (A, B, 2001) " + song, shared());
		play(row(0));
		assertTrue(service.isStreaming());
		option(R.id.share);
		assertEquals("Listening to Song (A) " + song, shared());
	}

	/**
	 * Each track ends 3 s after it starts; 50 ms later the next one is still preparing.
	 */
	@Test
	public void endOfTrackFollowsTheRepeatModeWhileNextAlwaysMovesOn() {
		launch();
		play(row(1));
		play(R.id.next);
		// Track 3 is last and repeat is off, so when it ends at 3000 ms playback stops and Track 3
		// stays current.
		run(3050);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals(TRACK_3, current());
		// Next wraps from the last track to Track 1 even with repeat off.
		play(R.id.next);
		assertEquals(TRACK_1, current());
		click(R.id.indicator_repeat);
		// ONE_TRACK replays Track 1 at its end; 50 ms later it is still inside its 100 ms
		// preparation.
		run(3050);
		assertEquals(PlaybackState.Preparing, service.getState());
		assertEquals(TRACK_1, current());
		run(50);
		click(R.id.indicator_repeat);
		// Repeat is now ALL_TRACKS, and prev from Track 1 wraps to Track 3.
		play(R.id.prev);
		assertEquals(TRACK_3, current());
		// With ALL_TRACKS, Track 3's end wraps to Track 1, which is again preparing 50 ms in.
		run(3050);
		assertEquals(PlaybackState.Preparing, service.getState());
		assertEquals(TRACK_1, current());
	}

	/**
	 * Shuffling keeps the current track first; drawing orders until one skips Track 2 fails only
	 * when the order is ignored (or, by chance, once in 2^30 runs).
	 */
	@Test
	public void nextAndPreviousFollowTheShuffledOrder() {
		launch();
		play(row(0));
		// Each draw turns shuffle on and plays next; if the second track in the order is Track 2,
		// it goes back and turns shuffle off so the next draw shuffles afresh. On a break the
		// order is Track 1, Track 3, Track 2.
		for(int draw= 0; draw < 30; ++draw) {
			click(R.id.indicator_shuffle);
			play(R.id.next);
			if(current().equals(TRACK_3))
				break;
			play(R.id.prev);
			click(R.id.indicator_shuffle);
		}
		assertEquals(TRACK_3, current());
		play(R.id.next);
		assertEquals(TRACK_2, current());
		play(R.id.prev);
		assertEquals(TRACK_3, current());
	}

	/**
	 * The start and each Refresh expand a new playlist that takes the saved shuffle mode by
	 * assignment; next from Track 1 skips Track 2 in one of 30 such playlists unless the order is
	 * ignored.
	 */
	@Test
	public void aRebuiltPlaylistPlaysInTheSavedShuffledOrder() {
		// The shuffle mode is saved before launch, so the very first playlist is already shuffled.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("com.bratevio.LaguUpindanIpinTerbaru.AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		launch();
		for(int draw= 0; draw < 30; ++draw) {
			play(row(0));
			play(R.id.next);
			if(current().equals(TRACK_3))
				break;
			// Refresh expands a new playlist, which gets a new shuffled order for the next draw.
			option(R.id.refresh);
		}
		assertEquals(TRACK_3, current());
	}

	@Test
	public void seekBarSeeksAndTimesReadAsHoursMinutesSeconds() {
		// 3725000 ms is 1 h 2 min 5 s, shown as 1:02:05; with no preparation delay the length
		// shows as soon as the row is clicked.
		media(new MediaInfo(3725000, 0));
		launch();
		assertEquals("0:00", text(R.id.time_total));
		row(0).performClick();
		host.settle();
		assertEquals("1:02:05", text(R.id.time_total));
		SeekBar bar= (SeekBar) view(R.id.seekbar);
		// Calls the listener as a drag by the user would (fromUser true), moving to 65000 ms,
		// which is 1:05.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
		host.settle();
		assertEquals(65000, service.getCurrentPosition());
		assertEquals(65000, bar.getProgress());
		assertEquals("1:05", text(R.id.time_current));
	}

	/**
	 * As the row menu's download and play sends it; the second one waits behind a refresh, after
	 * which only its title finds the track.
	 */
	@Test
	public void aPlayForAPlaylistTheServiceLacksWaitsForItsLoad() {
		launch();
		// The service now holds another playlist, so the play's playlist id is unknown to it and
		// it must fire the load intent before playing.
		service.setPlaylist(other());
		host.deliver(loadAndPlay(1, TRACK_2));
		host.settle();
		assertEquals(TRACK_2, current());
		assertEquals(ID, service.getPlaylist().id);
		service.setPlaylist(other());
		// Selected without settling, so the refresh is still pending when the second play arrives.
		screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
		// Index 0 is Track 1 in the shipped order, so only the title leads to Track 3.
		host.deliver(loadAndPlay(0, TRACK_3));
		host.settle();
		assertEquals(TRACK_3, current());
	}

	private Intent loadAndPlay(int index, String title) {
		Intent load= Audio570534_PlaylistManager.createLoadIntent(host.app, "Audio570534_playlist.json");
		// The index doubles as the PendingIntent's request code, so the two plays do not share one
		// pending intent.
		return new Intent(service.getPlayAction(), null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYLIST_ID", ID)
				.putExtra(EXTRA + "TITLE", title).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, index, load, 0));
	}

	@Test
	public void aPlayerErrorStopsAndShowsItsMessage() {
		MediaInfo info= new MediaInfo(3000, 0);
		// The error fires 1000 ms into playback; the 1500 ms run passes it.
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		media(info);
		launch();
		row(0).performClick();
		host.settle();
		run(1500);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals("Unable to play " + TRACK_1 + ".", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}
}
