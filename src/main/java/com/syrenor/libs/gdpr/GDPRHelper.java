package com.syrenor.libs.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's consent, kept in its own preferences. One listener is told of each change.
 */
public class GDPRHelper {

	public interface ConsentListener {
		void onConsentChanged(boolean consent);
	}

	private static final String SHARED_PREFERENCE_TAG = "GDPR";
	private static final String PREF_CONSENT = "consent";

	private final SharedPreferences sharedPrefs;

	private ConsentListener consentListener;

	public GDPRHelper(Context context) {
		this.sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE);
	}

	/**
	 * False until consent is given.
	 */
	public boolean hasConsent() {
		return this.sharedPrefs.getBoolean(PREF_CONSENT, false);
	}

	public void setConsent(boolean consent) {
		this.sharedPrefs.edit().putBoolean(PREF_CONSENT, consent).apply();
		if (this.consentListener != null) {
			this.consentListener.onConsentChanged(consent);
		}
	}

	/**
	 * Replaces the earlier listener.
	 */
	public void setConsentListener(ConsentListener consentListener) {
		this.consentListener = consentListener;
	}
}
