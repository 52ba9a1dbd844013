/*
 * Runs a screen that drives up to four top LED devices over Bluetooth LE from a model held by the
 * application object. Listeners for buttons, sliders, menus and popups change the shared
 * currentModelTemp, mostly through Constant and the native TypesJni calls. The addCmd overloads
 * then build one BleCmd per eligible LED, have TypesJni fill its payload and queue it on
 * BleCmdList. A broadcast receiver adds or removes LEDs as GATT connections come and go. Presets
 * are listed, saved, overwritten and deleted by name through TypesJni. The receiver lives from
 * onStart to onStop, the service binding from onCreate to onDestroy, and finish shuts the top LED
 * service and drops every connection.
 */
package com.welnezo;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welnezo.adapter.ModelListAdapter;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BlueToothService;
import com.welnezo.tools.CarImage;
import com.welnezo.tools.Constant;
import com.welnezo.tools.TipsUtil;
import com.welnezo.tools.UIHelper;
import com.welnezo.view.MtOKInfoDialog;
import com.welnezo.view.SavePopupWindow;
import com.welnezo.view.TypesButtonClickLisener;
import com.welnezo.view.TypesConfirmDialog;

import java.util.ArrayList;

public class DomeActivity extends BaseActivity {
	/**
	 * The service UUID selects top LED devices and gates sending in addCmd; the write UUID is the
	 * characteristic each queued command targets.
	 */
	private static final String TOP_LED_SERVICE_UUID = "8D96A001-0004-64C2-0001-9ACC4838521C";
	private static final String TOP_LED_WRITE_UUID = "8D96B002-0004-64C2-0001-9ACC4838521C";

	private final String LOG_TAG = getClass().getSimpleName();

	private UIHelper uiHelper;
	private TypesJni jni;
	private BleDeviceList deviceList;
	private BleCmdList bleCmdList;

	private TypesApplication application;

	private SeekBar brightness;
	private SeekBar speed;
	private ImageView car_shape;

	private TextView select_color;
	private TextView save_preset;
	private TextView current_model;

	private ImageView select_car;
	private ToggleButton toggle_button;

	private ArrayList<Button> modeButtons;
	private ArrayList<Button> carButtons;

	private ArrayList<String> lstItemMenuString;
	/**
	 * Preset names, refilled from TypesJni before each list display, save and delete; the popup's
	 * adapter shares this list, so item positions in the list listeners index into it.
	 */
	private ArrayList<String> modelList = new ArrayList<String>();
	private ArrayAdapter lstItemMenu;

	/**
	 * Working model taken from the application in onCreate and mutated by every listener; its led
	 * list is indexed by the same positions as carButtons.
	 */
	private UserModel currentModelTemp;
	private SavePopupWindow save_popoup_window;
	private SavePopupWindow rename_popoup_window;

	private PopupWindow select_popoup_window;
	private ListView model_list_view;
	private ModelListAdapter model_list_adapter;

	private Context context;
	/**
	 * Set when a car button's menu opens and read later by the menu, the rename popup and the move
	 * result, so it must still hold the same LED index when another activity returns.
	 */
	private int longClickPos;

	private BlueToothService mService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private MessageDialog mMessageDialog;
	/**
	 * Zero-based index into modeButtons, while the model stores the mode as index + 1; -1 until
	 * updateViewByCurrentModel assigns it. Indexes 4 and 5 are the prism and cycle buttons, which
	 * pin brightness at 100.
	 */
	int activeMode = -1;

	/**
	 * Reacts to adapter changes and GATT events; the device address arrives in the GATT_ADDR
	 * extra.
	 */
	private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String addr = intent.getStringExtra("GATT_ADDR");
			if (action.equals("com.cloudlink.bleled.BLUETOOTH_CHANGED")) {
				if (!mBluetoothAdapter.isEnabled()) {
					toggle_button.setChecked(false);
				} else {
					toggle_button.setChecked(true);
				}
			}

			if (action.equals("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED")) {
				// A discovered device is registered in the model first, so the address overload of
				// addCmd can find its index and send it the full current state; an unknown address
				// is dropped there.
				jni.clAddTopLed(currentModelTemp, addr);
				updateViewByCurrentModel(currentModelTemp);
				addCmd(currentModelTemp, addr, 0);
			}

			if (action.equals("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED")) {
				// A disconnected device is removed from the model and the view redrawn, so its
				// button no longer shows as active.
				jni.clDeleteTopLed(currentModelTemp, addr);
				updateViewByCurrentModel(currentModelTemp);
			}

		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mService = ((BlueToothService.LocalBinder) service).getService();
			// If the service can't initialize, the activity finishes, which also closes the top
			// LED service and disconnects every device.
			if (!mService.initialize()) {
				Log.e(LOG_TAG, "Unable to initialize Bluetooth");
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}
	};

	/**
	 * A button's position in carButtons is the LED index in the model; the long press opens that
	 * LED's action menu and returns true to consume the event.
	 */
	private OnLongClickListener mCarButtonsLongListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			Button b = (Button) v;
			int pos = carButtons.indexOf(b);
			creatItemLongClickMenu(pos);
			return true;
		}
	};

	private OnClickListener mCarButtonsListener = new OnClickListener() {
		public void onClick(View v) {
			Button b = (Button) v;
			int pos = carButtons.indexOf(b);
			// The two-argument overload gets the LED index; the sliders and mode buttons are then
			// reloaded from that LED's stored values and a command is queued for that LED alone.
			Constant.updateCurrentModelTempData(currentModelTemp, pos);
			setViewLedDetails(pos);
			uiHelper.setViewCarButtonsColor(carButtons, currentModelTemp, car_shape);
			addCmd(currentModelTemp, pos, 0);
		}
	};
	/**
	 * Example: pressing the fifth button (pos 4, prism) stores brightness 100 in field 0 and mode
	 * 5 in field 2, sets the slider to 100 and sends to every selected LED.
	 */
	private OnClickListener mModeButtonsListener = new OnClickListener() {
		public void onClick(View view) {
			final Button b = (Button) view;
			final int pos = modeButtons.indexOf(b);
			activeMode = pos;
			// prism and cycle modes always run at full brightness
			if (activeMode == 4 || activeMode == 5) {
				// Field index 0 is brightness, 1 is speed and 2 is mode, as the sliders and this
				// listener use them.
				Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
				brightness.setProgress(100);
			}
			Constant.updateCurrentModelTempData(currentModelTemp, 2, pos + 1);
			// The click already arrives on the UI thread, so runOnUiThread runs this at once
			// rather than later.
			runOnUiThread(new Runnable() {
				public void run() {
					uiHelper.setViewModeBtnBackground(modeButtons, pos);
				}
			});
			uiHelper.setViewCarButtonsColor(carButtons, currentModelTemp, car_shape);
			// Sends to every LED that is both selected and added.
			addCmd(currentModelTemp, 0);
		}
	};

	private OnClickListener mListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.current_model:
				showModelListPopoupWindow();
				break;
			case R.id.save_preset:
				showSavePopoupWindow();
				break;
			case R.id.select_car:
				intent = new Intent(DomeActivity.this, CarSelectActivity.class);
				intent.putExtra("LEDTYPE", 1);
				// Request codes 8 (car), 5 (color), 4 (multiple select) and 9 (move) are matched
				// in onActivityResult.
				startActivityForResult(intent, 8); // 啟動另一個活動
				break;
			case R.id.select_color:
				// Color choice is refused in prism and cycle modes, with an info dialog instead.
				if (activeMode == 4) {
					MtOKInfoDialog.showInfo(context, R.string.info_mode_prism);
				} else if (activeMode == 5) {
					MtOKInfoDialog.showInfo(context, R.string.info_mode_cycle);
				} else {
					intent = new Intent(DomeActivity.this, ColorSelectActivity.class);
					intent.putExtra("LEDTYPE", 1);
					startActivityForResult(intent, 5); // 啟動另一個活動
				}
				break;
			case R.id.select_model_cancel:
				select_popoup_window.dismiss();
				break;
			default:
				break;
			}
		}
	};
	private OnCheckedChangeListener toggleBtnListener = new ForbidClickListener() {

		@Override
		public void onForbidClickListener(CompoundButton button, boolean checked) {
			if (checked) {
				// BluetoothAdapter.enable returns false if the request could not start; the toggle
				// is then turned back off and nothing else runs.
				if (!mBluetoothAdapter.enable()) {
					toggle_button.setChecked(false);
					return;
				}
				openTopBar();
			} else {
				// Turning off sends a final command to all LEDs and closes the top LED service.
				closeTopBar();
			}
		}

	};
	private AdapterView.OnItemLongClickListener itemLongListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			// The preset currently in use can't be deleted; long-pressing it does nothing, and
			// returning true keeps the click listener from firing as well.
			if (!modelList.get(pos).equals(currentModelTemp.name)) {
				showConfirmDeleteDialog(pos);
			}
			return true;
		}

	};
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The old model is cloned before switching so its LED connection states survive the
			// reload.
			UserModel oldModel = currentModelTemp.userModelClone();

			// The preset is selected by name in the native layer first, then read back into
			// currentModelTemp; reversing these would reload the old preset.
			jni.clSelectUser(modelList.get(pos), (byte) 1);
			jni.clGetCurrentUser(currentModelTemp, (byte) 1);

			selectPreset(oldModel, currentModelTemp);
		}

		// Carries connection state from the old preset to the new one by uuid. Every new LED
		// starts as deleted; each old LED with a uuid copies its state to the new LED with the
		// same uuid, or is disconnected if none matches. Example: old A and B added, new A and C
		// gives A added, C deleted and B disconnected. The native layer is then told to add or
		// delete each LED by its final state.
		public void selectPreset(UserModel oldModel, UserModel currentModelTemp) {
			for (int i = 0; i < currentModelTemp.led.size(); i++) {
				currentModelTemp.led.get(i).state = LedModel.LED_STAT_DELETED;
			}
			for (int i = 0; i < oldModel.led.size(); i++) {
				LedModel oldTopData = oldModel.led.get(i);
				if (oldTopData.uuid == null) {
					continue;
				}
				boolean isTrue = false;
				for (int j = 0; j < currentModelTemp.led.size(); j++) {
					LedModel newTopData = currentModelTemp.led.get(j);
					if (newTopData.uuid != null && oldTopData.uuid.equals(newTopData.uuid)) {
						isTrue = true;
						newTopData.state = oldTopData.state;
						break;
					}
				}
				if (!isTrue && oldTopData.uuid != null) {
					deviceList.disconnect(oldTopData.uuid);
				}
			}
			for (int k = 0; k < currentModelTemp.led.size(); k++) {
				if (currentModelTemp.led.get(k).state == LedModel.LED_STAT_ADDED) {
					jni.clAddTopLed(currentModelTemp, currentModelTemp.led.get(k).uuid);
				} else {
					jni.clDeleteTopLed(currentModelTemp, currentModelTemp.led.get(k).uuid);
				}
			}
			updateViewByCurrentModel(currentModelTemp);
			model_list_adapter.updateList(modelList, currentModelTemp.name);
			model_list_adapter.notifyDataSetChanged();
			select_popoup_window.dismiss();
			// A clone with every LED selected sends the whole preset without changing the user's
			// own selection in currentModelTemp.
			UserModel sendModel = currentModelTemp.userModelClone();
			for (int k = 0; k < sendModel.led.size(); k++) {
				sendModel.led.get(k).isSelected = 1;
			}
			addCmd(sendModel, 0);
		}
	};

	/**
	 * Calls from setProgress arrive with fromUser false and are ignored, so view refreshes don't
	 * send commands. In prism or cycle the slider snaps back to 100 with an info dialog; otherwise
	 * each change is sent during the drag and once more on release.
	 */
	private OnSeekBarChangeListener onseekBarChangeListener = new OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
			addCmd(currentModelTemp, 0);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser == false) {
				return;
			}
			switch (activeMode) {
			case 4:
				MtOKInfoDialog.showInfo(context, R.string.Prism);
				seekBar.setProgress(100);
				Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
				break;
			case 5:
				MtOKInfoDialog.showInfo(context, R.string.Cycle);
				seekBar.setProgress(100);
				Constant.updateCurrentModelTempData(currentModelTemp, 0, 100);
				break;
			default:
				Constant.updateCurrentModelTempData(currentModelTemp, 0, progress);
				addCmd(currentModelTemp, 0);
				break;
			}
		}
	};

	/**
	 * Speed has no mode restriction; it is stored in field 1 and sent on each user change and
	 * again on release.
	 */
	private OnSeekBarChangeListener speedseekBarChangeListener = new OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
			addCmd(currentModelTemp, 0);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser == false) {
				return;
			}

			Constant.updateCurrentModelTempData(currentModelTemp, 1, progress);
			addCmd(currentModelTemp, 0);
		}
	};
	/**
	 * The menu for each LED is built from that LED's data, so actions are told apart by comparing
	 * the label text with the localized strings rather than by position.
	 */
	private DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String message = lstItemMenuString.get(which);
			if (message.equals(context.getString(R.string.menu_on))) {
				currentModelTemp.led.get(longClickPos).isOn = 1;
				uiHelper.setViewCarButtonsColor(carButtons, currentModelTemp, car_shape);
				// Only the long-pressed LED gets the on or off command, through a clone where it
				// alone is selected.
				UserModel sendModel = getCloneModelIsLedSelected();

				addCmd(sendModel, 0);

			} else if (message.equals(context.getString(R.string.menu_off))) {
				currentModelTemp.led.get(longClickPos).isOn = 0;
				uiHelper.setViewCarButtonsColor(carButtons, currentModelTemp, car_shape);
				UserModel sendModel = getCloneModelIsLedSelected();

				addCmd(sendModel, 0);

			} else if (message.equals(context.getString(R.string.menu_move))) {
				Intent intent = new Intent(DomeActivity.this, MovePostionActivity.class);
				intent.putExtra("LEDTYPE", 1);
				intent.putExtra("OPINDEX", longClickPos);
				startActivityForResult(intent, 9);
			} else if (message.equals(context.getString(R.string.menu_rename))) {
				showRenamePopoupWindow();
			} else if (message.equals(context.getString(R.string.menu_select))) {
				Intent intent = new Intent(DomeActivity.this, MultipleSelectActivity.class);
				intent.putExtra("LEDTYPE", 1);
				startActivityForResult(intent, 4); // 啟動另一個活動
			} else if (message.equals(context.getString(R.string.menu_ungroup))) {
				getTopLedList();
				// Passes 0 as the selection value for all top LEDs, then recolors the buttons.
				Constant.setTopAllSelected(currentModelTemp, 0);
				uiHelper.setViewCarButtonsColor(carButtons, currentModelTemp, car_shape);
			}
			dialog.dismiss();
		}

		// Clones the model, clears isSelected on every LED and sets it only at longClickPos,
		// leaving currentModelTemp's selection untouched.
		public UserModel getCloneModelIsLedSelected() {
			UserModel sendModel = currentModelTemp.userModelClone();
			for (int i = 0; i < sendModel.led.size(); i++) {
				sendModel.led.get(i).isSelected = 0;
			}
			sendModel.led.get(longClickPos).isSelected = 1;
			return sendModel;
		}
	};

	/**
	 * The layout must be set before findButtonView, and jni, uiHelper and currentModelTemp must
	 * exist before updateViewByCurrentModel. The top LED service is opened early because addCmd
	 * returns early while it is closed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		if (Constant.isTablet(this)) {
			setContentView(R.layout.domeact_tablet);
		} else {
			setContentView(R.layout.domeact);
		}
		getSupportActionBar().hide();

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		application = (TypesApplication) getApplication();
		deviceList = BleDeviceList.getInstance();
		bleCmdList = BleCmdList.getInstance();
		BleServiceConfig.openService(1);

		jni = new TypesJni();
		uiHelper = new UIHelper(this, jni);
		currentModelTemp = application.getOpTopModelObj();

		initTitle();
		findButtonView();
		updateViewByCurrentModel(currentModelTemp);
		initService();

	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so broadcasts from other
	 * apps aren't delivered; older versions use the plain overload.
	 */
	private void addBroadCastReceiver() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.cloudlink.bleled.BLUETOOTH_CHANGED");
		intentFilter.addAction("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED");
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(bleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(bleReceiver, intentFilter);
		}

	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed; mService is set later, when
	 * onServiceConnected runs.
	 */
	private void initService() {
		Intent bindIntent = new Intent(this, com.welnezo.service.BlueToothService.class);
		bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Looks at no more than the first four devices offering the top LED service and passes those
	 * with ledType 1 and connectState 3 to Constant.addConnectedTop.
	 */
	private ArrayList<String> getTopLedList() {
		ArrayList<String> topList = new ArrayList<String>();
		ArrayList<BleDevice> deviceList = BleDeviceList.getInstance()
				.getDeviceList(TOP_LED_SERVICE_UUID);
		for (int i = 0; i < deviceList.size(); i++) {
			if (i >= 4) {
				break;
			}
			BleDevice device = deviceList.get(i);
			if (device.ledType == 1 && device.connectState == 3) {
				Constant.addConnectedTop(topList, device.mac);
			}
		}
		return topList;
	}

	/**
	 * Registers each given address as a top LED in the current model.
	 */
	private void addTopLedList(ArrayList<String> topList) {
		for (int i = 0; i < topList.size(); i++) {
			jni.clAddTopLed(currentModelTemp, topList.get(i));
		}
	}

	private void initTitle() {
		TipsUtil.initTitle(this, 1);
	}

	/**
	 * The order of modeButtons fixes the mode index (glow 0 to cycle 5), and the order of
	 * carButtons fixes the LED index.
	 */
	private void findButtonView() {
		toggle_button = (ToggleButton) findViewById(R.id.toggle_button);
		select_car = (ImageView) findViewById(R.id.select_car);

		car_shape = (ImageView) findViewById(R.id.car_shape);

		save_preset = (TextView) findViewById(R.id.save_preset);
		current_model = (TextView) findViewById(R.id.current_model);
		select_color = (TextView) findViewById(R.id.select_color);

		Button button_glow = (Button) findViewById(R.id.button_glow);
		Button button_blink = (Button) findViewById(R.id.button_blink);
		Button button_strobe = (Button) findViewById(R.id.button_strobe);
		Button button_fade = (Button) findViewById(R.id.button_fade);
		Button button_prism = (Button) findViewById(R.id.button_prism);
		Button button_cycle = (Button) findViewById(R.id.button_cycle);

		modeButtons = new ArrayList<Button>();
		modeButtons.add(button_glow);
		modeButtons.add(button_blink);
		modeButtons.add(button_strobe);
		modeButtons.add(button_fade);
		modeButtons.add(button_prism);
		modeButtons.add(button_cycle);

		Button car_top_1 = (Button) findViewById(R.id.car_top_1);
		Button car_top_2 = (Button) findViewById(R.id.car_top_2);
		Button car_top_3 = (Button) findViewById(R.id.car_top_3);
		Button car_top_4 = (Button) findViewById(R.id.car_top_4);
		carButtons = new ArrayList<Button>();
		carButtons.add(car_top_1);
		carButtons.add(car_top_2);
		carButtons.add(car_top_3);
		carButtons.add(car_top_4);

		brightness = (SeekBar) findViewById(R.id.brightness);
		speed = (SeekBar) findViewById(R.id.speed);

		select_car.setOnClickListener(mListener);
		save_preset.setOnClickListener(mListener);
		current_model.setOnClickListener(mListener);
		select_color.setOnClickListener(mListener);

		for (int i = 0; i < modeButtons.size(); i++) {
			modeButtons.get(i).setOnClickListener(mModeButtonsListener);
		}

		for (int i = 0; i < carButtons.size(); i++) {
			carButtons.get(i).setOnClickListener(mCarButtonsListener);
			carButtons.get(i).setOnLongClickListener(mCarButtonsLongListener);
		}

		toggle_button.setOnCheckedChangeListener(toggleBtnListener);
		addSeekBarChangeListener();
	}

	private void addSeekBarChangeListener() {
		brightness.setOnSeekBarChangeListener(onseekBarChangeListener);
		speed.setOnSeekBarChangeListener(speedseekBarChangeListener);
	}

	/**
	 * Marks each LED whose device is known to BleDeviceList and checked as added, then queues a
	 * command for it. LEDs with no device or an unchecked one are skipped and keep their state.
	 */
	public void refreshStatus(UserModel model) {
		BleDeviceList deviceList = BleDeviceList.getInstance();
		for (int i = 0; i < model.led.size(); i++) {
			LedModel topData = model.led.get(i);
			BleDevice device = deviceList.getDevice(topData.uuid);
			if (device == null || !device.isChecked()) {
				continue;
			}
			topData.state = LedModel.LED_STAT_ADDED;
			addCmd(model, i, 0);
		}
	}

	/**
	 * The service is reopened before the refresh queues commands, and the view is redrawn
	 * afterwards to show the new states.
	 */
	public void openTopBar() {
		BleServiceConfig.openService(1);
		refreshStatus(currentModelTemp);
		updateViewByCurrentModel(currentModelTemp);

	}

	/**
	 * The send with type 1 must happen before closeService, since addCmd drops commands once the
	 * service is closed. Only after that are the LEDs reset in the native model.
	 */
	public void closeTopBar() {
		UserModel sendModel = currentModelTemp.userModelClone();
		for (LedModel topData : sendModel.led) {
			topData.isSelected = 1;
		}
		addCmd(sendModel, 1);
		BleServiceConfig.closeService(1);
		jni.clResetAllLed(currentModelTemp);
		updateViewByCurrentModel(currentModelTemp);
	}

	/**
	 * The name list is reloaded so the duplicate and limit checks see current data. A taken name
	 * opens the override dialog and leaves the popup open. The limit is checked after the
	 * duplicate test, so overwriting still works when the list is full.
	 */
	private void saveModel() {
		modelList.clear();
		jni.clGetAllUsers(modelList, (byte) 1);

		String modeName = save_popoup_window.getKeyInputString();

		if (!uiHelper.isModeNameVailed(modeName)) {
			return;
		}
		if (Constant.isModelExist(modelList, modeName)) {
			showConfirmOverrideDialog();
			return;
		}
		if (modelList.size() == Constant.MAX_USER_NUM) {
			MtOKInfoDialog.showInfo(context, R.string.info_mode_max_10);
			save_popoup_window.dismiss();
			return;
		}
		currentModelTemp.name = modeName;

		jni.clAddUser(currentModelTemp);

		setViewCurrentModemName(currentModelTemp);
		save_popoup_window.dismiss();
	}

	private void setViewCurrentModemName(UserModel model) {
	}

	private void showSavePopoupWindow() {
		int h = getWindow().getDecorView().getMeasuredHeight();
		int w = getWindow().getDecorView().getMeasuredWidth();

		// Built once and reused; later calls only reset its text to the current preset name.
		if (save_popoup_window == null) {
			save_popoup_window = new SavePopupWindow(this, w, h, R.string.title_save_preset);
			save_popoup_window.setOnButtonClickListener(new TypesButtonClickLisener() {

				@Override
				public void onOkButtonClick() {
					saveModel();
				}

				@Override
				public void onCancelButtonClick() {
					save_popoup_window.dismissPopupWindow();
				}

			});
		}

		save_popoup_window.setkeyInputString(currentModelTemp.name);
		save_popoup_window.showPopupWindow();
	}

	/**
	 * Sizes the popup to 2/3 of the height and 4/5 of the width and centers it, dividing before
	 * multiplying. Example: a 1080 by 1920 decor view gives w 864, h 1280, x 108 and y 320.
	 */
	private void showModelListPopoupWindow() {
		final int h = getWindow().getDecorView().getMeasuredHeight() / 3 * 2;
		final int w = getWindow().getDecorView().getMeasuredWidth() / 5 * 4;
		final int x = (getWindow().getDecorView().getMeasuredWidth() - w) / 2;
		final int y = (getWindow().getDecorView().getMeasuredHeight() - h) / 2;

		if (select_popoup_window == null) {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.mosel_list_window, null);

			Button select_model_cancel = (Button) layout.findViewById(R.id.select_model_cancel);
			select_model_cancel.setOnClickListener(mListener);

			model_list_view = (ListView) layout.findViewById(R.id.model_list_view);
			model_list_adapter = new ModelListAdapter(DomeActivity.this, modelList);
			model_list_view.setAdapter(model_list_adapter);
			model_list_view.setOnItemClickListener(itemListener);
			model_list_view.setOnItemLongClickListener(itemLongListener);
			select_popoup_window = new PopupWindow();
			select_popoup_window.setContentView(layout);
			select_popoup_window.setFocusable(true);
			select_popoup_window.setWidth(w);
			select_popoup_window.setHeight(h);

		}

		// Reloaded on every display so presets saved or deleted since the last display appear.
		modelList.clear();
		jni.clGetAllUsers(modelList, (byte) 1);

		model_list_adapter.updateList(modelList, currentModelTemp.name);
		model_list_adapter.notifyDataSetChanged();
		select_popoup_window.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);
	}

	private void showConfirmDeleteDialog(final int pos) {
		TypesConfirmDialog.showConfirm(this, R.string.confirm_delete);
		TypesConfirmDialog.setOnButtonClickLisener(new TypesButtonClickLisener() {

			@Override
			public void onOkButtonClick() {
				// Deletes by the name at pos, then reloads the list so the positions match the
				// native store again.
				jni.clDeleteUser(modelList.get(pos), (byte) 1);
				modelList.clear();
				jni.clGetAllUsers(modelList, (byte) 1);
				model_list_adapter.updateList(modelList, currentModelTemp.name);
				model_list_adapter.notifyDataSetChanged();
			}

			@Override
			public void onCancelButtonClick() {
			}

		});

	}

	private void showConfirmOverrideDialog() {
		TypesConfirmDialog.showConfirm(this, R.string.confirm_override);
		TypesConfirmDialog.setOnButtonClickLisener(new TypesButtonClickLisener() {

			@Override
			public void onOkButtonClick() {
				// Takes the name from the save popup before dismissing nothing else, then
				// overwrites the stored preset with the current model.
				save_popoup_window.dismiss();
				currentModelTemp.name = save_popoup_window.getKeyInputString();

				jni.clUpdateUser(currentModelTemp);
				updateViewByCurrentModel(currentModelTemp);
			}

			@Override
			public void onCancelButtonClick() {
			}

		});
	}

	/**
	 * longClickPos is stored before the menu opens because the menu listener and later activity
	 * results read it.
	 */
	private void creatItemLongClickMenu(int pos) {
		longClickPos = pos;
		lstItemMenuString = Constant.getLstItemMenuString(this, 1, currentModelTemp, pos);
		lstItemMenu = new ArrayAdapter<String>(this, R.layout.list_menu_item, R.id.menu_item, lstItemMenuString);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(lstItemMenu, lis);
		builder.setCancelable(true);
		AlertDialog alert11 = builder.create();
		alert11.setCanceledOnTouchOutside(true); // cancel when touched outside the window's bounds
		alert11.setCancelable(true);
		alert11.getWindow().setGravity(Gravity.CENTER); // show the dialog in the center of the screen
		alert11.show();
	}

	private void showRenamePopoupWindow() {
		int h = getWindow().getDecorView().getMeasuredHeight();
		int w = getWindow().getDecorView().getMeasuredWidth();

		if (rename_popoup_window == null) {
			rename_popoup_window = new SavePopupWindow(this, w, h, R.string.title_rename);
			rename_popoup_window.setOnButtonClickListener(new TypesButtonClickLisener() {

				@Override
				public void onOkButtonClick() {
					// The popup closes only on a valid name; an invalid one leaves it open for
					// another try.
					if (uiHelper.isRenameVailed(rename_popoup_window.getKeyInputString(), currentModelTemp)) {
						currentModelTemp.led.get(longClickPos).name = rename_popoup_window.getKeyInputString();
						carButtons.get(longClickPos).setText(rename_popoup_window.getKeyInputString());
						rename_popoup_window.dismissPopupWindow();
					}
				}

				@Override
				public void onCancelButtonClick() {
					rename_popoup_window.dismissPopupWindow();
				}

			});
		}

		rename_popoup_window.setkeyInputString(currentModelTemp.led.get(longClickPos).name);
		rename_popoup_window.showPopupWindow();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The car result is applied whenever data is present, whatever the result code; a missing
		// typeId becomes 0.
		if (8 == requestCode && data != null) {
			// the "typeId" extra carries the selected car type
			currentModelTemp.typeId = data.getIntExtra("typeId", 0);
			int id = CarImage.getCarIdByType(context, currentModelTemp.typeId);
			car_shape.setImageResource(id);

		} else if (5 == requestCode) {
			// For color, multiple select and move, result code 7 is the only one that triggers a
			// redraw.
			if (resultCode == 7) {
				uiHelper.setViewCarButtonsColor(carButtons, currentModelTemp, car_shape);
			}
		} else if (4 == requestCode) {
			if (resultCode == 7) {
				uiHelper.setViewCarButtonsColor(carButtons, currentModelTemp, car_shape);
			}
		} else if (9 == requestCode) {
			if (resultCode == 7) {
				// A point of -1 leaves the button where it is.
				if (currentModelTemp.led.get(longClickPos).point != -1) {
					uiHelper.updateCarBtnPosition(carButtons.get(longClickPos), currentModelTemp.led.get(longClickPos),
							currentModelTemp.typeId, currentModelTemp, car_shape);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateViewByCurrentModel(UserModel model) {
		uiHelper.setViewCarTypeImage(car_shape, model, null);
		uiHelper.setViewCarButtonsColor(carButtons, model, car_shape);
		uiHelper.setViewSeekBarProgress(speed, brightness, model);
		// activeMode is read back from the model here, so the mode checks in the listeners follow
		// the current preset.
		activeMode = uiHelper.setViewModeButtonsBackground(modeButtons, model);
		setViewCurrentModemName(model);
	}

	/**
	 * The model's mode is one-based; for example a stored mode 5 gives activeMode 4 (prism). These
	 * setProgress calls reach the slider listeners with fromUser false, so nothing is sent.
	 */
	private void setViewLedDetails(int pos) {
		speed.setProgress(currentModelTemp.led.get(pos).speed);
		brightness.setProgress(currentModelTemp.led.get(pos).brightness);
		activeMode = currentModelTemp.led.get(pos).mode - 1;
		uiHelper.setViewModeBtnBackground(modeButtons, activeMode);
	}

	/**
	 * Queues one command for each LED that is both selected and added; the native call fills the
	 * payload buffer of a fresh BleCmd, which is queued under that LED's address.
	 */
	protected void addCmd(UserModel model, int sendType) {

		if (BleServiceConfig.isServiceClose(TOP_LED_SERVICE_UUID, null)) {
			return;
		}

		for (int i = 0; i < model.led.size(); i++) {
			LedModel topData = model.led.get(i);
			if (topData.isSelected == 1 && topData.state == LedModel.LED_STAT_ADDED) {
				BleCmd bleCmd = new BleCmd(TOP_LED_SERVICE_UUID, 
						TOP_LED_WRITE_UUID, topData.uuid, 0, null);
				jni.csGetTopsSendData(model, i, bleCmd.data, (byte) sendType);
				bleCmdList.addTopCmd(bleCmd, topData.uuid);
			}
		}
	}

	/**
	 * Sends to the LED at pos only if it is selected and added; this overload doesn't check
	 * whether the service is closed.
	 */
	protected void addCmd(UserModel model, int pos, int sendType) {
		LedModel topData = model.led.get(pos);
		if (topData.isSelected == 1 && topData.state == LedModel.LED_STAT_ADDED) {
			BleCmd bleCmd = new BleCmd(TOP_LED_SERVICE_UUID, TOP_LED_WRITE_UUID,
					topData.uuid, 0, null);
			jni.csGetTopsSendData(model, pos, bleCmd.data, (byte) sendType);
			bleCmdList.addTopCmd(bleCmd, topData.uuid);
		}
	}
	
	/**
	 * Finds the LED by address and sends to it without the selected or added checks; an unknown
	 * address (-1) sends nothing.
	 */
	protected void addCmd(UserModel model, String macAddr, int sendType) {
		if (BleServiceConfig.isServiceClose(TOP_LED_SERVICE_UUID, null)) {
			return;
		}
		int i = Constant.getDeviceIndexFornConfig(model, macAddr);
		if (i == -1) {
			return;
		}
		BleCmd bleCmd = new BleCmd(TOP_LED_SERVICE_UUID, TOP_LED_WRITE_UUID,
				macAddr, 0, null);
				
		jni.csGetTopsSendData(model, i, bleCmd.data, (byte) sendType);
		bleCmdList.addTopCmd(bleCmd, macAddr);
	}

	/**
	 * Posted to the UI thread so it can be called from any thread; the dialog is created once and
	 * is only shown or dismissed when that changes its state.
	 */
	public void showDialogMessage(final boolean isVisibility) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isVisibility) {
					if (mMessageDialog == null) {
						mMessageDialog = new MessageDialog(DomeActivity.this);
					}
					if (!mMessageDialog.isShowing()) {
						mMessageDialog.tvTips.setText(getString(R.string.switch_controller_auto_sync));
						mMessageDialog.show();
					}
				} else {
					if (mMessageDialog != null && mMessageDialog.isShowing()) {
						mMessageDialog.dismiss();
					}
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so GATT events are only handled while
		// the screen is visible.
		addBroadCastReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(bleReceiver);
	}

	@Override
	public void finish() {
		super.finish();
		// Closes the top LED service, disconnects every device and resets the added status on the
		// model, which belongs to the application and so outlives this activity.
		BleServiceConfig.closeService(1);
		deviceList.disconnectAll();
		Constant.resetAllAddedStatus(currentModelTemp);
	}

	@Override
	public void onDestroy() {
		// Unbinds before the superclass tears down, pairing the bind made in onCreate.
		unbindService(mServiceConnection);
		super.onDestroy();
	}
}
