/*
 * Checks Playlist's cursor, lookups, repeat and shuffle stepping, AudioItem parceling and the
 * expandable check against resource arrays. Robolectric runs them so that Parcel and resources
 * work on the JVM. Each test builds its own playlist from the shared helper, so the tests share no
 * state.
 */
package cm.stRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three tracks under the name "p": two assets and one URL. The URL track sits at index 2.
     */
    private static Playlist three() {
        return PlaylistManagerTest.playlist("p", "a.wav", "b.wav", "http://localhost/c.mp3");
    }

    @Test
    public void currentIndexAndLookups() {
        final Playlist playlist = three();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertTrue(playlist.isCurrentIndex(2));
        assertEquals("http://localhost/c.mp3", playlist.getCurrentItem().uri);
        // Out-of-range indexes on both sides give null rather than throwing; 3 is one past the
        // last of three items.
        assertNull(playlist.getItem(3));
        assertNull(playlist.getItem(-1));
        assertFalse(playlist.isValidIndex(3));
        assertEquals(1, playlist.indexOf(new AudioItem("b.wav", "Title 1", "", AudioItem.TrackType.ASSET)));
        // The title counts in the match: the same uri with title "Other" is not found.
        assertEquals(-1, playlist.indexOf(new AudioItem("b.wav", "Other", "", AudioItem.TrackType.ASSET)));
        assertEquals(2, playlist.indexOfUri("http://localhost/c.mp3"));
        // A list with items starts at 0, but an empty one starts at -1.
        assertEquals(-1, new Playlist.PlaylistBuilder("empty", null).build().getCurrentIndex());

        // The name decides here: "p" with a different track counts as the same list, and "q"
        // sharing a track does not.
        assertTrue(playlist.isSamePlaylist(PlaylistManagerTest.playlist("p", "other.wav")));
        assertFalse(playlist.isSamePlaylist(PlaylistManagerTest.playlist("q", "a.wav")));
        assertFalse(playlist.isSamePlaylist(null));
    }

    @Test
    public void moveNextAndPreviousFollowTheRepeatMode() {
        final Playlist playlist = three();
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, a completed last track has nowhere to go, so the index stays at 2.
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // All-tracks repeat wraps both ways: 2 goes to 0, and back from 0 goes to 2.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.movePrevious());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // One-track repeat replays only on completion; a manual skip from 1 still advances to 2.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.movePrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsOrder() {
        final Playlist playlist = three();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        final Set<Integer> seen = new HashSet<>();
        // Starting before the first slot makes the first moveNext land on the first track of the
        // shuffled order.
        playlist.setCurrentIndex(-1);
        while (playlist.moveNext(Playlist.AdvanceReason.COMPLETED)) {
            // A track visited twice makes add return false, so the test fails as soon as the order
            // repeats or wraps.
            assertTrue(seen.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, seen.size());

        final Playlist other = three();
        assertFalse(playlist.sharesOrderWith(null));
        assertTrue(three().sharesOrderWith(other));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        final AudioItem item = new AudioItem("http://localhost/c.mp3", "Song", "About", AudioItem.TrackType.URL);
        item.artist = "Band";
        item.year = "1999";
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before the copy reads from the
        // start.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertNotSame(item, copy);
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Band", copy.artist);
        assertEquals("1999", copy.year);
        // A field that was never set stays null through the round trip.
        assertNull(copy.album);
        assertTrue(copy.isDownloadable());
    }

    @Test
    public void onlyARemotePlaylistMakesTheTracksExpandable() {
        // The first pair of arrays must describe a remote playlist and the second must not.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio545687_track_types, R.array.Audio545687_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio545685_track_types, R.array.Audio545685_track_files));
    }
}
