package com.welnezo.custom_fit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import com.welnezo.BaseActivity;
import com.welnezo.MusicListViewActivity;
import com.welnezo.R;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.Constant;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.tools.UIHelper;
import com.welnezo.view.SavePopupWindow;
import com.welnezo.view.TypesButtonClickLisener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Screen for a custom-fit LED setup: per-LED buttons over a car image, mode buttons, speed and
 * brightness bars, and a local-music or microphone panel for music mode. Changes are saved to the
 * database and sent as BLE commands.
 */
public class CustomFitActivity extends BaseActivity {
	private static UserModel currentModelTemp;
	private BleCmdList bleCmdList;
	private ArrayList<Button> carButtons;
	private int mColorSelectedIndex;
	private AppDatabase mDatabase;
	private CustomFit mCustomFit;
	private String currentCarImagePath;
	private SharedPreferences mPreferences;
	private SeekBar speed, brightness;

	private UserModel mPreviousModel;
	private final HashSet<Integer> mGroupLedSet;

	private ImageView car_shape;
	private View colorView;
	private Context context;
	private Dialog dialog;
	private ImageView imgHyperSetting;
	private int isPlayingIndex;
	private UserModel lastCurrentModelTemp;
	private int longClickPos;
	private ArrayList<String> lstItemMenuString;
	private int mBrightValue;
	private String mCurrentAddress;
	private int mSpeedValue;
	private MediaPlayer mediaPlayer;
	private ArrayList<Button> modeButtons;
	private View playerView;
	private SavePopupWindow rename_popoup_window;
	private TextView songTitle;
	private UIHelper uiHelper;
	private int activeMode = 1;
	private ArrayList<String> songTitles;
	private ArrayList<String> songPaths;
	private final Map<String, int[]> mLedVoltageInfo;
	private final Map<String, String[]> mLedVersionInfo;
	private boolean mDeveloperFunctionEnabled;
	private boolean mIsMusicMode;
	private final DialogInterface.OnClickListener lis;


	/**
	 * Nothing is queued while the custom-fit BLE service is closed.
	 */
	private void setGSensorDetailCmd(CustomFit customFit){
		if(BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C",BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0)))
			return;
		BleCmd bleCmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", mCurrentAddress, 0, null);
		// setLedSelectedAll is applied to the clone rather than to the fit passed in.
		CustomFit clone = customFit.cloneCustomFit();
		clone.setLedSelectedAll();
		bleCmd.data = PackageCmdData.getCustomGSensorBuff(bleCmd, clone);
		bleCmdList.addTopCmd(bleCmd, mCurrentAddress);
	}

	private void creatItemLongClickMenu(int ledPosition) {
		longClickPos = ledPosition;
		lstItemMenuString = Constant
				.getLstItemMenuString(this, 9,
						currentModelTemp, ledPosition);
		LedModel lightModel = currentModelTemp.led.get(ledPosition);
		String lowVProtectionString = context.getString(R.string.menu_low_v_protection);
		String versionString = context.getString(R.string.menu_status);
		context.getString(R.string.menu_log);

		// Developer entries appear only when the LED has a uuid and voltage or version data has
		// been received for that uuid.
		if (mDeveloperFunctionEnabled && lightModel.uuid != null && mLedVoltageInfo.containsKey(lightModel.uuid))
			lstItemMenuString.add(lowVProtectionString);
		if (mDeveloperFunctionEnabled && lightModel.uuid != null && mLedVersionInfo.containsKey(lightModel.uuid))
			lstItemMenuString.add(versionString);

		// In mode 10 the "ungroup" entry is greyed out and cannot be selected
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_menu_item, R.id.menu_item, lstItemMenuString) {
			final String ungroup = getString(R.string.menu_ungroup);

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The index of "ungroup" is looked up on every call because the list is rebuilt
				// per menu. Rows other than "ungroup" are painted back to the brand colour because
				// recycled row views keep the grey from an earlier row.
				if ((activeMode + 1 == 10) && lstItemMenuString.contains(ungroup)) {
					int index = lstItemMenuString.indexOf(ungroup);
					TextView tv = view.findViewById(R.id.menu_item);
					if (position == index) {
						tv.setBackgroundColor(getResources().getColor(R.color.custom_fit_gray2));
					} else {
						tv.setBackgroundColor(getResources().getColor(R.color.brand_primary));
					}
				}
				return view;
			}

			@Override
			public boolean isEnabled(int position) {
				if ((activeMode + 1 == 10) && lstItemMenuString.contains(ungroup)) {
					// A disabled row is never delivered to lis, so "ungroup" cannot be chosen in
					// mode 10.
					return position != lstItemMenuString.indexOf(ungroup);
				} else {
					return super.isEnabled(position);
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(adapter, lis);
		builder.setCancelable(true);

		AlertDialog menudialog = builder.create();
		menudialog.setCanceledOnTouchOutside(true);
		menudialog.setCancelable(true);
		menudialog.getListView().setBackgroundColor(getResources().getColor(R.color.brand_primary));
		menudialog.getWindow().setGravity(Gravity.CENTER);
		menudialog.show();
	}

	private void showRenamePopoupWindow() {

			// The popup is built once with the size measured on the first call and reused
			// afterwards.
			int view_height = getWindow().getDecorView().getMeasuredHeight();
			int view_width = getWindow().getDecorView().getMeasuredWidth();
			if (rename_popoup_window == null) {
				rename_popoup_window = new SavePopupWindow(context, view_width, view_height, R.string.title_rename);

				rename_popoup_window.setOnButtonClickListener(new TypesButtonClickLisener() {

					@Override
					public void onOkButtonClick() {

						// If the name is rejected, the popup stays open and nothing is changed or
						// saved.
						if (uiHelper.isRenameVailed(rename_popoup_window.getKeyInputString(), currentModelTemp)) {
							currentModelTemp.led.get(longClickPos).name = rename_popoup_window.getKeyInputString();

							carButtons.get(longClickPos).setText(rename_popoup_window.getKeyInputString());
							// mCustomFit is refreshed from the model before saving, so the stored
							// record carries the new name.
							mCustomFit.setDataFromUserModel(currentModelTemp);
							saveCustomFit(mCustomFit);
							rename_popoup_window.dismissPopupWindow();
						}


					}

					@Override
					public void onCancelButtonClick() {
						rename_popoup_window.dismissPopupWindow();

					}
				});

			}
			// The input is cleared on every show because the same popup instance is reused.
			rename_popoup_window.setkeyInputString("");
			rename_popoup_window.showPopupWindow();

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
		if (resultCode != RESULT_CANCELED && 8 == requestCode){
			// typeId falls back to 0 when the extra is absent.
			int typeId = data.getIntExtra("typeId", 0);
			currentModelTemp.typeId = typeId;
			saveCustomFit(currentModelTemp);
			currentCarImagePath = data.getStringExtra("carImagePath");
			// The same key is written to both this activity's preferences and the shared
			// "com.welnezo.preferences" file.
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("carImagePathCustomFit", currentCarImagePath);
			editor.apply();

			SharedPreferences mOtherAppPreferences = getSharedPreferences("com.welnezo.preferences", MODE_PRIVATE);
			SharedPreferences.Editor otherAppEditor = mOtherAppPreferences.edit();
			otherAppEditor.putString("carImagePathCustomFit", currentCarImagePath);
			otherAppEditor.apply();

			uiHelper.setViewCarTypeImage(car_shape, currentModelTemp, currentCarImagePath);
		} else if (5 == requestCode) {
			mColorSelectedIndex = -1;
			if (7 == resultCode) {
				// Only result code 7 reloads. blockingFirst waits on the calling thread until the
				// database emits the stored record.
				mCustomFit = (CustomFit) mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
				currentModelTemp = mCustomFit.getUserModel();
				uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
				// The snapshot is refreshed only while the player or colour panel is open.
				if (playerView.getVisibility() == View.VISIBLE || colorView.getVisibility() == View.VISIBLE){
					lastCurrentModelTemp = currentModelTemp.userModelClone();
				}
			}
		} else if (4 == requestCode){
			if (7 == resultCode){
				mCustomFit = (CustomFit) mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
				currentModelTemp = mCustomFit.getUserModel();
				uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
				// groupItems holds LED indices as strings, so {"0","3"} rebuilds the set as {0,
				// 3}. Indices at or beyond led.size() are not checked.
				mGroupLedSet.clear();
				for (int i = 0; i < currentModelTemp.led.size(); i++) {
					if (mCustomFit.groupItems.contains(String.valueOf(i))) {
						mGroupLedSet.add(i);
					}
				}
				CustomFit clone = mCustomFit.cloneCustomFit();
				setGroupLength(clone);
				addSetModeLengthCmd(clone);
				if (playerView.getVisibility() == View.VISIBLE || colorView.getVisibility() == View.VISIBLE){
					lastCurrentModelTemp = currentModelTemp.userModelClone();
				}
			}
		} else if (9 == requestCode){
			if (7 == resultCode){
				mCustomFit = (CustomFit) mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
				currentModelTemp = mCustomFit.getUserModel();
				// The button is moved only when point is not -1.
				if (currentModelTemp.led.get(longClickPos).point != -1){
					uiHelper.updateCarBtnPosition(carButtons.get(longClickPos), currentModelTemp.led.get(longClickPos), currentModelTemp.typeId, currentModelTemp, car_shape);
				}
			}
		} else if (11 == requestCode) {
			switch (resultCode) {
				case 6:
					updateViewByCurrentModel(currentModelTemp);
					break;
				case 7:
					Log.e("COLOUR_CHANGE", String.valueOf(requestCode));
					break;
			}
		} else if (12 == requestCode) {
			switch (resultCode) {
				case 6:
					updateViewByCurrentModel(currentModelTemp);
					break;
				case 7:
					Log.e("COLOUR_CHANGE", String.valueOf(requestCode));
					break;
			}
		} else if (13 == requestCode) {
			switch (resultCode) {
				case 6:
					updateViewByCurrentModel(currentModelTemp);
					break;
				case 7:
					mCustomFit = (CustomFit) mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
					currentModelTemp = mCustomFit.getUserModel();
					Log.d("Type_S_LED","CustomFitActivity - onActivityResult -> COLOR_SCAN_BTNBG_CHANGE");
					uiHelper.setViewSeriesCarButtonsColor(carButtons, currentModelTemp, car_shape);
					break;
			}
		} else if (requestCode == 4097){
			switch (resultCode) {
				case RESULT_OK:
					if (colorView.getVisibility() == View.VISIBLE){
						colorView.setVisibility(View.INVISIBLE);
						stopRecording();
						stopLowVProtectionCheck();
					}

					if (playerView.getVisibility() == View.INVISIBLE){
						playerView.setVisibility(View.VISIBLE);
					}
					String songTitle = data.getStringExtra("song_title");
					// The song index defaults to 0 when "position" is missing, and it indexes both
					// the title and path lists.
					isPlayingIndex = data.getIntExtra("position", 0);
					songTitles = data.getStringArrayListExtra("song_title_array");
					songPaths = data.getStringArrayListExtra("song_path_array");
					// Any current playback is ended before the newly picked song starts.
					if (mediaPlayer != null) {
						playToEndTime();
					}
					setupSongInformationToPlayer(songTitles.get(isPlayingIndex));
					playMusic(songTitle, songPaths.get(isPlayingIndex));
					startLowVProtectionCheck(true);
					mPreviousModel = currentModelTemp.userModelClone();
					break;
				case RESULT_CANCELED:
					backToPreviousModel();
					break;
			}
		} else if (requestCode == 4098){
			showMusicModeAlertDialog();
		}

		// The base class still receives every result after the branches above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == 4097){
			if (!checkReadMediaAudioPermission(false)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString (R.string.pro_series_local_music));
				builder.setMessage(getString (R.string.msg_local_music_permission_description));
				builder.setNegativeButton(getString (R.string.button_cancel), (dialogInterface, which) -> backToPreviousModel());
				builder.setPositiveButton(getString (R.string.button_confirm), (dialogInterface, whichButton) -> {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
					intent.setData(uri);
					// The settings screen is started with 4097 as well, so returning from it lands
					// in the 4097 branch of onActivityResult.
					startActivityForResult(intent, requestCode);
				});
				// Not cancelable, so the user must either cancel, which restores the previous
				// model, or open settings.
				builder.setCancelable(false);

				AlertDialog dlg = builder.create();
				dlg.show();
				// Buttons are looked up after show(), because before that getButton can return
				// null.
				dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
				dlg.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
			} else {
				startActivityForResult(new Intent(this, MusicListViewActivity.class), 4097);
			}
		} else if (requestCode == 4098){
			if (!checkAudioRecordPermission(false)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString (R.string.pro_series_notification_channel_name));
				builder.setMessage(getString (R.string.pro_series_microphone_permission_description));
				builder.setNegativeButton(getString (R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						backToPreviousModel();
					}
				});
				builder.setPositiveButton(getString (R.string.button_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
						intent.setData(uri);
						startActivityForResult(intent, 4098);
					}
				});
				builder.setCancelable(false);

				AlertDialog dlg = builder.create();
				dlg.show();
				dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
				dlg.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
			} else {
				checkMicrophonePermissionAndStartVoiceRecording();
			}
		}
	}

	private void updateViewByCurrentModel(UserModel userModel) {
		if (userModel != null) {
			uiHelper.setViewCarTypeImage(car_shape, userModel, currentCarImagePath);
			// Button colouring is skipped while no LED buttons exist.
			if (carButtons.size() != 0){
				uiHelper.setViewSeriesCarButtonsColor(carButtons, userModel, car_shape);
			}
			uiHelper.setViewSeekBarProgress(speed, brightness, userModel);
			activeMode = uiHelper.setViewModeButtonsBackground(modeButtons, userModel);
			Log.d("Type_S_LED","CustomFitActivity - updateViewByCurrentModel -> activeMode:" + activeMode);
			mSpeedValue = speed.getProgress();
			mBrightValue = brightness.getProgress();
			// Music mode is mode 5, which is activeMode 4.
			mIsMusicMode = (activeMode + 1 == 5);
			if (activeMode + 1 == 5){
				Log.d("Type_S_LED","CustomFitActivity - updateViewByCurrentModel -> currentModelTemp.name:" + userModel.name);
				ArrayList<HashMap<String, String>> musicModePreset = readMusicModePresetFile();
				if (musicModePreset != null){
					// The preset is applied only on first entry or when the model name changes,
					// ignoring case. Refreshing the same model does not restart playback or
					// recording.
					if (lastCurrentModelTemp == null || !lastCurrentModelTemp.name.equalsIgnoreCase(userModel.name)){
						lastCurrentModelTemp = userModel.userModelClone();
						Log.d("Type_S_LED","CustomFitActivity - updateViewByCurrentModel -> lastCurrentModelTemp copy currentModelTemp");
						for (int i = 0; i < musicModePreset.size(); i++) {
							HashMap<String, String> storedMap = musicModePreset.get(i);
							for (Object key : storedMap.keySet()) {
								if (key.equals(userModel.name)) {
									String value = storedMap.get(key);
									Log.d("Type_S_LED", "CustomFitActivity - updateViewByCurrentModel -> value:" + value);
									// Preset values are compared ignoring case. Values other than
									// "Local Music" and "Microphone" trigger nothing.
									if (value.equalsIgnoreCase("Local Music")){
										if (colorView.getVisibility() == View.VISIBLE){
											colorView.setVisibility(View.INVISIBLE);
											stopRecording();
											stopLowVProtectionCheck();
										}

										if (playerView.getVisibility() == View.INVISIBLE){
											playerView.setVisibility(View.VISIBLE);
										}
										setColorSelectedButton();
										String lastSongTitle = getSharedPreferences("com.welnezo.preferences", MODE_PRIVATE).getString("CustomFit_Last_Song", null);
										// The last song title is restored only if one was saved.
										if (lastSongTitle != null){
											songTitle.setText(lastSongTitle);
											songTitle.requestFocus();
											checkMediaLibraryPermissions();
											updateViewOfDurationTime();
										}
									} else if (value.equalsIgnoreCase("Microphone")){
										checkMicrophonePermissionAndStartVoiceRecording();
									}
									// This stops scanning the current map after a match, but later
									// maps in the preset are still scanned.
									break;
								}
							}
						}
					}
				} else {
					Log.e("Type_S_LED","CustomFitActivity - updateViewByCurrentModel -> musicModePreset is null");
				}
			} else {
				// Leaving music mode stops playback, recording and the low-voltage check. Clearing
				// the snapshot makes the preset apply again on the next entry to mode 5.
				playToEndTime();
				stopRecording();
				stopLowVProtectionCheck();
				if (playerView.getVisibility() == View.VISIBLE){
					playerView.setVisibility(View.INVISIBLE);
				}
				if (colorView.getVisibility() == View.VISIBLE){
					colorView.setVisibility(View.INVISIBLE);
				}
				lastCurrentModelTemp = null;
			}
		}
	}

	private void setViewLedDetails(int light_position) {
		mSpeedValue = currentModelTemp.led.get(light_position).speed;
		mBrightValue = currentModelTemp.led.get(light_position).brightness;
		speed.setProgress(mSpeedValue);
		brightness.setProgress(mBrightValue);
		// The mode number sits in the top byte of the LED's mode word, and activeMode holds it
		// zero-based. For example, 0x0A000000 gives 10, so activeMode is 9 and the "hyper S" icon
		// is shown. That is why mode checks elsewhere compare activeMode + 1.
		int mode = (((currentModelTemp.led.get(light_position).mode>>24) & 0xFF));
		activeMode = mode - 1 ;
		uiHelper.setCustomFitModeBtnBackground(modeButtons, activeMode);
		imgHyperSetting.setImageDrawable(AppCompatResources.getDrawable(this, (activeMode + 1 == 10) ? R.drawable.ic_hyper_s : R.drawable.ic_hyper));
		Log.d("Type_S_LED","CustomFitActivity - setViewLedDetails -> activeMode:" + activeMode);
	}

	/**
	 * Sends the model as a normal light command, without phone music or only-light flags.
	 */
	protected void addCmd(UserModel userModelTemp) {
		addCmd(userModelTemp, false, false, false);
	}

	protected void addCmdIsMusic(UserModel userModelTemp) {
		addCmd(userModelTemp, true, false, false);
	}

	protected void addCmdOnlyLight(UserModel userModelTemp, boolean onlyLightOn) {
		addCmd(userModelTemp, false, false, onlyLightOn);
	}

	protected void addCmd(UserModel userModelTemp, boolean isPhoneMusic, boolean onlyLight, boolean onlyLightOn) {
		String strUUID;
		String typeName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
		// The current model is saved before any checks, so it is persisted even when no command is
		// sent.
		saveCustomFit(currentModelTemp);
		// The command is addressed to the first LED's uuid. Nothing is sent if there are no LEDs
		// or that uuid is null.
		if (userModelTemp != null && userModelTemp.led.size() != 0) {
			strUUID = userModelTemp.led.get(0).uuid;
			if (null == strUUID) {
				return;
			}
		} else {
			return;
		}
		if (BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", typeName)) {
			return;
		}
		BleCmd bleCmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB",
				strUUID, 0, null);
		bleCmd.data = PackageCmdData.getCustomFitBuff(bleCmd, userModelTemp, isPhoneMusic, onlyLight, onlyLightOn);
		bleCmdList.addTopCmd(bleCmd, strUUID);
	}

	private void addGetOriginalLengthCmd() {
		if (BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0))) {
			return;
		}
		BleCmd bleCmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB",
				mCurrentAddress, 0, null);
		bleCmd.data = PackageCmdData.getCustomFitOriginalLengthBuff(bleCmd);
		bleCmdList.addTopCmd(bleCmd, mCurrentAddress, true);
	}
}
