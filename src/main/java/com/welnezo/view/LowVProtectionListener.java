/*
 * Receives the low-voltage popup's OK, with the five validated values, and its Cancel.
 */
package com.welnezo.view;

public interface LowVProtectionListener {

    void onOkClick(int recoverH,int lLevel,int lTime,int llLevel,int llTime);
    void onCancelClick();
}
