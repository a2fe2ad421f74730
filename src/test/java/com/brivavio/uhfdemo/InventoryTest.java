/*
 * Tests the inventory screen end to end under Robolectric. Each test writes "EPC RSSI" lines to a
 * temporary field file, which UHFService rereads on every read. It then clicks buttons, fires
 * scan-key events or screen broadcasts, and checks list rows, the total label, button states, bar,
 * volume, vibration and sound. Continuous inventory and signal tracking run on background threads,
 * so checks go through pause and waitFor, which idle the main looper until posted UI updates land.
 * The fragment and reader are shared singletons, so teardown stops, clears and exits to leave them
 * idle for the next test.
 */
package com.brivavio.uhfdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavio.scankey.ScanKeyService;
import com.brivavio.uhf.EPC;
import com.brivavio.uhf.UHFService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    /**
     * The key code every keyDown and keyUp here uses; ScanKeyService forwards the events only to
     * callbacks registered for it.
     */
    private static final int KEY = 249;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File field;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // A fresh, empty file per test: until field() writes tags, inventoryOnce finds none and
        // returns false.
        field = tmp.newFile("field.txt");
        // The path is looked up on each read, so rewriting the file changes what the next read
        // sees.
        System.setProperty("uhf.field", field.getPath());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void finish() {
        // Tests that already called exit are skipped; the others stop any running inventory and
        // clear the list before closing.
        if (!activity.isDestroyed()) {
            click(R.id.bt_stop);
            click(R.id.bt_Clear);
            exit();
        }
        System.clearProperty("uhf.field");
    }

    @Test
    public void startShowsTheScreenAndOpensTheReader() throws Exception {
        for (int id : new int[] {R.id.tv_total, R.id.lv_id, R.id.btn_once, R.id.bt_continue, R.id.bt_stop, R.id.bt_Clear, R.id.mpb}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        field("E1 -40");
        // inventoryOnce returns false while the reader is closed, so true shows that setup opened
        // it.
        assertTrue(UHFService.getInstance(activity.getApplication()).inventoryOnce(new EPC(), 500));
    }

    @Test
    public void onceReadsTheFieldsTagsInTurnAndCountsRepeats() throws Exception {
        field("E1 -40", "E2 -50");
        click(R.id.btn_once);
        click(R.id.btn_once);
        click(R.id.btn_once);
        // Single reads take the field's tags one per call in turn, so three clicks give one tag
        // two reads.
        assertRows("E1 2 -40", "E2 1 -50");
        assertEquals("PC+EPC    Total: 2", text(R.id.tv_total));
        assertTrue(beeped());

        // No arguments empties the file, so the read fails and the rows stay as they were.
        field();
        click(R.id.btn_once);
        assertRows("E1 2 -40", "E2 1 -50");
    }

    @Test
    public void continuousFillsTheListFromTheReader() throws Exception {
        field("E1 -40", "E2 -50");
        click(R.id.bt_continue);
        assertButtons(false, false, true);
        // Each getTagIDs call during continuous inventory adds one to the count of every tag in
        // the field.
        waitFor(() -> list().getCount() == 2 && tag(0).count >= 3);
        assertTrue(beeped());

        field("E1 -30");
        waitFor(() -> tag(0).rssi == -30 && tag(0).count >= 8);
        // E2 has left the field, but it stays among the tags read since start with its last RSSI.
        assertEquals(-50, tag(1).rssi);
        int count = tag(0).count;
        // A second continue press must not reset the counts built so far.
        click(R.id.bt_continue);
        pause(100);
        assertTrue(tag(0).count >= count);
    }

    @Test
    public void stopEndsTheInventoryAndGivesTheButtonsBack() throws Exception {
        field("E1 -40");
        click(R.id.bt_continue);
        waitFor(() -> list().getCount() == 1);
        click(R.id.bt_stop);
        assertButtons(true, true, false);
        assertCountStays(0);
    }

    @Test
    public void clearEmptiesTheListBarAndSelection() throws Exception {
        field("E1 -40");
        click(R.id.btn_once);
        select(0);
        bar().setProgress(50);
        click(R.id.bt_Clear);
        assertEquals(0, list().getCount());
        assertEquals(0, bar().getProgress());
        click(R.id.btn_once);
        // The new row 0 has no background, showing Clear also dropped the selection.
        assertNull(row(0).getBackground());
    }

    @Test
    public void aSelectedRowIsMarkedAndStopsTheRefresh() throws Exception {
        field("E1 -40", "E2 -50");
        click(R.id.bt_continue);
        waitFor(() -> list().getCount() == 2);
        select(1);
        assertNull(row(0).getBackground());
        assertEquals(InventoryFragement.ItemSelectColor, ((ColorDrawable) row(1).getBackground()).getColor());
        // Continuous inventory is still running, but the selected row's count must no longer
        // change.
        assertCountStays(1);
    }

    @Test
    public void aClosedReaderReadsNothingUntilTheScreenIsOn() throws Exception {
        field("E1 -40");
        // With the screen off the reader is closed, so single reads fail and inventoryStart
        // refuses. The buttons therefore stay in their idle state.
        screen(Intent.ACTION_SCREEN_OFF);
        click(R.id.btn_once);
        click(R.id.bt_continue);
        assertEquals(0, list().getCount());
        assertButtons(true, true, false);

        screen(Intent.ACTION_SCREEN_ON);
        click(R.id.btn_once);
        assertRows("E1 1 -40");
    }

    @Test
    public void theScanKeyRunsTheInventoryWhileHeldOnEveryPress() throws Exception {
        field("E1 -40");
        // Two presses check that the key still starts the inventory after a release, not only the
        // first time.
        for (int press = 0; press < 2; press++) {
            ScanKeyService.getInstance().keyDown(KEY);
            idle();
            assertButtons(false, false, true);
            waitFor(() -> list().getCount() == 1);
            Thread tracker = ReflectionHelpers.getField(InventoryFragement.getInstance(), "mThread");
            long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(tracker.getId());
            pause(300);
            // Over 300 ms the fragment's thread may use under 50 ms of CPU time (50,000,000 ns),
            // so it must wait rather than spin.
            assertTrue(ManagementFactory.getThreadMXBean().getThreadCpuTime(tracker.getId()) - cpu < 50_000_000);
            ScanKeyService.getInstance().keyUp(KEY);
            idle();
            assertButtons(true, true, false);
            // Every fragment thread must end before the next press starts new ones.
            waitFor(() -> !fragmentThreadRunning());
            click(R.id.bt_Clear);
        }
    }

    @Test
    public void theHeldKeyTracksTheSelectedTagsSignal() throws Exception {
        field("E1 -50");
        ScanKeyService.getInstance().keyDown(KEY);
        waitFor(() -> list().getCount() == 1);
        select(0);
        // The two readings, -50 giving 45 and -45 giving 55, step the bar by 10 for a 5 dB rise.
        // The test then expects the bar to fall to 2 while the key is still held.
        waitFor(() -> bar().getProgress() == 45);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(20, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(beeped());

        field("E1 -45");
        waitFor(() -> bar().getProgress() == 55);
        waitFor(() -> bar().getProgress() == 2);
        ScanKeyService.getInstance().keyUp(KEY);
        idle();
    }

    @Test
    public void exitReleasesTheKeyAndClosesTheReader() throws Exception {
        field("E1 -40");
        // Destroying the finishing activity makes MainActivity call closeAPP, so the key press
        // below must start nothing and the reader must stay closed.
        exit();
        ScanKeyService.getInstance().keyDown(KEY);
        pause(200);
        assertFalse(fragmentThreadRunning());
        assertFalse(UHFService.getInstance(activity.getApplication()).inventoryOnce(new EPC(), 500));
    }

    private void field(String... tags) throws Exception {
        Files.write(field.toPath(), Arrays.asList(tags));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sleeps in 10 ms steps and idles the looper after each; a single sleep would leave background
     * posts queued and the UI stale.
     */
    private void pause(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Fails with "timed out" if the condition is still false after 10 seconds.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Passes a freshly built row view and uses the position as the item id.
     */
    private void select(int position) {
        list().performItemClick(row(position), position, position);
        idle();
    }

    private void screen(String action) {
        activity.sendBroadcast(new Intent(action));
        idle();
    }

    private void exit() {
        activity.finish();
        controller.pause().stop().destroy();
    }

    private ListView list() {
        return activity.findViewById(R.id.lv_id);
    }

    private HorizontalProgressBar bar() {
        return activity.findViewById(R.id.mpb);
    }

    /**
     * The adapter's items are EPC records, so count and RSSI are read directly rather than from
     * row text.
     */
    private EPC tag(int position) {
        return (EPC) list().getAdapter().getItem(position);
    }

    /**
     * Each call builds a new view, so it shows the item's current state, including the selection
     * background.
     */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertRows(String... rows) {
        assertEquals(rows.length, list().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = row(i);
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.tv_epc)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_nums)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_rssi)).getText());
        }
    }

    /**
     * The first 100 ms lets updates already in flight land; after that the count must stay equal
     * for 300 ms.
     */
    private void assertCountStays(int position) throws InterruptedException {
        pause(100);
        int count = tag(position).count;
        pause(300);
        assertEquals(count, tag(position).count);
    }

    private void assertButtons(boolean once, boolean continuous, boolean stop) {
        assertEquals(once, activity.findViewById(R.id.btn_once).isEnabled());
        assertEquals(continuous, activity.findViewById(R.id.bt_continue).isEnabled());
        assertEquals(stop, activity.findViewById(R.id.bt_stop).isEnabled());
    }

    private boolean beeped() {
        // Reads the fragment's static SoundPool and asks Robolectric's shadow whether R.raw.scan
        // was ever played.
        SoundPool pool = ReflectionHelpers.getStaticField(InventoryFragement.class, "mSoundPool");
        return shadowOf(pool).wasResourcePlayed(R.raw.scan);
    }

    /** True while the inventory thread or the signal tracker still runs. */
    private static boolean fragmentThreadRunning() {
        // Any frame whose class name starts with InventoryFragement followed by "$", meaning a
        // nested or anonymous class, counts as running.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(InventoryFragement.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }
}
