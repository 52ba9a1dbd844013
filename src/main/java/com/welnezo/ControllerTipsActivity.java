/*
 * Runs a five-step tips walkthrough in a ViewPager. The step layouts are inflated once into
 * viewList, and a PagerAdapter hands those same views to the pager. viewPosition holds the current
 * page and is shared by three paths: the previous and next taps change it and call setCurrentItem,
 * while swipes update it in onPageSelected. onPageSelected also runs after each setCurrentItem
 * that changes the page. It shows or hides the previous and next controls and lights one of five
 * indicator dots. Cancel simply finishes the activity.
 */
package com.welnezo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class ControllerTipsActivity extends BaseActivity {
    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "ControllerTipsActivity - ";

    private ImageButton cancelButton;

    private LinearLayout previousLayout;
    private LinearLayout nextLayout;

    private ViewPager tipsViewPager;
    private int viewPosition;
    private int positionMax;

    private ImageView point1;
    private ImageView point2;
    private ImageView point3;
    private ImageView point4;
    private ImageView point5;
    private View step1;
    private View step2;
    private View step3;
    private View step4;
    private View step5;

    private List<View> viewList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller_tips, R.color.background);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // handle Cancel click
        cancelButton = findViewById(R.id.tips_cancel);
        cancelButton.setOnClickListener(new tipsCancelButtonOnClick());

        //handle previous and next click
        previousLayout = findViewById(R.id.previous_layout);
        previousLayout.setOnClickListener(new tipsPreviousLayoutOnClick());
        // The pager opens on page 0, so there is nothing to go back to at first.
        previousLayout.setVisibility(View.INVISIBLE);

        nextLayout = findViewById(R.id.next_layout);
        nextLayout.setOnClickListener(new tipsNextLayoutOnClick());

        //view pager for the view of step 1~5
        tipsViewPager = findViewById(R.id.tips_view_pager);

        getLayoutInflater();

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, so that instantiateItem can attach each view to the pager's
        // container later.
        step1 = inflater.inflate(R.layout.controller_tips_step1, null);
        step2 = inflater.inflate(R.layout.controller_tips_step2, null);
        step3 = inflater.inflate(R.layout.controller_tips_step3, null);
        step4 = inflater.inflate(R.layout.controller_tips_step4, null);
        step5 = inflater.inflate(R.layout.controller_tips_step5, null);

        // Only non-null steps are added. The size of viewList sets both the adapter's page count
        // and positionMax.
        viewList = new ArrayList<>();
        if (step1 != null) {
            viewList.add(step1);
        }
        if (step2 != null) {
            viewList.add(step2);
        }
        if (step3 != null) {
            viewList.add(step3);
        }
        if (step4 != null) {
            viewList.add(step4);
        }
        if (step5 != null) {
            viewList.add(step5);
        }

        // viewList must be filled before this call, because the adapter reads viewList.size() for
        // its count. The adapter itself is a field initializer, so it already exists when onCreate
        // runs.
        tipsViewPager.setAdapter(tipsPagerAdapter);

        // page indicator points
        point1 = findViewById(R.id.point_1);
        point2 = findViewById(R.id.point_2);
        point3 = findViewById(R.id.point_3);
        point4 = findViewById(R.id.point_4);
        point5 = findViewById(R.id.point_5);

        viewPosition = 0;
        // The index of the last page: with five steps this is 4.
        positionMax = viewList.size() - 1;
        tipsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps viewPosition in step with swipes, so the next previous or next tap counts
                // from the page actually shown.
                viewPosition = position;
                // At page 0 only the previous control is changed, at the last page only the next
                // control, and between them both are made visible again.
                if (viewPosition <= 0) {
                    previousLayout.setVisibility(View.INVISIBLE);
                } else if (viewPosition >= positionMax){
                    nextLayout.setVisibility(View.INVISIBLE);
                } else {
                    previousLayout.setVisibility(View.VISIBLE);
                    nextLayout.setVisibility(View.VISIBLE);
                }

                // Every dot is reset to gray first, so exactly one dot is white for positions 0 to
                // 4. Any higher position leaves all five gray.
                point1.setImageDrawable(getResources().getDrawable(R.drawable.point_gray));
                point2.setImageDrawable(getResources().getDrawable(R.drawable.point_gray));
                point3.setImageDrawable(getResources().getDrawable(R.drawable.point_gray));
                point4.setImageDrawable(getResources().getDrawable(R.drawable.point_gray));
                point5.setImageDrawable(getResources().getDrawable(R.drawable.point_gray));

                switch (position) {
                    case 0:
                        point1.setImageDrawable(getResources().getDrawable(R.drawable.point_white));
                        break;
                    case 1:
                        point2.setImageDrawable(getResources().getDrawable(R.drawable.point_white));
                        break;
                    case 2:
                        point3.setImageDrawable(getResources().getDrawable(R.drawable.point_white));
                        break;
                    case 3:
                        point4.setImageDrawable(getResources().getDrawable(R.drawable.point_white));
                        break;
                    case 4:
                        point5.setImageDrawable(getResources().getDrawable(R.drawable.point_white));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Each page is the prebuilt view itself, so instantiateItem returns that view as the page key
     * and isViewFromObject compares by identity.
     */
    final PagerAdapter tipsPagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the view so that a later instantiateItem can add the same instance again. A
            // view can have only one parent.
            container.removeView(viewList.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // The PagerAdapter default returns POSITION_UNCHANGED, so the pager keeps existing
            // pages after notifyDataSetChanged.
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));

            return viewList.get(position);
        }
    };

    private class tipsCancelButtonOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            finish();
        }
    }

    private class tipsPreviousLayoutOnClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Steps back, then clamps at 0. For example, from page 1 it moves to 0, selects page 0
            // and hides the previous control.
            viewPosition = viewPosition - 1;
            Log.d(TAG, CLASS_NAME + "previousOnClick -> viewPosition:" + viewPosition);

            if (viewPosition <= 0) {
                viewPosition = 0;

                tipsViewPager.setCurrentItem(0);
                previousLayout.setVisibility(View.INVISIBLE);
            } else {
                tipsViewPager.setCurrentItem(viewPosition);
                previousLayout.setVisibility(View.VISIBLE);
                nextLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private class tipsNextLayoutOnClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Steps forward, then clamps at positionMax. For example, from page 3 with positionMax
            // 4 it moves to 4 and hides the next control.
            viewPosition = viewPosition + 1;
            Log.d(TAG, CLASS_NAME + "nextOnClick -> viewPosition:" + viewPosition);

            if (viewPosition >= positionMax) {
                viewPosition = positionMax;

                tipsViewPager.setCurrentItem(viewPosition);
                nextLayout.setVisibility(View.INVISIBLE);
            } else {
                tipsViewPager.setCurrentItem(viewPosition);
                previousLayout.setVisibility(View.VISIBLE);
                nextLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
