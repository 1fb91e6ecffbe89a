package com.syrenor.zombierpg;

import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.syrenor.utils.activities.CompositeUnityActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class MainActivity extends CompositeUnityActivity {


    /**
     * Ends the process at once, without further lifecycle callbacks.
     */
    public void killApp(){
        System.exit(0);
    }

    /**
     * Returns -1 when the path matches no known root or the query throws, so callers must handle
     * negative results.
     */
    public long getFreeDiskspace(String dpath) {
        try {
            return getAvailableBytes(getFilesystemRoot(dpath));
        } catch (Exception e) {
            Log.e("MainActivity", "getFreeDiskspace: failed for '" + dpath + "' with exception:", e);
            return -1;
        }
    }

    /**
     * Uses {@link StatFs} to determine the remaining bytes in a filesystem.
     */
    private static long getAvailableBytes(File dir) {
        StatFs statFs = new StatFs(dir.getPath());
        // Leave a few reserved blocks out of the available count
        final int RESERVED_BLOCK_CNT_ON_OLD_FILE_SYSTEMS = 4;
        // For example, 1000 available blocks of 4096 bytes gives (1000 - 4) * 4096 = 4,079,616
        // bytes.
        return (statFs.getAvailableBlocksLong() - RESERVED_BLOCK_CNT_ON_OLD_FILE_SYSTEMS) * statFs.getBlockSizeLong();
    }

    /**
     * Uses some heuristics to guess the likely root of the filesystem hosting {@code path}.
     *
     * @throws IllegalArgumentException if the filesystem type of {@code path} cannot be guessed
     */
    private static File getFilesystemRoot(String path) {
        // Roots are tried in this order and the first prefix match wins.
        File dir = Environment.getDownloadCacheDirectory();
        if (path.startsWith(dir.getPath())) {
            return dir;
        }
        dir = Environment.getExternalStorageDirectory();
        if (path.startsWith(dir.getPath())) {
            return dir;
        }
        dir = Environment.getDataDirectory();
        if (path.startsWith(dir.getPath())) {
            return dir;
        }
        throw new IllegalArgumentException("Cannot determine filesystem root for " + path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i("MainActivity", "================================================================");
        Log.i("MainActivity", ",~'`'~,.,~'`'~,.,~' --====[ onCreate ]====-- '~,.,~'`'~,.,~'`'~,");
        Log.i("MainActivity", "================================================================");
        // A player still held here is quit and cleared before super.onCreate, so no earlier player
        // stays running.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;

        }

        super.onCreate(savedInstanceState);

        // Replaces the default handler for every thread. The message and stack trace go to the
        // "Handle" method of the Unity object "AndroidErrorHandler" and to the log, then to the
        // previous default handler, which reports the crash and ends the process.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, final Throwable e) {
                UnityPlayer.UnitySendMessage("AndroidErrorHandler", "Handle", e.getMessage()+" : "+ Log.getStackTraceString(e));
                Log.e("MainActivity", e.getMessage()+" : "+ Log.getStackTraceString(e));
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        });
    }
}
