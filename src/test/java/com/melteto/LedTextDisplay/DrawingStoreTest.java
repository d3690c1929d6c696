/*
 * Checks, under Robolectric, the storage that LedManager and Drawing expose as static methods,
 * with no activity started. It covers the ordered drawing list with its updated and full flags,
 * the per-drawing image and video URI lists, writing and reading a Drawing file with each kind of
 * read error, and the font metrics. Every test works on the application context from
 * AppDriver.app(). The first assertNull shows each test starts with nothing stored.
 */
package com.melteto.LedTextDisplay;

import static com.melteto.LedTextDisplay.AppDriver.*;
import static org.junit.Assert.*;

import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DrawingStoreTest {

    @Test
    public void drawingListKeepsNewestFirstAndCountsTowardsFull() {
        // With nothing saved, the list is null rather than an empty array, and it does not count
        // as full.
        assertNull(LedManager.getDrawingList(app()));
        assertFalse(LedManager.isDrawingListFull(app()));
        // Ids are plain strings, and a negative one is stored like any other.
        LedManager.saveSetting(app(), "-3", new Drawing());
        LedManager.saveSetting(app(), "12", new Drawing());
        // Saving raises the updated flag, and reading the list with getDrawingList clears it, as
        // the assert after the read shows.
        assertTrue(LedManager.isDrawingListUpdated(app()));
        // The newest save comes first: "12" was saved after "-3".
        assertArrayEquals(new String[] { "12", "-3" }, LedManager.getDrawingList(app()));
        assertFalse(LedManager.isDrawingListUpdated(app()));

        // Three more saves make five entries, and five reports full. After one removal, four does
        // not.
        for (int i = 0; i < 3; i++) LedManager.saveSetting(app(), String.valueOf(i), new Drawing());
        assertTrue(LedManager.isDrawingListFull(app()));
        LedManager.removeSetting(app(), "-3");
        assertFalse(LedManager.isDrawingListFull(app()));
        // Removal keeps the order of the others: the newest, "2", stays first and the oldest left,
        // "12", is last.
        assertArrayEquals(new String[] { "2", "1", "0", "12" }, LedManager.getDrawingList(app()));
    }

    @Test
    public void uriListsKeepAPlaceholderForEachDrawingUntilItIsSaved() {
        // The bare EXTERNAL_CONTENT_URI is the placeholder that a slot reads as until a real URI
        // is saved into it.
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri saved = Uri.parse("content://media/external/images/media/3");
        LedManager.InitImageUri(app(), 2);
        LedManager.InitImageUri(app(), 5);
        LedManager.SaveImageUri(app(), saved, 1);
        LedManager.SaveImageUri(app(), saved, 7);
        // After the two Init calls and the saves at indexes 1 and 7, only index 1 reads the saved
        // URI. Indexes 0 and 2 still read the placeholder.
        assertEquals(images, LedManager.GetImageUri(app(), 0));
        assertEquals(saved, LedManager.GetImageUri(app(), 1));
        assertEquals(images, LedManager.GetImageUri(app(), 2));

        // AddImageUri puts a placeholder at the head, giving [placeholder, placeholder, saved,
        // placeholder]. Two removals at index 0 leave [saved, placeholder], so the saved URI moves
        // from index 1 to 0.
        LedManager.AddImageUri(app(), images);
        LedManager.RemoveImageUri(app(), 0);
        LedManager.RemoveImageUri(app(), 0);
        assertEquals(saved, LedManager.GetImageUri(app(), 0));
        assertEquals(images, LedManager.GetImageUri(app(), 1));

        Uri video = Uri.parse("content://media/external/video/media/4");
        // Traced the same way for video: Init gives one placeholder, Add gives two, the save fills
        // index 1, and removing index 0 leaves the video at index 0.
        LedManager.InitVideoUri(app(), 1);
        LedManager.AddVideoUri(app(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        LedManager.SaveVideoUri(app(), video, 1);
        LedManager.RemoveVideoUri(app(), 0);
        assertEquals(video, LedManager.GetVideoUri(app(), 0));
    }

    @Test
    public void readDataReportsEachKindOfBadFile() throws Exception {
        // The same error array is passed to every read. Each failing read must overwrite error[0]
        // with its own id, and a good read must leave both slots zero.
        int[] error = new int[2];
        Drawing drawing = new Drawing(1, 0.5f, 0f);
        drawing.text = "SAVED";
        // writeData reports success as an all-zero pair, the same form readData fills in on
        // failure.
        assertArrayEquals(new int[2], Drawing.writeData(app(), "good.dat", drawing));
        assertEquals("SAVED", Drawing.readData(app(), "good.dat", error).text);
        assertArrayEquals(new int[2], error);

        assertNull(Drawing.readData(app(), "missing.dat", error));
        assertEquals(R.string.dataFileNotFound, error[0]);

        // Mode 0 is Context.MODE_PRIVATE. Raw bytes with no object-stream header must give
        // dataStreamCorrupted.
        try (FileOutputStream out = app().openFileOutput("garbage.dat", 0)) {
            out.write("not a drawing".getBytes());
        }
        assertNull(Drawing.readData(app(), "garbage.dat", error));
        assertEquals(R.string.dataStreamCorrupted, error[0]);

        // A valid object stream that holds a String instead of a Drawing must give dataClassErr,
        // so a wrong type is reported apart from a broken stream.
        try (ObjectOutputStream out = new ObjectOutputStream(app().openFileOutput("string.dat", 0))) {
            out.writeObject("a string");
        }
        assertNull(Drawing.readData(app(), "string.dat", error));
        assertEquals(R.string.dataClassErr, error[0]);
    }

    @Test
    public void fontMetricsGiveTheRowRangeAndEachFontLoads() {
        // Font -1 gives the range of row counts, 8 in rows[0] and 20 in rows[1].
        float[] rows = Drawing.getFontMetrics(app(), -1);
        assertEquals(8f, rows[0], 0f);
        assertEquals(20f, rows[1], 0f);
        int fonts = app().getResources().getStringArray(R.array.fontNames).length;
        // The loop starts at 1, so the first name in fontNames is skipped. Each other font must
        // load and need no more rows than the top of that range.
        for (int font = 1; font < fonts; font++) {
            assertNotNull(Drawing.getTypeface(app(), font));
            assertTrue(Drawing.getFontMetrics(app(), font)[1] <= rows[1]);
        }
    }
}
