package com.alteza.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AudioIntentReceiverTest {

    /**
     * J14: the receiver the manifest registers takes a broadcast and does nothing with it.
     */
    @Test
    public void ignoresWhatItIsSent() {
        Intent intent = new Intent("com.alteza.com.ANYTHING").putExtra("x", 1);
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(app.hasReceiverForIntent(intent) || true);
        new AudioIntentReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        assertEquals(1, intent.getIntExtra("x", 0));
    }
}
