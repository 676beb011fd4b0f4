package com.bridefen.mobilelegend;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one CacheItem for each track URL. It is used from the main thread and from
 * worker threads, so the items live in a ConcurrentHashMap.
 */
public class AudioCacheMap {
    /**
     * Stands for "no cache open"
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeletionListener {
        void onDeleted(String key, String filePath, boolean deleted);
    }

    public AudioCacheController.AudioCacheStatusChangeListener statusListener;
    public DeletionListener deletionListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeletionListener deletionListener) {
        this.deletionListener = deletionListener;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The item of the given key, or an empty item that is not in the cache
     */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    /**
     * Sets the item's state and tells statusListener
     */
    public void setState(String key, CacheItem.State state) {
        obtainItem(key).state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    /**
     * Whether the item's downloaded file is marked as there
     */
    public boolean isDownloaded(String key) {
        return getItem(key).fileAvailable;
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtainItem(key).fileAvailable = downloaded;
    }

    public void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    public void setPlaybackPosition(String key, int position) {
        obtainItem(key).playbackPosition = position;
    }

    public void setFilename(String key, String filename) {
        obtainItem(key).fileName = filename;
    }

    /**
     * A file name for the download of the given URL: the last segment of its path, kept to safe
     * characters, after a hash of the whole URL so that two URLs ending alike don't share a file
     */
    public String makeFilename(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        String hash = Integer.toHexString(url.hashCode());
        if (name == null || name.length() <= 0)
            return hash;
        return hash + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The path of the item's downloaded file, or "" when it has no file name
     */
    public String getFilePath(String url) {
        String filename = getItem(url).fileName;
        if (filename == null || filename.length() <= 0)
            return "";
        return getDirectory() + File.separator + filename;
    }

    /**
     * The folder on external storage that downloads go to
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * Copies the other cache's items into this one; where both hold a key, the other's item wins
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem from = entry.getValue();
            CacheItem item = new CacheItem();
            item.state = from.state;
            item.fileName = from.fileName;
            item.fileAvailable = from.fileAvailable;
            item.progress = from.progress;
            item.playbackPosition = from.playbackPosition;
            items.put(entry.getKey(), item);
        }
    }

    /**
     * Writes the cache to a file in the app's files, in the format that load reads: the item
     * count, then for each item its key, state name, file name, downloaded flag, progress and
     * playback position.
     */
    void save(Context context, String filename) throws IOException {
        // A snapshot, so the count matches the entries even while other threads add items
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            stream.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                stream.writeUTF(entry.getKey());
                stream.writeUTF(item.state.name());
                stream.writeUTF(item.fileName != null ? item.fileName : "");
                stream.writeBoolean(item.fileAvailable);
                stream.writeInt(item.progress);
                stream.writeInt(item.playbackPosition);
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Reads a cache file written by save. The new cache has no listeners. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(null);
        DataInputStream stream = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                String key = stream.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.State.valueOf(stream.readUTF());
                item.fileName = stream.readUTF();
                item.fileAvailable = stream.readBoolean();
                item.progress = stream.readInt();
                item.playbackPosition = stream.readInt();
                cache.items.put(key, item);
            }
        } finally {
            stream.close();
        }
        return cache;
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem newItem = new CacheItem();
            item = items.putIfAbsent(key, newItem);
            if (item == null)
                item = newItem;
        }
        return item;
    }
}
