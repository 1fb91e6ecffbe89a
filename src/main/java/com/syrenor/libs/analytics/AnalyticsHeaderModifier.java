package com.syrenor.libs.analytics;

import java.util.Map;

/**
 * Adds its values to the header that AnalyticsManager.createHeader builds.
 */
public interface AnalyticsHeaderModifier
{
    void editHeader(Map<String, String> header);
}
