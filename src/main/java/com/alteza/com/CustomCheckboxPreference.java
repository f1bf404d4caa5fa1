/*
 * A checkbox preference whose title may wrap over several lines instead of being held to one; each
 * constructor only forwards to the matching superclass constructor.
 */
package com.alteza.com;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // A layout without a view with android.R.id.title returns null here, and the check below
        // then leaves the title alone.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
