/*
 * Runs MainActivity under Robolectric as an interactive console. A daemon thread reads standard
 * input into a queue. The test loop polls that queue and turns each command into a button click, a
 * list item click, a scan-key event or a screen broadcast. It idles the main looper so that posted
 * work takes effect, then prints the screen. Input ends at "exit" or at end of input, and main
 * turns the JUnit result into the process exit status.
 */
package com.brivavio.uhfdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivavio.scankey.ScanKeyService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way a user runs it, with Robolectric as its Android host: MainActivity on
 * the main looper, driven by commands typed on standard input, the screen printed after each.
 * Run through `mvn test-compile exec:exec` (README.md); surefire does not pick it up as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        // JUnitCore runs the test under RobolectricTestRunner, which sets up the Android
        // environment; the process exits with 1 if the run failed.
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        // Blocking readLine runs off the main thread, and the queue hands each trimmed line to the
        // loop below.
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line.trim());
                }
            } catch (Exception ignored) {
            }
            // End of input or a read error still queues "exit", so the loop tears the activity
            // down and returns instead of polling forever.
            commands.add("exit");
        });
        // As a daemon, a reader still blocked on stdin does not keep the JVM alive after the test
        // returns.
        input.setDaemon(true);
        input.start();
        System.out.println("Commands: once, continue, stop, clear, select N, keydown, keyup,"
                + " screenoff, screenon, show, exit");
        show(activity);
        while (true) {
            // When nothing was typed within 20 ms, poll returns null, which String.valueOf turns
            // into "null". That case just loops, so the looper keeps being idled while background
            // threads post updates. An empty line or "show" falls to default, which only reprints
            // the screen.
            String[] command = String.valueOf(commands.poll(20, TimeUnit.MILLISECONDS)).split("\\s+");
            // Applies work posted since the last poll, so the command acts on the current screen.
            shadowOf(Looper.getMainLooper()).idle();
            switch (command[0]) {
                case "null":
                    continue;
                case "once":
                    activity.findViewById(R.id.btn_once).performClick();
                    break;
                case "continue":
                    activity.findViewById(R.id.bt_continue).performClick();
                    break;
                case "stop":
                    activity.findViewById(R.id.bt_stop).performClick();
                    break;
                case "clear":
                    activity.findViewById(R.id.bt_Clear).performClick();
                    break;
                case "select":
                    ListView list = activity.findViewById(R.id.lv_id);
                    int position = Integer.parseInt(command[1]);
                    // select needs an integer within the list. A fresh row view is built for the
                    // click, and the position doubles as the item id.
                    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                    break;
                case "keydown":
                    // Only callbacks registered with ScanKeyService for this code receive the
                    // event.
                    ScanKeyService.getInstance().keyDown(249);
                    break;
                case "keyup":
                    ScanKeyService.getInstance().keyUp(249);
                    break;
                case "screenoff":
                    activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
                    break;
                case "screenon":
                    activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
                    break;
                case "exit":
                    activity.finish();
                    // finish() comes first, so isFinishing() is true in MainActivity.onDestroy and
                    // the reader gets closed.
                    controller.pause().stop().destroy();
                    return;
                default:
                    break;
            }
            // Runs the handlers the command posted, so the printout shows their result.
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
        }
    }

    /**
     * Prints the total label, then one line per list row. Each row line has "*" where the row view
     * has a background, then index, EPC, count and RSSI. Next come bar progress, music volume and
     * the vibration time Robolectric recorded. Last are the four buttons, enabled ones in
     * [brackets] and disabled ones in (parentheses).
     */
    private static void show(MainActivity activity) {
        StringBuilder screen = new StringBuilder(((TextView) activity.findViewById(R.id.tv_total)).getText());
        ListView list = activity.findViewById(R.id.lv_id);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // For example, unselected row 0 with E1, count 2 and RSSI -40 prints as "   0  E1"
            // padded to 26 columns, then "     2" and "   -40".
            screen.append(String.format("%n %s %d  %-26s %6s %6s", row.getBackground() == null ? " " : "*", i,
                    ((TextView) row.findViewById(R.id.tv_epc)).getText(),
                    ((TextView) row.findViewById(R.id.tv_nums)).getText(),
                    ((TextView) row.findViewById(R.id.tv_rssi)).getText()));
        }
        screen.append(String.format("%nbar %d%%  volume %d  vibrated %d ms  ",
                ((ProgressBar) activity.findViewById(R.id.mpb)).getProgress(),
                ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC),
                shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds()));
        for (int id : new int[] {R.id.btn_once, R.id.bt_continue, R.id.bt_stop, R.id.bt_Clear}) {
            Button button = activity.findViewById(id);
            screen.append(button.isEnabled() ? "[" + button.getText() + "] " : "(" + button.getText() + ") ");
        }
        System.out.println(screen);
    }
}
