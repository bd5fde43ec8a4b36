/*
 * Checks three media helpers with fixed inputs and no activity. The first is the held-arrow seek:
 * its first jump, the hold threshold, how it speeds up and when a hold goes stale. The second is
 * the USB playlist: cleaning, natural name order and grants. The third is how a MIME type is
 * chosen from a reported type or a file extension.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the players: the held-key seek, the USB queue and local media types. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    @Test public void heldKeyJumpsThenScrollsFasterWithinTheVideo() {
        SeekHoldPolicy hold = new SeekHoldPolicy();
        // A repeat event with no hold begun is refused, while a fresh press at 1,000 ms starts
        // one. From 5,000 ms the left jump lands on 0, and from 55,000 ms of 60,000 the right jump
        // stops at 59,000. This fits a 10 s jump clamped to the start and to one second before the
        // end.
        assertFalse(hold.begin(KeyEvent.KEYCODE_DPAD_RIGHT, true, 0, 5_000, 60_000));
        assertTrue(hold.begin(KeyEvent.KEYCODE_DPAD_LEFT, false, 1_000, 5_000, 60_000));
        assertEquals(0, hold.position());
        hold.reset();
        hold.begin(KeyEvent.KEYCODE_DPAD_RIGHT, false, 1_000, 55_000, 60_000);
        assertEquals(59_000, hold.position());
        hold.reset();
        hold.begin(KeyEvent.KEYCODE_DPAD_RIGHT, false, 0, 0, 3_600_000);
        // At 300 ms the position is still the jump's 10,000; scrolling starts only once the key
        // has been held 350 ms.
        assertEquals(10_000, hold.advance(300));
        assertFalse(hold.held(349));
        assertTrue(hold.held(350));
        // A frame counts at most 64 ms, at 30 ms of media per ms plus .02 for each ms held past 350 ms.
        assertEquals(10_000 + Math.round(64 * (30 + 64 * .02)), hold.advance(414));
        // A repeat at 1,500 ms keeps the hold alive; it goes stale only after more than 1,200 ms
        // without an event, so 2,700 is fresh and 2,701 is not.
        assertTrue(hold.begin(KeyEvent.KEYCODE_DPAD_RIGHT, true, 1_500, 0, 3_600_000));
        assertFalse(hold.stale(2_700));
        assertTrue(hold.stale(2_701));
        long kept = hold.position();
        // Reset ends the hold but keeps its last position, so a later advance returns that
        // position unchanged.
        hold.reset();
        assertFalse(hold.active());
        assertEquals(kept, hold.advance(5_000));
    }

    @Test public void queueKeepsUniqueContentVideosAndNamesCompareNaturally() throws Exception {
        String drive = "content://com.android.externalstorage.documents/document/1A2B%3A";
        JSONArray queue = LocalMediaQueue.clean(new JSONArray()
                .put(new JSONObject().put("uri", drive + "a.mkv").put("name", "a.mkv").put("mime", "application/octet-stream"))
                .put(new JSONObject().put("uri", drive + "a.mkv").put("name", "again.mkv"))
                .put(new JSONObject().put("uri", "file:///sdcard/b.mp4").put("name", "b.mp4"))
                .put(new JSONObject().put("uri", "content:c.mp4").put("name", "c.mp4"))
                .put(new JSONObject().put("uri", drive + "song.mp3").put("name", "song.mp3"))
                .put(new JSONObject().put("uri", drive + "d").put("name", "x".repeat(300)).put("mime", "video/mp4")));
        assertEquals(2, queue.length());
        // A generic reported type is replaced by the one the extension gives.
        assertEquals("video/x-matroska", queue.getJSONObject(0).getString("mime"));
        // The 300-character name is cut to 250.
        assertEquals(250, queue.getJSONObject(1).getString("name").length());
        // Digit runs compare as numbers and case is ignored, so 2 sorts before 10 and 007 equals
        // 7; a name that is a prefix of another sorts first.
        assertTrue(LocalMediaQueue.natural("ep2", "ep10") < 0);
        assertEquals(0, LocalMediaQueue.natural("Ep007", "ep7"));
        assertTrue(LocalMediaQueue.natural("ep1", "ep1b") < 0);
        assertEquals(2, LocalMediaQueue.grants(queue).getItemCount());
    }

    @Test public void mediaTypeComesFromTheReportOrTheExtension() {
        // A specific reported type wins over the extension and is lower-cased. A generic or
        // missing one falls back to the extension, which gives exact types for m2ts and m4v and a
        // wildcard family for the rest. Text yields null either way.
        assertEquals("audio/flac", UsbMediaTypes.resolve("AUDIO/FLAC", "x.bin"));
        assertEquals("video/mp2t", UsbMediaTypes.resolve("application/octet-stream", "Show.M2TS"));
        assertEquals("video/mp4", UsbMediaTypes.resolve(null, "clip.m4v"));
        assertEquals("video/*", UsbMediaTypes.resolve(null, "old.avi"));
        assertEquals("audio/*", UsbMediaTypes.resolve(null, "song.mp3"));
        assertEquals("image/*", UsbMediaTypes.resolve(null, "photo.jpeg"));
        assertNull(UsbMediaTypes.resolve(null, "notes.txt"));
        assertNull(UsbMediaTypes.resolve("text/plain", "README"));
    }
}
