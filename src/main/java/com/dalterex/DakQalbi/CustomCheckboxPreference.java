/*
 * A checkbox preference whose title may wrap onto several lines. After the standard binding,
 * onBindViewHolder looks up the title view by the platform's title id and turns single-line mode
 * off; every other part of the row is left as the parent class binds it.
 */
package com.dalterex.DakQalbi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        // A layout without a title view returns null here, and binding then skips the change
        // instead of throwing.
        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }
}
