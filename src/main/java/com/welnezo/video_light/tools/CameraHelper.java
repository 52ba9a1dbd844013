/*
 * Opens one camera, preferring a back-facing lens, once the SurfaceView's surface exists. It then
 * runs a repeating preview request whose frames go both to that surface and to a small JPEG
 * ImageReader. The surface callback opens the camera when the surface is created and closes it
 * when the surface is destroyed; closeCamera can also be called directly. All camera, session and
 * reader callbacks run on one private HandlerThread. The flags mIsOpen and mIsOpening coordinate a
 * close that arrives while an open is still pending, so the thread quits only after the device is
 * released.
 */
package com.welnezo.video_light.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Back camera preview (camera2) into a SurfaceView, with each frame also decoded from a small
 * JPEG ImageReader and handed to the callback on the camera thread.
 */
public class CameraHelper {
    private final FragmentActivity mActivity;
    private final SurfaceView mSurfaceView;
    /**
     * Started in the constructor. Every camera, session and reader callback is delivered on its
     * looper, and it is quit once the device is gone.
     */
    private final HandlerThread mThread = new HandlerThread("CameraHelper");
    private final Handler mHandler;
    private ImageReaderCallback mCallback;
    private String mCameraId;
    private Size mReaderSize;
    private CameraDevice mCameraDevice;
    private ImageReader mImageReader;
    /**
     * True from construction when a camera id was found, and false after closeCamera. openCamera
     * and onOpened check it to tell whether a close has already been requested.
     */
    private boolean mIsOpen;
    // Set while an open is pending, so closeCamera leaves the thread running for its callback.
    private boolean mIsOpening;

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            openCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            closeCamera();
        }
    };

    public CameraHelper(FragmentActivity activity, SurfaceView surfaceView) {
        mActivity = activity;
        mSurfaceView = surfaceView;
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The first camera listed is taken as a fallback and then replaced by any
                // back-facing one, so with several back cameras the last one listed wins.
                if (mCameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    mCameraId = id;
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) continue;
                    // The preview takes the first size the surface supports; the reader the smallest JPEG.
                    surfaceView.getHolder().setFixedSize(map.getOutputSizes(SurfaceHolder.class)[0].getWidth(),
                            map.getOutputSizes(SurfaceHolder.class)[0].getHeight());
                    // Keeps the JPEG size with the smallest area: of 1920x1080 (2,073,600 pixels)
                    // and 640x480 (307,200) it keeps 640x480.
                    for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
                        if (mReaderSize == null || size.getWidth() * size.getHeight() < mReaderSize.getWidth() * mReaderSize.getHeight()) mReaderSize = size;
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // With no camera id the helper stays closed and no surface callback is added.
        mIsOpen = mCameraId != null;
        if (!mIsOpen) return;
        surfaceView.getHolder().addCallback(mSurfaceCallback);
        // If the surface already exists, surfaceCreated will not fire for it, so the camera is
        // opened here directly.
        if (surfaceView.getHolder().getSurface().isValid()) openCamera();
    }

    public void setCallback(ImageReaderCallback callback) {
        mCallback = callback;
    }

    public boolean isCameraOpened() {
        return mIsOpen;
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        // The reader is made once per open, so a second call, such as surfaceCreated after the
        // constructor's own open, does nothing.
        if (!mIsOpen || mImageReader != null) return;
        // 640x480 is used when no JPEG size was found.
        Size size = mReaderSize != null ? mReaderSize : new Size(640, 480);
        mImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
        mImageReader.setOnImageAvailableListener(reader -> {
            // Only the newest frame is taken and older ones are dropped, so with at most two
            // images held the reader does not stall when decoding is slow.
            Image image = reader.acquireLatestImage();
            if (image == null) return;
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // The bytes are copied out first because the plane's buffer is no longer valid once
            // the image is closed; closing also frees the slot for the next frame.
            image.close();
            // Runs on the camera thread, not the main thread. BitmapFactory returns null for bytes
            // it cannot decode, and that null is passed on as is.
            if (mCallback != null) mCallback.previewBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }, mHandler);
        try {
            mIsOpening = true;
            ((CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE)).openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mIsOpening = false;
                    mCameraDevice = camera;
                    // If closeCamera ran while the open was pending, the device is released at
                    // once through onDisconnected instead of starting a preview.
                    if (mIsOpen) startPreview(); else onDisconnected(camera);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    mIsOpening = false;
                    camera.close();
                    mCameraDevice = null;
                    // The thread is quit here only after a close was requested, because
                    // closeCamera's posted task skips quitting while an open is pending.
                    if (!mIsOpen) mThread.quitSafely();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    onDisconnected(camera);
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            mIsOpening = false;
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void startPreview() {
        try {
            Surface surface = mSurfaceView.getHolder().getSurface();
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.addTarget(mImageReader.getSurface());
            // Both surfaces must be listed in the session for the request to target them. Each
            // repeating preview frame then reaches both the screen and the reader.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // Repeats until the session or device is closed. Either exception type is
                        // only logged, not rethrown.
                        session.setRepeatingRequest(builder.build(), null, mHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the device also ends its capture session. The helper is not opened again: callers
     * make a new one.
     */
    public void closeCamera() {
        // Cleared before the task is posted, so a pending onOpened sees it and releases the device
        // itself.
        mIsOpen = false;
        mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
        // Posted to the camera thread so it runs after callbacks already queued there, and the
        // device and reader are touched only from that thread.
        mHandler.post(() -> {
            if (mCameraDevice != null) mCameraDevice.close();
            mCameraDevice = null;
            if (mImageReader != null) mImageReader.close();
            mImageReader = null;
            // While an open is still pending, the thread is left running so onOpened can close the
            // device and quit it.
            if (!mIsOpening) mThread.quitSafely();
        });
    }

    public interface ImageReaderCallback {
        void previewBitmap(Bitmap photo);
    }
}
