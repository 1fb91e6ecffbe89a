/*
 * Returns the system auto-rotate setting, 1 when on and 0 when off, and 0 if reading it throws.
 */
package com.syrenor.rotationlock;

import android.content.Context;

public class RotationLock {
	public static int GetRotationSetting(Context context){
		int autorot = 0;
		try {
			autorot = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION);
		}catch (Exception e){}
		return autorot;
	}
}
