/*
 * Lets the user pick a length for one LED of an InfiniteGlow and previews it on the device before
 * saving. onCreate loads the temporary InfiniteGlow record and keeps a clone of it. Each length
 * tap edits the working copy and queues a BLE write built from it through addSetModeLengthCmd.
 * Confirm writes the working copy back to the database, while cancel or back re-sends the clone so
 * the device returns to its previous lengths.
 */
package com.welnezo.infinite_glow;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.db.entity.LedModel;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.PackageCmdData;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class LengthSettingActivity extends BaseActivity implements View.OnClickListener {

    public static final String INFINITE_GLOW_LED_INDEX = "INFINITE_GLOW_LED_INDEX";
    public static final String INFINITE_GLOW_SER_UUID = "INFINITE_GLOW_SER_UUID";

    /**
     * Button ids in display order; the position of an id here is the position its TextView gets in
     * mTxtlengthBtnList, which refreshBtnBg relies on.
     */
    private int[] lengthButtonID = {R.id.txt_length_12,  R.id.txt_length_24,  R.id.txt_length_36,  R.id.txt_length_48};
    private List<TextView> mTxtlengthBtnList = new ArrayList<>();

    private AppDatabase mDatabase;
    private InfiniteGlow mInfiniteGlow;
    private InfiniteGlow mOriginInfiniteGLow;
    private int mLedIndex;
    private String mSerUuid;
    /**
     * Index of the currently selected length button, or -1 when the stored length matches no
     * button.
     */
    private int mOriginBtnIndex = -1;

    private BleCmdList bleCmdList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infinite_glow_length_setting);
        mDatabase = AppDatabase.getInstance(this);
        bleCmdList = BleCmdList.getInstance();
        // Blocks on the first emission of the temporary record; the clone taken next is the
        // snapshot that cancelClick restores.
        mInfiniteGlow = mDatabase.deviceDao().getInfiniteGlowTemp().blockingFirst();
        mOriginInfiniteGLow = mInfiniteGlow.cloneInfiniteGlow();
        mLedIndex = getIntent().getIntExtra(INFINITE_GLOW_LED_INDEX, 0);
        // May be null, in which case addSetModeLengthCmd queues nothing.
        mSerUuid = getIntent().getStringExtra(INFINITE_GLOW_SER_UUID);
        initView();
    }

    private void initView() {
        findViewById(R.id.txt_confirm).setOnClickListener(this);
        findViewById(R.id.txt_cancel).setOnClickListener(this);
        for (int id : lengthButtonID) {
            TextView textView = (TextView) findViewById(id);
            textView.setOnClickListener(this);
            mTxtlengthBtnList.add(textView);
        }
        initBtnBg();
    }

    private void initBtnBg() {
        LedModel ledModel = mInfiniteGlow.getLedFromIndex(mLedIndex);
        for (int i = 0; i < mTxtlengthBtnList.size(); i++) {
            TextView txtBtn = mTxtlengthBtnList.get(i);
            // Each button's tag holds its length as a decimal string; a stored length of 24, for
            // example, selects a button tagged "24", and with no match nothing is selected.
            if (ledModel.length == Integer.parseInt((String) txtBtn.getTag())) {
                mOriginBtnIndex = i;
                txtBtn.setSelected(true);
                break;
            }
        }
        // Sends the stored lengths right away, so the device shows them while this screen is open.
        addSetModeLengthCmd(mInfiniteGlow);
    }

    @Override
    protected void onUnifiedBackPressed() {
        cancelClick();
    }

    private void cancelClick() {
        // Only the device is reverted here; the database is not touched on cancel.
        addSetModeLengthCmd(mOriginInfiniteGLow);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.txt_confirm) {
            saveInfiniteGlow();
            finish();
        } else if (id == R.id.txt_cancel) {
            cancelClick();
        } else {
            refreshBtnBg(v);
            Log.e("LengthSettingActivity", "index: " + mOriginBtnIndex);
            // Changes the LED inside the working copy only; nothing is stored until confirm.
            mInfiniteGlow.getLedFromIndex(mLedIndex).length = Integer.parseInt((String) v.getTag());
            addSetModeLengthCmd(mInfiniteGlow);
        }
    }

    private void saveInfiniteGlow() {
        // This write runs on the io scheduler with no result handling, while the address list
        // below is read blocking on the calling thread.
        mDatabase.deviceDao().updateInfiniteGlow(mInfiniteGlow).subscribeOn(Schedulers.io()).subscribe();
        List<String> records = mDatabase.deviceDao().getInfiniteGlowAddressList().blockingFirst();
        // When a saved record with the same address exists, it receives the edited data and is
        // updated as well.
        if (records.contains(mInfiniteGlow.address)) {
            InfiniteGlow record = mDatabase.deviceDao().getInfiniteGlowFromMac(mInfiniteGlow.address).blockingFirst();
            record.setDataFromInfiniteGlow(mInfiniteGlow);
            mDatabase.deviceDao().updateInfiniteGlow(record).subscribeOn(Schedulers.io()).subscribe();
        }
    }

    private void refreshBtnBg(View v) {
        if (mOriginBtnIndex != -1) {
            mTxtlengthBtnList.get(mOriginBtnIndex).setSelected(false);
        }
        for (int i = 0; i < lengthButtonID.length; i++) {
            if (v.getId() == lengthButtonID[i]) {
                mOriginBtnIndex = i;
                mTxtlengthBtnList.get(i).setSelected(true);
                break;
            }
        }
    }

    private void addSetModeLengthCmd(InfiniteGlow infiniteGlow){
        // Commands go out only for the InfiniteGlow whose address matches
        // InfiniteGlowActivity.sCurrentAddress.
        if (!InfiniteGlowActivity.sCurrentAddress.equals(infiniteGlow.address)){
            return;
        }
        if (mSerUuid != null) {
            if (!BleServiceConfig.isServiceClose(12)) {
                BleCmd bleCmd = new BleCmd(mSerUuid, "0000FF01-0000-1000-8000-00805F9B34FB", infiniteGlow.address, BleCmd.WRITE, null);
                bleCmd.data = PackageCmdData.setInfiniteGlowLengthBuff(bleCmd, infiniteGlow);
                // Queued through addTopCmd, so the write is dropped when the BLE service is unset
                // or the device is unknown or unchecked.
                bleCmdList.addTopCmd(bleCmd, infiniteGlow.address);
            }
        }
    }

}
