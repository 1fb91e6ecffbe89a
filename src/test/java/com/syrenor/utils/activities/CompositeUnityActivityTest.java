/*
 * Drives MainActivity through its lifecycle with Robolectric and checks that each callback reaches
 * every added ActivityComponent in the order the components were added.
 */
package com.syrenor.utils.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.syrenor.zombierpg.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompositeUnityActivityTest {

    /**
     * Both recorders append to one shared list, so the list shows the interleaving across
     * components as well as the order of calls.
     */
    static class Recorder implements ActivityComponent {
        final String name;
        final List<String> calls;

        Recorder(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        public void onResume() { calls.add(name + " resume"); }
        public void onPause() { calls.add(name + " pause"); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add(name + " result " + requestCode + " " + resultCode); }
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { calls.add(name + " permissions " + requestCode); }
        public void onDestroy() { calls.add(name + " destroy"); }
    }

    @Test
    public void forwardsEachCallbackToEachComponentInOrder() {
        List<String> calls = new ArrayList<>();
        // Components are added after create and start, so only the callbacks that come later
        // appear in the list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        activity.AddComponent(new Recorder("a", calls));
        activity.AddComponent(new Recorder("b", calls));

        controller.resume();
        Intent request = new Intent(Intent.ACTION_PICK);
        activity.startActivityForResult(request, 7);
        // RESULT_OK is -1, hence "result 7 -1" in the expected list.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        activity.onRequestPermissionsResult(9, new String[0], new int[0]);
        // The interface has no stop callback, so stop adds nothing to the list.
        controller.pause().stop().destroy();
        // The expected list has no "permissions 10" entry, so this call after destroy must reach
        // no component.
        activity.onRequestPermissionsResult(10, new String[0], new int[0]);

        assertEquals(List.of("a resume", "b resume", "a result 7 -1", "b result 7 -1",
                "a permissions 9", "b permissions 9", "a pause", "b pause", "a destroy", "b destroy"), calls);
    }
}
