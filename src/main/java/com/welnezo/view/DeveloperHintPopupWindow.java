/*
 * Shows a focusable popup, built from the developer-hint layout and sized by the caller. Its
 * single OK button forwards taps to a listener set through setOnButtonClickListener. Showing and
 * dismissing both check isShowing first, so repeated calls do nothing.
 */
package com.welnezo.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.welnezo.R;

public class DeveloperHintPopupWindow extends PopupWindow {

    private View contentView;
    private TypesButtonClickLisener onButtonClickListener;

    public DeveloperHintPopupWindow(Context context, int width, int height) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent. It is also the anchor that showPopupWindow passes
        // to showAtLocation.
        contentView = inflater.inflate(R.layout.layout_developer_hint, null);
        setContentView(contentView);
        setFocusable(true);

        setWidth(width);
        setHeight(height);

        Button okBtn = contentView.findViewById(R.id.save_ok);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap is ignored. The popup stays open, because nothing
                // in this class dismisses it on OK.
                if (onButtonClickListener == null) {
                    return;
                }
                onButtonClickListener.onOkButtonClick();
            }
        });

    }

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
     * Replaces any earlier listener. Passing null turns OK taps into no-ops.
     */
    public void setOnButtonClickListener(TypesButtonClickLisener
            typesButtonClickLisener){
        this.onButtonClickListener=typesButtonClickLisener;
    }
}
