/*
 * Process-wide static state shared between the login screen and later activities, with no
 * synchronization. LoginTask writes the status, message, alert fields, hash, expiry and the
 * channel, movie and series lists on a background thread. The UI thread reads them afterward in
 * onPostExecute. prefs and prefsEditor stay null until LoginActivity.onCreate assigns them.
 */
package com.Velvifen.data;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class Session {
    public static String encodedServer = "magcamevilbWFnY2FtZXZpbGFIUjBjRG92TDNCeWJ5NXNaV0ZrWlhKcGNIUjJMbU52YlRveE1qQXdNQQ";
    public static String activeCode, mac, deviceModel;
    /**
     * Holds the last login result: 1 for success, -1 when no reply was parsed.
     */
    public static int status;
    public static String message, expireTime;
    public static String hash;
    public static int channelCount;
    public static ArrayList<ChannelGroup> channelGroups = new ArrayList<ChannelGroup>();
    public static int movieCount;
    public static ArrayList<ChannelGroup> movies = new ArrayList<ChannelGroup>();
    public static int seriesCount;
    public static ArrayList<ChannelGroup> seriesArList = new ArrayList<ChannelGroup>();
    public static ArrayList<ChannelGroup> seriesFrList = new ArrayList<ChannelGroup>();
    public static ArrayList<ChannelGroup> otherList = new ArrayList<ChannelGroup>();
    public static ArrayList<ChannelGroup> infoGroups = new ArrayList<ChannelGroup>();
    public static int alertType;
    public static String alertTitle = null, alertMessage = null, alertUrl = null;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
}
