/*
 * Runs LoginActivity against the server replacement and checks the login round trip. An empty code
 * is refused locally without a request. A typed or saved code is posted with version, code, sdk,
 * model and MAC, and the server's refusal text lands in the message field. A stopped server gives
 * the no_net text. An alert in the catalog opens a dialog whose buttons finish the activity and
 * may open a URL. open() must come first in every test, since it sets the server and views that
 * loginWith() and the @After stop() use.
 */
package com.Velvifen.code;

import static com.Velvifen.code.TestUtil.startServer;
import static com.Velvifen.code.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.NetworkInterface;
import java.util.Map;

import provider.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    ProviderServer server;
    LoginActivity activity;
    EditText code;
    Button login;
    TextView message;

    void open(String catalog) throws Exception {
        server = startServer(catalog);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        code = activity.findViewById(R.id.loginCode);
        login = activity.findViewById(R.id.loginButton);
        message = activity.findViewById(R.id.loginMessage);
    }

    /**
     * Types the code, clicks, and waits until the button is enabled again, which these tests treat
     * as the end of the attempt.
     */
    void loginWith(String typed) throws Exception {
        code.setText(typed);
        login.performClick();
        waitFor(() -> login.isEnabled());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void activationPostsTheDeviceAndShowsTheAnswer() throws Exception {
        open(null);
        // The field is still empty here, so the click is answered at once on the main thread and
        // the server must have logged no request at all.
        login.performClick();
        assertEquals(activity.getString(R.string.activate_code_empty), message.getText().toString());
        assertTrue(server.requests.isEmpty());

        loginWith("123456");
        // With the default server, 123456 is refused: the message carries the server's own text,
        // the field stays editable for another try, and no other activity starts.
        assertEquals("The activation code 123456 is not valid", message.getText().toString());
        assertTrue(code.isEnabled());
        // The posted form is read back from the server, so each field the app sends is checked
        // against its source on this JVM.
        Map<String, String> form = server.lastLogin;
        assertEquals("21", form.get("version"));
        assertEquals("123456", form.get("code"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), form.get("sdk"));
        assertEquals(Build.MODEL, form.get("model"));
        assertEquals(deviceMac(), form.get("mac"));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the server stopped the request cannot connect, and the app reports that with the
        // no_net string instead of any server text.
        server.stop();
        loginWith("123456");
        assertEquals(activity.getString(R.string.no_net), message.getText().toString());
    }

    /** The MAC of eth0, else wlan0, else empty, as the app must find it. */
    static String deviceMac() throws Exception {
        for (String name : new String[] {"eth0", "wlan0"}) {
            NetworkInterface nif = NetworkInterface.getByName(name);
            // getHardwareAddress gives null for an interface without a hardware address, which is
            // skipped like a missing one.
            byte[] m = nif == null ? null : nif.getHardwareAddress();
            // Upper-case hex bytes joined by colons, for example bytes 02 FC 00 00 00 01 give
            // "02:FC:00:00:00:01".
            if (m != null)
                return String.format("%02X:%02X:%02X:%02X:%02X:%02X", m[0], m[1], m[2], m[3], m[4], m[5]);
        }
        return "";
    }

    @Test
    public void savedCodeIsSentAtStart() throws Exception {
        // The code is saved under the same file and key the app reads, and commit writes it at
        // once, before the activity is built, so onCreate finds it and logs in with no click.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE)
            .edit().putString("active_code", "777").commit();
        open(null);
        assertEquals("777", code.getText().toString());
        waitFor(() -> login.isEnabled());
        assertEquals("777", server.lastLogin.get("code"));
        assertEquals("The activation code 777 is not valid", message.getText().toString());
    }

    @Test
    public void alertsShowTheirDialogAndButtonsAct() throws Exception {
        String store = "http://play.google.com/store/apps/details?id=com.Velvifen.code";
        // Each row holds the alert type, the dialog button to press, its expected label, and the
        // URL the click must open, null for none. Type 1 gives only OK. Type 2 opens the alert's
        // url. Type 3 offers the store page under Update or the alert's url under Download.
        Object[][] cases = {
            {1, AlertDialog.BUTTON_NEUTRAL, "OK", null},
            {2, AlertDialog.BUTTON_POSITIVE, "Open", "http://127.0.0.1/news"},
            {3, AlertDialog.BUTTON_POSITIVE, "Update", store},
            {3, AlertDialog.BUTTON_NEGATIVE, "Download", "http://127.0.0.1/news"},
        };
        for (Object[] c : cases) {
            // A fresh server per case, serving empty lists plus an alert of the row's type; each
            // case's server is stopped at the end of the loop before the next open.
            open("{\"live\":[],\"vod\":[],\"alert\":{\"type\":" + c[0]
                + ",\"title\":\"Notice\",\"msg\":\"A new version is out\",\"url\":\"http://127.0.0.1/news\"}}");
            loginWith("42");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Notice", shadowOf(dialog).getTitle().toString());
            assertEquals("A new version is out", shadowOf(dialog).getMessage().toString());
            Button button = dialog.getButton((Integer) c[1]);
            assertEquals(c[2], button.getText().toString());
            button.performClick();
            // The click's handler may post its work, so the main looper is drained before the
            // activity's state is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Every button finishes the activity; only a row with a URL also expects a started
            // view intent whose data is that URL.
            assertTrue(activity.isFinishing());
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[3], view == null ? null : view.getDataString());
            server.stop();
        }
    }
}
