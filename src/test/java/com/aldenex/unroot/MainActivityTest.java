/*
 * Drives MainActivity under Robolectric through its Unroot button, the confirm dialog and the Yes
 * and No outcomes. It checks toasts, whether the activity finishes, and which shell commands reach
 * su. tapUnroot clicks the button, drains the main looper and returns the newest dialog. tapYes
 * builds on it: it clears the su log, optionally writes LinkFile.txt, and clicks Yes. It then
 * waits until the JVM has no child processes before reading the recorded commands. assertInOrder
 * checks that recorded sequence against an ordered subset of expected commands.
 */
package com.aldenex.unroot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the toast for ro.secure reading 0. One test asserts that it shows and another that
     * it does not.
     */
    private static final String MODIFIED_BOOT_IMG = "This device has a modified boot.img and cannot be fully"
            + " unrooted. Please Google for exact directions to fully factory restore your device.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per test, so each test gets its own activity, already
     * created, started and resumed by setup().
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Idling the main looper runs whatever the click posted, so the dialog exists before the
     * latest one is fetched.
     */
    private AlertDialog tapUnroot() {
        activity.findViewById(R.id.btnUnroot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps Unroot, then Yes, with LinkFile.txt holding the given text (none if null). */
    private List<String> tapYes(String linkFile) throws Exception {
        // The machine's own su would run these commands: only stubs/su may be reached.
        assertTrue(System.getenv("PATH").startsWith(new File("stubs").getAbsolutePath() + File.pathSeparator));
        // Deleting the log first means the lines read back come only from this tap; readAllLines
        // throws if no log file exists by the end.
        File log = new File(System.getenv("SU_LOG"));
        log.delete();
        // With null, nothing is written here, so the activity reads whatever is already at that
        // path.
        if (linkFile != null) {
            File file = new File(Environment.getExternalStorageDirectory(), "LinkFile.txt");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), linkFile.getBytes());
        }
        tapUnroot().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing waits for su: wait, with a bound, for the stand-in to end once its input is closed.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // The loop polls every 50 ms for at most 10 s. It returns once this JVM has no child
            // processes, so any su the activity started has exited and its log is complete.
            if (ProcessHandle.current().children().count() == 0) {
                return Files.readAllLines(log.toPath());
            }
        }
        throw new AssertionError("su still runs: its input was left open");
    }

    /**
     * The first and last entries must match exactly, and the others in between must appear in
     * order. For commands [a,x,b,c] and expected a,b,c: a is found at 0 so at=0; b is found at 1
     * in [x,b,c] so at=2; c is found at 0 in [c] so at=3. A repeated expected command must match a
     * separate, later entry.
     */
    private static void assertInOrder(List<String> commands, String... expected) {
        assertEquals(expected[0], commands.get(0));
        assertEquals(expected[expected.length - 1], commands.get(commands.size() - 1));
        int at = -1;
        for (String command : expected) {
            // indexOf counts from the start of the sublist, so adding next+1 to at turns it back
            // into an absolute index.
            int next = commands.subList(at + 1, commands.size()).indexOf(command);
            assertTrue("missing or out of order: " + command, next >= 0);
            at += next + 1;
        }
    }

    @Test
    public void launchShowsTheUnrootButton() {
        Button button = activity.findViewById(R.id.btnUnroot);
        assertEquals("Unroot", button.getText().toString());
        assertTrue(button.isShown());
    }

    @Test
    public void unrootAsksToConfirm() {
        AlertDialog dialog = tapUnroot();
        assertTrue(dialog.isShowing());
        assertEquals("Are you sure you want to Unroot? This is permanent!",
                shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void unrootStillWorksAfterTheDialogIsDismissed() {
        tapUnroot().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = tapUnroot();
        assertTrue(again.isShowing());
        // A count of 2 shows that the second tap made and showed a new dialog after the first was
        // dismissed.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void noSaysSoAndCloses() {
        tapUnroot().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Will not Unroot. Exiting app.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getStringFromFileEndsEachLineWithANewline() throws Exception {
        File twoLines = folder.newFile();
        Files.write(twoLines.toPath(), "0\nsecond".getBytes());
        // The last line also gets a newline even though the file does not end with one, and an
        // empty file gives an empty string.
        assertEquals("0\nsecond\n", MainActivity.getStringFromFile(twoLines.getPath()));
        assertEquals("", MainActivity.getStringFromFile(folder.newFile().getPath()));
    }

    @Test
    public void yesExtractsBusyboxAndSendsEveryCommandToSu() throws Exception {
        // Creating the folder and removing any earlier copy makes the byte comparison prove that
        // this run extracted the armeabi asset.
        File dataFolder = new File("/data/data/com.aldenex.unroot");
        dataFolder.mkdirs();
        new File(dataFolder, "armeabi").delete();
        List<String> commands = tapYes(null);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/armeabi")),
                Files.readAllBytes(new File(dataFolder, "armeabi").toPath()));
        assertTrue(ShadowToast.showedToast("Please allow Root Access now. If you cannot allow access,"
                + " your device is most likely not Rooted. "));
        assertTrue(ShadowToast.showedToast("Root Access will be removed when the device reboots."));
        assertEquals("Please wait :)", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
        // 60 is the whole command run; emptyRoSecureGoesOnWithoutWarning reuses this count to show
        // the full run happened.
        assertEquals(60, commands.size());
        assertInOrder(commands,
                "getprop ro.secure > " + Environment.getExternalStorageDirectory() + "/LinkFile.txt",
                "cat /data/data/com.aldenex.unroot/armeabi > /data/data/com.aldenex.unroot/busybox",
                "mount -o remount,rw -t yaffs2 /dev/block/system /system",
                "mount -o remount,rw -t ext3 /dev/block/system /system",
                "mount -o remount,rw -t ext4 /dev/block/system /system",
                "/data/data/com.aldenex.unroot/busybox mount -o remount,rw /system",
                "rm /system/app/Superuser*",
                "pm uninstall com.noshufou.android.su",
                "pm uninstall com.koushikdutta.superuser",
                "rm /system/app/com.koushikdutta.superuser*",
                "pm uninstall eu.chainfire.supersu",
                "rm /system/xbin/su",
                "/data/data/com.aldenex.unroot/busybox rm /system/xbin/su",
                "/system/usr/busybox reboot",
                "reboot");
        // After Yes the activity stays open; only the No path and the ro.secure check finish it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void roSecureZeroWarnsAndClosesWithoutUnrooting() throws Exception {
        // With LinkFile.txt reading 0, su receives only the getprop command, and the activity
        // warns and finishes instead of going on.
        assertEquals(Collections.singletonList("getprop ro.secure > "
                + Environment.getExternalStorageDirectory() + "/LinkFile.txt"), tapYes("0\n"));
        assertTrue(ShadowToast.showedToast(MODIFIED_BOOT_IMG));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyRoSecureGoesOnWithoutWarning() throws Exception {
        // An empty LinkFile.txt is not taken as 0, so the full 60 commands are sent.
        assertEquals(60, tapYes("").size());
        assertFalse(ShadowToast.showedToast(MODIFIED_BOOT_IMG));
        assertFalse(activity.isFinishing());
    }
}
