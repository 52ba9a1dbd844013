package com.welnezo.android_auto;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

import com.welnezo.R;

/**
 * Main service for interacting with Android Auto head units.
 */
public class CarService extends CarAppService {

    /**
     * Allows any host in debuggable builds; otherwise only the hosts listed in
     * the allowlist array resource.
     */
    @Override
    public HostValidator createHostValidator() {
        // Tests the FLAG_DEBUGGABLE bit of the manifest flags. Any non-zero result means the build
        // is debuggable.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        } else {
            return new HostValidator.Builder(getApplicationContext())
                    .addAllowedHosts(R.array.hosts_allowlist_sample)
                    .build();
        }
    }

    @Override
    public Session onCreateSession() {
        // Every session starts on a fresh CarServiceScreen, whatever the launch intent holds.
        return new Session() {
            @Override
            public Screen onCreateScreen(Intent intent) {
                return new CarServiceScreen(getCarContext());
            }
        };
    }
}
