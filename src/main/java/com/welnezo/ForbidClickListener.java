/*
 * Debounces checked-state changes. A change reaches onForbidClickListener only when more than 2000
 * ms have passed since the last change it accepted. Otherwise the button is flipped back.
 */
package com.welnezo;

import android.widget.CompoundButton;

import java.util.Calendar;

public abstract class ForbidClickListener implements CompoundButton.OnCheckedChangeListener {
    private long lastClickTime = 0;

    public static final int MIN_CLICK_DELAY_TIME = 2000;

    public abstract void onForbidClickListener(CompoundButton view, boolean isChecked);

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // The comparison is strict, so a change exactly 2000 ms later is still refused.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onForbidClickListener(buttonView, isChecked);
        } else {
            buttonView.setChecked(!isChecked);
        }
    }
}
