package com.welnezo.custom_fit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.data.BleDevice;
import com.welnezo.data.ConnectState;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BlueToothService;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.Constant;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.tools.SharedPreferencesUtil;
import com.welnezo.tools.TipsUtil;
import com.welnezo.view.LowVProtectionListener;
import com.welnezo.view.LowVProtectionPopupWindow;
import com.welnezo.view.MtOKInfoDialog;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class CustomFitActivity extends BaseActivity {

    /**
     * Static, so the connection state outlives this activity instance and is shared by every
     * instance.
     */
    public static ConnectState deviceConnectState = ConnectState.DO_NOT_CONNECT;//设备连接状态

    private int activeMode = 1;

    /**
     * CustomFit 校准状态
     */
    private enum CustomFitCorrectionState {
        STEP_1, STEP_2, STEP_CANCEL, DEFAULT;
    }

    /**
     * Static, so the working model survives activity recreation and is shared by all instances.
     * Every send path in this class reads it.
     */
    private static UserModel currentModelTemp = null;
    private int mSpeedValue;
    private int mBrightValue;

    private Context context;
    private BleCmdList bleCmdList;
    private BleDeviceList deviceList;
    private ArrayList<Button> carButtons;
    private ArrayList<Button> modeButtons;
    private TextView current_model;
    private TextView save_preset;
    private ImageView img_google_assistant;
    /**
     * view container
     */
    private View colorView, playerView;

    private ConfigFileHelper config;

    private View mCalibrationView;
    private AlertDialog mCalibrationDialog;

    private LowVProtectionPopupWindow low_v_protection_popup_window;
    private final Map<String, int[]> mLedVoltageInfo;

    private View mViewMaster;

    private SeekBar brightness;
    private SeekBar speed;
    private TextView select_color;
    private boolean mDeveloperFunctionEnabled;    // 是否显示开发者模式中的功能
    private final Map<String, String> mBleNameMap;

    private final ServiceConnection mServiceConnection;
    private final View.OnLongClickListener mCarButtonsLongListener;
    private final View.OnClickListener mCarButtonsListener;
    private final View.OnClickListener mListener;
    private final View.OnClickListener masterListener;

    private void showHyperLightCalibrationDialog() {
        mCalibrationView = getLayoutInflater().inflate(R.layout.dialog_hyper_light_calibration, null);
        mCalibrationDialog = new AlertDialog.Builder(this)
                .setView(mCalibrationView)
                .setCancelable(false)
                .show();

        mCalibrationDialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        // Skip and OK only close the dialog and send nothing. Cancel is the only button that sends
        // STEP_CANCEL. STEP_2 and DEFAULT are never sent from this dialog.
        mCalibrationView.findViewById(R.id.txt_calibration_1_skip).setOnClickListener(v -> mCalibrationDialog.dismiss());

        mCalibrationView.findViewById(R.id.txt_calibration_2_cancel).setOnClickListener(v -> {
            setCustomFitCalibration(currentModelTemp, CustomFitCorrectionState.STEP_CANCEL);
            mCalibrationDialog.dismiss();
        });

        mCalibrationView.findViewById(R.id.txt_calibration_3_skip).setOnClickListener(v -> mCalibrationDialog.dismiss());

        mCalibrationView.findViewById(R.id.txt_calibration_4_ok).setOnClickListener(v -> mCalibrationDialog.dismiss());

        mCalibrationView.findViewById(R.id.txt_calibration_1_start).setOnClickListener(v -> {
            setCustomFitCalibration(currentModelTemp, CustomFitCorrectionState.STEP_1);
            mCalibrationView.findViewById(R.id.gp_calibration_1).setVisibility(View.GONE);
            mCalibrationView.findViewById(R.id.gp_calibration_2).setVisibility(View.VISIBLE);
            calibrationAnimation((ImageView) mCalibrationView.findViewById(R.id.img_calibration_2), true);
        });

        mCalibrationView.findViewById(R.id.txt_calibration_3_try_again).setOnClickListener(v -> {
            // Try again resends STEP_1 but returns to group 1, not group 2. The rotation is not
            // restarted here.
            setCustomFitCalibration(currentModelTemp, CustomFitCorrectionState.STEP_1);
            mCalibrationView.findViewById(R.id.gp_calibration_3).setVisibility(View.GONE);
            mCalibrationView.findViewById(R.id.gp_calibration_1).setVisibility(View.VISIBLE);
        });
    }

    private void calibrationAnimation(ImageView imageView, boolean play) {
        // The animation is loaded even when stopping, where only clearAnimation is used.
        Animation rotateFromLeftToRight = AnimationUtils.loadAnimation(this,
                R.anim.rotate_restart);
        rotateFromLeftToRight.setInterpolator(new LinearInterpolator());
        if (play) {
            imageView.startAnimation(rotateFromLeftToRight);
        } else {
            imageView.clearAnimation();
        }
    }

    /*设置G-sensor校准状态*/
    private void setCustomFitCalibration(UserModel userModel, CustomFitCorrectionState customFitCorrectionState) {
        // Only the first LED of the model is calibrated. A null model, an empty LED list, a null
        // uuid or a closed service makes this a no-op.
        String carDeviceBroadName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
        if (userModel == null ||
                userModel.led.size() == 0) return;

        String uuid = userModel.led.get(0).uuid;
        if (uuid == null ||
                BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", carDeviceBroadName))
            return;

        BleCmd cmd = new BleCmd(
                "8D96B001-1111-64C2-0001-9ACC4838521C",
                "0000FF01-0000-1000-8000-00805F9B34FB",
                uuid,
                0,
                null);

        switch (customFitCorrectionState) {
            case STEP_1:
                cmd.data = PackageCmdData.getCustomFitGSensorCalibrationStep1(cmd);
                break;
            case STEP_2:
                cmd.data = PackageCmdData.getCustomFitGSensorCalibrationStep2(cmd, false);
                break;
            case STEP_CANCEL:
                cmd.data = PackageCmdData.getCustomFitGSensorCalibrationStep2(cmd, true);
                break;
            case DEFAULT:
                cmd.data = PackageCmdData.getCustomFitGSensorCalibrationDefault(cmd);
                break;
        }
        // Calibration commands go to the top of the queue, ahead of pending mode and colour
        // commands.
        bleCmdList.addTopCmd(cmd, uuid);
    }

    private void passwordCheckSuccess(String address, String deviceName) {
        if (deviceList.isAccessible(address, "8D96B001-1111-64C2-0001-9ACC4838521C", deviceName)) {
            mBleNameMap.put(address, deviceName);
            // The LED is added to the config before getDevice(address) is used. isAccessible
            // having passed is what lets getDevice be used without a null check.
            config.addLedListToConfigByMac(currentModelTemp, address, true);

            Log.e("Type_S_LED", "CustomFitActivity - 第四种灯已经连接的个数 :" + getTopLedList().size());

            deviceList.getDevice(address).setChecked(true);

            updateViewByCurrentModel(currentModelTemp);

            //设备连接成功之后 下发颜色 模式 明暗等
            UserModel userModel = currentModelTemp.userModelClone();
            setAllSelected(userModel, true);
            addCmd(userModel);

            SharedPreferencesUtil.setPrefString(getApplicationContext(), "verifyfail4", "success");
            // 开发者模式下获取版本号
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (mDeveloperFunctionEnabled) {
                    sendGetVersionCmdByLedMac(address);
                }
            }, 500L);
            // The state is set only on the accessible path. A rejected device leaves
            // deviceConnectState as it was.
            deviceConnectState = ConnectState.IS_CONNECTED;
        } else {
            Log.e("Type_S_LED", "CustomFitActivity - bleReceiver -> return");
        }
    }

    private void initService() {
        Intent serviceIntent = new Intent(this, BlueToothService.class);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ArrayList<String> getTopLedList() {
        ArrayList<String> ledList = new ArrayList<>();
        ArrayList<BleDevice> bleDeviceList = BleDeviceList.getInstance()
                .getDeviceList("8D96B001-1111-64C2-0001-9ACC4838521C");
        for (int i = 0; i < bleDeviceList.size(); i++) {
            BleDevice device = bleDeviceList.get(i);
            // A device counts only with ledType 9 and connectState 3. Constant.addConnectedTop
            // decides whether its mac is actually added.
            if (device.ledType == 9 && device.connectState == 3)
                Constant.addConnectedTop(ledList, device.mac);
        }
        return ledList;
    }

    public void sendCheckPasswordCmd(UserModel current, int pswOrderType) {
        // Unlike the calibration path, this reads led.get(0) without a size check, so an empty LED
        // list throws.
        addPswCmdByMac(current, current.led.get(0).uuid, pswOrderType);
    }

    private void addPswCmdByMac(UserModel current, String mac, int pswOrderType) {
        String carDeviceBroadName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
        if (mac == null ||
                BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", carDeviceBroadName))
            return;

        BleCmd cmd = new BleCmd(
                "8D96B001-1111-64C2-0001-9ACC4838521C",
                "0000FF01-0000-1000-8000-00805F9B34FB",
                mac,
                0,
                null);

        cmd.data = PackageCmdData.getCustomFitOfCheckPswd(this, cmd, pswOrderType);
        Log.e("setpassword", "第四种灯密码验证");
        Log.e("testconnectled4", "第四种灯密码校验发送命令的设备地址 :" + mac);
        // Password commands use their own queue entry point rather than addTopCmd. The model is
        // saved after queuing, as in the other senders.
        bleCmdList.addPasswordCmd(cmd, mac);
        saveCustomFit(currentModelTemp);
    }

    private void initTitle() {
        // 9 is the same type code passed to the low-voltage popup and matched by getTopLedList.
        TipsUtil.initTitle(this, 9);
    }

    private void findButtonView() {
        save_preset.setOnClickListener(mListener);
        current_model.setOnClickListener(mListener);
        select_color.setOnClickListener(mListener);
        img_google_assistant.setOnClickListener(mListener);
        TextView share_image = findViewById(R.id.share_dialog);
        share_image.setOnClickListener(mListener);
        for (int i = 0; i < carButtons.size(); i++) {
            carButtons.get(i).setOnClickListener(mCarButtonsListener);
            carButtons.get(i).setOnLongClickListener(mCarButtonsLongListener);
        }

        mViewMaster.setOnClickListener(masterListener);

        addSeekBarChangeListener();
    }

    private void addSeekBarChangeListener() {
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mode 9 (activeMode + 1 == 10) locks brightness. Any change, from the user or
                // from code, is pushed back to mBrightValue before the fromUser check. The model
                // is never updated in this mode.
                if ((activeMode + 1) == 10) {
                    seekBar.setProgress(mBrightValue);
                    return;
                }

                if (!fromUser) {
                    return;
                }

                // While colorView or playerView is showing, user drags move the bar but leave
                // currentModelTemp unchanged. The release handler still sends the unchanged model.
                if (colorView.getVisibility() == View.VISIBLE || playerView.getVisibility() == View.VISIBLE) {
                    Log.e("Type_S_LED", "CustomFitActivity - onProgressChanged -> colorView or playerView is visibility...return");
                    return;
                }

                // Cases 6, 7 and 8 mean activeMode 5, 6 and 7. In those modes brightness is forced
                // to 100 both on the bar and in the model (field 0 is brightness, field 1 is
                // speed).
                switch (activeMode + 1) {
                    case 6:
                        MtOKInfoDialog.showInfo(context, R.string.Prism);
                        seekBar.setProgress(100);
                        Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
                        break;
                    case 7:
                        MtOKInfoDialog.showInfo(context, R.string.Cycle);
                        seekBar.setProgress(100);
                        Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
                        break;
                    case 8:
                        int sceneId = Constant.getSunMode(currentModelTemp);
                        // getSunMode is shifted down by one before the range test. A returned 8
                        // becomes 7 and is pinned to 100, 12 becomes 11 and is pinned, 13 becomes
                        // 12 and follows the bar.
                        sceneId = sceneId - 1;
                        // sceneId 7 to 11: show a dialog and keep the brightness at 100
                        if (sceneId >= 7 && sceneId <= 11) {
                            MtOKInfoDialog.showInfo(context, R.string.Scan);
                            Log.e("witchscanmodelselected", String.valueOf(sceneId));
                            seekBar.setProgress(100);
                            Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
                        } else {
                            Constant.updateCurrentModelTempData(currentModelTemp, 0, progress);
                        }
                        break;
                    default:
                        Constant.updateCurrentModelTempData(currentModelTemp, 0, progress);
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if ((activeMode + 1) == 10) {
                    showGsensorTip();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if ((activeMode + 1) == 10) {
                    return;
                }
                // The command is queued only on release, so a full drag sends one update built
                // from the last stored progress.
                addCmd(currentModelTemp);
            }
        });


        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mode 9 locks speed the same way the brightness bar is locked, pinning it to
                // mSpeedValue.
                if ((activeMode + 1) == 10) {
                    seekBar.setProgress(mSpeedValue);
                    return;
                }

                if (!fromUser) {
                    return;
                }

                if (colorView.getVisibility() == View.VISIBLE || playerView.getVisibility() == View.VISIBLE) {
                    Log.e("Type_S_LED", "CustomFitActivity - onProgressChanged -> colorView or playerView is visibility...return");
                    return;
                }

                Constant.updateCurrentModelTempData(currentModelTemp, 1, progress);
                Log.e("progress", String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if ((activeMode + 1) == 10) {
                    showGsensorTip();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if ((activeMode + 1) == 10) {
                    return;
                }

                Log.d("Type_S_LED", "CustomFitActivity - speed onStopTrackingTouch -> progress:" + seekBar.getProgress());
                addCmd(currentModelTemp);
            }
        });
    }

    private void setAllSelected(UserModel userModel, boolean isSelected) {
        for (LedModel ledModel : userModel.led) {
            ledModel.isSelected = (byte) (isSelected ? 1 : 0);
        }
    }

    private void showGsensorTip() {
        View view = getLayoutInflater().inflate(R.layout.dialog_custom_fit_gsensor_tip, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .show();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view.findViewById(R.id.txt_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });
        view.findViewById(R.id.txt_go_hyper).setOnClickListener(v -> {
            dialog.dismiss();
            // Re-clicks the mode button at index activeMode - 1 so that button's own handler
            // performs the switch.
            modeButtons.get(activeMode - 1).callOnClick();
        });
    }

    private void showModeSwitchDialog(int newType) {
        View view = getLayoutInflater().inflate(R.layout.dialog_custom_fit_confirm_mode_switch, null);
        TextView txt_msg = view.findViewById(R.id.txt_msg);
        String strMessage = getString(R.string.msg_confirm_mode_switch);
        SpannableString spanStr = new SpannableString(strMessage);
        // Bolds characters 0 to 9 of msg_confirm_mode_switch. A translation shorter than 9
        // characters makes setSpan throw.
        spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_msg.setText(spanStr);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .show();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.txt_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.txt_confirm).setOnClickListener(v -> {
            dialog.dismiss();
            // activeMode is set before the click so the button handler sees the new mode. Here the
            // button index is newType itself.
            activeMode = newType;
            modeButtons.get(newType).callOnClick();
        });
    }

    /*下发一个获取当前电压命令*/
    private void sendGetCurrentVoltageCmdByLedMac(String mac) {
        String carDeviceBroadName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
        if (mac == null ||
                BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", carDeviceBroadName))
            return;

        BleCmd cmd = new BleCmd(
                "8D96B001-1111-64C2-0001-9ACC4838521C",
                "0000FF01-0000-1000-8000-00805F9B34FB",
                mac,
                0,
                null);

        cmd.data = PackageCmdData.getCustomFitVoltage(cmd);
        bleCmdList.addTopCmd(cmd, mac);
        // The model is saved after every queued read or write, even when it is unchanged.
        saveCustomFit(currentModelTemp);
    }

    /**
     * 车灯连接成功后 去获取版本号
     */
    private void sendGetVersionCmdByLedMac(String mac) {
        String carDeviceBroadName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
        if (mac == null ||
                BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", carDeviceBroadName))
            return;

        BleCmd cmd = new BleCmd(
                "8D96B001-1111-64C2-0001-9ACC4838521C",
                "0000FF01-0000-1000-8000-00805F9B34FB",
                mac,
                0,
                null);

        cmd.data = PackageCmdData.getCustomFitVersion(cmd);
        bleCmdList.addTopCmd(cmd, mac);
        saveCustomFit(currentModelTemp);
    }

    private void showLowVProtectionWindow(LedModel model) {
        // Uses the measured decor size, which is 0 until the window has been laid out.
        int height = getWindow().getDecorView().getMeasuredHeight();
        int width = getWindow().getDecorView().getMeasuredWidth();

        // The previous popup is dismissed before the lookup below. When no voltage info is stored
        // for this uuid, no window is left open.
        if (low_v_protection_popup_window != null) {
            low_v_protection_popup_window.dismissPopupWindow();
        }

        // The array must hold at least six values, passed in order to the popup constructor.
        int[] deviceInfo = mLedVoltageInfo.get(model.uuid);
        if (null == deviceInfo)
            return;

        low_v_protection_popup_window = new LowVProtectionPopupWindow(
                this, width, height, deviceInfo[0], deviceInfo[1], deviceInfo[2], deviceInfo[3], deviceInfo[4], deviceInfo[5], 9);
        low_v_protection_popup_window.setListener(new LowVProtectionListener() {
            @Override
            public void onOkClick(int recoveryV, int lLevel, int lTime, int llLevel, int llTime) {
                Log.d("Type_S_LED", "onOkClick: recoveryV: " + recoveryV + ", lLevel: " + lLevel + ", lTime: " + lTime + ", llLevel: " + llLevel + ", llTime: " + llTime);

                // The listener captures this LED model, so OK writes the thresholds to the LED the
                // window was opened for.
                sendVoltageCmdByLedModel(model, recoveryV, lLevel, lTime, llLevel, llTime);
                low_v_protection_popup_window.dismissPopupWindow();
            }

            @Override
            public void onCancelClick() {
                low_v_protection_popup_window.dismissPopupWindow();
            }
        });
        low_v_protection_popup_window.showPopupWindow();

        // The current-voltage read is queued after the window is shown, so the window first
        // displays the stored values.
        sendGetCurrentVoltageCmdByLedMac(model.uuid);
    }

    private void sendVoltageCmdByLedModel(
            LedModel model,
            int recoveryV,
            int lLevel,
            int lTime,
            int llLevel,
            int llTime) {

        String carDeviceBroadName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
        // A null model or uuid, or a closed service, drops the new thresholds silently.
        if (model == null || model.uuid == null ||
                BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", carDeviceBroadName)) return;

        BleCmd bleCmd = new BleCmd(
                "8D96B001-1111-64C2-0001-9ACC4838521C",
                "0000FF01-0000-1000-8000-00805F9B34FB",
                model.uuid,
                0,
                null);

        bleCmd.data = PackageCmdData.setCustomFitVoltage(
                bleCmd,
                recoveryV,
                lLevel,
                lTime,
                llLevel,
                llTime);
        // Threshold writes go to the top of the queue for this LED's uuid.
        bleCmdList.addTopCmd(bleCmd, model.uuid);
        saveCustomFit(currentModelTemp);
    }

}
