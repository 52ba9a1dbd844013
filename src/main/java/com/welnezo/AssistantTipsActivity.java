/*
 * Runs a walkthrough of seven steps on one screen: an intro group (step 0), five step layouts (1
 * to 5) and a closing group (6), with six indicator dots. Steps only move forward. The intro's
 * start button goes to step 1, the top button advances one step, and the intro's skip and the
 * final done buttons finish the activity. refreshUI hides the previous step and shows the next
 * one, so it relies on steps arriving in order.
 */
package com.welnezo;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

public class AssistantTipsActivity extends BaseActivity {

    private Group group0;
    private ConstraintLayout layout1, layout2, layout3, layout4, layout5;
    private Group group6;
    private TextView txtSkip;
    private Group viewGroupPoint;
    private View viewPoint1,
            viewPoint2, viewPoint3, viewPoint4, viewPoint5, viewPoint6;
    /**
     * Step currently shown; 0 until the intro's start button is pressed.
     */
    private int currentStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistant_tips, R.color.background);
        group0 = findViewById(R.id.view_step_0);
        layout1 = findViewById(R.id.view_step_1);
        layout2 = findViewById(R.id.view_step_2);
        layout3 = findViewById(R.id.view_step_3);
        layout4 = findViewById(R.id.view_step_4);
        layout5 = findViewById(R.id.view_step_5);
        group6 = findViewById(R.id.view_step_6);
        txtSkip = findViewById(R.id.txt_tips_skip);
        viewGroupPoint = findViewById(R.id.view_group_point);
        viewPoint1 = findViewById(R.id.view_point_1);
        viewPoint2 = findViewById(R.id.view_point_2);
        viewPoint3 = findViewById(R.id.view_point_3);
        viewPoint4 = findViewById(R.id.view_point_4);
        viewPoint5 = findViewById(R.id.view_point_5);
        viewPoint6 = findViewById(R.id.view_point_6);
        findViewById(R.id.txt_tips0_lets_go).setOnClickListener(v -> refreshUI(1));
        findViewById(R.id.txt_tips0_skip).setOnClickListener(v -> finish());
        // This button advances instead of exiting. It is visible only on steps 1 to 5, so it can
        // reach step 6 at most.
        txtSkip.setOnClickListener(v -> refreshUI(currentStep + 1));
        findViewById(R.id.txt_tips6_done).setOnClickListener(v -> finish());

        setGradientText((TextView) findViewById(R.id.txt_tips0_title));
        setGradientText((TextView) findViewById(R.id.txt_tips1_title));
        setGradientText((TextView) findViewById(R.id.txt_tips2_title));
        setGradientText((TextView) findViewById(R.id.txt_tips3_title));
        setGradientText((TextView) findViewById(R.id.txt_tips4_title));
        setGradientText((TextView) findViewById(R.id.txt_tips5_title));
        setGradientText((TextView) findViewById(R.id.txt_tips6_title));
    }

    private void setGradientText(TextView textView) {
        // The gradient spans the text's measured width at this moment, so text changed later keeps
        // this width. CLAMP extends the end colours past it.
        float width = textView.getPaint().measureText(textView.getText().toString());
        LinearGradient linearGradient = new LinearGradient(
                0, 0, width, 0, new int[]{0xff1d439b, 0xff32bdee}, null, Shader.TileMode.CLAMP);
        textView.getPaint().setShader(linearGradient);
    }

    private void refreshUI(int step) {
        currentStep = step;
        // Each case hides only the step before it, so skipping a step would leave an earlier
        // layout visible. Values outside 1 to 6 change no layout.
        switch (step) {
            case 1:
                group0.setVisibility(View.GONE);
                layout1.setVisibility(View.VISIBLE);
                // The dots and the advance button appear only once the intro is left.
                viewGroupPoint.setVisibility(View.VISIBLE);
                txtSkip.setVisibility(View.VISIBLE);
                break;
            case 2:
                layout1.setVisibility(View.GONE);
                layout2.setVisibility(View.VISIBLE);
                break;
            case 3:
                layout2.setVisibility(View.GONE);
                layout3.setVisibility(View.VISIBLE);
                break;
            case 4:
                layout3.setVisibility(View.GONE);
                layout4.setVisibility(View.VISIBLE);
                break;
            case 5:
                layout4.setVisibility(View.GONE);
                layout5.setVisibility(View.VISIBLE);
                break;
            case 6:
                layout5.setVisibility(View.GONE);
                group6.setVisibility(View.VISIBLE);
                txtSkip.setVisibility(View.GONE);
                break;
        }
        refreshPointUI(step);
    }

    /**
     * Exactly one dot is selected for steps 1 to 6; any other step selects none.
     */
    private void refreshPointUI(int step) {
        viewPoint1.setSelected(step == 1);
        viewPoint2.setSelected(step == 2);
        viewPoint3.setSelected(step == 3);
        viewPoint4.setSelected(step == 4);
        viewPoint5.setSelected(step == 5);
        viewPoint6.setSelected(step == 6);
    }
}
