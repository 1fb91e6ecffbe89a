// Stand-in for the Luna analytics SDK's client: no registry serves that SDK. It keeps its session
// open or closed, logs tagged events and screens, keeps identifier values, and uploads nothing.
// Its first session writes the install keys that LunaInfoRetriever reads from the default
// preferences, and every session the date of last access.
package com.localytics.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class LunaClient {
    private static final String TAG = "Luna";
    private static final Map<String, String> identifiers = new HashMap<>();
    private static boolean sessionOpen;

    public static synchronized void openSession(Context context, boolean singleActivity, SupportedPlatforms platform) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String today = format.format(new Date());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit().putString("last_access", today);
        if (!prefs.contains("fiu")) {
            String installId = UUID.randomUUID().toString();
            editor.putString("fiu", installId).putString("last_install", installId).putString("activation_date", today);
        }
        editor.apply();
        sessionOpen = true;
        Log.i(TAG, "session opened (" + platform + ", single activity " + singleActivity + ")");
    }

    public static synchronized void closeSession() {
        sessionOpen = false;
        Log.i(TAG, "session closed");
    }

    public static void tagEvent(String name, Map<String, String> attributes) {
        Log.i(TAG, "event " + name + " " + attributes + (sessionOpen ? "" : " outside a session"));
    }

    public static void tagScreen(String name) {
        Log.i(TAG, "screen " + name);
    }

    public static synchronized void setIdentifier(String name, String value) {
        identifiers.put(name, value);
        Log.i(TAG, "identifier " + name + "=" + value);
    }

    public static synchronized String getInfo(String name) {
        return identifiers.get(name);
    }
}
