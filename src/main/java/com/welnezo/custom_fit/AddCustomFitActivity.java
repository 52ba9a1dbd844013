/*
 * Scans for nearby Bluetooth LE devices of one kit type while a five-second spinner runs, lists
 * those not already saved, and saves the one the user picks. onCreate loads the saved addresses
 * and seeds deviceSet with them, so the scan callback and the merge after the scan each add an
 * address at most once and skip saved ones. The rotation animation drives the scan: its start
 * launches startScan after one second, and its end stops the scan, merges devices cached by
 * BleDeviceList and shows either the list or a retry dialog. Items carry a six-byte password.
 * Protected items must be confirmed in a dialog before the shared save path runs, which inserts a
 * CustomFit row, records a first-add event and finishes.
 */
package com.welnezo.custom_fit;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.application.TypesApplication;
import com.welnezo.data.BleDevice;
import com.welnezo.data.LEDType;
import com.welnezo.db.AppDatabase;
import com.welnezo.db.entity.CustomFit;
import com.welnezo.service.BleDeviceList;
import com.welnezo.service.BleServiceConfig;
import com.welnezo.tools.Datagram;
import com.welnezo.tools.FirebaseEvent;
import com.welnezo.tools.ScanRecordUtil;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddCustomFitActivity extends BaseActivity {
    /**
     * Backing list, shared by reference with the adapter; each add is followed by
     * notifyItemInserted for the last position.
     */
    private final ArrayList<AddCustomFitAdapter.Item> items = new ArrayList<>();
    private ImageView mImgSearching;
    private TextView mTxtSearching;
    private BluetoothAdapter mBluetoothAdapter;
    private AddCustomFitAdapter adapter;
    /**
     * Every address handled so far: seeded with the saved ones, then grown by scans and merges. It
     * is never cleared, so Try again only adds devices not seen before.
     */
    private Set<String> deviceSet;
    private BleDeviceList mDeviceList;
    private final Set<String> alreadyAddSet = new HashSet<>();
    private boolean mIsScanning = false;
    private AppDatabase mDatabase;
    private RecyclerView mRvAddDeviceList;
    /**
     * A single worker thread runs start and stop tasks in submission order. Once onDestroy shuts
     * it down, the delayed start is skipped.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            final ScanRecordUtil scanRecordUtil = ScanRecordUtil.parseFromBytes(scanRecord);
            String type = Datagram.getServiceByScanRecord(scanRecordUtil.getBytes());
            String name = scanRecordUtil.getDeviceName();
            String address = device.getAddress();
            // Records whose type lookup does not return 9 are dropped before the address is
            // recorded.
            if (BleServiceConfig.getLedTypeByUUID(type, name) != 9) {
                return;
            }
            // The address is recorded before its data is examined, so a record without a 16-byte
            // block still marks it as seen, and later callbacks for that address stop here.
            if (deviceSet.add(address)) {
                SparseArray<byte[]> manufacturerData = scanRecordUtil.getManufacturerSpecificData();
                byte[] deviceData = null;
                // The first manufacturer data block of exactly 16 bytes is used; blocks of other
                // lengths are ignored.
                for (int i = 0; i < manufacturerData.size(); i++) {
                    byte[] data = manufacturerData.valueAt(i);
                    if (data != null && data.length == 16) {
                        deviceData = data;
                        break;
                    }
                }
                if (deviceData == null) {
                    return;
                }
                byte[] password = new byte[6];
                // Bytes 10 through 15 of that block become the password: for a 16-byte block b,
                // the password is b[10], b[11], …, b[15].
                System.arraycopy(Objects.requireNonNull(deviceData), 10, password, 0, 6);
                items.add(new AddCustomFitAdapter.Item(getString(R.string.label_custom_fit_led_kit), address, password));
                adapter.notifyItemInserted(items.size() - 1);
            }
        }
    };
    private final AddCustomFitAdapter.Listener listListener = new AddCustomFitAdapter.Listener() {
        @Override
        public void onItemAddClick(AddCustomFitAdapter.Item item, int position) {
            alreadyAddSet.add(item.mac);
            // The insert runs on an io thread and is not awaited; finish() follows at once.
            mDatabase.deviceDao().insertUserModel(new CustomFit(item.mac, LEDType.TYPE_H_CUSTOM_FIT, item.password))
                    .subscribeOn(Schedulers.io())
                    .subscribe();
            saveStatusWithFirstTime(item.mac);
            TypesApplication.getInstance().saveVendorDevice(item.mac, false,true);
            finish();
        }

        @Override
        public void onLockItemAddClick(AddCustomFitAdapter.Item item, int position) {
            // Locked items go through the password dialog, which repeats this save path when the
            // password matches.
            showCheckPasswordDialog(item.mac, item.password);
        }
    };
    private final Animation.AnimationListener mRotateListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mImgSearching.setVisibility(View.VISIBLE);
            mTxtSearching.setVisibility(View.VISIBLE);
            mRvAddDeviceList.setVisibility(View.GONE);
            // Scanning starts one second into the 5000 ms animation, so it runs for about four
            // seconds before onAnimationEnd stops it. The shutdown check keeps a scan from
            // starting after onDestroy.
            new Handler().postDelayed(()-> {
                if (!mExecutorService.isShutdown()) {
                    startScan();
                }
            }, 1000);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mImgSearching.setVisibility(View.GONE);
            mTxtSearching.setVisibility(View.GONE);
            stopScan();
            // Devices cached by BleDeviceList under this fixed service string are merged in, and
            // deviceSet skips any address already listed or saved.
            List<BleDevice> deviceList = mDeviceList.getDeviceList("8D96B001-1111-64C2-0001-9ACC4838521C");
            for (BleDevice device : deviceList) {
                if (deviceSet.add(device.mac)) {
                    items.add(new AddCustomFitAdapter.Item(getString(R.string.label_custom_fit_led_kit), device.mac, device.scanPassword));
                    adapter.notifyItemInserted(items.size() - 1);
                }
            }
            // When the list is still empty, counting earlier rounds, the no-device dialog opens;
            // otherwise the list is shown.
            if (items.isEmpty()) {
                showNoDeviceFoundDialog();
            } else {
                mRvAddDeviceList.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_custom_fit, R.color.background);
        mDatabase = AppDatabase.getInstance(this);
        mDeviceList = BleDeviceList.getInstance();

        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        // Devices already saved
        List<String> alreadyAddDeviceList = mDatabase.deviceDao().getAddressListFromType(LEDType.TYPE_H_CUSTOM_FIT).blockingFirst();
        // Read blocking, so deviceSet is seeded before the animation can start a scan.
        alreadyAddSet.addAll(alreadyAddDeviceList);
        deviceSet = new HashSet<>(alreadyAddSet);
        mRvAddDeviceList = findViewById(R.id.rv_add_device_list);
        adapter = new AddCustomFitAdapter(this, items, listListener);
        mRvAddDeviceList.setAdapter(adapter);
        mImgSearching = findViewById(R.id.img_searching);
        mTxtSearching = findViewById(R.id.txt_searching);
        searchingAnimation();
    }

    private void startScan() {
        mExecutorService.execute(() -> {
            // The adapter is fetched on the worker thread, so stopScan sees it as non-null only
            // after a start task has run.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mIsScanning = true;
        });
    }

    private void stopScan() {
        // Nothing is queued unless a start task has already set both fields. A queued stop always
        // runs after the start, because the executor is single-threaded.
        if (mBluetoothAdapter != null && mIsScanning) {
            mExecutorService.execute(() -> {
                mIsScanning = false;

                try {
                    // An IllegalStateException from stopLeScan is swallowed, so the end of the
                    // animation and onDestroy carry on.
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                } catch (IllegalStateException e) {
                    e.getMessage();
                }
            });
        }
    }

    private void searchingAnimation() {
        // Two full turns (0 to 720 degrees) around the image's centre, at constant speed over 5000
        // ms.
        Animation anim = new RotateAnimation(0.0f, 360.0f * 2, Animation.RESTART,
                0.5f, Animation.RESTART, 0.5f);
        anim.setDuration(5000);
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
        anim.setAnimationListener(mRotateListener);
        mImgSearching.startAnimation(anim);
    }

    private void showNoDeviceFoundDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_custom_fit_no_divice_found, null);
        // The dialog is not cancelable, so the user must choose Cancel, which closes the screen,
        // or Try again, which reruns the animation and the scan.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .show();

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view.findViewById(R.id.txt_cancel).setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });

        view.findViewById(R.id.txt_try_again).setOnClickListener(v -> {
            dialog.dismiss();
            searchingAnimation();
        });
    }

    private void showCheckPasswordDialog(String mac, byte[] password) {
        // The expected text is the password bytes decoded with the platform default charset and
        // then trimmed, so leading or trailing characters at or below a space, including zero
        // bytes, are ignored.
        String correctPassword = (new String(password)).trim();

        View view = getLayoutInflater().inflate(R.layout.dialog_custom_fit_check_password, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .show();
        Objects.requireNonNull(dialog.getWindow(), "passwordDialog is null").setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText edtPassword = view.findViewById(R.id.edt_password);
        View viewPasswordBorder = view.findViewById(R.id.view_pwd_border);
        view.findViewById(R.id.txt_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.txt_ok).setOnClickListener(v -> {
            String pwd = edtPassword.getText().toString();
            // Empty input and wrong input both tint the border red. Each case shows its own
            // message and sets the other INVISIBLE, which keeps its space.
            if (pwd.isEmpty()) {
                viewPasswordBorder.setVisibility(View.VISIBLE);
                ViewCompat.setBackgroundTintList(viewPasswordBorder, ColorStateList.valueOf(getResources().getColor(R.color.custom_fit_red)));
                view.findViewById(R.id.txt_check_password_empty_msg).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txt_check_password_error_msg).setVisibility(View.INVISIBLE);
            } else if (!pwd.equals(correctPassword)) {
                viewPasswordBorder.setVisibility(View.VISIBLE);
                ViewCompat.setBackgroundTintList(viewPasswordBorder, ColorStateList.valueOf(getResources().getColor(R.color.custom_fit_red)));
                view.findViewById(R.id.txt_check_password_empty_msg).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.txt_check_password_error_msg).setVisibility(View.VISIBLE);
            } else {
                // A match runs the same save sequence as onItemAddClick, storing the scanned
                // password with the device.
                alreadyAddSet.add(mac);
                mDatabase.deviceDao().insertUserModel(new CustomFit(mac, LEDType.TYPE_H_CUSTOM_FIT, password))
                        .subscribeOn(Schedulers.io())
                        .subscribe();
                saveStatusWithFirstTime(mac);
                TypesApplication.getInstance().saveVendorDevice(mac, false, true);
                finish();
            }
        });
    }

    //Success case to send firebase
    private void saveStatusWithFirstTime(String mac)
    {
        // The product model is the first entry of CAR_CUSTOM_FIT_DEVICE_NAME. The event is sent
        // only for the first add of this address, and only when the model and the address are both
        // non-empty.
        String productModel = BleServiceConfig.CAR_CUSTOM_FIT_DEVICE_NAME.get(0);
        if (TypesApplication.getInstance().isFirstAddDevice(mac) && !TextUtils.isEmpty(productModel) && !TextUtils.isEmpty(mac)){
            FirebaseEvent.saveStatusWithFirstTime(this,true, FirebaseEvent.Type.H,productModel,mac,1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stop task is queued before shutdown, and shutdown still lets already queued tasks
        // run.
        stopScan();
        mExecutorService.shutdown();
    }

    /**
     * Adapter over the activity's items list; it reads the list it was given directly, so the
     * activity's adds show up after each notify.
     */
    public static class AddCustomFitAdapter extends RecyclerView.Adapter<AddCustomFitAdapter.ViewHolder> {

        public enum PasswordType {
            NOT_PASSWORD, HAS_PASSWORD
        }

        private final ArrayList<Item> mItem;
        private final LayoutInflater mLayoutInflater;
        private final AddCustomFitAdapter.Listener mListener;

        public static class Item {
            public final String name;
            public final String mac;
            public byte[] password;
            public PasswordType passwordType;

            public Item(String name, String mac, byte[] password) {
                Objects.requireNonNull(name, "name is null");
                Objects.requireNonNull(mac, "mac is null");
                this.name = name;
                this.mac = mac;
                this.password = password;
                // passwordType is NOT_PASSWORD only for exactly six zero bytes. Any other array,
                // including null or an array of another length, gives HAS_PASSWORD.
                if (Arrays.equals(password, new byte[]{0, 0, 0, 0, 0, 0})) {
                    this.passwordType = PasswordType.NOT_PASSWORD;
                } else {
                    this.passwordType = PasswordType.HAS_PASSWORD;
                }
            }
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtDeviceMame;
            ConstraintLayout layout;
            ImageView imgAdd;
            ImageView imgLock;

            ViewHolder(View v) {
                super(v);
                txtDeviceMame = v.findViewById(R.id.txt_device_name);
                layout = v.findViewById(R.id.layout);
                imgAdd = v.findViewById(R.id.img_add);
                imgLock = v.findViewById(R.id.img_lock);
            }
        }

        public AddCustomFitAdapter(Context context, ArrayList<Item> item, Listener listener) {
            mItem = item;
            mLayoutInflater = LayoutInflater.from(context);
            mListener = listener;
        }

        @Override
        public AddCustomFitAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.item_add_custom_fit, parent, false);
            return new AddCustomFitAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            AddCustomFitAdapter.Item item = mItem.get(position);
            holder.txtDeviceMame.setText(item.name);
            // The password type chooses both the icon (lock or add) and which listener method a
            // row click calls. The position passed is the one at bind time.
            switch (item.passwordType) {
                case HAS_PASSWORD:
                    holder.imgAdd.setVisibility(View.GONE);
                    holder.imgLock.setVisibility(View.VISIBLE);
                    holder.layout.setOnClickListener(view -> mListener.onLockItemAddClick(item, position));
                    break;
                case NOT_PASSWORD:
                    holder.imgAdd.setVisibility(View.VISIBLE);
                    holder.imgLock.setVisibility(View.GONE);
                    holder.layout.setOnClickListener(view -> mListener.onItemAddClick(item, position));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }

        /**
         * Row-click callbacks, split by whether the item needs a password check.
         */
        public interface Listener {
            void onItemAddClick(Item item, int position);
            void onLockItemAddClick(Item item, int position);
        }
    }
}
