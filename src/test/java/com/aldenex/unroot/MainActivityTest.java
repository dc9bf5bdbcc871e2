package com.aldenex.unroot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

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

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private AlertDialog tapUnroot() {
        activity.findViewById(R.id.btnUnroot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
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
        assertEquals("0\nsecond\n", MainActivity.getStringFromFile(twoLines.getPath()));
        assertEquals("", MainActivity.getStringFromFile(folder.newFile().getPath()));
    }
}
