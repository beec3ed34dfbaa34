/*
 * Checks that the history page shows ConversionHistory entries newest first, opens the viewer for
 * a file that exists, removes rows, offers to drop a record whose file is gone, and clears
 * everything after a confirmation. The history is a shared singleton, so each test clears it
 * first. The list is filled in asynchronously, so the tests poll with the await helper from
 * ResultViewerActivityTest until the adapter count and the laid-out rows match. A second test
 * checks the 500-entry limit and that adding a URI again moves it to the top.
 */
package com.brilelio.pdf.convert;

import static com.brilelio.pdf.convert.ResultViewerActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brilelio.convert.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The history page lists what ConversionHistory holds, removes rows, reports a gone file, clears all. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        // Only reads rows that are laid out as child views, which is why awaitNames also waits for
        // the child count.
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_history_name)).getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_history_name)).getText().toString())) return row;
        }
        // Throwing AssertionError with the name fails the test and shows which row was missing.
        throw new AssertionError(name);
    }

    private static List<String> awaitNames(RecyclerView rv, int count) throws InterruptedException {
        // Returns null until the adapter count and the number of laid-out rows both equal count,
        // so the wait keeps polling.
        return await(() -> rv.getAdapter().getItemCount() == count && rv.getChildCount() == count ? names(rv) : null);
    }

    @Test
    public void listsRemovesReportsMissingAndClears() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ConversionHistory history = ConversionHistory.get(ctx);
        history.clear();
        File kept = new File(ctx.getCacheDir(), "kept.png");
        Files.write(kept.toPath(), new byte[]{1, 2, 3});
        File other = new File(ctx.getCacheDir(), "other.pdf");
        Files.write(other.toPath(), new byte[]{4});
        history.add(Uri.fromFile(kept), "kept.png", "image/png", 3);
        // No file is written for gone.jpg, so opening it has to take the missing-file path.
        history.add(Uri.fromFile(new File(ctx.getCacheDir(), "gone.jpg")), "gone.jpg", "image/jpeg", 9);
        history.add(Uri.fromFile(other), "other.pdf", "application/pdf", 1);

        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv_files);
        // Entries come back newest first, the reverse of the order they were added.
        assertEquals(List.of("other.pdf", "gone.jpg", "kept.png"), awaitNames(rv, 3));

        // Opening a readable entry starts the viewer on it.
        row(rv, "kept.png").findViewById(R.id.btn_history_open).performClick();
        Intent viewer = await(() -> shadowOf(a).getNextStartedActivity());
        assertEquals(ResultViewerActivity.class.getName(), viewer.getComponent().getClassName());

        // A row's remove button removes at once.
        row(rv, "other.pdf").findViewById(R.id.btn_history_remove).performClick();
        assertEquals(List.of("gone.jpg", "kept.png"), awaitNames(rv, 2));

        // The file behind "gone.jpg" does not exist: the dialog offers to remove the record.
        row(rv, "gone.jpg").findViewById(R.id.btn_history_open).performClick();
        // The dialog appears asynchronously, so the poll waits until the latest dialog is an
        // AlertDialog that is showing.
        AlertDialog gone = await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertTrue(((TextView) gone.findViewById(android.R.id.message)).getText().toString().startsWith("文件可能已被移动或删除"));
        gone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("kept.png"), awaitNames(rv, 1));
        // The positive button removed the record from the stored history as well as from the list.
        assertEquals(1, history.recent().size());

        // Clear all asks first, then empties the list and shows the empty hint.
        a.findViewById(R.id.btn_files_clear).performClick();
        AlertDialog clear = (AlertDialog) ShadowDialog.getLatestDialog();
        // The clear confirmation has to be a new dialog, not the earlier missing-file dialog still
        // being reported as the latest.
        assertTrue(clear != gone && clear.isShowing());
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitNames(rv, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_files_empty).getVisibility());
        assertTrue(history.recent().isEmpty());
    }

    /** The history keeps the newest 500 results; adding a file again moves it to the top. */
    @Test
    public void keepsNewest500() {
        ConversionHistory history = ConversionHistory.get(RuntimeEnvironment.getApplication());
        history.clear();
        // The inclusive bound adds MAX_ENTRIES + 1 entries, 0 to 500, so the oldest, 0.png, has to
        // be dropped.
        for (int i = 0; i <= ConversionHistory.MAX_ENTRIES; i++) {
            history.add(Uri.parse("content://media/external/images/media/" + i), i + ".png", "image/png", i);
        }
        List<ConversionHistory.Entry> recent = history.recent();
        assertEquals(500, recent.size());
        assertEquals("500.png", recent.get(0).name);
        assertEquals("1.png", recent.get(499).name);

        // The same URI as entry 7 with a new name replaces the old record and moves it to the top,
        // so the size stays 500 and the oldest kept entry is still 1.png.
        history.add(Uri.parse("content://media/external/images/media/7"), "7 again.png", "image/png", 7);
        recent = history.recent();
        assertEquals(500, recent.size());
        assertEquals("7 again.png", recent.get(0).name);
        assertEquals("1.png", recent.get(499).name);
    }
}
