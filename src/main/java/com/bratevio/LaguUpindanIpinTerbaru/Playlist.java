/*
 * Holds tracks with a current index, a play position and modes, and moves through them with next
 * and previous. In sequential mode a position in play order is the track index itself; in shuffle
 * mode positionOf and trackAt map between positions and indexes through order, which is reshuffled
 * when shuffle is newly in force. PlaylistBuilder gathers properties and tracks, and its build
 * hands them to the private constructor. PlaylistFile writes a playlist as json and reads it back
 * through a builder. The static appContext is shared by every instance and builder.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of tracks with its current track, play order and modes. PlaylistBuilder makes
 * one from the resource arrays, expanding each m3u entry into the tracks it lists; PlaylistFile
 * saves one as json in the app's files and reads it back.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum LoadMode { AUTOMATIC }
	/**
	 * MANUAL is the user's next, which always moves on and wraps around. AUTOMATIC is the end of a
	 * track, which follows the repeat mode.
	 */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * The track type of an entry that lists more tracks. Any such entry makes a playlist
	 * expandable.
	 */
	private static final String TYPE_M3U = "m3u";
	private static final String TAG = "Playlist";
	/**
	 * Asset playlists are read with this context. loadFromResources and PlaylistBuilder(Context)
	 * set it; ensureLoaded takes it from the running AudioService when neither has run.
	 */
	private static Context appContext;

	/**
	 * When the builder has no id the name is used in its place; with neither, id is null and the
	 * playlist matches nothing.
	 */
	String id;
	String name;
	String title;
	String description;
	String subtitle;
	String author;
	String url;
	String folder;
	String activityClassName;
	Bundle extras;
	/**
	 * This is -1 while no track is current; every change of track sets playPosition back to 0.
	 */
	int currentTrack= -1;
	int playPosition;
	ShuffleMode shuffleMode= ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode= RepeatMode.OFF;
	LoadMode loadMode;
	AudioService.PlaybackState playerState= AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * The play order while shuffling: order[n] is the index of the n-th track to play.
	 */
	private int[] order;
	/**
	 * Whether order was made for the SHUFFLE mode in force. shuffleMode may be set by the builder
	 * or assigned alone, so positionOf makes the shuffled order when it finds the mode newly set.
	 */
	private boolean orderShuffled;

	/**
	 * The items list is copied, so tracks the builder adds later do not reach the playlist. Order
	 * starts as the identity, {0, 1, 2} for three tracks, and orderShuffled starts false, so the
	 * first move in shuffle mode makes a shuffled order.
	 */
	private Playlist(PlaylistBuilder builder) {
		id= builder.id != null ? builder.id : builder.name;
		name= builder.name;
		title= builder.title;
		description= builder.description;
		subtitle= builder.subtitle;
		author= builder.author;
		url= builder.url;
		activityClassName= builder.activityClassName;
		extras= builder.extras;
		shuffleMode= builder.shuffleMode;
		repeatMode= builder.repeatMode;
		loadMode= builder.loadMode;
		folder= folderOf(id);
		items= new ArrayList<>(builder.items);
		order= new int[items.size()];
		for(int i= 0; i < order.length; ++i)
			order[i]= i;
		// currentTrack is still -1 here, so any valid builder index is taken and an out-of-range
		// one leaves -1.
		setCurrentIndex(builder.currentTrack);
		// After setCurrentIndex, which starts a newly current track at 0
		playPosition= builder.playPosition;
	}

	/**
	 * The asset folder comes from the id, which every copy of a playlist keeps. Example: the
	 * playlist "Audio570534/playlist_1" keeps its assets in the folder "Audio570534".
	 */
	private static String folderOf(String name) {
		// A leading slash or no slash gives the empty folder: "/x" and "x" both give "", as does a
		// null name.
		int slash= name != null ? name.indexOf('/') : -1;
		return slash > 0 ? name.substring(0, slash) : "";
	}

	/**
	 * Returns true when the arrays hold an entry that must be expanded, so the playlist is made
	 * by a playlist manager rather than straight from the arrays.
	 */
	static boolean loadFromResources(Context context, int trackTypesResId, int filesResId) {
		// The application context is kept, so the static field does not hold an activity.
		appContext= context.getApplicationContext();
		String[] types= context.getResources().getStringArray(trackTypesResId);
		// Only entries that have a file are checked: with five types and three files, only the
		// first three types are read.
		int count= Math.min(types.length, context.getResources().getStringArray(filesResId).length);
		for(int i= 0; i < count; ++i)
			if(TYPE_M3U.equals(types[i]))
				return true;
		return false;
	}

	static void ensureLoaded() {
		if(appContext == null && AudioService.instance != null)
			appContext= AudioService.instance.getApplicationContext();
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index) {
		AudioItem item= getItem(index);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentTrack;
	}

	AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentTrack;
	}

	/**
	 * An index that is not a track's is ignored.
	 */
	void setCurrentIndex(int index) {
		if(isValidIndex(index) && index != currentTrack) {
			currentTrack= index;
			playPosition= 0;
		}
	}

	int indexOf(AudioItem item) {
		for(int i= 0; i < items.size(); ++i)
			if(items.get(i).matches(item))
				return i;
		return -1;
	}

	int indexOf(String uri) {
		for(int i= 0; i < items.size(); ++i)
			if(items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/**
	 * Playlists match when they have the same id, as a saved, loaded or expanded copy of one
	 * playlist does.
	 */
	boolean matches(Playlist other) {
		// A null id matches nothing, not even the same object.
		return other != null && id != null && id.equals(other.id);
	}

	boolean sameAs(Playlist other) {
		return this == other;
	}

	boolean sharesOrderWith(Playlist other) {
		// Compares order element by element, so two unshuffled playlists of the same size share an
		// order.
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Makes a new random play order that starts with the current track.
	 */
	void shuffle() {
		// Example: four tracks with track 2 current may shuffle to [3, 0, 2, 1]; track 2 is moved
		// to the front, giving [2, 3, 0, 1], so the current track keeps position 0.
		List<Integer> shuffled= new ArrayList<>();
		for(int i= 0; i < items.size(); ++i)
			shuffled.add(i);
		Collections.shuffle(shuffled);
		// With no valid current track the whole order is random.
		if(isValidIndex(currentTrack)) {
			shuffled.remove(Integer.valueOf(currentTrack));
			shuffled.add(0, currentTrack);
		}
		for(int i= 0; i < order.length; ++i)
			order[i]= shuffled.get(i);
		orderShuffled= true;
	}

	/**
	 * Moves to the next track in play order. Returns false when there is none: at the end of the
	 * list after a track ended with repeat off, or in an empty list. After a track ended with
	 * ONE_TRACK, the current track stays.
	 */
	boolean next(AdvanceMode mode) {
		if(items.isEmpty())
			return false;
		// Only the end of a track repeats one track; a MANUAL next moves on even in ONE_TRACK.
		if(mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
			playPosition= 0;
			return true;
		}
		// With no current track positionOf gives -1, so the first position in play order is taken.
		int position= positionOf(currentTrack) + 1;
		// Example: three tracks with the current one at position 2 give position 3, which wraps to
		// 0 for MANUAL or ALL_TRACKS; AUTOMATIC with repeat off returns false and leaves the
		// current track as it was.
		if(position >= items.size()) {
			if(mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position= 0;
		}
		currentTrack= trackAt(position);
		playPosition= 0;
		return true;
	}

	/**
	 * Moves to the track before the current one in play order, wrapping around to the last.
	 */
	boolean previous() {
		if(items.isEmpty())
			return false;
		// Example: at position 0 the position becomes -1 and wraps to the last; with no current
		// track positionOf gives -1, so -2 also goes to the last.
		int position= positionOf(currentTrack) - 1;
		if(position < 0)
			position= items.size() - 1;
		currentTrack= trackAt(position);
		playPosition= 0;
		return true;
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	private int positionOf(int track) {
		// If shuffle mode was set since the last move, or the order was never shuffled, a fresh
		// order is made that starts with the current track.
		if(shuffleMode == ShuffleMode.SHUFFLE && !orderShuffled)
			shuffle();
		// Clearing the flag whenever shuffle is off means that turning shuffle back on later
		// reshuffles.
		orderShuffled= shuffleMode == ShuffleMode.SHUFFLE;
		// An invalid track, such as -1, is returned as it is so that callers can step from it.
		if(shuffleMode != ShuffleMode.SHUFFLE || !isValidIndex(track))
			return track;
		for(int i= 0; i < order.length; ++i)
			if(order[i] == track)
				return i;
		return -1;
	}

	/**
	 * Collects a playlist's properties and tracks on one thread while another may cancel it.
	 */
	static class PlaylistBuilder {
		/**
		 * PENDING until tracks are added; BUILDING while adding, PAUSED while an m3u list is being
		 * opened, RUNNING inside build and FINISHED after it. CANCELLED, set by cancel, overrides
		 * all the rest.
		 */
		enum State { PENDING, BUILDING, PAUSED, RUNNING, FINISHED, CANCELLED }

		String id;
		String name;
		String title;
		String description;
		String subtitle;
		String author;
		String url;
		String activityClassName;
		Bundle extras;
		int currentTrack= -1;
		int playPosition;
		ShuffleMode shuffleMode= ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode= RepeatMode.OFF;
		LoadMode loadMode;

		private final List<AudioItem> items= new ArrayList<>();
		private State state= State.PENDING;

		/**
		 * Sets the shared appContext used to open asset lists; id and name stay null, so the built
		 * playlist has a null id and the empty folder.
		 */
		PlaylistBuilder(Context context) {
			appContext= context.getApplicationContext();
		}

		PlaylistBuilder(String id, String name) {
			this.id= id;
			this.name= name;
		}

		PlaylistBuilder addTracksFromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources res= context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/**
		 * Adds a track for each file; an m3u entry adds the tracks it lists instead. The arrays
		 * are read in step, and a missing title or description is empty.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			enter(State.BUILDING);
			// Cancellation is checked before each entry; tracks added before it stay in the
			// builder.
			for(int i= 0; i < files.length && !isCancelled(); ++i) {
				String title= i < titles.length ? titles[i] : "";
				String description= i < descriptions.length ? descriptions[i] : "";
				String type= i < trackTypes.length ? trackTypes[i] : "";
				// The entry's title is not used for an m3u list; its description is given to every
				// track the list holds.
				if(TYPE_M3U.equals(type))
					expand(files[i], description);
				else
					items.add(new AudioItem(files[i], title, description, AudioItem.Source.fromType(type)));
			}
			return this;
		}

		/**
		 * Reads an m3u list, from its URL or from the playlist's asset folder, and adds its
		 * entries. A relative entry is resolved against the list's location. A list that can't
		 * be read adds nothing.
		 */
		private void expand(String location, String description) {
			enter(State.PAUSED);
			// Anything with a scheme separator is opened as a URL; any other location is an asset
			// path.
			boolean remote= location.contains("://");
			// Asset lists are looked up in the playlist's folder, which folderOf derives from the
			// id or, failing that, the name.
			String folder= folderOf(id != null ? id : name);
			try(InputStream in= remote ? new URL(location).openStream() : appContext.getAssets().open(folder.isEmpty() ? location : folder + "/" + location)) {
				enter(State.BUILDING);
				BufferedReader reader= new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String title= null;
				String line;
				while((line= reader.readLine()) != null && !isCancelled()) {
					line= line.trim();
					// Example: "#EXTINF:215,Song A" gives the title "Song A" to the next entry; an
					// EXTINF line with no comma leaves no title.
					if(line.startsWith("#EXTINF:")) {
						int comma= line.indexOf(',');
						title= comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if(!line.isEmpty() && !line.startsWith("#")) {
						String uri= remote ? new URL(new URL(location), line).toString() : line;
						// Without a title the file name is used: ".../b.mp3" gives "b.mp3".
						if(title == null || title.isEmpty())
							title= uri.substring(uri.lastIndexOf('/') + 1);
						items.add(new AudioItem(uri, title, description, uri.contains("://") ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET));
						// Cleared so that an EXTINF title labels only the entry right after it.
						title= null;
					}
				}
			} catch(IOException | RuntimeException e) {
				Log.w(TAG, "Unable to expand " + location, e);
				// Leaves PAUSED, so the builder reads as building again after a list that failed.
				enter(State.BUILDING);
			}
		}

		Playlist build() {
			enter(State.RUNNING);
			Playlist playlist= new Playlist(this);
			enter(State.FINISHED);
			return playlist;
		}

		synchronized void cancel() {
			// Takes effect at the next check in addTracks or expand, not at once.
			state= State.CANCELLED;
		}

		/**
		 * A cancelled builder stays cancelled.
		 */
		private synchronized void enter(State next) {
			if(state != State.CANCELLED)
				state= next;
		}

		synchronized boolean isCancelled() { return state == State.CANCELLED; }
		synchronized boolean isPending() { return state == State.PENDING; }
		synchronized boolean isBuilding() { return state == State.BUILDING; }
		synchronized boolean isPaused() { return state == State.PAUSED; }
		synchronized boolean isRunning() { return state == State.RUNNING; }
		synchronized boolean isFinished() { return state == State.FINISHED; }
	}

	/**
	 * A playlist saved as json in the app's files. open reads the file and its save time, read
	 * makes the playlist, write saves one. Another thread may set state to CANCELLED, which stops
	 * a read between tracks.
	 */
	static class PlaylistFile {
		enum State { PENDING, RUNNING, ACTIVE, READING, WRITING, FINISHED, CANCELLED, ERROR }

		/**
		 * Volatile, so a CANCELLED set on another thread is seen by the read loop.
		 */
		volatile State state= State.PENDING;
		long savedTime;

		private final Playlist playlist;
		private JSONObject json;

		PlaylistFile() {
			this(null);
		}

		PlaylistFile(Playlist playlist) {
			this.playlist= playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file that can't be read or
		 * is not a saved playlist leaves the state ERROR.
		 */
		void open(Context context, String filename) throws IOException {
			enter(State.RUNNING);
			ByteArrayOutputStream bytes= new ByteArrayOutputStream();
			try(InputStream in= context.openFileInput(filename)) {
				byte[] buffer= new byte[8192];
				int n;
				while((n= in.read(buffer)) > 0)
					bytes.write(buffer, 0, n);
			} catch(IOException e) {
				enter(State.ERROR);
				throw e;
			}
			try {
				// A file that is not json, or has no savedTime number, ends in ERROR without an
				// exception.
				json= new JSONObject(bytes.toString("UTF-8"));
				savedTime= json.getLong("savedTime");
				enter(State.ACTIVE);
			} catch(JSONException e) {
				enter(State.ERROR);
			}
		}

		/**
		 * Returns null when the read was cancelled.
		 */
		Playlist read(Context context) throws IOException {
			if(json == null)
				throw new IOException("No playlist file is open");
			enter(State.READING);
			try {
				// optString with a null fallback keeps absent keys null rather than empty.
				PlaylistBuilder builder= new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
				builder.title= json.optString("title", null);
				builder.description= json.optString("description", null);
				builder.subtitle= json.optString("subtitle", null);
				builder.author= json.optString("author", null);
				builder.url= json.optString("url", null);
				// An absent currentTrack gives -1, so no track is current; an absent playPosition
				// gives 0.
				builder.currentTrack= json.optInt("currentTrack", -1);
				builder.playPosition= json.optInt("playPosition");
				// Both modes are required; a name that matches no constant makes valueOf throw
				// IllegalArgumentException, which turns into the IOException below.
				builder.shuffleMode= ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.repeatMode= RepeatMode.valueOf(json.getString("repeatMode"));
				JSONObject extras= json.optJSONObject("extras");
				if(extras != null) {
					builder.extras= new Bundle();
					for(Iterator<String> keys= extras.keys(); keys.hasNext(); ) {
						String key= keys.next();
						// getString turns each value into text, so every extra comes back as a
						// String.
						builder.extras.putString(key, extras.getString(key));
					}
				}
				JSONArray tracks= json.getJSONArray("tracks");
				for(int i= 0; i < tracks.length(); ++i) {
					// A cancel between tracks returns null and leaves the state CANCELLED.
					if(state == State.CANCELLED)
						return null;
					JSONObject track= tracks.getJSONObject(i);
					// An absent title or description reads back as empty, while artist, album and
					// year read back as null.
					AudioItem item= new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"), AudioItem.Source.valueOf(track.getString("source")));
					item.artist= track.optString("artist", null);
					item.album= track.optString("album", null);
					item.year= track.optString("year", null);
					builder.items.add(item);
				}
				// The constructor checks currentTrack again: a saved index past the last track
				// leaves no track current.
				Playlist result= builder.build();
				enter(State.FINISHED);
				return result;
			} catch(JSONException | IllegalArgumentException e) {
				enter(State.ERROR);
				throw new IOException("Not a saved playlist", e);
			}
		}

		void write(Context context, String filename) throws IOException {
			enter(State.WRITING);
			try {
				JSONObject out= new JSONObject();
				savedTime= System.currentTimeMillis();
				out.put("savedTime", savedTime);
				// Android's JSONObject.put drops a key whose value is null, so null fields are
				// absent from the file.
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("subtitle", playlist.subtitle);
				out.put("author", playlist.author);
				out.put("url", playlist.url);
				out.put("currentTrack", playlist.currentTrack);
				out.put("playPosition", playlist.playPosition);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				if(playlist.extras != null) {
					JSONObject extras= new JSONObject();
					// Every extra is stored as text: an int 5 is saved as "5" and read back as the
					// String "5".
					for(String key : playlist.extras.keySet())
						extras.put(key, String.valueOf(playlist.extras.get(key)));
					out.put("extras", extras);
				}
				JSONArray tracks= new JSONArray();
				for(AudioItem item : playlist.items) {
					JSONObject track= new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("source", item.source.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				out.put("tracks", tracks);
				try(OutputStream file= context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					file.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				enter(State.FINISHED);
			} catch(JSONException e) {
				enter(State.ERROR);
				throw new IOException(e);
			}
		}

		/**
		 * A cancelled file stays cancelled.
		 */
		private synchronized void enter(State next) {
			if(state != State.CANCELLED)
				state= next;
		}

		boolean isPending() { return state == State.PENDING; }
		boolean isRunning() { return state == State.RUNNING; }
		boolean isActive() { return state == State.ACTIVE; }
		boolean isReading() { return state == State.READING; }
		boolean isWriting() { return state == State.WRITING; }
		boolean isFinished() { return state == State.FINISHED; }
		boolean isCancelled() { return state == State.CANCELLED; }
		boolean hasError() { return state == State.ERROR; }
	}
}
