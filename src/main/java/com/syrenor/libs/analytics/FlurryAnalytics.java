/*
 * Adapts each AnalyticsProvider call to a static FlurryAgent call. Flurry is built once per
 * instance, on the first startSession, with data sale opt-out set to the opposite of the consent
 * the GDPRHelper holds at that moment, so a later consent change does not rebuild it. Screens
 * become plain Flurry events named after the screen, and identifier values become session
 * properties.
 */
package com.syrenor.libs.analytics;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.syrenor.libs.gdpr.GDPRHelper;

import java.util.Map;

/**
 * Hands sessions, events, screens and identifier values to Flurry. Flurry is set up at the first
 * session start, with the user's consent at that time.
 */
class FlurryAnalytics implements AnalyticsProvider
{
    private final String flurryId;
    private final GDPRHelper gdprHelper;
    /**
     * Set after the first build, so each later start only calls onStartSession.
     */
    private boolean built;

    FlurryAnalytics(String flurryId, GDPRHelper gdprHelper)
    {
        this.flurryId = flurryId;
        this.gdprHelper = gdprHelper;
    }

    @Override
    public void startSession(Activity activity)
    {
        if (!built)
        {
            new FlurryAgent.Builder().withDataSaleOptOut(!gdprHelper.hasConsent()).build(activity, flurryId);
            built = true;
        }
        FlurryAgent.onStartSession(activity);
    }

    @Override
    public void endSession(Activity activity)
    {
        FlurryAgent.onEndSession(activity);
    }

    @Override
    public void sendEvent(String eventId, Map<String, String> attributes)
    {
        FlurryAgent.logEvent(eventId, attributes);
    }

    @Override
    public void trackScreen(String name)
    {
        FlurryAgent.logEvent(name);
    }

    @Override
    public void setValueForIdentifier(String identifier, String value)
    {
        FlurryAgent.addSessionProperty(identifier, value);
    }
}
