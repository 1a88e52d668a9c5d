/*
 * Keeps one cache file's items in a HashMap guarded by the map's own lock. item() creates entries
 * lazily for the setters, while the getters never add one. Changes that must notify a listener or
 * start a deletion update the item under the lock, then act outside it. The whole HashMap is saved
 * and restored as one Java-serialized object.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by source uri; a setter makes the item it needs. The
 * service, the screen's sync task and the workers use a map from several threads, so access is
 * synchronized and the listeners are called outside the lock.
 * The files live in the app's cache folder on external storage, found from the storage root since
 * a map has no context. An item keeps only its file's name: the root's path differs between
 * devices and versions, so a saved full path could go stale.
 */
public class AudioCacheMap {
	interface DeleteListener {
		void onDeleteResult(String fromUri, String toPath, boolean deleteSucceeded);
	}

	static final AudioCacheMap EMPTY= new AudioCacheMap(null);

	AudioCacheController.StatusListener statusChangeListener;
	DeleteListener deleteListener;

	/**
	 * Guarded by this; every access, including through item() and isUsed(), happens while holding
	 * the lock.
	 */
	private final HashMap<String, CacheItem> items= new HashMap<>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener= deleteListener;
	}

	/**
	 * The caller must hold the lock. An unseen uri gets a new empty item stored under it, which is
	 * how setPath, setPinned and setState start tracking a uri.
	 */
	private CacheItem item(String fromUri) {
		CacheItem item= items.get(fromUri);
		if(item == null) {
			item= CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * An untracked uri gives an empty item.
	 */
	synchronized CacheItem getItem(String fromUri) {
		// Returns the stored item itself. The empty fallback is not stored, so reading never
		// starts tracking a uri.
		CacheItem item= items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheState getState(String fromUri) {
		return getItem(fromUri).state;
	}

	/**
	 * A path for a new download: the uri's file name, numbered while a file or an item has that
	 * name. A forced download thus never writes over the file it replaces, which may be playing.
	 */
	synchronized String createPath(String fromUri) {
		// URLUtil.guessFileName takes the name from the URL's last path segment, for example
		// "song.mp3" from ".../music/song.mp3".
		String name= URLUtil.guessFileName(fromUri, null, null);
		File file= new File(getCacheDirectory(), name);
		// Each candidate prefixes the original name, not the last candidate. If song.mp3 is taken,
		// the loop tries 1_song.mp3 and then 2_song.mp3, stopping at the first name that neither a
		// file nor an item uses.
		for(int n= 1; file.exists() || isUsed(file.getName()); ++n)
			file= new File(getCacheDirectory(), n + "_" + name);
		return file.getPath();
	}

	/**
	 * The caller holds the lock. Items store bare file names, so candidates are compared by name
	 * only.
	 */
	private boolean isUsed(String name) {
		for(CacheItem item : items.values())
			if(name.equals(item.filePath))
				return true;
		return false;
	}

	String getCacheDirectory() {
		// Rebuilt from the current storage root on every call; nothing is cached.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.bratevio.LaguUpindanIpinTerbaru/cache/audio").getPath();
	}

	/**
	 * The full path of the item's file, empty when it has none.
	 */
	synchronized String getPath(String fromUri) {
		String name= getItem(fromUri).filePath;
		// Example: the stored name "song.mp3" becomes the cache directory path followed by
		// "/song.mp3".
		return name != null ? new File(getCacheDirectory(), name).getPath() : "";
	}

	/**
	 * Pinned means the item's file is kept.
	 */
	synchronized boolean isCached(String fromUri) {
		return getItem(fromUri).cached;
	}

	synchronized boolean isTracked(String fromUri) {
		return items.containsKey(fromUri);
	}

	/**
	 * The other map's items are the newer ones, so they replace items of the same uri.
	 */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> newer;
		// Copies the other map's items under its lock, then adds them under this lock. The two
		// locks are never held at once, so two maps merging into each other cannot deadlock.
		synchronized(other) {
			newer= new HashMap<>(other.items);
		}
		synchronized(this) {
			items.putAll(newer);
		}
	}

	/**
	 * The path must be in the cache directory. The file it replaces is deleted, and the delete
	 * listener hears how that went.
	 */
	void setPath(final String fromUri, String path) {
		// Only the name is kept, so getPath later resolves it inside the cache directory whatever
		// folder the path named.
		String name= new File(path).getName();
		final String oldPath;
		synchronized(this) {
			CacheItem item= item(fromUri);
			// An old path is taken only when the item had a different name. Setting the same name
			// again deletes nothing.
			oldPath= item.filePath != null && !item.filePath.equals(name) ? getPath(fromUri) : "";
			item.filePath= name;
		}
		// The deletion runs on a FileDeleteTask outside the lock. A path whose file is already
		// gone starts no task and reaches no listener.
		if(oldPath.length() > 0 && new File(oldPath).exists()) {
			new FileDeleteTask(new FileDeleteTask.Callback() {
				@Override
				public void onResult(boolean success) {
					// Read when the result arrives, so a listener set after setPath was called
					// still hears the result.
					DeleteListener listener= deleteListener;
					if(listener != null)
						listener.onDeleteResult(fromUri, oldPath, success);
				}
			}).execute(oldPath);
		}
	}

	synchronized void setPinned(String fromUri, boolean pinned) {
		item(fromUri).cached= pinned;
	}

	/**
	 * Only a tracked item has a position to store.
	 */
	synchronized void setProgress(String fromUri, int progress) {
		// Unlike the other setters, this never creates an item, so progress on an untracked uri is
		// dropped.
		CacheItem item= items.get(fromUri);
		if(item != null)
			item.progress= progress;
	}

	/**
	 * Only a change of state reaches the status listener.
	 */
	void setState(String fromUri, CacheItem.CacheState state) {
		synchronized(this) {
			CacheItem item= item(fromUri);
			// An unchanged state returns here, so the listener hears nothing.
			if(item.state == state)
				return;
			item.state= state;
		}
		// Read once into a local variable and called outside the lock.
		AudioCacheController.StatusListener listener= statusChangeListener;
		if(listener != null)
			listener.onStatusChanged(fromUri, state);
	}

	synchronized void write(OutputStream out) throws IOException {
		// Writes the whole HashMap as one object, which is exactly what read() casts back.
		ObjectOutputStream objects= new ObjectOutputStream(out);
		objects.writeObject(items);
		objects.flush();
	}

	@SuppressWarnings("unchecked")
	synchronized void read(InputStream in) throws IOException {
		try {
			// putAll merges into the current items: entries already in this map but absent from
			// the stream stay. ClassNotFoundException is wrapped so callers handle a single
			// IOException.
			items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
		} catch(ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
