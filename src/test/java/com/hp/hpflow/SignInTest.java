package com.hp.hpflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.hp.hpflow.authenticator.AuthenticationManager;
import com.hp.hpflow.ui.LibraryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends FlowTestCase {

    @Test
    public void regionChoiceIsStoredAndSetsServers() throws Exception {
        // No region is stored yet, so the launch leads to the login screen with the region chooser
        // dialog open over it.
        Activity screen = Host.follow(Host.start(Host.launcherIntent()));
        String shown = Host.screen(screen);
        assertTrue(shown, screen instanceof LoginActivity);
        assertTrue(shown, shown.contains("Sign in") && shown.contains("UK") && shown.contains("US"));
        final Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.dialogButtonUS).performClick();
        // Picking US raises a confirmation alert, and its negative button cancels it, so the
        // chooser must stay open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs any posted dismissals before isShowing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(chooser.isShowing());

        chooser.findViewById(R.id.dialogButtonUS).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(chooser.isShowing());
        // The CMS address is set after the dialog closes, so it is polled; FlowTestCase pointed
        // the US base at the stub, which gives base URL + "api/v2".
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppContext.CMS_SERVER.equals(server.getBaseUrl() + "api/v2");
            }
        });
        // The choice flag must be saved so later launches skip the chooser.
        assertTrue(context().getSharedPreferences("HPFlow", Context.MODE_PRIVATE).getBoolean(AppContext.SERVER_CHOICE_MADE, false));
        assertEquals(server.getBaseUrl() + "authn/login/unamepwd?tokenName=X-SSO-Token", AppContext.SSO_SERVER);
    }

    @Test
    public void signInStoresTheServersTokenAndName() throws Exception {
        // Signs in as demo/demo123 and returns once the login screen is finishing.
        signIn();
        AuthenticationManager am = AuthenticationManager.getAuthenticationManager();
        assertNotNull(am.getMe().getAuthToken());
        assertEquals("Demo User", am.getMe().getName());
        assertEquals("demo@example.com", am.getMe().getEmail());
        // The credentials must not be kept in the shared preferences under a "Password" key.
        assertFalse(context().getSharedPreferences("HPFlow", Context.MODE_PRIVATE).contains("Password"));
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowErrors() throws Exception {
        chooseRegion();
        final Activity login = Host.follow(Host.start(Host.launcherIntent()));
        final EditText user = (EditText) login.findViewById(R.id.account_username);
        EditText password = (EditText) login.findViewById(R.id.account_password);
        // With both fields empty, the required-field errors are set at once, without any server
        // round trip.
        login.findViewById(R.id.buttonOK).performClick();
        assertEquals(login.getString(R.string.flow_error_field_required), user.getError().toString());
        assertEquals(login.getString(R.string.flow_error_field_required), password.getError().toString());

        user.setText("demo");
        password.setText("wrong");
        login.findViewById(R.id.buttonOK).performClick();
        // The unauthorized error arrives only after the server replies, so the test polls until
        // the username field has an error.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user.getError() != null;
            }
        });
        assertEquals(login.getString(R.string.flow_application_error_unauthorized), user.getError().toString());
        assertFalse(login.isFinishing());
        // A failed sign-in must leave no token behind.
        assertNull(AuthenticationManager.getAuthenticationManager().getMe().getAuthToken());
    }

    @Test
    public void listingSignsInAgainWhenTheServerForgotTheToken() throws Exception {
        Activity dashboard = signIn();
        // Tokens are dropped before the first listing, so loading the library must sign in again
        // on its own.
        server.forgetTokens();
        dashboard.findViewById(R.id.riptide_home_btn_library).performClick();
        final Activity library = Host.follow(dashboard);
        assertTrue(library instanceof LibraryActivity);
        waitShows(library, "Projects");
        assertEquals(1, server.signIns());
        // Rounds 1 to 8 add "Archive 8" down to "Archive 1". Each name sorts before the last one,
        // and each round drops the tokens again, so every refresh must sign in anew to see its
        // folder.
        for (int round = 1; round <= 8; round++) {
            // each round's new folder sorts first, so it shows on the screen
            String folder = "Archive " + (9 - round);
            server.forgetTokens();
            server.addFolder("R" + round, "root", folder, "Demo User", false);
            shadowOf(library).clickMenuItem(R.id.menu_refresh);
            waitShows(library, folder);
            // The sign-in count is expected to be 1 after each round; the folder name is the
            // assert message.
            assertEquals(folder, 1, server.signIns());
        }
    }

    /**
     * Polls until the activity's screen text contains the given text.
     */
    private static void waitShows(final Activity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.screen(activity).contains(text);
            }
        });
    }
}
