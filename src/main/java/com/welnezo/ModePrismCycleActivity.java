/*
 * Lets the user choose one of ten prism cycle modes for the product type named by the ledModel
 * extra, sending each choice to connected devices at once. onCreate picks the working UserModel by
 * type: the application's shared model, a database record's model for CustomFit, or a clone of the
 * passed original for InfiniteGlow. Tapping an image updates that model through Constant and calls
 * addCmd, which checks the type's BLE service and queues a command for each listed device. Confirm
 * returns result 7, saving database-backed types first; cancel or back resends the original model
 * and returns 6.
 */
package com.welnezo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.Constant;
import com.welnezo.tools.PackageCmdData;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ModePrismCycleActivity extends BaseActivity {
    /**
     * TAG and CLASS_NAME prefix every log line of this class.
     */
    private String TAG="Type_S_LED";
    private String CLASS_NAME="ModePrismCycleActivity - ";
    private TypesApplication application;
    private Button color_cancel;
    private Button color_confirm;

    private BleCmdList bleCmdList;
    private BleDeviceList deviceList;
    private ConfigFileHelper config;

    /**
     * Zero-based index of the highlighted mode image; -1 means none.
     */
    private int selectIndex = -1;
   private ArrayList<ImageView> imageViewList = new ArrayList<>();

    private UserModel opUserModelObj = null;
    private UserModel originalUserModelObj = null;
    private CustomFit mCustomFit;
    private InfiniteGlow mInfiniteGlow;
    /**
     * Every branch in onCreate, cancelClick, addCmd, addCmdByMac and confirm switches on this
     * value, compared ignoring case; equalsIgnoreCase is called on it, so the extra has to be
     * present.
     */
    private String ledModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.series_prism_cycle);
        application = (TypesApplication) getApplication();
        bleCmdList = BleCmdList.getInstance();
        deviceList = BleDeviceList.getInstance();
        config = ConfigFileHelper.getInstance(this);

        Intent intent = getIntent();
        // Unedited model passed by the caller; cancel resends it to restore the devices.
        originalUserModelObj = (UserModel)intent.getSerializableExtra("orginUserModel");
        ledModel = intent.getStringExtra("ledModel");
        if(ledModel.equalsIgnoreCase("Series")) {
            opUserModelObj = application.getOpSeriesModelObj();
        } else if(ledModel.equalsIgnoreCase("ProSeries")) {
            opUserModelObj = application.getOpProSeriesModelObj();
        } else if(ledModel.equalsIgnoreCase("UnderGlow")) {
            opUserModelObj = application.getOpUnderGlowModelObj();
        } else if(ledModel.equalsIgnoreCase("CustomFit")) {
            String mac = getIntent().getStringExtra("DEVICE_MAC");
            // blockingFirst waits on the calling thread for the first record the database emits
            // for this mac.
            mCustomFit = AppDatabase.getInstance(this).deviceDao()
                    .getDeviceFromMac(mac).blockingFirst();
            opUserModelObj = mCustomFit.getUserModel();
        } else if(ledModel.equalsIgnoreCase("InfiniteGlow")) {
            mInfiniteGlow = AppDatabase.getInstance(this).deviceDao()
                    .getInfiniteGlowTemp().blockingFirst();
            // Edits go to a clone, so originalUserModelObj stays as the snapshot cancel resends.
            opUserModelObj = originalUserModelObj.userModelClone();
        }

        color_cancel = (Button) findViewById(R.id.color_cancel);
        color_confirm = (Button) findViewById(R.id.color_confirm);
        color_cancel.setOnClickListener(mListener);
        color_confirm.setOnClickListener(mListener);

        // getSunMode counts from one, so mode 1 highlights image index 0.
        selectIndex = Constant.getSunMode(opUserModelObj) - 1;

        initImageVIew(selectIndex);
    }


    @Override
    protected void onUnifiedBackPressed() {
        cancelClick();
    }


    private void cancelClick() {
        if(ledModel.equalsIgnoreCase("Series")) {
            // For the shared-model types the original is copied back into the application's model
            // before resending, which undoes the preview edits in the shared object.
            if(application.getOpSeriesModelObj()!=null && originalUserModelObj!=null) {
                application.getOpSeriesModelObj().userModelCopy(originalUserModelObj);
                addCmd(originalUserModelObj);
            }
        } else if(ledModel.equalsIgnoreCase("ProSeries")) {
            if(application.getOpProSeriesModelObj()!=null && originalUserModelObj!=null) {
                application.getOpProSeriesModelObj().userModelCopy(originalUserModelObj);
                addCmd(originalUserModelObj);
            }
        } else if (ledModel.equalsIgnoreCase("UnderGlow")) {
            if (application.getOpUnderGlowModelObj()!=null && originalUserModelObj!=null) {
                application.getOpUnderGlowModelObj().userModelCopy(originalUserModelObj);
                addCmd(originalUserModelObj);
            }
        } else if (ledModel.equalsIgnoreCase("CustomFit")) {
            if (application.getOpCustomFitModelObj()!=null && originalUserModelObj!=null) {
                // CustomFit resends the model held by mCustomFit, the record loaded in onCreate.
                originalUserModelObj = mCustomFit.getUserModel();
                addCmd(originalUserModelObj);
            }
        } else if (ledModel.equalsIgnoreCase("InfiniteGlow")) {
            if (application.getOpInfiniteGlowModelObj()!=null && originalUserModelObj!=null) {
                addCmd(originalUserModelObj);
            }
        }

        // Result code 6 marks cancel; confirm sets 7.
        setResult(6);
        finish();
    }


    protected void addCmd(UserModel userModelObj) {
        if(ledModel.equalsIgnoreCase("Series")) {
            // Each type checks its own BLE service id; ProSeries returns only when both 5 and 6
            // are closed, so one open service is enough to send.
            if (BleServiceConfig.isServiceClose(3)) {
                Log.e(TAG,CLASS_NAME+"addCmd -> LED_SERIES service is close");
                return;
            }
        } else if(ledModel.equalsIgnoreCase("ProSeries")) {
            if( BleServiceConfig.isServiceClose(5) && BleServiceConfig.isServiceClose(6)) {
                Log.e(TAG,CLASS_NAME+"addCmd -> LED_PRO_SERIES && LED_FD_PRO_SERIES service are close");
                return;
            }
        } else if (ledModel.equalsIgnoreCase("UnderGlow")) {
            if (BleServiceConfig.isServiceClose(7)) {
                Log.e(TAG,CLASS_NAME+"addCmd -> LED_UNDER_GLOW service are close");
                return;
            }
        } else if (ledModel.equalsIgnoreCase("CustomFit")) {
            if (BleServiceConfig.isServiceClose(9)) {
                Log.e(TAG,CLASS_NAME+"addCmd -> LED_CUSTOM_FIT service are close");
                return;
            }
        } else if (ledModel.equalsIgnoreCase("InfiniteGlow")) {
            if (BleServiceConfig.isServiceClose(12)) {
                Log.e(TAG,CLASS_NAME+"addCmd -> LED_INFINITE_GLOW service are close");
                return;
            }
        }

        // Sends to every device in the list; e.g. three listed devices give three queued commands,
        // each built by addCmdByMac.
        for (int i = 0; i < deviceList.getSize(); i++) {
            BleDevice device = deviceList.getAllDeviceList().get(i);
            String mac = device.mac;
            addCmdByMac(userModelObj, mac);
        }
    }

    protected void addCmdByMac(UserModel userModelObj, String mac) {
        // The config lookup gates every type, though UnderGlow, CustomFit and InfiniteGlow build
        // their payload from the whole userModelObj rather than this LedModel.
        LedModel model = config.getModelFormConfig(userModelObj, mac);
        if (model == null) {
            Log.e(TAG,CLASS_NAME+"addCmdByMac -> model is null");
            return;
        }
        BleCmd cmd = null;
        if(ledModel.equalsIgnoreCase("Series")) {
            cmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
            cmd.data = PackageCmdData.getSeriesBuff(cmd, model);
        } else if(ledModel.equalsIgnoreCase("ProSeries")) {
            // ProSeries devices listed under the FD UUID get their own UUID pair; the rest use the
            // same pair as Series.
            if (isFdProSeries(mac)) {
                cmd = new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C", "8D96B001-0109-64C2-0001-9ACC4838521C", mac, 0, null);
            } else {
                cmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
            }
            cmd.data = PackageCmdData.getSeriesBuff(cmd, model);
        } else if (ledModel.equalsIgnoreCase("UnderGlow")) {
            cmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
            cmd.data = PackageCmdData.getUnderGlowBuff(cmd, userModelObj);
        } else if (ledModel.equalsIgnoreCase("CustomFit")) {
            cmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", mac, 0, null);
            cmd.data = PackageCmdData.getCustomFitBuff(cmd, userModelObj, false);
        } else if (ledModel.equalsIgnoreCase("InfiniteGlow")) {
            String writeUuid = "8D96B001-3331-64C2-0001-9ACC4838521C";
            // Uses the device's own service UUID when BleDeviceList knows the mac, otherwise the
            // default string.
            if (deviceList.getDevice(mac) != null) {
                writeUuid = deviceList.getDevice(mac).service.getSerUuid();
            }
            cmd = new BleCmd(writeUuid, "0000FF01-0000-1000-8000-00805F9B34FB", mac, 0, null);
            cmd.data = PackageCmdData.getInfiniteGlowBuff(cmd, userModelObj, false);
        }

        bleCmdList.addTopCmd(cmd, mac);
    }

    /**
     * Binds the mode images and highlights the selected one.
     * @param sunMode zero-based index of the selected mode
     */
    private void initImageVIew(int sunMode) {
        // Each image's tag holds its zero-based index, which the click listener reads back as the
        // new selection.
        for (int j = 0; j < color_com_id.length; j++) {
            ImageView imageView = (ImageView) findViewById(color_com_id[j]);
            imageView.setTag(j);
            imageView.setOnClickListener(mListener);
            imageViewList.add(imageView);
            if (sunMode == j) {
                imageView.setBackgroundResource(color_com_selected[j]);
            }
        }
    }

    private void refreshImageView(int oldIndex, int newIndex) {
        // Bounds checks let oldIndex -1 (nothing selected) or any out-of-range value pass without
        // touching a view.
        if (oldIndex >= 0 && oldIndex < imageViewList.size() && oldIndex < color_com.length) {
            ImageView tempImageView = imageViewList.get(oldIndex);
            tempImageView.setBackgroundResource(color_com[oldIndex]);
        }

        if (newIndex >= 0 && newIndex < imageViewList.size() && newIndex < color_com_selected.length) {
            ImageView tempImageView = imageViewList.get(newIndex);
            tempImageView.setBackgroundResource(color_com_selected[newIndex]);
        }
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.color_cancel:
                    cancelClick();
                    break;
                case R.id.color_confirm:
                    // For the two database-backed types, finish runs in doFinally once the
                    // io-scheduled update completes or fails, so the record is written before the
                    // activity closes.
                    setResult(7);
                    if(ledModel.equalsIgnoreCase("CustomFit")) {
                        mCustomFit.setDataFromUserModel(opUserModelObj);
                        AppDatabase.getInstance(ModePrismCycleActivity.this).deviceDao()
                                .updateUserModel(mCustomFit)
                                .subscribeOn(Schedulers.io())
                                .doFinally(ModePrismCycleActivity.this::finish)
                                .subscribe();
                    } else if (ledModel.equalsIgnoreCase("InfiniteGlow")) {
                        mInfiniteGlow.setDataFromUserModel(opUserModelObj);
                        AppDatabase.getInstance(ModePrismCycleActivity.this).deviceDao()
                                .updateInfiniteGlow(mInfiniteGlow)
                                .subscribeOn(Schedulers.io())
                                .doFinally(ModePrismCycleActivity.this::finish)
                                .subscribe();
                    } else {
                        finish();
                    }
                    break;
                default:
                    int oldIndex = selectIndex;
                    // Tag is the index set in initImageVIew; e.g. tapping the fourth image gives
                    // index 3 and sun mode 4.
                    int newIndex = (int)v.getTag();
                    refreshImageView(oldIndex, newIndex);
                    selectIndex = newIndex;

                    int sunMode = newIndex + 1;
                    // Updates the working model in place, then sends it so devices show the mode
                    // before confirm.
                    Constant.updateDataBySunMode(opUserModelObj, sunMode);
                    addCmd(opUserModelObj);
                    break;
            }
        }
    };

    /**
     * These three arrays run in parallel: position j holds the view id, normal drawable and
     * selected drawable for mode j + 1.
     */
    int[] color_com_id = {R.id.color_com_1,R.id.color_com_2,R.id.color_com_3,R.id.color_com_4,R.id.color_com_5,
            R.id.color_com_6,R.id.color_com_7,R.id.color_com_8,R.id.color_com_9,R.id.color_com_10};

    int[] color_com = {R.drawable.color_com_1,R.drawable.color_com_2,R.drawable.color_com_3,R.drawable.color_com_4,R.drawable.color_com_5,
            R.drawable.color_com_6,R.drawable.color_com_7,R.drawable.color_com_8,R.drawable.color_com_9,R.drawable.color_com_10};

    int[] color_com_selected = {R.drawable.color_com_select_1,R.drawable.color_com_select_2,R.drawable.color_com_select_3,
                              R.drawable.color_com_select_4,R.drawable.color_com_select_5,
                              R.drawable.color_com_select_6,R.drawable.color_com_select_7,
                              R.drawable.color_com_select_8,R.drawable.color_com_select_9,
                              R.drawable.color_com_select_10};

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onStop() {
        // Notifies through BroadcastUtil before the framework's own onStop.
        BroadcastUtil.sendActivityOnStop(this);
        super.onStop();
    }

    /**
     * pro series
     * @param mac
     * @return V2 series?
     **/
    private static boolean isFdProSeries(String mac) {
        // Returns true only when BleDeviceList lists a device with this mac under this UUID; a
        // null mac gives false.
        String uuid = "8D96A001-0109-64C2-0001-9ACC4838521C";

        if (mac == null) {
            return false;
        }

        List<BleDevice> deviceList = BleDeviceList.getInstance().getDeviceList(uuid);

        for (BleDevice bleDevice : deviceList) {
            if (bleDevice.mac.equals(mac)) {
                return true;
            }
        }

        return false;
    }
}
