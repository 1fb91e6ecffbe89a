package com.syrenor.libs.analytics;

import com.syrenor.libs.gdpr.GDPRHelper;

/**
 * Sets the user's consent, now and at each change, on every provider as "gdpr_consent".
 */
public class AnalyticsGDPRSubscriber implements GDPRHelper.ConsentListener
{
    private final AnalyticsManager manager;

    private AnalyticsGDPRSubscriber(AnalyticsManager manager)
    {
        this.manager = manager;
    }

    /**
     * Replaces any earlier consent listener of the helper.
     */
    public static void subscribe(AnalyticsManager manager, GDPRHelper gdprHelper)
    {
        AnalyticsGDPRSubscriber subscriber = new AnalyticsGDPRSubscriber(manager);
        gdprHelper.setConsentListener(subscriber);
        subscriber.onConsentChanged(gdprHelper.hasConsent());
    }

    @Override
    public void onConsentChanged(boolean consent)
    {
        manager.addHeaderModifier("gdpr_consent", String.valueOf(consent));
    }
}
