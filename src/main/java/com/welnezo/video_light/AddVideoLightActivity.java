package com.welnezo.video_light;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.welnezo.BaseActivity;
import com.welnezo.R;
import com.welnezo.video_light.tools.VideoLightConnectManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for video lights (the scan rule of TypesApplication keeps only service FFE0) and adds the
 * one tapped to the remembered lights.
 */
public class AddVideoLightActivity extends BaseActivity {
    private final ArrayList<BleDevice> mFoundList = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private View pbScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_video_light, R.color.background);
        findViewById(R.id.img_back).setOnClickListener(view -> finish());
        pbScan = findViewById(R.id.pb_scan);
        ListView lvDevice = findViewById(R.id.lv_device_list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lvDevice.setAdapter(mAdapter);
        lvDevice.setOnItemClickListener((parent, view, position, id) -> {
            BleDevice device = mFoundList.get(position);
            // The advertised name comes first, so the new row of VideoLightActivity shows it.
            if (device.getName() != null) VideoLightConnectManager.getsInstance().addDeviceName(device.getMac(), device.getName());
            VideoLightConnectManager.getsInstance().addAddress(device.getMac());
            finish();
        });
        findViewById(R.id.txt_scan).setOnClickListener(view -> startScan());
        startScan();
    }

    private void startScan() {
        // The scan rule has no time-out, so a running scan is stopped before a new one.
        BleManager.getInstance().cancelScan();
        mFoundList.clear();
        mAdapter.clear();
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                pbScan.setVisibility(success ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Lights already added are not offered again.
                if (VideoLightConnectManager.getsInstance().getAddressList().contains(bleDevice.getMac())) return;
                mFoundList.add(bleDevice);
                mAdapter.add((bleDevice.getName() != null ? bleDevice.getName() + "\n" : "") + bleDevice.getMac());
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                pbScan.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BleManager.getInstance().cancelScan();
    }
}
