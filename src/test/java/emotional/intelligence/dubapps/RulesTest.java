/*
 * Unit tests, run under Robolectric, of the rules the app's classes follow. They cover Playlist
 * movement under the repeat and shuffle modes, AudioItem sameness, DateParser and TimeFormatter
 * conversions, AudioCacheMap's least-recently-used eviction and StreamMetadata parsing. Each test
 * builds its own objects, and only the cache test touches the file system, through one temporary
 * file.
 */
package emotional.intelligence.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules the jobs rest on: moving through a playlist, dates, times, the cache's capacity, status pages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://podcasts.example.com/" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistBuilder("Screen/list", null).addTracks(files, titles, new String[0], new String[0]).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // At the last track with repeat OFF, a manual next gives -1 and leaves the index at 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track only on an automatic advance; a manual next at the
        // end still gives -1.
        assertEquals(2, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(-1, playlist.next(Playlist.AdvanceType.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous at the first track stays at 0 rather than giving -1, unlike
        // next at the end.
        assertEquals(0, playlist.previous());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle on and three tracks, a manual next must never pick the current index;
        // twenty draws make a random repeat likely to show.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertNotEquals(before, playlist.next(Playlist.AdvanceType.MANUAL));
        }
        // Indices out of range give null rather than throwing.
        assertNull(playlist.getItem(3));
        assertNull(playlist.getItem(-1));
    }

    @Test
    public void itemsAreTheSameByAddressAndTitle() {
        Playlist playlist = tracks(2);
        // Same URI and title as track 1 but a different description, and it is still found at 1,
        // so the description takes no part in sameness.
        AudioItem copy = new AudioItem(playlist.getUri(1), "Track 1", "other description", AudioItem.StreamType.FILE);
        assertEquals(1, playlist.indexOfItem(copy));
        copy.title = "Renamed";
        assertEquals(-1, playlist.indexOfItem(copy));
        // indexOfUri ignores the title, so the renamed copy is still found at 1.
        assertEquals(1, playlist.indexOfUri(copy.uri));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(copy, null));
        // A relative path counts as an asset, and one starting with / counts as a local file.
        assertTrue(new AudioItem("folder/a.mp3", "", "", AudioItem.StreamType.FILE).isAsset());
        assertTrue(new AudioItem("/sdcard/a.mp3", "", "", AudioItem.StreamType.FILE).isLocalFile());
    }

    @Test
    public void datesAndTimes() {
        assertEquals(1586160000000L, DateParser.parse("Mon, 06 Apr 2020 08:00:00 +0000").getTime());
        assertEquals(1586160000000L, DateParser.parse("2020-04-06T08:00:00Z").getTime());
        // A bare year parses to its first instant in UTC: 1577836800000 is 2020-01-01T00:00:00Z.
        assertEquals(1577836800000L, DateParser.parse("2020").getTime());
        assertNull(DateParser.parse("next Tuesday"));
        // formatNow round-trips through parse to within two seconds of the clock.
        assertTrue(Math.abs(DateParser.parse(DateParser.formatNow()).getTime() - System.currentTimeMillis()) < 2000);
        assertEquals("0:00", TimeFormatter.formatMillis(-1));
        // 65999 ms truncates to 65 s and shows 1:05, not 1:06; negative millis above show 0:00.
        assertEquals("1:05", TimeFormatter.formatMillis(65999));
        // 3661 s is 1 h 1 min 1 s, shown as 1:01:01, and parseDuration reads it back to 3661;
        // unreadable text gives 0.
        assertEquals("1:01:01", TimeFormatter.formatSeconds(3661));
        assertEquals(3661, Playlist.PlaylistBuilder.parseDuration("1:01:01"));
        assertEquals(0, Playlist.PlaylistBuilder.parseDuration("n/a"));
        // 2^40 exceeds the int range and clamps to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, TimeFormatter.clampToInt(1L << 40));
    }

    @Test
    public void theCacheDropsItsLeastRecentlyUsedEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each evicted key, adding " failed" when deleting its
        // file did not succeed.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? "" : " failed")));
        File file = Files.createTempFile("episode", ".mp3").toFile();
        map.setPath("a", file.getPath());
        map.setRetained("a", true);
        map.setState("b", CacheItem.CacheState.QUEUED);
        // Reading a's state marks it as recently used, so b becomes the least recently used entry.
        map.getState("a");
        // c is a third key and overflows the capacity of 2, evicting b, which has no file.
        map.setProgress("c", 10);
        assertEquals(List.of("b"), deleted);
        // d evicts a even though it is retained; its file is deleted and reported as a success.
        map.setProgress("d", 10);
        assertEquals(List.of("b", "a"), deleted);
        assertFalse(file.exists());
        assertFalse(map.isCached("a"));
    }

    @Test
    public void aStatusPageIsReadFieldByField() {
        // Fields split on commas, and the seventh field onward is rejoined as the title, so the
        // comma inside the song name survives; 128 is the sixth field.
        StreamMetadata metadata = StreamMetadata.parse("12,1,40,100,9,128,Artist - Song, live");
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getTitle());
        // A non-numeric value where a number is expected, or too few fields, gives null.
        assertNull(StreamMetadata.parse("12,1,x,100,9,128,Song"));
        assertNull(StreamMetadata.parse("12,1"));
    }
}
