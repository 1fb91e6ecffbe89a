/*
 * Looks up the advertising ID and a small map of install-tracking values, and caches both in
 * static fields on first use. Every getter except getAdvertisingId calls loadLunaData, which fills
 * the map only once, under a class lock. It reads a serialized map from external storage when
 * permission and the storage state allow, then overlays values from the default shared
 * preferences, and finally derives the first-install and first-run flags or generates a new fiu.
 * Later calls reuse the cached map, so changes on disk after the first load are not seen.
 */
package com.localytics.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.syrenor.libs.core.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;

/**
 * Helper to retrieve device information and Luna data.
 */
public class LunaInfoRetriever
{
    private static String advertisingId;
    private static Map<String, String> lunaData;

    public static String getAdvertisingId(Context applicationContext) {
        // A failed lookup is logged and leaves the field null, so the next call tries again
        // instead of caching the failure.
        if (advertisingId == null) {
            try {
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext).getId();
            } catch (Exception e) {
                Logger.warn(LunaInfoRetriever.class, "Couldn't get advertising ID", e);
            }
        }

        return advertisingId;
    }

    public static String getLastAccessDate(Context applicationContext) {
        loadLunaData(applicationContext);
        // This can be null when a fiu was found in either source but no last_access was stored
        // with it.
        return lunaData.get("last_access");
    }

    public static String getActivationDate(Context applicationContext) {
        loadLunaData(applicationContext);
        return lunaData.get("activation_date");
    }

    public static String getFirstInstallId(Context applicationContext) {
        loadLunaData(applicationContext);
        return lunaData.get("fiu");
    }

    public static boolean isFirstInstall(Context applicationContext) {
        loadLunaData(applicationContext);
        // Every stored value was turned into a String, so the flag is compared with the text
        // "true".
        return "true".equals(lunaData.get("FIRSTINSTALL"));
    }

    public static boolean isFirstRun(Context applicationContext) {
        loadLunaData(applicationContext);
        return "true".equals(lunaData.get("FIRSTRUN"));
    }

    private static void loadLunaData(Context applicationContext) {
        synchronized (LunaInfoRetriever.class) {
            // The map is assigned before it is filled, so a failure partway through keeps only
            // what was put so far, and loading is not retried.
            if (lunaData == null) {
                lunaData = new HashMap<>();

                Logger.log(LunaInfoRetriever.class, "Retrieving Luna information");

                String[] lunaKeys = {
                        "fiu",
                        "last_access",
                        "activation_date",
                        "FIRSTINSTALL",
                        "FIRSTRUN"
                };

                try {
                    // In Android M and up, android.permission.READ_EXTERNAL_STORAGE must be granted
                    // at runtime. Otherwise we can't retrieve the file written by Luna.
                    boolean hasReadExternalStoragePermission = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        hasReadExternalStoragePermission = (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                    }

                    String externalStorageState = Environment.getExternalStorageState();
                    boolean isExternalStorageReadable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

                    if (hasReadExternalStoragePermission && isExternalStorageReadable) {
                        // Retrieve Luna values from the serialized shared prefs file
                        String packageNamePrefix = applicationContext.getPackageName().replace('.', '-');
                        // For example, package "com.example.app" gives
                        // "com-example-app/com-example-appshared-pref_luna.ser" under the external
                        // storage root.
                        String lunaDataPath = packageNamePrefix + '/' + packageNamePrefix + "shared-pref_luna.ser";
                        File luna = new File(Environment.getExternalStorageDirectory(), lunaDataPath);
                        if (luna.exists()) {
                            Map<String, Object> lunaDataRaw;
                            // Both streams close even if reading fails, and LunaDataInputStream
                            // rejects any class outside its list.
                            try (FileInputStream in = new FileInputStream(luna); ObjectInputStream ois = new LunaDataInputStream(in)) {
                                // If the top object is some other allowed type, such as a Boolean,
                                // the cast throws and the catch below handles it.
                                lunaDataRaw = (HashMap<String, Object>) ois.readObject();
                            }

                            for (String key : lunaKeys) {
                                if (lunaDataRaw.containsKey(key)) {
                                    Object value = lunaDataRaw.get(key);
                                    // A key stored with a null value becomes the text "null" here.
                                    lunaData.put(key, String.valueOf(value));
                                }
                            }
                        } else {
                            Logger.warn(LunaInfoRetriever.class, "Can't retrieve Luna info: serialized file not available");
                        }
                    } else {
                        Logger.warn(LunaInfoRetriever.class, "Can't retrieve Luna info: no permission or SD card not available");
                    }
                } catch (Exception e) {
                    // A denied permission, an I/O error, a rejected class or a bad cast all end up
                    // here, and loading goes on with shared preferences.
                    Logger.warn(LunaInfoRetriever.class, "Can't retrieve Luna info", e);
                }

                // Complete the Luna values with the ones retrieved from shared prefs
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                Map<String, ?> allValues = sharedPrefs.getAll();
                // Values from preferences replace any values read from the file for the same key.
                for (String key : lunaKeys) {
                    if (allValues.containsKey(key)) {
                        Object value = allValues.get(key);
                        lunaData.put(key, String.valueOf(value));
                    }
                }

                if (lunaData.containsKey("fiu")) {
                    // First install and first run checks depend on the "fiu" value in shared prefs.
                    // If it's missing we assume the app is running for the first time.
                    boolean isFirstInstall = sharedPrefs.contains("fiu") && sharedPrefs.getString("fiu", "[fiu]").equals(sharedPrefs.getString("last_install", "[last_install]"));
                    // This is true when the fiu came only from the external file and not from
                    // preferences.
                    boolean isFirstRun = !sharedPrefs.contains("fiu");
                    // These derived flags overwrite any FIRSTINSTALL or FIRSTRUN values read from
                    // either source.
                    lunaData.put("FIRSTINSTALL", String.valueOf(isFirstInstall));
                    lunaData.put("FIRSTRUN", String.valueOf(isFirstRun));
                } else {
                    // No "fiu" was found, so generate a new one and register this as first install
                    // (fiu = {UUID}).
                    lunaData.put("fiu", UUID.randomUUID().toString());

                    // Set the remaining values to describe the first run
                    lunaData.put("last_access",     formatDate(new Date()));
                    // The generated values exist only in the in-memory map, because this class
                    // writes nothing back to disk.
                    lunaData.put("activation_date", formatDate(new Date()));
                    lunaData.put("FIRSTINSTALL",    Boolean.TRUE.toString());
                    lunaData.put("FIRSTRUN",        Boolean.TRUE.toString());
                }

                Logger.log(LunaInfoRetriever.class, "Retrieved Luna data: %s", lunaData);
            }
        }
    }

    /**
     * Other apps can write the shared Luna file, so only a map of plain values is read from it.
     */
    private static class LunaDataInputStream extends ObjectInputStream {
        /**
         * Number is listed because deserializing an Integer, Long, Float or Double also resolves
         * its Number superclass descriptor.
         */
        private static final List<String> LUNA_DATA_CLASSES = Arrays.asList(
                HashMap.class.getName(), Boolean.class.getName(), Number.class.getName(), Integer.class.getName(),
                Long.class.getName(), Float.class.getName(), Double.class.getName());

        LunaDataInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // An unlisted class throws InvalidClassException, which reaches the catch in
            // loadLunaData.
            if (!LUNA_DATA_CLASSES.contains(desc.getName())) {
                throw new InvalidClassException(desc.getName(), "not a Luna value");
            }
            return super.resolveClass(desc);
        }
    }

    private static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Dates are formatted in UTC, so a moment at 23:30 in UTC-5 formats as the next calendar
        // day. Locale.US keeps the digits ASCII.
        format.setTimeZone(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));
        return format.format(date);
    }
}
