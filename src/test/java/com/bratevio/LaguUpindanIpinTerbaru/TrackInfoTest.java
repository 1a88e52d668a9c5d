/*
 * Robolectric tests of a row's Track info item: a progress dialog while the screen's info task
 * runs, then a dialog whose text views show title, metadata, Shoutcast status and description, or
 * a toast when the track can't be read. Tests write their own playlist or use the shipped one,
 * give the shadow MediaMetadataRetriever metadata for a data source, and serve streams from
 * ShoutcastServer or a plain HttpServer. settle waits for screen.infoTask before host settles. The
 * last two tests call ShoutcastStatus.parse and StreamInfoTask directly, and servers from
 * otherServer are stopped after each test.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Expected dialog texts join their lines with the platform separator.
	 */
	private static final String NL= System.lineSeparator();
	private final List<HttpServer> servers= new ArrayList<>();
	private Host host;
	private Audio570534 screen;

	@Before
	public void forgetLoadedPlaylist() {
		// The loaded playlist is static and would otherwise carry over from an earlier test in the
		// same run.
		Audio570534_PlaylistManager.setLoadedPlaylist(null);
		host= new Host();
	}

	@After
	public void stopServers() {
		for(HttpServer server : servers)
			server.stop(0);
	}

	/**
	 * Saves a playlist of the given {uri, title, description, type} tracks for the screen's start
	 * to load, then starts the screen; with no tracks it starts on the shipped playlist.
	 */
	private void launch(String[]... tracks) throws IOException {
		if(tracks.length > 0) {
			// Turns rows of {uri, title, description, type} into four columns for addTracks; with
			// two tracks, columns[0] holds both uris.
			String[][] columns= new String[4][tracks.length];
			for(int i= 0; i < tracks.length; ++i)
				for(int c= 0; c < 4; ++c)
					columns[c][i]= tracks[i][c];
			String name= "Audio570534/playlist_1010466_702704_570534";
			Playlist playlist= new Playlist.PlaylistBuilder(name, name).addTracks(columns[0], columns[1], columns[2], columns[3]).build();
			new Playlist.PlaylistFile(playlist).write(host.app, "Audio570534_playlist.json");
		}
		screen= host.launch();
	}

	/**
	 * Picks Track info in the row menu that the screen builds, and returns the dialog it shows.
	 */
	private Dialog trackInfo(int row) {
		ContextMenuBuilder menu= new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, row);
		for(int i= 0; i < menu.size(); ++i) {
			MenuItem item= menu.getItem(i);
			// Group 6 together with the row as item id picks Track info for this row.
			if(item.getGroupId() == 6 && item.getItemId() == row)
				screen.onContextItemSelected(item);
		}
		// The progress dialog right after selection, or whatever the screen showed last.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * A text of the info dialog, or null when the dialog hides it.
	 */
	private static String shown(int id) {
		TextView view= ShadowDialog.getLatestDialog().findViewById(id);
		// Hidden views give null, so a test can tell a hidden field from an empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Waits for the info task that the screen started, whose start Host may not see yet.
	 */
	private void settle() throws Exception {
		// get() blocks until the task ends and throws if it was cancelled, which is why
		// cancelledTaskDeliversNothing calls host.settle() directly.
		if(screen.infoTask != null)
			screen.infoTask.get();
		host.settle();
	}

	/**
	 * Gives the second shipped track its metadata, then starts the screen.
	 */
	private void launchWithAssetMetadata() throws Exception {
		// The retriever tells the assets apart by their offsets in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor file= host.app.getAssets().openFd("Audio570534/track_2.wav");
		DataSource source= DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		addMetadata(source, METADATA_KEY_ARTIST, "Upin");
		addMetadata(source, METADATA_KEY_ALBUM, "Kampung");
		addMetadata(source, METADATA_KEY_YEAR, "2024");
		launch();
	}

	@Test
	public void assetTrackShowsItsMetadata() throws Exception {
		launchWithAssetMetadata();

		// The progress dialog shows first, before the task has finished.
		assertTrue(trackInfo(1) instanceof ProgressDialog);
		settle();

		assertEquals("Placeholder Track 2", shown(R.id.title_text));
		assertEquals("Upin", shown(R.id.artist_text));
		assertEquals("Kampung", shown(R.id.album_text));
		assertEquals("2024", shown(R.id.year_text));
		// An asset has no Shoutcast status, so that field is hidden.
		assertNull(shown(R.id.shoutcast_text));
	}

	/**
	 * The restored progress dialog fetches again before the new screen has its playlist back.
	 * Robolectric keeps shown dialogs apart from the screen's managed ones and restores none, so
	 * the test restores it as a device does.
	 */
	@Test
	public void aScreenRecreatedWhileFetchingShowsTheAssetInfo() throws Exception {
		launchWithAssetMetadata();
		trackInfo(1);
		host.screen.recreate();
		screen= host.screen.get();
		// Calls the pair Activity calls when it restores a managed dialog: onCreateDialog, then
		// onPrepareDialog with the result.
		screen.onPrepareDialog(3, screen.onCreateDialog(3));
		settle();

		assertEquals("Placeholder Track 2", shown(R.id.title_text));
		assertEquals("Upin", shown(R.id.artist_text));
	}

	@Test
	public void remoteFileShowsTheMetadataItHas() throws Exception {
		String uri= "http://127.0.0.1/songs/remote.mp3";
		// Only artist is given for this uri and empty headers, so album and year must stay hidden.
		addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()), METADATA_KEY_ARTIST, "Ipin");
		launch(new String[] {uri, "Remote song", "A remote file", "remote"});

		trackInfo(0);
		settle();

		assertEquals("Remote song", shown(R.id.title_text));
		assertEquals("Ipin", shown(R.id.artist_text));
		assertNull(shown(R.id.album_text));
		assertNull(shown(R.id.year_text));
		assertEquals("A remote file", shown(R.id.description_text));
	}

	@Test
	public void liveStreamShowsItsShoutcastStatus() throws Exception {
		// The song title contains a comma to show that it survives parsing whole.
		try(ShoutcastServer server= new ShoutcastServer(new byte[] {1, 2, 3}, 128, 32, "Upin, Ipin - Lagu")) {
			InputStream listener= new URL(server.streamUrl()).openStream();
			// Reading one byte ensures the server counts this listener before the fetch, giving 1
			// current, 1 unique and 1 peak listener.
			listener.read();
			launch(new String[] {server.streamUrl(), "Radio", "A live stream", "stream"});

			trackInfo(0);
			settle();
			// Closed only after the fetch, so the counts stay at 1 while the status page is read.
			listener.close();

			// The stream title, a blank line, then the song title from the status page.
			assertEquals("Radio" + NL + NL + "Upin, Ipin - Lagu", shown(R.id.title_text));
			assertEquals("Stream is online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
					+ "Maximum listeners: 32" + NL + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
			assertEquals("A live stream", shown(R.id.description_text));
		}
	}

	/**
	 * Starts a server that is not a Shoutcast server: it answers every request, 7.html too, with
	 * a page of another kind, once onRequest has run. Returns a stream uri on it.
	 */
	private String otherServer(Runnable onRequest) throws IOException {
		// Port 0 takes any free port on loopback.
		HttpServer server= HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Runs before answering, so a test can count requests or hold the answer back.
			onRequest.run();
			byte[] page= "<html><body>Not found</body></html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		servers.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	@Test
	public void streamWithoutStatusPageIsRememberedAndNotAskedAgain() throws Exception {
		AtomicInteger requests= new AtomicInteger();
		String uri= otherServer(requests::incrementAndGet);
		launch(new String[] {uri, "Radio", "A live stream", "stream"});

		// In the second round the screen must use its memory of the failed uri instead of asking
		// the server again, so requests stays at 1.
		for(int round= 1; round <= 2; ++round) {
			trackInfo(0);
			settle();

			assertEquals(uri, screen.lastErrorHtml);
			assertEquals(1, requests.get());
			assertEquals("Radio", shown(R.id.title_text));
			assertNull(shown(R.id.shoutcast_text));
			assertEquals("A live stream", shown(R.id.description_text));
			// Dismissed so the next round's latest dialog is the new one.
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	@Test
	public void assetThatCannotBeOpenedShowsTheToast() throws Exception {
		launch(new String[] {"missing.wav", "Missing", "", "asset"});

		Dialog progress= trackInfo(0);
		settle();

		// No info dialog follows the failure: the progress dialog is still the latest one, and a
		// toast explains.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The status page answers only after the progress dialog is cancelled.
	 */
	@Test
	public void cancelledTaskDeliversNothing() throws Exception {
		Semaphore asked= new Semaphore(0);
		Semaphore answer= new Semaphore(0);
		launch(new String[] {otherServer(() -> {
			asked.release();
			// Blocks the server's answer until the test has cancelled, so the task is still
			// waiting on the network when it is cancelled.
			answer.acquireUninterruptibly();
		}), "Radio", "A live stream", "stream"});
		Dialog progress= trackInfo(0);
		// Kept so its state can be checked after the cancel.
		InfoTask<?, ?> task= screen.infoTask;
		asked.acquire();

		progress.cancel();
		// Runs the main looper so the dialog's cancel handling takes effect before the answer is
		// released.
		shadowOf(Looper.getMainLooper()).idle();
		answer.release();
		host.settle();

		assertTrue(task.isCancelled());
		assertSame(progress, ShadowDialog.getLatestDialog());
		// A cancelled task records no failed uri, unlike the completed run in
		// streamWithoutStatusPageIsRememberedAndNotAskedAgain.
		assertNull(screen.lastErrorHtml);
	}

	@Test
	public void statusPageFieldsAreReadInShoutcastsOrder() {
		// Fields in order: current, stream status, peak, maximum, unique, bitrate, then everything
		// after the sixth comma as the title, so "A, B" stays whole.
		ShoutcastStatus status= ShoutcastStatus.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,0,7,50,2,64,A, B</body></html>");
		assertEquals(3, status.currentListeners);
		assertEquals(0, status.streamStatus);
		assertEquals(7, status.peakListeners);
		assertEquals(50, status.maxListeners);
		assertEquals(2, status.uniqueListeners);
		assertEquals(64, status.bitrate);
		assertEquals("A, B", status.getSongTitle());
		// Fewer than seven fields give null, and so does a field that is not a number.
		assertNull(ShoutcastStatus.parse("<html><body>3,1,7,50,2,64</body></html>"));
		assertNull(ShoutcastStatus.parse("<html><body>3,1,seven,50,2,64,A</body></html>"));
	}

	@Test
	public void unreachableStatusPageIsErrorMinusOne() throws Exception {
		ShoutcastServer server= new ShoutcastServer(new byte[] {1}, 128, 32, "");
		String uri= server.streamUrl();
		// Closing frees the port, so the status request is refused.
		server.close();
		StringBuilder calls= new StringBuilder();

		StreamInfoTask task= new StreamInfoTask(new StreamInfoTask.ResultCallback() {
			public void onResult(ShoutcastStatus status) {
				// empty() is compared by identity to tell the empty result from a parsed one.
				calls.append(status == ShoutcastStatus.empty() ? " empty" : " status");
			}

			public void onError(String u, int error) {
				calls.append(u).append(' ').append(error);
			}
		});
		// get() waits for the background work, and host.settle() lets the callbacks run; "uri -1
		// empty" shows onError with -1 comes before onResult with the empty status.
		task.execute(uri).get();
		host.settle();

		assertEquals(uri + " -1 empty", calls.toString());
	}
}
