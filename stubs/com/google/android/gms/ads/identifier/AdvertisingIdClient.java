// Stand-in for Google Play services' advertising ID client: no device here has the ID service.
// It answers one random id for the process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info INFO = new Info(UUID.randomUUID().toString());

    public static Info getAdvertisingIdInfo(Context context) {
        return INFO;
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
