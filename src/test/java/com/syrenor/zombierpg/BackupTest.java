/*
 * Checks Backup.UpdateDeviceId: the first id is stored under Backup.UID and triggers one backup
 * request. A later, different id gets the stored id back and triggers nothing more.
 */
package com.syrenor.zombierpg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storesANewIdAndRequestsABackup() {
        // The manifest must name Backup as the backup agent for BackupManager to be used.
        assertEquals(Backup.class.getName(), app.getApplicationInfo().backupAgentName);
        Robolectric.buildBackupAgent(Backup.class).create();

        assertEquals("device-1", Backup.UpdateDeviceId(app, "device-1"));
        assertEquals("device-1", app.getSharedPreferences(Backup.SHARED, Context.MODE_PRIVATE).getString(Backup.UID, null));
        assertEquals(1, shadowOf(new BackupManager(app)).getDataChangedCount());
    }

    @Test
    public void theFirstStoredIdWins() {
        Backup.UpdateDeviceId(app, "device-1");
        assertEquals("device-1", Backup.UpdateDeviceId(app, "device-2"));
        // The count stays 1 across both calls; Robolectric resets app state between tests, so this
        // test starts with no stored id.
        assertEquals(1, shadowOf(new BackupManager(app)).getDataChangedCount());
    }
}
