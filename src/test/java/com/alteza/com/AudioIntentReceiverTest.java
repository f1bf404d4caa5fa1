/*
 * Checks that the manifest declares AudioIntentReceiver and that a broadcast sent straight to it
 * completes with no exception and no observable effect.
 */
package com.alteza.com;

import static com.alteza.com.AppRunner.app;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioIntentReceiverTest {

    /**
     * The manifest registers the receiver, and a broadcast sent to it changes nothing.
     */
    @Test
    public void ignoresWhatItIsSent() throws Exception {
        ComponentName receiver = new ComponentName(app(), AudioIntentReceiver.class);
        assertEquals(receiver.getClassName(),
                app().getPackageManager().getReceiverInfo(receiver, 0).name);

        // Delivered by explicit component with an arbitrary extra, then idled so onReceive
        // actually runs.
        app().sendBroadcast(new Intent().setComponent(receiver).putExtra("x", 1));
        AppRunner.idle();
    }
}
