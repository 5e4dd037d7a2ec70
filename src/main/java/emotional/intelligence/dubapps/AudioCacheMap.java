/*
 * Keeps one CacheItem per address in an access-ordered LinkedHashMap, so iteration runs from least
 * to most recently used. Every setter creates the entry when missing, changes it and trims; the
 * state setters then notify statusCallback. Readers return plain values or a copy, never the
 * stored item. read and write persist the entries as a JSON array in internal storage, and
 * getTempPath derives download paths from an address.
 */
package emotional.intelligence.dubapps;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries by media address. It holds at most its capacity; the entry used
 * least recently is dropped beyond that, and its downloaded file deleted. Safe to use from several
 * threads; listeners are called outside its lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are read once into a local before use, so a listener swapped
     * from another thread is either called whole or not at all.
     */
    public volatile StatusListener statusCallback;
    public volatile DeleteListener deleteCallback;

    private final int capacity;
    /**
     * The true flag orders entries by access: get and put move an entry to the end, containsKey
     * does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * A new entry starts from the CacheItem defaults, with fileName set to the address.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.fileName = url;
            items.put(url, item);
        }
        return item;
    }

    /** Drops the least recently used entries beyond the capacity, deleting their files. */
    private void trim() {
        // With capacity 3 and a fourth address set, the loop drops the single entry touched
        // longest ago.
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            String path = eldest.getValue().path;
            // Deletion counts as a success when there is no path or no file left to delete.
            boolean deleted = path.isEmpty() || !new File(path).exists() || new File(path).delete();
            DeleteListener listener = deleteCallback;
            if (listener != null) {
                listener.onDelete(eldest.getKey(), path, deleted);
            }
        }
    }

    private void changed(String url, CacheItem.CacheState state) {
        StatusListener listener = statusCallback;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    /**
     * An unknown address reads as 0 and is not added; a known one becomes the most recently used.
     */
    public synchronized int getProgress(String url) {
        CacheItem item = items.get(url);
        return item == null ? 0 : item.progress;
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
        trim();
    }

    public void setProgressWithState(String url, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(url);
            item.progress = progress;
            item.state = state;
            trim();
        }
        changed(url, state);
    }

    public void setState(String url, CacheItem.CacheState state) {
        synchronized (this) {
            entry(url).state = state;
            trim();
        }
        changed(url, state);
    }

    public synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = items.get(url);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.retained;
    }

    /**
     * containsKey leaves the access order untouched, unlike the other readers.
     */
    public synchronized boolean isCached(String url) {
        return items.containsKey(url);
    }

    /** A copy of the entry, or an empty item for an unknown address. */
    public synchronized CacheItem getCacheItem(String url) {
        // Copying field by field under the lock keeps callers from changing the stored entry.
        CacheItem item = items.get(url);
        CacheItem copy = CacheItem.empty();
        if (item != null) {
            copy.state = item.state;
            copy.retained = item.retained;
            copy.fileName = item.fileName;
            copy.path = item.path;
            copy.progress = item.progress;
        }
        return copy;
    }

    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item == null ? "" : item.path;
    }

    public synchronized void setPath(String url, String path) {
        entry(url).path = path;
        trim();
    }

    public synchronized void setRetained(String url, boolean retain) {
        entry(url).retained = retain;
        trim();
    }

    /** The folder for downloaded episodes, in the app's external files folder. */
    public String getDirectory() {
        return new File(NetworkChecker.context.getExternalFilesDir(null), "audio").getAbsolutePath();
    }

    /** The path an address is downloaded to. */
    public String getTempPath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    /** The path an address is downloaded to, with any leftover file there removed. */
    public String makeTempPath(String url) {
        String path = getTempPath(url);
        // A false return from delete, as when no file is there, is ignored.
        new File(path).delete();
        return path;
    }

    /** Takes in the entries of another map; its entries win. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and then merged under this one, so the two
        // locks are never held together; the CacheItem objects are shared, not duplicated.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
            trim();
        }
    }

    /** Reads a map saved with write from the app's internal storage. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Reads until read returns -1, whatever the file's size.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                content.write(buffer, 0, n);
            }
        }
        // Entries are added through entry without trimming, so a file holding more than the
        // default size loads in full.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(content.toString(StandardCharsets.UTF_8.name()));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = map.entry(o.getString("url"));
                // An unknown state name makes valueOf throw IllegalArgumentException, which, like
                // malformed JSON, becomes an IOException.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.retained = o.getBoolean("retained");
                item.path = o.getString("path");
                item.progress = o.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }

    /** Saves the map in the app's internal storage. */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Entries are written least recently used first, so read restores the same access
            // order.
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject().put("url", e.getKey()).put("state", item.state.name())
                        .put("retained", item.retained).put("path", item.path).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
