/*
 * Popup for typing a name. It inflates popup_save, sets the given title resource and passes OK and
 * Cancel clicks to a TypesButtonClickLisener that the caller sets afterwards. The caller reads or
 * fills the text field and decides when to dismiss.
 */
package com.welnezo.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnezo.R;

/**
 * Name input popup (save preset, rename LED) with a title, OK and Cancel. Clicks go to the
 * listener; the popup never dismisses itself.
 */
public class SavePopupWindow extends PopupWindow {

    private View contentView;
    private EditText keyInput;
    private TypesButtonClickLisener onButtonClickListener;

    public SavePopupWindow(Context context, int width, int height, int strRes) {
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_save, null);
        setContentView(contentView);
        // Focusable so the text field can take keyboard input while the popup is shown.
        setFocusable(true);
        setWidth(width);
        setHeight(height);
        ((TextView) contentView.findViewById(R.id.save_title)).setText(strRes);
        keyInput = contentView.findViewById(R.id.save_model_name);
        // The listener is read at click time, so it may be set after construction; with none set,
        // a click does nothing.
        contentView.findViewById(R.id.save_ok).setOnClickListener(v -> {
            if (onButtonClickListener != null) onButtonClickListener.onOkButtonClick();
        });
        contentView.findViewById(R.id.save_cancel).setOnClickListener(v -> {
            if (onButtonClickListener != null) onButtonClickListener.onCancelButtonClick();
        });
    }

    /**
     * Shows only when not already showing, so repeated calls add no second window.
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

    /**
     * Trims surrounding spaces, so "  Beach " reads as "Beach" and a blank entry as the empty
     * string.
     */
    public String getKeyInputString() {
        return keyInput.getText().toString().trim();
    }

    public void setkeyInputString(String str) {
        keyInput.setText(str);
        // Moves the cursor after the text so typing continues at the end.
        keyInput.setSelection(keyInput.length());
    }

    public void setOnButtonClickListener(TypesButtonClickLisener typesButtonClickLisener) {
        this.onButtonClickListener = typesButtonClickLisener;
    }
}
