/*
 * Popup that shows a given message with a single OK button and reports the click to a
 * TypesButtonClickLisener set afterwards. The caller decides when to dismiss it.
 */
package com.welnezo.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.PopupWindow;

import com.welnezo.R;

/**
 * Shows a status text (the BT and MCU versions) with an OK button. The click goes to the
 * listener; the popup never dismisses itself.
 */
public class StatusPopupWindow extends PopupWindow {

    private View contentView;
    private TypesButtonClickLisener onButtonClickListener;

    public StatusPopupWindow(Activity activity, int width, int height, String message) {
        contentView = activity.getLayoutInflater().inflate(R.layout.popup_status, null);
        setContentView(contentView);
        setFocusable(true);
        setWidth(width);
        setHeight(height);
        ((TextView) contentView.findViewById(R.id.status_message)).setText(message);
        // Only OK exists here, so this popup never calls onCancelButtonClick. The listener is read
        // at click time, and a click with none set does nothing.
        contentView.findViewById(R.id.save_ok).setOnClickListener(v -> {
            if (onButtonClickListener != null) onButtonClickListener.onOkButtonClick();
        });
    }

    /**
     * Shows at the top-left with no gravity, and does nothing while already showing.
     */
    public void showPopupWindow() {
        if (!isShowing()) {
            showAtLocation(contentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void dismissPopupWindow() {
        if (isShowing()) {
            dismiss();
        }
    }

    public void setOnButtonClickListener(TypesButtonClickLisener typesButtonClickLisener) {
        this.onButtonClickListener = typesButtonClickLisener;
    }
}
