/*
 * Lets the user pick one of 49 colour indexes (0 to 48) for an LED product type, either by
 * touching a colour-wheel image or through the photo-match fragment, and previews each pick on the
 * hardware at once. onCreate loads the model for the type given by the LEDTYPE extra. Touches and
 * photo matches set selectedIndex and post message 5 to mColorhandler, which broadcasts the index,
 * recolours the swatch, updates the working model and queues Bluetooth commands. Confirm copies
 * the working state back (types 9 to 12 also write it to the database), cancel or back restores
 * the original, and for every type except 10 and 11 finish() then resends originalUserModelObj.
 */
package com.welnezo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LEDColor;
import com.welnezo.data.LEDType;
import com.welnezo.data.LedModel;
import com.welnezo.data.UserModel;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CbySwitch;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.db.entity.InfiniteGlow;
import com.welnezo.jni.TypesJni;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.ConfigFileHelper;
import com.welnezo.tools.Constant;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.video_light.VideoPhotoMatchFragment;

import java.util.List;

import io.reactivex.rxjava3.schedulers.Schedulers;

public class ColorSelectActivity extends BaseActivity {

    /**
     * Action of the broadcast sent for every previewed index, with the index under EXTRA_COLOR.
     */
    public static final String BROADCAST_COLOR_CHANGE = "BROADCAST_COLOR_CHANGE";
    public static final String EXTRA_COLOR = "EXTRA_COLOR";
    public static final String BROADCAST_RECONNECT = "BROADCAST_RECONNECT";

    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "ColorSelectActivity - ";
    private Button color_cancel, color_confirm;
    private ImageView color_wheel;
    private ImageView selected_color;
    private TextView selected_color_notes;
    private TypesApplication application;

    private Bitmap bitmapTemp = null;

    /**
     * Index returned on confirm and used by every preview. It starts at 48, the value for the
     * wheel's inner circle and for low-saturation photo colours, so confirming without a pick
     * returns 48.
     */
    private int selectedIndex = 48;

    /**
     * opUserModelObj is the working copy changed by previews. originalUserModelObj holds the state
     * to restore and receives the working copy only on confirm. Both stay null for types 10 and
     * 11, which edit mCbySwitch instead.
     */
    private UserModel opUserModelObj = null, originalUserModelObj = null;
    private ConfigFileHelper config;
    private TypesJni jni;
    private BleCmdList bleCmdList;
    private BleDeviceList deviceList;
    /**
     * Position of the previous move event, used to skip small drags. It is not reset on
     * ACTION_DOWN, so the first move of a gesture is compared against the end of the previous
     * gesture.
     */
    private float lastX = 0.0f, lastY = 0.0f;
    /**
     * mBitmapRadius is half the width of the wheel bitmap. All wheel geometry uses it as both
     * centre coordinate and outer radius, so the bitmap is treated as square.
     */
    private int ledType = 0, mBitmapRadius;
    private AppDatabase mDatabase;
    /**
     * mOriginCbySwitch is a clone taken before any preview. Cancel and back send and save it to
     * undo the previews on the panel.
     */
    private CbySwitch mCbySwitch, mOriginCbySwitch;
    private String mCbySwitchSerUuid, mCurrentAddress;
    private CustomFit mCustomFit;
    private InfiniteGlow mInfiniteGlow;
    private Toolbar toolbar;
    private FrameLayout fmPhotoMatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_select, R.color.background);

        ledType = getIntent().getIntExtra("LEDTYPE", 0);
        application = (TypesApplication) getApplication();
        config = ConfigFileHelper.getInstance(this);
        jni = new TypesJni();
        bleCmdList = BleCmdList.getInstance();
        deviceList = BleDeviceList.getInstance();
        mDatabase = AppDatabase.getInstance(this);
        if (ledType == 9) {
            String mac = getIntent().getStringExtra("DEVICE_MAC");
            // blockingFirst waits for the first emission of the DAO query, so the model exists
            // before the swatch colour is computed below.
            mCustomFit = AppDatabase.getInstance(this).deviceDao().getDeviceFromMac(mac).blockingFirst();
            originalUserModelObj = mCustomFit.getUserModel();
        } else if (ledType == 10 || ledType == 11) {
            mCurrentAddress = getIntent().getStringExtra("DEVICE_MAC");
            mCbySwitchSerUuid = getIntent().getStringExtra("SER_UUID");
            if (ledType == 10) {
                mCbySwitch = mDatabase.deviceDao().getCbySwitch(LEDType.TYPE_CBY_SWITCH_8).blockingFirst();
            } else {
                mCbySwitch = mDatabase.deviceDao().getCbySwitch(LEDType.TYPE_CBY_SWITCH_6).blockingFirst();
            }
            mOriginCbySwitch = mCbySwitch.cloneCbySwitch();
        } else if (ledType == 12) {
            mInfiniteGlow = mDatabase.deviceDao().getInfiniteGlowTemp().blockingFirst();
            originalUserModelObj = mInfiniteGlow.getUserModel();
        } else {
            originalUserModelObj = getOpModel(ledType);
        }
        // The clone gives previews a separate object to change, keeping originalUserModelObj
        // intact for restoring on cancel.
        if (originalUserModelObj != null && ledType != 10 && ledType != 11) {
            opUserModelObj = originalUserModelObj.userModelClone();
        }

        selected_color_notes = (TextView) findViewById(R.id.selected_color_notes);
        if (ledType == 10 || ledType == 11) {
            selected_color_notes.setText("");
        } else {
            selected_color_notes.setText(getNotes(ledType));
        }

        selected_color = (ImageView) findViewById(R.id.selected_color);
        color_wheel = (ImageView) findViewById(R.id.color_wheel);

        bitmapTemp = BitmapFactory.decodeResource(getResources(), R.drawable.color_wheel_big);
        mBitmapRadius = bitmapTemp.getWidth() / 2;
        color_wheel.setOnTouchListener(mTouchListener);
        color_cancel = (Button) findViewById(R.id.color_cancel);
        color_confirm = (Button) findViewById(R.id.color_confirm);
        color_cancel.setOnClickListener(mListener);
        color_confirm.setOnClickListener(mListener);

        // For types 10 and 11 the swatch colour computed here is replaced from mCbySwitch just
        // below.
        int selectedColorIndex = Constant.selectIndex(opUserModelObj);
        // ORing in 0xff000000 sets the alpha byte, so the swatch is opaque whatever the top byte
        // of the JNI value is.
        int color = 0xff000000 | jni.cpGetColorById((byte) selectedColorIndex);
        GradientDrawable sd = (GradientDrawable) selected_color.getDrawable();
        sd.setColor(color);
        if (ledType == 10 || ledType == 11) {
            sd.setColor(mCbySwitch.color.getColor());
        }

        // photo match
        toolbar = findViewById(R.id.toolbar_photo_match);
        fmPhotoMatch = findViewById(R.id.fm_photo_match);
        // The fragment reports an RGB colour. parseRgbColor maps it to a wheel index, and the same
        // message 5 used for touches drives the preview.
        VideoPhotoMatchFragment fragment = new VideoPhotoMatchFragment((red, green, blue) -> {
            selectedIndex = parseRgbColor(red, green, blue);
            mColorhandler.sendEmptyMessage(5);
        });
        // The fragment is attached once here; txt_photo_match and img_back only show or hide its
        // container and toolbar.
        getSupportFragmentManager().beginTransaction().replace(R.id.fm_photo_match, fragment).commit();
        findViewById(R.id.img_back).setOnClickListener(v -> {
            toolbar.setVisibility(View.GONE);
            fmPhotoMatch.setVisibility(View.GONE);
        });
        findViewById(R.id.txt_photo_match).setOnClickListener(v -> {
            toolbar.setVisibility(View.VISIBLE);
            fmPhotoMatch.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Back first closes the photo-match overlay if it is open. Only otherwise does it leave, and
     * for the switch types it first sends and saves the untouched clone so the panel previews are
     * undone.
     */
    @Override
    protected void onUnifiedBackPressed() {
        if (fmPhotoMatch.getVisibility() == View.VISIBLE) {
            toolbar.setVisibility(View.GONE);
            fmPhotoMatch.setVisibility(View.GONE);
        } else {
            if (ledType == 10 || ledType == 11) {
                addCbySwitchBackLightCmd(mOriginCbySwitch, true);
            }
            finish();
        }
    }

    /**
     * Maps a type to the shared in-memory model held by the application. Types 5 and 6 share the
     * pro-series model, and any unlisted type falls back to the types model. The returned object
     * itself is overwritten on confirm.
     */
    private UserModel getOpModel(int ledType) {
        UserModel model;
        switch (ledType) {
            case 0:
                model = application.getOpTypesModelObj();
                break;
            case 1:
                model = application.getOpTopModelObj();
                break;
            case 2:
                model = application.getOpLightbarModelObj();
                break;
            case 3:
                model = application.getOpSeriesModelObj();
                break;
            case 7:
                model = application.getOpUnderGlowModelObj();
                break;
            case 5:
            case 6:
                model = application.getOpProSeriesModelObj();
                break;
            case 9:
                model = application.getOpCustomFitModelObj();
                break;
            case 10:
            case 11:
                model = application.getOpCbySwitchModelObj();
                break;
            default:
                model = application.getOpTypesModelObj();
        }
        return model;
    }

    /**
     * Accepts only points strictly inside the circle centred at (mBitmapRadius, mBitmapRadius).
     * With radius 225, the point (450, 225) lies on the edge and is rejected.
     */
    private boolean isValid(float x, float y) {
        double left = Math.pow(x - mBitmapRadius, 2);
        double right = Math.pow(y - mBitmapRadius, 2);
        if (left + right >= Math.pow(mBitmapRadius, 2))
            return false;
        return true;
    }

    /**
     * Reads the ARGB pixel of the wheel bitmap under a point. Coordinates are clamped into
     * 1..width-1 and 1..height-1 so getPixel never gets an out-of-range position; for a 450-wide
     * bitmap, x = -3 reads column 1 and x = 500 reads column 449.
     */
    protected int getSelectedColor(float x, float y) {
        int x1 = 0, y1 = 0;
        int pixel = 0;
        x1 = (int) x;
        y1 = (int) y;
        if (x1 <= 0)
            x1 = 1;
        if (y1 <= 0)
            y1 = 1;
        if (x1 >= bitmapTemp.getWidth())
            x1 = bitmapTemp.getWidth() - 1;
        if (y1 >= bitmapTemp.getHeight())
            y1 = bitmapTemp.getHeight() - 1;
        pixel = bitmapTemp.getPixel(x1, y1);
		return pixel;
    }

    /**
     * Converts a point inside the wheel to an index. The angle, measured anticlockwise from the
     * positive x axis with y flipped to point up, picks one of twelve 30-degree sectors. The
     * distance from the centre picks one of four rings between the inner circle and the rim.
     * Example with mBitmapRadius 225: point (400, 225) gives angle 0 and distance 175, so
     * degreesLevel is 0 and radiusLevel is (int)((175 - 68) / 39.25) + 1 = 3. getIndex then
     * returns 0 * 4 + 8 - 3 = 5.
     */
    private int getColorIndex(float x, float y) {
        int RGB_COLOR;
        int degreesLevel;
        int radiusLevel;
        float degrees;
        float vectorY = 0.0f;
        float vectorX = 0.0f;
        double vectorLength = 0.0f;
        double Rradius = 0.0f;
        int DivideNum = mBitmapRadius;
        Rradius = Math.sqrt(Math.pow(x - mBitmapRadius, 2)
                + Math.pow(y - mBitmapRadius, 2));
        vectorY = mBitmapRadius - y;
        vectorX = x - mBitmapRadius;
        vectorLength = Math.sqrt((Math.pow(vectorX, 2) + Math.pow(vectorY, 2)));
        // asin alone covers only -90 to 90 degrees, so the branches rebuild the full 0 to 360
        // range. The upper right keeps asin, the lower right adds 360, and the left half uses 180
        // minus asin. At the exact centre the vector length is zero and the angle is NaN, but that
        // point lies inside the inner circle, where the angle is not used.
        if (vectorX > 0.0f && vectorY >= 0.0f) {
            degrees = (float) Math.toDegrees(Math.asin(vectorY / vectorLength));
        } else if (vectorX > 0.0f && vectorY < 0.0f) {
            degrees = (float) Math.toDegrees((Math.asin(vectorY / vectorLength) + Math.PI * 2));
        } else {
            degrees = (float) Math.toDegrees(Math.PI - Math.asin(vectorY / vectorLength));
        }
        // Radius of the inner circle, 68/225 of the wheel radius. The multiplication and division
        // are integer arithmetic, so the result is truncated before it becomes a double.
        double iS = mBitmapRadius * 68 / 225;
        if (Rradius > iS) {
            // The band from iS to the rim is split into four equal rings, numbered 1 to 4 going
            // outwards. Because isValid keeps the distance below the rim, the level cannot exceed
            // 4.
            radiusLevel = (int) ((Rradius - iS) / ((DivideNum - iS) / 4.0)) + 1;
            degreesLevel = (int) (degrees / 30.0f);
            RGB_COLOR = getIndex(degreesLevel, radiusLevel);
            Log.d(TAG, CLASS_NAME + "getColorIndex -> degreesLevel = " + degreesLevel + " radiusLevel = " + radiusLevel + " index =  " + RGB_COLOR);
        } else {
            RGB_COLOR = 48;
        }
        return RGB_COLOR;
    }

    private View.OnClickListener mListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Cancel only has to undo the switch preview here; for the other types, finish()
                // resends the original model.
                case R.id.color_cancel:
                    if (ledType == 10 || ledType == 11) {
                        addCbySwitchBackLightCmd(mOriginCbySwitch, true);
                    }
                    ColorSelectActivity.this.finish();
                    break;
                // Confirm hands the index back to the caller under SELECTED_COLOR_INDEX with
                // result code 7 before saving.
                case R.id.color_confirm:
                    Intent data = new Intent();
                    data.putExtra("SELECTED_COLOR_INDEX", selectedIndex);
                    ColorSelectActivity.this.setResult(7, data);
                    if (ledType == 9) {
                        originalUserModelObj.userModelCopy(opUserModelObj); // save model
                        mCustomFit.setDataFromUserModel(originalUserModelObj);
                        // doFinally finishes the activity once the database write completes or
                        // fails. By then originalUserModelObj already holds the confirmed model,
                        // so finish() resends the confirmed colour.
                        mDatabase.deviceDao().updateUserModel(mCustomFit).subscribeOn(Schedulers.io()).doFinally(ColorSelectActivity.this::finish).subscribe();
                    } else if (ledType == 10 || ledType == 11) {
                        mDatabase.deviceDao().updateCbySwitch(mCbySwitch).subscribeOn(Schedulers.io()).doFinally(ColorSelectActivity.this::finish).subscribe();
                    } else if (ledType == 12) {
                        originalUserModelObj.userModelCopy(opUserModelObj); // save model
                        mInfiniteGlow.setDataFromUserModel(opUserModelObj);
                        mDatabase.deviceDao().updateInfiniteGlow(mInfiniteGlow).subscribeOn(Schedulers.io()).doFinally(ColorSelectActivity.this::finish).subscribe();
                    } else {
                        // For types kept only in the application, copying into the shared model is
                        // the whole save; nothing is written to the database.
                        originalUserModelObj.userModelCopy(opUserModelObj); // save model
                        ColorSelectActivity.this.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Touch
     * and fragment callbacks therefore all reach one place that updates the UI and queues
     * commands.
     */
    private Handler mColorhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    Intent intent = new Intent(BROADCAST_COLOR_CHANGE);
                    intent.putExtra(EXTRA_COLOR, selectedIndex);
                    // setPackage limits the broadcast to receivers in this app.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    int color = jni.cpGetColorById((byte) selectedIndex);
                    GradientDrawable sd = (GradientDrawable) selected_color.getDrawable();
                    sd.setColor(0xff000000 | color);
                    // Non-switch types store the index in the working model and send the whole
                    // model. Switch types set the entity colour and send only the backlight
                    // command, without saving it.
                    if (!(ledType == 10 || ledType == 11)) {
                        Constant.updateColorIndex(opUserModelObj, selectedIndex);
                        addCmd(opUserModelObj, 0);
                    } else {
                        // selectedIndex is used as an LEDColor ordinal, so it must be below the
                        // number of LEDColor constants.
                        mCbySwitch.color = LEDColor.values()[selectedIndex];
                        addCbySwitchBackLightCmd(mCbySwitch, false);
                    }

                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Previews when the finger lifts and during drags; a press alone does nothing. Returning true
     * consumes every event, so the view keeps receiving the move and up events of the gesture.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();

            switch (action) {
                case MotionEvent.ACTION_UP:
                    if (isValid(x, y)) {
                        selectedIndex = getColorIndex(x, y);
                        mColorhandler.sendEmptyMessage(5);
                    }
                    break;
                // The 5-pixel threshold is measured against the previous move event, not against
                // the last position that was sent. The last position is updated even for points
                // outside the wheel.
                case MotionEvent.ACTION_MOVE:
                    if (isValid(x, y)) {
                        float mminX = 0, mminY = 0;
                        mminX = Math.abs(lastX - x);
                        mminY = Math.abs(lastY - y);
                        // ignore moves shorter than 5 px on both axes
                        if (mminX < 5 && mminY < 5) {
                        } else {
                            selectedIndex = getColorIndex(x, y);
                            mColorhandler.sendEmptyMessage(5);
                        }
                    }
                    lastX = x;
                    lastY = y;
                    break;
                default:
                    break;
            }

            return true;
        }
    };

    /**
     * Dispatches by type: 0 builds one command without a device address, 1 builds one per selected
     * LED, and all other types build one per known device. Only the first two pass isClosed on.
     */
    protected void addCmd(final UserModel userModelCmd, int isClosed) {
        if (ledType == 0) {
            addTypesCmd(userModelCmd, isClosed);
        } else if (ledType == 1) {
            addTopCmd(userModelCmd, isClosed);
        } else {
            addCmdByType(userModelCmd, ledType);
        }
    }

    /**
     * Sends nothing when BleServiceConfig reports the service for this type closed. Otherwise the
     * JNI routine writes the model into the command's data buffer, and the command is queued.
     */
    private void addTypesCmd(UserModel userModelCmd, int isClosed) {
        if (BleServiceConfig.isServiceClose(ledType)) {
            return;
        }
        BleCmd mBleCmd = new BleCmd("8D96A001-0003-64C2-0001-9ACC4838521C", "8D96B001-0003-64C2-0001-9ACC4838521C", 0, null);
        jni.csGetTypesSendData(userModelCmd, mBleCmd.data, (byte) isClosed);

        bleCmdList.addCmd(mBleCmd);
    }

    /**
     * Sends one command for each LED entry that is selected, present in BleDeviceList and in the
     * added state. The loop index tells the JNI routine which LED of the model to encode.
     */
    private void addTopCmd(UserModel userModelCmd, int isClosed) {
        if (BleServiceConfig.isServiceClose(ledType)) {
            return;
        }
        BleDeviceList deviceList = BleDeviceList.getInstance();
        BleCmd mBleCmd = null;
        for (int i = 0; i < userModelCmd.led.size(); i++) {
            LedModel lm = userModelCmd.led.get(i);
            if (lm.isSelected != 1) {
                continue;
            }
            BleDevice device = deviceList.getDevice(lm.uuid);
            if (device == null || lm.state != LedModel.LED_STAT_ADDED) {
                continue;
            }
            mBleCmd = new BleCmd("8D96A001-0004-64C2-0001-9ACC4838521C", "8D96B002-0004-64C2-0001-9ACC4838521C", lm.uuid, 0, null);
            jni.csGetTopsSendData(userModelCmd, i, mBleCmd.data, (byte) isClosed);
            bleCmdList.addTopCmd(mBleCmd, lm.uuid);
        }
    }

    /**
     * Offers the model to every device in BleDeviceList, whatever its type; addCmdByMac drops
     * devices that have no added LED in the model.
     */
    protected void addCmdByType(UserModel um, int ledType) {
        if (BleServiceConfig.isServiceClose(ledType)) {
            return;
        }
        int size = deviceList.getSize();
        BleDevice bd = null;
        for (int i = 0; i < size; i++) {
            bd = deviceList.getAllDeviceList().get(i);
            addCmdByMac(um, bd.mac, ledType);
        }
    }

    protected void addCmdByMac(UserModel um, String mac, int ledType) {
        BleCmd mBleCmd = null;
        // getModelFormConfig finds this device's LED in the model. A missing entry, or an LED that
        // is not in the added state, means no command is sent.
        LedModel lm = config.getModelFormConfig(um, mac);
        if (lm == null) {
            return;
        }
        if (lm.state != LedModel.LED_STAT_ADDED) {
            return;
        }

        // The default service and first characteristic come from the BleServiceConfig entry at
        // position ledType. Some branches below replace the whole command.
        mBleCmd = new BleCmd(BleServiceConfig.getServices().get(ledType).getSerUuid(), BleServiceConfig.getServices().get(ledType).getChaUuids().get(0), mac, 0, null);
        if (ledType == 2) {
            mBleCmd.data = PackageCmdData.getLightbarBuff(mBleCmd, lm);
        } else if (ledType == 3) {
            mBleCmd.data = PackageCmdData.getSeriesBuff(mBleCmd, lm);
        } else if (ledType == 7) {
            mBleCmd.data = PackageCmdData.getUnderGlowBuff(mBleCmd, um);
        } else if (ledType == 5 || ledType == 6) {
            // Types 5 and 6 use the 0109 service when the device is listed under it, and the 0106
            // service otherwise.
            if (isFdProSeries(mac)) {
                mBleCmd = new BleCmd("8D96A001-0109-64C2-0001-9ACC4838521C", "8D96B001-0109-64C2-0001-9ACC4838521C", mac, 0, null);
            } else {
                mBleCmd = new BleCmd("8D96A001-0106-64C2-0001-9ACC4838521C", "8D96B001-0106-64C2-0001-9ACC4838521C", mac, 0, null);
            }
            mBleCmd.data = PackageCmdData.getSeriesBuff(mBleCmd, lm);
        } else if (ledType == 9) {
            mBleCmd.data = PackageCmdData.getCustomFitBuff(mBleCmd, um, false);
        } else if (ledType == 12) {
            // Type 12 takes the service UUID from the connected device when there is one, and
            // falls back to a fixed UUID otherwise.
            BleDevice bleDevice = deviceList.getDevice(mac);
            String serUuid = "8D96B001-3331-64C2-0001-9ACC4838521C";
            if (bleDevice != null) {
                serUuid = bleDevice.service.getSerUuid();
            }
            mBleCmd = new BleCmd(serUuid, BleServiceConfig.getServices().get(ledType).getChaUuids().get(0), mac, 0, null);
            mBleCmd.data = PackageCmdData.getInfiniteGlowBuff(mBleCmd, um, false);
        }
        // For a type without a branch above, the command is queued with whatever data its
        // constructor gave it.
        bleCmdList.addTopCmd(mBleCmd, mac);
    }

    /**
     * Sends entity's panel backlight colour to the current switch address. With isSave it also
     * writes entity to the database in the background without waiting; cancel and back use this to
     * store the restored state.
     */
    private void addCbySwitchBackLightCmd(CbySwitch entity, boolean isSave) {
        if (BleServiceConfig.isServiceClose(mCbySwitchSerUuid, null)) {
            return;
        }

        BleCmd mBleCmd = new BleCmd(mCbySwitchSerUuid, "0000FF01-0000-1000-8000-00805F9B34FB", mCurrentAddress, 0, null);
        mBleCmd.data = PackageCmdData.setCbySwitchPanelBackLightBuff(mBleCmd, entity.cloneCbySwitch());
        bleCmdList.addTopCmd(mBleCmd, mCurrentAddress);
        if (isSave) {
            mDatabase.deviceDao().updateCbySwitch(entity).subscribeOn(Schedulers.io()).subscribe();
        }
    }

    /**
     * For every type except the switches, finishing queues originalUserModelObj. After confirm
     * this holds the confirmed colour; after cancel or back it holds the untouched one, which
     * replaces any unconfirmed preview on the device.
     */
    @Override
    public void finish() {
        if (ledType != 10 && ledType != 11) {
            addCmd(originalUserModelObj, 0);
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Announces the stop through BroadcastUtil before the superclass handles it.
     */
    @Override
    protected void onStop() {
        BroadcastUtil.sendActivityOnStop(this);
        super.onStop();
    }

    /**
     * When the activity comes back to the foreground with the photo-match overlay open, a
     * reconnect broadcast is sent within the app.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (fmPhotoMatch.getVisibility() == View.VISIBLE) {
            Intent intent = new Intent(BROADCAST_RECONNECT);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Returns true only when the address matches a device listed under the 0109 service; a null
     * address gives false.
     */
    private static boolean isFdProSeries(String mac) {
        if (mac != null) {
            String serUid = "8D96A001-0109-64C2-0001-9ACC4838521C";
            BleDeviceList dl = BleDeviceList.getInstance();
            List<BleDevice> devices = dl.getDeviceList(serUid);
            for (BleDevice device : devices) {
                if (device.mac.equals(mac)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds an opaque colour from 0 to 255 components and maps it the same way as parseColor.
     */
    public static int parseRgbColor(int red, int green, int blue) {
        int color = Color.argb(255, red, green, blue);
        return parseColor(color);
    }

    /**
     * Maps a colour to a wheel index using only hue and saturation; brightness is ignored. Hue is
     * rounded to the nearest 30-degree sector (0 to 11, with 345 and above wrapping to 0). Each
     * 20% drop in saturation moves one step, and saturation of about 0.2 or less gives 48. Pure
     * red has hue 0 and saturation 1, giving 0. Pure green gives (120 + 15) / 30 = 4, so 16.
     * Half-saturated green gives 16 + 2 = 18.
     */
    public static int parseColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        int dh = (int) ((hsv[0] + 15) / 30) % 12;
        int ds = (int) ((1 - hsv[1]) * 5);
        if (ds >= 4) {
            return 48;
        } else {
            return dh * 4 + ds;
        }
    }

    /**
     * Turns a sector and a ring into an index. Sectors 0 to 10 give 4 * sector + 8 - ring, so
     * sector 0 covers 4 to 7 and sector 10 covers 44 to 47, while sector 11 wraps to 0 to 3. The
     * outer ring 4 gives the lowest index in each group.
     */
    private int getIndex(int degreesLevel, int radiusLevel) {
        if (degreesLevel >= 0 && degreesLevel < 11) {
            return degreesLevel * 4 + 8 - radiusLevel;
        } else {
            return 4 - radiusLevel;
        }
    }

    /**
     * Returns a string resource id for the hint under the swatch. Types without a case, such as 0,
     * 9 and 12, get the hub note.
     */
    private int getNotes(int ledType) {
        int noteId;
        switch (ledType) {
            case 1:
                noteId = R.string.note_dome;
                break;
            case 2:
                noteId = R.string.note_bar;
                break;
            case 3:
            case 7:
                noteId = R.string.note_series;
                break;
            case 5:
            case 6:
                noteId = R.string.note_pro_series;
                break;
            default:
                noteId = R.string.note_hub;
        }
        return noteId;
    }
}
