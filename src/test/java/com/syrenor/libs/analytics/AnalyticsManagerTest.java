/*
 * Exercises AnalyticsManager with Robolectric, with Luna and Flurry as providers; Luna's output is
 * read back from the log under tag Luna and from LunaClient's identifier map. Each test clears the
 * singleton and the identifiers, then builds a fresh manager whose event modifier adds build 7 and
 * whose header modifier sets player p1. The tests cover init and getInstance, nested session
 * counting, events queued before a session, once-only events that outlive a rebuild, header order,
 * info lookups and consent updates.
 */
package com.syrenor.libs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.localytics.android.LunaClient;
import com.syrenor.libs.gdpr.GDPRHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final GDPRHelper gdprHelper = new GDPRHelper(app);
    /**
     * Shared by every Recorder, so the order of entries shows the order of calls across listeners.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private AnalyticsManager manager;

    /** Records what a listener hears. */
    private class Recorder implements AnalyticsListener {
        final String name;

        Recorder(String name) {
            this.name = name;
        }

        public void onSessionStarted() { heard.add(name + " started"); }
        public void onSessionEnded() { heard.add(name + " ended"); }
        public void onEventPosted(String eventId, Map<String, String> attributes, boolean unique) {
            heard.add(name + " " + eventId + (unique ? " once" : ""));
        }
    }

    @Before
    public void setUp() throws Exception {
        // The manager is a static singleton; without this reset the previous test's instance would
        // leak in and getInstance would not fail.
        AnalyticsManager.instance = null;
        // Identifiers sit in a static map of the client; clearing it keeps one test's consent or
        // customer values out of the next.
        Field identifiers = LunaClient.class.getDeclaredField("identifiers");
        identifiers.setAccessible(true);
        ((Map<?, ?>) identifiers.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = build();
    }

    /**
     * Also used to stand for a restart over the same stored state.
     */
    private AnalyticsManager build() {
        return AnalyticsManager.init(app, gdprHelper).withLuna(true).withFlurry("FLURRY_TEST_KEY")
                .withModifier((eventId, attributes) -> attributes.put("build", "7"))
                .withModifier(header -> header.put("player", "p1"))
                .finishInit();
    }

    private static List<String> luna() {
        return ShadowLog.getLogsForTag("Luna").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static Map<String, String> attributes(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void initBuildsTheManagerWithItsProvidersAndModifiers() {
        assertSame(manager, AnalyticsManager.getInstance());
        assertEquals(attributes("player", "p1"), manager.createHeader());
        manager.startSession(activity);
        // The log line carries the flag from withLuna(true) and the GOOGLE platform.
        assertEquals("session opened (GOOGLE, single activity true)", luna().get(0));
        assertTrue(com.flurry.android.FlurryAgent.isSessionActive());
    }

    @Test
    public void getInstanceBeforeInitAndInitWithoutAHelperFail() {
        AnalyticsManager.instance = null;
        assertThrows(IllegalArgumentException.class, AnalyticsManager::getInstance);
        // A null GDPRHelper fails an assertion in finishInit rather than throwing an exception.
        assertThrows(AssertionError.class, () -> AnalyticsManager.init(app, null).finishInit());
    }

    @Test
    public void nestedSessionsReachProvidersAndListenersOnce() {
        manager.addListener(new Recorder("listener"));
        manager.addSessionListener(new Recorder("session"));
        manager.startSession(activity);
        // The second start only deepens the count and the first end only lowers it, so providers
        // and listeners hear one start and one end.
        manager.startSession(activity);
        manager.endSession(activity);
        assertEquals(List.of("listener started", "session started"), sortedHeard());
        manager.endSession(activity);
        // The consent identifier is set once, when the real session opens.
        assertEquals(List.of("session opened (GOOGLE, single activity true)", "identifier gdpr_consent=false", "session closed"), luna());
        assertEquals(List.of("listener ended", "listener started", "session ended", "session started"), sortedHeard());
        assertTrue(ShadowLog.getLogsForTag("Monitoring").stream().anyMatch(l -> l.msg.startsWith("Session lasted ")));
    }

    private List<String> sortedHeard() {
        return heard.stream().sorted().collect(Collectors.toList());
    }

    @Test
    public void eventsAreEditedAndSentWithInvalidAttributesRemoved() {
        manager.startSession(activity);
        // The empty key and the empty value are removed; the modifier then adds build 7 to the
        // caller's own map.
        Map<String, String> attributes = attributes("level", "3", "", "x", "empty", "");
        manager.sendEvent("level_up", attributes);
        assertEquals(attributes("level", "3", "build", "7"), attributes);
        assertTrue(luna().contains("event level_up " + attributes));
    }

    @Test
    public void anEventWithNoSessionIsSentAtTheNextStart() {
        manager.addListener(new Recorder("listener"));
        manager.sendEvent("early", attributes("a", "1"));
        assertTrue(luna().isEmpty());
        manager.startSession(activity);
        assertTrue(luna().contains("event early " + attributes("a", "1", "build", "7")));
        // The listener hears the event when it is sent, then the start, then the event again as it
        // leaves the queue.
        assertEquals(List.of("listener early", "listener started", "listener early"), heard);
        manager.endSession(activity);
        manager.startSession(activity);
        // The queue is emptied after sending, so a second session does not resend it.
        assertEquals(1, luna().stream().filter(m -> m.startsWith("event early")).count());
    }

    @Test
    public void aOnceEventIsSentOnceAcrossRestarts() {
        manager.startSession(activity);
        assertTrue(manager.sendEventOnce("tutorial_done"));
        assertFalse(manager.sendEventOnce("tutorial_done"));
        manager.endSession(activity);

        // A new manager over the same storage still knows the event was sent.
        AnalyticsManager restarted = build();
        restarted.startSession(activity);
        assertFalse(restarted.sendEventOnce("tutorial_done"));
        assertEquals(1, luna().stream().filter(m -> m.startsWith("event tutorial_done")).count());
    }

    @Test
    public void aOnceEventQueuedTwiceBeforeASessionIsSentOnce() {
        manager.sendEventOnce("first_launch");
        // Uniqueness holds while events are queued, not only after they are sent.
        manager.sendEventOnce("first_launch");
        manager.startSession(activity);
        assertEquals(1, luna().stream().filter(m -> m.startsWith("event first_launch")).count());
    }

    @Test
    public void screensAreTracked() {
        // No session is started, yet the screen still reaches Luna.
        manager.trackScreen("shop");
        assertTrue(luna().contains("screen shop"));
    }

    @Test
    public void headersAreBuiltInOrderAndValuesReachProviders() {
        // Added modifiers run after the builder's, so p2 overwrites p1.
        manager.addHeaderModifier(header -> header.put("player", "p2"));
        assertEquals(attributes("player", "p2"), manager.createHeader());
        manager.addHeaderModifier("CUSTOMER_ID", "c-42");
        assertEquals("c-42", manager.getInfo(AnalyticsInfo.CUSTOMER_ID, "none"));
    }

    @Test
    public void infoComesFromTheInstallStateOrFallsBackToItsDefault() {
        assertTrue(manager.isFirstRun());
        assertEquals("true", manager.getInfo(AnalyticsInfo.IS_FRESH_INSTALL, "false"));
        assertEquals("none", manager.getInfo(AnalyticsInfo.CUSTOMER_ID, "none"));
        // Without a default, an unknown value gives null.
        assertNull(manager.getInfo(AnalyticsInfo.CUSTOMER_ID));
    }

    @Test
    public void aConsentChangeReachesTheProviders() {
        manager.startSession(activity);
        assertEquals("false", LunaClient.getInfo("gdpr_consent"));
        // setConsent calls the subscriber, which pushes the new value to the providers at once.
        gdprHelper.setConsent(true);
        assertEquals("true", LunaClient.getInfo("gdpr_consent"));
    }
}
