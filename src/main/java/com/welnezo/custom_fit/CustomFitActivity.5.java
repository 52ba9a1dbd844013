package com.welnezo.custom_fit;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.welnezo.AssistantClass;
import com.welnezo.BaseActivity;
import com.welnezo.MusicListViewActivity;
import com.welnezo.R;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.CustomFitPreset;
import com.welnezo.service.BleDeviceList;
import com.welnezo.tools.Constant;
import com.welnezo.view.DeveloperHintPopupWindow;
import com.welnezo.view.StatusPopupWindow;
import com.welnezo.view.TypesButtonClickLisener;
import com.welnezo.view.TypesConfirmDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomFitActivity extends BaseActivity {

    private SeekBar brightness;

    private BleDeviceList deviceList;
    private DeveloperHintPopupWindow developer_hint_popup_window;
    private StatusPopupWindow status_popup_window;
    private final Map<String, String[]> mLedVersionInfo;
    private Context context;

    private int activeMode = 1;

    private boolean mStopMusicCmd;

    private View colorView;
    private View playerView;

    private AppDatabase mDatabase;
    private CustomFit mCustomFit;
    private AlertDialog save_preset_dialog;
    private AssistantClass mAssistantClass;
    private List<CustomFitPreset> presetList;
    private String mCurrentAddress;
    /**
     * Static field shared by all instances of the activity and kept across them while the process
     * lives.
     */
    private static UserModel currentModelTemp;
    private UserModel mPreviousModel;
    private UserModel lastCurrentModelTemp; //上一個活躍的 LED 模式


    private void showDeveloperHintWindow() {
        int height = getWindow().getDecorView().getMeasuredHeight();
        int width = getWindow().getDecorView().getMeasuredWidth();

        // The old popup is dismissed before being replaced, so only one hint window is shown at a
        // time.
        if (developer_hint_popup_window != null)
            developer_hint_popup_window.dismissPopupWindow();

        developer_hint_popup_window = new DeveloperHintPopupWindow(this, width, height);

        developer_hint_popup_window.setOnButtonClickListener(new TypesButtonClickLisener() {
            @Override
            public void onOkButtonClick() {
                developer_hint_popup_window.dismissPopupWindow();
            }

            @Override
            public void onCancelButtonClick() {
                developer_hint_popup_window.dismissPopupWindow();
            }
        });

        developer_hint_popup_window.showPopupWindow();
    }

    private void showBTStatusWindow(LedModel mModel) {
        int height = getWindow().getDecorView().getMeasuredHeight();
        int width = getWindow().getDecorView().getMeasuredWidth();

        if (status_popup_window != null)
            status_popup_window.dismissPopupWindow();

        BleDevice mDevice = deviceList.getDevice(mModel.uuid);
        String[] s = mLedVersionInfo.get(mModel.uuid);
        // Nothing is shown if the device is unknown, has no BT version, or has no version info.
        // Any earlier popup has already been dismissed by this point.
        if (mDevice == null || mDevice.btVersion.isEmpty() || s == null) {
            return;
        }

        String info = context.getString(R.string.version_message, mDevice.btVersion, s[0]);
        status_popup_window = new StatusPopupWindow(this, width, height, info);

        status_popup_window.setOnButtonClickListener(new TypesButtonClickLisener() {
            @Override
            public void onOkButtonClick() {
                status_popup_window.dismissPopupWindow();
            }

            @Override
            public void onCancelButtonClick() {
                status_popup_window.dismissPopupWindow();
            }
        });

        status_popup_window.showPopupWindow();
    }

    /**
     * 檢查是否有麥克風權限
     *
     * @param isRequest 是否向使用者要求權限
     * @return 是否有權限
     */
    private boolean checkAudioRecordPermission(boolean isRequest) {
        // Both permissions must be granted. If either one is missing, both are requested together.
        if (checkSelfPermission(permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED //麥克風權限
                && checkSelfPermission(permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED) { //修改音訊設定權限
            return true; //權限都過了回傳true
        }
        //否則 權限未全部取得
        if (isRequest) {
            requestPermissions(new String[]{permission.RECORD_AUDIO, permission.MODIFY_AUDIO_SETTINGS}, 4098);
        }
        return false;
    }

    private boolean checkReadMediaAudioPermission(boolean isRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, both READ_MEDIA_AUDIO and RECORD_AUDIO are required. Below API
            // 33 the method returns true without checking anything.
            if (checkSelfPermission(permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (isRequest) requestPermissions(new String[]{
                        permission.READ_MEDIA_AUDIO,
                        permission.RECORD_AUDIO,
                        permission.POST_NOTIFICATIONS
                }, 4097);
                return false;
            }
        }
        return true;
    }

    private void showMusicModeAlertDialog() {
        if (currentModelTemp != null) {
            // The active LED mode is saved before a music source is chosen.
            lastCurrentModelTemp = currentModelTemp.userModelClone(); //上一個活躍的 LED 模式
        }

        AlertDialog.Builder musicModeAlertDialogBuilder = new AlertDialog.Builder(context);

        musicModeAlertDialogBuilder.setTitle(getString(R.string.button_eq));

        // 本機音源
        musicModeAlertDialogBuilder.setPositiveButton(getString(R.string.pro_series_local_music), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (checkReadMediaAudioPermission(true)){
                    Intent intent = new Intent(CustomFitActivity.this, MusicListViewActivity.class);
                    startActivityForResult(intent, 4097);
                }
            }
        });

        // 麥克風
        musicModeAlertDialogBuilder.setNegativeButton(getString(R.string.pro_series_microphone), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (checkAudioRecordPermission(true)){
                    checkMicrophonePermissionAndStartVoiceRecording();
                }
            }
        });

        // on cancel
        musicModeAlertDialogBuilder.setNeutralButton(getString(R.string.pro_series_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                backToPreviousModel();
            }
        });

        // The dialog cannot be dismissed with back or an outside tap. The only way out without
        // choosing a source is Cancel, which restores the previous model.
        musicModeAlertDialogBuilder.setCancelable(false);
        AlertDialog mMusicModeAlertDialog = musicModeAlertDialogBuilder.create();

        mMusicModeAlertDialog.show();

        // AlertDialog creates its buttons only when it is shown, so these setAllCaps calls must
        // come after show().
        mMusicModeAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        mMusicModeAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        mMusicModeAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
    }

    //回到 mPreviousModel 所保存的模式
    private void backToPreviousModel() {
        if (mPreviousModel != null) {
            // 直接更新 mode
            for (int i = 0; i < mPreviousModel.led.size() && i < currentModelTemp.led.size(); i++) {
                currentModelTemp.led.get(i).mode = mPreviousModel.led.get(i).mode;
            }

            // Clearing the saved model makes a second cancel do nothing.
            mPreviousModel = null;
            updateViewByCurrentModel(currentModelTemp);
        }
    }

    /**
     * 場景模式索引 7 到 11 時，將亮度調整為100
     */
    public void setScanModelBrightnessMax() {
        int sunMode = Constant.getSunMode(currentModelTemp);

        // sunMode counts from 1, so indexes 7 to 11 correspond to sunMode values 8 to 12.
        int scansonIndex = sunMode - 1;
        Log.e("Type_S_LED", "CustomFitActivity - setScanModelBrightnessMax -> scansonIndex:" + scansonIndex);
        if (scansonIndex >= 7 && scansonIndex <= 11) {
            brightness.setProgress(100);
            Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
        }
    }

    private void setTurnOnAll() {
        if (currentModelTemp != null) {
            Constant.setAllSelected(currentModelTemp, 1);
            Constant.setAllOnOff(currentModelTemp, 1);
            addCmd(currentModelTemp);
            updateViewByCurrentModel(currentModelTemp);
        }
    }

    private void setTurnOffAll() {
        if (currentModelTemp != null) {
            // mStopMusicCmd stays true from before the off command until the handler clears it 300
            // ms later on this thread's looper.
            mStopMusicCmd = true;
            Constant.setAllOnOff(currentModelTemp, 0);
            // The clone receives the "all selected" flag for the command, and currentModelTemp
            // keeps its own selection.
            UserModel userModelClone = currentModelTemp.userModelClone();
            Constant.setAllSelected(userModelClone, 1);
            addCmd(userModelClone);
            updateViewByCurrentModel(currentModelTemp);

            int totalMode = activeMode + 1;
            // The last active mode is updated only when activeMode is 4.
            if (totalMode == 5) {
                lastCurrentModelTemp = currentModelTemp.userModelClone(); //上一個活躍的 LED 模式
            }

            new Handler().postDelayed(() -> mStopMusicCmd = false, 300);
        }
    }

    protected void openCustomFit() {
        if (currentModelTemp != null) {
            // 把4個燈全部開啟，其他值不要動
            Constant.setAllOnOff(currentModelTemp, 1);

            // The command is built from a clone so that forcing isSelected to 1 on every LED does
            // not alter currentModelTemp, which is then shown and saved.
            UserModel userModelClone = currentModelTemp.userModelClone();
            for (LedModel led : userModelClone.led) {
                // Shifting right by 24 and masking with 0xFF takes the top byte of the 32-bit
                // mode. For example, mode 0x05000000 gives 5. Only the clone's brightness is set
                // to 10, so the brightness saved from currentModelTemp is unchanged.
                int testMode5 = (led.mode >> 24) & 0xFF; //mode 最高位元組
                if (testMode5 == 5) {
                    led.brightness = 10;
                }
                led.isSelected = 1;
            }
            addCmdOnlyLight(userModelClone, true);
            updateViewByCurrentModel(currentModelTemp);
            saveCustomFit(currentModelTemp);

            int totalMode = activeMode + 1;
            if (totalMode == 5) {
                lastCurrentModelTemp = currentModelTemp.userModelClone(); //上一個活躍的 LED 模式
            }
        }
    }

    private void closeAllLight() {
        if (currentModelTemp != null) {
            // 把4個燈全部關閉，其他值不要動
            Constant.setAllOnOff(currentModelTemp, 0);
            UserModel userModelClone = currentModelTemp.userModelClone();
            for (LedModel led : userModelClone.led) {
                led.isSelected = 1;
            }

            addCmdOnlyLight(userModelClone, false);
            updateViewByCurrentModel(currentModelTemp);
            saveCustomFit(currentModelTemp);

            int totalMode = activeMode + 1;
            if (totalMode == 5) {
                lastCurrentModelTemp = currentModelTemp.userModelClone(); //上一個活躍的 LED 模式
            }
        }
    }

    private void showConfirmOverrideDialog(TypesButtonClickLisener typesButtonClickLisener) {
        TypesConfirmDialog.showConfirm(this, R.string.confirm_override);
        TypesConfirmDialog.setOnButtonClickLisener(typesButtonClickLisener);
    }


    /**
     * 儲存所選模式的音樂模式以及儲存預設值。
     *
     * @param newName 音樂模式的名稱
     */
    private void saveMusicModeWithPreset(String newName) {
        Log.d("Type_S_LED", "CustomFitActivity - saveMusicModeWithPreset -> newName:" + newName + " activeMode:" + activeMode);
        // totalMode is activeMode plus one, so this runs only when activeMode is 4.
        int totalMode = activeMode + 1;

        if (totalMode == 5) {
            ArrayList<HashMap<String, String>> musicModePreset = readMusicModePresetFile();
            if (musicModePreset != null) {
                Boolean findModeNewName = false;
                for (int i = 0; i < musicModePreset.size(); i++) { //再比對有沒有與背景名稱相同的名稱
                    HashMap<String, String> iMusicModePreset = musicModePreset.get(i);
                    for (String name : iMusicModePreset.keySet()) {
                        if (name.equals(newName)) {
                            // If neither view is visible, the existing entry keeps its old value,
                            // but the file is still rewritten.
                            if (playerView.getVisibility() == View.VISIBLE)
                                iMusicModePreset.put(newName, "Local Music"); //覆蓋為本機音樂
                            else if (colorView.getVisibility() == View.VISIBLE)
                                iMusicModePreset.put(newName, "Microphone"); //覆蓋為麥克風
                            writeMusicModePresetToFile(musicModePreset);
                            findModeNewName = true;
                            // break only leaves the key loop. Later maps in the list are still
                            // scanned, and a matching name in any of them is overwritten too.
                            break;
                        }
                    }
                }
                if (!findModeNewName) { //如果沒找到與背景名稱相同的名稱
                    HashMap<String, String> iMusicModePreset = new HashMap<>();
                    if (playerView.getVisibility() == View.VISIBLE)
                        iMusicModePreset.put(newName, "Local Music");
                    else if (colorView.getVisibility() == View.VISIBLE)
                        iMusicModePreset.put(newName, "Microphone");
                    musicModePreset.add(iMusicModePreset); //加一筆預設背景
                    writeMusicModePresetToFile(musicModePreset);
                }
            } else {
                musicModePreset = new ArrayList<>();
                HashMap<String, String> iMusicModePreset = new HashMap<>();
                if (playerView.getVisibility() == View.VISIBLE)
                    iMusicModePreset.put(newName, "Local Music");
                else if (colorView.getVisibility() == View.VISIBLE)
                    iMusicModePreset.put(newName, "Microphone");
                musicModePreset.add(iMusicModePreset);
                writeMusicModePresetToFile(musicModePreset);
            }
            Log.d("Type_S_LED", "CustomFitActivity - saveMusicModeWithPreset -> musicModePreset:" + musicModePreset);
        }
    }

    /**
     * 刪除所選模式的音樂模式以及刪除預設值。
     *
     * @param name 要刪除的音樂模式的名稱
     */
    private void deleteMusicModeWithPreset(String name) {
        ArrayList<HashMap<String, String>> musicModePreset = readMusicModePresetFile();
        if (musicModePreset != null) {
            for (int i = 0; i < musicModePreset.size(); i++) {
                HashMap<String, String> iMusicModePreset = musicModePreset.get(i);
                for (String testName : iMusicModePreset.keySet()) {
                    if (testName.equals(name)) {
                        // Removing while iterating keySet is followed straight away by break, so
                        // the iterator is never advanced after the change.
                        iMusicModePreset.remove(name);
                        writeMusicModePresetToFile(musicModePreset);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 從檔案中讀取音樂模式
     */
    private ArrayList<HashMap<String, String>> readMusicModePresetFile() {
        ObjectInputStream objectInputStream = null;
        FileInputStream fileInputStream = null;
        // The method always returns a list. It is empty when the file is missing, unreadable or
        // holds null.
        ArrayList<HashMap<String, String>> musicModePreset = new ArrayList<>();
        try {
            fileInputStream = openFileInput("CustomFit_Music_Mode_Preset");
            objectInputStream = new ObjectInputStream(fileInputStream);
            Object object = objectInputStream.readObject();
            if (object != null) {
                // The cast only checks ArrayList at runtime. Any other stored type throws
                // ClassCastException, which is caught, so the method returns an empty list.
                musicModePreset = (ArrayList<HashMap<String, String>>) object;
                Log.d("Type_S_LED", "CustomFitActivity - writeMusicModePresetToFile -> musicModePreset:" + musicModePreset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return musicModePreset;
    }

    /**
     * 將音樂模式寫入檔案
     */
    private void writeMusicModePresetToFile(ArrayList<HashMap<String, String>> musicModePreset) {
        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // MODE_PRIVATE replaces the file, so every write stores the whole list again.
            fileOutputStream = openFileOutput("CustomFit_Music_Mode_Preset", MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(musicModePreset);
            Log.d("Type_S_LED", "CustomFitActivity - writeMusicModePresetToFile -> musicModePreset...finish");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showSavePresetDialog() {
        View dv = getLayoutInflater().inflate(R.layout.layout_save_preset_new, null);

        save_preset_dialog = new AlertDialog.Builder(this).setView(dv)
                .show();

        EditText save_model_name = dv.findViewById(R.id.save_model_name);

        dv.findViewById(R.id.save_cancel).setOnClickListener(v -> save_preset_dialog.dismiss());

        // The OK button does not close the dialog itself. It closes once the insert completes or
        // the user confirms the overwrite.
        dv.findViewById(R.id.save_ok).setOnClickListener(v -> savePreset(save_model_name.getText().toString()));
    }

    private void savePreset(String presetName) {
        // 若同名稱已儲存會詢問是否覆蓋
        saveMusicModeWithPreset(presetName);
        for (CustomFitPreset preset : presetList) {
            if (presetName.equals(preset.presetName)) {
                showConfirmOverrideDialog(new TypesButtonClickLisener() {
                    @Override
                    public void onOkButtonClick() {
                        // The existing preset is overwritten only after the user confirms.
                        // Cancelling leaves both the preset and the save dialog as they were.
                        preset.savePresetFromCustomFit(mCustomFit);
                        mDatabase.deviceDao().updatePreset(preset)
                                .subscribeOn(Schedulers.io())
                                .doOnComplete(() -> save_preset_dialog.dismiss())
                                .subscribe();
                    }

                    @Override
                    public void onCancelButtonClick() {

                    }
                });
                return;
            }
        }
        CustomFitPreset newPreset = new CustomFitPreset(mCurrentAddress, presetName, mCustomFit.led0.cloneLED(), mCustomFit.led1.cloneLED(),
                mCustomFit.led2.cloneLED(), mCustomFit.led3.cloneLED());

        mDatabase.deviceDao().insertPreset(newPreset)
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> {
                    if (save_preset_dialog != null && save_preset_dialog.isShowing())
                        save_preset_dialog.dismiss();
                })
                .subscribe();
    }

    private void showConfirmDeleteDialog(final int position) {
        TypesConfirmDialog.showConfirm(this, R.string.confirm_delete);
        TypesConfirmDialog.setOnButtonClickLisener(new TypesButtonClickLisener() {
            @Override
            public void onOkButtonClick() {
                deletePreset(position);
            }

            @Override
            public void onCancelButtonClick() {

            }
        });
    }

    private void deletePreset(int position) {
        // 刪除該模式的音樂模式以及刪除預設值
        deleteMusicModeWithPreset(presetList.get(position).presetName);
        mDatabase.deviceDao().deletePreset(presetList.get(position))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> mAssistantClass.removePresetItem(position))
                .subscribe();
    }

    private void presetItemClick(int position) {
        // Positions past the end are ignored. Negative positions are not checked here.
        if (position >= presetList.size()) return;

        // Playback, recording and the low-voltage check are stopped before the preset's LEDs are
        // loaded and sent.
        playToEndTime();
        stopRecording();
        stopLowVProtectionCheck();

        if (playerView.getVisibility() == View.VISIBLE) {
            // 關閉播放介面
            playerView.setVisibility(View.INVISIBLE);
        }

        if (colorView.getVisibility() == View.VISIBLE) {
            // 關閉麥克風介面
            colorView.setVisibility(View.INVISIBLE);
        }
        // The previous active mode is cleared so that a later restore cannot bring back a mode
        // from before this preset.
        lastCurrentModelTemp = null; //清除上一個活躍的 LED 模式
        mCustomFit.loadPreset(presetList.get(position));
        // currentModelTemp is static, so every instance of this activity sees the loaded preset.
        currentModelTemp = mCustomFit.getUserModel();
        selectPreset(mCustomFit, presetList.get(position).presetName);
    }

    private void selectPreset(CustomFit sCustomFit, String name) {
        mStopMusicCmd = true;

        UserModel userModelTemp = sCustomFit.getUserModel();

        userModelTemp.name = name;
        updateViewByCurrentModel(userModelTemp);
        mAssistantClass.closePresetDialog();

        for (int i = 0; i < userModelTemp.led.size(); i++) {
            userModelTemp.led.get(i).isSelected = 1;
        }

        int totalMode = activeMode + 1;

        // When activeMode is 9, the G-sensor detail command is queued before the LED command.
        if (totalMode == 10) {
            setGSensorDetailCmd(sCustomFit);
        }
        addCmd(userModelTemp);
        // Music commands stay suppressed for 300 ms after the preset command is queued.
        new Handler().postDelayed(() -> mStopMusicCmd = false, 300);
    }
}
