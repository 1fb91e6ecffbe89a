/*
 * A Unity player activity that forwards its lifecycle callbacks, activity results and permission
 * results to each component registered through AddComponent, in the order they were added. Each
 * callback is logged under the concrete class name, then passed to the superclass and then to the
 * components, so components see an event after Unity has handled it. Permission results skip the
 * superclass. onDestroy clears the list after notifying the components, so they get no further
 * callbacks.
 */
package com.syrenor.utils.activities;

import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.syrenor.utils.LogConsole;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeUnityActivity extends UnityPlayerActivity  implements ActivityCompat.OnRequestPermissionsResultCallback {
    private List<ActivityComponent> components = new ArrayList<>();

    /**
     * getClass() returns the runtime class, so the log tag is the concrete subclass name.
     */
    protected final LogConsole lc = new LogConsole(getClass().getName());
    /**
     * There is no duplicate check, so a component added twice receives every callback twice.
     */
    public void AddComponent(ActivityComponent comp) {
        components.add(comp);
    }

    @Override
    protected void onResume() {
        lc.log("onResume");

        super.onResume();
        for (ActivityComponent comp : components) {
            comp.onResume();
        }
    }

    @Override
    protected void onPause() {
        lc.log("onPause");

        super.onPause();
        for (ActivityComponent comp : components) {
            comp.onPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        lc.log("onActivityResult " + requestCode);

        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityComponent comp : components) {
            comp.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        lc.log("onRequestPermissionsResult " + requestCode);

        for (ActivityComponent comp : components) {
            comp.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        lc.log("onDestroy");

        super.onDestroy();
        for (ActivityComponent comp : components) {
            comp.onDestroy();
        }
        // Drops the components so the destroyed activity no longer refers to them.
        components.clear();
    }
}
