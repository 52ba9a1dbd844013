/*
 * Lets the user pick the LED mode for one motion direction of a custom fit device, and previews
 * each choice live over Bluetooth. onCreate loads the device record by MAC, keeps a clone as the
 * undo copy and sends a preview. Each button click updates the in-memory record and sends a
 * preview that applies the picked mode and colour to every direction. Prism and cycle picks are
 * saved at once and open GsensorPrismCycleActivity; on return the record is reloaded and the
 * chosen sub-mode is stored in that button's tag. OK sends and saves the edited record, while
 * cancel or back sends and saves the clone.
 */
package com.welnezo.custom_fit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.data.DirectionType;
import com.welnezo.data.LEDColor;
import com.welnezo.data.LEDMode;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.PackageCmdData;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ModeSettingActivity extends BaseActivity {

    /**
     * MAC from the DEVICE_MAC extra; it keys both the database lookups and the BLE command target.
     */
    private String mCurrentAddress;
    /**
     * Mode shown as selected and sent in previews; it must be set before initBtn runs, because the
     * prism and cycle tags depend on it.
     */
    private LEDMode mCurrentMode;
    /**
     * Colour of the edited direction, read once from the original record; every preview paints all
     * directions with it.
     */
    private LEDColor mColor;
    private DirectionType mDirectionType;
    private TextView mTxtPrism;
    private TextView mTxtCycle;
    /**
     * Every mode button, each carrying its LEDMode as view tag; setBtnColor and mClickListener
     * read those tags.
     */
    private final ArrayList<TextView> mLedBtnList = new ArrayList<>();
    private CustomFit mCustomFit;
    /**
     * Clone taken before any edit; cancel sends and saves it to undo everything done on this
     * screen.
     */
    private CustomFit mOriginalCustomFit;
    private AppDatabase mDatabase;
    private BleCmdList mBleCmdList;

    /**
     * Runs when the prism/cycle sub-activity returns.
     */
    private final ActivityResultLauncher<Intent> mLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Replaces the in-memory record with the stored one, so later edits and OK start
                // from the database state; blockingFirst waits on the calling thread.
                mCustomFit = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
                mCurrentMode = mCustomFit.getLedFromIndex(0).getGSensorFromType(mDirectionType).mode;
                // 0: prism, 1: cycle
                switch (result.getResultCode()) {
                    case 0:
                        mTxtPrism.setTag(mCurrentMode);
                        break;
                    case 1:
                        mTxtCycle.setTag(mCurrentMode);
                        break;
                    default:
                        break;
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_setting);

        mCurrentAddress = getIntent().getStringExtra("DEVICE_MAC");
        mDirectionType = (DirectionType) getIntent().getSerializableExtra("DIRECTION_TYPE");
        mDatabase = AppDatabase.getInstance(this);
        // Blocking load on the UI thread; the record must exist, as it is dereferenced right
        // after.
        mCustomFit = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
        // Undo copy; it must be cloned before any click mutates mCustomFit.
        mOriginalCustomFit = mCustomFit.cloneCustomFit();
        mColor = mOriginalCustomFit.led0.getGSensorFromType(mDirectionType).color;
        mBleCmdList = BleCmdList.getInstance();

        // Read before initBtn, which needs it to tag the prism and cycle buttons.
        mCurrentMode = mCustomFit.getLedFromIndex(0).getGSensorFromType(mDirectionType).mode;

        initBtn();

        setBtnColor(mCurrentMode);

        // Shows the current mode on the device as soon as the screen opens.
        setGSensorDetailCmd(mCustomFit, true);

        findViewById(R.id.txt_cancel).setOnClickListener(view -> {
            cancelClick();
        });

        findViewById(R.id.txt_ok).setOnClickListener(view -> {
            // Sent without the preview override, so each direction goes back to its own stored
            // mode while the edited direction keeps the new one.
            setGSensorDetailCmd(mCustomFit, false);
            saveCustomFit(mCustomFit);
            finish();
        });
    }


    @Override
    protected void onUnifiedBackPressed() {
        cancelClick();
    }

    private void cancelClick() {
        // Restores the device and the database to the state captured in onCreate.
        setGSensorDetailCmd(mOriginalCustomFit, false);
        saveCustomFit(mOriginalCustomFit);
        finish();
    }

    //init ui
    private void initBtn() {
        TextView txtScan;
        TextView txtShootRight;
        TextView txtShootLeft;
        TextView txtBounce;
        TextView txtTrail;
        TextView txtWave;
        TextView txtShockwave;
        TextView txtRipple;
        TextView txtBlock;
        TextView txtRainbow;
        TextView txtWavePrism;
        TextView txtBlockPrism;
        TextView txtGlow;
        TextView txtBlink;
        TextView txtStrobe;
        TextView txtFade;

        txtScan = findViewById(R.id.txt_scan);
        txtShootRight = findViewById(R.id.txt_shoot_right);
        txtShootLeft = findViewById(R.id.txt_shoot_left);
        txtBounce = findViewById(R.id.txt_bounce);
        txtTrail = findViewById(R.id.txt_trail);
        txtWave = findViewById(R.id.txt_wave);
        txtShockwave = findViewById(R.id.txt_shock_wave);
        txtRipple = findViewById(R.id.txt_ripple);
        txtBlock = findViewById(R.id.txt_block);
        txtRainbow = findViewById(R.id.txt_rainbow);
        txtWavePrism = findViewById(R.id.txt_wave_prism);
        txtBlockPrism = findViewById(R.id.txt_block_prism);
        txtGlow = findViewById(R.id.txt_glow);
        txtBlink = findViewById(R.id.txt_blink);
        txtStrobe = findViewById(R.id.txt_strobe);
        txtFade = findViewById(R.id.txt_fade);
        mTxtPrism = findViewById(R.id.txt_prism);
        mTxtCycle = findViewById(R.id.txt_cycle);

        // Each tag is the mode a click on that button selects.
        txtScan.setTag(LEDMode.SCAN_SCAN);
        txtShootRight.setTag(LEDMode.SCAN_SHOOT1);
        txtShootLeft.setTag(LEDMode.SCAN_SHOOT2);
        txtBounce.setTag(LEDMode.SCAN_BOUNCE);
        txtTrail.setTag(LEDMode.SCAN_TRAIL);
        txtWave.setTag(LEDMode.SCAN_WAVE);
        txtShockwave.setTag(LEDMode.SCAN_SHOCK_WAVE);
        txtRipple.setTag(LEDMode.SCAN_RIPPLE);
        txtBlock.setTag(LEDMode.SCAN_BLOCK);
        txtRainbow.setTag(LEDMode.SCAN_RAINBOW);
        txtWavePrism.setTag(LEDMode.SCAN_WAVE_PRISM);
        txtBlockPrism.setTag(LEDMode.SCAN_BLOCK_PRISM);
        txtGlow.setTag(LEDMode.GLOW);
        txtBlink.setTag(LEDMode.BLINK);
        txtStrobe.setTag(LEDMode.STROBE);
        txtFade.setTag(LEDMode.FADE);
        // A prism sub-mode in effect is carried by the prism button, so setBtnColor highlights it;
        // otherwise the button carries generic PRISM. Cycle follows the same rule.
        if (mCurrentMode.isPrismGroup()) {
            mTxtPrism.setTag(mCurrentMode);
        } else {
            mTxtPrism.setTag(LEDMode.PRISM);
        }
        if (mCurrentMode.isCycleGroup()) {
            mTxtCycle.setTag(mCurrentMode);
        } else {
            mTxtCycle.setTag(LEDMode.CYCLE);
        }

        mLedBtnList.add(txtScan);
        mLedBtnList.add(txtShootRight);
        mLedBtnList.add(txtShootLeft);
        mLedBtnList.add(txtBounce);
        mLedBtnList.add(txtTrail);
        mLedBtnList.add(txtWave);
        mLedBtnList.add(txtShockwave);
        mLedBtnList.add(txtRipple);
        mLedBtnList.add(txtBlock);
        mLedBtnList.add(txtRainbow);
        mLedBtnList.add(txtWavePrism);
        mLedBtnList.add(txtBlockPrism);
        mLedBtnList.add(txtGlow);
        mLedBtnList.add(txtBlink);
        mLedBtnList.add(txtStrobe);
        mLedBtnList.add(txtFade);
        mLedBtnList.add(mTxtPrism);
        mLedBtnList.add(mTxtCycle);

        // One shared listener; it tells buttons apart only by their tags.
        for (int i = 0; i < mLedBtnList.size(); i++) {
            mLedBtnList.get(i).setOnClickListener(mClickListener);
        }
    }

    //send cmd
    private void setGSensorDetailCmd(CustomFit customFit, boolean isPreview) {
        List<String> CusDeviceName = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME;
        // Nothing is sent when isServiceClose reports the service closed for the first configured
        // custom fit device name.
        if (BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", CusDeviceName.get(0))) {
            return;
        }
        // Service and characteristic UUIDs plus the device MAC; the payload is filled in below.
        BleCmd cmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", mCurrentAddress, 0, null);
        // Works on a clone so the preview overrides never reach the passed record or the database.
        CustomFit myCus = customFit.cloneCustomFit();
        if (isPreview) {
            // Preview paints every direction: with mCurrentMode SCAN_WAVE, ACCELERATING through
            // RIGHT all get SCAN_WAVE and mColor, whatever their stored settings.
            for (DirectionType direction : DirectionType.values()) {
                myCus.led0.getGSensorFromType(direction).mode = mCurrentMode;
                myCus.led0.getGSensorFromType(direction).color = mColor;
            }
        }
        // Every LED is marked selected before encoding.
        myCus.setLedSelectedAll();
        cmd.data = PackageCmdData.getCustomGSensorBuff(cmd, myCus);
        // Queued through the shared command list with addTopCmd for this device.
        mBleCmdList.addTopCmd(cmd, mCurrentAddress);
    }

    //save custom fit
    private void saveCustomFit(CustomFit customFit) {
        // Fire-and-forget: the write runs on the IO scheduler with no result or error handler, so
        // the caller continues, or finishes the activity, before it completes.
        mDatabase.deviceDao().updateUserModel(customFit).subscribeOn(Schedulers.io()).subscribe();
    }

    private final View.OnClickListener mClickListener = view -> {
        // The tag is always an LEDMode, set in initBtn or by the launcher callback.
        mCurrentMode = (LEDMode) view.getTag();
        // Highlights before remapping, so a button tagged generic PRISM still matches its own tag.
        setBtnColor(mCurrentMode);
        //prism & cycle
        if (mCurrentMode == LEDMode.PRISM || mCurrentMode.isPrismGroup()) {
            // Generic PRISM maps to PRISM_1: tag PRISM gives mode PRISM_1, while a tag already in
            // the prism group is kept as is.
            mCurrentMode = (mCurrentMode == LEDMode.PRISM) ? LEDMode.PRISM_1 : mCurrentMode;
            mCustomFit.getLedFromIndex(0).getGSensorFromType(mDirectionType).mode = mCurrentMode;
            // Saved before launching the sub-activity, which gets only the MAC and direction.
            saveCustomFit(mCustomFit);
            //open prism / cycle settings
            Intent intent = new Intent(this, GsensorPrismCycleActivity.class);
            intent.putExtra("DEVICE_MAC", mCurrentAddress);
            intent.putExtra("DIRECTION_TYPE", mDirectionType);
            mLauncher.launch(intent);
        } else if (mCurrentMode == LEDMode.CYCLE || mCurrentMode.isCycleGroup()) {
            mCurrentMode = (mCurrentMode == LEDMode.CYCLE) ? LEDMode.CYCLE_1 : mCurrentMode;
            mCustomFit.getLedFromIndex(0).getGSensorFromType(mDirectionType).mode = mCurrentMode;
            saveCustomFit(mCustomFit);
            //open prism / cycle settings
            Intent intent = new Intent(this, GsensorPrismCycleActivity.class);
            intent.putExtra("DEVICE_MAC", mCurrentAddress);
            intent.putExtra("DIRECTION_TYPE", mDirectionType);
            mLauncher.launch(intent);
        } else {
            // Other modes change only the in-memory record; they reach the database only through
            // OK.
            mCustomFit.getLedFromIndex(0).getGSensorFromType(mDirectionType).mode = mCurrentMode;
        }
        // Previews after every click, including those that open the sub-activity.
        setGSensorDetailCmd(mCustomFit, true);
    };

    //set btn select from mCurrentMode
    private void setBtnColor(LEDMode selectLed) {
        for (int i = 0; i < mLedBtnList.size(); i++) {
            LEDMode setLed = (LEDMode) mLedBtnList.get(i).getTag();
            // Touches only buttons whose state differs: selecting GLOW deselects the old button
            // and selects GLOW, leaving the rest alone.
            if (mLedBtnList.get(i).isSelected() != (setLed == selectLed)) {
                mLedBtnList.get(i).setSelected(setLed == selectLed);
            }
        }
    }
}
