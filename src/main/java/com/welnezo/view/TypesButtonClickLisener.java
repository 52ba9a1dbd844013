/*
 * OK and Cancel click callbacks for the popup windows and confirm dialog.
 */
package com.welnezo.view;

public interface TypesButtonClickLisener {
    void onOkButtonClick();

    void onCancelButtonClick();
}
