package com.syrenor.libs.analytics;

/**
 * Told when a session really starts and ends.
 */
public interface AnalyticsSessionListener
{
    void onSessionStarted();

    void onSessionEnded();
}
