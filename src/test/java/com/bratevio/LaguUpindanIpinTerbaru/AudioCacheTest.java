/*
 * Robolectric tests of the offline audio cache as the Audio570534 screen drives it. Each test
 * writes a playlist of tracks served by a local HttpServer, launches the screen through Host and
 * picks context-menu items by group id. As the tests use them, the groups are 12 download, 11
 * download and play, 13 cancel and 19 delete. Host.settle then runs the queued service work. A
 * LocalBroadcastManager receiver records every cache and progress broadcast. Cache maps and
 * CachePolicy flags are static, so setUp resets them first.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import static com.bratevio.LaguUpindanIpinTerbaru.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache from the screen's row menu, against a file server of the test's own: slow.wav
 * holds back most of its body until released, page.wav answers HTML, missing.wav is not found.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Package prefix from which action and extra names are built, as in X + "extra.FROM_URI".
	 */
	private static final String X= "com.bratevio.LaguUpindanIpinTerbaru.";
	/**
	 * Used as both the id and the name of the written playlist, and expected back in the PLAY
	 * intent's PLAYLIST_ID extra.
	 */
	private static final String ID= "Audio570534/playlist_1010466_702704_570534";
	/**
	 * setUp fills it with i cast to byte, so its values repeat every 256 bytes; every downloaded
	 * file must equal it, and its length gives the 3000/3000 progress.
	 */
	private static final byte[] AUDIO= new byte[3000];
	/**
	 * Handshake with the server thread for slow.wav: holding opens once the first 100 bytes are
	 * flushed, and the handler then waits on release before sending the rest. tearDown opens
	 * release so that no handler stays blocked.
	 */
	private final CountDownLatch holding= new CountDownLatch(1), release= new CountDownLatch(1);
	private final List<Intent> heard= new ArrayList<>();
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile; it holds
	 * the Accept header of the latest request.
	 */
	private volatile String accept;
	/**
	 * Last progress notification seen on a PROGRESS broadcast, as text, progress and maximum, such
	 * as "a1.wav 3000/3000".
	 */
	private String note;
	private HttpServer server;
	private Host host;
	private Audio570534 screen;

	@Before
	public void setUp() throws IOException {
		// Registering null for each cache file name drops any map a previous test left in the
		// service's static registry.
		for(String name : new String[] {"audio_cache.dat", "Audio570534_cache.dat", "other.dat"})
			AudioCacheService.registerMap(name, null);
		// syncReconcilesRowsWithFilesAndPlayback changes these static flags, so every test starts
		// enabled, on any network and within the grace period.
		CachePolicy.enabled= true;
		CachePolicy.wifiOnly= false;
		CachePolicy.gracePeriod= true;
		for(int i= 0; i < AUDIO.length; ++i)
			AUDIO[i]= (byte) i;
		// Port 0 lets the system pick a free port, which uri() reads back from the server's
		// address.
		server= HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path= x.getRequestURI().getPath();
			accept= x.getRequestHeaders().getFirst("Accept");
			if(path.equals("/missing.wav")) {
				x.sendResponseHeaders(404, -1);
			} else {
				x.getResponseHeaders().set("Content-Type", path.equals("/page.wav") ? "text/html; charset=utf-8" : "audio/wav");
				// The declared length is always 3000, so slow.wav is a complete response that
				// arrives late rather than a short one.
				x.sendResponseHeaders(200, AUDIO.length);
				OutputStream out= x.getResponseBody();
				int part= path.equals("/slow.wav") ? 100 : AUDIO.length;
				out.write(AUDIO, 0, part);
				out.flush();
				if(part < AUDIO.length) {
					holding.countDown();
					await(release);
					out.write(AUDIO, part, AUDIO.length - part);
				}
			}
			x.close();
		});
		server.start();
		host= new Host();
		IntentFilter filter= new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
		for(String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE"})
			filter.addAction(X + "AudioCache.broadcast." + action);
		// An intent filter rejects any intent carrying a category the filter lacks, so this lets
		// broadcasts with the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
				// The service's own receiver came first, so its progress notification is up for
				// the downloads that it started.
				Notification n= shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
				if(intent.getAction().endsWith("PROGRESS") && n != null)
					note= n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private static void await(CountDownLatch latch) {
		try {
			assertTrue(latch.await(10, TimeUnit.SECONDS));
		} catch(InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private String uri(String file) {
		// A name containing a colon is already a full uri, as the htp: and ftp: cases need;
		// otherwise "a1.wav" becomes a path on the local server.
		return file.contains(":") ? file : "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
	}

	/**
	 * Starts the screen on its saved playlist of remote tracks; returns the first track's uri. What
	 * was heard so far, such as the missing cache file's error, is dropped.
	 */
	private String launch(String... files) throws IOException {
		String[] uris= new String[files.length];
		String[] types= new String[files.length];
		for(int i= 0; i < files.length; ++i) {
			uris[i]= uri(files[i]);
			types[i]= "remote";
		}
		// The file names fill both name arrays, so rows and the notification show names such as
		// a1.wav.
		new Playlist.PlaylistFile(new Playlist.PlaylistBuilder(ID, ID).addTracks(uris, files, files, types).build()).write(host.app, "Audio570534_playlist.json");
		screen= host.launch();
		heard.clear();
		return uris[0];
	}

	private void menu(int row, int group) {
		ContextMenuBuilder menu= new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, row);
		MenuItem chosen= null;
		for(int i= 0; i < menu.size(); ++i)
			if(menu.getItem(i).getGroupId() == group)
				chosen= menu.getItem(i);
		screen.onContextItemSelected(chosen);
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	private List<String> heard(String action, String extra) {
		List<String> values= new ArrayList<>();
		for(Intent intent : heard)
			if(intent.getAction().endsWith("." + action))
				values.add(intent.getStringExtra(X + "extra." + extra));
		return values;
	}

	private String status(int row) {
		RecyclerView list= screen.findViewById(R.id.recycler);
		// Measuring and laying out the list creates its view holders; a 2000-pixel height leaves
		// room for all six rows of the longest playlist.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.status)).getText().toString();
	}

	private void track(AudioCacheMap map, String uri, CacheItem.CacheState state, boolean pinned, boolean file) throws IOException {
		// The path is set whether or not a file is written, so file=false leaves an entry that
		// points at nothing on disk.
		map.setPath(uri, map.createPath(uri));
		map.setPinned(uri, pinned);
		map.setState(uri, state);
		if(file) {
			new File(map.getCacheDirectory()).mkdirs();
			Files.write(new File(map.getPath(uri)).toPath(), AUDIO);
		}
	}

	private void write(AudioCacheMap map, String fileName) throws IOException {
		try(OutputStream out= host.app.openFileOutput(fileName, 0)) {
			map.write(out);
		}
	}

	private AudioCacheMap read(String fileName) throws IOException {
		AudioCacheMap map= new AudioCacheMap(null);
		try(InputStream in= host.app.openFileInput(fileName)) {
			map.read(in);
		}
		return map;
	}

	@Test
	public void downloadFromTheRowMenu() throws IOException {
		String uri= launch("a1.wav");
		// Group 12 on row 0 starts a download; settle then runs the service, the downloader and
		// the server to completion.
		menu(0, 12);
		host.settle();
		CacheItem item= cache().getItem(uri);
		assertEquals(DOWNLOADED, item.state);
		assertTrue(item.cached);
		File file= new File(cache().getCachePath(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", accept);
		assertEquals(List.of(file.getPath()), heard("DOWNLOADING", "TO_PATH"));
		assertEquals("a1.wav 3000/3000", note);
		assertEquals(List.of(file.getPath()), heard("DOWNLOADED", "TO_PATH"));
		assertTrue(shadowOf(cache()).isForegroundStopped());
		// The change is saved in the shared cache file.
		assertTrue(read("audio_cache.dat").isCached(uri));
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() throws IOException {
		// The shadow player needs media info for a source before it can prepare it; 3000 and 0 are
		// the duration and the preparation delay in milliseconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// launch returns the a1 uri; swapping the name gives the uri of the second row, which is
		// the row group 11 is chosen on.
		String uri= launch("a1.wav", "a2.wav").replace("a1", "a2");
		menu(1, 11);
		host.settle();
		assertEquals(DOWNLOADED, cache().getItem(uri).state);
		Intent play= null;
		for(Intent intent : host.delivered)
			if((X + "audio.action.PLAY").equals(intent.getAction()))
				play= intent;
		assertEquals(ID, play.getStringExtra(X + "extra.PLAYLIST_ID"));
		assertNotNull(play.getParcelableExtra(X + "extra.PLAYLIST_LOAD_INTENT"));
		AudioService audio= host.service(AudioService.class);
		assertTrue(audio.isPlaying());
		assertEquals(uri, audio.getCurrentItem().uri);
		// Not streaming shows that the player was fed the downloaded file rather than the remote
		// uri.
		assertFalse(audio.isStreaming());
	}

	@Test
	public void downloadAndPlayOfADownloadedTrackPlaysIt() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		String uri= launch("a1.wav");
		menu(0, 12);
		host.settle();
		// The second choice finds the track cached, so the service answers ALREADY_IN_CACHE with
		// its path and plays from there.
		menu(0, 11);
		host.settle();
		assertEquals(List.of(cache().getCachePath(uri)), heard("ALREADY_IN_CACHE", "TO_PATH"));
		AudioService audio= host.service(AudioService.class);
		assertTrue(audio.isPlaying());
		assertFalse(audio.isStreaming());
	}

	@Test
	public void rowsFollowTheCache() throws IOException {
		launch("a1.wav");
		assertEquals("", status(0));
		// A row's status text follows its item's state: empty with no entry, DOWNLOADED after the
		// download and READY after the delete.
		menu(0, 12);
		host.settle();
		assertEquals("DOWNLOADED", status(0));
		menu(0, 19);
		host.settle();
		assertEquals("READY", status(0));
	}

	/**
	 * Calls that start no download, for a cached track and for an empty uri, leave the count as it
	 * was, so the download that follows ends the foreground state and takes its notification.
	 */
	@Test
	public void onlyAStartedDownloadKeepsTheServiceInTheForeground() throws IOException {
		launch("a1.wav", "a2.wav");
		menu(0, 12);
		host.settle();
		menu(0, 12);
		host.deliver(new Intent(X + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(X + "extra.FROM_URI", ""));
		assertTrue(shadowOf(cache()).isForegroundStopped());
		// Only a2's download starts now; if either earlier call had raised the count, ending it
		// would leave the service in the foreground.
		menu(1, 12);
		host.settle();
		assertTrue(shadowOf(cache()).isForegroundStopped());
		assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws IOException {
		String uri= launch("slow.wav");
		menu(0, 12);
		// The menu only queued a service start; delivering it by hand begins the download without
		// settling, so the test can act in the middle of the transfer.
		host.deliver(shadowOf(host.app).getNextStartedService());
		await(holding);
		// A cancel older than the download is not for it.
		host.deliver(new Intent(X + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class).putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.TIMESTAMP", 1L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DOWNLOADING, cache().getItem(uri).state);
		menu(0, 13);
		// This delivers the cancel that group 13 queued, and the state turns CANCELLED before the
		// held body is released.
		host.deliver(shadowOf(host.app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CANCELLED, cache().getItem(uri).state);
		// Releasing lets the server finish the body; the download must still end CANCELLED, with
		// no cached flag and its partial file removed.
		release.countDown();
		host.settle();
		assertEquals(CANCELLED, cache().getItem(uri).state);
		assertFalse(cache().isCached(uri));
		assertEquals(0, new File(cache().getCachePath(uri)).getParentFile().list().length);
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileOrResetsAGoneOne() throws IOException {
		AudioCacheMap map= new AudioCacheMap(null);
		String kept= uri("a1.wav"), gone= uri("a2.wav");
		// Both entries are pinned, downloaded and backed by a file when the map is registered.
		track(map, kept, DOWNLOADED, true, true);
		track(map, gone, DOWNLOADED, true, true);
		AudioCacheService.registerMap("audio_cache.dat", map);
		launch("a1.wav", "a2.wav");
		String path= map.getPath(kept);
		// The second file is removed only after launch, so the delete meets an entry still marked
		// cached whose file is gone.
		new File(map.getPath(gone)).delete();
		menu(0, 19);
		menu(1, 19);
		host.settle();
		assertFalse(new File(path).exists());
		for(String uri : new String[] {kept, gone}) {
			assertFalse(cache().isCached(uri));
			assertEquals(READY, cache().getItem(uri).state);
		}
		assertEquals(List.of(kept), heard("DELETED", "FROM_URI"));
	}

	@Test
	public void failedDownloadsAreErrors() throws IOException {
		// Four ways a download fails: a 404, a text/html content type, an unknown scheme and a
		// scheme that is not http. The messages are checked in row order.
		String[] files= {"missing.wav", "page.wav", "htp://127.0.0.1/x.wav", "ftp://127.0.0.1/x.wav"};
		launch(files);
		for(int row= 0; row < files.length; ++row)
			menu(row, 12);
		host.settle();
		for(String file : files) {
			assertEquals(ERROR, cache().getItem(uri(file)).state);
			assertFalse(new File(cache().getCachePath(uri(file))).exists());
		}
		List<String> messages= heard("ERROR", "ERROR_MESSAGE");
		assertTrue(messages.get(0), messages.get(0).contains("404"));
		assertTrue(messages.get(1), messages.get(1).contains("text/html"));
		assertTrue(messages.get(2), messages.get(2).contains("unknown protocol: htp"));
		assertTrue(messages.get(3), messages.get(3).contains("Not an http URL"));
	}

	@Test
	public void aFolderDestinationGetsTheLinksFileName() throws IOException {
		File folder= host.app.getDir("downloads", 0);
		// A TO_PATH naming a folder makes the downloader save into that folder.
		host.deliver(new Intent(host.app, FileDownloader.class).putExtra(X + "extra.FROM_URI", uri("a1.wav")).putExtra(X + "extra.TO_PATH", folder.getPath()));
		host.settle();
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "a1.wav").toPath()));
	}

	@Test
	public void cacheFilesAreLoadedMergedAndSaved() throws IOException {
		String u1= uri("a1.wav"), u2= uri("a2.wav"), u3= uri("a3.wav");
		// Both maps hold u1 with different states and only the screen's own map holds u2, so the
		// merged result shows which side wins.
		AudioCacheMap shared= new AudioCacheMap(null), own= new AudioCacheMap(null);
		shared.setState(u1, READY);
		own.setState(u1, ERROR);
		own.setState(u2, CANCELLED);
		write(shared, "audio_cache.dat");
		write(own, "Audio570534_cache.dat");
		launch("a1.wav", "a2.wav");
		// The screen's own file is merged into the shared one, whose items are newer.
		assertEquals(READY, cache().getItem(u1).state);
		assertEquals(CANCELLED, cache().getItem(u2).state);
		assertEquals(CANCELLED, AudioCacheService.findMap("audio_cache.dat").getState(u2));
		assertNull(AudioCacheService.findMap("Audio570534_cache.dat"));
		assertFalse(host.app.getFileStreamPath("Audio570534_cache.dat").exists());
		assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio570534_cache.dat", false));
		// ONLY_IF_CHANGED still writes here, because the merge changed the shared map.
		host.deliver(new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(X + "extra.ONLY_IF_CHANGED", true));
		host.settle();
		assertEquals(CANCELLED, read("audio_cache.dat").getState(u2));
		// Loading the current file again keeps the items the service has.
		shared.setState(u3, READY);
		write(shared, "audio_cache.dat");
		host.deliver(new Intent(X + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
		host.settle();
		// After LOAD_CACHE, u3 comes from the rewritten file, and u2, which is absent from that
		// file, keeps the service's CANCELLED.
		assertEquals(READY, cache().getItem(u3).state);
		assertEquals(CANCELLED, cache().getItem(u2).state);
	}

	/**
	 * What the service tracks before a cache file is chosen goes into the first one.
	 */
	@Test
	public void itemsFromBeforeTheFirstCacheFileAreKept() {
		String uri= uri("a1.wav");
		// setStatus runs before any cache file is chosen; switchToFile must carry the item into
		// audio_cache.dat.
		cache().setStatus(uri, READY);
		cache().switchToFile("audio_cache.dat");
		host.settle();
		assertEquals(READY, cache().getItem(uri).state);
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
		String uri= launch("a1.wav");
		menu(0, 12);
		AudioCacheMap shared= AudioCacheService.findMap("audio_cache.dat");
		// The switch happens while the download is still queued; when the download ends it lands
		// in the shared map and that map's saved file, not in other.dat.
		cache().switchToFile("other.dat");
		host.settle();
		assertFalse(cache().isTracked(uri));
		assertTrue(shared.isCached(uri));
		AudioCacheMap saved= read("audio_cache.dat");
		assertEquals(DOWNLOADED, saved.getState(uri));
		assertTrue(saved.isCached(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
		assertEquals(List.of(uri), heard("DOWNLOADED", "FROM_URI"));
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	@Test
	public void cachedTrackIsDownloadedAgainOnlyWhenForced() throws IOException {
		String uri= launch("a1.wav");
		menu(0, 12);
		host.settle();
		String path= cache().getCachePath(uri);
		menu(0, 12);
		host.settle();
		assertEquals(List.of(path), heard("ALREADY_IN_CACHE", "TO_PATH"));
		assertEquals(READY, cache().getItem(uri).state);
		// Calling download directly with its first flag true downloads again despite the cache.
		// The new copy gets a new path, and the old file is deleted with a DELETED broadcast.
		cache().download(uri, true, false, null);
		host.settle();
		String forced= cache().getCachePath(uri);
		assertNotEquals(path, forced);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(forced).toPath()));
		assertFalse(new File(path).exists());
		assertEquals(List.of(path), heard("DELETED", "TO_PATH"));
		assertEquals(2, heard("DOWNLOADED", "TO_PATH").size());
	}

	@Test
	public void syncReconcilesRowsWithFilesAndPlayback() throws IOException {
		String[] files= {"a1.wav", "a2.wav", "a3.wav", "a4.wav", "a5.wav", "a6.wav"};
		// Six entries cover pinned or not, file on disk or not, and the PLAYING and QUEUED states;
		// launch syncs them against the disk and the player.
		AudioCacheMap map= new AudioCacheMap(null);
		track(map, uri(files[0]), DOWNLOADED, true, true);
		track(map, uri(files[1]), DOWNLOADED, true, false);
		track(map, uri(files[2]), DOWNLOADED, false, true);
		track(map, uri(files[3]), DOWNLOADED, false, false);
		track(map, uri(files[4]), PLAYING, false, false);
		track(map, uri(files[5]), QUEUED, false, false);
		AudioCacheService.registerMap("audio_cache.dat", map);
		CachePolicy.wifiOnly= true;
		launch(files);
		// After the launch sync, a pinned entry keeps its cached flag only with its file, and an
		// unpinned entry with a file stays cached. One without a file falls back to NONE, PLAYING
		// becomes STOPPED and QUEUED becomes DOWNLOADED.
		assertTrue(map.isCached(uri(files[0])));
		assertFalse(map.isCached(uri(files[1])));
		assertTrue(map.isCached(uri(files[2])));
		assertEquals(NONE, map.getState(uri(files[3])));
		assertEquals(STOPPED, map.getState(uri(files[4])));
		assertEquals(DOWNLOADED, map.getState(uri(files[5])));
		assertEquals("DOWNLOADED", status(0));
		assertEquals("", status(3));
		assertEquals("STOPPED", status(4));
		// With the grace period off, a full pause, stop, restart and resume cycle syncs again, and
		// a1 loses its cached flag although it is pinned and on disk.
		CachePolicy.gracePeriod= false;
		host.screen.pause().stop().restart().resume();
		host.settle();
		assertFalse(map.isCached(uri(files[0])));
	}
}
