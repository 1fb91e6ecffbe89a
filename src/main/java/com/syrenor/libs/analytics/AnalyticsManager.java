package com.syrenor.libs.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrenor.libs.core.Logger;
import com.syrenor.libs.gdpr.GDPRHelper;
import com.syrenor.libs.monitoring.Monitoring;
import com.google.gson.Gson;
import com.localytics.android.LunaClient;
import com.localytics.android.LunaInfoRetriever;
import com.localytics.android.SupportedPlatforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;

/**
 * Singleton that fans events, screens and header values out to the configured providers. Events
 * posted while no session is open are stored in preferences and replayed on the next session
 * start.
 */
public class AnalyticsManager
{
    public static final String SHARED_PREFERENCE_TAG = "Analytics";

    /**
     * Pending events are stored as one string of JSON objects joined by this marker. Event names
     * and values must not contain it, or replay splits the entry in the wrong place.
     */
    private static final String EVENT_SEPARATOR = "<#!E!#>";
    private static final String PREF_PENDING_EVENTS = "pending_events";
    public static final Gson GSON = new Gson();

    /**
     * Set by Builder.finishInit; each call replaces the previous instance.
     */
    protected static AnalyticsManager instance;

    private final Context context;
    private final List<AnalyticsProvider> analyticsProviders;
    private final Set<AnalyticsEventModifier> eventModifiers;
    private final Set<AnalyticsHeaderModifier> headerModifiers;
    private final Set<AnalyticsSessionListener> sessionListeners;
    private final Set<AnalyticsListener> listeners;
    /**
     * Number of startSession calls not yet matched by endSession. A session counts as open while
     * this is above 0.
     */
    private int sessionRefCount;
    private SharedPreferences sharedPrefs;

    private boolean debug;

    private GDPRHelper gdprHelper;

    protected AnalyticsManager(final String flurryId, boolean useLuna, Context context, boolean debug,
                               boolean lunaSingleActivity, final SupportedPlatforms platform,
                               GDPRHelper gdprHelper)
    {
        // Keeps the application context so an Activity passed in is not held for the manager's
        // lifetime.
        this.context = context.getApplicationContext();
        analyticsProviders = new ArrayList<>();
        // Linked sets run modifiers and listeners in the order they were added and ignore
        // duplicates.
        eventModifiers = new LinkedHashSet<>();
        headerModifiers = new LinkedHashSet<>();
        sessionListeners = new LinkedHashSet<>();
        listeners = new LinkedHashSet<>();
        sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE);
        this.gdprHelper = gdprHelper;
        this.debug = debug;

        if (useLuna)
        {
            LunaAnalytics lunaAnalytics = new LunaAnalytics(lunaSingleActivity, platform);
            analyticsProviders.add(lunaAnalytics);
        }
        // Throws AssertionError when gdprHelper is null, so no instance is ever built without one.
        Assert.assertNotNull("You must set the gdprHelper", gdprHelper);
        if (flurryId != null)
        {
            FlurryAnalytics flurryAnalytics = new FlurryAnalytics(flurryId, gdprHelper);
            analyticsProviders.add(flurryAnalytics);
        }

        Monitoring.init(context).withDebug(debug).build();
    }

    /**
     * Method that return the static instance of this class, used for singleton purpose
     *
     * @return The AnalyticsManager instance
     * @throws IllegalArgumentException if AnalyticsManager was not initialized through finishInit()
     */
    public static AnalyticsManager getInstance()
    {
        // Fails until Builder.finishInit has run.
        if (instance == null)
        {
            throw new IllegalArgumentException("You must call init() first");
        }

        return instance;
    }

    /**
     * Will start the session on configured providers
     *
     * @param activity A reference to the device activity
     */
    public void startSession(Activity activity)
    {
        // The count and provider calls are guarded by this instance's monitor.
        synchronized (this)
        {
            sessionRefCount++;
            Logger.log(this, "Start session requested; refCount=" + sessionRefCount);
            // so the 2nd time onwards startSession() is called it will not actually be started
            if (sessionRefCount > 1)
            {
                return;
            }

            // Only the first of nested starts reaches providers. For example, two activities
            // starting give refCount 2, but providers start once.
            for (AnalyticsProvider provider : analyticsProviders)
            {
                provider.startSession(activity);
            }

            for (AnalyticsSessionListener listener : sessionListeners)
            {
                listener.onSessionStarted();
            }

            for (AnalyticsListener listener : listeners)
            {
                listener.onSessionStarted();
            }

            // Runs after refCount is already 1, so replayed events see an open session and are
            // sent rather than queued again.
            flushPendingEvents();

            Monitoring.onStart();

            // Runs on every real start, that is, each time the count goes from 0 to 1.
            AnalyticsGDPRSubscriber.subscribe( this, gdprHelper );
        }
    }

    /**
     * Will end the session on configured providers
     *
     * @param activity A reference to the device activity
     */
    public void endSession(Activity activity)
    {
        synchronized (this)
        {

            // An unmatched endSession takes the count from 0 to -1. It is then clamped to 0 and
            // still reaches providers and listeners.
            sessionRefCount--;
            Logger.log(this, "End session requested; refCount=" + sessionRefCount);

            // only end the session when the last reference is released
            if (sessionRefCount > 0)
            {
                return;
            }
            sessionRefCount = 0; // so it should not go lower than 0

            for (AnalyticsProvider provider : analyticsProviders)
            {
                provider.endSession(activity);
            }

            for (AnalyticsSessionListener listener : sessionListeners)
            {
                listener.onSessionEnded();
            }

            for (AnalyticsListener listener : listeners)
            {
                listener.onSessionEnded();
            }

            Monitoring.onStop();
        }
    }

    /**
     * This method will send an event with the given identifier to the configured providers.
     * If no session is active, the event will be sent the next time one is started.
     *
     * @param eventId The event identifier
     */
    public void sendEvent(String eventId)
    {
        sendEvent(eventId, null);
    }

    /**
     * This method will send an event with the given identifier and parameters to the configured providers.
     * If no session is active, the event will be sent the next time one is started.
     *
     * @param eventId    The event identifier
     * @param attributes A map containing extra parameters to attach to the event
     */
    public void sendEvent(String eventId, Map<String, String> attributes)
    {
        // Null ids are dropped before listeners are told.
        if (eventId == null)
        {
            Logger.warn(this, "Sending Null event");
            return;
        }

        // Listeners hear about the event even when it is only queued. A queued event is reported
        // again when it is replayed.
        for (AnalyticsListener listener : listeners)
        {
            listener.onEventPosted(eventId, attributes, false);
        }

        sendEventInternal(eventId, attributes);
    }

    /**
     * This method will create an event with the given identifier ONLY if it has not been sent before.
     * This means that only the first time the method is called the corresponding event will be posted.
     * Successive calls with the same eventId will have no effect and the method will return false.
     *
     * @param eventId The event identifier
     * @return true if the event has been posted, false otherwise.
     */
    public boolean sendEventOnce(String eventId)
    {
        return sendEventOnce(eventId, null);
    }

    /**
     * This method will create an event with the given identifier and parameters ONLY if it has not been sent before.
     * This means that only the first time the method is called the corresponding event will be posted.
     * Successive calls with the same eventId will have no effect and the method will return false.
     *
     * @param eventId    The event identifier
     * @param attributes A map containing extra parameters to attach to the event
     * @return true if the event has been posted, false otherwise.
     */
    public boolean sendEventOnce(String eventId, Map<String, String> attributes)
    {
        if (eventId == null)
        {
            Logger.warn(this, "Sending Null event");
            return false;
        }

        for (AnalyticsListener listener : listeners)
        {
            listener.onEventPosted(eventId, attributes, true);
        }

        // The sent flag lives in the same preferences file, keyed by the event id itself. It is
        // only set after a real send. Repeated calls before a session each queue a copy, but on
        // replay only the first sends and the rest return false.
        boolean shouldSend = !sharedPrefs.getBoolean(eventId, false);
        if (shouldSend)
        {
            if (isSessionOpen())
            {
                // send the event
                sendEventInternal(eventId, attributes);

                // set that this event has been sent
                sharedPrefs.edit().putBoolean(eventId, true).apply();
            }
            else
            {
                // Keep track of pending events
                addPendingEvent(eventId, attributes, true);
            }
        }

        // Also returns true when the event was only queued.
        return shouldSend;
    }

    //TODO: make sure no other thread is accessing the sessionRefCount field
    private void sendEventInternal(String eventId, Map<String, String> attributes)
    {
        // Reads refCount outside the monitor.
        if (!isSessionOpen())
        {
            addPendingEvent(eventId, attributes, false);
            return;
        }

        if (attributes != null)
        {
            Iterator<Map.Entry<String, String>> iterator = attributes.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                String value = next.getValue();
                // Null or empty entries are removed from the caller's map, so the map passed in
                // must be mutable.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
                {
                    Logger.warn(this, "Send event '%s' - Removing invalid attribute: '%s'='%s'", eventId, key, value);
                    iterator.remove(); // we safely can remove elements from the Map while iterating because we use the iterator
                }
            }

        }

        try
        {
            // Modifiers edit the map in place. When any exist, a null map becomes a new HashMap
            // they can fill.
            attributes = callEventModifiers(eventId, attributes);
            for (AnalyticsProvider analyticsProvider : analyticsProviders)
            {
                analyticsProvider.sendEvent(eventId, attributes);
            }
            Logger.log(this, "Event %s - Params: %s", eventId, attributes);
        }
        catch (Exception e)
        {
            // Provider failures are swallowed in release and rethrown in debug.
            if (debug)
            {
                throw e;
            }
        }
    }

    //TODO: make sure no other thread is accessing the eventModifiers field
    private Map<String, String> callEventModifiers(String eventId, Map<String, String> attributes)
    {
        if (!eventModifiers.isEmpty())
        {
            if (attributes == null)
            {
                attributes = new HashMap<>();
            }

            for (AnalyticsEventModifier modifier : eventModifiers)
            {
                modifier.editParameters(eventId, attributes);
            }
        }
        return attributes;
    }

    /**
     * This method will track the given screen name on the configured providers
     *
     * @param name Screen name to be sent
     */
    public void trackScreen(String name)
    {
        try
        {
            for (AnalyticsProvider analyticsProvider : analyticsProviders)
            {
                analyticsProvider.trackScreen(name);
            }
            Logger.log(this, "Track screen %s", name);
        }
        catch (IllegalStateException e)
        {
            if (debug)
            {
                throw e;
            }
        }
    }

    /**
     * Replays events in the order they were queued.
     */
    private void flushPendingEvents()
    {
        Event[] pendingEvents = getPendingEvents();
        if (pendingEvents != null)
        {
            Logger.log(this, "Flushing pending events now");
            for (Event event : pendingEvents)
            {
                // Unique events go back through sendEventOnce so their sent flag is checked and
                // set.
                if (event.unique)
                {
                    // if sendEventOnce() was previously called with this event, call it the right way
                    sendEventOnce(event.name, event.params);
                }
                else
                {
                    sendEvent(event.name, event.params);
                }
            }

            // remove the pending events after sending all of them
            sharedPrefs.edit().remove(PREF_PENDING_EVENTS).apply();
        }
    }

    public boolean isDebug()
    {
        return debug;
    }

    public void addEventModifier(AnalyticsEventModifier eventModifier)
    {
        if (eventModifier == null)
        {
            if (debug)
            {
                throw new IllegalArgumentException("The modifier cannot be null");
            }
            else
            {
                return;
            }
        }

        eventModifiers.add(eventModifier);
    }

    public void removeEventModifier(AnalyticsEventModifier eventModifier)
    {
        eventModifiers.remove(eventModifier);
    }

    /**
     * @return A {@link Set} containing the added event modifiers
     */
    Set<AnalyticsEventModifier> getEventModifiers()
    {
        // Returns the live set, not a copy.
        return eventModifiers;
    }

    public void addHeaderModifier(AnalyticsHeaderModifier headerModifier)
    {
        if (headerModifier == null)
        {
            if (debug)
            {
                throw new IllegalArgumentException("The modifier cannot be null");
            }
            else
            {
                return;
            }
        }

        headerModifiers.add(headerModifier);
    }

    /**
     * Pushes the value straight to every provider without storing it in headerModifiers. Only the
     * value is null-checked.
     */
    public void addHeaderModifier(String identifier, String value)
    {
        if (value == null)
        {
            if (debug)
            {
                throw new IllegalArgumentException("The modifier cannot be null");
            }
            else
            {
                return;
            }
        }

        try
        {
            for (AnalyticsProvider analyticsProvider : analyticsProviders)
            {
                analyticsProvider.setValueForIdentifier(identifier, value);
            }
            Logger.log(this, "Add header modifer %s:%s", identifier, value);
        }
        catch (Exception e)
        {
            Logger.warn(this, "Could not add header modifier %s:%s. Exception: %s", identifier, value, e);
            if (debug)
            {
                throw e;
            }
        }
    }

    public void removeHeaderModifier(AnalyticsHeaderModifier headerModifier)
    {
        headerModifiers.remove(headerModifier);
    }

    /**
     * Builds a new map on each call. Modifiers run in insertion order, so a later one can
     * overwrite an earlier key.
     */
    public Map<String, String> createHeader()
    {
        Map<String, String> header = new HashMap<>();
        if (headerModifiers.isEmpty())
        {
            return header;
        }

        try
        {
            for (AnalyticsHeaderModifier headerModifier : headerModifiers)
            {
                if (headerModifier != null)
                {
                    headerModifier.editHeader(header);
                }
            }
        }
        catch (Exception e)
        {
            if (debug)
            {
                throw e;
            }
        }

        return header;
    }

    @Deprecated
    public void addSessionListener(AnalyticsSessionListener sessionListener)
    {
        if (sessionListener == null)
        {
            if (debug)
            {
                throw new IllegalArgumentException("The listener cannot be null");
            }
            else
            {
                return;
            }
        }

        sessionListeners.add(sessionListener);
    }

    @Deprecated
    public void removeSessionListener(AnalyticsSessionListener sessionListener)
    {
        sessionListeners.remove(sessionListener);
    }

    public void addListener(AnalyticsListener listener)
    {
        if (listener == null)
        {
            if (debug)
            {
                throw new IllegalArgumentException("The listener cannot be null");
            }
            else
            {
                Logger.warn(this, "Tried to add a null analytics listener");
                return;
            }
        }

        listeners.add(listener);
    }

    public void removeListener(AnalyticsListener listener)
    {
        listeners.remove(listener);
    }

    private boolean isSessionOpen()
    {
        return sessionRefCount > 0;
    }

    private synchronized void addPendingEvent(String name, Map<String, String> params, boolean unique)
    {
        Logger.warn(this, "Event '%s' will be sent when a session is started - Params: %s", name, params);
        Event event = new Event(name, params, unique);
        String serializedEvent = GSON.toJson(event);
        String oldEvents = sharedPrefs.getString(PREF_PENDING_EVENTS, null);
        if (!TextUtils.isEmpty(oldEvents))
        {
            oldEvents += EVENT_SEPARATOR + serializedEvent;
        }
        else
        {
            oldEvents = serializedEvent;
        }
        sharedPrefs.edit().putString(PREF_PENDING_EVENTS, oldEvents).apply();
    }

    @Nullable
    private Event[] getPendingEvents()
    {
        // Null means nothing is queued.
        String oldEvents = sharedPrefs.getString(PREF_PENDING_EVENTS, null);
        if (!TextUtils.isEmpty(oldEvents))
        {
            // split treats the marker as a regex. None of its characters are special in a regex,
            // so it matches literally.
            String[] eventArray = oldEvents.split(EVENT_SEPARATOR);
            Event[] events = new Event[eventArray.length];
            for (int i = 0; i < eventArray.length; i++)
            {
                String eventString = eventArray[i];
                events[i] = GSON.fromJson(eventString, Event.class);
            }
            return events;
        }
        else
        {
            return null;
        }
    }

    /**
     * Deprecated. verify {@link AnalyticsInfo} instead
     *
     * @return If its first run of (ever)
     * @see AnalyticsInfo#IS_FRESH_INSTALL
     */
    @Deprecated
    public boolean isFirstRun()
    {
        return LunaInfoRetriever.isFirstRun(context);
    }

    /**
     * Deprecated. Use {@link #getInfo(AnalyticsInfo, String)}
     *
     * @param info Desired information to retrieve
     * @return Returns data of the desired information
     * @see AnalyticsInfo
     */
    @Deprecated
    public String getInfo(AnalyticsInfo info)
    {
        return getInfo(info, null);
    }

    /**
     * Retrieves a piece of information about the user.
     *
     * @param info         Desired information to retrieve
     * @param defaultValue Value to be used in case the information is not set yet
     * @return Returns data of the desired information
     * @see AnalyticsInfo
     */
    @Deprecated
    public String getInfo(AnalyticsInfo info, String defaultValue)
    {
        // Fresh-install state is answered locally. Other info comes from LunaClient, with
        // defaultValue used when it is empty or missing.
        if (info == AnalyticsInfo.IS_FRESH_INSTALL)
        {
            return String.valueOf(isFirstRun());
        }
        else
        {
            String value = LunaClient.getInfo(info.name());
            if (TextUtils.isEmpty(value))
            {
                value = defaultValue;
            }
            return value;
        }
    }


    public static Builder init(Context context, @NonNull GDPRHelper gdprHelper)
    {
        return new Builder(context, gdprHelper);
    }

    public static class Builder
    {
        private GDPRHelper gdprHelper;
        private Context context;
        private String flurryId;
        private boolean useLuna;
        private Set<AnalyticsEventModifier> eventModifiers;
        private Set<AnalyticsHeaderModifier> headerModifiers;
        private boolean singleActivity;
        private SupportedPlatforms platform;
        private boolean isDebug;

        /**
         * The platform defaults to GOOGLE unless withPlatform changes it.
         */
        protected Builder(Context context, @NonNull GDPRHelper gdprHelper)
        {
            this.context = context;
            eventModifiers = new HashSet<>();
            headerModifiers = new HashSet<>();
            // by default we set the platform to GOOGLE
            platform = SupportedPlatforms.GOOGLE;
            this.gdprHelper = gdprHelper;
        }

        /**
         * Call this method to enable Localytics events tracking
         *
         * @return this instance
         */
        @Deprecated
        public Builder withLuna(boolean useLuna, boolean singleActivity)
        {
            // The useLuna argument is ignored; Luna is always enabled.
            return withLuna(singleActivity);
        }

        /**
         * Call this method to enable Localytics events tracking
         *
         * @param singleActivity    If the app has only a single activity, {@code true} should be passed. If more activities are present, then {@code false}
         *                          should be passed. If the number of activities is not fixed (i.e. during development) or unknown, pass {@code true} to this
         *                          flag since it allows a least one application per session. Note that if there are multiple, non-nested activities, then the
         *                          session could be underreported by approximately the number of activities minus one. If there is only one activity, per the
         *                          flag, and that activity has multiple sub-activities then the session tracking could be in error by approximately the number
         *                          of sub-activities minus one.
         * @return this instance
         */
        public Builder withLuna(boolean singleActivity)
        {
            this.useLuna = true;
            this.singleActivity = singleActivity;
            return this;
        }

        /**
         * Call this method to enable an alternative Analytics Provider
         *
         * @param flurryId FlurryId
         * @return this instance
         */
        public Builder withFlurry(String flurryId)
        {
            this.flurryId = flurryId;
            return this;
        }

        /**
         * Call this method to set the debugging mode
         *
         * @return this instance
         */
        public Builder withDebug(boolean isDebug)
        {
            this.isDebug = isDebug;
            return this;
        }

        /**
         * Accepted so older callers still compile; it has no effect.
         */
        @Deprecated
        public Builder withRetention(int[] retentions)
        {
            return this;
        }

        /**
         * Call this method to add a new Event modifier
         *
         * @param eventModifier Modifier to be added
         * @return this instance
         */
        public Builder withModifier(AnalyticsEventModifier eventModifier)
        {
            eventModifiers.add(eventModifier);
            return this;
        }

        /**
         * Call this method to add a new Header modifier
         *
         * @param headerModifier Modifier to be added
         * @return this instance
         */
        public Builder withModifier(AnalyticsHeaderModifier headerModifier)
        {
            headerModifiers.add(headerModifier);
            return this;
        }

        /**
         * Call this method to set the Luna platform (GOOGLE, HUAWEI etc)
         *
         * @param platform - the new platform.
         * @return this instance
         */
        public Builder withPlatform(SupportedPlatforms platform)
        {
            if (platform == null)
            {
                // A null platform keeps the current one. It only throws if withDebug(true) was
                // called earlier in the chain.
                if (isDebug)
                {
                    throw new IllegalArgumentException("Platform cannot be null");
                }
            }
            else
            {
                this.platform = platform;
            }
            return this;
        }

        /**
         * Call this method to finish the initialization of the {@link AnalyticsManager}
         *
         * @return the initialized {@link AnalyticsManager} instance
         */
        public AnalyticsManager finishInit()
        {
            // Builder modifiers go through the add methods, so a null one throws in debug and is
            // skipped otherwise.
            instance = new AnalyticsManager(flurryId, useLuna, context, isDebug, singleActivity, platform, gdprHelper);
            for (AnalyticsEventModifier eventModifier : eventModifiers)
            {
                instance.addEventModifier(eventModifier);
            }

            for (AnalyticsHeaderModifier headerModifier : headerModifiers)
            {
                instance.addHeaderModifier(headerModifier);
            }

            return instance;
        }

        /**
         * Has no effect.
         */
        public Builder withGoogleAnalytics(String property)
        {
            return this;
        }
    }
}
