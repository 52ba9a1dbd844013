/*
 * Drives a Bluetooth panel of switch keys: a grid of keys, per-key modes, a master toggle, panel
 * brightness and colour, low-voltage settings and firmware-update checks. User actions change the
 * in-memory CbySwitch record and then call addCmd or a sibling method, which queues a packed BLE
 * command for the connected address and can also write the record to the database. Device replies
 * arrive as broadcasts in bleReceiver, which decodes the bytes into the same record and saves it.
 * The onCreate database subscription assigns mCbySwitch and the selected key, then calls
 * refreshUi. refreshUi rebuilds the adapter's item list and the controls from that record, so
 * mCbySwitch is the state all paths share.
 */
package com.welnezo.cby_switch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.welnezo.BaseActivity;
import com.welnezo.ColorSelectActivity;
import com.welnezo.R;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.CbySwitchIcon;
import com.welnezo.data.LEDColor;
import com.welnezo.data.LEDType;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CbySwitch;
import com.welnezo.db.entity.CbySwitchKey;
import com.welnezo.db.entity.CbySwitchKey.KeyState;
import com.welnezo.service.BleCmd;
import com.welnezo.service.BleCmdList;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.service.BlueToothService;
import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.FirebaseEvent;
import com.welnezo.tools.PackageCmdData;
import com.welnezo.tools.SharedPreferencesUtil;
import com.welnezo.view.LowVProtectionListener;
import com.welnezo.view.LowVProtectionPopupWindow;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Commands go out only while mCurrentAddress is non-empty, so every sender below is a no-op until
 * the services-discovered broadcast sets it.
 */
public class CbySwitchActivity extends BaseActivity {
    private final String LOG_TAG = getClass().getSimpleName();
    public static final String SER_UUID = "SER_UUID";
    public static final String DEVICE_MAC = "DEVICE_MAC";
    public static final String LED_TYPE = "LED_TYPE";
    private static final String TAG = "Type_S_LED";
    /**
     * The firmware JSON is read from this key or from the _V1 key below; getOTALink picks _V1 when
     * either reported generation is 1.
     */
    private static final String REMOTE_CONFIG_OTA_INFO = "cby_sw02_sw03_OTA_Info";
    private static final String REMOTE_CONFIG_OTA_INFO_V1 = "cby_sw02_sw03_OTA_Info_v1";
    private static final String SWITCH_TIP = "SWITCH_TIP";

    private Button mBtnHome;
    private Group mGroupSpeed;
    private RelativeLayout mRlMaster;
    private TextView mTxtFragmentTitle;
    private View mViewMaster;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BlueToothService mService = null;
    private ImageView mImgEdit;
    private ConstraintLayout mClSetting;
    private ImageView mImgSetting;
    private ConstraintLayout select_color;
    private SeekBar brightness;
    private SeekBar speed;
    private GridLayoutManager mLayoutManager;
    /**
     * The list order is fixed by initView: constant, momentary, flash, strobe, PWM. A button's
     * index in this list is the mode number used in state arithmetic, so reordering it changes
     * which state each button writes.
     */
    private final ArrayList<ConstraintLayout> modeButtons = new ArrayList<>();
    protected LightAdapter mAdapter;
    private Context mContext;
    private FragmentManager mFragmentManager;
    private CbySwitchLightIconFragment mIconFragment;
    private BleCmdList mBleCmdList;
    private BleDeviceList mDeviceList;
    private TypesApplication application;
    private String mCurrentAddress = "";
    private CbySwitch mCbySwitch;
    private AppDatabase mDatabase;
    private Disposable mDisposable;
    private int mLedType;
    private LEDType mCbySwitchType;
    private boolean mShowMomentaryWarning;
    private AlertDialog mTipDialog;
    private TextView mTxtTemp;
    private boolean mDeveloperFunctionEnabled = false;
    private boolean mFirstConnectSaveData = false;
    private ImageView mImgUpdate;
    private ConstraintLayout mClPwm;
    private SeekBar mSeekBarPwm;
    private Group mGroupPwm;
    private boolean mNeedUpdate;
    private int mSwitchGeneration;
    private int mCurrentSwitchVersion;
    private String mSwitchUpdateLink;
    private int mControlGeneration;
    private int mCurrentControlVersion;
    private String mControlUpdateLink;
    private int mNewControlVersion;
    private int mNewSwitchVersion;
    private LowVProtectionPopupWindow lowVoltageProtectionWindow;
    /**
     * Low-voltage values in the order the popup takes them. The voltage broadcast overwrites all
     * six slots, and showLowVProtectionWindow passes them out in this order.
     */
    private final int[] mVoltageInfo = {0, 0x84, 0x7e, 1800, 0x78, 10};
    /**
     * The same list object is handed to LightAdapter, so refreshUi's in-place clear and refill is
     * what the adapter reads before the diff is dispatched.
     */
    protected final ArrayList<LightAdapter.Item> mItems = new ArrayList<>();
    /**
     * Position of the selected key, or -1 for none. Only the onCreate subscription assigns it, so
     * taps that select a key take effect here only after that subscription delivers a record.
     */
    private int mSelectKeyIndex = -1;
    private boolean mIsEdit;
    /**
     * True while a momentary key is held down; refreshUi then skips the full diff so the held
     * key's view is not rebound mid-press.
     */
    private boolean mIsMomentary;
    private String mSerUuid = "";
    private CbySwitchRenameFragment mRenameFragment;
    /**
     * Snapshot taken when an edit fragment opens; onUnifiedBackPressed restores from it unless the
     * fragment reported a save.
     */
    private CbySwitch mOriginCbySwitch;
    private boolean mEditIsSave = false;
    private final boolean mShowPwmFunction = false;
    /**
     * Device names keyed by address, filled on connect and read by the analytics helpers; an
     * address never connected here has no name, and its events are skipped.
     */
    private final Map<String, String> mBleNameMap = new HashMap<>();

    /**
     * SET_FLASH_INTERVAL and SET_LOW_VOLTAGE have their own sender methods; passing either to
     * addCmd reaches its default branch and throws.
     */
    private enum CmdType {
        SET_BACK_LIGHT,
        GET_BACK_LIGHT,
        SET_LED_STATE,
        MASTER_ON,
        MASTER_OFF,
        SET_FLASH_INTERVAL,
        GET_LED_ALL_STATE,
        SET_LOW_VOLTAGE,
        GET_LOW_VOLTAGE,
        GET_SWITCH_VERSION,
        GET_CONTROL_VERSION,
    }

    /**
     * Shows one tile per key and reports touches through Listener. It also runs a per-position
     * Timer that animates the state indicator for flash and strobe modes.
     */
    protected static class LightAdapter extends RecyclerView.Adapter<LightAdapter.ViewHolder> {
        private final ArrayList<Item> mItem;
        private final LayoutInflater mLayoutInflater;
        private final Listener mListener;
        /**
         * One Timer per adapter position; a null value marks a position with no blinking. Guarded
         * by the synchronized methods below.
         */
        private final HashMap<Integer, Timer> mTimerHashMap;
        /**
         * Strobe step counter per position, read and written only from that position's Timer
         * thread.
         */
        private final HashMap<Integer, Integer> mCounter;
        private final ExecutorService mExecutorService;

        public LightAdapter(Context context, ArrayList<Item> item, Listener listener) {
            mItem = item;
            mLayoutInflater = LayoutInflater.from(context);
            mListener = listener;
            mTimerHashMap = new HashMap<>();
            mCounter = new HashMap<>();
            // Each bind submits setStateBlink here. Because setStateBlink is synchronized, the
            // pool threads run it one at a time, off the main thread.
            mExecutorService = Executors.newFixedThreadPool(8);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(mLayoutInflater.inflate(R.layout.item_switch_light, parent, false));
        }

        /**
         * Binds an item and installs a touch listener that consumes every event. Non-momentary
         * keys act on ACTION_DOWN. Momentary keys send a push on DOWN and a release on UP or
         * CANCEL, and their colours are set here directly so the press shows before any rebind.
         */
        @SuppressLint({"ClickableViewAccessibility", "UseCompatLoadingForColorStateLists"})
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            Item item = mItem.get(position);
            // Two KeyState indexes share each mode, so halving gives the mode: 0 constant, 1
            // momentary, 2 flash, 3 strobe. Indexes from PWM_0 upward give 4 or more. For example,
            // index 5 gives mode 2, flash.
            int stateIndex = item.state.index() / 2;
            int color = item.backColor.getColor();
            int backgroundColor = mLayoutInflater.getContext().getResources().getColor(R.color.background);
            int upStateColor = mLayoutInflater.getContext().getResources().getColor(R.color.cby_switch_red);
            holder.vItem.setOnTouchListener((v, event) -> {
                // Stops both ancestor levels from intercepting the gesture, so a held momentary
                // key still receives its UP or CANCEL and can send the release.
                v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // CANCEL is handled like UP so a momentary key is never left pushed when
                        // the gesture is taken away.
                        if (stateIndex == 1) {
                            mListener.onMomentaryItemClick(item, position, false);
                            holder.imgState.setColorFilter(backgroundColor);
                            ViewCompat.setBackgroundTintList(holder.txtName, ColorStateList.valueOf(backgroundColor));
                        }
                        // Calling performClick keeps the click path intact, since the listener
                        // returns true and would otherwise swallow it.
                        v.performClick();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if (stateIndex != 1) {
                            mListener.onLightClick(item, position);
                        } else {
                            mListener.onMomentaryItemClick(item, position, true);
                            // In edit mode the push is still reported, but the tile is not
                            // recoloured as pressed.
                            if (!item.isEdit) {
                                holder.imgState.setColorFilter(upStateColor);
                                ViewCompat.setBackgroundTintList(holder.txtName, ColorStateList.valueOf(color));
                                holder.vItem.setSelected(true);
                            }
                        }
                        break;
                }
                return true;
            });
            holder.vItem.setSelected(item.isSelect);
            holder.txtName.setText(item.name);
            // An empty mac means no connected device. The icon and name are then hidden and
            // everything is drawn in the background colour.
            boolean hasMac = !item.mac.isEmpty();
            // Photo icons are Base64 image bytes held in iconUri. The ImageView tag records which
            // string is currently shown, so an unchanged icon is not decoded again on every bind.
            if (item.icon.isPhoto()) {
                // The old bitmap is recycled only when a different photo replaces it. This frees
                // the decoded image without touching the one still shown.
                if (holder.imgIcon.getTag() != null && !holder.imgIcon.getTag().equals(item.iconUri)) {
                    recycleBitmap(holder.imgIcon);
                }
                if (holder.imgIcon.getTag() == null || !holder.imgIcon.getTag().equals(item.iconUri)) {
                    byte[] output = Base64.decode(item.iconUri, Base64.NO_WRAP);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(output, 0, output.length);
                    holder.imgIcon.setImageBitmap(bitmap);
                    holder.imgIcon.setTag(item.iconUri);
                    holder.imgIcon.clearColorFilter();
                }
            } else {
                // A tag left by an earlier photo means this view still holds a decoded bitmap from
                // a recycled holder. That bitmap is freed before a resource icon replaces it.
                if (holder.imgIcon.getTag() != null) {
                    recycleBitmap(holder.imgIcon);
                }
                holder.imgIcon.setImageResource(item.icon.isNull() ? R.color.transparent : item.icon.getIconId());
                holder.imgIcon.setTag(null);
                holder.imgIcon.setColorFilter(color);
            }
            holder.imgIcon.setVisibility(hasMac ? View.VISIBLE : View.GONE);
            holder.txtName.setVisibility(hasMac ? View.VISIBLE : View.GONE);
            holder.txtName.setTextColor(hasMac ? color : backgroundColor);
            // The name's background and the indicator use the key colour only when the key is on,
            // the master is on and a device is connected.
            ViewCompat.setBackgroundTintList(holder.txtName, ColorStateList.valueOf(item.isOn && hasMac ? color : backgroundColor));
            holder.imgState.setColorFilter(item.isOn && hasMac ? upStateColor : backgroundColor);
            // The tag stores the indicator's current colour; the blink tasks read it to decide the
            // next toggle.
            holder.imgState.setTag(item.isOn && hasMac ? upStateColor : backgroundColor);
            // Blinking is set up off the main thread. The timer tasks post their colour changes
            // back through view.post.
            mExecutorService.submit(() -> setStateBlink(stateIndex, position, item.isOn && hasMac, holder.imgState, item.keyFlashSpeed));
        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }

        /**
         * Cancels every timer and shuts down the pool. setStateBlink calls that are still queued
         * or arrive later see the shutdown and return without starting new timers.
         */
        private synchronized void release() {
            for (Timer timer : mTimerHashMap.values()) {
                if (timer != null) {
                    timer.cancel();
                }
            }
            mTimerHashMap.clear();
            mExecutorService.shutdownNow();
        }

        /**
         * Recycles the bitmap behind the view's current drawable, if it is a BitmapDrawable.
         * Callers use it only before replacing that drawable.
         */
        private void recycleBitmap(ImageView iv) {
            Bitmap oldBitmap = null;
            if (iv.getDrawable() instanceof BitmapDrawable) {
                oldBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            }
            if (oldBitmap != null) {
                oldBitmap.recycle();
            }
        }

        /**
         * Replaces the timer for a position. Flash mode toggles the indicator at a fixed period.
         * Strobe mode bursts and then pauses. Any other mode, or an off or disconnected key, just
         * stores null so no animation runs.
         */
        @SuppressWarnings("BusyWait")
        private synchronized void setStateBlink(int stateIndex, int position, boolean isOnAndConnect, ImageView view, int keyFlashSpeed) {
            if (mExecutorService.isShutdown()) {
                return;
            }
            int backgroundColor = mLayoutInflater.getContext().getResources().getColor(R.color.background);
            int upStateColor = mLayoutInflater.getContext().getResources().getColor(R.color.cby_switch_red);
            // The previous timer for this position is cancelled first, so a rebind never leaves
            // two timers toggling the same view.
            if (mTimerHashMap.containsKey(position) && mTimerHashMap.get(position) != null) {
                Objects.requireNonNull(mTimerHashMap.get(position)).cancel();
                Objects.requireNonNull(mTimerHashMap.get(position)).purge();
            }
            // The flash period is (20 - keyFlashSpeed) * 100 ms; for example, speed 15 gives 500
            // ms. keyFlashSpeed must be below 20, since Timer rejects a period of zero or less.
            if (stateIndex == 2 && isOnAndConnect) {
                mTimerHashMap.put(position, new Timer());
                Objects.requireNonNull(mTimerHashMap.get(position), "timer is null").scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        view.post(() -> {
                            // Each tick flips between the red up-colour and the background colour
                            // and records the choice in the tag for the next tick.
                            int next = view.getTag().equals(upStateColor) ? backgroundColor : upStateColor;
                            view.setColorFilter(next);
                            view.setTag(next);
                        });
                    }
                }, 0, (20 - keyFlashSpeed) * 100L);
            } else if (stateIndex == 3 && isOnAndConnect) {
                // Strobe ticks every 100 ms. Counter values 0 to 4 each toggle the indicator, so
                // it makes five quick flips. Values 5 to 11 hold it at the background colour, and
                // at 11 the increment to 12 resets it to 0. One cycle is 12 ticks, or 1.2 s.
                mCounter.put(position, 0);
                mTimerHashMap.put(position, new Timer());
                Objects.requireNonNull(mTimerHashMap.get(position), "timer is null").scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        int count = Objects.requireNonNull(mCounter.get(position), "counter is null");
                        if (count < 5) {
                            mCounter.put(position, ++count);
                            view.post(() -> {
                                int next = view.getTag().equals(upStateColor) ? backgroundColor : upStateColor;
                                view.setColorFilter(next);
                                view.setTag(next);
                            });
                        } else {
                            // During the pause a view left on the up-colour by the odd number of
                            // flips is forced back to the background colour.
                            ++count;
                            mCounter.put(position, count < 12 ? count : 0);
                            view.post(() -> {
                                if (view.getTag().equals(upStateColor)) {
                                    view.setColorFilter(backgroundColor);
                                    view.setTag(backgroundColor);
                                }
                            });
                        }
                    }
                }, 0, 100);
            } else {
                // A null entry means no animation for this position; the containsKey and null
                // check above skip cancelling it next time.
                mTimerHashMap.put(position, null);
            }
        }

        /**
         * Callbacks from tile touches. onMomentaryItemClick gets isPush true on press and false on
         * release.
         */
        public interface Listener {
            void onLightClick(Item item, int position);

            void onMomentaryItemClick(Item item, int position, boolean isPush);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtName;
            ImageView imgState;
            View vItem;
            ImageView imgIcon;

            ViewHolder(View itemView) {
                super(itemView);
                txtName = itemView.findViewById(R.id.txt_name);
                imgState = itemView.findViewById(R.id.img_state);
                vItem = itemView.findViewById(R.id.v_item);
                imgIcon = itemView.findViewById(R.id.img_icon);
            }
        }

        /**
         * A display snapshot of one key, copied from CbySwitchKey so DiffCallback can compare the
         * old and new lists field by field.
         */
        public static class Item {
            public String name;
            public KeyState state;
            public CbySwitchIcon icon;
            public boolean isSelect;
            public String iconUri;
            public String mac;
            public LEDColor backColor;
            public int keyFlashSpeed;
            public boolean isOn;
            public boolean isEdit;

            public Item(CbySwitchKey key, String mac, LEDColor color, boolean isSwitchOn, boolean isEdit) {
                Objects.requireNonNull(key, "key is null");
                this.name = key.keyName;
                this.state = key.keyState;
                this.icon = key.keyIcon;
                this.isSelect = key.keySelected;
                this.iconUri = key.keyIconUri;
                this.mac = mac;
                this.backColor = color;
                this.keyFlashSpeed = key.keyFlashSpeed;
                // A tile shows as on only when the master switch and the key are both on.
                this.isOn = isSwitchOn && key.isKeyOn();
                this.isEdit = isEdit;
            }
        }
    }

    /**
     * Binds to the local Bluetooth service. If it cannot initialise, the activity finishes.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BlueToothService.LocalBinder) rawBinder).getService();
            if (!mService.initialize()) {
                Log.e(LOG_TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    /**
     * Turns tile touches into state changes on mCbySwitch and a SET_LED_STATE command. That
     * command also saves the record, because saveLocal is true.
     */
    private final LightAdapter.Listener mLightListener = new LightAdapter.Listener() {
        @Override
        public void onLightClick(LightAdapter.Item item, int position) {
            // States below PWM_0 alternate off and on, with even indexes off and odd on, so
            // stepping by one toggles a key within its mode. States from PWM_0 up are handled
            // through getPwmStatus and the stored PWM value.
            int pwmStateIndex = KeyState.PWM_0.index();
            // A tap while the master is off turns the master on first. Keys reporting on are moved
            // one state down, or set to the PWM state for their stored value.
            if (!mCbySwitch.isOn) {
                mCbySwitch.isOn = true;
                for (int i = 0; i < mCbySwitch.keyCount; i++) {
                    if (mCbySwitch.keyList.get(i).isKeyOn()) {
                        int index = mCbySwitch.keyList.get(i).keyState.index();
                        if (index < pwmStateIndex) {
                            mCbySwitch.keyList.get(i).keyState = KeyState.values()[index - 1];
                        } else {
                            mCbySwitch.keyList.get(i).keyState = CbySwitchKey.getPwmStatus(mCbySwitch.keyList.get(i).keyPwmValue);
                        }
                    }
                }
            }
            int index = mCbySwitch.keyList.get(position).keyState.index();
            // Tapping a different key selects it and clears the old selection. If the key is off
            // and not being edited, it is also switched on; for example, index 4 becomes 5.
            if (mSelectKeyIndex != position) {
                mCbySwitch.keyList.get(position).keySelected = true;
                if (mSelectKeyIndex != -1) {
                    mCbySwitch.keyList.get(mSelectKeyIndex).keySelected = false;
                }
                if (!mCbySwitch.keyList.get(position).isKeyOn() && !mIsEdit) {
                    mCbySwitch.keyList.get(position).keyState = index < pwmStateIndex ? KeyState.values()[index + 1] :
                            CbySwitchKey.getPwmStatus(mCbySwitch.keyList.get(position).keyPwmValue);
                }
            } else if (!mIsEdit) {
                // Tapping the already selected key toggles it outside edit mode. A PWM key that is
                // on drops to PWM_0 rather than to a neighbouring index.
                if (mCbySwitch.keyList.get(position).isKeyOn()) {
                    if (index < pwmStateIndex) {
                        mCbySwitch.keyList.get(position).keyState = KeyState.values()[index - 1];
                    } else {
                        mCbySwitch.keyList.get(position).keyState = KeyState.PWM_0;
                    }
                } else {
                    mCbySwitch.keyList.get(position).keyState = index < pwmStateIndex ? KeyState.values()[index + 1] :
                            CbySwitchKey.getPwmStatus(mCbySwitch.keyList.get(position).keyPwmValue);
                }
            }
            // In edit mode the selected key's name is taken from the displayed item, so a name
            // changed on the item is saved with the command.
            if (mIsEdit && mSelectKeyIndex != -1) {
                if (!mCbySwitch.keyList.get(mSelectKeyIndex).keyName.equals(mItems.get(mSelectKeyIndex).name)) {
                    mCbySwitch.keyList.get(mSelectKeyIndex).keyName = mItems.get(mSelectKeyIndex).name;
                }
            }
            // A normal tap ends any momentary hold, so refreshUi goes back to running the full
            // diff.
            mIsMomentary = false;
            addCmd(CmdType.SET_LED_STATE, true);
        }

        // Momentary press and release. Outside edit mode the key state is set to MOMENTARY_ON or
        // MOMENTARY_OFF, and mIsMomentary follows the press so refreshUi does not rebind during
        // the hold.
        @Override
        public void onMomentaryItemClick(LightAdapter.Item item, int position, boolean isPush) {
            // Same master-on preparation as onLightClick, so a press while the master is off wakes
            // the switch before the momentary state is sent.
            if (!mCbySwitch.isOn) {
                mCbySwitch.isOn = true;
                for (int i = 0; i < mCbySwitch.keyCount; i++) {
                    if (mCbySwitch.keyList.get(i).isKeyOn()) {
                        int index = mCbySwitch.keyList.get(i).keyState.index();
                        if (index < KeyState.PWM_0.index()) {
                            mCbySwitch.keyList.get(i).keyState = KeyState.values()[index - 1];
                        } else {
                            mCbySwitch.keyList.get(i).keyState = CbySwitchKey.getPwmStatus(mCbySwitch.keyList.get(i).keyPwmValue);
                        }
                    }
                }
            }
            if (mSelectKeyIndex != position) {
                mCbySwitch.keyList.get(position).keySelected = true;
                if (mSelectKeyIndex != -1) {
                    mCbySwitch.keyList.get(mSelectKeyIndex).keySelected = false;
                }
            }
            if (!mIsEdit && mCbySwitch.isOn) {
                mCbySwitch.keyList.get(position).keyState = isPush ? KeyState.MOMENTARY_ON : KeyState.MOMENTARY_OFF;
                mIsMomentary = isPush;
            }
            addCmd(CmdType.SET_LED_STATE, true);
        }
    };

    /**
     * Master toggle. Selecting it needs Bluetooth on: if the adapter's enable call reports
     * failure, the view is deselected again and nothing is sent.
     */
    private final View.OnClickListener masterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
            if (v.isSelected()) {
                if (!mBluetoothAdapter.enable()) {
                    mViewMaster.setSelected(false);
                } else {
                    openCbySwitch();
                }
            } else {
                closeAllLight();
            }
        }
    };

    /**
     * Shared handler for the colour, edit and setting views. The setting view shows the full
     * settings dialog only after developer mode is unlocked; before that it opens the firmware
     * dialog directly.
     */
    private final View.OnClickListener mListener = v -> {
        if (v.getId() == R.id.select_color) {
            Intent intent = new Intent(mContext, ColorSelectActivity.class);
            intent.putExtra("LEDTYPE", mLedType);
            intent.putExtra(SER_UUID, mSerUuid);
            intent.putExtra(DEVICE_MAC, mCurrentAddress);
            // Request code 5 is matched in onActivityResult, where result code 7 reloads the
            // record.
            startActivityForResult(intent, 5);
        } else if (v.getId() == R.id.img_edit) {
            showEditDialog();
        } else if (v.getId() == R.id.img_setting) {
            if (mDeveloperFunctionEnabled) {
                showSettingDialog();
            } else {
                showFwDialog();
            }
        }
    };

    /**
     * Changes the selected key's mode while keeping its on/off bit, then saves and sends it.
     * Nothing happens when no key is selected.
     */
    private final View.OnClickListener mModeButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSelectKeyIndex == -1) {
                return;
            }
            // The button's index in modeButtons is its mode number; 4 is the PWM button.
            int btnIndex = modeButtons.indexOf((ConstraintLayout) v);
            int index = mCbySwitch.keyList.get(mSelectKeyIndex).keyState.index();
            int pwmValue = KeyState.PWM_0.index();
            setModeButtonsBackground(modeButtons, btnIndex, btnIndex == 4);
            // For modes 0 to 3 the new index is btnIndex * 2 plus the on bit. For example, a key
            // in flash-on (index 5) switched to strobe (button 3) becomes 3 * 2 + 5 % 2 = 7. A key
            // currently in PWM counts as off at exactly PWM_0 and as on above it.
            if (btnIndex < 4) {
                if (index == pwmValue) {
                    pwmValue = btnIndex * 2;
                } else if (index > pwmValue) {
                    pwmValue = btnIndex * 2 + 1;
                } else {
                    pwmValue = btnIndex * 2 + index % 2;
                }
            } else {
                // For the PWM button a key that is on takes the PWM state matching its stored
                // value; a key that is off stays at PWM_0.
                if (mCbySwitch.keyList.get(mSelectKeyIndex).isKeyOn()) {
                    pwmValue = CbySwitchKey.getPwmStatus(mCbySwitch.keyList.get(mSelectKeyIndex).keyPwmValue).index();
                }
            }
            mCbySwitch.keyList.get(mSelectKeyIndex).keyState = KeyState.values()[pwmValue];
            // The momentary button always leaves the key released (MOMENTARY_OFF), whatever the
            // arithmetic above gave. It also shows the warning unless the user opted out.
            if (btnIndex == 1) {
                mCbySwitch.keyList.get(mSelectKeyIndex).keyState = KeyState.MOMENTARY_OFF;
                if (mShowMomentaryWarning) {
                    showTipDialog();
                }
            }
            saveCbySwitch(mCbySwitch);
            addCmd(CmdType.SET_LED_STATE, true);
        }
    };

    /**
     * Decodes device broadcasts. The address comes from GATT_ADDR, or else DEVICE_ADDRESS. Each
     * branch reads fixed byte offsets from CHARACTERISTIC_DATA into mCbySwitch or a field.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String gattAddress = intent.getStringExtra("GATT_ADDR");
            if (gattAddress == null) {
                gattAddress = intent.getStringExtra("DEVICE_ADDRESS");
            }
            if (action == null) {
                return;
            }
            if (action.equals("com.cloudlink.bleled.BLUETOOTH_CHANGED")) {
                mViewMaster.setSelected(mBluetoothAdapter.isEnabled());
            }
            // Once services are discovered, this address becomes the connected device. Three
            // queries follow: versions, key states and backlight.
            if (action.equals("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED")) {
                Log.e("testconnectled4", "第四种灯密码校验发送命令的设备地址 :" + gattAddress);
                showTempConnectDevice(gattAddress);
                // The name is recorded before saveStatusWithFirstTime, which reads it from this
                // map.
                mBleNameMap.put(gattAddress, mDeviceList.getDevice(gattAddress).name);
                saveStatusWithFirstTime(gattAddress);
                // A new address is stored on the record and registered with the application. The
                // flag passed to saveVendorDevice marks the 8-key variant, which is type 10.
                if (gattAddress != null && !gattAddress.equals(mCbySwitch.address)) {
                    mCbySwitch.address = gattAddress;
                    application.saveVendorDevice(gattAddress, false, mLedType == 10);
                }
                mCurrentAddress = gattAddress;
                // Reset so the first of the state or backlight replies after this connect only
                // updates memory; the replies after it save the record.
                mFirstConnectSaveData = false;
                addCmd(CmdType.GET_SWITCH_VERSION, false);
                addCmd(CmdType.GET_LED_ALL_STATE, false);
                addCmd(CmdType.GET_BACK_LIGHT, false);
            }
            // Only a disconnect of the current device clears the connection. The UI then redraws
            // as disconnected, with hidden icons and background colours.
            if (action.equals("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED") && gattAddress != null) {
                if (gattAddress.equals(mCurrentAddress)) {
                    mCurrentAddress = "";
                    mFirstConnectSaveData = false;
                    refreshUi();
                    checkNeedUpdate();
                    showTempConnectDevice(null);
                }
            }
            if (action.equals("ACTION_CBY_SWITCH_BACK_LIGHT_CHANGE")) {
                byte[] data = intent.getByteArrayExtra("CHARACTERISTIC_DATA");
                // Byte 10 must be one of the ten values known to getProgressFromCmdBrightness, or
                // that method throws. Bytes 14 to 16 give the panel colour.
                mCbySwitch.brightness = getProgressFromCmdBrightness(data[10] & 0xFF);
                mCbySwitch.color = LEDColor.parseRgbColor(data[14] & 0xFF, data[15] & 0xFF, data[16] & 0xFF);
                // The first backlight or all-state reply after a connect flips this flag without
                // saving; any later reply saves.
                if (mFirstConnectSaveData) {
                    saveCbySwitch(mCbySwitch);
                } else {
                    mFirstConnectSaveData = true;
                }
            }
            if (action.equals("ACTION_CBY_SWITCH_KEY_STATE_CHANGE")) {
                byte[] data = intent.getByteArrayExtra("CHARACTERISTIC_DATA");
                for (int i = 0; i < mCbySwitch.keyCount; i++) {
                    // Key states are packed two per byte from byte 4, even keys in the high nibble
                    // and odd keys in the low nibble. For example, key 3 reads the low nibble of
                    // byte 5.
                    boolean isHigh = i % 2 == 0;
                    byte state = isHigh ? (byte) (data[4 + i / 2] >> 4) : data[4 + i / 2];
                    // The shift works on a sign-extended byte, so masking to four bits is needed
                    // to get a 0 to 15 state index.
                    state &= 0x0f;
                    mCbySwitch.keyList.get(i).keyState = KeyState.values()[state];
                }
                saveCbySwitch(mCbySwitch);
            }
            if (action.equals("ACTION_CBY_SWITCH_FLASH_INTERVAL_CHANGE")) {
                byte[] data = intent.getByteArrayExtra("CHARACTERISTIC_DATA");
                for (int i = 0; i < mCbySwitch.keyCount; i++) {
                    // The device sends an inverted value; 20 minus it gives the speed scale used
                    // by the seek bar and the blink period.
                    mCbySwitch.keyList.get(i).keyFlashSpeed = (20 - data[i + 4]);
                }
                saveCbySwitch(mCbySwitch);
            }
            if (action.equals("ACTION_CBY_SWITCH_KEY_ALL_STATE_CHANGE")) {
                byte[] data = intent.getByteArrayExtra("CHARACTERISTIC_DATA");
                // Byte 4 is the master flag. Key nibbles start at byte 5, and per-key flash values
                // start at byte 12.
                mCbySwitch.isOn = data[4] != 0;
                for (int i = 0; i < mCbySwitch.keyCount; i++) {
                    boolean isHigh = i % 2 == 0;
                    byte state = isHigh ? (byte) (data[5 + i / 2] >> 4) : data[5 + i / 2];
                    state &= 0x0f;
                    // An odd state is applied only while the master is on. With the master off, a
                    // key's stored state is kept when the device reports an odd state for it.
                    if (state % 2 != 1 || mCbySwitch.isOn) {
                        mCbySwitch.keyList.get(i).keyState = KeyState.values()[state];
                    }
                    mCbySwitch.keyList.get(i).keyFlashSpeed = 20 - data[i + 12];
                }
                if (mFirstConnectSaveData) {
                    saveCbySwitch(mCbySwitch);
                } else {
                    mFirstConnectSaveData = true;
                }
            }
            if (action.equals("ACTION_CBY_SWITCH_VOLTAGE_CHANGE")) {
                byte[] data = intent.getByteArrayExtra("CHARACTERISTIC_DATA");
                mVoltageInfo[0] = data[12] & 0xFF;
                mVoltageInfo[1] = data[4] & 0xFF;
                mVoltageInfo[2] = data[5] & 0xFF;
                // Slots 3 and 5 are 16-bit values stored low byte first; for example, bytes 0x08,
                // 0x07 give 0x0708.
                mVoltageInfo[3] = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
                mVoltageInfo[4] = data[8] & 0xFF;
                mVoltageInfo[5] = (data[9] & 0xFF) | ((data[10] & 0xFF) << 8);
                // An open low-voltage window is refreshed in place so it shows the values just
                // read.
                if (lowVoltageProtectionWindow != null && lowVoltageProtectionWindow.isShowing()) {
                    lowVoltageProtectionWindow.refresh(CbySwitchActivity.this, mVoltageInfo[0], mVoltageInfo[1], mVoltageInfo[2], mVoltageInfo[3], mVoltageInfo[4], mVoltageInfo[5]);
                }
            }
            // Version replies come one at a time: the id in byte 6 says which part replied. A
            // switch reply (1) triggers the control query, and a control reply (2) starts the
            // firmware lookup, so the update check runs only after both are known.
            if (action.equals("ACTION_CBY_SWITCH_GET_VERSION")) {
                byte[] data = intent.getByteArrayExtra("CHARACTERISTIC_DATA");
                byte deviceId = data[6];
                if (deviceId == 0x01) {
                    // Going through String.valueOf and parseInt leaves the signed byte value
                    // unchanged, so for example a raw 0x05 becomes 5.
                    mSwitchGeneration = Integer.parseInt(String.valueOf(data[5]));
                    mCurrentSwitchVersion = Integer.parseInt(String.valueOf(data[4]));
                    addCmd(CmdType.GET_CONTROL_VERSION, false);
                } else if (deviceId == 0x02) {
                    mControlGeneration = Integer.parseInt(String.valueOf(data[5]));
                    mCurrentControlVersion = Integer.parseInt(String.valueOf(data[4]));
                    getOTALink();
                }
            }
        }
    };

    /**
     * Sets up the UI and picks the variant from LED_TYPE, defaulting to 10. It makes sure a stored
     * record exists, then subscribes to it; the subscription assigns mCbySwitch and calls
     * refreshUi.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Binding is asynchronous, so mService stays null until onServiceConnected runs.
        initService();
        setContentView(R.layout.activity_cby_switch);
        addBroadCastReceiver();
        Toolbar myToolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(myToolbar);
        mBtnHome = myToolbar.findViewById(R.id.home_button);
        mBtnHome.setOnClickListener(event -> onUnifiedBackPressed());
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        application = ((TypesApplication) this.getApplication());
        mFragmentManager = getSupportFragmentManager();
        mIconFragment = new CbySwitchLightIconFragment();
        mRenameFragment = new CbySwitchRenameFragment();
        mDeviceList = BleDeviceList.getInstance();
        mBleCmdList = BleCmdList.getInstance();
        mLedType = getIntent().getIntExtra(LED_TYPE, 10);
        BleServiceConfig.openService(mLedType);
        // Type 10 is the 8-key panel; every other value is treated as the 6-key panel, each with
        // its own service UUID.
        if (mLedType == 10) {
            mSerUuid = "8D96B001-2221-64C2-0001-9ACC4838521C";
            mCbySwitchType = LEDType.TYPE_CBY_SWITCH_8;
        } else {
            mSerUuid = "8D96B001-2222-64C2-0001-9ACC4838521C";
            mCbySwitchType = LEDType.TYPE_CBY_SWITCH_6;
        }
        // The warning preference is stored per panel type and defaults to showing.
        mShowMomentaryWarning = SharedPreferencesUtil.getBoolean(getApplicationContext(), SWITCH_TIP + mCbySwitchType.name(), true);
        initView();
        // 开启开发者功能
        @SuppressLint("HandlerLeak")
        Handler handler = new Handler(Looper.getMainLooper()) {
            // Message 0 is sent only by a 10-second press on the title image; it unlocks the
            // developer settings for this activity instance.
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == 0) {
                    if (!isDestroyed()) {
                        mDeveloperFunctionEnabled = true;
                        showDeveloperHintWindow();
                    }
                }
            }
        };
        findViewById(R.id.img_nav_title).setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Holding for 10000 ms delivers message 0; releasing or cancelling earlier
                    // removes it, so a short tap does nothing.
                    handler.sendEmptyMessageDelayed(0, 10000);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    handler.removeMessages(0);
                    break;
            }
            return true;
        });
        // When the app goes to the background, every device is disconnected and the key statuses
        // are logged.
        BroadcastUtil.registerToBackground(this, () -> {
            mDeviceList.disconnectAll();
            saveStatus(FirebaseEvent.SaveType.TO_BACKGROUND);
        });
        mDatabase = AppDatabase.getInstance(this);
        // blockingFirst runs this query on the main thread. A default record is inserted when none
        // exists for this type, so the subscription below has something to deliver.
        if (mDatabase.deviceDao().getCbySwitchList(mCbySwitchType).blockingFirst().isEmpty()) {
            mDatabase.deviceDao().insertCbySwitch(new CbySwitch(mCbySwitchType, "AA:BB:CC:DD:EE", "SWITCH"))
                    .subscribeOn(Schedulers.io()).subscribe();
        }
        mDisposable = AppDatabase.getInstance(this).deviceDao().getCbySwitch(mCbySwitchType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cbySwitch -> {
                    for (CbySwitchKey key : cbySwitch.keyList) {
                        // A stored PWM value of 0 is replaced by 100 in memory, which keeps the
                        // PWM seek bar mapping (value / 20 - 1) at or above zero.
                        key.keyPwmValue = key.keyPwmValue == 0 ? 100 : key.keyPwmValue;
                    }
                    mCbySwitch = cbySwitch;
                    mSelectKeyIndex = cbySwitch.getKeySelect();
                    refreshUi();
                });
    }

    /**
     * Redraws everything from mCbySwitch: the seek bars (unless being dragged), the grid width,
     * the item list, the mode buttons and the toolbar icons. It needs mCbySwitch set, so it is
     * only reached after the first database emission.
     */
    @SuppressLint("SetTextI18n")
    // 刷新页面UI
    private void refreshUi() {
        // Controls under the user's finger are left alone so a drag is not reset. A master that is
        // off shows zero brightness.
        if (!brightness.isPressed()) {
            brightness.setProgress(mCbySwitch.isOn ? mCbySwitch.brightness : 0);
        }
        if (!speed.isPressed()) {
            if (mSelectKeyIndex != -1) {
                speed.setProgress(mCbySwitch.keyList.get(mSelectKeyIndex).keyFlashSpeed);
            }
        }
        // Six keys fit a 3-column grid (two rows); any other count uses 4 columns.
        if (mCbySwitch.keyCount == 6) {
            mLayoutManager.setSpanCount(3);
        } else {
            mLayoutManager.setSpanCount(4);
        }
        int modeIndex = -1;
        int deviationValue = KeyState.PWM_0.index();
        // The old items are copied before clearing mItems, because the adapter holds mItems itself
        // and the diff needs both versions.
        ArrayList<LightAdapter.Item> oldItems = new ArrayList<>(mItems);
        mItems.clear();
        List<CbySwitchKey> switchKeyList = mCbySwitch.keyList;
        for (int i = 0; i < mCbySwitch.keyCount; i++) {
            CbySwitchKey key = switchKeyList.get(i);
            mItems.add(new LightAdapter.Item(key, mCurrentAddress, mCbySwitch.color,
                    mCbySwitch.isOn, mIsEdit));
        }
        if (mSelectKeyIndex != -1) {
            modeIndex = mCbySwitch.keyList.get(mSelectKeyIndex).keyState.index() / 2;
            deviationValue = KeyState.PWM_0.index();
        }
        setModeButtonsBackground(modeButtons, modeIndex, false);
        mGroupSpeed.setVisibility(modeIndex == 2 ? View.VISIBLE : View.GONE);
        // The PWM controls are visible only when a key after the second is selected and
        // mShowPwmFunction is set.
        mClPwm.setVisibility(mSelectKeyIndex > 1 && mShowPwmFunction ? View.VISIBLE : View.GONE);
        mGroupPwm.setVisibility(mSelectKeyIndex > 1 && mShowPwmFunction ? View.VISIBLE : View.GONE);

        if (!mSeekBarPwm.isPressed() && mShowPwmFunction) {
            if (mSelectKeyIndex != -1) {
                // The inverse of the PWM seek bar mapping: a value of 100 shows as progress 100 /
                // 20 - 1 = 4.
                mSeekBarPwm.setProgress(mCbySwitch.keyList.get(mSelectKeyIndex).keyPwmValue / 20 - 1);
            }
        }
        // DiffCallback matches by position, so key changes arrive as item changes. While a
        // momentary key is held, only stale selection highlights are cleared, and the held tile
        // keeps the colours its touch listener set.
        if (!mIsMomentary) {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(oldItems, mItems), true);
            result.dispatchUpdatesTo(mAdapter);
        } else {
            for (int i = 0; i < oldItems.size(); i++) {
                if (oldItems.get(i).isSelect && i != mSelectKeyIndex) {
                    oldItems.get(i).isSelect = false;
                    mAdapter.notifyItemChanged(i);
                }
            }
        }
        // The edit, setting and update icons need a connected device and no edit in progress. The
        // update icon also needs mNeedUpdate.
        mImgEdit.setVisibility(!mCurrentAddress.isEmpty() && !mIsEdit ? View.VISIBLE : View.GONE);
        mImgSetting.setVisibility(!mCurrentAddress.isEmpty() && !mIsEdit ? View.VISIBLE : View.GONE);
        mImgUpdate.setVisibility(!mIsEdit && mNeedUpdate && !mCurrentAddress.isEmpty() ? View.VISIBLE : View.GONE);
        mViewMaster.setSelected(mCbySwitch.isOn && !mCurrentAddress.isEmpty());
    }

    // 页签构件
    private void setModeButtonsBackground(ArrayList<ConstraintLayout> modeButtons, int index, boolean selPwm) {
        // Buttons 0 to 3 light the one matching index; -1 lights none. The PWM button follows
        // selPwm alone.
        for (int i = 0; i < modeButtons.size(); i++) {
            if (i < 4) {
                modeButtons.get(i).setSelected(i == index);
            } else {
                modeButtons.get(i).setSelected(selPwm);
            }
        }
    }

    private void initService() {
        Intent bindIntent = new Intent(this, BlueToothService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initView() {
        mRlMaster = findViewById(R.id.rl_master);
        mViewMaster = findViewById(R.id.view_master);
        mImgEdit = findViewById(R.id.img_edit);
        mImgSetting = findViewById(R.id.img_setting);
        mImgUpdate = findViewById(R.id.img_update);
        mTxtFragmentTitle = findViewById(R.id.txt_fragment_title);
        brightness = findViewById(R.id.brightness);
        speed = findViewById(R.id.speed);
        mSeekBarPwm = findViewById(R.id.sb_pwm);
        mGroupSpeed = findViewById(R.id.group_speed);
        mGroupPwm = findViewById(R.id.group_pwm);
        select_color = findViewById(R.id.select_color);
        ConstraintLayout mClConstant = findViewById(R.id.cl_constant);
        ConstraintLayout mClMomentary = findViewById(R.id.cl_momentary);
        ConstraintLayout mClFlash = findViewById(R.id.cl_flash);
        ConstraintLayout mClStrobe = findViewById(R.id.cl_strobe);
        mClPwm = findViewById(R.id.cl_pwm);
        // The insertion order here fixes each button's mode number in modeButtons.
        modeButtons.add(mClConstant);
        modeButtons.add(mClMomentary);
        modeButtons.add(mClFlash);
        modeButtons.add(mClStrobe);
        modeButtons.add(mClPwm);
        mClSetting = findViewById(R.id.cl_setting);
        mTxtTemp = findViewById(R.id.txt_temp);
        showTempConnectDevice(null);
        findButtonView();
        RecyclerView mRvLight = findViewById(R.id.rv_light);
        // Scrolling is turned off in both directions, so the grid never scrolls; this fits with
        // the tiles claiming their touches.
        mLayoutManager = new GridLayoutManager(this, 4) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        // The adapter gets mItems by reference, which is why refreshUi edits that list in place.
        mAdapter = new LightAdapter(this, mItems, mLightListener);
        mRvLight.setAdapter(mAdapter);
        mRvLight.setLayoutManager(mLayoutManager);
    }

    private void findButtonView() {
        mViewMaster.setOnClickListener(masterListener);
        mImgEdit.setOnClickListener(mListener);
        mImgSetting.setOnClickListener(mListener);
        select_color.setOnClickListener(mListener);
        for (int i = 0; i < modeButtons.size(); i++) {
            modeButtons.get(i).setOnClickListener(mModeButtonsListener);
        }
        addSeekBarChangeListener();
    }

    /**
     * Builds one command for the connected address and puts it on the command list with addTopCmd.
     * When saveLocal is true the record is also saved. Nothing is sent or saved while disconnected
     * or while the service for this type is closed.
     */
    private void addCmd(CmdType cmdType, boolean saveLocal) {
        if (mCurrentAddress == null || mCurrentAddress.isEmpty() || BleServiceConfig.isServiceClose(mLedType)) {
            return;
        }
        BleCmd bleCmd = new BleCmd(mSerUuid, "0000FF01-0000-1000-8000-00805F9B34FB", mCurrentAddress, 0, null);
        // The packers get a clone, so the bytes reflect the record at this moment even if
        // mCbySwitch changes afterwards.
        CbySwitch cs = mCbySwitch.cloneCbySwitch();
        switch (cmdType) {
            case SET_BACK_LIGHT:
                bleCmd.data = PackageCmdData.setCbySwitchPanelBackLightBuff(bleCmd, cs);
                break;
            case GET_BACK_LIGHT:
                bleCmd.data = PackageCmdData.getCbySwitchPanelBackLightBuff(bleCmd);
                break;
            case SET_LED_STATE:
                bleCmd.data = PackageCmdData.setCbySwitchBuff(bleCmd, cs);
                break;
            case MASTER_ON:
                bleCmd.data = PackageCmdData.setCbySwitchMasterBuff(bleCmd, true, cs);
                break;
            case MASTER_OFF:
                bleCmd.data = PackageCmdData.setCbySwitchMasterBuff(bleCmd, false, cs);
                break;
            case GET_LED_ALL_STATE:
                bleCmd.data = PackageCmdData.getCbySwitchStateBuff(bleCmd);
                break;
            case GET_LOW_VOLTAGE:
                bleCmd.data = PackageCmdData.getCbySwitchVoltageBuff(bleCmd);
                break;
            case GET_SWITCH_VERSION:
                bleCmd.data = PackageCmdData.getCbySwitchVersion(bleCmd, false);
                break;
            case GET_CONTROL_VERSION:
                bleCmd.data = PackageCmdData.getCbySwitchVersion(bleCmd, true);
                break;
            default:
                throw new IllegalArgumentException("unknown cmdType");
        }
        mBleCmdList.addTopCmd(bleCmd, mCurrentAddress);
        // Continuous drags pass false and save once on release, avoiding a database write for
        // every progress step.
        if (saveLocal) {
            saveCbySwitch(mCbySwitch);
        }
    }

    /**
     * keyIndex is 1-based; the speed seek bar passes mSelectKeyIndex + 1. Apart from the packer
     * used, it follows the same connection rules as addCmd.
     */
    private void addCmdSetFlashInterval(int keyIndex, int flashInterval, boolean save) {
        if (mCurrentAddress == null || mCurrentAddress.isEmpty() || BleServiceConfig.isServiceClose(mLedType)) {
            return;
        }
        BleCmd bleCmd = new BleCmd(mSerUuid, "0000FF01-0000-1000-8000-00805F9B34FB", mCurrentAddress, 0, null);
        bleCmd.data = PackageCmdData.setCbySwitchFlashIntervalBuff(bleCmd, keyIndex, flashInterval);
        mBleCmdList.addTopCmd(bleCmd, mCurrentAddress);
        if (save) {
            saveCbySwitch(mCbySwitch);
        }
    }

    /**
     * The values come straight from the low-voltage popup. Nothing is saved locally; the device is
     * the only store for them.
     */
    private void addCmdSetVoltage(int recoveryV, int lLevel, int lTime, int llLevel, int llTime) {
        if (mCurrentAddress == null || mCurrentAddress.isEmpty() || BleServiceConfig.isServiceClose(mLedType)) {
            return;
        }
        BleCmd bleCmd = new BleCmd(mSerUuid, "0000FF01-0000-1000-8000-00805F9B34FB", mCurrentAddress, 0, null);
        bleCmd.data = PackageCmdData.setCbySwitchVoltageBuff(bleCmd, recoveryV, lLevel, lTime, llLevel, llTime);
        mBleCmdList.addTopCmd(bleCmd, mCurrentAddress);
    }

    // 开启所有灯光
    private void openCbySwitch() {
        // The command is packed from the record after isOn is set, and then saved.
        mCbySwitch.isOn = true;
        addCmd(CmdType.MASTER_ON, true);
    }

    // 为应用程序所有活动的灯光发送关闭命令
    private void closeAllLight() {
        // The command is packed from the record after isOn is cleared, and then saved.
        mCbySwitch.isOn = false;
        addCmd(CmdType.MASTER_OFF, true);
    }

    /**
     * Each of the three seek bars sends commands live while dragged and again on release. Only the
     * release saves to the database. Changes not made by the user are ignored, so refreshUi's
     * setProgress calls do not echo back to the device.
     */
    private void addSeekBarChangeListener() {
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                mCbySwitch.brightness = progress;
                addCmd(CmdType.SET_BACK_LIGHT, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the brightness bar also turns the master on, so the chosen brightness
                // takes effect.
                if (!mCbySwitch.isOn) {
                    mCbySwitch.isOn = true;
                }
                addCmd(CmdType.SET_BACK_LIGHT, true);
            }
        });
        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // The speed bar sits in mGroupSpeed, which refreshUi shows only when the selected
                // key is in flash mode. That means a key is selected whenever it can be dragged.
                mCbySwitch.keyList.get(mSelectKeyIndex).keyFlashSpeed = progress;
                addCmdSetFlashInterval(mSelectKeyIndex + 1, progress, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                addCmdSetFlashInterval(mSelectKeyIndex + 1, seekBar.getProgress(), true);
            }
        });
        mSeekBarPwm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Progress 0 to n maps to PWM values in steps of 20; for example, progress 4 gives
                // 100.
                int pwmValue = (progress + 1) * 20;
                // A key that is on moves straight to the matching PWM state; a key that is off
                // stays at PWM_0 but remembers the new value.
                mCbySwitch.keyList.get(mSelectKeyIndex).keyState = mCbySwitch.keyList.get(mSelectKeyIndex).isKeyOn() ?
                        CbySwitchKey.getPwmStatus(pwmValue) : KeyState.PWM_0;
                mCbySwitch.keyList.get(mSelectKeyIndex).keyPwmValue = pwmValue;
                addCmd(CmdType.SET_LED_STATE, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                addCmd(CmdType.SET_LED_STATE, true);
            }
        });
    }

    /**
     * Offers rename or icon editing. Either choice hides the normal controls, sets mIsEdit, and
     * snapshots the record. It then pushes the fragment on the back stack under "edit", which
     * onUnifiedBackPressed pops.
     */
    @SuppressLint("SetTextI18n")
    private void showEditDialog() {
        @SuppressLint("InflateParams")
        View view = getLayoutInflater().inflate(R.layout.dialog_cby_switch_edit, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        Bundle bundle = new Bundle();
        bundle.putSerializable("LED_TYPE", mCbySwitchType);
        view.findViewById(R.id.txt_rename).setOnClickListener(view1 -> {
            mClSetting.setVisibility(View.GONE);
            mImgEdit.setVisibility(View.GONE);
            mImgSetting.setVisibility(View.GONE);
            mImgUpdate.setVisibility(View.GONE);
            mTxtFragmentTitle.setVisibility(View.VISIBLE);
            mTxtFragmentTitle.setText(mContext.getString(R.string.menu_rename));
            // mIsEdit is set before refreshUi so the items are rebuilt with isEdit true.
            mIsEdit = true;
            refreshUi();
            mRlMaster.setVisibility(View.GONE);
            mBtnHome.setVisibility(View.GONE);

            mRenameFragment.setArguments(bundle);
            // Snapshot for restoring on back unless the fragment reports a save through
            // receiveFlagFromFragment.
            mOriginCbySwitch = mCbySwitch.cloneCbySwitch();
            mFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_edit, mRenameFragment)
                    .setReorderingAllowed(true)
                    .addToBackStack("edit")
                    .commit();
            dialog.dismiss();
        });
        view.findViewById(R.id.txt_edit_icon).setOnClickListener(view12 -> {
            mClSetting.setVisibility(View.GONE);
            mImgEdit.setVisibility(View.GONE);
            mImgSetting.setVisibility(View.GONE);
            mImgUpdate.setVisibility(View.GONE);
            mTxtFragmentTitle.setVisibility(View.VISIBLE);
            mTxtFragmentTitle.setText(mContext.getString(R.string.label_select_icon));
            mIsEdit = true;
            refreshUi();
            mBtnHome.setVisibility(View.GONE);
            mRlMaster.setVisibility(View.GONE);
            mIconFragment.setArguments(bundle);
            mOriginCbySwitch = mCbySwitch.cloneCbySwitch();
            mFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_edit, mIconFragment)
                    .setReorderingAllowed(true)
                    .addToBackStack("edit")
                    .commit();
            dialog.dismiss();
        });
        view.findViewById(R.id.txt_cancel).setOnClickListener(view13 -> dialog.dismiss());
        // The transparent background is applied only when the dialog has a window.
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows both current firmware versions. If mNeedUpdate is set, it offers update and cancel
     * buttons; otherwise it shows only OK.
     */
    @SuppressLint("SetTextI18n")
    private void showFwDialog() {
        @SuppressLint("InflateParams")
        View view = getLayoutInflater().inflate(R.layout.dialog_cby_switch_fw_update, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        TextView txtUpdateFirmware = view.findViewById(R.id.txt_update_firmware);
        TextView txtCancel = view.findViewById(R.id.txt_cancel);
        TextView txtOk = view.findViewById(R.id.txt_ok);
        TextView txtFwDesc = view.findViewById(R.id.txt_fw_desc);

        ((TextView) view.findViewById(R.id.txt_switch_version)).setText("v" + mCurrentSwitchVersion);
        ((TextView) view.findViewById(R.id.txt_control_version)).setText("v" + mCurrentControlVersion);

        // Update and cancel are shown together, and OK replaces them when no update is needed.
        txtUpdateFirmware.setVisibility(mNeedUpdate ? View.VISIBLE : View.GONE);
        txtCancel.setVisibility(mNeedUpdate ? View.VISIBLE : View.GONE);
        txtOk.setVisibility(!mNeedUpdate ? View.VISIBLE : View.GONE);
        txtFwDesc.setText(mNeedUpdate ? R.string.msg_firmware_need_update : R.string.msg_firmware_no_update);
        txtUpdateFirmware.setOnClickListener(view1 -> {
            intoCbySwitchOTA(mCurrentAddress);
            dialog.dismiss();
        });
        txtCancel.setOnClickListener(view12 -> dialog.dismiss());
        txtOk.setOnClickListener(view13 -> dialog.dismiss());
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Warns about momentary mode. It returns early if the warning is already showing, so repeated
     * taps do not stack dialogs.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showTipDialog() {
        if (mTipDialog != null && mTipDialog.isShowing()) {
            return;
        }
        @SuppressLint("InflateParams")
        View view = getLayoutInflater().inflate(R.layout.dialog_cby_switch_warning_tip, null);
        mTipDialog = new AlertDialog.Builder(this).setView(view).show();
        mTipDialog.setCanceledOnTouchOutside(false);
        CheckBox checkBox = view.findViewById(R.id.cb_is_check);
        checkBox.setChecked(false);
        // The flag is reset to true for the open dialog, and only OK writes the checkbox choice to
        // preferences. Dismissing any other way leaves the stored preference unchanged.
        mShowMomentaryWarning = true;
        checkBox.setOnClickListener(view1 -> {
            // A ticked box means do not show again.
            mShowMomentaryWarning = !checkBox.isChecked();
        });
        view.findViewById(R.id.txt_ok).setOnClickListener(view2 -> {
            SharedPreferencesUtil.setBoolean(getApplicationContext(), SWITCH_TIP + mCbySwitchType.name(), mShowMomentaryWarning);
            mTipDialog.dismiss();
        });
        if (mTipDialog.getWindow() == null) {
            return;
        }
        mTipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Starts the OTA screen with both new versions. A part's download link is passed only when its
     * new version is higher than the current one; otherwise it gets an empty string.
     */
    private void intoCbySwitchOTA(String mac) {
        Intent intent = new Intent(mContext, CbySwitchOTAActivity.class);
        intent.putExtra("CBY_SWITCH_OTA_MAC", mac);
        intent.putExtra(SER_UUID, mSerUuid);
        intent.putExtra("CBY_SWITCH_OTA_SWITCH_VERSION", mNewSwitchVersion);
        intent.putExtra("CBY_SWITCH_OTA_CONTROL_VERSION", mNewControlVersion);
        intent.putExtra("CBY_SWITCH_OTA_SWITCH_URL", mNewSwitchVersion > mCurrentSwitchVersion ? mSwitchUpdateLink : "");
        intent.putExtra("CBY_SWITCH_OTA_CONTROL_URL", mNewControlVersion > mCurrentControlVersion ? mControlUpdateLink : "");
        startActivity(intent);
    }

    /**
     * Developer settings: the firmware dialog, or the low-voltage window followed by a query that
     * fills it in through the voltage broadcast.
     */
    private void showSettingDialog() {
        @SuppressLint("InflateParams")
        View view = getLayoutInflater().inflate(R.layout.dialog_cby_switch_setting, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        view.findViewById(R.id.txt_update_firmware).setOnClickListener(view1 -> {
            dialog.dismiss();
            showFwDialog();
        });
        view.findViewById(R.id.txt_low_voltage).setOnClickListener(view12 -> {
            showLowVProtectionWindow();
            addCmd(CmdType.GET_LOW_VOLTAGE, false);
            dialog.dismiss();
        });
        view.findViewById(R.id.txt_cancel).setOnClickListener(view13 -> dialog.dismiss());
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void checkNeedUpdate() {
        // Zero means a version has not been read yet, so nothing is decided until both version
        // replies have arrived.
        if (mCurrentSwitchVersion == 0 || mCurrentControlVersion == 0) {
            return;
        }
        // An update is needed when either part's published version is higher. The icon also needs
        // a device connection and a visible setting icon, which is hidden during edit mode.
        mNeedUpdate = mNewSwitchVersion > mCurrentSwitchVersion || mNewControlVersion > mCurrentControlVersion;
        mImgUpdate.setVisibility(mNeedUpdate && !mCurrentAddress.isEmpty() && mImgSetting.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * The rename and icon fragments report here whether they saved. Only a context equal to this
     * activity is accepted.
     */
    public void receiveFlagFromFragment(Context context, boolean save) {
        if (context == mContext) {
            mEditIsSave = save;
        }
    }

    /**
     * Logs one analytics event per key when the application says this address needs it, and clears
     * that flag. Keys are skipped when no name was recorded for the address.
     */
    private void saveStatus(FirebaseEvent.SaveType saveType) {
        String bleAddress = mCbySwitch.address;
        if (TypesApplication.getInstance().needSaveStatus(bleAddress)) {
            for (int i = 0; i < mCbySwitch.keyList.size(); i++) {
                CbySwitchKey key = mCbySwitch.keyList.get(i);
                TypesApplication.getInstance().setNeedSaveStatus(bleAddress, false);
                String name = mBleNameMap.get(bleAddress);
                if (name != null) {
                    FirebaseEvent.saveStatusWithSaveType(this, saveType, FirebaseEvent.Type.E, i + 1, key, mCbySwitch.color, name);
                }
            }
        }
    }

    // 设备首次连接时记录状态
    private void saveStatusWithFirstTime(String address) {
        String deviceName = mBleNameMap.get(address);
        boolean isFirst = application.isFirstAddDevice(address);
        // The event is sent only for a device added for the first time that has both a name and an
        // address.
        if (isFirst && !TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(address)) {
            FirebaseEvent.saveStatusWithFirstTime(this, true, FirebaseEvent.Type.E, deviceName, address, 1);
        }
    }

    /**
     * With an edit fragment open, back closes it instead of leaving. It restores the normal
     * controls and rolls back unsaved edits.
     */
    @Override
    protected void onUnifiedBackPressed() {
        if (mFragmentManager.getBackStackEntryCount() == 0) {
            super.onUnifiedBackPressed();
        } else {
            mIsEdit = false;
            mFragmentManager.popBackStack();
            mClSetting.setVisibility(View.VISIBLE);
            mImgEdit.setVisibility(View.VISIBLE);
            mImgSetting.setVisibility(View.VISIBLE);
            mTxtFragmentTitle.setVisibility(View.GONE);
            mRlMaster.setVisibility(View.VISIBLE);
            mBtnHome.setVisibility(View.VISIBLE);
            checkNeedUpdate();
            // If still connected to the same address as the snapshot, the whole snapshot is
            // written back. Otherwise only the icons are rolled back onto the current record,
            // because the address and states may have changed.
            if (!mEditIsSave) {
                if (mCurrentAddress.equals(mOriginCbySwitch.address)) {
                    saveCbySwitch(mOriginCbySwitch);
                } else {
                    for (int i = 0; i < mCbySwitch.keyCount; i++) {
                        mCbySwitch.keyList.get(i).keyIcon = mOriginCbySwitch.keyList.get(i).keyIcon;
                        mCbySwitch.keyList.get(i).keyIconUri = mOriginCbySwitch.keyList.get(i).keyIconUri;
                    }
                    saveCbySwitch(mCbySwitch);
                }
            }
            // Both are cleared so the next edit starts from a new snapshot and an unsaved state.
            mOriginCbySwitch = null;
            mEditIsSave = false;
        }
    }

    private void addBroadCastReceiver() {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.cloudlink.bleled.BLUETOOTH_CHANGED");
        mIntentFilter.addAction("com.cloudlink.bleled.ACTION_GATT_DISCONNECTED");
        mIntentFilter.addAction("com.cloudlink.bleled.ACTION_GATT_SERVICES_DISCOVERED");
        mIntentFilter.addAction("com.cloudlink.bleled.ACTION_DATA_AVAILABLE.4");
        mIntentFilter.addAction("ACTION_CBY_SWITCH_BACK_LIGHT_CHANGE");
        mIntentFilter.addAction("ACTION_CBY_SWITCH_KEY_STATE_CHANGE");
        mIntentFilter.addAction("ACTION_CBY_SWITCH_MASTER_CHANGE");
        mIntentFilter.addAction("ACTION_CBY_SWITCH_FLASH_INTERVAL_CHANGE");
        mIntentFilter.addAction("ACTION_CBY_SWITCH_KEY_ALL_STATE_CHANGE");
        mIntentFilter.addAction("ACTION_CBY_SWITCH_VOLTAGE_CHANGE");
        mIntentFilter.addAction("ACTION_CBY_SWITCH_GET_VERSION");
        mIntentFilter.addAction("ACTION_CBY_SWITCH_VERSION_UPDATE_PREPARE");
        mIntentFilter.addAction("ACTION_CBY_SWITCH_VERSION_UPDATE_STATE");
        // Android 13 and later require an export flag; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bleReceiver, mIntentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleReceiver, mIntentFilter);
        }
    }

    /**
     * Fetches remote config with a minimum fetch interval of 3600 s and reads the firmware JSON
     * for the reported generation. It stores the published versions and links, then calls
     * checkNeedUpdate. A failed fetch or bad JSON leaves the previous values in place.
     */
    public void getOTALink() {
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                String resultJsonStr = FirebaseRemoteConfig.getInstance().getString(mSwitchGeneration == 1 || mControlGeneration == 1 ? REMOTE_CONFIG_OTA_INFO_V1 : REMOTE_CONFIG_OTA_INFO);
                try {
                    JSONObject jsonObject = new JSONObject(resultJsonStr);
                    // Versions are published as hex strings; for example, "1A" parses to 26. Any
                    // parse or cast error is swallowed by the catch below.
                    mNewControlVersion = Integer.parseInt((String) jsonObject.get("ctrl"), 16);
                    mControlUpdateLink = (String) jsonObject.get("ctrl_file_link");
                    mNewSwitchVersion = Integer.parseInt((String) jsonObject.get("switch"), 16);
                    mSwitchUpdateLink = (String) jsonObject.get("switch_file_link");
                    checkNeedUpdate();
                } catch (Throwable ignore) {
                }
            }
        });
    }

    /**
     * Maps the ten raw brightness values the device uses to seek bar positions 0 to 9, in rising
     * order. Any other value throws, and that exception propagates out of the receiver.
     */
    private int getProgressFromCmdBrightness(int data) {
        switch (data) {
            case 0x00:
                return 0;
            case 0x19:
                return 1;
            case 0x2d:
                return 2;
            case 0x3f:
                return 3;
            case 0x5f:
                return 4;
            case 0x80:
                return 5;
            case 0xa0:
                return 6;
            case 0xbf:
                return 7;
            case 0xe1:
                return 8;
            case 0xff:
                return 9;
            default:
                throw new IllegalArgumentException("unknown brightness");
        }
    }

    /**
     * Runs the update on the io scheduler; the result and errors are not observed here.
     */
    private void saveCbySwitch(CbySwitch cbySwitch) {
        mDatabase.deviceDao().updateCbySwitch(cbySwitch).subscribeOn(Schedulers.io()).subscribe();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_CANCELED) {
            if (5 == requestCode) {
                // Result 7 from the colour screen reloads the record, with a blocking read on the
                // main thread, to pick up the colour saved there.
                if (resultCode == 7) {
                    mCbySwitch = mDatabase.deviceDao().getCbySwitch(mCbySwitchType).blockingFirst();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        BroadcastUtil.sendActivityOnStop(this);
        super.onStop();
    }

    /**
     * Closing the screen closes the service for this type, disconnects every device and saves the
     * application config. The work runs right after super.finish.
     */
    @Override
    public void finish() {
        super.finish();
        BleServiceConfig.closeService(mLedType);
        mDeviceList.disconnectAll();
        application.saveConfigFile();
    }

    private void showLowVProtectionWindow() {
        // The decor view's measured size is passed to the popup as its width and height.
        int navigationBarHeight = getWindow().getDecorView().getMeasuredHeight();
        int navigationBarWidth = getWindow().getDecorView().getMeasuredWidth();
        lowVoltageProtectionWindow = new LowVProtectionPopupWindow(this, navigationBarWidth, navigationBarHeight,
                mVoltageInfo[0], mVoltageInfo[1], mVoltageInfo[2], mVoltageInfo[3], mVoltageInfo[4],
                mVoltageInfo[5], mLedType);
        lowVoltageProtectionWindow.setListener(new LowVProtectionListener() {
            @Override
            public void onOkClick(int recoveryV, int lLevel, int lTime, int llLevel, int llTime) {
                Log.d(TAG, "onOkClick: recoveryV: " + recoveryV + ", lLevel: " + lLevel
                        + ", lTime: " + lTime + ", llLevel: " + llLevel + ", llTime: " + llTime);
                addCmdSetVoltage(recoveryV, lLevel, lTime, llLevel, llTime);
                lowVoltageProtectionWindow.dismissPopupWindow();
            }

            @Override
            public void onCancelClick() {
                lowVoltageProtectionWindow.dismissPopupWindow();
            }
        });
        lowVoltageProtectionWindow.showPopupWindow();
    }

    private void showTempConnectDevice(String temp) {
    }

    /**
     * Confirms that developer settings are unlocked; OK only dismisses it.
     */
    private void showDeveloperHintWindow() {
        View view = getLayoutInflater().inflate(R.layout.dialog_cby_switch_advanced_setting, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        view.findViewById(R.id.txt_ok).setOnClickListener(v -> dialog.dismiss());
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Unbinds and unregisters before logging the final status. Adapter timers are stopped so none
     * keep posting to views, and the database subscription is disposed last.
     */
    @Override
    protected void onDestroy() {
        unbindService(mServiceConnection);
        BroadcastUtil.unregisterToBackground(this);
        unregisterReceiver(bleReceiver);
        saveStatus(FirebaseEvent.SaveType.HOME_BACK);
        mAdapter.release();
        super.onDestroy();
        mDisposable.dispose();
    }

    /**
     * Compares old and new item lists by position. Items never move, so position is identity and
     * only content changes are reported.
     */
    private static class DiffCallback extends DiffUtil.Callback {
        private final ArrayList<LightAdapter.Item> mOldItem;
        private final ArrayList<LightAdapter.Item> mNewItem;

        private DiffCallback(ArrayList<LightAdapter.Item> oldItem, ArrayList<LightAdapter.Item> newItem) {
            mOldItem = oldItem;
            mNewItem = newItem;
        }

        @Override
        public int getOldListSize() {
            return mOldItem != null ? mOldItem.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return mNewItem != null ? mNewItem.size() : 0;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItemPosition == newItemPosition;
        }

        /**
         * Contents match only when every displayed field is equal. A change in any field,
         * including isEdit or mac, triggers a rebind of that tile.
         */
        @SuppressLint("DiffUtilEquals")
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            LightAdapter.Item mOld = mOldItem.get(oldItemPosition);
            LightAdapter.Item mNew = mNewItem.get(newItemPosition);
            return mOld.isSelect == mNew.isSelect
                    && mOld.name.equals(mNew.name)
                    && mOld.icon.equals(mNew.icon)
                    && mOld.iconUri.equals(mNew.iconUri)
                    && mOld.state.equals(mNew.state)
                    && mOld.backColor.equals(mNew.backColor)
                    && mOld.mac.equals(mNew.mac)
                    && mOld.keyFlashSpeed == mNew.keyFlashSpeed
                    && mOld.isOn == mNew.isOn
                    && mOld.isEdit == mNew.isEdit;
        }
    }
}
