package com.syrenor.libs.analytics;

/**
 * Information about the user that AnalyticsManager.getInfo answers. CUSTOMER_ID is the value set
 * with addHeaderModifier("CUSTOMER_ID", value).
 */
public enum AnalyticsInfo
{
    IS_FRESH_INSTALL,
    CUSTOMER_ID
}
