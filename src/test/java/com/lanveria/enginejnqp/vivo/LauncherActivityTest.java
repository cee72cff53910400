/*
 * Drives LauncherActivity under Robolectric through its first-run privacy dialog and its warning
 * about the developer option that finishes activities. Each test builds the activity with
 * launch(), takes the newest dialog from ShadowDialog and clicks its views. consent() and
 * assertStartsGame then read back the preference the launcher wrote and the activity it started.
 * The cancel test also catches the launcher's exit by swapping in a SecurityManager for the length
 * of the click.
 */
package com.lanveria.enginejnqp.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.lanveria.app.PrivacyDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds and resumes the launcher, then runs the main looper's queued tasks, so anything
     * posted during setup has run before the caller looks for a dialog.
     */
    private LauncherActivity launch() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Reads the consent flag from the same preference file and key the launcher writes. An absent
     * key also reads as false, so the cancel test checks contains() separately.
     */
    private boolean consent() {
        return context.getSharedPreferences("PrivacyConfig", Context.MODE_PRIVATE).getBoolean("checked_5.9.86", false);
    }

    /**
     * Passes only if the next started activity is Game and the launcher is finishing itself, which
     * is the state once consent is settled.
     */
    private static void assertStartsGame(LauncherActivity activity) {
        assertEquals(Game.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchShowsAgreementTabAndPrivacyTabSwitchesPage() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog);
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.webView);
        // The dialog opens on the agreement page, with the left tab marked and the left button
        // hidden.
        assertEquals("https://game.example/docs/agreement.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tabLeftSelect).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btnLeft).getVisibility());

        // Pressing the right button loads the privacy page, moves the mark to the right tab and
        // makes the left button visible.
        dialog.findViewById(R.id.btnRight).performClick();
        assertEquals("https://game.example/docs/privacy.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tabRightSelect).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tabLeftSelect).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnLeft).getVisibility());
    }

    @Test
    public void confirmStoresConsentAndGoesOnThenSecondLaunchSkipsDialog() {
        LauncherActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirmBtn).performClick();
        assertTrue(consent());
        assertFalse(dialog.isShowing());
        assertStartsGame(activity);

        // Clears the recorded dialogs, so a null below proves that the second launch showed none.
        ShadowDialog.reset();
        LauncherActivity second = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertStartsGame(second);
    }

    @Test
    public void cancelStoresNoConsentAndExits() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SecurityManager previous = System.getSecurityManager();
        // Blocks System.exit by throwing from checkExit, with the status in the message.
        // checkPermission accepts everything, so nothing else is stopped while this manager is
        // installed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.findViewById(R.id.cancelBtn).performClick();
            // Reached only if the cancel click returned without calling System.exit.
            fail("cancel must end the process");
        } catch (SecurityException expected) {
            // The message carries the exit status, so the test requires an exit code of 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so that a failure does not leave exits blocked for later tests.
            System.setSecurityManager(previous);
        }
        assertFalse(consent());
        // Cancel stores the key with false rather than leaving it absent.
        assertTrue(context.getSharedPreferences("PrivacyConfig", Context.MODE_PRIVATE).contains("checked_5.9.86"));
        // Besides exiting, the launcher must kill its own process, which ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void dontKeepActivitiesWarnsThenCancelGoesOnAndSettingsOpensDeveloperOptions() {
        // Consent is committed before launch, so the privacy dialog is skipped and the latest
        // dialog is the warning.
        context.getSharedPreferences("PrivacyConfig", Context.MODE_PRIVATE).edit().putBoolean("checked_5.9.86", true).commit();
        // Turns on the setting that finishes each activity when it is left. The launcher must warn
        // about it instead of going on.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);

        LauncherActivity activity = launch();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertFalse(activity.isFinishing());

        // The positive button opens developer options, and the launcher stays open.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, settings.getAction());
        assertFalse(activity.isFinishing());

        // A fresh launch still sees the setting and warns again. Its negative button goes on to
        // Game.
        activity = launch();
        warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertStartsGame(activity);
    }
}
