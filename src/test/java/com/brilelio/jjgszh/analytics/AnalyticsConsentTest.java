package com.brilelio.jjgszh.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brilelio.convert.AnalyticsConsentManager;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConsentTest {
    @Test
    public void acceptThenRevoke() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsClient.install(app);
        AnalyticsConsentManager.initialize(app);
        assertFalse(AnalyticsConsentManager.hasConsent(app));
        assertEquals("", AnalyticsClient.installId());

        AnalyticsConsentManager.grantConsentAndInitialize(app);
        assertTrue(AnalyticsConsentManager.hasConsent(app));
        assertFalse(AnalyticsClient.installId().isEmpty());
        AnalyticsClient.trackBlocking("app_crash", "stability", Collections.singletonMap("type", "X"));
        Field field = AnalyticsClient.class.getDeclaredField("store");
        field.setAccessible(true);
        AnalyticsStore store = (AnalyticsStore) field.get(null);
        assertEquals(1L, store.pendingEvents());

        AnalyticsConsentManager.revokeConsent(app);
        assertFalse(AnalyticsConsentManager.hasConsent(app));
        assertFalse(AnalyticsClient.isEnabled());
        assertEquals("", AnalyticsClient.installId());
        assertEquals(0L, store.pendingEvents());
        AnalyticsClient.trackBlocking("app_crash", "stability", null);
        assertEquals(0L, store.pendingEvents());
    }
}
