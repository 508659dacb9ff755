/*
 * Starts the server replacement with its default catalog. The launcher activity is taken from the
 * package manager, so the run follows whatever the manifest declares. When a code is given, it is
 * typed and login is clicked. The loop waits until the login button is enabled again, which the
 * tests take as the end of the attempt, and then prints the message and any dialog with its
 * visible buttons.
 */
package com.Velvifen.code;

import static com.Velvifen.code.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import provider.ProviderServer;

/**
 * The start: launches the app's launcher activity under Robolectric, against the server
 * replacement, and prints what the login screen shows. With -Dcode=... it logs in with that code.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ProviderServer server = TestUtil.startServer(null);
        System.out.println("Server replacement at " + server.url());
        // getLaunchIntentForPackage gives the activity marked as launcher; its class is then
        // loaded by name, so the activity is never named in this test.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.Velvifen.code");
        Activity screen = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        TextView code = screen.findViewById(R.id.loginCode);
        Button login = screen.findViewById(R.id.loginButton);
        TextView message = screen.findViewById(R.id.loginMessage);
        System.out.println(screen.getClass().getSimpleName() + ": code field [" + code.getText()
            + "], button [" + login.getText() + "], message [" + message.getText() + "]");
        String typed = System.getProperty("code");
        if (typed != null) {
            code.setText(typed);
            login.performClick();
            // The button coming back enabled is taken as the end of the attempt; waitFor drains
            // the main looper so that background results posted there are shown before printing.
            waitFor(() -> login.isEnabled());
            System.out.println("Message shown: " + message.getText());
            // Null when no dialog was shown, as when the code is refused with only a message, so
            // the dialog block is skipped.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / "
                    + shadowOf(dialog).getMessage());
                // Buttons a dialog was not given stay hidden, so only the visible ones are printed
                // with their labels.
                for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
                    if (dialog.getButton(b).getVisibility() == View.VISIBLE)
                        System.out.println("Dialog button: " + dialog.getButton(b).getText());
            }
        }
        server.stop();
    }
}
