/*
 * Runs the same intent-driven checks against each of the three playlist manager services, each
 * described by a Manager record of its class, action prefix, static playlist accessors and the
 * fields it carries over. Tests start a manager through the app, so Host's settle delivers the
 * intent, and then compare the local broadcasts recorded by listen with the status the manager
 * keeps in its preferences. save and read go through Playlist.PlaylistFile, so their files have
 * the same form as the managers'. The Host constructor must run before listen, since it resets the
 * local broadcast manager and would drop earlier receivers.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The three playlist managers by intent, each with its own prefix and preferences, and the saved
 * playlist file that they share.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Unlike the action prefixes, this extras prefix is the same for all three managers.
	 */
	static final String EXTRA= "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.";
	/**
	 * One hour in milliseconds, used to date saved files.
	 */
	static final long HOUR= 3600000L;

	static class Manager {
		final Class<? extends Service> type;
		final String prefix;
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		/** The fields this manager copies into the expanded playlist. */
		final Function<Playlist, String> copied;

		Manager(Class<? extends Service> type, String prefix, Consumer<Playlist> set, Supplier<Playlist> get, Function<Playlist, String> copied) {
			this.type= type;
			this.prefix= prefix;
			this.set= set;
			this.get= get;
			this.copied= copied;
		}
	}

	/**
	 * The managers name their accessors differently; each copied function joins its fields into
	 * one string, so a single equality checks them all.
	 */
	final Manager[] managers= {
		new Manager(Audio570532_PlaylistManager.class, Audio570532_PlaylistManager.getPrefix(), Audio570532_PlaylistManager::setLoadedPlaylist, Audio570532_PlaylistManager::getLoadedPlaylist, p -> p.title + p.author + p.description + p.url),
		new Manager(Audio570533_PlaylistManager.class, Audio570533_PlaylistManager.getActionPrefix(), Audio570533_PlaylistManager::setCurrentPlaylist, Audio570533_PlaylistManager::getCurrentPlaylist, p -> p.currentTrack + " " + p.playPosition + p.shuffleMode + p.repeatMode),
		new Manager(Audio570534_PlaylistManager.class, Audio570534_PlaylistManager.getActionPrefix(), Audio570534_PlaylistManager::setLoadedPlaylist, Audio570534_PlaylistManager::getLoadedPlaylist, p -> p.title + p.description + p.subtitle + p.extras)
	};
	Host host;
	Context app;
	Playlist full;

	@Before
	public void setUp() {
		host= new Host();
		app= host.app;
		full= playlist(app);
	}

	/**
	 * The shipped tracks and a remote one, with every field a manager copies set.
	 */
	static Playlist playlist(Context context) {
		Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder(context);
		// The screen's playlist id, used as both id and name.
		builder.id= builder.name= "Audio570534/playlist_1010466_702704_570534";
		builder.title= "Lagu";
		builder.description= "Songs";
		builder.subtitle= "Upin";
		builder.author= "Ipin";
		builder.url= "http://127.0.0.1/list";
		builder.extras= new Bundle();
		builder.extras.putString("station", "7");
		// Track, shuffle and repeat are set so the copied-field checks have values to compare.
		builder.currentTrack= 1;
		builder.shuffleMode= Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode= Playlist.RepeatMode.ALL_TRACKS;
		builder.addTracksFromResources(context, R.array.Audio570534_track_files, R.array.Audio570534_track_titles, R.array.Audio570534_track_descriptions, R.array.Audio570534_track_types)
			.addTracks(new String[] {"http://127.0.0.1/4.mp3"}, new String[] {"Remote"}, new String[] {"Far"}, new String[] {"remote"});
		Playlist playlist= builder.build();
		// Index 3 is the remote track added after the three shipped ones.
		playlist.getItem(3).artist= "Artist";
		playlist.getItem(3).year= "2016";
		playlist.playPosition= 1234;
		return playlist;
	}

	static String describe(Playlist p) {
		// Joins every playlist field, then each item's fields on its own line, with '|'; null
		// fields show as "null", so one assertEquals compares a whole playlist.
		StringBuilder s= new StringBuilder(String.join("|", p.id, p.name, p.title, p.description, p.subtitle, p.author, p.url, p.extras + "", p.currentTrack + "", p.playPosition + "", p.shuffleMode + "", p.repeatMode + ""));
		for(int i= 0; i < p.size(); ++i) {
			AudioItem item= p.getItem(i);
			s.append('\n').append(String.join("|", item.uri, item.title, item.description, item.source + "", item.artist, item.album, item.year));
		}
		return s.toString();
	}

	static List<String> titles(Playlist p) {
		List<String> titles= new ArrayList<>();
		for(int i= 0; i < p.size(); ++i)
			titles.add(p.getItem(i).title);
		return titles;
	}

	/**
	 * Records each broadcast of the manager with this prefix as its name and status.
	 */
	static List<String> listen(Context context, String prefix) {
		List<String> heard= new ArrayList<>();
		IntentFilter filter= new IntentFilter();
		for(String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String status= intent.getStringExtra(EXTRA + "STATUS");
				// Drops the prefix and the 10 characters of "broadcast."; an ERROR broadcast with
				// status ERROR_LOADING is recorded as "ERROR ERROR_LOADING".
				heard.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
		return heard;
	}

	static String status(Context context, String prefix) {
		// Each manager's preferences are named by its prefix without the last character.
		return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
	}

	/**
	 * Saves the playlist as the managers do, then dates the file ageMillis back.
	 */
	static void save(Context context, Playlist playlist, String name, long ageMillis) throws Exception {
		new Playlist.PlaylistFile(playlist).write(context, name);
		File file= new File(context.getFilesDir(), name);
		JSONObject json= new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Rewriting savedTime sets the file's age; a negative age dates it in the future.
		json.put("savedTime", System.currentTimeMillis() - ageMillis);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
	}

	static Playlist read(Context context, String name) throws IOException {
		Playlist.PlaylistFile file= new Playlist.PlaylistFile();
		file.open(context, name);
		return file.read(context);
	}

	Intent intent(Manager m, String action, String fileName) {
		return new Intent(m.prefix + "action." + action, null, app, m.type).putExtra(EXTRA + "FILENAME", fileName);
	}

	Intent expand(Manager m, String fileName, int filesResId) {
		// Asks the manager to save right after expanding, which makes it send a second broadcast.
		return intent(m, "EXPAND", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
			.putExtra(EXTRA + "FILES_RES_ID", filesResId)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio570534_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio570534_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio570534_track_types);
	}

	void start(Intent intent) {
		// The start is only queued; settle hands it to the service.
		app.startService(intent);
		host.settle();
	}

	@Test
	public void expandSavesAndLoadBringsItBack() {
		for(Manager m : managers) {
			List<String> heard= listen(app, m.prefix);
			m.set.accept(full);
			start(expand(m, "m.json", R.array.Audio570534_track_files));
			assertEquals("SAVED", status(app, m.prefix));
			// Clearing the playlist makes the later load the only source of what is checked.
			m.set.accept(null);
			start(intent(m, "LOAD", "m.json"));

			assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
			assertEquals("FRESH", status(app, m.prefix));
			Playlist loaded= m.get.get();
			assertEquals(full.id, loaded.id);
			assertEquals(asList("Placeholder Track 1", "Placeholder Track 2", "Placeholder Track 3"), titles(loaded));
			assertEquals(m.copied.apply(full), m.copied.apply(loaded));
		}
	}

	@Test
	public void loadTellsStaleFutureAnyAgeMissingAndUnnamedApart() throws Exception {
		// 25 hours is over a day, so the file is stale; -HOUR dates the other one an hour ahead,
		// which also counts as stale.
		save(app, full, "old.json", 25 * HOUR);
		save(app, full, "future.json", -HOUR);
		for(Manager m : managers) {
			List<String> heard= listen(app, m.prefix);
			start(intent(m, "LOAD", "old.json"));
			start(intent(m, "LOAD", "future.json"));
			// A maximum age of 0 means any age, so the 25-hour file loads.
			start(intent(m, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
			start(intent(m, "LOAD", "none.json"));
			assertEquals("NOT_FOUND", status(app, m.prefix));
			// An empty file name is an error, not a missing file.
			start(intent(m, "LOAD", ""));

			assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), heard);
			assertEquals("ERROR_LOADING", status(app, m.prefix));
		}
	}

	@Test
	public void expandAndSaveFailWithoutAPlaylistOrAFileName() {
		// A directory under the save name makes writing there fail.
		assertTrue(new File(app.getFilesDir(), "folder.json").mkdirs());
		for(Manager m : managers) {
			List<String> heard= listen(app, m.prefix);
			m.set.accept(null);
			start(expand(m, "x.json", R.array.Audio570534_track_files));
			start(intent(m, "SAVE", "x.json"));
			m.set.accept(full);
			// From here a playlist is set, so these saves fail only on the name: none, then the
			// directory.
			start(intent(m, "SAVE", null));
			start(intent(m, "SAVE", "folder.json"));
			// An empty name still expands but does not save, so only one broadcast follows.
			start(expand(m, "", R.array.Audio570534_track_files));

			assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING", "PLAYLIST_EXPANDED"), heard);
			assertEquals("EXPANDED", status(app, m.prefix));
			// No failed step leaves a file behind.
			assertEquals(asList("folder.json"), asList(app.getFilesDir().list()));
		}
	}

	/**
	 * Both latches are made anew for each manager and read by the server's handler.
	 */
	CountDownLatch fetching;
	CountDownLatch cancelled;

	/**
	 * The expansion waits in the m3u fetch, and the load in opening a pipe, until CANCEL is in.
	 */
	@Test
	public void cancelEndsARunningExpansionOrLoad() throws Exception {
		HttpServer server= HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler reports the fetch, then holds the reply until the test has sent CANCEL.
		server.createContext("/", exchange -> {
			fetching.countDown();
			try {
				cancelled.await();
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body= "track_3.wav\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Kept so the default proxy selector can be restored afterwards.
		ProxySelector direct= ProxySelector.getDefault();
		// The test array's URL reaches this server whatever its port.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return asList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		File pipe= new File(app.getFilesDir(), "pipe.json");
		// Opening a named pipe for reading blocks until a writer opens it, which holds the load
		// there; a nonzero exit from mkfifo fails the test.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		save(app, full, "full.json", 0);
		byte[] saved= Files.readAllBytes(new File(app.getFilesDir(), "full.json").toPath());
		try {
			for(Manager m : managers) {
				List<String> heard= listen(app, m.prefix);
				Intent cancel= intent(m, "CANCEL", null);
				m.set.accept(full);
				fetching= new CountDownLatch(1);
				cancelled= new CountDownLatch(1);
				// Built and called directly rather than through Host, so the test fixes when each
				// intent reaches the service relative to the blocked work.
				Service service= Robolectric.buildService(m.type).create().get();
				service.onStartCommand(expand(m, "x.json", R.array.test_remote_m3u_files), 0, 1);
				// Waits up to 20 s for the expansion's request to reach the server.
				assertTrue(fetching.await(20, TimeUnit.SECONDS));
				service.onStartCommand(cancel, 0, 2);
				// Released only after CANCEL is in, so the fetch finishes into a cancelled
				// expansion.
				cancelled.countDown();
				host.settle();

				// A new instance for the load, apart from the one that ran the expansion.
				service= Robolectric.buildService(m.type).create().get();
				service.onStartCommand(intent(m, "LOAD", "pipe.json"), 0, 1);
				// This opens once the load has opened the pipe.
				try(FileOutputStream out= new FileOutputStream(pipe)) {
					service.onStartCommand(cancel, 0, 2);
					// The content is written only after CANCEL, so the load reads a whole file yet
					// ends cancelled.
					out.write(saved);
				}
				host.settle();
				// An expansion that starts once CANCEL is in ends there, with one broadcast.
				service.onStartCommand(expand(m, "x.json", R.array.Audio570534_track_files), 0, 3);
				host.settle();

				assertEquals(asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
				assertEquals("CANCELLED_EXPANDING", status(app, m.prefix));
			}
		} finally {
			// Frees any handler still waiting if the test failed early, so the server can stop.
			cancelled.countDown();
			ProxySelector.setDefault(direct);
			server.stop(0);
		}
	}

	/**
	 * The screen's manager saves and loads back every field any manager copies, and the tracks.
	 */
	@Test
	public void theSavedFileReadsBackEqual() {
		String prefix= Audio570534_PlaylistManager.getActionPrefix();
		Audio570534_PlaylistManager.setLoadedPlaylist(full);
		// A save on its own, with no expansion first.
		start(new Intent(prefix + "action.SAVE", null, app, Audio570534_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "all.json"));
		Audio570534_PlaylistManager.setLoadedPlaylist(null);
		start(Audio570534_PlaylistManager.createLoadIntent(app, "all.json"));

		assertEquals("FRESH", status(app, prefix));
		// describe covers every field and item, so any field lost on save or load shows up here.
		assertEquals(describe(full), describe(Audio570534_PlaylistManager.getLoadedPlaylist()));
	}
}
