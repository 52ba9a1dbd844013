/*
 * A RelativeLayout subclass with only the XML inflation constructor, adding no behaviour.
 */
package com.welnezo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TypesRelativeLayout extends RelativeLayout {
    public TypesRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
