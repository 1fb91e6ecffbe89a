/*
 * Checks with Robolectric how LunaInfoRetriever gets the install id, dates and first-install and
 * first-run flags: from a serialized map on external storage when read permission is granted, from
 * default shared preferences, or made fresh. The retriever caches loaded data in static fields, so
 * each test clears them by reflection before it runs, and a test may clear them midway to force a
 * second load.
 */
package com.localytics.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LunaInfoRetrieverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetLoadedData() throws Exception {
        // Both fields are static; nulling them makes the next call load from storage again instead
        // of reusing the previous test's data.
        for (String name : new String[]{"lunaData", "advertisingId"}) {
            Field field = LunaInfoRetriever.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Writes a HashMap with the given install id and fixed session count and dates through Java
     * serialization to the file the retriever reads, then reports external storage as mounted so
     * the file can be read.
     */
    private void writeLunaFile(Object fiu) throws Exception {
        HashMap<String, Object> values = new HashMap<>();
        values.put("fiu", fiu);
        values.put("sessions", 3);
        values.put("last_access", "2026-01-02");
        values.put("activation_date", "2025-12-01");
        File file = new File(Environment.getExternalStorageDirectory(), "com-pelnonor-furyhero/com-pelnonor-furyheroshared-pref_luna.ser");
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(values);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void aFreshInstallGetsANewIdAndTodaysDates() {
        // The expected date is today's UTC day in year-month-day form.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String today = format.format(new Date());

        // fromString throws for a string that is not a UUID, so this line alone checks the new id.
        UUID.fromString(LunaInfoRetriever.getFirstInstallId(app));
        assertEquals(today, LunaInfoRetriever.getActivationDate(app));
        assertEquals(today, LunaInfoRetriever.getLastAccessDate(app));
        assertTrue(LunaInfoRetriever.isFirstInstall(app));
        assertTrue(LunaInfoRetriever.isFirstRun(app));
    }

    @Test
    public void readsTheLunaFileWithPermission() throws Exception {
        writeLunaFile("luna-install");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("luna-install", LunaInfoRetriever.getFirstInstallId(app));
        assertEquals("2026-01-02", LunaInfoRetriever.getLastAccessDate(app));
        assertEquals("2025-12-01", LunaInfoRetriever.getActivationDate(app));
        assertFalse(LunaInfoRetriever.isFirstInstall(app));
        // Install and run are judged apart: the file ends the first install, yet the run still
        // counts as first.
        assertTrue(LunaInfoRetriever.isFirstRun(app));
    }

    @Test
    public void refusesALunaFileHoldingOtherClasses() throws Exception {
        // A StringBuilder where a String is expected must be refused on reading, so the id falls
        // back to a new one and the install counts as first.
        writeLunaFile(new StringBuilder("luna-install"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNotEquals("luna-install", LunaInfoRetriever.getFirstInstallId(app));
        assertTrue(LunaInfoRetriever.isFirstInstall(app));
    }

    @Test
    public void ignoresTheLunaFileWithoutPermission() throws Exception {
        writeLunaFile("luna-install");
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNotEquals("luna-install", LunaInfoRetriever.getFirstInstallId(app));
        assertTrue(LunaInfoRetriever.isFirstInstall(app));
    }

    @Test
    public void preferencesWithFiuAreNoFirstRun() throws Exception {
        // commit, not apply, so the values are written before the retriever reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("fiu", "install-1").putString("last_install", "install-1").putString("activation_date", "2025-05-05").commit();
        assertEquals("install-1", LunaInfoRetriever.getFirstInstallId(app));
        assertEquals("2025-05-05", LunaInfoRetriever.getActivationDate(app));
        assertTrue(LunaInfoRetriever.isFirstInstall(app));
        assertFalse(LunaInfoRetriever.isFirstRun(app));

        // After the reload, a last_install that differs from fiu makes the install no longer
        // first.
        forgetLoadedData();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_install", "install-2").commit();
        assertFalse(LunaInfoRetriever.isFirstInstall(app));
    }

    @Test
    public void theAdvertisingIdStaysTheSame() throws Exception {
        String id = LunaInfoRetriever.getAdvertisingId(app);
        assertNotNull(id);
        // Clearing the cache between the two calls shows the id is stored, not only held in
        // memory.
        forgetLoadedData();
        assertEquals(id, LunaInfoRetriever.getAdvertisingId(app));
    }
}
