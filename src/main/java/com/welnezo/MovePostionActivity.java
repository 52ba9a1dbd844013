/*
 * Lets the user drag one LED button over a car picture and saves where it was dropped. onCreate
 * reads the LED type, photo path and button index from the Intent and loads the working UserModel,
 * either from the application object or, for types 9 and 12, from the database. onStart binds the
 * views, shows only the chosen button, sets the car image and its size, and places the button at
 * its stored point. Touches clamp and move the button. Confirm packs x and y into the LED's point
 * and, for types 9 and 12, writes the record back before finishing. Cancel and back just finish.
 */
package com.welnezo;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.CarImage;
import com.welnezo.tools.UIHelper;
import com.welnezo.view.TypesRelativeLayout;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

public class MovePostionActivity extends BaseActivity {
    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * Drives several choices: where getOpModel gets the model, how setSmallBtnView draws the
     * button, which clamping rule proofLeft uses, and whether confirm writes to the database (9
     * and 12 do).
     */
    private int ledType = 0;
    private String currentPhotoPath = null;
    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "MovePostionActivity - ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ledType = getIntent().getIntExtra("LEDTYPE", 0);
        currentPhotoPath = getIntent().getStringExtra("carImagePath");
        setContentView(R.layout.activity_move_postion);


        // A missing extra gives -1. setViewCarButtonsColor indexes carButtons and led with this
        // value, so callers must pass an index from 0 to 5.
        longClickPos = getIntent().getIntExtra("OPINDEX", -1);
        application = (TypesApplication) getApplication();
        application = (TypesApplication) getApplication();
        // getOpModel reads most models from application, so it has to run after the assignment
        // above.
        currentModelTemp = getOpModel(ledType);
        jni = new TypesJni();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // findButtonView has to run before updateViewByCurrentModel. It fills carButtons and sets
        // btnWidth and btnHeight, which the positioning code reads.
        car_shape_layout = (TypesRelativeLayout) findViewById(R.id.car_shape_layout);
        car_shape_layout.setOnTouchListener(mTouchListener);
        car_shape = (ImageView) findViewById(R.id.car_shape);
        findButtonView();
        updateViewByCurrentModel();
    }

    private TypesApplication application;
    private UserModel currentModelTemp = null;
    private int longClickPos;

    /**
     * Returns the model being edited for this LED type. It is not copied, so confirm changes this
     * same object in place. Types 0 to 7 come from application, with 5 and 6 sharing the pro
     * series model. Unknown types fall back to the type 0 model.
     */
    private UserModel getOpModel(int led_type) {
        UserModel currentModel = null;
        switch (led_type) {
            case 0:
                currentModel = application.getOpTypesModelObj();
                break;
            case 1:
                currentModel = application.getOpTopModelObj();
                break;
            case 2:
                currentModel = application.getOpLightbarModelObj();
                break;
            case 3:
                currentModel = application.getOpSeriesModelObj();
                break;
            case 5:
                currentModel = application.getOpProSeriesModelObj();
                break;
            case 6:
                currentModel = application.getOpProSeriesModelObj();
                break;
            case 7:
                currentModel = application.getOpUnderGlowModelObj();
                break;
            case 9: {
                String deviceMac = getIntent().getStringExtra("DEVICE_MAC");
                if (deviceMac != null && !deviceMac.isEmpty()) {
                    // blockingFirst holds the calling thread (here the main thread, from onCreate)
                    // until the DAO emits its first device for this MAC.
                    mCustomFit = AppDatabase.getInstance(this).deviceDao().getDeviceFromMac(deviceMac).blockingFirst();
                    currentModel = mCustomFit.getUserModel();
                }
            }
            // 没有设备地址时使用 Infinite Glow 的临时数据
            case 12: {
                // Reached for type 12 and by fall-through from case 9. The null check keeps a
                // model that case 9 already loaded, so only a missing MAC ends up on the temporary
                // Infinite Glow row.
                if (currentModel == null) {
                    mInfiniteGlow = AppDatabase.getInstance(this).deviceDao().getInfiniteGlowTemp().blockingFirst();
                    currentModel = mInfiniteGlow.getUserModel();
                }
            }
            break;
            default:
                currentModel = application.getOpTypesModelObj();
                break;
        }
        return currentModel;
    }

    private ArrayList<Button> carButtons;
    /**
     * Reused for every move of the dragged button. updateCarBtnPosition builds a new instance on
     * each call.
     */
    private RelativeLayout.LayoutParams params;

    /**
     * Finds the six buttons in a fixed order, so list index i matches led index i in the model.
     * All are hidden before the chosen one is shown.
     */
    private void findButtonView() {

        Button car_top_1 = (Button) findViewById(R.id.car_top_1);
        Button car_top_2 = (Button) findViewById(R.id.car_top_2);
        Button car_top_3 = (Button) findViewById(R.id.car_top_3);
        Button car_top_4 = (Button) findViewById(R.id.car_top_4);
        Button car_top_5 = (Button) findViewById(R.id.car_top_5);
        Button car_top_6 = (Button) findViewById(R.id.car_top_6);

        carButtons = new ArrayList<Button>();

        carButtons.add(car_top_1);
        carButtons.add(car_top_2);
        carButtons.add(car_top_3);
        carButtons.add(car_top_4);
        carButtons.add(car_top_5);
        carButtons.add(car_top_6);


        for (int i = 0; i < carButtons.size(); i++) {
            carButtons.get(i).setVisibility(View.INVISIBLE);
        }

        if (longClickPos != -1) {
            carButtons.get(longClickPos).setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(carButtons.get(longClickPos).getLayoutParams());
            // The chosen button's layout size sets how wide the clamping margins in proofLeft are
            // and how the button is centred.
            btnWidth = margin.width;
            btnHeight = margin.height;
        }
        multiple_cancel = (Button) findViewById(R.id.multiple_cancel);
        multiple_confirm = (Button) findViewById(R.id.multiple_confirm);
        multiple_cancel.setOnClickListener(mListener);
        multiple_confirm.setOnClickListener(mListener);
    }


    /**
     * Set only by DOWN or MOVE. Confirm writes a new point only when this is true, so a tap on
     * confirm without dragging leaves the stored point as it was.
     */
    private boolean isMove = false;

    private void updateViewByCurrentModel() {
        setViewCarTypeImage(currentModelTemp.typeId, car_shape);
        setViewCarButtonsColor(currentModelTemp);
    }

    private InfiniteGlow mInfiniteGlow;
    private CustomFit mCustomFit;

    private int btnWidth;
    private int btnHeight;

    /**
     * Centres the button on (pointx, pointy), measured from the top-left of car_shape through the
     * ALIGN_LEFT and ALIGN_TOP rules. For example, a 40x40 button at point (120, 45) gets margins
     * of 100 and 25.
     */
    private void updateCarBtnPosition() {
        params = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.car_shape);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.car_shape);
        params.setMargins(pointx - btnWidth / 2, pointy - btnHeight / 2, 0, 0);

        carButtons.get(longClickPos).setLayoutParams(params);
    }

    private TypesRelativeLayout car_shape_layout;
    private int pointx;
    private int pointy;

    /**
     * Clamps the touch position so the button stays on the car image. Example with a 40x40 button
     * on a 300x200 car: x is kept in 20..280 and y in 40..160.
     */
    protected void proofLeft(float x, float y) {

        pointx = (int) x;
        pointy = (int) y;
        // The lightbar layout uses wider x limits and a smaller top limit. With the same sizes, x
        // stays in 60..236 (300 minus 40 times 1.6 is 236) and y stays in 20..160.
        if (ledType == 2) {
            if (pointx < btnWidth / 2 + btnWidth) {
                pointx = btnWidth / 2 + btnWidth;
            }
            if (pointx >= (int) (carWidth - btnWidth * 1.6)) {
                pointx = (int) (carWidth - btnWidth * 1.6);
            }
            if (pointy >= carHeight - btnHeight) {
                pointy = carHeight - btnHeight;
            }
            if (pointy < btnHeight / 2) {
                pointy = btnHeight / 2;
            }

        } else {
            if (pointx < btnWidth / 2) {
                pointx = btnWidth / 2;
            }
            if (pointx >= carWidth - btnWidth / 2) {
                pointx = carWidth - btnWidth / 2;
            }
            if (pointy >= carHeight - btnHeight) {
                pointy = carHeight - btnHeight;
            }
            if (pointy < btnHeight) {
                pointy = btnHeight;
            }
        }
    }

    /**
     * Each event is clamped first and then applied, so the button follows the finger but never
     * leaves the image.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    isMove = true;
                    proofLeft(x, y);
                    updateCarBtnPosition();
                    break;
                }
                // UP also moves the button but does not set isMove. A drag always starts with
                // DOWN, which has already set it.
                case MotionEvent.ACTION_UP: {
                    proofLeft(x, y);
                    updateCarBtnPosition();
                    break;
                }
                default:
                    break;
            }
            // Returning true consumes DOWN, so later MOVE and UP events keep coming to this
            // listener.
            return true;
        }
    };


    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.multiple_cancel: {
                    cancelClick();
                }
                break;
                case R.id.multiple_confirm: {
                    Intent intent = new Intent();
                    // Result code 7 marks a confirm. cancelClick uses 6.
                    setResult(7, intent);
                    if (isMove) {
                        updateCurrentModelTempData(longClickPos);
                    }
                    isMove = false;
                    // For types 9 and 12 the edited model is copied into its database entity and
                    // saved on the io scheduler. doFinally closes the screen once the update ends,
                    // whether it succeeds or fails. All other types rely on the shared model in
                    // application already having been changed.
                    if (ledType == 9) {
                        mCustomFit.setDataFromUserModel(currentModelTemp);
                        AppDatabase.getInstance(MovePostionActivity.this).deviceDao().updateUserModel(mCustomFit).subscribeOn(Schedulers.io())
                                .doFinally(MovePostionActivity.this::finish)
                                .subscribe();
                    } else if (ledType == 12) {
                        mInfiniteGlow.setDataFromUserModel(currentModelTemp);
                        AppDatabase.getInstance(MovePostionActivity.this).deviceDao().updateInfiniteGlow(mInfiniteGlow).subscribeOn(Schedulers.io())
                                .doFinally(MovePostionActivity.this::finish)
                                .subscribe();
                    } else finish();
                }
                break;
                default:
                    break;
            }
        }
    };


    private Button multiple_cancel;
    private Button multiple_confirm;


    @Override
    protected void onUnifiedBackPressed() {
        cancelClick();
    }

    /**
     * 取消移动并关闭页面
     */
    private void cancelClick() {
        Intent intent = new Intent();
        setResult(6, intent);
        // The drag flag is cleared without writing the point, so the model keeps its earlier
        // position.
        isMove = false;
        finish();
    }

    private TypesJni jni;

    /**
     * Taken from car_shape's layout params in setViewCarTypeImage. proofLeft uses them as the drag
     * limits.
     */
    private int carWidth;
    private int carHeight;

    /**
     * Packs x into the high 16 bits and y into the low 16 bits. For example, (120, 45) becomes
     * 120*65536 + 45 = 7864365. updateCarBtnPosition(Button, LedModel) unpacks the same layout.
     */
    private void updateCurrentModelTempData(int btnIndex) {
        int highHalf = (pointx & 0xFFFF); // x 坐标，存入高16位
        int lowHalf = (pointy & 0xFFFF); // y 坐标，存入低16位
        int combinedValue = (highHalf << 16) | lowHalf;
        currentModelTemp.led.get(btnIndex).point = combinedValue;
    }

    private ImageView car_shape;

    /**
     * Draws only the chosen button. It moves the button only when the LED already has a stored
     * point, since -1 means no position has been set yet.
     */
    private void setViewCarButtonsColor(UserModel currentModelTemp) {
        setSmallBtnView(carButtons.get(longClickPos), currentModelTemp.led.get(longClickPos));
        if (currentModelTemp.led.get(longClickPos).point != -1) {
            updateCarBtnPosition(carButtons.get(longClickPos), currentModelTemp.led.get(longClickPos));
        }
    }

    /**
     * Reverses the packing: for 7864365, shifting right by 16 and masking gives x = 120, and
     * masking alone gives y = 45. The button is centred there from its own layout size; the local
     * width and height hide the fields.
     */
    private void updateCarBtnPosition(Button car_btn, LedModel led) {
        if (led.point == -1) {
            return;
        }
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(car_btn.getLayoutParams());
        int btnWidth = margin.width;
        int btnHeight = margin.height;

        int point = led.point;
        int widthBytes = (point >> 16) & 0xFFFF;
        int heightBytes = (point) & 0xFFFF;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.car_shape);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.car_shape);
        params.setMargins(widthBytes - btnWidth / 2, heightBytes - btnHeight / 2, 0, 0);
        car_btn.setLayoutParams(params);
    }

    /**
     * A user photo is used only when a path was passed and the model's typeId is 4. Otherwise a
     * built-in image for the car type is shown, with the lightbar set used for LED type 2. Both
     * branches record the view's layout size as the drag limits.
     */
    private void setViewCarTypeImage(int carType, ImageView view) {
        if (currentPhotoPath != null && currentModelTemp.typeId == 4) {
            // 动态设置ImageView的图片
            UIHelper.reduceImageDimensions(view, currentPhotoPath);
            ViewGroup.LayoutParams para0;
            para0 = view.getLayoutParams();
            carWidth = para0.width;
            carHeight = para0.height;
            Log.d(TAG,CLASS_NAME + "setViewCarTypeImage -> 1.CAR_SHAPE_CUSTOM carWidth:" + carWidth + " carHeight:" + carHeight);
        } else {
            view.setImageResource(ledType == 2
                    ? CarImage.getLightbarCarIdByType(this, carType)
                    : CarImage.getCarIdByType(this, carType));
            ViewGroup.LayoutParams para0;
            para0 = view.getLayoutParams();
            carWidth = para0.width;
            carHeight = para0.height;
            Log.d(TAG,CLASS_NAME + "setViewCarTypeImage -> 2.DEFAULT_CARS carWidth:" + carWidth + " carHeight:" + carHeight);
        }
    }

    private void setSmallBtnView(Button btn, LedModel led) {
        // colorIndex is cut down to a byte before the JNI colour lookup turns it into the colour
        // int used to draw the button.
        byte optColor = (byte) (led.colorIndex);
        int onlyColorInt = jni.cpGetColorById(optColor);

        // Series-style types share one drawable helper. Type 2 gets its own drawable that can be
        // greyed out. Every other type uses the generic background.
        switch (ledType) {
            case 3:
            case 5:
            case 6:
            case 7:
            case 9:
            case 12:
                UIHelper.getSeriesBtnDrawable(btn, led, onlyColorInt);
                break;
            case 2: {
                GradientDrawable drawable2 = UIHelper.getBtnDrawable(btn, led, onlyColorInt, ledType);
                if (BleServiceConfig.isServiceClose(ledType)) {
                    // 服务关闭时显示为灰色
                    drawable2.setColor(-8421505);
                }
                break;
            }
            default:
                UIHelper.setButtonBackground(ledType, btn, led);
                break;
        }
        // Every style ends by showing the LED's name as the button label.
        btn.setText(led.name);
    }

    @Override
    protected void onStop() {
        // The stop broadcast goes out before the base class handles onStop.
        BroadcastUtil.sendActivityOnStop(this);
        super.onStop();
    }
}
