/*
 * Lets the user pick an LED colour for one tilt direction of a device by touching a colour wheel,
 * and previews the choice live over Bluetooth. onCreate loads the device's CustomFit by MAC
 * address, keeps an untouched clone, and reads the direction's current colour and mode. Each touch
 * on the wheel is mapped to an LEDColor through getColorIndex and getIndex. That colour is written
 * into the working CustomFit and a preview command is queued through setGSensorDetailCmd. OK sends
 * and saves the working copy, while cancel and back send and save the clone so the device and
 * database return to their earlier state.
 */
package com.welnezo.custom_fit;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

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

/**
 * 色滤設定頁面
 */

public class ColorSettingActivity extends BaseActivity {

    /**
     * Cloned before any edit, so touches that change mCustomFit leave it intact; cancel and back
     * restore from it.
     */
    private CustomFit mOriginCustomFit;//原始的設定參數（還原前次資料用）
    private CustomFit mCustomFit;
    private String mCurrentAddress;
    private LEDColor mCurrentColor;//目前色滤
    /**
     * Read once in onCreate from the saved settings and never changed here; the preview sends it
     * to every direction together with mCurrentColor.
     */
    private LEDMode mLEDMode; // 目前方向的模式（預覽用）
    private float mLastX = 0.0f;
    private float mLastY = 0.0f;
    /**
     * Also serves as the wheel centre in view pixels, since isValid and getColorIndex place the
     * centre at (radius, radius) from the view's top-left corner.
     */
    private int mBitmapRadius; // 色滤轉盤半徑
    private DirectionType mDirectionType;

    private ImageView mImgColor;
    private AppDatabase mDatabase;
    private BleCmdList mBleCmdList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_setting);
        mCurrentAddress = getIntent().getStringExtra("DEVICE_MAC");
        mDirectionType = (DirectionType) getIntent().getSerializableExtra("DIRECTION_TYPE");
        mDatabase = AppDatabase.getInstance(this);
        // blockingFirst waits on the calling thread until the database emits the device row, and
        // every later field is read from that row.
        mCustomFit = mDatabase.deviceDao().getDeviceFromMac(mCurrentAddress).blockingFirst();
        mOriginCustomFit = mCustomFit.cloneCustomFit();
        mLEDMode = mOriginCustomFit.led0.getGSensorFromType(mDirectionType).mode;
        mBleCmdList = BleCmdList.getInstance();
        mCurrentColor = mCustomFit.getLedFromIndex(0).getGSensorFromType(mDirectionType).color;
        // Sends a preview right away, so the device shows the current colour on all directions
        // while the page is open.
        setGSensorDetailCmd(mCustomFit, true);

        mImgColor = findViewById(R.id.img_color);
        mImgColor.setColorFilter(mCurrentColor.getColor());// 更換顏色
        // 參數設定
        mBitmapRadius = colorWheelRadius(this);
        findViewById(R.id.img_color_wheel).setOnTouchListener(mColorTouchListener);
        findViewById(R.id.txt_cancel).setOnClickListener(cancelClick);
        findViewById(R.id.txt_ok).setOnClickListener(okClick);

    }

    @Override
    protected void onUnifiedBackPressed() {
        setGSensorDetailCmd(mOriginCustomFit, false);
        saveCustomFit(mOriginCustomFit);
        finish();
    }

    /**
     * 傳送自定義效果藍芽指令
     *
     * @param _modifyCustomFit 更新後的自定義效果
     * @param _isPreview       是否以目前顏色與模式預覽所有方向
     */
    private void setGSensorDetailCmd(CustomFit _modifyCustomFit, boolean _isPreview) {
        if (BleServiceConfig.isServiceClose("8D96B001-1111-64C2-0001-9ACC4838521C", BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0))) {
            // 服務關閉時不傳送
        } else {
            BleCmd bleCmd = new BleCmd("8D96B001-1111-64C2-0001-9ACC4838521C", "0000FF01-0000-1000-8000-00805F9B34FB", mCurrentAddress, 0, null);

            // Works on a clone so the preview overrides below never reach the CustomFit that is
            // later saved.
            CustomFit modifyCustomFit = _modifyCustomFit.cloneCustomFit();
            if (_isPreview) {
                for (DirectionType type : DirectionType.values()) {
                    modifyCustomFit.led0.getGSensorFromType(type).color = this.mCurrentColor;//預覽顏色
                    modifyCustomFit.led0.getGSensorFromType(type).mode = this.mLEDMode;//預覽模式
                }
            }
            modifyCustomFit.setLedSelectedAll();
            bleCmd.data = PackageCmdData.getCustomGSensorBuff(bleCmd, modifyCustomFit);
            mBleCmdList.addTopCmd(bleCmd, mCurrentAddress);
        }
    }


    private void saveCustomFit(CustomFit customFit) {
        // Runs the update on the io scheduler without waiting; callers finish the Activity right
        // after, so the write completes in the background.
        mDatabase.deviceDao().updateUserModel(customFit)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }


    private final View.OnClickListener cancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 還原原始設定
            setGSensorDetailCmd(mOriginCustomFit, false);
            saveCustomFit(mOriginCustomFit);
            finish();
        }
    };
    private final View.OnClickListener okClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setGSensorDetailCmd(mCustomFit, false);
            saveCustomFit(mCustomFit);
            finish();
        }
    };


    /**
     * 取得色環中間圓版半徑
     */
    private int colorWheelRadius(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converts 250 dp to pixels and halves it; for example densityDpi 480 gives 250 × 480 /
        // 160 = 750 px wide and a 375 px radius.
        return (int) (250 * ((float) dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT)) / 2;
    }


    /**
     * Touch 輪圈顏色事件
     */
    private final View.OnTouchListener mColorTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 取得根據 View 的 x,y 座標
            float x = event.getX();
            float y = event.getY();
            // Returning true below consumes every event, which keeps MOVE and UP events coming to
            // this listener after DOWN.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isValid(x, y)) {
                        float dx = Math.abs(mLastX - x);
                        float dy = Math.abs(mLastY - y);
                        // 移動距離過小時不更新
                        if (!(dx < 5 && dy < 5)) {
                            int index = getColorIndex(x, y);
                            mCurrentColor = LEDColor.values()[index];
                            mImgColor.setColorFilter(mCurrentColor.getColor());

                            // In the saved copy only the edited direction's colour changes; the
                            // other directions keep their own colours.
                            mCustomFit.getLedFromIndex(0).getGSensorFromType(mDirectionType).color = mCurrentColor;
                            setGSensorDetailCmd(mCustomFit, true);
                        }
                    }
                    mLastX = x;
                    mLastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    if (isValid(x, y)) {
                        int index = getColorIndex(x, y);
                        mCurrentColor = LEDColor.values()[index];
                        mImgColor.setColorFilter(mCurrentColor.getColor());

                        mCustomFit.getLedFromIndex(0).getGSensorFromType(mDirectionType).color = mCurrentColor;
                        setGSensorDetailCmd(mCustomFit, true);

                    }
                    // Lets click handling and accessibility services see the tap, since the event
                    // is consumed here.
                    v.performClick();
                    break;
            }
            return true;
        }
    };

    private boolean isValid(float x, float y) {
        // True only strictly inside the circle of radius mBitmapRadius centred at (radius,
        // radius); a point exactly on the rim counts as outside.
        return !(Math.pow(x - mBitmapRadius, 2) + Math.pow(y - mBitmapRadius, 2) >= Math.pow(mBitmapRadius, 2));
    }

    /**
     * Circle 輪詢找色
     */
    private int getColorIndex(float x, float y) {
        int total = 48;
        // x , y座標轉換成彩色環上圖片的  色點
        double center_distance = Math.sqrt(Math.pow(Math.abs(x - mBitmapRadius), 2) + Math.pow(Math.abs(y - mBitmapRadius), 2));
        float dx = x - mBitmapRadius;
        // y is flipped so that up is positive, giving the usual counter-clockwise angle from the
        // positive x-axis.
        float dy = mBitmapRadius - y;
        double center_distance_45 = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
        double msin = dy / center_distance_45;
        float arc;//角度
        // asin alone covers only −90° to 90°. Right-side points keep that value, and those below
        // the centre add 360° to fall in 270° to 360°. Points with dx ≤ 0 use 180° minus it, which
        // gives 90° to 270°.
        if (dx > 0 && dy >= 0) {
            arc = (float) Math.toDegrees(Math.asin(msin));
        } else if (dx > 0 && dy < 0) {
            arc = (float) Math.toDegrees(Math.asin(msin) + 2 * Math.PI);
        } else {
            arc = (float) Math.toDegrees(Math.PI - Math.asin(msin));
        }

        // Inner disc radius as a share of the outer radius; with radius 375 it is 375 × 68 / 225 ≈
        // 113.3 px, and a touch inside it yields index 48.
        double center = mBitmapRadius * 68 / 225.0;
        if (center_distance > center) {
            // Splits the wheel into twelve 30° sectors (0 to 11) and the ring into four bands, so
            // length + 1 runs from 1 inside to 4 at the rim. With radius 375, a touch 200 px right
            // of centre has arc 0 and band (200 − 113.3) / 65.4 ≈ 1.3, giving getIndex(0, 2).
            int circle = (int) (arc / 30);
            int length = (int) ((center_distance - center) / ((mBitmapRadius - center) / 4));
            return getIndex(circle, length + 1);
        } else {
            return total;
        }
    }

    /**
     * 根據顏色圖片設定 對應LEDColor 索引值
     */
    private int getIndex(int circle, int length) {
        int size = 48;
        if (circle >= 0 && circle < 11) {
            // Each sector holds four consecutive indices with the outermost band lowest: sector 0
            // gives 7 down to 4, so getIndex(0, 2) = 6, and sector 10 gives 47 down to 44.
            return circle * 4 + 8 - length;
        } else {
            // The last sector, 330° to 360°, wraps to the start of the table, 3 down to 0.
            return size - 44 - length;
        }
    }

}
