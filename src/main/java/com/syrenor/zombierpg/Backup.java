/*
 * Backs up the SharedPreferences file named by SHARED through the Android backup service and keeps
 * a device identifier in that file. UpdateDeviceId returns the identifier already stored there,
 * which after a restore is the one from the earlier install. Only when none is stored does it save
 * the given oldUid, request a backup with dataChanged and return oldUid.
 */
package com.syrenor.zombierpg;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Backup extends BackupAgentHelper {

    static final String UID = "ZRPGAndroidDevceId";
    static final String SHARED = "ZRPGAndroidShared";
    static final String TAG = "ZRPGAndroidBackup";

    @Override
    public void onCreate() {

        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
                this, SHARED );

        // The helper is registered under UID, the same string used below as the preference key.
        addHelper( UID, helper );

    }

    public static String UpdateDeviceId(Context context, String oldUid) {
        Log.d(TAG, "UpdateDeviceId "+oldUid);
        SharedPreferences prefs = context.getSharedPreferences( SHARED , Context.MODE_PRIVATE);
        if (prefs.contains(UID)) {
            String _uid = prefs.getString(UID, "");
            Log.d(TAG, "There is DeviceID in sharedPrefs: " + _uid);
            return _uid;
        } else {
            Log.d(TAG, "Create new sharedPref");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(UID, oldUid);
            // commit writes synchronously, so the file holds the new value before dataChanged asks
            // for a backup.
            editor.commit();
            BackupManager bm = new BackupManager(context);
            bm.dataChanged();
            return oldUid;
        }
    }
}
