package com.welnezo.infinite_glow;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import com.welnezo.AssistantClass;
import com.welnezo.BaseActivity;
import com.welnezo.MusicListViewActivity;
import com.welnezo.R;
import com.welnezo.data.LEDType;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.db.entity.InfiniteGlowPreset;
import com.welnezo.tools.Constant;
import com.welnezo.tools.UIHelper;
import com.welnezo.view.SavePopupWindow;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class InfiniteGlowActivity extends BaseActivity {

    private List<InfiniteGlowPreset> presetList;
    private AssistantClass mAssistantClass;
    /**
     * Static, so the model is shared by every instance of this activity and survives while the
     * process runs.
     */
    private static UserModel currentModelTemp;
    /**
     * Public static address read when new presets are inserted.
     */
    public static String sCurrentAddress = "";
    private UserModel lastCurrentModelTemp;
    private UserModel mPreviousModel; // For restoring previous model when dialog is cancelled
    private SeekBar brightness;
    private View playerView, colorView;
    private ArrayList<Button> carButtons;
    private Context context;
    private AppDatabase mDatabase;
    private InfiniteGlow mInfiniteGlow;
    private SavePopupWindow rename_popoup_window;
    private AlertDialog save_preset_dialog;
    private UIHelper uiHelper;

    private boolean mStopMusicCmd = false;
    private boolean mDeveloperFunctionEnabled = false;
    private int activeMode;
    private final Map<String, int[]> mLedVoltageInfo;
    private final Map<String, String[]> mLedVersionInfo;
    private final Handler mMusicHandler;
    private final DialogInterface.OnClickListener lis;
    private final Runnable mMusicRunnable;


    private void showMusicModeAlertDialog() {

        if (currentModelTemp != null)
            lastCurrentModelTemp = currentModelTemp.userModelClone();

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(getString(R.string.button_eq));

        alert.setPositiveButton(getString(R.string.pro_series_local_music),
                (dialog, which) -> {
                    if (checkReadMediaAudioPermission(true))
                        startActivityForResult(new Intent(this, MusicListViewActivity.class), 4097);
                });
        alert.setNegativeButton(getString(R.string.pro_series_microphone),
                (dialog, which) -> {
                    if (checkAudioRecordPermission(true))
                        checkMicrophonePermissionAndStartVoiceRecording();
                });
        alert.setNeutralButton(getString(R.string.pro_series_cancel),
                (dialog, which) -> backToPreviousModel());

        // The dialog cannot be dismissed without a button, so every exit goes through a choice or
        // through the restore on cancel.
        alert.setCancelable(false);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        // getButton only returns the buttons after show(), so these calls must stay after it.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
    }

    private void backToPreviousModel() {
        if (mPreviousModel != null) {
            //restore mode
            for (int i = 0; i < mPreviousModel.led.size() && i < currentModelTemp.led.size(); i++) {
                currentModelTemp.led.get(i).mode = mPreviousModel.led.get(i).mode;
            }

            // Clearing the snapshot makes a second cancel do nothing until a new one is stored.
            mPreviousModel = null;   // clear
            updateViewByCurrentModel(currentModelTemp);
        }
    }

    public void setScanModelBrightnessMax() {
        // For mode indexes 7..11, force the brightness to the maximum
        int scansonIndex = Constant.getSunMode(currentModelTemp) - 1;
        Log.e("Type_S_LED", "InfiniteGlowActivity - setScanModelBrightnessMax -> scansonIndex:" + scansonIndex);
        if (scansonIndex >= 7 && scansonIndex <= 11) {
            brightness.setProgress(100);
            // The model is given the same 100 as the slider so the next command matches what is
            // shown.
            Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
        }
    }

    private void setTurnOnAll() {
        if (currentModelTemp != null) {
            // Unlike turning off, selection is set on the live model itself, so every LED stays
            // selected afterwards.
            Constant.setAllSelected(currentModelTemp, 1);
            Constant.setAllOnOff(currentModelTemp
                    , 1);
            addCmd(currentModelTemp);
            updateViewByCurrentModel(currentModelTemp);
        }
    }

    private void setTurnOffAll() {
        if (currentModelTemp != null) {
            mStopMusicCmd = true;
            Constant.setAllOnOff(currentModelTemp
                    , 0);

            // Selecting all LEDs on a clone makes the off command reach every LED without changing
            // the selection held in currentModelTemp.
            UserModel current = currentModelTemp.userModelClone();
            Constant.setAllSelected(current, 1);
            addCmd(current);

            updateViewByCurrentModel(currentModelTemp);

            // Removing the pending run first keeps at most one queued, so repeated taps push it
            // back by another 400 ms.
            mMusicHandler.removeCallbacks(mMusicRunnable);
            mMusicHandler.postDelayed(mMusicRunnable, 400L);
        }
    }

    protected void openInfiniteGlow() {
        if (currentModelTemp != null) {
            Constant.setAllOnOff(currentModelTemp, 1);
            UserModel current = currentModelTemp.userModelClone();
            // Brightness and selection change only on the clone that is sent, so the saved model
            // keeps its own brightness and selection.
            for (LedModel led : current.led) {
                int mode = led.mode;
                // Arithmetic shift keeps the sign, so only the top byte is tested: 0x05000000
                // gives 5, and a mode whose top bit is set gives a negative value that matches no
                // case.
                int mods = (mode & 0xFF000000) >> 24;
                switch (mods) {
                    case 5:
                        led.brightness = 10;
                        break;
                }
                led.isSelected = 1;
            }
            addCmdOnlyLight(current, true);
            updateViewByCurrentModel(currentModelTemp);
            // The live model is saved, with only its on/off state changed here.
            saveInfiniteGlow(currentModelTemp);
        }
    }

    private void closeAllLight() {
        if (currentModelTemp != null) {
            Constant.setAllOnOff(currentModelTemp, 0);
            UserModel current = currentModelTemp.userModelClone();
            for (LedModel led : current.led) {
                led.isSelected = 1;
            }
            addCmdOnlyLight(current, false);
            updateViewByCurrentModel(currentModelTemp);
            saveInfiniteGlow(currentModelTemp);
        }
    }

    private void showConfirmOverrideDialog(TypesButtonClickLisener lisener) {
        TypesConfirmDialog.showConfirm(this, R.string.confirm_override);
        TypesConfirmDialog.setOnButtonClickLisener(lisener);
    }

    private void saveMusicModeWithPreset(String newName) {
        Log.d("Type_S_LED", "InfiniteGlowActivity - saveMusicModeWithPreset -> newName:" + newName + " activeMode:" + activeMode);

        // The music-mode file is only touched when activeMode is 4.
        if (activeMode + 1 == 5) {
            ArrayList<HashMap<String, String>> musicModePreset = readMusicModePresetFile();
            if (musicModePreset != null) {
                boolean isOverride = false;
                // Each list entry is a map from a preset name to its audio source. Every map
                // holding the name is updated, and the file is rewritten for each match; break
                // only leaves the key loop.
                for (int j = 0; j < musicModePreset.size(); j++) {
                    HashMap<String, String> map = musicModePreset.get(j);
                    Iterator iter = map.keySet().iterator();
                    while (iter.hasNext()) {
                        Object key = iter.next();
                        if (key.equals(newName)) {
                            isOverride = true;
                            if (playerView.getVisibility() == View.VISIBLE) {
                                map.put(newName, "Local Music");
                            } else if (colorView.getVisibility() == View.VISIBLE) {
                                map.put(newName, "Microphone");
                            }
                            writeMusicModePresetToFile(musicModePreset);
                            break;
                        }
                    }
                }

                if (!isOverride) {
                    HashMap<String, String> musicModeMap = new HashMap<>();
                    // If neither view is visible, an empty map is still added to the list.
                    if (playerView.getVisibility() == View.VISIBLE) {
                        musicModeMap.put(newName, "Local Music");
                    } else if (colorView.getVisibility() == View.VISIBLE) {
                        musicModeMap.put(newName, "Microphone");
                    }
                    musicModePreset.add(musicModeMap);
                    writeMusicModePresetToFile(musicModePreset);
                }

            } else {
                musicModePreset = new ArrayList<>();
                HashMap<String, String> musicModeMap = new HashMap<>();
                if (playerView.getVisibility() == View.VISIBLE) {
                    musicModeMap.put(newName, "Local Music");
                } else if (colorView.getVisibility() == View.VISIBLE) {
                    musicModeMap.put(newName, "Microphone");
                }
                musicModePreset.add(musicModeMap);
                writeMusicModePresetToFile(musicModePreset);
            }
            Log.d("Type_S_LED", "InfiniteGlowActivity - saveMusicModeWithPreset -> musicModePreset:" + musicModePreset);
        }
    }

    private void deleteMusicModeWithPreset(String name) {
        ArrayList<HashMap<String, String>> musicModePreset = readMusicModePresetFile();
        if (musicModePreset != null) {
            for (int j = 0; j < musicModePreset.size(); j++) {
                HashMap<String, String> map = musicModePreset.get(j);
                Iterator iter = map.keySet().iterator();
                while (iter.hasNext()) {
                    Object key = iter.next();
                    if (key.equals(name)) {
                        // Breaking right after remove keeps the key iterator from being advanced
                        // after the map has changed. The emptied map stays in the list.
                        map.remove(name);
                        writeMusicModePresetToFile(musicModePreset);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns an empty list when the file is missing, unreadable or of another type, because every
     * exception is caught and logged.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<HashMap<String, String>> readMusicModePresetFile() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object object = null;
        ArrayList<HashMap<String, String>> musicModePreset = new ArrayList<>();
        try {
            fis = openFileInput("InfiniteGlow_Music_Mode_Preset");
            ois = new ObjectInputStream(fis);
            object = ois.readObject();
            if (object != null) {
                musicModePreset = (ArrayList<HashMap<String, String>>) object;
                Log.d("Type_S_LED", "InfiniteGlowActivity - writeMusicModePresetToFile -> musicModePreset:" + musicModePreset);
            }
        } catch (Exception e) {
            Log.e("Type_S_LED", "InfiniteGlowActivity - readMusicModePresetFile: " + e.getMessage());
        } finally {
            try {
                // Closing the object stream also closes the file stream, so the second close has
                // no further effect.
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                Log.e("Type_S_LED", "InfiniteGlowActivity - readMusicModePresetFile: " + e.getMessage());
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.e("Type_S_LED", "InfiniteGlowActivity - readMusicModePresetFile: " + e.getMessage());
            }
        }
        return musicModePreset;
    }

    private void writeMusicModePresetToFile(ArrayList<HashMap<String, String>> musicModePreset) {
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            // MODE_PRIVATE truncates the file, so the whole list is always rewritten. Failures are
            // only logged, and the caller cannot tell.
            fos = openFileOutput("InfiniteGlow_Music_Mode_Preset", Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(musicModePreset);
            Log.d("Type_S_LED", "InfiniteGlowActivity - writeMusicModePresetToFile -> musicModePreset...finish");
        } catch (Exception e) {
            Log.e("Type_S_LED", "InfiniteGlowActivity - writeMusicModePresetToFile: " + e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e("Type_S_LED", "InfiniteGlowActivity - writeMusicModePresetToFile: " + e.getMessage());
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e("Type_S_LED", "InfiniteGlowActivity - writeMusicModePresetToFile: " + e.getMessage());
            }
        }
    }

    private void showSavePresetDialog(){
        View view = getLayoutInflater().inflate(R.layout.layout_save_preset_new, null);
        save_preset_dialog = new AlertDialog.Builder(this)
                .setView(view).show();
        EditText input = view.findViewById(R.id.save_model_name);

        view.findViewById(R.id.save_cancel).setOnClickListener(v -> save_preset_dialog.dismiss());

        view.findViewById(R.id.save_ok).setOnClickListener(v -> {
            save_preset_dialog.dismiss();
            savePreset(input.getText().toString());
        });
    }

    private void savePreset(String name){
        // The music-mode file is updated before the override prompt, so its entry changes even
        // when the override is then cancelled.
        saveMusicModeWithPreset(name);
        // Only the first preset with the same name is offered for override, and return skips the
        // insert.
        for (InfiniteGlowPreset _preset : presetList) {
            if (name.equals(_preset.name)) {
                showConfirmOverrideDialog(new TypesButtonClickLisener() {
                    @SuppressLint("CheckResult")
                    @Override
                    public void onOkButtonClick() {
                        _preset.savePresetFromInfiniteGlow(mInfiniteGlow);
                        mDatabase.deviceDao().updateInfiniteGlowPreset(_preset)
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
        // A new preset is keyed by the static device address and copies the current LED list of
        // mInfiniteGlow.
        InfiniteGlowPreset preset = new InfiniteGlowPreset(name, sCurrentAddress, mInfiniteGlow.ledList);
        mDatabase.deviceDao().insertInfiniteGlowPreset(preset)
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

    @SuppressLint("CheckResult")
    private void deletePreset(int position) {
        // The file entry is removed before the database delete starts, so a failed delete still
        // loses the music-mode entry.
        deleteMusicModeWithPreset(presetList.get(position).name);
        mDatabase.deviceDao().deleteInfiniteGlowPreset(presetList.get(position))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    presetList.remove(position);
                    mAssistantClass.removePresetItem(position);
                })
                .subscribe();
    }

    private void presetItemClick(int position) {
        // A position past the end is ignored, since the dialog can outlive a shrinking list.
        if (position >= presetList.size())
            return;

        // Playback, recording and the low-voltage check stop before the preset replaces
        // currentModelTemp.
        playToEndTime();
        stopRecording();
        stopLowVProtectionCheck();
        if (playerView.getVisibility() == View.VISIBLE) {
            playerView.setVisibility(View.INVISIBLE);
        }

        if (colorView.getVisibility() == View.VISIBLE) {
            colorView.setVisibility(View.INVISIBLE);
        }

        // Clearing the snapshot means a later music-mode cancel will not bring back the model from
        // before this preset.
        lastCurrentModelTemp = null;
        mInfiniteGlow.loadPreset(presetList.get(position));
        currentModelTemp = mInfiniteGlow.getUserModel();
        selectPreset(currentModelTemp, presetList.get(position).name);
    }

    private void selectPreset(UserModel current, String name) {
        mStopMusicCmd = true;
        // The name and selection go only on the clone, so currentModelTemp keeps its own name and
        // selection.
        current = current.userModelClone();
        current.name = name;
        updateViewByCurrentModel(current);
        mAssistantClass.closePresetDialog();
        // Selection is set after the view update, so the view does not show every LED as selected,
        // while the command still reaches all of them.
        for (int k = 0; k < current.led.size(); k++) {
            current.led.get(k).isSelected = 1;
        }
        addCmd(current);
        mMusicHandler.removeCallbacks(mMusicRunnable);
        mMusicHandler.postDelayed(mMusicRunnable, 400L);
    }


    private int longClickPos;
    private ArrayList<String> lstItemMenuString;

    private void creatItemLongClickMenu(int pos) {
        // Kept so the menu listener and the rename popup act on the LED that was long-pressed.
        longClickPos = pos;
        lstItemMenuString = Constant.getLstItemMenuString(this, 12, currentModelTemp, pos);

        LedModel m = currentModelTemp.led.get(pos);

        String length = context.getString(R.string.menu_length);
        String lowProtection = context.getString(R.string.menu_low_v_protection);
        String status = context.getString(R.string.menu_status);
        context.getString(R.string.menu_log);

        // Entries are added conditionally after the base list, so a given entry's position in the
        // menu changes with LED type and developer mode.
        if (mInfiniteGlow.ledType == LEDType.TYPE_A_INFINITE_GLOW_03) {
            lstItemMenuString.add(length);
        }

        if (mDeveloperFunctionEnabled && m.uuid != null && mLedVoltageInfo.containsKey(m.uuid)) {
            lstItemMenuString.add(lowProtection);
        }

        if (mDeveloperFunctionEnabled && m.uuid != null && mLedVersionInfo.containsKey(m.uuid)) {
            lstItemMenuString.add(status);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_menu_item,
                R.id.menu_item, lstItemMenuString);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setAdapter(adapter, lis);
        dialog.setCancelable(true);
        final AlertDialog alert = dialog.create();

        alert.setCanceledOnTouchOutside(true);
        alert.setCancelable(true);
        ListView listView = alert.getListView();
        listView.setBackgroundColor(getResources().getColor(R.color.brand_primary, getTheme()));
        // Throws if the dialog has no window rather than showing it off-centre.
        Objects.requireNonNull(alert.getWindow()).setGravity(Gravity.CENTER);
        alert.show();
    }

    private void showRenamePopoupWindow() {
        int height = getWindow().getDecorView().getMeasuredHeight();
        int width = getWindow().getDecorView().getMeasuredWidth();
        // The popup is built once, with the decor size measured on the first call; later calls
        // reuse it and only clear the input.
        if (rename_popoup_window == null) {
            rename_popoup_window = new SavePopupWindow(context, width, height, R.string.title_rename);
            rename_popoup_window.setOnButtonClickListener(new TypesButtonClickLisener() {
                @Override
                public void onOkButtonClick() {
                    if (!uiHelper.isRenameVailed(rename_popoup_window.getKeyInputString(), currentModelTemp)) {
                        return;
                    }
                    // longClickPos is read when OK is pressed, so it names the most recently
                    // long-pressed LED.
                    currentModelTemp.led.get(longClickPos).name = rename_popoup_window.getKeyInputString();
                    carButtons.get(longClickPos).setText(rename_popoup_window.getKeyInputString());
                    saveInfiniteGlow(currentModelTemp);
                    rename_popoup_window.dismissPopupWindow();
                }

                @Override
                public void onCancelButtonClick() {
                    rename_popoup_window.dismissPopupWindow();
                }
            });
        }
        rename_popoup_window.setkeyInputString("");
        rename_popoup_window.showPopupWindow();
    }

}
