package com.brilelio.convert;

import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void context() {
        Context c = RuntimeEnvironment.getApplication();
        assertNotNull(c.getResources().getString(android.R.string.ok));
    }
}
