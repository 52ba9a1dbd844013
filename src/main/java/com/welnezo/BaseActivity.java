/*
 * Common base for the app's activities that adds three shared behaviours. onStart and onStop keep
 * a started-activity counter on the application object, and the configuration file is saved when
 * that counter falls to zero. setContentView inflates the layout and, on API 35 and above,
 * installs an insets listener. That listener pads the first content child for the system bars and
 * puts a coloured view of status-bar height at its top. Back presses go through a version-specific
 * callback registered in onCreate into onUnifiedBackPressed, which subclasses override, and
 * onDestroy releases that callback.
 */
package com.welnezo;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.welnezo.application.TypesApplication;

public class BaseActivity extends AppCompatActivity {

    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "BaseActivity - ";

    /**
     * Holds startedActivityCount, which every activity built on this class shares, so each onStart
     * must be matched by an onStop.
     */
    private TypesApplication application;
    /**
     * Marks the inserted status-bar view so that a later insets pass finds it and does not add a
     * second one.
     */
    private static final String STATUS_BAR_TAG = "status_bar_tag";

    // 適配器版本：Android 13以下
    private OnBackPressedCallback mBackPressedCallback;

    // 適配器版本：Android 13以上
    private OnBackInvokedCallback mBackInvokedCallback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Cached here because onStart and onStop use it, and onCreate always runs before them.
        application = ((TypesApplication) getApplication());
        // Registering the back callback here means a subclass only overrides onUnifiedBackPressed
        // and never touches a dispatcher.
        handelBackPressed();

    }


    @Override
    protected void onStart() {
        super.onStart();
        
        // When a second activity opens from a first, the new one starts before the old one stops,
        // so the count goes 1, 2, 1 and does not reach zero during the switch.
        application.startedActivityCount++;
    }

    @Override
    protected void onStop() {
        // The count drops before the check, so the last started activity to stop sees zero and
        // triggers the save.
        application.startedActivityCount--;
        // Save the configuration once no activity is started any more
        if (application.startedActivityCount == 0) {
            application.saveConfigFile();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
    }

    @Override
    public void finish() {
        super.finish();
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 移除回乎叫
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ the callback was registered directly with the platform dispatcher, so it
            // is unregistered by hand here.
            if (mBackInvokedCallback != null) {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(mBackInvokedCallback);
            }
        } else {
            if (mBackPressedCallback != null) {
                mBackPressedCallback.remove();
                mBackPressedCallback = null;
            }
        }
    }


    @Override
    public void setContentView(int layoutResID) {
        // A layout set without a colour gets the brand primary colour resource for its status-bar
        // view.
        setContentView(layoutResID, R.color.brand_primary);
    }

    /**
     * statusBarColor is a colour resource id, not a packed colour value, and createStatusBarView
     * resolves it.
     */
    public void setContentView(int layoutResID, int statusBarColor) {
        super.setContentView(layoutResID);

        // Must follow super.setContentView, because it looks up the inflated layout under the
        // content frame.
        applyEdgeToEdgePadding(statusBarColor);
    }

    private void applyEdgeToEdgePadding(int statusBarColor) {
        View rootView = findViewById(android.R.id.content);

        if (!(rootView instanceof ViewGroup)) {
            return;
        }

        ViewGroup rootContentView = (ViewGroup) rootView;

        if (rootContentView.getChildCount() <= 0) {
            return;
        }

        View child = rootContentView.getChildAt(0);

        if (child == null) {
            return;
        }

        // Below API 35 no listener is installed, so nothing is padded and no status-bar view is
        // added.
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(child, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // The listener can run on every insets change, but the tag check makes the view
                // get added once, at its first height.
                addStatusBarOverlay(child,  systemBars.top, statusBarColor);

                // Top padding stays 0 because the status-bar view fills that space. The sides and
                // the bottom take the system-bar insets, so a 48px navigation bar gives bottom
                // padding 48.
                v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);

                return insets;
            });
        }
    }

    /**
     * Chooses where the view goes from the root type: inside a ScrollView's content, as a
     * constrained child of a ConstraintLayout, or at index 0 of any other ViewGroup. A root that
     * is a plain View gets nothing.
     */
    protected void addStatusBarOverlay(View rootView, int statusBarHeight, int statusBarColor) {

        // If a status_bar view already exists, do not create a new one.
        if (rootView.findViewWithTag(STATUS_BAR_TAG) != null) {
            return;
        }

        // Create a status bar view.
        View statusBarView = createStatusBarView(statusBarHeight, statusBarColor);

        if (rootView instanceof ScrollView) {
            // The ScrollView content is assumed to be its first child.
            handleScrollViewOverlay(rootView, statusBarView);
        } else if (rootView instanceof ConstraintLayout) {
            handleConstraintLayoutOverlay(rootView, statusBarView, statusBarHeight);
        } else if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;
            viewGroup.addView(statusBarView, 0);
        }
    }

    private View createStatusBarView(int statusBarHeight, int statusBarColor) {
        View statusBarView = new View(this);
        statusBarView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                statusBarHeight
        ));

        statusBarView.setBackgroundColor(getResources().getColor(statusBarColor, getTheme()));
        // The generated id lets ConstraintSet connect other views to this view's bottom edge.
        statusBarView.setId(View.generateViewId());
        statusBarView.setTag(STATUS_BAR_TAG);

        return statusBarView;
    }


    private void handleScrollViewOverlay(View rootView, View statusBarView) {
        ScrollView scrollView = (ScrollView) rootView;
        // Treats the ScrollView's first child as a ViewGroup. Index 0 puts the bar before the
        // existing content.
        ViewGroup scrollViewChild = (ViewGroup) scrollView.getChildAt(0);

        if (scrollViewChild != null) {
            scrollViewChild.addView(statusBarView, 0);
        }
    }


    private void handleConstraintLayoutOverlay(View rootView, View statusBarView, int statusBarHeight) {
        ConstraintLayout constraintLayout = (ConstraintLayout) rootView;
        ConstraintLayout.LayoutParams statusBarParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, statusBarHeight
        );

        statusBarParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        statusBarParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        statusBarParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintLayout.addView(statusBarView, statusBarParams);

        // ConstraintSet.clone needs every child to have an id, so ids are generated for any child
        // that lacks one before cloning.
        ensureAllHaveId(constraintLayout);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        int statusBarViewId = statusBarView.getId();

        // Move children attached to the parent top below the status bar, except for the status bar itself.
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View child = constraintLayout.getChildAt(i);
            if (child.getId() == statusBarViewId) continue;

            ConstraintLayout.LayoutParams childParams = (ConstraintLayout.LayoutParams) child.getLayoutParams();
            // Reads each child's own layout params, so only views pinned to the parent top move,
            // and views chained below them follow. For example, a toolbar with topToTop set to
            // parent becomes attached to the bottom of the status bar.
            if (childParams.topToTop == ConstraintLayout.LayoutParams.PARENT_ID) {
                constraintSet.connect(child.getId(), ConstraintSet.TOP, statusBarViewId, ConstraintSet.BOTTOM);
            }
        }

        constraintSet.applyTo(constraintLayout);
    }

    private void ensureAllHaveId(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child.getId() == View.NO_ID) {
                child.setId(View.generateViewId());
            }
        }
    }


    /**
     * Both branches lead to onUnifiedBackPressed. The chosen callback is kept in a field so that
     * onDestroy can release it.
     */
    private void handelBackPressed() {
        // 分為2種處理方案，適配器
        if (Build.VERSION.SDK_INT >= 33) {
            // Android 13以上
            mBackInvokedCallback = this::onUnifiedBackPressed;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, mBackInvokedCallback);
        } else {
            // Android 13以下
            mBackPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    onUnifiedBackPressed();
                }
            };
            // Created enabled, with this activity as its lifecycle owner.
            getOnBackPressedDispatcher().addCallback(this, mBackPressedCallback);
        }
    }

    /**
     * The default only finishes. An override can call super to still finish.
     */
    protected void onUnifiedBackPressed() {
        finish();
    }
    
}
