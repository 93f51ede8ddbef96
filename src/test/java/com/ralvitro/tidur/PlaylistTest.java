/*
 * Unit-tests the Playlist model under Robolectric. It covers next and previous at the ends under
 * each repeat mode, and the shuffled play order set against the items' fixed positions. It also
 * covers the JSON storage round trip and a corrupt file, indexes out of range, and expanding
 * remote entries from a local test server. Most lists are built by PlaylistExpander from parallel
 * arrays of asset names, so item i has uri ti.wav and title Track i.
 */
package com.ralvitro.tidur;

import static com.ralvitro.tidur.Playlist.AdvanceReason.AUTOMATIC;
import static com.ralvitro.tidur.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The playlist model's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size, Playlist.RepeatMode repeat) {
        return playlist(size, repeat, Playlist.ShuffleMode.SEQUENTIAL);
    }

    private static Playlist playlist(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        // Titles are also passed as descriptions. The test that reads the list back expects the
        // folder to be Screen, the part of this name before the slash.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Screen/list", "List");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.expand(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        // With OFF, previous at 0 stays at 0, and neither kind of next moves past the last item.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        assertFalse(off.next(MANUAL));
        assertFalse(off.next(AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes to 0.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.previous();
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        // ONE_TRACK repeats the item only on an AUTOMATIC advance. MANUAL nexts move on and wrap
        // (1 to 2 to 0), and previous from 0 goes to 2.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(MANUAL));
        assertTrue(one.next(MANUAL));
        assertEquals(0, one.getCurrentIndex());
        one.previous();
        assertEquals(2, one.getCurrentIndex());

        // An empty list has no current item, reported as -1, and next fails.
        Playlist empty = playlist(0, Playlist.RepeatMode.ALL_TRACKS);
        assertFalse(empty.next(MANUAL));
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryOtherItemOnceAndLeavesTheItemsInPlace() {
        // Built in SHUFFLE mode: a shuffled play order; the picked item starts it.
        Playlist list = playlist(20, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        Playlist original = playlist(20, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(7);
        original.setCurrentIndex(7);

        // In shuffle mode, setting the index keeps index 7 and leaves items and uris unchanged.
        // Only the play order differs, so isSameAs holds while hasSameOrder and isEqualTo do not.
        assertEquals(7, list.getCurrentIndex());
        assertEquals(uris(original), uris(list));
        assertTrue(list.isSameAs(original));
        assertFalse(list.hasSameOrder(original));
        assertFalse(list.isEqualTo(original));
        // Nineteen MANUAL nexts from item 7 visit each of the other 19 items exactly once, never 7
        // itself, and not in ascending order.
        List<Integer> order = playOrder(list, 19);
        assertEquals(19, new HashSet<>(order).size());
        assertFalse(order.contains(7));
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        assertNotEquals(sorted, order);
        list.previous();
        // previous steps back one place in the play order, from the 19th item played (position 18)
        // to the 18th (position 17).
        assertEquals((int) order.get(17), list.getCurrentIndex());

        // Picking a new current item starts a new play order that again covers the other 19.
        list.setCurrentIndex(3);
        assertEquals(19, new HashSet<>(playOrder(list, 19)).size());
        // Shuffle off follows the items' order again.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(3);
        assertTrue(list.next(MANUAL));
        assertEquals(4, list.getCurrentIndex());

        // shuffle() starts a new order at the current item; with ALL_TRACKS a wrap past its end
        // starts another.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffle();
        // With ALL_TRACKS the 20th next still succeeds, wrapping to begin a second order, which is
        // compared with the first.
        List<Integer> first = playOrder(list, 19);
        assertTrue(list.next(AUTOMATIC));
        assertNotEquals(first, playOrder(list, 19));
    }

    /** The indexes that count MANUAL nexts play; with repeat OFF the next one fails. */
    private static List<Integer> playOrder(Playlist list, int count) {
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            assertTrue(list.next(MANUAL));
            played.add(list.getCurrentIndex());
        }
        // The exhausted check runs only with OFF, because under the other modes a MANUAL next
        // wraps and succeeds.
        if (list.repeatMode == Playlist.RepeatMode.OFF) {
            assertFalse(list.next(MANUAL));
        }
        return played;
    }

    private static List<String> uris(Playlist list) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            uris.add(list.getUri(i));
        }
        return uris;
    }

    @Test
    public void jsonRoundTripAndCorruptFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist list = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        list.setCurrentIndex(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.creator = "me";
        list.getItem(1).artist = "Band";
        // Non-default fields are set before saving, so the round trip proves that each one is
        // written and read back.
        new Playlist.PlaylistStorage(list).save(app, "round.json");

        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.open(app, "round.json");
        Playlist read = storage.readPlaylist(app);

        // Read in SHUFFLE mode: the items in place, a play order starting at the current one.
        assertEquals(uris(list), uris(read));
        assertEquals(2, read.getCurrentIndex());
        assertFalse(read.hasSameOrder(list));
        assertEquals("Screen", read.folder);
        assertEquals("me", read.creator);
        assertEquals("Band", read.getItem(1).artist);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        // lastModified reflects the save just made, within 60,000 ms of the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - storage.lastModified) < 60000);

        FileOutputStream out = app.openFileOutput("round.json", Context.MODE_PRIVATE);
        // Truncated JSON makes open mark the storage failed, and readPlaylist then returns null
        // instead of throwing.
        out.write("{\"items\": oops".getBytes("UTF-8"));
        out.close();
        storage = new Playlist.PlaylistStorage();
        storage.open(app, "round.json");
        assertTrue(storage.isFailed());
        assertNull(storage.readPlaylist(app));
    }

    @Test
    public void badIndex() {
        Playlist list = playlist(2, Playlist.RepeatMode.OFF);
        // Out-of-range indexes return null instead of throwing. Setting one leaves no current
        // item, reported as -1.
        assertNull(list.getItem(-1));
        assertNull(list.getItem(2));
        assertNull(list.getUri(5));
        assertFalse(list.isValidIndex(2));
        list.setCurrentIndex(9);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        assertFalse(list.isCurrent(-1));
        assertEquals(-1, list.indexOf("nope.wav"));
        // Neither an unknown uri nor the empty item is found. areSame counts two nulls as the
        // same, and an item against null as different.
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(list.getItem(0), null));
    }

    @Test
    public void unfetchableEntryLeavesTheRestAndPlsExpands() throws Exception {
        // Port 0 lets the system pick a free port, since this test takes its urls from the server,
        // not from the screens' arrays.
        StreamServer server = StreamServer.start(0);
        try {
            Playlist list = new Playlist.PlaylistExpander("S/p", "p").expand(
                    new String[]{"a.wav", server.url("/gone.m3u"), server.url("/playlist.pls")},
                    new String[]{"A", "Gone", "Radio"}, new String[]{"", "", ""},
                    new String[]{"asset", "remote", "remote"}).build();

            // The entry that cannot be fetched does not drop the rest: three items remain, with
            // the asset unchanged, the gone.m3u entry kept as a live item, and the pls entry
            // taking the served track's title and becoming downloadable.
            assertEquals(3, list.size());
            assertEquals("a.wav", list.getUri(0));
            assertTrue(list.getItem(1).source.isLive());
            assertEquals("Tone", list.getItem(2).title);
            assertTrue(list.getItem(2).isDownloadable());
            // Also true when read from Audio304207's type and file arrays.
            assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                    R.array.Audio304207_track_types, R.array.Audio304207_track_files));
        } finally {
            server.stop();
        }
    }
}
