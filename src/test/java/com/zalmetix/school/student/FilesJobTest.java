/*
 * Exercises the received-files screen. openFilesWithTwoSent launches the app, signs in, has a
 * TutorConsole send two files and opens the screen, keeping its activity and grid in fields that
 * every helper reads. send writes a zero-filled file of the given size and sets its modified time
 * to a chosen day, so the sizes and days make each sort order distinct. Every action is followed
 * by a pump, and reopen leaves and re-enters the screen to check what persists. The names on disk
 * are read straight from the service's folder, so they can be compared with what the grid shows.
 */
package com.zalmetix.school.student;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetix.decatur.Core;
import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.library.common.adapter.MultiSelectAdvancedAdapter;
import com.zalmetix.school.student.fragment.FileExplorerFragment;
import com.zalmetix.school.student.service.NativeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The received files: the tutor sends files, the student works on them in FileExplorerFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesJobTest {
    /**
     * Base modified time. send adds whole days to it, so days 1, 2 and 3 are one day apart.
     */
    private static final long JAN_1_2024_NOON = 1704110400000L;

    private Host host;
    /**
     * Replaced by openFilesWithTwoSent and by reopen, because re-entering the screen builds a new
     * activity and a new grid.
     */
    private Activity files;
    private GridView grid;

    @After
    public void tearDown() {
        Host.closeRunning();
    }

    @Test
    public void tutorSendsThreeFilesStudentSortsRenamesAndDeletes() throws Exception {
        TutorConsole tutor = openFilesWithTwoSent();
        // In the starting view type, 2, the details header stays hidden.
        assertEquals(2, adapter().getResultsViewType());
        assertEquals(View.GONE, detailsHeader().getVisibility());
        send(tutor, "c.pdf", 500, 3); // arrives while the screen is open
        host.pump();
        assertEquals(asList("a.png", "b.txt", "c.pdf"), Host.texts(grid));

        // Sizes are a=10, c=500 and b=3000 bytes, and the days are b=1, a=2 and c=3. Row 0 sorts
        // by name, row 1 by size and row 2 by modified time. Tapping the same row again flips the
        // direction.
        sort(1, "Size (ascending)", "a.png", "c.pdf", "b.txt");
        sort(1, "Size (descending)", "b.txt", "c.pdf", "a.png");
        sort(2, "Modified (ascending)", "b.txt", "a.png", "c.pdf");
        sort(2, "Modified (descending)", "c.pdf", "a.png", "b.txt");
        sort(0, "Name (ascending)", "a.png", "b.txt", "c.pdf");
        sort(0, "Name (descending)", "c.pdf", "b.txt", "a.png");

        // The last sort is name descending, so position 0 is c.pdf.
        tap(0);
        click(R.id.renameButton);
        // pumpFor lets real time pass, so work the app does off the main thread can bring up the
        // rename dialog with the old name in it.
        host.pumpFor(500);
        assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains("c.pdf"));
        ((EditText) host.top().findViewById(R.id.newFileName)).setText("notes.pdf");
        icon(host.top(), R.drawable.ic_menu_save).performClick();
        host.pump();
        // notes.pdf still sorts after b.txt, so under the descending name sort it keeps first
        // place, while the sorted disk listing puts it last.
        assertEquals(asList("notes.pdf", "b.txt", "a.png"), Host.texts(grid));
        assertEquals(asList("a.png", "b.txt", "notes.pdf"), onDisk());

        // Deselect clears the rename selection. A long press on position 0 (notes.pdf) and a tap
        // on position 1 (b.txt) select the two files to delete.
        click(R.id.deselectButton);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        tap(1);
        click(R.id.deleteButton);
        assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains("Are you sure?"));
        icon(host.top(), R.drawable.ic_menu_close_clear_cancel).performClick();
        host.pump();
        assertEquals(3, onDisk().size());
        // the answer reaches a process started anew, which knows no files to delete
        click(R.id.deleteButton);
        // The static mTokensToDelete is cleared by reflection, so the OK arrives with nothing
        // pending and all three files stay. A new delete request then removes both selected files.
        Field tokens = FileExplorerFragment.class.getDeclaredField("mTokensToDelete");
        tokens.setAccessible(true);
        tokens.set(null, null);
        icon(host.top(), R.drawable.ic_menu_ok).performClick();
        host.pump();
        assertEquals(3, onDisk().size());
        click(R.id.deleteButton);
        icon(host.top(), R.drawable.ic_menu_ok).performClick();
        host.pump();
        assertEquals(asList("a.png"), onDisk());
        assertEquals(asList("a.png"), Host.texts(grid));
    }

    @Test
    public void selectionFillsStatusBarAndPicksTheActions() throws Exception {
        send(openFilesWithTwoSent(), "c.pdf", 500, 3);
        host.pump();
        tap(0);
        // Name order puts a.png at position 0, a 10-byte file modified on day 2. Only the leading
        // part of the modified text is checked.
        assertEquals("a.png", text(R.id.statusBarName));
        assertEquals("10 B", text(R.id.statusBarSize));
        assertTrue(text(R.id.statusBarModified).startsWith("1/2/24 "));
        files.findViewById(R.id.viewButton).performClick();
        // Host has not pumped here, so the view intent is read from the application shadow, which
        // recorded it without starting anything.
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(new File(folder(), "a.png").getPath(), view.getData().getPath());
        assertEquals("image/png", view.getType());

        // The long press adds b.txt, giving 10 + 3000 = 3010 bytes, and 3010 / 1024 ≈ 2.94 shows
        // as 2.9 KB. View and Rename apply to a single file, so they hide.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        host.pump();
        assertEquals("2 files selected", text(R.id.statusBarName));
        assertEquals("2.9 KB", text(R.id.statusBarSize));
        assertEquals(View.GONE, files.findViewById(R.id.viewButton).getVisibility());
        assertEquals(View.GONE, files.findViewById(R.id.renameButton).getVisibility());
        // Select all adds c.pdf. 3510 / 1024 ≈ 3.43 shows as 3.4 KB, and the button hides once
        // everything is selected.
        click(R.id.selectAllButton);
        assertEquals("3 files selected", text(R.id.statusBarName));
        assertEquals("3.4 KB", text(R.id.statusBarSize));
        assertEquals(View.GONE, files.findViewById(R.id.selectAllButton).getVisibility());
        click(R.id.deselectButton);
        assertEquals(0, adapter().getSelectedItems().size());

        // A pump alone does not show files changed directly on disk. Only the refresh icon rereads
        // the folder.
        new File(folder(), "b.txt").delete();
        new File(folder(), "d.txt").createNewFile();
        host.pump();
        assertEquals(asList("a.png", "b.txt", "c.pdf"), Host.texts(grid));
        icon(files, R.drawable.ic_menu_refresh).performClick();
        host.pump();
        assertEquals(asList("a.png", "c.pdf", "d.txt"), Host.texts(grid));

        // the core goes while the grid still counts three files: a row built now stays blank
        Core.getInstance().stop();
        assertEquals(asList(), Host.texts(adapter().getView(0, null, grid)));
    }

    @Test
    public void viewTypeAndZoomAreKeptAcrossVisits() throws Exception {
        openFilesWithTwoSent();
        // The view-type icon opens a chooser, and listView picks list mode. After reopen, list
        // mode shows as type 0 with the details header visible and one column.
        icon(files, R.drawable.ic_menu_viewtype_icons).performClick();
        host.pump();
        click(R.id.listView);
        reopen();
        assertEquals(0, adapter().getResultsViewType());
        assertEquals(View.VISIBLE, detailsHeader().getVisibility());
        assertEquals(1, grid.getNumColumns());

        // drag the zoom bar to its top: thumbnails at the largest zoom
        View bar = files.findViewById(R.id.seekBar);
        // After a down and up at the bar's origin, reopen is expected to show view type 1 at zoom
        // 750, so both the mode and the zoom survive leaving the screen.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        reopen();
        assertEquals(1, adapter().getResultsViewType());
        assertEquals(750, (int) adapter().getZoomPercentage());
    }

    private TutorConsole openFilesWithTwoSent() throws Exception {
        host = Host.launch();
        TutorConsole tutor = TutorConsole.serve("Lab 1");
        host.signIn("Ann", "Lab 1");
        // b.txt arrives first, yet a.png takes position 0, because the grid orders by name and not
        // by arrival.
        send(tutor, "b.txt", 3000, 1);
        send(tutor, "a.png", 10, 2);
        host.top().findViewById(R.id.fileTransferButton).performClick();
        host.pump();
        files = host.top();
        grid = (GridView) files.findViewById(R.id.resultsGrid);
        return tutor;
    }

    private void reopen() {
        // Pending work finishes before back returns to the connected screen, whose file transfer
        // button then opens a new instance of the screen.
        host.pump();
        host.back();
        host.top().findViewById(R.id.fileTransferButton).performClick();
        host.pump();
        files = host.top();
        grid = (GridView) files.findViewById(R.id.resultsGrid);
    }

    private static void send(TutorConsole tutor, String name, int size, int day) throws Exception {
        tutor.sendFile(name, new byte[size]);
        // No pump runs between sendFile and setLastModified, so the file has to be in the folder
        // as soon as sendFile returns.
        new File(folder(), name).setLastModified(JAN_1_2024_NOON + (day - 1) * DateUtils.DAY_IN_MILLIS);
    }

    /**
     * The label read back from the clicked row shows the direction now in force, and the grid
     * order is checked against it.
     */
    private void sort(int row, String label, String... names) {
        icon(files, R.drawable.ic_menu_sort).performClick();
        host.pump();
        ListView rows = (ListView) files.findViewById(R.id.dropdownListView);
        rows.performItemClick(rows.getChildAt(row), row, row);
        host.pump();
        assertEquals(label, Host.texts(rows).get(row));
        assertEquals(asList(names), Host.texts(grid));
    }

    private void tap(int position) {
        // The grid uses the child laid out at that position, so positions follow the grid's
        // current order.
        grid.performItemClick(grid.getChildAt(position), position, position);
        host.pump();
    }

    private void click(int id) {
        files.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) files.findViewById(id)).getText().toString();
    }

    private MultiSelectAdvancedAdapter adapter() {
        return (MultiSelectAdvancedAdapter) grid.getAdapter();
    }

    private View detailsHeader() {
        return ((ViewGroup) files.findViewById(R.id.header)).getChildAt(0);
    }

    private static File folder() {
        return NativeService.getInstance().getFileExplorer().getFolder();
    }

    private static List<String> onDisk() {
        // Sorted because File.list gives no defined order.
        String[] names = folder().list();
        Arrays.sort(names);
        return asList(names);
    }

    /** The action-bar icon showing the given drawable. */
    private static View icon(Activity activity, int drawable) {
        return Host.actionBarIcon(activity.getWindow().getDecorView(), drawable);
    }
}
