/*
 * Forwards each AnalyticsProvider call to one static LunaClient method, so the class holds only
 * the two settings that openSession needs.
 */
package com.syrenor.libs.analytics;

import android.app.Activity;

import com.localytics.android.LunaClient;
import com.localytics.android.SupportedPlatforms;

import java.util.Map;

/**
 * Hands sessions, events, screens and identifier values to Luna.
 */
class LunaAnalytics implements AnalyticsProvider
{
    private final boolean singleActivity;
    private final SupportedPlatforms platform;

    LunaAnalytics(boolean singleActivity, SupportedPlatforms platform)
    {
        this.singleActivity = singleActivity;
        this.platform = platform;
    }

    @Override
    public void startSession(Activity activity)
    {
        // The single-activity flag and platform given at construction are passed on every open,
        // not only the first.
        LunaClient.openSession(activity, singleActivity, platform);
    }

    @Override
    public void endSession(Activity activity)
    {
        // closeSession takes no activity, so the argument is dropped here.
        LunaClient.closeSession();
    }

    @Override
    public void sendEvent(String eventId, Map<String, String> attributes)
    {
        LunaClient.tagEvent(eventId, attributes);
    }

    @Override
    public void trackScreen(String name)
    {
        LunaClient.tagScreen(name);
    }

    @Override
    public void setValueForIdentifier(String identifier, String value)
    {
        LunaClient.setIdentifier(identifier, value);
    }
}
