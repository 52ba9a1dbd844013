/*
 * Lets the user view and edit five low-voltage protection settings in a popup: recovery voltage, L
 * level, L time, LL level and LL time. The current voltage is shown beside them but is read-only.
 * Values arrive through the constructor or refresh. They change through plus/minus buttons, long
 * presses, or a seek bar that loads whole presets. Every change goes through refreshText, which
 * redraws the detail and simple layouts and works out which preset, if any, all five values match.
 * OK checks how the levels are ordered before handing the values to a LowVProtectionListener.
 */
package com.welnezo.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welnezo.R;

import java.util.Locale;

public class LowVProtectionPopupWindow extends PopupWindow {

    private static final boolean LIMIT_MAX_MIN = false;

    /**
     * Inclusive bounds and per-press step sizes for the five editable values. constrainValue
     * clamps each stepped value into its range, so L time moves 30 seconds per press while every
     * other value moves by one.
     */
    private static final int RECOVERY_V_MIN = 0;
    private static final int RECOVERY_V_MAX = 255;
    private static final int RECOVERY_V_SHIFT = 1;
    private static final int L_LEVEL_MIN = 0;
    private static final int L_LEVEL_MAX = 255;
    private static final int L_LEVEL_SHIFT = 1;
    private static final int L_TIME_MIN = 0;
    private static final int L_TIME_MAX = 0xFFFF;
    private static final int L_TIME_SHIFT = 30;
    private static final int LL_LEVEL_MIN = 0;
    private static final int LL_LEVEL_MAX = 255;
    private static final int LL_LEVEL_SHIFT = 1;
    private static final int LL_TIME_MIN = 0;
    private static final int LL_TIME_MAX = 0xFFFF;
    private static final int LL_TIME_SHIFT = 1;

    // Presets: {recovery voltage, L level, L time, LL level, LL time}
    private static final int[] DEFINE_DISABLE =            {124, 0,   1800, 0,   10};
    /**
     * Preset entries use the same units as the fields. Voltages are in tenths of a volt, so 123
     * displays as 12.3V; times are in seconds, so 1800 displays as 1800s.
     */
    private static final int[] DEFINE_LOW =                {123, 119, 1800, 112, 10};
    private static final int[] DEFINE_MID =                {124, 120, 1800, 113, 10};
    private static final int[] DEFINE_HIGH =               {125, 121, 1800, 114, 10};

    // Presets used for LED types 10 and 11
    private static final int[] CBY_SWITCH_DEFINE_DISABLE = {132, 0,   1800, 0,   10};
    /**
     * As in the standard table, the disable entry sets both levels to 0. An L level of 0 is what
     * lets OK skip its L-over-LL check.
     */
    private static final int[] CBY_SWITCH_DEFINE_LOW =     {130, 124, 1800, 118, 10};
    private static final int[] CBY_SWITCH_DEFINE_MID =     {132, 126, 1800, 120, 10};
    private static final int[] CBY_SWITCH_DEFINE_HIGH =    {134, 128, 1800, 122, 10};

    private final View mContentView;
    /**
     * Only the constructor and refresh change this value; no button edits it.
     */
    private int mCurrentVoltage;
    /**
     * The five editable values. A seek bar move or a call to refresh replaces all of them at once;
     * the buttons step them one at a time.
     */
    private int mRecoverH;
    private int mLLevel;
    private int mLTime;
    private int mLLLevel;
    private int mLLTime;
    /**
     * May be null. OK then stops after validation, and Cancel does nothing.
     */
    private LowVProtectionListener mListener;
    /**
     * A value of 10 or 11 selects the CBY_SWITCH preset tables, in both the seek bar handler and
     * refreshText. Any other value uses the DEFINE tables.
     */
    private final int mLedType;

    /**
     * Detail-layout texts, rewritten on every refreshText call.
     */
    private final TextView mTxtCurrent;
    private final TextView mTxtRecoverH;
    private final TextView mTxtLLevel;
    private final TextView mTxtLTime;
    private final TextView mTxtLLLevel;
    private final TextView mTxtLLTime;

    /**
     * Simple-layout texts. The five per-value lines are visible only when the values match no
     * preset.
     */
    private final TextView mTxtSimpleCurrent;
    private final TextView mTxtSimpleStatus;
    private final TextView mTxtSimpleRecoverH;
    private final TextView mTxtSimpleLLevel;
    private final TextView mTxtSimpleLTime;
    private final TextView mTxtSimpleLLLevel;
    private final TextView mTxtSimpleLLTime;

    /**
     * Its position mirrors the matched preset: 0 disable, 1 low, 2 mid, 3 high.
     */
    private final SeekBar mSb;
    /**
     * Only one of these containers is visible at a time.
     */
    private LinearLayout mLlDetail,mLlSimple;

    /**
     * Stores the initial values and routes every button to the shared click handler. It then shows
     * the simple layout and draws once.
     */
    public LowVProtectionPopupWindow(Context context, int w, int h
            , int currentVoltage,int recoverH,int lLevel,int lTime,int llLevel,int llTime,int ledType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = inflater.inflate(R.layout.layout_low_v_protection, null, false);

        setContentView(mContentView);
        setFocusable(true);
        setWidth(w);
        setHeight(h);
        mCurrentVoltage = currentVoltage;
        mRecoverH = recoverH;
        mLLevel = lLevel;
        mLTime = lTime;
        mLLLevel = llLevel;
        mLLTime = llTime;
        mLedType = ledType;

        mContentView.findViewById(R.id.btn_minus1).setOnClickListener(mClickListener);
        mContentView.findViewById(R.id.btn_minus2).setOnClickListener(mClickListener);
        mContentView.findViewById(R.id.btn_minus3).setOnClickListener(mClickListener);
        mContentView.findViewById(R.id.btn_minus4).setOnClickListener(mClickListener);
        mContentView.findViewById(R.id.btn_minus5).setOnClickListener(mClickListener);
        mContentView.findViewById(R.id.btn_plus1).setOnClickListener(mClickListener);
        mContentView.findViewById(R.id.btn_plus2).setOnClickListener(mClickListener);
        mContentView.findViewById(R.id.btn_plus3).setOnClickListener(mClickListener);
        mContentView.findViewById(R.id.btn_plus4).setOnClickListener(mClickListener);
        mContentView.findViewById(R.id.btn_plus5).setOnClickListener(mClickListener);
        mContentView.findViewById(R.id.save_ok).setOnClickListener(mClickListener);
        mContentView.findViewById(R.id.save_cancel).setOnClickListener(mClickListener);

        // Long press is wired only on the L-level and LL-level buttons. It jumps the level
        // straight to 0 or to a low-preset value.
        mContentView.findViewById(R.id.btn_minus2).setOnLongClickListener(mLongClickListener);
        mContentView.findViewById(R.id.btn_minus4).setOnLongClickListener(mLongClickListener);
        mContentView.findViewById(R.id.btn_plus2).setOnLongClickListener(mLongClickListener);
        mContentView.findViewById(R.id.btn_plus4).setOnLongClickListener(mLongClickListener);

        mTxtCurrent = mContentView.findViewById(R.id.txt_current);
        mTxtRecoverH = mContentView.findViewById(R.id.txt_recover_h);
        mTxtLLevel = mContentView.findViewById(R.id.txt_l_level);
        mTxtLTime = mContentView.findViewById(R.id.txt_l_time);
        mTxtLLLevel = mContentView.findViewById(R.id.txt_ll_level);
        mTxtLLTime = mContentView.findViewById(R.id.txt_ll_time);

        mTxtSimpleCurrent = mContentView.findViewById(R.id.txt_simple_current);
        mTxtSimpleStatus = mContentView.findViewById(R.id.txt_simple_status);
        mTxtSimpleRecoverH = mContentView.findViewById(R.id.txt_simple_recover_h);
        mTxtSimpleLLevel = mContentView.findViewById(R.id.txt_simple_l_level);
        mTxtSimpleLTime = mContentView.findViewById(R.id.txt_simple_l_time);
        mTxtSimpleLLLevel = mContentView.findViewById(R.id.txt_simple_ll_level);
        mTxtSimpleLLTime = mContentView.findViewById(R.id.txt_simple_ll_time);

        mSb = mContentView.findViewById(R.id.sb);

        mLlDetail = mContentView.findViewById(R.id.ll_detail);
        mLlSimple = mContentView.findViewById(R.id.ll_simple);

        // The popup always opens in the simple layout.
        mLlDetail.setVisibility(View.GONE);
        mLlSimple.setVisibility(View.VISIBLE);
        mTxtSimpleCurrent.setVisibility(View.VISIBLE);
        // No handler is attached to the simple current-voltage text.
        mTxtSimpleCurrent.setOnClickListener(null);

        // Any progress change overwrites all five values with the selected preset, which discards
        // custom edits.
        mSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int[] values;
                // Progress 0, 1 and 2 select disable, low and mid. For example, progress 1 with
                // LED type 10 loads {130, 124, 1800, 118, 10}.
                switch (progress) {
                    case 0:
                        if (mLedType == 10
                                || mLedType == 11) {
                            values = CBY_SWITCH_DEFINE_DISABLE;
                        }else {
                            values = DEFINE_DISABLE;
                        }
                        break;
                    case 1:
                        if (mLedType == 10
                                || mLedType == 11) {
                            values = CBY_SWITCH_DEFINE_LOW;
                        }else {
                            values = DEFINE_LOW;
                        }
                        break;
                    case 2:
                        if (mLedType == 10
                                || mLedType == 11) {
                            values = CBY_SWITCH_DEFINE_MID;
                        }else {
                            values = DEFINE_MID;
                        }
                        break;
                    // Progress 3, and any other value, loads the high preset.
                    default:
                        if (mLedType == 10
                                || mLedType == 11) {
                            values = CBY_SWITCH_DEFINE_HIGH;
                        }else {
                            values = DEFINE_HIGH;
                        }
                        break;
                }
                mRecoverH = values[0];
                mLLevel = values[1];
                mLTime = values[2];
                mLLLevel = values[3];
                mLLTime = values[4];
                // The values now equal the preset exactly, so refreshText calls setProgress with
                // the current position. That call changes nothing and fires no further callback.
                refreshText(seekBar.getContext());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The listener is already registered at this point. If the initial values match a preset
        // at another position, setProgress fires onProgressChanged, which reloads those same
        // preset values.
        refreshText(context);
    }

    /**
     * Replaces every value, including the current voltage, and redraws. The seek bar follows only
     * if the new values match a preset.
     */
    public void refresh(Context context,int currentVoltage,int recoverH,int lLevel,int lTime,int llLevel,int llTime){
        mCurrentVoltage = currentVoltage;
        mRecoverH = recoverH;
        mLLevel = lLevel;
        mLTime = lTime;
        mLLLevel = llLevel;
        mLLTime = llTime;
        refreshText(context);
    }

    private void refreshText(Context context) {
        // Stored integers are divided by 10, so 124 becomes "12.4V". Locale.ENGLISH keeps a '.'
        // decimal separator whatever the device locale.
        mTxtCurrent.setText(context.getString(R.string.pro_series_low_v_protection_current_v, String.format(Locale.ENGLISH, "%.1fV", mCurrentVoltage / 10f)));
        mTxtRecoverH.setText(context.getString(R.string.pro_series_low_v_protection_recovery_v, String.format(Locale.ENGLISH, "%.1fV", mRecoverH / 10f)));
        mTxtLLevel.setText(context.getString(R.string.pro_series_low_v_protection_l_level, String.format(Locale.ENGLISH, "%.1fV", mLLevel / 10f)));
        mTxtLTime.setText(context.getString(R.string.pro_series_low_v_protection_l_time, String.format(Locale.ENGLISH, "%ds", mLTime)));
        mTxtLLLevel.setText(context.getString(R.string.pro_series_low_v_protection_ll_level, String.format(Locale.ENGLISH, "%.1fV", mLLLevel / 10f)));
        mTxtLLTime.setText(context.getString(R.string.pro_series_low_v_protection_ll_time, String.format(Locale.ENGLISH, "%ds", mLLTime)));

        mTxtSimpleCurrent.setText(String.format(Locale.ENGLISH, "%.1fV", mCurrentVoltage / 10f));

        // Chooses the preset tables by LED type, using the same rule as the seek bar handler.
        final int[] disableDefine;
        final int[] lowDefine;
        final int[] midDefine;
        final int[] highDefine;

        if (mLedType == 10
                || mLedType == 11) {
            disableDefine = CBY_SWITCH_DEFINE_DISABLE;
            lowDefine = CBY_SWITCH_DEFINE_LOW;
            midDefine = CBY_SWITCH_DEFINE_MID;
            highDefine = CBY_SWITCH_DEFINE_HIGH;
        } else {
            disableDefine = DEFINE_DISABLE;
            lowDefine = DEFINE_LOW;
            midDefine = DEFINE_MID;
            highDefine = DEFINE_HIGH;
        }

        // Presets are tried in the order disable, low, mid, high, and all five fields must be
        // equal. For example, {125, 121, 1800, 114, 10} is "high" for a standard type but custom
        // for type 10, because it matches no CBY_SWITCH row.
        if (mRecoverH == disableDefine[0]
                && mLLevel == disableDefine[1]
                && mLTime == disableDefine[2]
                && mLLLevel == disableDefine[3]
                && mLLTime == disableDefine[4]) {
            // setProgress fires onProgressChanged only when the position actually changes. When it
            // does, that handler loads this same preset.
            mSb.setProgress(0);
            mTxtSimpleStatus.setText(context.getString(R.string.pro_series_low_v_protection_disable));
        } else if (mRecoverH == lowDefine[0]
                && mLLevel == lowDefine[1]
                && mLTime == lowDefine[2]
                && mLLLevel == lowDefine[3]
                && mLLTime == lowDefine[4]) {
            mSb.setProgress(1);
            mTxtSimpleStatus.setText(context.getString(R.string.pro_series_low_v_protection_low));
        } else if (mRecoverH == midDefine[0]
                && mLLevel == midDefine[1]
                && mLTime == midDefine[2]
                && mLLLevel == midDefine[3]
                && mLLTime == midDefine[4]) {
            mSb.setProgress(2);
            mTxtSimpleStatus.setText(context.getString(R.string.pro_series_low_v_protection_mid));
        } else if (mRecoverH == highDefine[0]
                && mLLevel == highDefine[1]
                && mLTime == highDefine[2]
                && mLLLevel == highDefine[3]
                && mLLTime == highDefine[4]) {
            mSb.setProgress(3);
            mTxtSimpleStatus.setText(context.getString(R.string.pro_series_low_v_protection_high));
        } else {
            // Custom values leave the seek bar where it was. After mid plus one press of plus1,
            // the recovery voltage reads 125, yet the bar still sits at 2.
            mTxtSimpleStatus.setText(context.getString(R.string.pro_series_low_v_protection_custom));

            mTxtSimpleRecoverH.setText(context.getString(R.string.pro_series_low_v_protection_recovery_v, String.format(Locale.ENGLISH, "%.1fV", mRecoverH / 10f)));
            mTxtSimpleLLevel.setText(context.getString(R.string.pro_series_low_v_protection_l_level, String.format(Locale.ENGLISH, "%.1fV", mLLevel / 10f)));
            mTxtSimpleLTime.setText(context.getString(R.string.pro_series_low_v_protection_l_time, String.format(Locale.ENGLISH, "%ds", mLTime)));
            mTxtSimpleLLLevel.setText(context.getString(R.string.pro_series_low_v_protection_ll_level, String.format(Locale.ENGLISH, "%.1fV", mLLLevel / 10f)));
            mTxtSimpleLLTime.setText(context.getString(R.string.pro_series_low_v_protection_ll_time, String.format(Locale.ENGLISH, "%ds", mLLTime)));

            mTxtSimpleRecoverH.setVisibility(View.VISIBLE);
            mTxtSimpleLLevel.setVisibility(View.VISIBLE);
            mTxtSimpleLTime.setVisibility(View.VISIBLE);
            mTxtSimpleLLLevel.setVisibility(View.VISIBLE);
            mTxtSimpleLLTime.setVisibility(View.VISIBLE);

            // Returning here keeps the per-value lines visible; the code below would hide them.
            return;
        }

        // A preset matched and the status text names it, so the per-value lines are hidden.
        mTxtSimpleRecoverH.setVisibility(View.GONE);
        mTxtSimpleLLevel.setVisibility(View.GONE);
        mTxtSimpleLTime.setVisibility(View.GONE);
        mTxtSimpleLLLevel.setVisibility(View.GONE);
        mTxtSimpleLLTime.setVisibility(View.GONE);
    }

    /**
     * Shared click handler. Each plus/minus button steps one value, clamps it, and redraws only if
     * the value changed. For example, plus1 at 255 leaves 255 and does not redraw.
     */
    private final View.OnClickListener mClickListener = v -> {
        final Context context = v.getContext();
        final int id = v.getId();
        if (id == R.id.btn_minus1) {

            final int oldValue = mRecoverH;
            mRecoverH = constrainValue(mRecoverH-RECOVERY_V_SHIFT, RECOVERY_V_MIN, RECOVERY_V_MAX);
            if (mRecoverH != oldValue) {
                refreshText(context);
            }

        } else if (id == R.id.btn_plus1) {

            final int oldValue = mRecoverH;
            mRecoverH = constrainValue(mRecoverH + RECOVERY_V_SHIFT, RECOVERY_V_MIN, RECOVERY_V_MAX);
            if (mRecoverH != oldValue) {
                refreshText(context);
            }

        } else if (id == R.id.btn_minus2) {

            final int oldValue = mLLevel;
            // Going below L_LEVEL_MIN lands on the minimum, giving the same result as
            // constrainValue.
            if (mLLevel - L_LEVEL_SHIFT < L_LEVEL_MIN) {
                mLLevel = L_LEVEL_MIN;
            } else {
                mLLevel = constrainValue(mLLevel - L_LEVEL_SHIFT, L_LEVEL_MIN, L_LEVEL_MAX);
            }
            if (mLLevel != oldValue) {
                refreshText(context);
            }

        } else if (id == R.id.btn_plus2) {

            final int oldValue = mLLevel;
            mLLevel = constrainValue(mLLevel + L_LEVEL_SHIFT, L_LEVEL_MIN, L_LEVEL_MAX);
            if (mLLevel != oldValue) {
                refreshText(context);
            }
            refreshText(context);

        } else if (id == R.id.btn_minus3) {

            final int oldValue = mLTime;
            // L time moves in 30-second steps, for example 1800 to 1770. It clamps at 0 at the
            // bottom.
            mLTime = constrainValue(mLTime - L_TIME_SHIFT, L_TIME_MIN, L_TIME_MAX);
            if (mLTime != oldValue) {
                refreshText(context);
            }

        } else if (id == R.id.btn_plus3) {

            final int oldValue = mLTime;
            mLTime = constrainValue(mLTime + L_TIME_SHIFT, L_TIME_MIN, L_TIME_MAX);
            if (mLTime != oldValue) {
                refreshText(context);
            }

        } else if (id == R.id.btn_minus4) {

            final int oldValue = mLLLevel;
            if (mLLLevel - LL_LEVEL_SHIFT < LL_LEVEL_MIN) {
                mLLLevel = LL_LEVEL_MIN;
            } else {
                mLLLevel = constrainValue(mLLLevel - LL_LEVEL_SHIFT, LL_LEVEL_MIN, LL_LEVEL_MAX);
            }
            if (mLLLevel != oldValue) {
                refreshText(context);
            }

        } else if (id == R.id.btn_plus4) {

            final int oldValue = mLLLevel;
            mLLLevel = constrainValue(mLLLevel + LL_LEVEL_SHIFT, LL_LEVEL_MIN, LL_LEVEL_MAX);
            if (mLLLevel != oldValue) {
                refreshText(context);
            }

        } else if (id == R.id.btn_minus5) {

            final int oldValue = mLLTime;
            mLLTime = constrainValue(mLLTime - LL_TIME_SHIFT, LL_TIME_MIN, LL_TIME_MAX);
            if (mLLTime != oldValue) {
                refreshText(context);
            }

        } else if (id == R.id.btn_plus5) {

            final int oldValue = mLLTime;
            mLLTime = constrainValue(mLLTime + LL_TIME_SHIFT, LL_TIME_MIN, LL_TIME_MAX);
            if (mLLTime != oldValue) {
                refreshText(context);
            }

        } else if (id == R.id.save_ok) {

            // The checks run in this order, and the first failure shows its toast and stops. The
            // disable preset {124, 0, 1800, 0, 10} passes: 124 is greater than 0 twice, and L is
            // 0, so the third check is skipped.
            if (mRecoverH <= mLLevel) {
                Toast.makeText(context, "Recovery Voltage must be greater than L level", Toast.LENGTH_SHORT).show();
                return;
            }

            if (mRecoverH <= mLLLevel) {
                Toast.makeText(context, "Recovery Voltage must be greater than LL level", Toast.LENGTH_SHORT).show();
                return;
            }

            // An L level of 0 is exempt. The check runs only for non-zero levels, such as 119
            // against 112, which passes.
            if (mLLevel != 0 && mLLevel <= mLLLevel) {
                Toast.makeText(context, "L level must be greater than LL level", Toast.LENGTH_SHORT).show();
                return;
            }

            // The values are passed as they are. This handler does not dismiss the window.
            if (mListener != null) mListener.onOkClick(mRecoverH, mLLevel, mLTime, mLLLevel, mLLTime);

        } else if (id == R.id.save_cancel) {

            if (mListener != null) mListener.onCancelClick();

        }else if (id == R.id.txt_simple_current){
            mLlDetail.setVisibility(View.VISIBLE);
            mLlSimple.setVisibility(View.GONE);
        }
    };

    /**
     * Long-press handler for the L-level and LL-level buttons.
     */
    private final View.OnLongClickListener mLongClickListener = v -> {
        final Context context = v.getContext();
        final int id = v.getId();
        if (id == R.id.btn_minus2) {
            final int oldValue = mLLevel;
            // Jumps to 0, the level the disable presets use.
            mLLevel = 0;
            if (mLLevel != oldValue) {
                refreshText(context);
            }
        } else if (id == R.id.btn_plus2) {
            final int oldValue = mLLevel;
            // Jumps to the standard low-preset L level of 119 for every LED type. The LL branch
            // below uses 112 the same way.
            mLLevel = DEFINE_LOW[1];
            if (mLLevel != oldValue) {
                refreshText(context);
            }
            refreshText(context);
        } else if (id == R.id.btn_minus4) {
            final int oldValue = mLLLevel;
            mLLLevel = 0;
            if (mLLLevel != oldValue) {
                refreshText(context);
            }
        } else if (id == R.id.btn_plus4) {
            final int oldValue = mLLLevel;
            mLLLevel = DEFINE_LOW[3];
            if (mLLLevel != oldValue) {
                refreshText(context);
            }
        }
        // Returning true consumes the long press, so the click handler does not also step the
        // value.
        return true;
    };

    public void setListener(LowVProtectionListener listener) {
        mListener = listener;
    }

    /**
     * Values below min return min, and values above max return max. For example, (-1, 0, 255)
     * gives 0, and (65560, 0, 65535) gives 65535.
     */
    private static int constrainValue(int value, int min, int max) {
        return (value >= min) ? Math.min(value, max) : min;
    }

    /**
     * The isShowing guard keeps a second call from showing the popup again.
     */
    public void showPopupWindow() {
        if (!isShowing()) {
            showAtLocation(mContentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void dismissPopupWindow() {
        if (isShowing()) {
            dismiss();
        }
    }

}
