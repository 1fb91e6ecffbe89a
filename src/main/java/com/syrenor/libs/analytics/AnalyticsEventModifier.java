package com.syrenor.libs.analytics;

import java.util.Map;

/**
 * Edits the attributes of each event in place before the providers get it.
 */
public interface AnalyticsEventModifier
{
    void editParameters(String eventId, Map<String, String> attributes);
}
