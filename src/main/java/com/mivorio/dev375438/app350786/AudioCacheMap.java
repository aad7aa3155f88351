package com.mivorio.dev375438.app350786;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by track URI. It holds at most maxSize entries: one more
 * drops the least recently used entry and deletes its file, reporting through deleteListener.
 * Every change of an entry is told to statusListener. The files of all maps live in one
 * directory that needs no Context, because the service builds its map in a field initialiser.
 */
public class AudioCacheMap {

    /**
     * Told only when an eviction found an existing file. deleted is the result of File.delete.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String fullPath, boolean deleted);
    }

    /** The map that stands for "none loaded"; never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    /**
     * Evictions start once size exceeds this. With 0 every new entry is evicted at once, as in
     * EMPTY.
     */
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion by put or putAll. With maxSize 3, adding a 4th key
                // drops the least recently used entry.
                if (size() <= AudioCacheMap.this.maxSize) return false;
                // The entry leaves the map after its file is handled, including when it comes in
                // through merge or read.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** The app's cache folder on external storage, which the app may use without a permission. */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev375438.app350786/cache/audio").getAbsolutePath();
    }

    /**
     * The URI without its scheme, each character that is unsafe in a file name replaced by '_', so
     * one URI always gives the same name: "http://host:80/a/b.mp3" gives "host_80_a_b.mp3".
     */
    public static String createCacheFilename(String key) {
        int p = key.indexOf("://");
        String name = (p >= 0) ? key.substring(p + 3) : key;
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Where a URI's download lands: the cache folder and the URI's cache file name. */
    public static File getCacheFile(String uri) {
        return new File(getDirectory(), createCacheFilename(uri));
    }

    /**
     * Only entries marked cached that have a file name lose a file. Missing files are skipped
     * without telling the listener.
     */
    private void evict(String key, CacheItem item) {
        if (item.cached && item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean ok = file.delete();
                if (deleteListener != null)
                    deleteListener.onDeleteResult(key, file.getPath(), ok);
            }
        }
    }

    /**
     * Every setter creates the entry if it was absent. The get also marks it as recently used.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The setters call this after leaving the lock, so the listener never runs while the map is
     * held. The field is read once, so a concurrent reset to null cannot slip between the check
     * and the call.
     */
    private void changed(String key, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * An absent key gives CacheItem.empty(), not null, and creates no entry.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /** The full path of the key's file, or "" when it has no file name. */
    public String getFilePath(String key) {
        String fileName = getFileName(key);
        return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        changed(key, status);
    }

    /**
     * Reports the entry's current status, which this call leaves unchanged.
     */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.cached = downloaded;
            status = item.status;
        }
        changed(key, status);
    }

    public void setProgress(String key, int progress) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            status = item.status;
        }
        changed(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        changed(key, status);
    }

    public void setCacheFilename(String key, String fileName) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.fileName = fileName;
            status = item.status;
        }
        changed(key, status);
    }

    /** Takes in the other map's entries; they replace entries under the same key. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** Writes one line per entry: key, file name, cached, status and progress, tab-separated. */
    public synchronized void write(OutputStream out) throws IOException {
        // The stream is flushed but not closed; the caller owns it.
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        // Access order runs from least to most recently used, and read inserts lines in file
        // order, so that order comes back.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.cached + "\t"
                    + item.status.name() + "\t" + item.progress + "\n");
        }
        writer.flush();
    }

    /** Reads what write wrote. */
    public static AudioCacheMap read(InputStream in, int maxSize) throws IOException {
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // A limit of -1 keeps trailing empty fields, so an entry with an empty last field
            // still gives 5.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5)
                throw new IOException("Bad cache entry: " + line);
            CacheItem item = new CacheItem();
            item.fileName = fields[1];
            // Anything but "true" in any case gives false, so this field never fails.
            item.cached = Boolean.parseBoolean(fields[2]);
            try {
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache entry: " + line, e);
            }
            // More lines than maxSize evict the earliest ones read, as any put does.
            map.items.put(fields[0], item);
        }
        return map;
    }
}
