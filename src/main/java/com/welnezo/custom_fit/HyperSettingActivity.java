/*
 * Edits the motion-sensor lighting settings of one device, keyed by the MAC address in the
 * launching intent, and pushes each change to that device as a packed command. The stored record
 * is read twice: a blocking snapshot that Cancel writes back, and a working copy that each record
 * emitted by the same query on an IO thread replaces before refreshUI redraws the list. Every edit
 * mutates the working copy's led0 fields and then goes through setGSensorDetailCmd. That call
 * queues a command and, for finished gestures or button taps, also saves the record. Calibration
 * runs in a dialog whose pages advance on broadcasts caught by bleReceiver. The receiver and the
 * subscription set up in onCreate are both released in onDestroy.
 */
package com.welnezo.custom_fit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.data.DirectionType;
import com.welnezo.data.LEDColor;
import com.welnezo.data.LEDMode;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitLed;
import com.welnezo.db.entity.GSensor;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.PackageCmdData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Shows two modes side by side: a read-only battle list built from defaults and an editable
 * customization list built from the stored record. checkAndChangeMode keeps only one of them
 * visible.
 */
public class HyperSettingActivity extends BaseActivity {

    /**
     * Intent extra key that carries a group's DirectionType to ModeSettingActivity and
     * ColorSettingActivity.
     */
    public static final String DIRECTION_TYPE = "DIRECTION_TYPE";

    /**
     * Working copy that every listener writes into. The subscription in onCreate reassigns it, so
     * code must read the field each time and not keep an old reference.
     */
    private CustomFit mCustomFit;
    /**
     * Snapshot taken on entry, used by Cancel to resend and save the values the screen started
     * with.
     */
    private CustomFit mOriginalCustomFit;
    private AppDatabase mDatabase;
    private String mCurrentAddress;
    /**
     * Mirror of led0.battleModeBrightness. onCreate overwrites the default from the stored record,
     * and setAllSensorBrightness keeps it in step with the seek bar.
     */
    private int mBattleBright = CustomFitLed.DEFAULT_DIRECTION_BRIGHTNESS_VALUE;
    /**
     * Three groups in a fixed order: accelerating, constant, decelerating. getCustomChildItem
     * depends on these indexes 0, 1 and 2.
     */
    private List<ExpandableAdapter.GroupItem> mCustomGroup;
    private ConstraintLayout mClBattleMode, mClCustomization, mClBattleModeItem;
    private ExpandableListView mExCustomizationItem;
    private View mCalibrationView;
    private AlertDialog mCalibrationDialog;
    private Disposable disposable;
    /**
     * Null until the first checkAndChangeMode call, so that first call never takes the early
     * return.
     */
    private CustomFitLed.GSensorMode mCurrentMode;
    private ExpandableAdapter mCustomizationAdapter;
    /**
     * Shared command queue; every command built here goes through its addTopCmd.
     */
    private BleCmdList mBleCmdList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hyper_setting);

        mDatabase = AppDatabase.getInstance(HyperSettingActivity.this);
        // The same address serves as the database key for this device and as the target of every
        // command built here.
        mCurrentAddress = getIntent().getStringExtra("DEVICE_MAC");
        mBleCmdList = BleCmdList.getInstance();
        mClBattleMode = findViewById(R.id.cl_battle_mode);
        mClCustomization = findViewById(R.id.cl_customization);

        mClBattleModeItem = findViewById(R.id.cl_battle_mode_item);
        ExpandableListView mExBattleModeItem = findViewById(R.id.ex_battle_mode_list_view);
        mExCustomizationItem = findViewById(R.id.ex_customization_list_view);

        SeekBar battleBright = findViewById(R.id.seek_bar_brightness);

        TextView txtCancel = findViewById(R.id.txt_cancel);
        TextView txtUseSetting = findViewById(R.id.txt_use_setting);
        // Cancel undoes all edits by saving the snapshot and sending it to the device before
        // closing.
        txtCancel.setOnClickListener(v -> {
            saveCustomFit(mOriginalCustomFit);
            setGSensorDetailCmd(mOriginalCustomFit, true);
            finish();
        });
        // Apply needs no work of its own, because each finished gesture or tap has already sent
        // and saved its value.
        txtUseSetting.setOnClickListener(v -> finish());

        findViewById(R.id.img_recalibrate).setOnClickListener(v -> showHyperLightCalibrationDialog());
        findViewById(R.id.img_repeat).setOnClickListener(v -> showReverseCheckDialog());
        findViewById(R.id.img_tips).setOnClickListener(v -> showTips());

        // blockingFirst waits on the calling thread for the first record, so the snapshot exists
        // before any view is bound.
        mOriginalCustomFit = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
        // Edits go to this separate copy, so the snapshot keeps the values read above for Cancel.
        mCustomFit = mOriginalCustomFit.cloneCustomFit();
        // Each emitted record becomes the new working copy. refreshUI then copies its direction
        // values into the customization rows on the main thread.
        disposable = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customFit -> {
                    mCustomFit = customFit;
                    refreshUI();
                });

        // Display-only rows built with the three-argument ChildItem constructor. They have default
        // mode, colour and speed, no listeners and brightness -1, so getChildView hides their
        // brightness row and disables the others.
        List<ExpandableAdapter.GroupItem> battleGroup = Arrays.asList(
                new ExpandableAdapter.GroupItem(DirectionType.ACCELERATING, R.drawable.ic_accelerating, Collections.singletonList(new ExpandableAdapter.ChildItem(
                        CustomFitLed.DEFAULT_DIRECTION_1_MODE, CustomFitLed.DEFAULT_DIRECTION_1_COLOR, CustomFitLed.DEFAULT_DIRECTION_SPEED_VALUE))),
                new ExpandableAdapter.GroupItem(DirectionType.CONSTANT, R.drawable.ic_constant, Collections.singletonList(new ExpandableAdapter.ChildItem(
                        CustomFitLed.DEFAULT_DIRECTION_0_MODE, CustomFitLed.DEFAULT_DIRECTION_0_COLOR, CustomFitLed.DEFAULT_DIRECTION_SPEED_VALUE))),
                new ExpandableAdapter.GroupItem(DirectionType.DECELERATING, R.drawable.ic_decelerating, Collections.singletonList(new ExpandableAdapter.ChildItem(
                        CustomFitLed.DEFAULT_DIRECTION_2_MODE, CustomFitLed.DEFAULT_DIRECTION_2_COLOR, CustomFitLed.DEFAULT_DIRECTION_SPEED_VALUE)))
        );
        // Direction index mapping used throughout: gSensorDirection1 is accelerating,
        // gSensorDirection0 is constant and gSensorDirection2 is decelerating.
        GSensor gSensor0 = mOriginalCustomFit.led0.gSensorDirection0;
        GSensor gSensor1 = mOriginalCustomFit.led0.gSensorDirection1;
        GSensor gSensor2 = mOriginalCustomFit.led0.gSensorDirection2;
        // Editable rows seeded from the snapshot with LED, colour and brightness listeners. The
        // speed listener passed is null, so getChildView disables the speed bar.
        mCustomGroup = Arrays.asList(
                new ExpandableAdapter.GroupItem(DirectionType.ACCELERATING, R.drawable.ic_accelerating, Collections.singletonList(new ExpandableAdapter.ChildItem(
                        gSensor1.mode, gSensor1.color, gSensor1.brightness, gSensor1.speed, mLedListener, mColorListener, mBrightListener, null))),
                new ExpandableAdapter.GroupItem(DirectionType.CONSTANT, R.drawable.ic_constant, Collections.singletonList(new ExpandableAdapter.ChildItem(
                        gSensor0.mode, gSensor0.color, gSensor0.brightness, gSensor0.speed, mLedListener, mColorListener, mBrightListener, null))),
                new ExpandableAdapter.GroupItem(DirectionType.DECELERATING, R.drawable.ic_decelerating, Collections.singletonList(new ExpandableAdapter.ChildItem(
                        gSensor2.mode, gSensor2.color, gSensor2.brightness, gSensor2.speed, mLedListener, mColorListener, mBrightListener, null)))
        );
        ExpandableAdapter customizationAdapter = new ExpandableAdapter(this, battleGroup);
        mCustomizationAdapter = new ExpandableAdapter(this, mCustomGroup);

        mExBattleModeItem.setAdapter(customizationAdapter);
        mExCustomizationItem.setAdapter(mCustomizationAdapter);

        // Every group is expanded on entry, so its single child row is visible without a tap.
        for (int i = 0; i < battleGroup.size(); i++) {
            mExBattleModeItem.expandGroup(i);
        }
        for (int i = 0; i < mCustomGroup.size(); i++) {
            mExCustomizationItem.expandGroup(i);
        }

        // Applies the stored mode; because mCurrentMode is still null, visibility and button
        // selection are set here.
        checkAndChangeMode(mCustomFit.led0.gSensorMode);

        // If the tapped mode is already current, checkAndChangeMode returns early, but the command
        // is still sent and saved.
        mClBattleMode.setOnClickListener(v -> {
            checkAndChangeMode(CustomFitLed.GSensorMode.BATTLE_MODE);
            setGSensorDetailCmd(mCustomFit, true);
        });
        mClCustomization.setOnClickListener(v -> {
            checkAndChangeMode(CustomFitLed.GSensorMode.CUSTOMIZATION_MODE);
            setGSensorDetailCmd(mCustomFit, true);
        });

        // Progress is set before the listener is attached, so this initial value sends no command.
        // It comes from mBattleBright, which is taken from the stored battleModeBrightness.
        mBattleBright = mCustomFit.led0.battleModeBrightness;
        battleBright.setProgress(mBattleBright);
        // While dragging, each step updates the brightness and sends without saving; releasing the
        // bar sends once more and saves.
        battleBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setAllSensorBrightness(mCustomFit, progress);
                setGSensorDetailCmd(mCustomFit, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setGSensorDetailCmd(mCustomFit, true);
            }
        });
        // On entry the current settings are sent once and saved, so the device matches what the
        // screen shows. The working copy carries the raised open counter, so this save keeps it.
        mCustomFit.gSensorOpenTime = mOriginalCustomFit.gSensorOpenTime + 1;
        setGSensorDetailCmd(mCustomFit, true);

        // Reads the count before the increment below, so the tips dialog appears only when the
        // stored count was 0.
        if (mOriginalCustomFit.gSensorOpenTime == 0) {
            showTips();
        }
        // The counter is bumped on the snapshot, matching the working copy. Cancel saves
        // mOriginalCustomFit, so the raised count survives Cancel and the tips dialog only appears
        // on the first open.
        mOriginalCustomFit.gSensorOpenTime++;
        saveCustomFit(mOriginalCustomFit);
        // Registered once for the screen's whole life, so a return from the mode or colour screen
        // does not add a second registration.
        addBroadCastReceiver();
    }

    /**
     * Copies led0's three direction values from the newest working copy into the matching child
     * items, then has the adapter rebind them. It ends by reapplying the record's mode. When that
     * mode differs from mCurrentMode, it is written to all four LEDs of the new record.
     */
    private void refreshUI() {
        ExpandableAdapter.ChildItem item1 = getCustomChildItem(DirectionType.ACCELERATING);
        ExpandableAdapter.ChildItem item0 = getCustomChildItem(DirectionType.CONSTANT);
        ExpandableAdapter.ChildItem item2 = getCustomChildItem(DirectionType.DECELERATING);

        item1.setValueFromGSensor(mCustomFit.led0.gSensorDirection1);
        item0.setValueFromGSensor(mCustomFit.led0.gSensorDirection0);
        item2.setValueFromGSensor(mCustomFit.led0.gSensorDirection2);

        mCustomizationAdapter.notifyDataSetChanged();

        //對GroupItem 進行重繪, 讓UI 可以正確顯示
        for (int i = 0; i < mCustomizationAdapter.getGroupCount(); i++) {
            // Only groups that are currently expanded are cycled; collapsed groups stay collapsed.
            if (mExCustomizationItem.isGroupExpanded(i)) {
                mExCustomizationItem.collapseGroup(i);
                mExCustomizationItem.expandGroup(i);
            }
        }

        checkAndChangeMode(mCustomFit.led0.gSensorMode);
    }

    /**
     * Maps a direction to its fixed child in mCustomGroup, for example CONSTANT to group 1, child
     * 0. RIGHT and LEFT have no row here and throw; any other constant reaches the final throw.
     */
    private ExpandableAdapter.ChildItem getCustomChildItem(DirectionType type) {
        switch (type) {
            case ACCELERATING:
                return mCustomGroup.get(0).mChild.get(0);
            case CONSTANT:
                return mCustomGroup.get(1).mChild.get(0);
            case DECELERATING:
                return mCustomGroup.get(2).mChild.get(0);
            case RIGHT:
            case LEFT:
                throw new IllegalArgumentException("type is not use");
        }
        throw new IllegalArgumentException("type is not exist");
    }

    /**
     * Previews the mounting direction live. Each image tap sets isReverse and sends without
     * saving; Confirm sends and saves, and Cancel restores the value captured at open.
     */
    private void showReverseCheckDialog() {
        View root = getLayoutInflater().inflate(R.layout.dialog_hyper_light_reverse_check, null);

        AlertDialog dialog = new AlertDialog.Builder(this).setView(root).setCancelable(false).show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView imgDefaultDir = root.findViewById(R.id.img_default_dir);
        ImageView imgOppositeDir = root.findViewById(R.id.img_opposite_dir);

        // Captured before any tap, so Cancel can tell whether a preview changed the device.
        boolean originalReverseState = mCustomFit.isReverse;

        imgDefaultDir.setSelected(!mCustomFit.isReverse);
        imgOppositeDir.setSelected(mCustomFit.isReverse);
        imgDefaultDir.setOnClickListener(v -> {
            imgDefaultDir.setSelected(true);
            imgOppositeDir.setSelected(false);
            // Derived from the opposite image's state, which the line above just cleared, so this
            // sets false; the other handler sets true in the same way.
            mCustomFit.isReverse = imgOppositeDir.isSelected();
            setGSensorDetailCmd(mCustomFit, false);
        });
        imgOppositeDir.setOnClickListener(v -> {
            imgDefaultDir.setSelected(false);
            imgOppositeDir.setSelected(true);
            mCustomFit.isReverse = imgOppositeDir.isSelected();
            setGSensorDetailCmd(mCustomFit, false);
        });
        root.findViewById(R.id.txt_cancel).setOnClickListener(v -> {
            // For example, open with false, tap the opposite image (true is sent), then Cancel:
            // false is restored, sent and saved. Without a change, nothing is sent.
            if (mCustomFit.isReverse != originalReverseState) {
                mCustomFit.isReverse = originalReverseState;
                setGSensorDetailCmd(mCustomFit, true);
            }
            dialog.dismiss();
        });
        root.findViewById(R.id.txt_confirm).setOnClickListener(v -> {
            mCustomFit.isReverse = imgOppositeDir.isSelected();
            setGSensorDetailCmd(mCustomFit, true);
            dialog.dismiss();
        });
    }

    /**
     * Four pages inside one dialog. Page 1 offers start or skip, page 2 waits with a spinning
     * image and can cancel, page 3 reports failure with try again or skip, and page 4 confirms
     * success. Start and try again move to page 2; bleReceiver moves page 2 to 4 on success or to
     * 3 on failure. Each call inflates a fresh view and dialog into the fields that bleReceiver
     * reads.
     */
    private void showHyperLightCalibrationDialog() {
        mCalibrationView = getLayoutInflater().inflate(R.layout.dialog_hyper_light_calibration, null);
        mCalibrationDialog = new AlertDialog.Builder(this).setView(mCalibrationView).setCancelable(false).show();
        mCalibrationDialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        mCalibrationView.findViewById(R.id.txt_calibration_1_skip).setOnClickListener(v -> mCalibrationDialog.dismiss());
        // Cancelling while waiting sends the STEP_CANCEL command before closing, unlike the skip
        // buttons, which only dismiss.
        mCalibrationView.findViewById(R.id.txt_calibration_2_cancel).setOnClickListener(v -> {
            setCustomFitCalibration(CustomFitCorrectionState.STEP_CANCEL);
            mCalibrationDialog.dismiss();
        });
        mCalibrationView.findViewById(R.id.txt_calibration_3_skip).setOnClickListener(v -> mCalibrationDialog.dismiss());
        // The STEP2 broadcast has already set isCalibrate and saved; OK on page 4 saves the same
        // flag again and closes.
        mCalibrationView.findViewById(R.id.txt_calibration_4_ok).setOnClickListener(v -> {
            mCustomFit.isCalibrate = true;
            saveCustomFit(mCustomFit);
            mCalibrationDialog.dismiss();
        });

        // Sends STEP_1, then swaps page 1 for page 2 and starts the spinner. The rest of the
        // sequence waits for broadcasts.
        mCalibrationView.findViewById(R.id.txt_calibration_1_start).setOnClickListener(v -> {
            setCustomFitCalibration(CustomFitCorrectionState.STEP_1);
            mCalibrationView.findViewById(R.id.gp_calibration_1).setVisibility(View.GONE);
            mCalibrationView.findViewById(R.id.gp_calibration_2).setVisibility(View.VISIBLE);
            calibrationAnimation(mCalibrationView.findViewById(R.id.img_calibration_2), true);
        });

        // Try again sends STEP_1 at once and moves to page 2, as start does.
        mCalibrationView.findViewById(R.id.txt_calibration_3_try_again).setOnClickListener(v -> {
            setCustomFitCalibration(CustomFitCorrectionState.STEP_1);
            mCalibrationView.findViewById(R.id.gp_calibration_3).setVisibility(View.GONE);
            mCalibrationView.findViewById(R.id.gp_calibration_2).setVisibility(View.VISIBLE);
            calibrationAnimation(mCalibrationView.findViewById(R.id.img_calibration_2), true);
        });
    }

    /**
     * Starts or stops the spinner on the given image. The linear interpolator keeps the rotation
     * at a constant speed, and clearAnimation stops whatever animation the view holds.
     */
    private void calibrationAnimation(ImageView iconBg, boolean isStart) {
        Animation makePeriodAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_restart_d3);
        makePeriodAnimation.setInterpolator(new LinearInterpolator());

        //將已存在的動畫之狀態下停止動畫
        if (isStart) {
            iconBg.startAnimation(makePeriodAnimation);
        } else {
            iconBg.clearAnimation();
        }
    }

    /**
     * Listens for the calibration results that bleReceiver handles.
     */
    private void addBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DATA_CALIBRATION_STEP1");
        filter.addAction("ACTION_DATA_CALIBRATION_STEP2");
        filter.addAction("ACTION_DATA_CALIBRATION_DEFAULT");
        filter.addAction("ACTION_DATA_CALIBRATION_FAIL");

        // From Android 13, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this
        // receiver; older versions use the plain registration.
        if (Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bleReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleReceiver, filter);
        }

    }

    /**
     * Builds one calibration command for the current device with identity 0 and empty data, fills
     * the payload for the given step, and queues it. It returns without queueing when
     * isServiceClose reports the service closed for the first CAR_CUSTOM_FIT_DEVICE_NAME entry.
     */
    private void setCustomFitCalibration(CustomFitCorrectionState calibrate) {
        String uuidService = "8D96B001-1111-64C2-0001-9ACC4838521C";

        if (BleServiceConfig.isServiceClose(uuidService, BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0))) return;
        int identity = 0;
        BleCmd cmd1 = new BleCmd(uuidService, "0000FF01-0000-1000-8000-00805F9B34FB", mCurrentAddress, identity, null);
        switch (calibrate) {
            case STEP_1: {
                cmd1.data = PackageCmdData.getCustomFitGSensorCalibrationStep1(cmd1);
                break;
            }
            case STEP_2: {
                cmd1.data = PackageCmdData.getCustomFitGSensorCalibrationStep2(cmd1, false);
                break;
            }
            // Cancel uses the step-2 builder with its flag set to true, while a normal STEP_2
            // passes false.
            case STEP_CANCEL: {
                cmd1.data = PackageCmdData.getCustomFitGSensorCalibrationStep2(cmd1, true);
                break;
            }
            case DEFAULT: {
                cmd1.data = PackageCmdData.getCustomFitGSensorCalibrationDefault(cmd1);
                break;
            }
        }

        mBleCmdList.addTopCmd(cmd1, mCurrentAddress);
    }

    /**
     * Sends the whole sensor setup of a record, and saves it only when isDataSave is true. Callers
     * pass false for each drag step or preview and true for finished gestures and taps. The
     * database is therefore written once per gesture, not once per progress step.
     */
    private void setGSensorDetailCmd(CustomFit customFit, boolean isDataSave) {
        String uuidService = "8D96B001-1111-64C2-0001-9ACC4838521C";
        // The early return also skips the save, so with the service closed an edit is neither sent
        // nor stored.
        if (BleServiceConfig.isServiceClose(uuidService, BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0))) return;

        BleCmd cmd1 = new BleCmd(uuidService, "0000FF01-0000-1000-8000-00805F9B34FB", mCurrentAddress, 0, null);
        // setLedSelectedAll works on a clone, so the caller's record keeps its own selection flags
        // while the packed data covers all LEDs.
        CustomFit clone = customFit.cloneCustomFit();
        clone.setLedSelectedAll();
        cmd1.data = PackageCmdData.getCustomGSensorBuff(cmd1, clone);
        mBleCmdList.addTopCmd(cmd1, mCurrentAddress);
        if (isDataSave) {
            // The original record is saved, not the clone, so the selection change never reaches
            // the database.
            saveCustomFit(customFit);
        }
    }

    /**
     * Starts updateUserModel on the IO scheduler and returns at once; callers do not wait for the
     * write.
     */
    private void saveCustomFit(CustomFit customFit) {
        mDatabase.deviceDao().updateUserModel(customFit).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Despite the method's name, only led0's battleModeBrightness and the mirror field change; the
     * per-direction brightness values stay as they are.
     */
    private void setAllSensorBrightness(CustomFit customFit, int brightness) {
        mBattleBright = brightness;
        customFit.led0.battleModeBrightness = brightness;
    }

    /**
     * Non-cancelable dialog with a transparent window background; only the OK button closes it.
     */
    private void showTips() {
        View root = getLayoutInflater().inflate(R.layout.dialog_hyper_light_tips, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(root).setCancelable(false).show();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        root.findViewById(R.id.txt_ok).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Skips all work when the mode is unchanged. Otherwise it writes the mode to all four LEDs of
     * the working copy, shows the matching list and selects the matching button. For example,
     * BATTLE_MODE shows the battle item, marks the battle button and sets the customization list
     * INVISIBLE, which still keeps its layout space.
     */
    private void checkAndChangeMode(CustomFitLed.GSensorMode gSensorMode) {
        if (mCurrentMode == gSensorMode) return;
        mCurrentMode = gSensorMode;
        mCustomFit.led0.gSensorMode = mCurrentMode;
        mCustomFit.led1.gSensorMode = mCurrentMode;
        mCustomFit.led2.gSensorMode = mCurrentMode;
        mCustomFit.led3.gSensorMode = mCurrentMode;
        mClBattleModeItem.setVisibility(mCurrentMode == CustomFitLed.GSensorMode.BATTLE_MODE ? View.VISIBLE : View.INVISIBLE);
        mExCustomizationItem.setVisibility(mCurrentMode == CustomFitLed.GSensorMode.CUSTOMIZATION_MODE ? View.VISIBLE : View.INVISIBLE);
        mClBattleMode.setSelected(mCurrentMode == CustomFitLed.GSensorMode.BATTLE_MODE);
        mClCustomization.setSelected(mCurrentMode == CustomFitLed.GSensorMode.CUSTOMIZATION_MODE);
    }

    /**
     * Shown instead of the colour screen for modes with no chosen colour; it only names the mode
     * and waits for OK.
     */
    private void showPrismCycleColorDialog(LEDMode ledMode) {
        View root = getLayoutInflater().inflate(R.layout.dialog_hyper_light_prism_cycle, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(root).setCancelable(false).show();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView txtMode = root.findViewById(R.id.txt_mode);
        txtMode.setText(ledMode.getDisplayTitle());
        root.findViewById(R.id.txt_ok).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Opens the mode editor for the tapped direction. Only the address and direction are passed,
     * not the row's current mode.
     */
    private final ExpandableAdapter.ChildItem.LedModeListener mLedListener = (group, childItem, ledMode) -> {
        Intent intent = new Intent(HyperSettingActivity.this, ModeSettingActivity.class);
        intent.putExtra("DEVICE_MAC", mCurrentAddress);
        intent.putExtra(DIRECTION_TYPE, group.mDirectionType);
        startActivity(intent);
    };

    /**
     * Uses the same three-way test as getChildView. Prism, cycle and SCAN_RAINBOW modes get an
     * explanatory dialog; every other mode opens the colour editor for that direction.
     */
    private final ExpandableAdapter.ChildItem.ColorListener mColorListener = (group, childItem, color) -> {
        if (childItem.mLedMode.isPrismGroup() || childItem.mLedMode.isCycleGroup() || childItem.mLedMode == LEDMode.SCAN_RAINBOW) {
            showPrismCycleColorDialog(childItem.mLedMode);
        } else {
            Intent intent = new Intent(HyperSettingActivity.this, ColorSettingActivity.class);
            intent.putExtra("DEVICE_MAC", mCurrentAddress);
            intent.putExtra(DIRECTION_TYPE, group.mDirectionType);
            startActivity(intent);
        }
    };

    /**
     * Routes a row's brightness to led0's matching direction: CONSTANT to direction 0,
     * ACCELERATING to 1 and DECELERATING to 2. Other directions change nothing, but a command is
     * still sent.
     */
    private final ExpandableAdapter.ChildItem.BrightListener mBrightListener = new ExpandableAdapter.ChildItem.BrightListener() {
        @Override
        public void onProgressChanged(ExpandableAdapter.GroupItem group, ExpandableAdapter.ChildItem childItem, int progress) {
            CustomFitLed customFitLed = mCustomFit.led0;
            switch (group.mDirectionType) {
                case CONSTANT:
                    customFitLed.gSensorDirection0.brightness = progress;
                    break;
                case ACCELERATING:
                    customFitLed.gSensorDirection1.brightness = progress;
                    break;
                case DECELERATING:
                    customFitLed.gSensorDirection2.brightness = progress;
                    break;
            }
            // Each drag step sends without saving; onStopTrackingTouch repeats the write and
            // saves.
            setGSensorDetailCmd(mCustomFit, false);
        }

        @Override
        public void onStopTrackingTouch(ExpandableAdapter.GroupItem group, ExpandableAdapter.ChildItem childItem, int progress) {
            CustomFitLed customFitLed = mCustomFit.led0;
            switch (group.mDirectionType) {
                case CONSTANT:
                    customFitLed.gSensorDirection0.brightness = progress;
                    break;
                case ACCELERATING:
                    customFitLed.gSensorDirection1.brightness = progress;
                    break;
                case DECELERATING:
                    customFitLed.gSensorDirection2.brightness = progress;
                    break;
            }
            setGSensorDetailCmd(mCustomFit, true);
        }
    };

    /**
     * Same direction mapping as mBrightListener, applied to speed, with the same send-on-drag and
     * save-on-release split.
     */
    private final ExpandableAdapter.ChildItem.SpeedListener mSpeedListener = new ExpandableAdapter.ChildItem.SpeedListener() {
        @Override
        public void onProgressChanged(ExpandableAdapter.GroupItem group, ExpandableAdapter.ChildItem childItem, int progress) {
            CustomFitLed customFitLed = mCustomFit.led0;
            switch (group.mDirectionType) {
                case CONSTANT:
                    customFitLed.gSensorDirection0.speed = progress;
                    break;
                case ACCELERATING:
                    customFitLed.gSensorDirection1.speed = progress;
                    break;
                case DECELERATING:
                    customFitLed.gSensorDirection2.speed = progress;
                    break;
            }
            setGSensorDetailCmd(mCustomFit, false);
        }

        @Override
        public void onStopTrackingTouch(ExpandableAdapter.GroupItem group, ExpandableAdapter.ChildItem childItem, int progress) {
            CustomFitLed customFitLed = mCustomFit.led0;
            switch (group.mDirectionType) {
                case CONSTANT:
                    customFitLed.gSensorDirection0.speed = progress;
                    break;
                case ACCELERATING:
                    customFitLed.gSensorDirection1.speed = progress;
                    break;
                case DECELERATING:
                    customFitLed.gSensorDirection2.speed = progress;
                    break;
            }
            setGSensorDetailCmd(mCustomFit, true);
        }
    };

    /**
     * STEP_1 starts calibration and STEP_2 follows the device's step-1 broadcast. STEP_CANCEL
     * packs step 2 with its cancel flag, and DEFAULT uses the separate default builder.
     */
    private enum CustomFitCorrectionState {
        STEP_1,
        STEP_2,
        STEP_CANCEL,
        DEFAULT
    }

    /**
     * Advances calibration. A step-1 broadcast queues STEP_2; a step-2 broadcast marks the record
     * calibrated, saves it and moves the dialog to page 4. A fail broadcast saves without marking
     * and moves it to page 3.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (action.equals("ACTION_DATA_CALIBRATION_STEP1")) {
                setCustomFitCalibration(CustomFitCorrectionState.STEP_2);
            }

            if (action.equals("ACTION_DATA_CALIBRATION_STEP2")) {
                mCustomFit.isCalibrate = true;
                saveCustomFit(mCustomFit);
                // The dialog may already be closed by skip or cancel; the page swap then is
                // skipped, but the calibrated flag is still saved.
                if (mCalibrationDialog != null && mCalibrationDialog.isShowing()) {
                    mCalibrationView.findViewById(R.id.gp_calibration_2).setVisibility(View.GONE);
                    calibrationAnimation(mCalibrationView.findViewById(R.id.img_calibration_2), false);
                    mCalibrationView.findViewById(R.id.gp_calibration_4).setVisibility(View.VISIBLE);
                }
            }

            if (action.equals("ACTION_DATA_CALIBRATION_FAIL")) {
                saveCustomFit(mCustomFit);
                // Unlike the success branch, the spinner is not stopped here; page 2 is hidden
                // instead, and try again restarts the animation.
                if (mCalibrationDialog != null && mCalibrationDialog.isShowing()) {
                    mCalibrationView.findViewById(R.id.gp_calibration_2).setVisibility(View.GONE);
                    mCalibrationView.findViewById(R.id.gp_calibration_3).setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Disposing stops further refreshUI calls after the views are gone; unregistering pairs with
     * the single registration made in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposable.dispose();
        unregisterReceiver(bleReceiver);
    }

    /**
     * Binds GroupItem rows and their ChildItem rows. Each row layout is inflated once and reused
     * through a view holder stored in its tag. Whether a control in a child row is active depends
     * on whether that child has the matching listener.
     */
    private static class ExpandableAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater mLayoutInflater;
        private final List<GroupItem> mGroup;
        /**
         * Indicator of the group row bound most recently: getGroupView clears it and getChildView
         * marks it selected.
         */
        private ImageView mImgIndicator;

        ExpandableAdapter(Context context, List<GroupItem> group) {
            this.mGroup = group;
            this.mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return mGroup.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mGroup.get(groupPosition).mChild.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mGroup.get(groupPosition);
        }

        @Override
        public ChildItem getChild(int groupPosition, int childPosition) {
            return mGroup.get(groupPosition).mChild.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds reports false, so the list cannot keep row
            // identity across data changes.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Fills the title from the direction's getTitle and the icon from the group's drawable
         * resource.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_expandable_list_view, parent, false);
                holder = new GroupViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            ExpandableAdapter.GroupItem item = mGroup.get(groupPosition);
            holder.txtTitle.setText(item.mDirectionType.getTitle());
            holder.imgTitle.setImageResource(item.mImg);
            mImgIndicator = convertView.findViewById(R.id.img_indicator);
            mImgIndicator.setSelected(false);
            return convertView;
        }

        /**
         * Binds one child row. A null listener disables or hides the matching control, so for the
         * battle rows the brightness row is gone and the LED, colour and speed controls are
         * disabled. For customization rows, each change is written into the ChildItem before it is
         * forwarded to the activity.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_expandable_list_view_child, parent, false);
                holder = new ChildViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            mImgIndicator.setSelected(true);
            ExpandableAdapter.GroupItem group = mGroup.get(groupPosition);
            ExpandableAdapter.ChildItem child = mGroup.get(groupPosition).mChild.get(childPosition);
            holder.seekBarSpeed.setProgress(child.mSpeed);

            holder.txtLed.setText(child.mLedMode.getDisplayTitle());
            if (child.mBrightListener != null) {
                // The old listener is removed before setProgress, so rebinding a row does not fire
                // onProgressChanged and send a command.
                holder.seekBarBrightness.setOnSeekBarChangeListener(null);
                holder.seekBarBrightness.setProgress(child.mBrightness);
                holder.seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The item keeps the dragged value, so a later rebind shows it rather than
                        // the value from the last refresh.
                        child.mBrightness = progress;
                        child.mBrightListener.onProgressChanged(group, child, child.mBrightness);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        child.mBrightListener.onStopTrackingTouch(group, child, child.mBrightness);
                    }
                });
            } else {
                holder.clBrightnessItem.setVisibility(View.GONE);
                holder.seekBarBrightness.setOnSeekBarChangeListener(null);
            }

            if (child.mSpeedListener != null) {
                holder.seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        child.mSpeed = progress;
                        child.mSpeedListener.onProgressChanged(group, child, child.mSpeed);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        child.mSpeedListener.onStopTrackingTouch(group, child, child.mSpeed);
                    }
                });
            } else {
                holder.seekBarSpeed.setOnSeekBarChangeListener(null);
                holder.clSpeedItem.setEnabled(false);
                holder.seekBarSpeed.setEnabled(false);
            }

            if (child.mLedListener != null) {
                // Forwards the row's current mode at the time of the tap, not at bind time.
                holder.clLedCustom.setOnClickListener(v -> child.mLedListener.listener(group, child, child.mLedMode));
            } else {
                holder.clLedCustom.setOnClickListener(null);
                holder.clLedItem.setEnabled(false);
                holder.clLedCustom.setEnabled(false);
            }

            if (child.mColorListener != null) {
                // These modes carry no chosen colour, so the colour text is hidden and the swatch
                // tint is removed.
                if (child.mLedMode.isPrismGroup() || child.mLedMode.isCycleGroup() || child.mLedMode == LEDMode.SCAN_RAINBOW) {
                    holder.txtColor.setVisibility(View.INVISIBLE);
                    holder.imgColor.clearColorFilter();
                } else {
                    // A null mColor counts as hasCustomColor: the swatch is hidden and the text is
                    // shown in its place.
                    boolean hasCustomColor = child.mColor == null;
                    holder.imgColor.setVisibility(hasCustomColor ? View.INVISIBLE : View.VISIBLE);
                    holder.txtColor.setVisibility(hasCustomColor ? View.VISIBLE : View.INVISIBLE);
                    holder.imgColor.setColorFilter(hasCustomColor ? R.color.background : child.mColor.getColor());
                }
                holder.clColorCustom.setOnClickListener(v -> child.mColorListener.listener(group, child, child.mColor));
            } else {
                holder.clColorCustom.setOnClickListener(null);
                holder.txtColor.setVisibility(View.INVISIBLE);
                holder.clColorItem.setEnabled(false);
                holder.clColorCustom.setEnabled(false);
                holder.imgColor.setColorFilter(child.mColor.getColor());
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Caches the title views of a group row so rebinding avoids repeated findViewById calls.
         */
        private static class GroupViewHolder {
            TextView txtTitle;
            ImageView imgTitle;

            GroupViewHolder(View root) {
                this.txtTitle = root.findViewById(R.id.txt_title);
                this.imgTitle = root.findViewById(R.id.img_title);
            }
        }

        /**
         * Caches every control in a child row; getChildView enables, hides or rebinds them on each
         * bind.
         */
        private static class ChildViewHolder {
            ConstraintLayout clLedItem;
            ConstraintLayout clLedCustom;
            TextView txtLed;
            ConstraintLayout clColorItem;
            ConstraintLayout clColorCustom;
            ImageView imgColor;
            TextView txtColor;
            ConstraintLayout clBrightnessItem;
            SeekBar seekBarBrightness;
            ConstraintLayout clSpeedItem;
            SeekBar seekBarSpeed;

            ChildViewHolder(View root) {
                this.clLedItem = root.findViewById(R.id.cl_led_item);
                this.clLedCustom = root.findViewById(R.id.cl_customization_led);
                this.txtLed = root.findViewById(R.id.txt_led);
                this.clColorItem = root.findViewById(R.id.cl_color_item);
                this.clColorCustom = root.findViewById(R.id.cl_customization_color);
                this.imgColor = root.findViewById(R.id.img_color);
                this.txtColor = root.findViewById(R.id.txt_color);
                this.clBrightnessItem = root.findViewById(R.id.cl_brightness_item);
                this.seekBarBrightness = root.findViewById(R.id.seek_bar_brightness);
                this.clSpeedItem = root.findViewById(R.id.cl_speed_item);
                this.seekBarSpeed = root.findViewById(R.id.seek_bar_speed);
            }
        }

        /**
         * One direction with its icon resource and its child rows; in this screen each group holds
         * exactly one child.
         */
        private static class GroupItem {
            private final DirectionType mDirectionType;
            private final int mImg;
            private final List<ChildItem> mChild;

            GroupItem(DirectionType directionType, int imgRes, List<ChildItem> child) {
                this.mDirectionType = directionType;
                mImg = imgRes;
                mChild = child;
            }
        }

        /**
         * Mutable display values for one direction, paired with final listeners. A null listener
         * is what makes getChildView disable or hide that control.
         */
        private static class ChildItem {
            private LEDMode mLedMode;
            private LEDColor mColor;
            private int mBrightness;
            private int mSpeed;

            private final LedModeListener mLedListener;
            private final ColorListener mColorListener;
            private final BrightListener mBrightListener;
            private final SpeedListener mSpeedListener;

            private interface LedModeListener {
                void listener(GroupItem group, ChildItem childItem, LEDMode ledMode);
            }

            private interface ColorListener {
                void listener(GroupItem group, ChildItem childItem, LEDColor color);
            }

            private interface BrightListener {
                void onProgressChanged(GroupItem group, ChildItem childItem, int progress);

                void onStopTrackingTouch(GroupItem group, ChildItem childItem, int progress);
            }

            @SuppressWarnings("SameParameterValue")
            private interface SpeedListener {
                void onProgressChanged(GroupItem group, ChildItem childItem, int progress);

                void onStopTrackingTouch(GroupItem group, ChildItem childItem, int progress);
            }

            /**
             * Display-only row: brightness -1 and no listeners, so every control is inactive and
             * the brightness row is hidden.
             */
            private ChildItem(LEDMode mode, LEDColor color, int speed) {
                mLedMode = mode;
                mColor = color;
                mBrightness = -1;
                mSpeed = speed;

                mLedListener = null;
                mColorListener = null;
                mBrightListener = null;
                mSpeedListener = null;
            }

            /**
             * Editable row; each listener given here enables the matching control in getChildView.
             */
            private ChildItem(LEDMode mode, LEDColor color, int brightness, int speed, LedModeListener ledListener, ColorListener colorListener, BrightListener brightListener, SpeedListener speedListener) {
                mLedMode = mode;
                mLedListener = ledListener;
                mColor = color;
                mColorListener = colorListener;
                mBrightness = brightness;
                mBrightListener = brightListener;
                mSpeed = speed;
                mSpeedListener = speedListener;
            }

            /**
             * Overwrites the four displayed values from one stored direction; the listeners stay
             * as they were.
             */
            private void setValueFromGSensor(GSensor gSensor) {
                mLedMode = gSensor.mode;
                mColor = gSensor.color;
                mBrightness = gSensor.brightness;
                mSpeed = gSensor.speed;
            }
        }
    }
}
