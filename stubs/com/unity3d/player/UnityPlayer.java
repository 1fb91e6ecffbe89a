// Stand-in for the Unity engine's player view: the engine is not rebuilt here. It is an empty
// view, and UnitySendMessage only logs what the engine would receive.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public void quit() {
        Log.i("Unity", "quit");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
