package com.sollavex.filemanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * A preference row holding a RadioGroup (id radio_group) from the layout given in the preference
 * XML. The row stores nothing itself: whoever owns it reads and saves the checked button through
 * the OnBindListener, which is called each time the row is bound.
 */
public class RadioGroupPreference extends Preference {

    public interface OnBindListener {
        void onBind(PreferenceViewHolder holder);
    }

    private OnBindListener onBindListener;
    private RadioGroup radioGroup;

    public RadioGroupPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RadioGroupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioGroupPreference(Context context) {
        super(context);
    }

    public void setOnBindListener(OnBindListener listener) {
        this.onBindListener = listener;
    }

    /**
     * The group of the row bound last, or null before the row has been bound.
     */
    public RadioGroup getRadioGroup() {
        return radioGroup;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        radioGroup = (RadioGroup) holder.findViewById(R.id.radio_group);
        if (onBindListener != null) {
            onBindListener.onBind(holder);
        }
    }
}
