/*
 * Holds a fixed list of tracks and a cursor on it. Under SHUFFLE a permutation maps play positions
 * to item indices, so next and previous walk that permutation rather than the list itself.
 * PlaylistBuilder gathers tracks from parallel string arrays and expands remote .pls or .m3u lists
 * into stream tracks over HTTP. PlaylistLoader saves the fields, modes, cursor and tracks as JSON
 * and rebuilds a playlist through a builder, so read() must come before toPlaylist(). Volatile
 * flags on both helpers let another thread watch their progress or cancel them.
 */
package cm.stRock;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the play order for shuffle, and the repeat and
 * shuffle modes the player follows.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum FileMode { AUTOMATIC }

    /**
     * MANUAL is a user's next or previous; COMPLETED is the end of a track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public final String id;
    public final String name;
    public final String description;
    public final String image;
    public final String author;
    public final String genre;
    public final String assetFolder;
    public final String sourceId;
    public final FileMode fileMode;
    public RepeatMode repeatMode;
    /**
     * Changing this to SHUFFLE later does not reshuffle; order keeps its last arrangement until
     * shuffle() is called.
     */
    public ShuffleMode shuffleMode;
    /**
     * Set by callers and read by the adapter to decide on a bold title; nothing in Playlist
     * changes it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * A copy of the builder's list, so tracks the builder adds later do not reach a built
     * playlist.
     */
    private final List<AudioItem> items;
    /**
     * The play order under SHUFFLE: positions in it hold item indices.
     */
    private final int[] order;
    /**
     * Item index, not play position; -1 when there are no items.
     */
    private int currentIndex;

    Playlist(PlaylistBuilder builder, int currentIndex) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        image = builder.image;
        author = builder.author;
        genre = builder.genre;
        assetFolder = builder.assetFolder;
        sourceId = builder.sourceId;
        fileMode = builder.fileMode;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        items = new ArrayList<>(builder.items);
        // order starts as the identity, for example [0,1,2] for three items, and is shuffled only
        // when the mode starts as SHUFFLE.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
        // A start index out of range falls back to 0, or to -1 when there are no items; index 5 on
        // three tracks becomes 0.
        this.currentIndex = isValidIndex(currentIndex) ? currentIndex : (items.isEmpty() ? -1 : 0);
    }

    /**
     * True when the track types array holds a remote playlist, which only an expansion can turn
     * into tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        // Returns at the first PLAYLIST type found; an empty array gives false.
        for (String type : context.getResources().getStringArray(trackTypesRes)) {
            if (AudioItem.TrackType.from(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists hold no state that must settle before two of them are compared.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check is done here; getItem and getCurrentItem return null for any index out of
        // range.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps a cursor of -1, the empty-list state, from matching a query for -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with isSameItem and returns the first match, so with duplicates the
            // earliest one wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null uri never match, and neither does a null query.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two playlists are the same playlist when they carry the same id, whatever their tracks.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean matches(Object other) {
        // Identity only: a second playlist with equal fields does not match.
        return this == other;
    }

    public boolean sharesOrderWith(Playlist other) {
        // Compares the permutations element by element, so two unshuffled playlists of the same
        // size always share order.
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    public void shuffle() {
        // Shuffles the values 0..n-1 and writes them back into order in place, so order stays a
        // permutation. currentIndex is left alone, so the current track stays current but sits at
        // a new position.
        final List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < order.length; i++) {
            positions.add(i);
        }
        Collections.shuffle(positions);
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    private int itemAt(int position) {
        // Under SHUFFLE, with order [2,0,1], position 0 plays item 2; otherwise position and index
        // are the same.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * The inverse of itemAt, found by a linear search: with order [2,0,1], item 0 is at position
     * 1.
     */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. At the end of a track ONE_TRACK stays on it;
     * past the last track ALL_TRACKS wraps, and otherwise nothing moves and false is returned.
     */
    public boolean moveNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A completed track under ONE_TRACK keeps the cursor and returns true so the same track
        // plays again; a MANUAL advance moves as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no valid cursor, play starts at position 0. Otherwise it is one past the current
        // position: order [2,0,1] with current item 0 gives position 2, which is item 1.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first, ALL_TRACKS wraps to the
     * last, and otherwise nothing moves and false is returned.
     */
    public boolean movePrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // An invalid cursor gives position 0, so this moves to the first track of the play order,
        // not the last.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last play position, which under SHUFFLE is order[size-1] and not the
            // last item.
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /**
     * Collects metadata and tracks for one Playlist; the volatile flags let another thread watch
     * addTracks and ask it to stop.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String description;
        public String image;
        public String author;
        public String genre;
        public String sourceId;
        /**
         * toPlaylist replaces this default with the saved value, which is null when the key is
         * absent.
         */
        public String assetFolder = "audio";
        public FileMode fileMode = FileMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * started is true for the whole of an addTracks call; running is true only while a remote
         * list is being fetched.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Never cleared once set, so it stops later addTracks calls too.
         */
        private boolean fetchFailed;

        /**
         * Leaves id null, so a playlist built this way never counts as the same playlist as
         * another.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // The four arrays are matched by position, and the files array decides how many tracks
            // there are.
            return addTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /**
         * Adds one track per location; a remote playlist is fetched and the streams it lists take
         * its place. A cancel stops the additions; so does a playlist that can't be fetched, and
         * build() then gives no playlist.
         */
        public PlaylistBuilder addTracks(String[] locations, String[] titles, String[] descriptions, String[] types) {
            started = true;
            for (int i = 0; i < locations.length && !cancelled && !fetchFailed; i++) {
                // Shorter arrays are padded: a missing title or description becomes "", and a
                // missing type goes to TrackType.from as null.
                final String title = i < titles.length ? titles[i] : "";
                final String description = i < descriptions.length ? descriptions[i] : "";
                final AudioItem.TrackType type = AudioItem.TrackType.from(i < types.length ? types[i] : null);

                if (type == AudioItem.TrackType.PLAYLIST) {
                    running = true;
                    try {
                        for (String[] entry : fetchPlaylist(locations[i])) {
                            // A fetched stream keeps its own title when the list gave one,
                            // otherwise it takes this entry's title, and it shares this entry's
                            // description.
                            items.add(new AudioItem(entry[0], entry[1] != null ? entry[1] : title, description,
                                    AudioItem.TrackType.STREAM));
                        }
                    }
                    catch (IOException e) {
                        // A failed fetch adds none of its streams, and the loop test ends the
                        // additions; tracks added earlier stay, but build() then returns null.
                        e.printStackTrace();
                        fetchFailed = true;
                    }
                    finally {
                        running = false;
                    }
                }
                else {
                    items.add(new AudioItem(locations[i], title, description, type));
                }
            }
            // Reset even after a cancel, so isStarted reports only a call that is still running.
            started = false;
            return this;
        }

        /**
         * Reads a .pls or .m3u list: each entry is its uri and its title, or null for none.
         */
        private List<String[]> fetchPlaylist(String location) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            final List<String[]> entries = new ArrayList<>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
                }
                // The body is read as UTF-8 whatever charset the server names.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                final List<String> titles = new ArrayList<>();
                String extinfTitle = null;
                // A cancel ends the reading, and the entries read so far are still returned and
                // added.
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    final int equals = line.indexOf('=');
                    // A .pls FileN line adds an entry with no title yet; the TitleN lines are
                    // gathered apart and paired afterwards.
                    if (line.matches("(?i)File\\d+=.*")) {
                        entries.add(new String[] { line.substring(equals + 1).trim(), null });
                    }
                    else if (line.matches("(?i)Title\\d+=.*")) {
                        titles.add(line.substring(equals + 1).trim());
                    }
                    else if (line.startsWith("#EXTINF:")) {
                        // Keeps the text after the first comma as the title for the next plain
                        // line; an #EXTINF with no comma clears it.
                        extinfTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && equals < 0) {
                        entries.add(new String[] { line, extinfTitle });
                        extinfTitle = null;
                    }
                }
                // Titles pair with entries by the order they appear, not by the number in the key,
                // so the second Title line names the second entry. A title already set from
                // #EXTINF wins, and an empty Title leaves null.
                for (int i = 0; i < entries.size() && i < titles.size(); i++) {
                    if (entries.get(i)[1] == null && titles.get(i).length() > 0) {
                        entries.get(i)[1] = titles.get(i);
                    }
                }
            }
            finally {
                connection.disconnect();
            }
            return entries;
        }

        public void cancel() {
            // The loops see this at their next check, so a read already blocked on the network
            // finishes first.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public Playlist build() {
            // The built playlist always starts at index 0, and any failed fetch gives null even
            // when other tracks were added.
            return fetchFailed ? null : new Playlist(this, 0);
        }
    }

    /**
     * Reads and writes a playlist as JSON, with the time it was saved, in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED to stop read(); nothing in the loader sets
         * CANCELLED itself.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * The save time in milliseconds since the epoch; only read() sets it.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Filled only by a read() that succeeds, and toPlaylist parses from it.
         */
        private JSONObject json;

        /**
         * write() takes everything from playlist, so only a loader given a playlist can save.
         */
        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException; one that is not a saved playlist throws
         * IOException.
         */
        public void read(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // Cancellation is checked between buffer reads; on a cancel, read returns without
                // parsing, keeps state CANCELLED and leaves json as it was.
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // The whole file is parsed at once; a missing timestamp throws JSONException and
                // is reported as not a saved playlist.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            catch (IOException e) {
                // A CANCELLED state survives an I/O error, so the caller can tell a cancel apart
                // from a failure.
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FAILED;
                }
                throw e;
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // The id is required; optional strings come back null when absent, so missing
                // fields stay null in the rebuilt playlist.
                final PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("name", null));
                builder.description = json.optString("description", null);
                builder.image = json.optString("image", null);
                builder.author = json.optString("author", null);
                builder.genre = json.optString("genre", null);
                builder.sourceId = json.optString("sourceId", null);
                builder.assetFolder = json.optString("assetFolder", null);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which is also
                // reported as not a saved playlist.
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                final JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // TrackType.from receives the value string that write() stores from
                    // trackType.value.
                    final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.from(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                // The saved cursor goes through the constructor's range check. Shuffle order is
                // not saved, so a SHUFFLE playlist gets a new random order on reload.
                return new Playlist(builder, json.optInt("currentIndex", 0));
            }
            catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONObject saved = new JSONObject();
                // The save time, which read() later restores into timestamp.
                saved.put("timestamp", System.currentTimeMillis());
                saved.put("id", playlist.id);
                // putOpt leaves out null values, and toPlaylist's optString then gives null for
                // the missing keys.
                saved.putOpt("name", playlist.name);
                saved.putOpt("description", playlist.description);
                saved.putOpt("image", playlist.image);
                saved.putOpt("author", playlist.author);
                saved.putOpt("genre", playlist.genre);
                saved.putOpt("sourceId", playlist.sourceId);
                saved.putOpt("assetFolder", playlist.assetFolder);
                saved.put("repeatMode", playlist.repeatMode.name());
                saved.put("shuffleMode", playlist.shuffleMode.name());
                // Saved as an item index, so it still names the same track after the order is
                // reshuffled.
                saved.put("currentIndex", playlist.currentIndex);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.putOpt("title", item.title);
                    track.putOpt("description", item.description);
                    track.put("type", item.trackType.value);
                    track.putOpt("artist", item.artist);
                    track.putOpt("album", item.album);
                    track.putOpt("year", item.year);
                    tracks.put(track);
                }
                saved.put("items", tracks);
                out.write(saved.toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to save the playlist", e);
            }
        }
    }
}
