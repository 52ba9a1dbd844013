/*
 * Modal progress dialog with a looping animated icon and optional title and tip text, used to
 * block input while sign-in, reauthentication or deletion runs. Back and outside touches can't
 * cancel it, so the owning code must dismiss it. enableSelfCancel arms a one-shot timer that show
 * schedules and dismiss cancels.
 */
package com.welnezo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Timer;
import java.util.TimerTask;

public class MessageDialog extends Dialog {
    private ImageView imgIcon;
    public TextView tvTitle;
    public TextView tvTips;
    /**
     * A single Timer for the dialog's lifetime; its background thread runs mTask.
     */
    private Timer mTimer = new Timer();
    /**
     * True between enableSelfCancel and the next dismiss; show schedules mTask only while this is
     * set.
     */
    private boolean mSelfCancel = false;
    private long mDelay;
    private TimerTask mTask;

    /**
     * Indicator-only form, in which the title view is hidden.
     */
    public MessageDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_view);
        imgIcon = findViewById(R.id.imgIcon);
        tvTitle = findViewById(R.id.tvTitle);
        tvTips = findViewById(R.id.tvTips);

        imgIcon.setImageResource(R.drawable.animation);
        AnimationDrawable animationDrawable = (AnimationDrawable) imgIcon.getDrawable();
        animationDrawable.start();

        tvTitle.setVisibility(View.GONE);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Colour 0 is fully transparent, so only the layout's own views are drawn; the window is
        // centred.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Title form: the title view keeps its layout visibility and shows the given text.
     */
    public MessageDialog(@NonNull Context context, String title) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_view);
        imgIcon = findViewById(R.id.imgIcon);
        tvTitle = findViewById(R.id.tvTitle);

        imgIcon.setImageResource(R.drawable.animation);
        AnimationDrawable animationDrawable = (AnimationDrawable) imgIcon.getDrawable();
        animationDrawable.start();

        tvTitle.setText(title);
        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams)tvTitle.getLayoutParams();
        tvTitle.setLayoutParams(titleLayoutParams);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Title-and-tips form: both texts are set and the tips view is made visible.
     */
    public MessageDialog(@NonNull Context context, String title, String tips) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_view);
        imgIcon = findViewById(R.id.imgIcon);
        tvTitle = findViewById(R.id.tvTitle);
        tvTips = findViewById(R.id.tvTips);

        imgIcon.setImageResource(R.drawable.animation);
        AnimationDrawable animationDrawable = (AnimationDrawable) imgIcon.getDrawable();
        animationDrawable.start();

        tvTitle.setText(title);
        tvTips.setText(tips);
        tvTips.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams)tvTitle.getLayoutParams();
        tvTitle.setLayoutParams(titleLayoutParams);
        LinearLayout.LayoutParams tipsLayoutParams = (LinearLayout.LayoutParams)tvTips.getLayoutParams();
        tvTips.setLayoutParams(tipsLayoutParams);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setGravity(Gravity.CENTER);
    }

    public void setIcon(int resID){
        imgIcon.setImageResource(resID);
    }

    /**
     * Arms auto-dismiss for the next show only. The delay is in milliseconds for Timer.schedule,
     * so 2000 closes the dialog two seconds after show. The task runs on the timer thread and
     * calls dismiss.
     */
    public void enableSelfCancel(long delay){
        mSelfCancel = true;
        mDelay = delay;
        mTask = new TimerTask() {
            @Override
            public void run() {
                dismiss();
            }
        };
    }

    @Override
    public void show() {
        super.show();
        if (mSelfCancel)
            mTimer.schedule(mTask,mDelay);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Both a timed and a manual dismiss clear the flag and cancel the task, which ends the
        // arming. Another timed close needs a new enableSelfCancel call.
        if (mSelfCancel) {
            mSelfCancel = false;
            if (mTask !=null)
                mTask.cancel();
        }
    }
}
