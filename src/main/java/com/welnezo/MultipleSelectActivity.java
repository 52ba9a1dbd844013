/*
 * Lets the user toggle which of up to six LED points on a car image belong to a multi-selection,
 * then writes that choice back. onCreate uses getOpModel to pick the stored UserModel for the
 * LEDTYPE extra, edits only a clone of it and draws the buttons from that clone. Each tap flips
 * isSelected on the clone and redraws that one button. Cancel drops the clone; confirm copies it
 * into the original, and types 9 and 12 also save the record and its selected indices to the
 * database before the screen finishes.
 */
package com.welnezo;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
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

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

public class MultipleSelectActivity extends BaseActivity {
    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "MultipleSelectActivity - ";

    private TypesApplication application;
    private ImageView car_shape;
    private ArrayList<Button> carButtons;
    private Button multiple_cancel;
    private Button multiple_confirm;
    private GradientDrawable myGrad;
    private UserModel currentModelTemp = null;
    private UserModel originalUserModelObj = null;
    /**
     * Chooses which stored model is edited and how the buttons are drawn; a missing extra gives 0,
     * which takes the default branch of getOpModel and the UIHelper drawing path.
     */
    private int ledType = 0;

    /**
     * Taken from the car image's layout params in setViewCarTypeImage, and only when a built-in
     * image is shown; updateCarBtnPosition uses them only for its log line.
     */
    private int carWidth;
    private int carHeight;
    private TypesJni jni;

    private String currentPhotoPath = null;
    /**
     * Loaded by getOpModel, for type 9 when a DEVICE_MAC extra is present or for type 12, and
     * updated in place on confirm.
     */
    private CustomFit mCustomFit;
    private InfiniteGlow mInfiniteGlow;
    private UIHelper uiHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ledType = intent.getIntExtra("LEDTYPE",0);
        currentPhotoPath = this.getIntent().getStringExtra("carImagePath");
        setContentView(R.layout.activity_multip_select);

        application = (TypesApplication)getApplication();
        jni = new TypesJni();
        uiHelper = new UIHelper(this, jni);

        originalUserModelObj = getOpModel(ledType);
        // All edits go to this clone, so cancel leaves the stored model untouched and only confirm
        // copies the edits back.
        currentModelTemp = originalUserModelObj.userModelClone();

        Log.e(TAG, CLASS_NAME + "onCreate -> currentModelTemp:" + currentModelTemp.toString());

        car_shape = (ImageView)findViewById(R.id.car_shape);

        Button car_top_1 = (Button) findViewById(R.id.car_top_1);
        Button car_top_2 = (Button) findViewById(R.id.car_top_2);
        Button car_top_3 = (Button) findViewById(R.id.car_top_3);
        Button car_top_4 = (Button) findViewById(R.id.car_top_4);
        Button car_top_5 = (Button) findViewById(R.id.car_top_5);
        Button car_top_6 = (Button) findViewById(R.id.car_top_6);

        // List order fixes the mapping: button i shows and toggles LED entry i of the model.
        carButtons = new ArrayList<>();
        carButtons.add(car_top_1);
        carButtons.add(car_top_2);
        carButtons.add(car_top_3);
        carButtons.add(car_top_4);
        carButtons.add(car_top_5);
        carButtons.add(car_top_6);

        multiple_cancel = (Button) findViewById(R.id.multiple_cancel);
        multiple_confirm = (Button) findViewById(R.id.multiple_confirm);

        for (int i=0; i< carButtons.size(); i++) {
            carButtons.get(i).setOnClickListener(mCarButtonsListener);
        }


        multiple_cancel.setOnClickListener(mListener);
        multiple_confirm.setOnClickListener(mListener);

        updateViewByCurrentModel(currentModelTemp);
    }

    /**
     * Types 1, 2, 3, 5, 6, 7 and the default return objects held by the application, so a
     * confirmed copy changes that shared object in place. Types 9 and 12 read a row from the
     * database and block until its first emission. Types 5 and 6 share one model.
     */
    private UserModel getOpModel(int type) {
        switch (type) {
            case 1:
                return application.getOpTopModelObj();
            case 3:
                return application.getOpSeriesModelObj();
            case 2:
                return application.getOpLightbarModelObj();
            case 7:
                return application.getOpUnderGlowModelObj();
            case 5:
            case 6:
                return application.getOpProSeriesModelObj();
            case 9:
                String customFitMacAddr = this.getIntent().getStringExtra("DEVICE_MAC");
                if(customFitMacAddr != null && !customFitMacAddr.isEmpty()){
                    AppDatabase appDb = AppDatabase.getInstance(this);
                    mCustomFit = appDb.deviceDao().getDeviceFromMac(customFitMacAddr).blockingFirst();
                    return mCustomFit.getUserModel();
                }
                // Without a device MAC, falls through to the infinite glow temp record
            case 12:
                AppDatabase appDb = AppDatabase.getInstance(this);
                mInfiniteGlow = appDb.deviceDao().getInfiniteGlowTemp().blockingFirst();
                return mInfiniteGlow.getUserModel();
            default:
                return application.getOpTypesModelObj();
        }
    }


    /**
     * Listener
     */
    private View.OnClickListener mListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.multiple_cancel:
                    finish();
                    break;
                case R.id.multiple_confirm:
                    // For these four types every LED takes the brightness, speed and mode of the
                    // first selected lit point. If no such point exists, the values are left as
                    // they are.
                    if(ledType == 5
                            || ledType == 6
                            ||ledType == 9
                            || ledType == 12
                    ){
                        // Scans originalUserModelObj before the copy below updates it, so it sees
                        // the selection stored when the screen opened.
                        LedModel firstSelectedPoint = getFirstSelectedPoint();
                        if(firstSelectedPoint != null){
                            Log.d(TAG, CLASS_NAME + "multiple_confirm -> Pro Series...sync first select point...name:"+firstSelectedPoint.name);

                            for(int i=0; i< currentModelTemp.led.size(); i++){
                                currentModelTemp.led.get(i).brightness = firstSelectedPoint.brightness;
                                currentModelTemp.led.get(i).speed = firstSelectedPoint.speed;
                                currentModelTemp.led.get(i).mode = firstSelectedPoint.mode;
                            }
                        }else{
                            Log.e(TAG, CLASS_NAME + "multiple_confirm -> Pro Series...sync first select point is null");
                        }
                    }
                    // Writes the edited clone into the original object, so the application-held or
                    // database-loaded model now carries the changes.
                    originalUserModelObj.userModelCopy(currentModelTemp);
                    Intent multipleIntent = new Intent();
                    // Confirm returns result code 7. Cancel sets no result, so the caller gets the
                    // default canceled code.
                    setResult(7, multipleIntent);

                    if(ledType == 9){
                        mCustomFit.setDataFromUserModel(originalUserModelObj);
                        // Stores the selected indices as a comma list with a trailing comma:
                        // selections at 0 and 2 give "0,2,", and no selection gives an empty
                        // string.
                        StringBuilder multiItems = new StringBuilder();

                        for(int i=0; i< currentModelTemp.led.size(); i++){
                            if(currentModelTemp.led.get(i).isSelected == 1){
                                multiItems.append(i).append(",");
                            }
                        }

                        mCustomFit.groupItems = multiItems.toString();
                        AppDatabase appDatabase = AppDatabase.getInstance(MultipleSelectActivity.this);
                        // The update runs on an IO thread, and finish is called from doFinally, so
                        // the screen closes once the write completes or fails.
                        appDatabase.deviceDao().updateUserModel(mCustomFit)
                                .subscribeOn(Schedulers.io())
                                .doFinally(MultipleSelectActivity.this::finish)
                                .subscribe();
                    }else if(ledType == 12){
                        mInfiniteGlow.setDataFromUserModel(originalUserModelObj);
                        StringBuilder multiItems = new StringBuilder();

                        for(int i=0; i< currentModelTemp.led.size(); i++){
                            if(currentModelTemp.led.get(i).isSelected == 1){
                                multiItems.append(i).append(",");
                            }
                        }

                        mInfiniteGlow.groupItems = multiItems.toString();
                        AppDatabase appDatabase = AppDatabase.getInstance(MultipleSelectActivity.this);
                        appDatabase.deviceDao().updateInfiniteGlow(mInfiniteGlow)
                                .subscribeOn(Schedulers.io())
                                .doFinally(MultipleSelectActivity.this::finish)
                                .subscribe();
                    }else{
                        // Other types keep the change only in the copied-back model and close at
                        // once.
                        finish();
                    }
                    break;
            }
        }
    };

    private void updateViewByCurrentModel(UserModel currentModel) {
        setViewCarTypeImage(currentModel.typeId, car_shape);
        setViewCarButtonsColor(currentModel);
    }

    /**
     * Returns the first LED in list order that is selected, switched on and in a state other than
     * none or deleted, or null if there is none.
     */
    private LedModel getFirstSelectedPoint(){
        for(int i =0; i< originalUserModelObj.led.size(); i++){
            LedModel ledModel = originalUserModelObj.led.get(i);

            if(ledModel.isSelected == 1 && ledModel.isOn == 1 && ledModel.state != LedModel.LED_STAT_NONE && ledModel.state != LedModel.LED_STAT_DELETED){
                Log.e(TAG, CLASS_NAME + "getFirstSelectedPoint -> ledModel.name:"+ledModel.name);
                return ledModel;
            }
        }
        return null;
    }

    /**
     * Clickable Car Buttons, Toggle the isSelected value, 0: unselect, 1: selected
     */
    private View.OnClickListener mCarButtonsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Button car_btn = (Button) v;
            // The button's index in carButtons is its LED index. Outside type 0, a button is
            // visible, and so clickable, only when its index is below led.size().
            int btnPos = carButtons.indexOf(car_btn);
            updateCurrentModelTempData(btnPos);
            setSmallBtnView(carButtons.get(btnPos), currentModelTemp.led.get(btnPos));
        }
    };

    /**
     * Any value other than 0 counts as selected and is toggled to 0.
     */
    private void updateCurrentModelTempData(int btnPos) {
        if (currentModelTemp.led.get(btnPos).isSelected == 0) {
            currentModelTemp.led.get(btnPos).isSelected = 1;
        }else {
            currentModelTemp.led.get(btnPos).isSelected = 0;
        }
    }

    /**
     * Type 0 hands drawing to UIHelper. Otherwise each button starts hidden and is shown and
     * styled only when its LED state is ADDED, and buttons past the end of the LED list stay
     * hidden. A button is still positioned from its point when it stays hidden.
     */
    private void setViewCarButtonsColor(UserModel currentModel) {
        if(ledType == 0){
            uiHelper.setViewCarButtonsColor(carButtons, currentModel, car_shape);
        } else {
            for (int i = 0; i < carButtons.size(); i++) {
                carButtons.get(i).setVisibility(View.INVISIBLE);
                if (i < currentModel.led.size()) {
                    if (currentModel.led.get(i).state == LedModel.LED_STAT_ADDED) {
                        carButtons.get(i).setVisibility(View.VISIBLE);
                        setSmallBtnView(carButtons.get(i), currentModel.led.get(i));
                    }
                    if (currentModel.led.get(i).point != -1) {
                        updateCarBtnPosition(carButtons.get(i), currentModel.led.get(i));
                    }
                }
            }
        }
    }

    /**
     * point packs the button centre relative to car_shape's top-left corner, with x in the upper
     * 16 bits and y in the lower 16 bits. For 0x00640032 and a 40x40 button this gives left 100
     * and top 50, so the margins are 80 and 30, which centres the button on (100, 50).
     */
    private void updateCarBtnPosition(Button car_btn, LedModel ledModel) {
        if(ledModel.point == -1){
            return;
        }

        ViewGroup.MarginLayoutParams btnMargin= new ViewGroup.MarginLayoutParams(car_btn.getLayoutParams());
        int btnWidth = btnMargin.width;
        int btnHeight = btnMargin.height;

        int left = (ledModel.point >> 16) & 0x0000FFFF;
        int top = ledModel.point & 0x0000FFFF;

        int rLeft = left - btnWidth/2;
        int rTop = top - btnHeight/2;
        // rRight and rBottom are used only in the log line below.
        int rRight = carWidth - btnWidth - left;
        int rBottom = carHeight - btnHeight - top;
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        // Aligning to car_shape's left and top edges makes the margins offsets from the image's
        // corner, not from the layout's.
        lp2.addRule(RelativeLayout.ALIGN_LEFT, R.id.car_shape);
        lp2.addRule(RelativeLayout.ALIGN_TOP, R.id.car_shape);
        lp2.setMargins(rLeft, rTop, 0, 0);

        Log.e("updateCarBtnPosition", "left = "+left+" top = "+top+" right = "+rRight+" bottom = "+rBottom);
        car_btn.setLayoutParams(lp2);
    }

    private void setViewCarTypeImage(int carType, ImageView carImage) {
        // The user's photo is shown only when a carImagePath extra exists and the clone's typeId
        // is 4; the check reads the clone, not carType. On that branch carWidth and carHeight keep
        // their previous values.
        if (currentPhotoPath != null && currentModelTemp.typeId == 4) {
            UIHelper.reduceImageDimensions(car_shape, currentPhotoPath);
        } else {
            int carImageId;
            // Lightbar type 2 takes its image from a separate table keyed by car type.
            if (ledType == 2) {
                carImageId = CarImage.getLightbarCarIdByType(this, carType);
            } else {
                carImageId = CarImage.getCarIdByType(this, carType);
            }
            carImage.setImageResource(carImageId);

            ViewGroup.LayoutParams lp1 = carImage.getLayoutParams();
            carWidth = lp1.width;
            carHeight = lp1.height;
        }
    }

    private void setSmallBtnView(Button car_btn, LedModel ledModel) {
        // colorIndex is cast to byte before the native lookup, so an index above 127 arrives
        // negative; for example 200 becomes -56.
        int lc = jni.cpGetColorById((byte) ledModel.colorIndex);
        switch (ledType){
            case 3:
            case 5:
            case 6:
            case 7:
            case 9:
            case 12:
                UIHelper.getSeriesBtnDrawable(car_btn, ledModel, lc);
                break;
            case 2:
                myGrad = UIHelper.getBtnDrawable(car_btn, ledModel, lc, ledType);
                // When BleServiceConfig reports the service closed for this type, the gradient
                // fill is replaced with a fixed color.
                if(BleServiceConfig.isServiceClose(ledType)){
                    myGrad.setColor(-8421505);
                }
                car_btn.setBackground(myGrad);
                break;
            default:
                UIHelper.setButtonBackground(ledType, car_btn, ledModel);
                break;
        }

        car_btn.setText(ledModel.name);
    }

    @Override
    protected void onStop() {
        // The stop broadcast is sent before the superclass's onStop runs.
        BroadcastUtil.sendActivityOnStop(this);
        super.onStop();
    }
}
