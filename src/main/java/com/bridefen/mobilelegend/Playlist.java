package com.bridefen.mobilelegend;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a cursor (the current track) and the shuffle and repeat modes that move it.
 */
public class Playlist {
    public String name;
    public String id;
    public String title;
    public String assetsFolder;
    public String sourceClass;
    public String language;
    public String category;
    public int version;
    public Builder.Source source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in the order they play in SHUFFLE mode; null until shuffle() runs.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /**
     * Who moves the cursor: the user (MANUAL) or the end of a track (AUTOMATIC).
     */
    public enum Advance { MANUAL, AUTOMATIC }

    private Playlist() {
    }

    /**
     * The playlist that the store read.
     */
    public Playlist(PlaylistStore store, Context context) {
        final Playlist READ = store.playlist;
        name = READ.name;
        id = READ.id;
        title = READ.title;
        assetsFolder = READ.assetsFolder;
        sourceClass = READ.sourceClass;
        language = READ.language;
        category = READ.category;
        version = READ.version;
        source = READ.source;
        shuffleMode = READ.shuffleMode;
        repeatMode = READ.repeatMode;
        updateMode = READ.updateMode;
        items = READ.items;
        shuffleOrder = READ.shuffleOrder;
        currentIndex = READ.currentIndex;
    }

    /**
     * Whether the app's track types hold a remote playlist file, which the manager must expand.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio498746_track_types)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Readies the field-by-field comparison of two playlists. Items and orders compare by value
     * (AudioItem.equals, List.equals), so there is nothing to prepare.
     */
    public static void prepareCompare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * The item at the index, or null when the index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        final AudioItem ITEM = getItem(index);
        return (ITEM != null) ? ITEM.url : null;
    }

    /**
     * The current track's index; -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves the cursor to the next track, in shuffleOrder in SHUFFLE mode. A MANUAL advance wraps
     * past the last track. An AUTOMATIC one keeps the track with ONE_TRACK, wraps with ALL_TRACKS
     * and, with OFF, stops after the last track: it returns false and leaves the cursor.
     *
     * @return true when the cursor points at a track to play.
     */
    public boolean next(Advance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if ((advance == Advance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int position = getPosition() + 1;
        if (position >= items.size()) {
            if ((advance == Advance.AUTOMATIC) && (repeatMode == RepeatMode.OFF)) {
                return false;
            }
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Moves the cursor one track back, in shuffleOrder in SHUFFLE mode, wrapping to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final int POSITION = getPosition();
        currentIndex = getIndexAt((POSITION <= 0) ? items.size() - 1 : POSITION - 1);
        return true;
    }

    /**
     * Makes a new shuffleOrder.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Whether the other is the same playlist, maybe another version of it; false for null.
     */
    public boolean matches(Playlist other) {
        return (other == this) || ((other != null) && (id != null) && id.equals(other.id));
    }

    /**
     * The current track's place in the play order; -1 when there is none.
     */
    private int getPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(currentIndex) ? currentIndex : -1;
        }
        if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
            shuffle();
        }
        return shuffleOrder.indexOf(currentIndex);
    }

    private int getIndexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    /**
     * Makes playlists. The id is the name.
     */
    public static class Builder {
        public String name;
        public String title;
        public String className;
        public String language;
        public String category;
        public int version;
        public Source source;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /**
         * Where the tracks came from.
         */
        public enum Source { RESOURCES }

        /**
         * @param context The screen that shows the playlist; its title becomes the playlist's title.
         */
        public Builder(Context context) {
            if (context instanceof Activity) {
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        /**
         * Adds one item per file, from the parallel track arrays.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
        }

        public Playlist build() {
            final Playlist PLAYLIST = new Playlist();
            PLAYLIST.name = name;
            PLAYLIST.id = name;
            PLAYLIST.title = title;
            PLAYLIST.sourceClass = className;
            PLAYLIST.language = language;
            PLAYLIST.category = category;
            PLAYLIST.version = version;
            PLAYLIST.source = source;
            PLAYLIST.updateMode = updateMode;
            PLAYLIST.shuffleMode = shuffleMode;
            PLAYLIST.repeatMode = repeatMode;
            PLAYLIST.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                PLAYLIST.shuffle();
            }
            return PLAYLIST;
        }
    }

    /**
     * Writes a playlist as JSON text and reads it back from the app's files.
     */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Writes the playlist and the time of saving.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                final JSONObject JSON = new JSONObject();
                JSON.put("timestamp", timestamp);
                JSON.put("name", playlist.name);
                JSON.put("id", playlist.id);
                JSON.put("title", playlist.title);
                JSON.put("assetsFolder", playlist.assetsFolder);
                JSON.put("sourceClass", playlist.sourceClass);
                JSON.put("language", playlist.language);
                JSON.put("category", playlist.category);
                JSON.put("version", playlist.version);
                JSON.put("source", nameOf(playlist.source));
                JSON.put("shuffleMode", nameOf(playlist.shuffleMode));
                JSON.put("repeatMode", nameOf(playlist.repeatMode));
                JSON.put("updateMode", nameOf(playlist.updateMode));
                JSON.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    JSON.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                final JSONArray ITEMS = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject ITEM = new JSONObject();
                    ITEM.put("url", item.url);
                    ITEM.put("title", item.title);
                    ITEM.put("description", item.description);
                    ITEM.put("artist", item.artist);
                    ITEM.put("album", item.album);
                    ITEM.put("year", item.year);
                    ITEM.put("type", nameOf(item.type));
                    ITEMS.put(ITEM);
                }
                JSON.put("items", ITEMS);
                out.write(JSON.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads a playlist file from the app's files and sets timestamp. Stops without reading
         * when cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file can't be read as a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            try {
                final String TEXT;
                final InputStream IN = context.openFileInput(fileName);
                try {
                    TEXT = readText(IN);
                } finally {
                    IN.close();
                }
                if (isCancelled()) {
                    return;
                }
                final JSONObject JSON = new JSONObject(TEXT);
                final Playlist READ = new Playlist();
                READ.name = JSON.optString("name", null);
                READ.id = JSON.optString("id", null);
                READ.title = JSON.optString("title", null);
                READ.assetsFolder = JSON.optString("assetsFolder", null);
                READ.sourceClass = JSON.optString("sourceClass", null);
                READ.language = JSON.optString("language", null);
                READ.category = JSON.optString("category", null);
                READ.version = JSON.optInt("version");
                READ.source = JSON.has("source") ? Builder.Source.valueOf(JSON.getString("source")) : null;
                READ.shuffleMode = ShuffleMode.valueOf(JSON.getString("shuffleMode"));
                READ.repeatMode = RepeatMode.valueOf(JSON.getString("repeatMode"));
                READ.updateMode = UpdateMode.valueOf(JSON.getString("updateMode"));
                READ.currentIndex = JSON.getInt("currentIndex");
                final JSONArray ORDER = JSON.optJSONArray("shuffleOrder");
                if (ORDER != null) {
                    READ.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < ORDER.length(); i++) {
                        READ.shuffleOrder.add(ORDER.getInt(i));
                    }
                }
                final JSONArray ITEMS = JSON.getJSONArray("items");
                for (int i = 0; i < ITEMS.length(); i++) {
                    final JSONObject ITEM = ITEMS.getJSONObject(i);
                    final AudioItem AUDIO_ITEM = new AudioItem(ITEM.optString("url", null),
                            ITEM.optString("title", null), ITEM.optString("description", null),
                            AudioItem.Type.valueOf(ITEM.getString("type")));
                    AUDIO_ITEM.artist = ITEM.optString("artist", null);
                    AUDIO_ITEM.album = ITEM.optString("album", null);
                    AUDIO_ITEM.year = ITEM.optString("year", null);
                    READ.items.add(AUDIO_ITEM);
                }
                timestamp = JSON.getLong("timestamp");
                playlist = READ;
                if (!isCancelled()) {
                    state = StoreState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        private static String nameOf(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each remote playlist file (.m3u or .pls)
     * by the tracks that it lists.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

        public final String id;
        public final String title;
        public Builder.Source source;
        public String language;
        public String category;
        public int version;
        public volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Makes a builder with one item per entry; a "playlist" entry is fetched over HTTP and
         * replaced by its tracks (none when it can't be fetched). Stops at the next entry or line
         * once cancelled.
         */
        public Builder expand(String[] files, String[] names, String[] descriptions, String[] types) {
            final Builder BUILDER = new Builder(null);
            BUILDER.name = id;
            BUILDER.title = title;
            BUILDER.source = source;
            BUILDER.language = language;
            BUILDER.category = category;
            BUILDER.version = version;
            if (isCancelled()) {
                return BUILDER;
            }
            state = ExpanderState.RUNNING;
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                final AudioItem.Type TYPE = AudioItem.Type.parse(types[i]);
                if (TYPE != AudioItem.Type.PLAYLIST) {
                    BUILDER.items.add(new AudioItem(files[i], names[i], descriptions[i], TYPE));
                    continue;
                }
                try {
                    fetch(files[i], names[i], descriptions[i], BUILDER.items);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return BUILDER;
        }

        /**
         * Adds the tracks that a remote .m3u or .pls file lists. A listed length of -1 marks a live
         * stream; the other tracks are files. A track without a listed title takes the entry's name.
         */
        private void fetch(String url, String name, String description, ArrayList<AudioItem> out)
                throws IOException {
            final URL BASE = new URL(url);
            final boolean PLS = BASE.getPath().toLowerCase(Locale.US).endsWith(".pls");
            final HttpURLConnection CONNECTION = (HttpURLConnection) BASE.openConnection();
            try {
                final BufferedReader READER = new BufferedReader(
                        new InputStreamReader(CONNECTION.getInputStream(), "UTF-8"));
                String trackTitle = null;
                boolean live = false;
                final ArrayList<String[]> PLS_ENTRIES = new ArrayList<>();
                String line;
                while (((line = READER.readLine()) != null) && !isCancelled()) {
                    line = line.trim();
                    if (PLS) {
                        // FileN=, TitleN= and LengthN= lines, N counting from 1
                        final Matcher PLS_LINE = PLS_ENTRY.matcher(line);
                        if (PLS_LINE.matches()) {
                            final int N = Integer.parseInt(PLS_LINE.group(2));
                            while (PLS_ENTRIES.size() < N) {
                                PLS_ENTRIES.add(new String[3]);
                            }
                            PLS_ENTRIES.get(N - 1)["ftl".indexOf(PLS_LINE.group(1).toLowerCase(Locale.US).charAt(0))]
                                    = PLS_LINE.group(3).trim();
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        final int COMMA = line.indexOf(',');
                        live = line.substring(8, (COMMA >= 0) ? COMMA : line.length()).trim().startsWith("-");
                        trackTitle = (COMMA >= 0) ? line.substring(COMMA + 1).trim() : null;
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        out.add(makeItem(new URL(BASE, line).toString(), trackTitle, live, name, description));
                        trackTitle = null;
                        live = false;
                    }
                }
                for (String[] entry : PLS_ENTRIES) {
                    if ((entry[0] != null) && !isCancelled()) {
                        out.add(makeItem(new URL(BASE, entry[0]).toString(), entry[1],
                                (entry[2] != null) && entry[2].startsWith("-"), name, description));
                    }
                }
                READER.close();
            } finally {
                CONNECTION.disconnect();
            }
        }

        private static AudioItem makeItem(String url, String trackTitle, boolean live, String name,
                                          String description) {
            return new AudioItem(url, ((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : name,
                    description, live ? AudioItem.Type.STREAM : AudioItem.Type.FILE);
        }
    }

    private static String readText(InputStream in) throws IOException {
        final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
        final byte[] BUFFER = new byte[8192];
        int count;
        while ((count = in.read(BUFFER)) != -1) {
            OUT.write(BUFFER, 0, count);
        }
        return OUT.toString("UTF-8");
    }
}
