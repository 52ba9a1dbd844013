// Host side (Robolectric): stands in for the phone's back camera, which these machines lack. The phone has one
// back-facing camera ("0"); a SurfaceView (a VideoView too, which otherwise keeps Robolectric's own video shadow) gets
// its surface while it is attached to a window; while a capture session runs a repeating request, the camera delivers a
// JPEG frame of what it sees ten times a second into each ImageReader that the request targets: the picture in the
// image file that the system property camera.picture names, or a plain grey when unset. The preview surface (an RGBA
// ImageReader standing for the screen) is not drawn on. Built on Robolectric's own camera shadows; registered for every
// run in src/test/resources/robolectric.properties.
package com.welnezo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class PhoneCamera {
    private PhoneCamera() {}

    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21, HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "PhoneCamera");
        t.setDaemon(true);
        return t;
    });
    private static final Map<Surface, Reader> READERS = new WeakHashMap<>();

    /** The back camera: a 1280x720 preview and 640x480 and 320x240 JPEG outputs. */
    @Implements(CameraManager.class)
    public static class Manager extends ShadowCameraManager {
        private boolean installed;

        @Implementation
        @Override
        protected String[] getCameraIdList() throws CameraAccessException {
            if (!installed) {
                installed = true;
                CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
                ShadowCameraCharacteristics shadow = Shadow.extract(back);
                shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
                StreamConfiguration[] outputs = {
                        new StreamConfiguration(HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, 1280, 720, false),
                        new StreamConfiguration(HAL_PIXEL_FORMAT_BLOB, 640, 480, false),
                        new StreamConfiguration(HAL_PIXEL_FORMAT_BLOB, 320, 240, false)};
                StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
                shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs, none, none,
                        null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
                addCamera("0", back);
            }
            return super.getCameraIdList();
        }
    }

    /** A repeating request sends frames to the ImageReaders among its targets until the session or its camera closes. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl real;
        private ScheduledFuture<?> stream;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            stop();
            List<Reader> readers = new ArrayList<>();
            synchronized (READERS) {
                for (Surface target : request.getTargets()) if (READERS.containsKey(target)) readers.add(READERS.get(target));
            }
            Object camera = Shadow.extract(ReflectionHelpers.getField(real, "mDeviceImpl"));
            stream = SENSOR.scheduleAtFixedRate(() -> {
                if (ReflectionHelpers.<Boolean>getField(camera, "closed")) stop();
                else for (Reader reader : readers) reader.deliver();
            }, 0, 100, TimeUnit.MILLISECONDS);
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected void close() {
            stop();
            super.close();
        }

        private synchronized void stop() {
            if (stream != null) stream.cancel(false);
            stream = null;
        }
    }

    /** Holds the latest frame that the camera delivered; its listener hears of each one on its handler. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Reader {
        @RealObject private ImageReader real;
        private ImageReader.OnImageAvailableListener listener;
        private Handler handler;
        private byte[] seen, latest;

        /** As Robolectric's own: ImageReader's static set-up waits until the native runtime is loaded. */
        @Implementation
        protected static void __staticInitializer__() {}

        /** ImageReader.close() first sets the listener to null: the reader then takes no more frames. */
        @Implementation
        protected synchronized void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler != null ? handler : new Handler(Looper.myLooper());
            synchronized (READERS) {
                if (listener != null && real.getImageFormat() == ImageFormat.JPEG) READERS.put(real.getSurface(), this);
                else READERS.remove(real.getSurface());
            }
        }

        @Implementation
        protected synchronized Image acquireLatestImage() {
            if (latest == null) return null;
            Image image = new Jpeg(latest, real.getWidth(), real.getHeight());
            latest = null;
            return image;
        }

        private synchronized void deliver() {
            if (listener == null) return;
            if (seen == null) seen = picture(real.getWidth(), real.getHeight());
            latest = seen;
            ImageReader.OnImageAvailableListener l = listener;
            handler.post(() -> l.onImageAvailable(real));
        }
    }

    /** What the camera sees, scaled to the frame, as JPEG. */
    private static byte[] picture(int width, int height) {
        String file = System.getProperty("camera.picture");
        Bitmap picture = file == null ? null : BitmapFactory.decodeFile(file);
        if (picture == null) {
            picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xFF808080);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(picture, width, height, true).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    private static class Jpeg extends Image {
        private final int width, height;
        private final Plane[] planes;

        Jpeg(byte[] bytes, int width, int height) {
            this.width = width;
            this.height = height;
            planes = new Plane[] {new Plane() {
                private final ByteBuffer buffer = ByteBuffer.wrap(bytes);

                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() {}
    }

    /**
     * The surface exists while the view is attached to a window, as on a phone. Robolectric runs a VideoView's SurfaceView
     * methods here on the VideoView's own shadow, so that shadow must be a Preview too: Preview extends Robolectric's
     * ShadowVideoView only so that Video below can keep its behaviour.
     */
    @Implements(SurfaceView.class)
    public static class Preview extends ShadowVideoView {
        @RealObject private SurfaceView real;
        private final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            holder.screen = ImageReader.newInstance(Math.max(real.getWidth(), 1), Math.max(real.getHeight(), 1), PixelFormat.RGBA_8888, 2);
            holder.surface = holder.screen.getSurface();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, real.getWidth(), real.getHeight());
        }

        @Implementation
        protected void onDetachedFromWindow() {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceDestroyed(holder);
            holder.screen.close();
            holder.surface = new Surface();
            reflector(SurfaceViewReflector.class, real).onDetachedFromWindow();
        }

        private static class Holder extends FakeSurfaceHolder {
            Surface surface = new Surface(); // not valid until created
            ImageReader screen;

            @Override
            public Surface getSurface() {
                return surface;
            }
        }
    }

    /**
     * Robolectric's own VideoView (path, start, stop, listeners), with a Preview's surface. Robolectric looks for a
     * VideoView method only in shadows of VideoView, so each of ShadowVideoView's is named again here.
     */
    @Implements(VideoView.class)
    public static class Video extends Preview {
        @Implementation @Override protected void setOnPreparedListener(MediaPlayer.OnPreparedListener l) { super.setOnPreparedListener(l); }
        @Implementation @Override protected void setOnErrorListener(MediaPlayer.OnErrorListener l) { super.setOnErrorListener(l); }
        @Implementation @Override protected void setOnCompletionListener(MediaPlayer.OnCompletionListener l) { super.setOnCompletionListener(l); }
        @Implementation @Override protected void setVideoPath(String path) { super.setVideoPath(path); }
        @Implementation @Override protected void setVideoURI(Uri uri) { super.setVideoURI(uri); }
        @Implementation @Override protected void start() { super.start(); }
        @Implementation @Override protected void stopPlayback() { super.stopPlayback(); }
        @Implementation @Override protected void suspend() { super.suspend(); }
        @Implementation @Override protected void pause() { super.pause(); }
        @Implementation @Override protected void resume() { super.resume(); }
        @Implementation @Override protected boolean isPlaying() { return super.isPlaying(); }
        @Implementation @Override protected boolean canPause() { return super.canPause(); }
        @Implementation @Override protected void seekTo(int msec) { super.seekTo(msec); }
        @Implementation @Override protected int getCurrentPosition() { return super.getCurrentPosition(); }
        @Implementation @Override protected int getDuration() { return super.getDuration(); }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }
}
