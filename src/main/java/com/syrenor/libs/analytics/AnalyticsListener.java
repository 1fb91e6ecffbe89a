package com.syrenor.libs.analytics;

import java.util.Map;

/**
 * Told of sessions and of each event posted, unique for sendEventOnce.
 */
public interface AnalyticsListener extends AnalyticsSessionListener
{
    void onEventPosted(String eventId, Map<String, String> attributes, boolean unique);
}
