/*
 * Callback that copies each entry of a result map into the attribution map given at construction,
 * saves the merged map as JSON through the weakly held context, then passes it to
 * AppsFlyerLib.access$5600. On an error string it saves the unmerged map and reports the error,
 * but only when AppsFlyerLib.ˏॱ is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements t.d {
    private AppsFlyerLib appsFlyerLib;
    private Map attributionData;
    /**
     * Held weakly so this callback does not keep the context alive; once cleared, saving is
     * skipped.
     */
    private WeakReference contextRef;

    AppsFlyerLib$3(AppsFlyerLib lib, Map data, WeakReference reference) {
        this.appsFlyerLib = lib;
        this.attributionData = data;
        this.contextRef = reference;
    }

    @Override
    public final void ˋ(Map<String, String> result) {
        Iterator iterator = result.keySet().iterator();

        // A key present in both maps takes the value from the result.
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            this.attributionData.put(key, result.get(key));
        }

        // Saved before passing on, so the stored JSON already holds the merged entries.
        this.saveAttribution(this.attributionData);
        AppsFlyerLib.access$5600(this.attributionData);
    }

    @Override
    public final void ˊ(String error) {
        // When this is null, neither saving nor reporting happens.
        if (AppsFlyerLib.ˏॱ != null) {
            this.saveAttribution(this.attributionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(error);
        }

    }

    // Stores the attribution data as JSON under "deeplinkAttribution" while the context is still alive.
    private void saveAttribution(Map<String, String> data) {
        if (this.contextRef.get() != null) {
            String json = (new JSONObject(data)).toString();
            AppsFlyerLib.access$5300((Context) this.contextRef.get(), "deeplinkAttribution", json);
        }

    }
}
