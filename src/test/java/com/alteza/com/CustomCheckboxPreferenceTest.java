/*
 * Checks in a Robolectric test that a CustomCheckboxPreference with a long title shows that title
 * on more than one line. A nested fragment builds a screen holding only that preference. The test
 * attaches the fragment to a bare activity, idles, and then reads the title TextView of the first
 * list row.
 */
package com.alteza.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    public static class Settings extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference wrapping = new CustomCheckboxPreference(getContext());
            // The test asserts this text verbatim, so the two strings must change together.
            wrapping.setTitle("Download tracks over Wi-Fi only, to keep mobile data for calls");
            screen.addPreference(wrapping);
            setPreferenceScreen(screen);
        }
    }

    /**
     * Shown on a preference screen with the app's theme, its title is not single-line.
     */
    @Test
    public void wrapsItsTitle() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        Settings settings = new Settings();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, settings).commitNow();
        // The row lookup below relies on this idle having let the list lay out its rows; without a
        // row, getChildAt(0) would yield null.
        AppRunner.idle();

        // Child 0 is the only row, since the screen holds a single preference.
        TextView title = (TextView) settings.getListView().getChildAt(0)
                .findViewById(android.R.id.title);
        assertEquals("Download tracks over Wi-Fi only, to keep mobile data for calls",
                title.getText().toString());
        assertFalse(title.isSingleLine());
    }
}
