/*
 * Checks that RotationLock.GetRotationSetting returns the system ACCELEROMETER_ROTATION value: 0
 * on Robolectric's fresh settings, where it is unset, then 1 after the test writes it.
 */
package com.syrenor.rotationlock;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RotationLockTest {

    @Test
    public void readsTheAutoRotateSettingAndZeroWhenUnset() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0, RotationLock.GetRotationSetting(app));
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(1, RotationLock.GetRotationSetting(app));
    }
}
