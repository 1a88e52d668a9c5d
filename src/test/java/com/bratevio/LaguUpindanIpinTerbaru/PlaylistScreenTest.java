/*
 * Checks what the screen does with Audio570534_PlaylistManager on start, refresh and restart,
 * judged by the manager broadcasts heard, the status in its preferences, the file it saves and the
 * rows shown. setUp builds the Host before registering the listener, because the Host constructor
 * resets the local broadcast manager and would drop a receiver registered earlier.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import static com.bratevio.LaguUpindanIpinTerbaru.PlaylistManagersTest.HOUR;
import static com.bratevio.LaguUpindanIpinTerbaru.PlaylistManagersTest.listen;
import static com.bratevio.LaguUpindanIpinTerbaru.PlaylistManagersTest.read;
import static com.bratevio.LaguUpindanIpinTerbaru.PlaylistManagersTest.status;
import static com.bratevio.LaguUpindanIpinTerbaru.PlaylistManagersTest.titles;
import static com.bratevio.LaguUpindanIpinTerbaru.AudioScreenTest.rowTitles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The screen's playlist path through Audio570534_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers= "h800dp")
public class PlaylistScreenTest {
	static final String PREFIX= Audio570534_PlaylistManager.getActionPrefix();
	static final String FILE= "Audio570534_playlist.json";
	static final List<String> SHIPPED= asList("Placeholder Track 1", "Placeholder Track 2", "Placeholder Track 3");
	Host host;
	List<String> heard;

	@Before
	public void setUp() {
		host= new Host();
		heard= listen(host.app, PREFIX);
	}

	@Test
	public void firstStartExpandsTheShippedArraysAndSavesThem() throws Exception {
		Audio570534 screen= host.launch();

		// With no saved file, the load reports NOT_FOUND, and the screen then expands the shipped
		// arrays and saves them.
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(SHIPPED, rowTitles(screen));
		// The refresh item's busy view is collapsed once the expansion and save are done.
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals("SAVED", status(host.app, PREFIX));
		assertEquals(SHIPPED, titles(read(host.app, FILE)));
	}

	@Test
	public void aFileUnderADayOldIsLoadedWithTheSavedModesAnOlderOneIsExpandedAgain() throws Exception {
		Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder(host.app);
		builder.name= "Audio570534/playlist_1010466_702704_570534";
		Playlist saved= builder.addTracks(new String[] {"track_2.wav"}, new String[] {"Saved Track"}, new String[0], new String[] {"asset"}).build();
		// 23 hours is under a day, so this file is loaded rather than expanded.
		PlaylistManagersTest.save(host.app, saved, FILE, 23 * HOUR);
		// Saved modes the screen applies to the loaded playlist before saving it again.
		host.app.getSharedPreferences("com.bratevio.LaguUpindanIpinTerbaru.AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
		Audio570534 screen= host.launch();

		// After loading, the screen saves again, this time with the modes from the preferences.
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
		assertEquals(asList("Saved Track"), rowTitles(screen));
		Playlist resaved= read(host.app, FILE);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, resaved.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, resaved.repeatMode);

		// The first screen is taken down so the second launch starts as a new screen.
		host.screen.pause().stop().destroy();
		host.settle();
		// At 25 hours the same file is stale and the shipped arrays are expanded instead.
		PlaylistManagersTest.save(host.app, saved, FILE, 25 * HOUR);
		heard.clear();
		screen= host.launch();

		assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(SHIPPED, rowTitles(screen));
	}

	@Test
	public void refreshExpandsAgainAndARestartExpandsOrReloadsAsTheStatusSays() {
		Audio570534 screen= host.launch();
		heard.clear();
		MenuItem refresh= shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// The action view stays expanded while the expansion runs and collapses only once the work
		// settles.
		assertTrue(refresh.isActionViewExpanded());
		host.settle();

		assertFalse(refresh.isActionViewExpanded());
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);

		// After a stop the status is SAVED, so a restart loads the file and saves it back.
		host.screen.pause().stop();
		host.settle();
		heard.clear();
		host.screen.restart().start().resume();
		host.settle();
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);

		host.screen.pause().stop();
		host.settle();
		// Forcing the status to EXPANDED makes the next restart expand again instead of loading.
		host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
		heard.clear();
		host.screen.restart().start().resume();
		host.settle();
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(SHIPPED, rowTitles(screen));
	}
}
