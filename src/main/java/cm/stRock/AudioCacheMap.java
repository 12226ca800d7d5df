/*
 * Keeps CacheItem records in an access-ordered LinkedHashMap guarded by the map's own lock. Every
 * setter goes through obtain, which creates a missing entry and runs put's eviction. Eviction
 * walks from the least recently accessed entry, skips pinned entries and the one just added,
 * deletes the dropped item's file and tells deleteListener the outcome. State changes are also
 * reported to statusListener outside the lock. write and read persist the item list with Java
 * serialization, so the loader, saver and updater services can move maps between files and
 * AudioCacheService.
 */
package cm.stRock;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache entries of one cache file, by uri, in the order they were last touched. Past its
 * capacity the oldest entry that is not pinned is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * The true access-order flag makes get and put move an entry to the end. Iteration therefore
     * starts at the least recently touched entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Volatile so a listener can be swapped on another thread while callbacks read it without the
     * lock.
     */
    volatile DeleteResultListener deleteListener;
    volatile CacheHandle.StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Downloads go to the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/cm.stRock/files/audio").getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * An unknown or null key gives CacheItem.empty() instead of null, so getState, isCached and
     * getFileName need no null checks. Even this read moves a found entry to the newest end.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    synchronized List<CacheItem> getItems() {
        return new ArrayList<>(items.values());
    }

    synchronized void putAll(Collection<CacheItem> added) {
        for (CacheItem item : added) {
            put(item);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // The listener is read into a local once and called after the lock is released, so the
        // callback does not run while the map is locked.
        final CacheHandle.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int position) {
        obtain(key).playPosition = position;
    }

    public void setProgressAndState(String key, int position, CacheItem.CacheState state) {
        setProgress(key, position);
        setState(key, state);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).pinned;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).pinned = cached;
    }

    public synchronized void setLocalFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        final String fileName = getItem(key).fileName;
        return fileName != null ? fileName : "";
    }

    /**
     * The path of the key's downloaded file; a name that is no key is taken as a file name.
     */
    public synchronized String getFilePath(String key) {
        // This uses items.get instead of getItem, so an unknown key falls through and is used as
        // the file name itself. For example, "a.mp3" not in the map gives the directory plus
        // "/a.mp3", and null or empty gives "".
        final CacheItem item = key != null ? items.get(key) : null;
        final String fileName = item != null ? item.fileName : key;
        return fileName != null && fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * A file name for the uri's download: its hash keeps names of different uris apart.
     */
    public String createLocalFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Takes the other map's entries, which replace this map's entries of the same keys.
     */
    public void merge(AudioCacheMap other) {
        putAll(other.getItems());
    }

    /**
     * Writes the entries, Java-serialized, to the app's private file of that name.
     */
    void write(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // The list is a snapshot taken under the lock; serialization then runs without holding
            // it.
            out.writeObject(new ArrayList<>(getItems()));
        }
    }

    /**
     * Reads a map written by write; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            @SuppressWarnings("unchecked")
            final List<CacheItem> read = (List<CacheItem>) in.readObject();
            map.putAll(read);
            return map;
        }
        catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(item);
        }
        return item;
    }

    private void put(CacheItem item) {
        items.put(item.key, item);
        // The loop stops once size is back within capacity. If only pinned entries and the new one
        // remain, the map stays over capacity. For example, with capacity 2, a pinned A and an
        // unpinned B, adding C removes B and keeps A and C.
        for (Iterator<CacheItem> eldest = items.values().iterator(); items.size() > capacity && eldest.hasNext(); ) {
            final CacheItem dropped = eldest.next();
            if (dropped.pinned || dropped == item) {
                continue;
            }
            eldest.remove();
            // The listener hears only about files that existed; an entry without a file is dropped
            // silently.
            final File file = dropped.fileName != null ? new File(getDirectory(), dropped.fileName) : null;
            if (file != null && file.exists()) {
                final boolean deleted = file.delete();
                final DeleteResultListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(dropped.key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }
}
