package com.syrenor.libs.analytics;

import android.app.Activity;

import java.util.Map;

/**
 * One analytics service that AnalyticsManager fans sessions, events, screens and header values
 * out to.
 */
public interface AnalyticsProvider
{
    void startSession(Activity activity);

    void endSession(Activity activity);

    void sendEvent(String eventId, Map<String, String> attributes);

    void trackScreen(String name);

    void setValueForIdentifier(String identifier, String value);
}
