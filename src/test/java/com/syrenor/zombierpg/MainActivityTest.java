/*
 * Launches MainActivity from the package's launch intent, as a launcher would. Checks its startup
 * log, its Unity content view, the GameApp instance, uncaught-exception reporting and how free
 * disk space is computed.
 */
package com.syrenor.zombierpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * True when any ShadowLog entry under the tag contains the text.
     */
    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelnonor.furyhero");
        // Fails early if the manifest's launcher entry does not resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void startsTheGame() {
        MainActivity activity = launch();
        assertTrue(logged("MainActivity", "--====[ onCreate ]====--"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(RuntimeEnvironment.getApplication(), GameApp.getInstance());
    }

    @Test
    public void reportsUncaughtExceptionsToTheGame() {
        // The previous default handler is restored in finally, so later tests see the process as
        // it was.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            // The recording handler is installed before launch, so the handler MainActivity sets
            // up is expected to pass exceptions on to it after reporting them to Unity and logging
            // them as errors.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            launch();
            IllegalStateException boom = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(Collections.singletonList(boom), passedOn);
            assertTrue(logged("Unity", "AndroidErrorHandler.Handle(boom : java.lang.IllegalStateException: boom"));
            assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                    .anyMatch(l -> l.type == android.util.Log.ERROR && l.msg.startsWith("boom : ")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void freeDiskspaceLeavesReservedBlocksOut() {
        MainActivity activity = launch();
        // Registers 2000 total, 1500 free and 1000 available blocks for the external storage root.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1500, 1000);
        String path = Environment.getExternalStorageDirectory() + "/saves";
        // Only the available count is expected to count: (1000 - 4) * 4096 = 996 * 4096 =
        // 4,079,616 bytes. The 1500 free blocks play no part.
        assertEquals((1000 - 4) * 4096L, activity.getFreeDiskspace(path));
    }

    @Test
    public void freeDiskspaceOfAPathUnderNoKnownRootIsMinusOne() {
        // A path outside every known storage root is expected to give -1.
        assertEquals(-1, launch().getFreeDiskspace("/nowhere/saves"));
    }
}
