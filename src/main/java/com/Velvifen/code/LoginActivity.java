/*
 * Activates the device against a remote server with an activation code, then opens PlayerActivity.
 * onCreate binds the views, loads the saved code from the "user_info" preferences and picks a MAC
 * address; onStart logs in automatically when a saved code exists, and the button starts a login
 * with the typed code. LoginTask posts the code, MAC, SDK level and model in the background and
 * parses the JSON reply into static Session fields: status, message, alert, and the channel and
 * video groups. It also saves the code on success. onPostExecute then reads those Session fields
 * on the UI thread to show an optional alert dialog and to open the player or finish. onCreate
 * must set up Session before onStart runs a task, which the activity lifecycle order ensures.
 */
package com.Velvifen.code;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Velvifen.data.Channel;
import com.Velvifen.data.ChannelGroup;
import com.Velvifen.data.Session;
import com.Velvifen.net.HttpUtil;

import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private ProgressBar loadingBar;
    private EditText codeInput;
    private TextView messageView;
    private Button loginButton;

    /**
     * Built by removing the first 10 characters of Session.encodedServer, Base64-decoding the
     * rest, removing the first 10 characters of that text and decoding again. Any input shorter
     * than 10 characters at either stage throws while the activity is constructed.
     */
    String serverUrl = new String(Base64.decode(new String(Base64.decode(Session.encodedServer.substring(10), 0)).substring(10), 0));

    /**
     * One instance per login attempt: an AsyncTask runs only once, so each caller creates a new
     * LoginTask.
     */
    class LoginTask extends AsyncTask<String, Void, Boolean> {
        JSONArray items;
        JSONObject response;

        @Override
        protected Boolean doInBackground(String... params) {
            String post;
            String responseStr;
            Resources res = getResources();
            // -1 means no reply was parsed; onPostExecute then skips dialogs and navigation and
            // shows only the message.
            Session.status = -1;
            try {
                // The model is URL-encoded because it can contain spaces; version 21 is also the
                // value saved to preferences on success.
                post = "version=21"
                    + "&code=" + Session.activeCode
                    + "&mac=" + Session.mac.toUpperCase()
                    + "&sdk=" + Build.VERSION.SDK_INT
                    + "&model=" + URLEncoder.encode(Session.deviceModel, "UTF-8");
                // httpPost returns null for a non-200 status or any exception, and both cases are
                // reported as no network.
                responseStr = HttpUtil.httpPost(serverUrl + "/android/login", post);
                if (responseStr == null) {
                    Session.message = res.getString(R.string.no_net);
                    return false;
                } else {
                    // Preset so that a reply that fails to parse, or that has no status, leaves
                    // the invalid-data text.
                    Session.message = res.getString(R.string.invalid_data);
                }
                response = new JSONObject(responseStr);
                if (response.has("status")) {
                    Session.status = response.getInt("status");
                    if (response.has("msg")) Session.message = response.getString("msg");
                    // An alert needs all four alert keys. A missing key throws into the catch
                    // after status, and possibly alertType, have already been written.
                    if (response.has("alert")) {
                        Session.alertType = response.getInt("alert");
                        Session.alertTitle = response.getString("alertTitle");
                        Session.alertMessage = response.getString("alertMsg");
                        Session.alertUrl = response.getString("alertUrl");
                    } else {
                        // 0 means onPostExecute shows no dialog.
                        Session.alertType = 0;
                    }
                    // Only status 1 counts as success; other statuses return false but keep the
                    // server's message and alert.
                    if (Session.status == 1) {
                        Session.prefsEditor.putInt("version", 21);
                        Session.prefsEditor.putString("active_code", Session.activeCode);
                        Session.prefsEditor.putString("mac", Session.mac);
                        Session.prefsEditor.putString("expired_time", response.getString("expire"));
                        // commit writes synchronously, which is acceptable on this background
                        // thread.
                        Session.prefsEditor.commit();
                        Session.hash = response.getString("hash");
                        Session.expireTime = response.getString("expire");
                        // The lists are cleared and the counts reset first, so a repeated login
                        // replaces the data instead of appending duplicates.
                        Session.channelGroups.clear();
                        Session.channelCount = 0;
                        if (response.has("chn")) {
                            items = response.getJSONArray("chn");
                            // Each "chn" entry carries "I" as the group id, "N" as the name and
                            // "L" as its channel list; type 0 marks these as live groups.
                            for (int in = 0; in < items.length(); in++) {
                                ChannelGroup g = new ChannelGroup();
                                JSONObject item = items.getJSONObject(in);
                                g.type = 0;
                                g.id = item.getInt("I");
                                g.name = item.getString("N");
                                JSONArray channels = item.getJSONArray("L");
                                for (int chnIn = 0; chnIn < channels.length(); chnIn++) {
                                    Channel c = new Channel();
                                    JSONObject chnItem = channels.getJSONObject(chnIn);
                                    // The channel number comes from "i" when present, otherwise
                                    // from "I".
                                    c.number = chnItem.has("i") ? chnItem.getInt("i") : chnItem.getInt("I");
                                    c.title = chnItem.getString("N");
                                    g.channels.add(c);
                                    Session.channelCount++;
                                }
                                Session.channelGroups.add(g);
                            }
                        }
                        Session.movies.clear();
                        Session.movieCount = 0;
                        Session.seriesArList.clear();
                        Session.seriesFrList.clear();
                        Session.seriesCount = 0;
                        if (response.has("vod")) {
                            int type;
                            items = response.getJSONArray("vod");
                            for (int in = 0; in < items.length(); in++) {
                                ChannelGroup g = new ChannelGroup();
                                JSONObject item = items.getJSONObject(in);
                                // T is a bit field: bit 0 clear puts the group in movies; bit 0
                                // set makes it series, with bit 1 choosing seriesArList when set
                                // and seriesFrList when clear. For example, T=3 goes to
                                // seriesArList, T=1 to seriesFrList, and T=2 or a missing T to
                                // movies.
                                if (item.has("T")) type = item.getInt("T");
                                else type = 0;
                                // Every video group gets type 1, whatever T holds.
                                g.type = 1;
                                g.id = item.has("i") ? item.getInt("i") : item.getInt("I");
                                g.name = item.getString("N");
                                JSONArray chn = item.getJSONArray("L");
                                for (int chnIn = 0; chnIn < chn.length(); chnIn++) {
                                    Channel c = new Channel();
                                    JSONObject chnItem = chn.getJSONObject(chnIn);
                                    c.number = chnItem.has("i") ? chnItem.getInt("i") : chnItem.getInt("I");
                                    c.title = chnItem.getString("N");
                                    g.channels.add(c);
                                    // The counts tally items, not groups; a movie group with 5
                                    // entries adds 5 to movieCount.
                                    if ((type & 0x01) == 0) Session.movieCount++;
                                    else Session.seriesCount++;
                                }
                                if ((type & 0x01) == 0) Session.movies.add(g);
                                else if ((type & 0x02) == 0) Session.seriesFrList.add(g);
                                else Session.seriesArList.add(g);
                            }
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
            // Reached for a non-success status, a missing status, or any exception during the
            // request or parsing.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // With status still -1 no dialog opens and the activity stays, showing only the
            // message below.
            if (Session.status != -1) {
                // Type 1 is informational: OK proceeds to the player on success and otherwise
                // closes the activity.
                if (Session.alertType == 1) {
                    AlertDialog ad = new AlertDialog.Builder(LoginActivity.this).create();
                    ad.setTitle(Session.alertTitle);
                    ad.setMessage(Session.alertMessage);
                    ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                            if (Session.status == 1) {
                                openPlayer();
                            } else {
                                finish();
                            }
                        }
                    });
                    ad.show();
                } else if (Session.alertType == 2) {
                    AlertDialog ad = new AlertDialog.Builder(LoginActivity.this).create();
                    ad.setTitle(Session.alertTitle);
                    ad.setMessage(Session.alertMessage);
                    ad.setButton(AlertDialog.BUTTON_POSITIVE, "Open", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Session.alertUrl));
                            startActivity(i);
                            finish();
                        }
                    });
                    if (Session.status == 1) {
                        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                dlg.dismiss();
                                openPlayer();
                            }
                        });
                    }
                    ad.show();
                } else if (Session.alertType == 3) {
                    AlertDialog ad = new AlertDialog.Builder(LoginActivity.this).create();
                    ad.setTitle(Session.alertTitle);
                    ad.setMessage(Session.alertMessage);
                    ad.setButton(AlertDialog.BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName()));
                            startActivity(i);
                            finish();
                        }
                    });
                    if (Session.alertUrl != null) {
                        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Download", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                dlg.dismiss();
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Session.alertUrl));
                                startActivity(i);
                                finish();
                            }
                        });
                    }
                    if (Session.status == 1) {
                        ad.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                dlg.dismiss();
                                openPlayer();
                            }
                        });
                    }
                    ad.show();
                } else {
                    // Without an alert, success goes straight to the player.
                    if (Session.status == 1) openPlayer();
                }
            }
            // Runs even while a dialog is open; it re-enables the controls that onPreExecute
            // disabled to stop overlapping logins.
            messageView.setText(Session.message);
            loginButton.setEnabled(true);
            codeInput.setEnabled(true);
            loadingBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            // Disabling input here keeps a second task from starting while one is in flight.
            loginButton.setEnabled(false);
            codeInput.setEnabled(false);
            loadingBar.setVisibility(View.VISIBLE);
            messageView.setText(getResources().getString(R.string.activating));
        }
    }

    public void openPlayer() {
        startActivity(new Intent(LoginActivity.this, PlayerActivity.class));
        // finish drops the login screen so Back from the player does not return here.
        finish();
    }

    /**
     * Runs every time the activity becomes visible, so a saved code triggers a login on each
     * return as well as at launch.
     */
    protected void onStart() {
        super.onStart();
        // activeCode is never null here, because onCreate defaults it to an empty string.
        if (Session.activeCode.length() != 0) {
            codeInput.setText(Session.activeCode);
            new LoginTask().execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        messageView = (TextView) findViewById(R.id.loginMessage);

        codeInput = (EditText) findViewById(R.id.loginCode);

        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty code is rejected before any network request.
                if (codeInput.getText().length() == 0) {
                    messageView.setText(getResources().getString(R.string.activate_code_empty));
                } else {
                    Session.activeCode = codeInput.getText().toString();
                    new LoginTask().execute();
                }
            }
        });

        loadingBar = (ProgressBar) findViewById(R.id.loginLoad);
        loadingBar.setVisibility(View.GONE);

        // prefs and prefsEditor must be set before any LoginTask runs, since a successful login
        // writes through prefsEditor.
        Session.prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        Session.prefsEditor = Session.prefs.edit();
        Session.activeCode = Session.prefs.getString("active_code", "");
        // When Build.MODEL reads "unknown", Build.PRODUCT is used instead.
        Session.deviceModel = !Build.MODEL.equalsIgnoreCase("unknown") ? Build.MODEL : Build.PRODUCT;

        String macEth = null;
        String macWlan = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intface : interfaces) {
                if (intface.getName().equalsIgnoreCase("eth0")) {
                    byte[] mac = intface.getHardwareAddress();
                    if (mac != null) {
                        // Formats six bytes as uppercase hex pairs joined by colons; a negative
                        // byte such as -1 prints as FF.
                        macEth = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                            mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
                    }
                } else if (intface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = intface.getHardwareAddress();
                    if (mac != null) {
                        macWlan = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                            mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
                    }
                }
            }
        } catch (Exception ex) {
        }
        // prefer the wired address, then the wireless one
        if (macEth != null) {
            Session.mac = macEth;
        } else if (macWlan != null) {
            Session.mac = macWlan;
        } else {
            // An empty MAC is still sent in the login request.
            Session.mac = "";
        }
    }
}
