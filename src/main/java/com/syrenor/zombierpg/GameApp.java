/*
 * An application class that publishes itself through getInstance once onCreate runs; before that
 * getInstance returns null.
 */
package com.syrenor.zombierpg;

import androidx.multidex.MultiDexApplication;

public class GameApp extends MultiDexApplication {
    private static GameApp instance = null;

    public static GameApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
