/*
 * Lets the user pick a strip length for one LED device, named by the EXTRA_ADDRESS extra, from
 * twelve buttons and sends each pick to that device over BLE at once. onCreate takes the
 * application's shared series model and works on a clone of it. Length clicks change only the
 * clone until confirm copies the clone back into the shared model. Cancel or back instead resends
 * the shared model's unchanged settings to the device. The address extra must be set, or onCreate
 * throws.
 */
package com.welnezo;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.PackageCmdData;

import java.util.ArrayList;
import java.util.List;

public class ModeLengthActivity extends BaseActivity implements View.OnClickListener{


    private TypesApplication application;

    /**
     * Button IDs in display order; position i here is also the index into buttonList, and picking
     * position i stores model length i + 1.
     */
    private int[] lengthButtonID = {R.id.length_6,R.id.length_12,R.id.length_18,R.id.length_24,R.id.length_30,
                                 R.id.length_36,R.id.length_42,R.id.length_48,R.id.length_54,R.id.length_60,
                                 R.id.length_66,R.id.length_72};

    private List<Button> buttonList = new ArrayList<>();
    /**
     * Last pressed length button index; it keeps its value when confirm or cancel is clicked, so
     * refreshButtonBg then returns the earlier pick.
     */
    private int tempIndex = -1;

    private UserModel opSeriesModelObj;
    private UserModel userModelObj;
    private int color,rgb;
    private TypesJni jni;


    private String mAddress = null;
    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";

    private BleCmdList bleCmdList;
    private BleDeviceList deviceList;
    private ConfigFileHelper config;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.series_length);
        application = (TypesApplication) getApplication();
        bleCmdList = BleCmdList.getInstance();
        deviceList = BleDeviceList.getInstance();

        config = ConfigFileHelper.getInstance(this);

        opSeriesModelObj = application.getOpSeriesModelObj();
        // Clicks edit this clone only; opSeriesModelObj stays as it was until confirm copies the
        // clone back.
        userModelObj = opSeriesModelObj.userModelClone();
        jni = new TypesJni();

        mAddress = getIntent().getStringExtra(EXTRA_ADDRESS);
        if (mAddress == null) {
            throw new IllegalArgumentException("start ModeLengthActivity need set EXTRA_ADDRESS.");
        }

        initView();
    }

    private void initView() {
        Button confirm = (Button) findViewById(R.id.length_confirm);
        Button cancel = (Button) findViewById(R.id.length_cancel);
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);

        for (int i = 0; i < lengthButtonID.length; i++) {
            Button btn = (Button) findViewById(lengthButtonID[i]);
            btn.setOnClickListener(this);
            buttonList.add(btn);
        }

        initBtnBg();
    }

    private void initBtnBg() {
        color = jni.cpGetColorById((byte) 0x22);

        // OR-ing sets the top alpha byte so the native colour is fully opaque; the value is only
        // logged here.
        rgb = 0xff000000 | color;

        Log.e("indexColor","lengthcolor = " + String.valueOf(rgb));

        // Highlights the button matching the stored length of each LED entry whose uuid equals
        // this device address; length n marks button n - 1, e.g. length 3 marks length_18.
        for (int i = 0; i < userModelObj.led.size(); i++) {
            LedModel model = userModelObj.led.get(i);
            if (mAddress.equals(model.uuid)) {
                int index = model.length;
                Log.e("index","length = " + index);
                if (buttonList.size() == 0) {
                    continue;
                } else {
                    buttonList.get(index - 1).setBackground(getResources().getDrawable(R.drawable.smart_view_button_active));
                }
            }
        }
    }

    @Override
    protected void onUnifiedBackPressed() {
        cancelClick();
    }

    private void cancelClick() {
        // The shared model has not been touched by clicks, so sending it puts the device back to
        // the length it had before this screen.
        UserModel originalUserModelObj = application.getOpSeriesModelObj();
        addCmdByMac(originalUserModelObj, mAddress);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Runs for every click, confirm and cancel included; it resets all length backgrounds and
        // highlights the clicked view if it is a length button.
        int btnIndex = refreshButtonBg(v);     //btnIndex 0,1,2,3....
        switch (v.getId()) {
            case R.id.length_confirm:
                opSeriesModelObj.userModelCopy(userModelObj);
                finish();
                break;
            case R.id.length_cancel:
                cancelClick();
                break;
            default:
                Log.e("index",String.valueOf(btnIndex));

                for (int i = 0; i < userModelObj.led.size(); i++) {
                    LedModel model = userModelObj.led.get(i);
                    if (mAddress.equals(model.uuid)) {
                        // E.g. pressing length_24 gives btnIndex 3, stored as length 4.
                        model.length = btnIndex + 1;       //length 1,2,3,4....
                    }
                }
                addCmdByMac(userModelObj, mAddress);
                break;
        }
    }

    /**
     * 更新 BLE 命令
     */
    protected void addCmdByMac(UserModel userModelObj, String mac) {

        // Skips sending while BLE service 3 reports closed; the clone still keeps the change.
        if (BleServiceConfig.isServiceClose(3)) {
            return;
        }

        // Uses the config's LedModel for this mac to build the series buffer; null means nothing
        // is sent.
        LedModel model = config.getModelFormConfig(userModelObj, mac);
        if (model == null) {
            return;
        }

        BleCmd cmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
        cmd.data = PackageCmdData.getSeriesBuff(cmd, model);

        bleCmdList.addTopCmd(cmd, mac);
    }

    /**
     * Returns the index of the clicked length button, or the earlier tempIndex (initially -1) when
     * the view is not a length button.
     */
    private int refreshButtonBg(View view) {
        for (int i = 0; i < lengthButtonID.length; i++) {
            buttonList.get(i).setBackground(getResources().getDrawable(R.drawable.smart_view_button));
            if (view.getId() == lengthButtonID[i]) {
                buttonList.get(i).setBackground(getResources().getDrawable(R.drawable.smart_view_button_active));
                tempIndex = i;
                Log.e("index","buttonindex = "+tempIndex);
            }
        }
        return tempIndex;
    }
}
