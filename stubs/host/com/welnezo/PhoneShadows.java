// Host side (Robolectric): stands in for parts of the phone that Robolectric leaves out or plays otherwise:
// the audio effect engine behind android.media.audiofx.Visualizer, and a GATT link that is already up.
package com.welnezo;

import android.bluetooth.BluetoothGatt;
import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowVisualizer;

public final class PhoneShadows {
    private PhoneShadows() {}

    /** Answers the capture size range and rate; keeps the last Visualizer listened to, so a run can feed it sound. */
    @Implements(Visualizer.class)
    public static class Sound extends ShadowVisualizer {
        public static Visualizer last;
        @RealObject private Visualizer real;

        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }

        @Implementation
        @Override
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
            last = real;
            return super.setDataCaptureListener(listener, rate, waveform, fft);
        }
    }

    /** connect() on a link that is up only says so: no new connection callback, no new service discovery. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @Implementation
        @Override
        protected boolean connect() {
            return isConnected() || super.connect();
        }
    }
}
