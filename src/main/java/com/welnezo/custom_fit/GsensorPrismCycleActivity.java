/*
 * Lets the user choose one of ten prism or cycle LED patterns for a device's tilt directions, and
 * previews the choice over Bluetooth. onCreate loads the device's CustomFit by MAC, works on a
 * clone, and reads the current mode of the chosen direction. That mode's group decides whether the
 * ten wheel images carry prism or cycle tags. Each tap moves the highlight, stores the mode on the
 * clone and sends it to every direction. Confirm saves the clone and returns RESULT_PRISM or
 * RESULT_CYCLE by the original group, while cancel and back save and resend the original and
 * return 6.
 */
package com.welnezo.custom_fit;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.data.DirectionType;
import com.welnezo.data.LEDMode;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.PackageCmdData;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

public class GsensorPrismCycleActivity extends BaseActivity {
    /**
     * 稜鏡模式Activity回傳定義
     **/
    public static final int RESULT_PRISM = 0;
    /**
     * 循環模式Activity回傳定義
     **/
    public static final int RESULT_CYCLE = 1;
    /**
     * Filled in initImageVIew in color_com_id order, so position i lines up with entry i of
     * color_com and color_com_selected.
     */
    private final ArrayList<ImageView> imageViewList = new ArrayList<>();
    /**
     * 所有顏色的轉盤元件
     **/
    private final int[] color_com_id = {R.id.color_com_1, R.id.color_com_2, R.id.color_com_3, R.id.color_com_4,
            R.id.color_com_5, R.id.color_com_6, R.id.color_com_7, R.id.color_com_8, R.id.color_com_9, R.id.color_com_10};
    /**
     * 所有顏色的轉盤 - 沒選取
     **/
    private final int[] color_com = {R.drawable.color_com_1, R.drawable.color_com_2, R.drawable.color_com_3, R.drawable.color_com_4,
            R.drawable.color_com_5, R.drawable.color_com_6, R.drawable.color_com_7, R.drawable.color_com_8, R.drawable.color_com_9, R.drawable.color_com_10};
    /**
     * 所有顏色的轉盤選取底色
     **/
    private final int[] color_com_selected = {R.drawable.color_com_select_1, R.drawable.color_com_select_2, R.drawable.color_com_select_3, R.drawable.color_com_select_4,
            R.drawable.color_com_select_5, R.drawable.color_com_select_6, R.drawable.color_com_select_7, R.drawable.color_com_select_8, R.drawable.color_com_select_9, R.drawable.color_com_select_10};
    /**
     * 所有顏色的轉盤對應的稜鏡狀態
     **/
    private final LEDMode[] mPrismTag = { LEDMode.PRISM_1, LEDMode.PRISM_2, LEDMode.PRISM_3, LEDMode.PRISM_4,
            LEDMode.PRISM_5, LEDMode.PRISM_6, LEDMode.PRISM_7, LEDMode.PRISM_8,
            LEDMode.PRISM_9, LEDMode.PRISM_10
    };
    /**
     * 所有顏色的轉盤對應的循環狀態
     **/
    private final LEDMode[] mCycleTag = { LEDMode.CYCLE_1, LEDMode.CYCLE_2, LEDMode.CYCLE_3, LEDMode.CYCLE_4,
            LEDMode.CYCLE_5, LEDMode.CYCLE_6, LEDMode.CYCLE_7, LEDMode.CYCLE_8,
            LEDMode.CYCLE_9, LEDMode.CYCLE_10
    };
    /**
     * 選取的狀態
     **/
    private LEDMode mSelectMode;
    /**
     * Fixed at load time; it picks the tag family, the confirm result and the mode restored on
     * cancel.
     */
    private LEDMode mOriginMode;
    private DirectionType mDirectionType;
    private CustomFit mOriginalCustomFit;
    /**
     * 選取後的自定義參數
     **/
    private CustomFit mCurrentCustomFit;
    /**
     * 選取的裝置藍芽位址
     **/
    private String mCurrentAddress;

    private AppDatabase mDatabase;
    private BleCmdList mBleCmdList;

    private final View.OnClickListener mImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the LEDMode set in initImageVIew, so the clicked pattern needs no lookup
            // by id.
            LEDMode mValue = (LEDMode) v.getTag();
            // Called before mSelectMode is overwritten, because refreshImageView needs the old
            // value to clear its highlight.
            refreshImageView(mSelectMode, mValue);
            mSelectMode = mValue;
            mCurrentCustomFit.getLedFromIndex(0).getGSensorFromType(mDirectionType).mode = mSelectMode;
            setGSensorDetailCmd(mCurrentCustomFit);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customfit_gsensor_prism_cycle);
        mBleCmdList = BleCmdList.getInstance();
        mCurrentAddress = getIntent().getStringExtra("DEVICE_MAC");
        mDatabase = AppDatabase.getInstance(this);
        mOriginalCustomFit = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
        mCurrentCustomFit = mOriginalCustomFit.cloneCustomFit();
        mDirectionType = (DirectionType) getIntent().getSerializableExtra("DIRECTION_TYPE");
        // Read from the clone, which still matches the loaded row at this point.
        mOriginMode = mCurrentCustomFit.getLedFromIndex(0).getGSensorFromType(mDirectionType).mode;

        Button cancel = findViewById(R.id.color_cancel);
        Button confirm = findViewById(R.id.color_confirm);

        cancel.setOnClickListener(view -> {
            cancelClick();
        });

        confirm.setOnClickListener(view -> {
            saveCustomFit(mCurrentCustomFit);
            if (mOriginMode.isPrismGroup()) {
                setResult(RESULT_PRISM);
            } else if (mOriginMode.isCycleGroup()) {
                setResult(RESULT_CYCLE);
            }
            finish();
        });
        // Starting from the saved mode means initImageVIew highlights the pattern already in use.
        mSelectMode = mOriginMode;
        initImageVIew(mSelectMode);
    }

    @Override
    protected void onUnifiedBackPressed() {
        cancelClick();
    }

    private void cancelClick() {
        saveCustomFit(mOriginalCustomFit);
        // Reset before sending, because setGSensorDetailCmd writes mSelectMode into every
        // direction and would otherwise resend the last tapped pattern instead of the original
        // one.
        mSelectMode = mOriginMode;
        setGSensorDetailCmd(mOriginalCustomFit);
        // 6 marks cancel and back, kept apart from RESULT_PRISM (0) and RESULT_CYCLE (1).
        setResult(6);
        finish();
    }

    /**
     * 初始化轉盤
     */
    private void initImageVIew(LEDMode selectMode) {
        for (int i = 0; i < color_com_id.length; i++) {
            ImageView imageView = findViewById(color_com_id[i]);
            if (mOriginMode.isPrismGroup()) {
                imageView.setTag(mPrismTag[i]);
            } else if (mOriginMode.isCycleGroup()) {
                imageView.setTag(mCycleTag[i]);
            }
            imageView.setOnClickListener(mImageListener);
            imageViewList.add(imageView);
            // Tags are enum constants, so == compares identities; only the image whose tag equals
            // the starting mode gets its selected background.
            if (selectMode == imageView.getTag()) {
                imageView.setBackgroundResource(color_com_selected[i]);
            }
        }
    }

    /**
     * 刷新轉盤顯示
     *
     * @param preSelected     前次選取的狀態
     * @param currentSelected 剛選取的狀態
     */
    private void refreshImageView(LEDMode preSelected, LEDMode currentSelected) {
        int preIndex = -1;
        int curIndex = -1;
        for (int i = 0; i < imageViewList.size(); i++) {
            // Stops scanning as soon as both the old and the new image are found.
            if (preIndex >= 0 && curIndex >= 0) {
                break;
            }
            ImageView imageView = imageViewList.get(i);
            if (imageView.getTag() == preSelected) {
                preIndex = i;
            }

            if (imageView.getTag() == currentSelected) {
                curIndex = i;
            }
        }
        // Restores the unselected drawable of the old image; if no image carried the old mode,
        // preIndex stays −1 and nothing changes.
        if (preIndex >= 0 && preIndex < imageViewList.size() && preIndex < color_com.length) {
            imageViewList.get(preIndex).setBackgroundResource(color_com[preIndex]);
        }
        if (curIndex < imageViewList.size() && curIndex < color_com_selected.length) {
            imageViewList.get(curIndex).setBackgroundResource(color_com_selected[curIndex]);
        }
    }

    private void saveCustomFit(CustomFit customFit) {
        // Runs on the io scheduler without waiting, so the Activity can finish before the write
        // completes.
        mDatabase.deviceDao().updateUserModel(customFit)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * 傳送自定義效果藍芽指令
     *
     * @param _modifyCustomFit 更新後的自定義效果
     */
    private void setGSensorDetailCmd(CustomFit _modifyCustomFit) {
        if (BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0))) {
            // 服務關閉時不傳送
        } else {
            BleCmd bleCmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", mCurrentAddress, 0, null);
            CustomFit modifyCustomFit = _modifyCustomFit.cloneCustomFit();
            // Every direction gets the selected mode, so the device runs the same pattern on all
            // directions even though the saved copy changes only the edited direction.
            for (DirectionType gsensorType : DirectionType.values()) {
                modifyCustomFit.led0.getGSensorFromType(gsensorType).mode = this.mSelectMode;
            }
            modifyCustomFit.setLedSelectedAll();
            bleCmd.data = PackageCmdData.getCustomGSensorBuff(bleCmd, modifyCustomFit);
            mBleCmdList.addTopCmd(bleCmd, mCurrentAddress);
        }
    }

    @Override
    protected void onStop() {
        // Sends the stop broadcast before handing over to the base class's onStop.
        BroadcastUtil.sendActivityOnStop(this);
        super.onStop();
    }
}
