/*
 * Models a screen's tracks in three parts. Playlist keeps the items, the current index and a
 * separate play order used in SHUFFLE mode. PlaylistExpander turns a screen's string arrays into
 * items, downloading remote .m3u and .pls lists and splitting them into tracks, and build() makes
 * the Playlist. PlaylistStorage writes a Playlist to a private JSON file and reads it back.
 * build() and the JSON reader both set the current index first and only then fill the play order
 * with startOrder(), which must run once on a fresh list.
 */
package com.ralvitro.tidur;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its current index and play modes. Asset items are opened from
 * the app's assets at {@code folder + "/" + uri} (folder is the part of the id before its last
 * '/', e.g. "Audio304108" for "Audio304108/playlist_…").
 *
 * <p>Advancing ({@link #next}, {@link #previous}) follows {@link #repeatMode}: OFF stops at the
 * ends, ALL_TRACKS wraps around, ONE_TRACK replays the current track when it ends by itself
 * ({@link AdvanceReason#AUTOMATIC}) and wraps like ALL_TRACKS on a user skip
 * ({@link AdvanceReason#MANUAL}). The items keep their order, and indexes are places in it. In
 * SHUFFLE mode advancing follows a play order of the items' indexes that {@link #shuffle()} makes,
 * starting at the current item; picking an item puts it at the start of that order, and a wrap
 * past its end reshuffles it. In SEQUENTIAL mode advancing follows the items' order.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** AUTOMATIC: remote playlist entries (.m3u, .pls) are fetched and expanded into their tracks. */
    public enum ExpandMode {AUTOMATIC}

    /** MANUAL: the user skips; AUTOMATIC: the current track ended and playback moves on. */
    public enum AdvanceReason {MANUAL, AUTOMATIC}

    /**
     * Used by isSameAs to tell lists from the same source; build() derives folder from it.
     */
    public String id;
    public String title;
    public String folder;
    public String activityClassName;
    public String description;
    public String publisher;
    public String creator;
    public String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Copy of the service's state, for the screens' row highlight and saved state. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Never reordered; shuffling only changes order, so indexes into items stay valid.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The play order in SHUFFLE mode: the items' indexes. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Always -1 or a valid index into items: setCurrentIndex checks it, and next and previous take
     * it from a valid place in the play order.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Static hook the screens call before comparing playlists; does nothing. */
    static void prepareComparison() {
    }

    /** Whether a screen's arrays hold an expandable entry: a remote .m3u or .pls playlist. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Pairs types and files by index and stops at the shorter array; the first expandable pair
        // ends the search.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isExpandableEntry(AudioItem.Source.fromType(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExpandableEntry(AudioItem.Source source, String file) {
        String path = file.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return source.isRemote() && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri at index, or null when the index is out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.matches, not identity, and gives the first match in list
            // order.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when there is no current item. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current item (-1). In SHUFFLE mode the item moves to the
     * start of the play order, so that every other item follows it.
     */
    public void setCurrentIndex(int index) {
        // With 3 items, index 5 gives -1; in SHUFFLE mode playFirst(-1) then changes nothing,
        // since -1 is never in the order.
        currentIndex = isValidIndex(index) ? index : -1;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            playFirst(currentIndex);
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 is excluded so that no row counts as current when there is no current item.
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the next track as the repeat and shuffle modes say. Returns false, leaving the
     * index as it was, when there is no next track (an empty list, or the end with RepeatMode.OFF).
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Works in play-order places: with order [2, 0, 1] in SHUFFLE mode and current item 0,
        // position 1 becomes 2 and the current item becomes 1.
        int position = position();
        // With no current item, advancing picks the first place, whatever the repeat mode.
        if (position == -1) {
            position = 0;
        } else if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC) {
            // The index is left as it is so the same track plays again.
            return true;
        } else if (position < items.size() - 1) {
            position++;
        } else if (repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            // At the last place with repeat on, a SHUFFLE list gets a new random order and starts
            // at its first place, while a SEQUENTIAL list goes back to item 0.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                Collections.shuffle(order);
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /** Moves to the previous track; at the first one it wraps to the last unless repeat is OFF. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Trace for 3 items in SEQUENTIAL mode: position 0 with ALL_TRACKS goes to 2; with OFF it
        // stays 0 and the current track is set again.
        int position = position();
        if (position > 0) {
            position--;
        } else if (position == -1) {
            position = 0;
        } else if (repeatMode != RepeatMode.OFF) {
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
    }

    /** Makes a new random play order that starts at the current item; the items stay in place. */
    public void shuffle() {
        // Shuffling order and then moving the current item to the front keeps it first; with no
        // current item the order stays fully random.
        Collections.shuffle(order);
        playFirst(currentIndex);
    }

    /** The current item's place in the play order (the items' order in SEQUENTIAL mode), or -1. */
    private int position() {
        // In SHUFFLE mode this is a linear search of order; -1 is never in it, so both modes give
        // -1 when there is no current item.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    /** The index of the item at that place in the play order. */
    private int itemAt(int position) {
        // After startOrder, order holds every index exactly once, so any place from 0 to size-1
        // maps to an item.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private void playFirst(int index) {
        // Integer.valueOf picks remove(Object), removing by value, not by position; an index not
        // in order, such as -1, leaves it unchanged.
        if (order.remove(Integer.valueOf(index))) {
            order.add(0, index);
        }
    }

    /** The play order of the items as read or built: their own order, or shuffled in SHUFFLE mode. */
    private void startOrder() {
        // Appends to order, so it must run once, on a playlist whose order is still empty.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // shuffle() then puts the current item, already set by the caller, at the front.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** The same list or a copy from the same source (same id); false for null. */
    public boolean isSameAs(Playlist other) {
        // Copies share only the id; two lists whose ids are both null are the same only when they
        // are one object.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** The identical list, or one from the same source with the same order and current index. */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // A different shuffle order makes two lists from the same source unequal, even with the
        // same current item.
        return isSameAs(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex;
    }

    /** Same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Each list is walked in its own play order, so the same items in different shuffle
            // orders do not match.
            if (!items.get(itemAt(i)).matches(other.items.get(other.itemAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from a screen's four string arrays. An expandable entry (a remote .m3u or
     * .pls URL) is fetched over HTTP and replaced by its tracks; an entry that cannot be fetched
     * is left out and the rest stay. {@link #cancel()} may be called from any thread.
     */
    public static class PlaylistExpander {

        /**
         * state goes from PENDING to RUNNING in expand and to DONE when it returns; cancelled is
         * kept apart, so a cancelled expander still reaches DONE.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        /** The playlist's id, e.g. "Audio304108/playlist_…". */
        public String name;
        public String title;
        public String activityClassName;
        public String description;
        public String publisher;
        public String creator;
        public String image;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        /**
         * The connection download() has open, kept so cancel() on another thread can disconnect it
         * and break a blocked read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = RUNNING;
            // Loops over files only, so titles, descriptions and types must be at least as long; a
            // cancel stops before the next entry and keeps the items added so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                if (expandMode == ExpandMode.AUTOMATIC && isExpandableEntry(source, files[i])) {
                    // A fetch error and a disconnect from cancel() both land in the catch, so the
                    // entry adds nothing.
                    try {
                        items.addAll(fetch(files[i], source, descriptions[i]));
                    } catch (IOException e) {
                        // Left out; the other entries stay.
                    }
                } else {
                    // Plain entries keep their own title; expanded ones take titles from the
                    // fetched list.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                }
            }
            state = DONE;
            return this;
        }

        public Playlist build() {
            // Uses the expander's items and settings as they stand, so it belongs after expand or
            // addTracks.
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.title = title;
            // e.g. "Audio304108/playlist_x" gives folder "Audio304108"; no slash, or one only at
            // position 0, gives null.
            int slash = name != null ? name.lastIndexOf('/') : -1;
            playlist.folder = slash > 0 ? name.substring(0, slash) : null;
            playlist.activityClassName = activityClassName;
            playlist.description = description;
            playlist.publisher = publisher;
            playlist.creator = creator;
            playlist.image = image;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            // Must come before startOrder: order is still empty here, so playFirst does nothing,
            // and startOrder's shuffle then moves item 0 to the front. An empty list gets -1.
            playlist.setCurrentIndex(0);
            playlist.startOrder();
            return playlist;
        }

        /** Created, not yet expanding. */
        public boolean isPending() {
            // A cancel before expand starts already makes it not pending.
            return state == PENDING && !cancelled;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // The flag is set before the connection is read, and download() stores the connection
            // before checking the flag, so a cancel during download() either finds the connection
            // to close or is seen by that check.
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        // Entries with a length of -1 (m3u #EXTINF, pls LengthN) are live streams; the others
        // are remote files, or take the playlist entry's own source when no length is given.
        private List<AudioItem> fetch(String url, AudioItem.Source source, String description)
                throws IOException {
            URL base = new URL(url);
            String text = download(base);
            List<AudioItem> found = new ArrayList<>();
            // The format is chosen by the URL path's extension: .pls is parsed as numbered keys,
            // anything else line by line as m3u.
            if (base.getPath().toLowerCase(Locale.US).endsWith(".pls")) {
                TreeMap<Integer, String[]> entries = new TreeMap<>();
                for (String line : text.split("\r?\n")) {
                    // Split at the first '=' only, so values keep any further '='.
                    String[] pair = line.trim().split("=", 2);
                    String key = pair[0].toLowerCase(Locale.US);
                    // Prefix match, e.g. "Title2=Foo" gives field 1; "NumberOfEntries=3" and
                    // "Version=2" match no prefix and are skipped, as is "[playlist]" for having
                    // no '='.
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1
                            : key.startsWith("length") ? 2 : -1;
                    if (pair.length < 2 || field < 0) {
                        continue;
                    }
                    try {
                        // The number is the key with its letters removed, so "file12" gives 12; a
                        // key with no digits throws and the line is ignored.
                        int n = Integer.parseInt(key.replaceAll("[a-z]", ""));
                        if (!entries.containsKey(n)) {
                            entries.put(n, new String[3]);
                        }
                        entries.get(n)[field] = pair[1].trim();
                    } catch (NumberFormatException e) {
                        // Not a numbered entry line.
                    }
                }
                // The TreeMap returns entries by number, not by file order; an entry without a
                // File line is dropped.
                for (String[] entry : entries.values()) {
                    if (entry[0] != null) {
                        found.add(entryItem(base, entry[0], entry[1], entry[2], source, description));
                    }
                }
            } else {
                String extTitle = null, extLength = null;
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // After the 8-character "#EXTINF:" tag, e.g. "#EXTINF:-1,Radio One" gives
                        // length "-1" and title "Radio One".
                        String[] info = line.substring(8).split(",", 2);
                        extLength = info[0].trim();
                        extTitle = info.length > 1 ? info[1].trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Other # lines are skipped; the EXTINF data applies only to the next
                        // location and is then cleared.
                        found.add(entryItem(base, line, extTitle, extLength, source, description));
                        extTitle = null;
                        extLength = null;
                    }
                }
            }
            return found;
        }

        private static AudioItem entryItem(URL base, String location, String title, String length,
                AudioItem.Source source, String description) throws IOException {
            String uri = new URL(base, location).toString();
            if (length != null) {
                // "-1" gives LIVE and "245" REMOTE; with no length the entry's own source stays. A
                // null or empty title falls back to the uri.
                source = length.startsWith("-") ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE;
            }
            return new AudioItem(uri, title != null && title.length() > 0 ? title : uri,
                    description, source);
        }

        private String download(URL url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            connection = conn;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                // Ten-second limits on connecting and on each wait for data, so a dead server ends
                // in an IOException rather than a hang.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                // Cleared before disconnecting so cancel() no longer reaches a finished
                // connection; runs on success, error and cancel alike.
                connection = null;
                conn.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files and opens and reads it back. The managers
     * cancel a load by setting {@link #state} to CANCELLED from the main thread.
     */
    public static class PlaylistStorage {

        public enum StorageState {CANCELLED, IDLE, LOADING, LOADED, FAILED, SAVING, SAVED}

        /**
         * volatile so a CANCELLED set from the main thread is seen by the reading loop in open().
         */
        public volatile StorageState state = StorageState.IDLE;
        /** The opened file's modification time, epoch ms. */
        public long lastModified;

        private Playlist playlist;
        /**
         * Set only once the file's text parses as JSON; readPlaylist returns null until then.
         */
        private JSONObject json;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file; a file that is no playlist JSON leaves the storage FAILED.
         *
         * @throws java.io.FileNotFoundException when the file is missing
         */
        public void open(Context context, String filename) throws IOException {
            state = StorageState.LOADING;
            // The same private file that openFileInput opens, taken for its modification time.
            File file = context.getFileStreamPath(filename);
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                // Checked after each 4096-byte read, so once cancelled the chunk just read is
                // dropped and reading stops.
                for (int n; (n = in.read(buffer)) != -1 && state != StorageState.CANCELLED; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Recorded even after a cancel, before the early return.
            lastModified = file.lastModified();
            if (state == StorageState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(out.toString("UTF-8"));
                playlist = fromJson(json);
                state = StorageState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                // JSONException covers unparsable text or a missing required key;
                // IllegalArgumentException an unknown shuffle, repeat or source name in valueOf.
                state = StorageState.FAILED;
            }
        }

        /** The playlist that {@link #open} read, or null. */
        public Playlist readPlaylist(Context context) {
            return json != null ? playlist : null;
        }

        public void save(Context context, String filename) throws IOException {
            state = StorageState.SAVING;
            String text;
            try {
                // The JSON is built in full before the file is opened, so a build failure leaves
                // the old file untouched.
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = StorageState.SAVED;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // org.json's put with a null value removes the key, so null fields are left out of the
            // file and read back as null through optString's fallback.
            JSONObject json = new JSONObject()
                    .put("id", playlist.id).put("title", playlist.title)
                    .put("folder", playlist.folder)
                    .put("activityClassName", playlist.activityClassName)
                    .put("description", playlist.description).put("publisher", playlist.publisher)
                    .put("creator", playlist.creator).put("image", playlist.image)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex);
            // Items are written in list order with their tags; the shuffle order itself is not
            // stored, only the current index.
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("source", item.source.name())
                        .put("artist", item.artist).put("album", item.album)
                        .put("year", item.year));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.description = json.optString("description", null);
            playlist.publisher = json.optString("publisher", null);
            playlist.creator = json.optString("creator", null);
            playlist.image = json.optString("image", null);
            // Unlike the optional text fields these are required: a missing one throws
            // JSONException, an unknown name IllegalArgumentException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // uri and source are required for each item; the others may be missing.
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                        o.optString("description", null),
                        AudioItem.Source.valueOf(o.getString("source")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                playlist.items.add(item);
            }
            // Checked by setCurrentIndex, so an out-of-range saved index gives -1; startOrder then
            // builds a fresh play order, random with the current item first in SHUFFLE mode.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            playlist.startOrder();
            return playlist;
        }
    }
}
