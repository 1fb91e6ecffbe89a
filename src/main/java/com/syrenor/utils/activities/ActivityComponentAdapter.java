/*
 * Implements every ActivityComponent callback as a no-op, so a component can extend it and
 * override only the callbacks it needs.
 */
package com.syrenor.utils.activities;

import android.content.Intent;

public class ActivityComponentAdapter implements ActivityComponent {
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onDestroy() {

    }
}
