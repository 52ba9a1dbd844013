/*
 * Lets the user pick a colour either from the centre of the live camera preview or by tapping a
 * chosen photo, and reports it as red, green and blue values to a listener. The camera opens only
 * after the camera permission is granted; a denial shows a dialog that can ask again or open the
 * app's settings page, and returning from settings checks again. Preview frames update the shared
 * colour fields continuously until the add-colour toggle is selected or photo mode is on, which
 * freezes the colour that gets reported. Photo taps are mapped from view coordinates to bitmap
 * pixels and a round marker is drawn at the tap point. The camera is closed on pause and the
 * permission check, which reopens it, runs again on resume.
 */
package com.welnezo.video_light;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.welnezo.BaseFragment;
import com.welnezo.R;
import com.welnezo.video_light.tools.CameraHelper;

public class VideoPhotoMatchFragment extends BaseFragment {
    /**
     * Created when the fragment is built, so its posts run on that thread and can update views
     * from camera callbacks.
     */
    private final Handler mHandler = new Handler();
    /**
     * Latest sampled preview colour and its channels; written by previewBitmap and reported when
     * the add-colour toggle is turned on.
     */
    private int mColor;
    private int mRed;
    private int mGreen;
    private int mBlue;
    private SurfaceView surfaceView;
    private CameraHelper mCameraHelper;
    private ImageView imgCameraSelectColor;
    private TextView txtRed;
    private TextView txtGreen;
    private TextView txtBlue;
    private TextView txtAddColor;
    private TextView txtSelectPhoto;
    private ImageView imgSelectPhoto;
    private ImageView imgPhotoSelectColor;
    private Bitmap mSelectBitmap;
    private View viewAddColor;
    private listener mListener;
    /**
     * True while a photo, not the camera, is the colour source; it stops preview frames from
     * overwriting the displayed colour.
     */
    private boolean isSelectPhoto = false;

    /**
     * An empty constructor lets the system recreate the fragment; onAttach then supplies the
     * listener.
     */
    public VideoPhotoMatchFragment() {
    }

    public VideoPhotoMatchFragment(listener configListener) {
        mListener = configListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment that the system restored has no listener yet; its activity is the listener.
        if (mListener == null && context instanceof listener) {
            mListener = (listener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video_phoso_match, container, false);
        surfaceView = view.findViewById(R.id.surfaceView);
        imgCameraSelectColor = view.findViewById(R.id.img_camera_select_color);
        txtRed = view.findViewById(R.id.txt_red);
        txtGreen = view.findViewById(R.id.txt_green);
        txtBlue = view.findViewById(R.id.txt_blue);
        viewAddColor = view.findViewById(R.id.view_add_color);
        txtAddColor = view.findViewById(R.id.txt_add_color);
        txtAddColor.setOnClickListener(view1 -> {
            // The first tap without permission only asks for it and leaves the toggle unchanged.
            if (!hasPermission) {
                checkCameraPermission();
                return;
            }
            // Toggling to selected freezes the camera colour, because previewBitmap returns early
            // while this view is selected, and leaves camera photo mode by hiding the photo and
            // its marker.
            view1.setSelected(!view1.isSelected());
            txtSelectPhoto.setSelected(false);
            imgSelectPhoto.setVisibility(View.GONE);
            imgPhotoSelectColor.setVisibility(View.GONE);
            isSelectPhoto = false;
            txtAddColor.setText(getString(view1.isSelected() ? R.string.video_select_color_from_camera : R.string.video_add_color));
            viewAddColor.setVisibility(view1.isSelected() ? View.VISIBLE : View.GONE);
            if (view1.isSelected()) {
                // Reports the colour from the last preview frame at the moment of freezing.
                mListener.onColorChange(mRed, mGreen, mBlue);
            }
        });
        imgSelectPhoto = view.findViewById(R.id.img_select_photo);
        imgSelectPhoto.setOnTouchListener(onTouchListener);
        imgPhotoSelectColor = view.findViewById(R.id.img_photo_select_color);
        txtSelectPhoto = view.findViewById(R.id.txt_select_photo);
        txtSelectPhoto.setOnClickListener(view1 -> {
            txtAddColor.setText(getString(R.string.video_select_color_from_camera));
            txtAddColor.setSelected(true);
            isSelectPhoto = true;
            txtSelectPhoto.setSelected(true);
            // Photo mode and the selected state are set before the picker opens, so they stay set
            // even if the user cancels the picker.
            mGetContentLauncher.launch("image/*");
        });
        return view;
    }

    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int viewHeight = v.getHeight();
            int viewWidth = v.getWidth();
            float pointX = event.getX();
            float pointY = event.getY();
            // Only touches that lift inside the view's bounds pick a colour.
            boolean touchFlag = pointX > 0.0f && pointX < viewWidth
                    && pointY > 0.0f && pointY < viewHeight;
            if (touchFlag && event.getAction() == MotionEvent.ACTION_UP) {
                int imgHeight = mSelectBitmap.getHeight();
                int imgWidth = mSelectBitmap.getWidth();
                int imgX = (int) pointX;
                int imgY = (int) pointY;
                // Assumes the photo is centre-cropped to fill the view: the shorter side is scaled
                // to the view, and the half of the cropped overflow is added on the longer axis;
                // for example a 1000×2000 bitmap in a 500×500 view gives scale 2, so a touch at
                // (100, 250) becomes (200, 500 + 500) = (200, 1000).
                if (imgHeight > imgWidth) {
                    float scale = (float) imgWidth / viewWidth * 1.0f;
                    imgX = (int) (scale * imgX);
                    imgY = (int) (scale * imgY);
                    imgY += (imgHeight - imgWidth) / 2;
                } else {
                    float scale = (float) imgHeight / viewHeight * 1.0f;
                    imgX = (int) (scale * imgX) + (imgWidth - imgHeight) / 2;
                    imgY = (int) (scale * imgY);
                }
                // Clamping keeps getPixel inside the bitmap when rounding or the crop offset
                // pushes a point past an edge.
                imgX = Math.min(Math.max(imgX, 0), mSelectBitmap.getWidth() - 1);
                imgY = Math.min(Math.max(imgY, 0), mSelectBitmap.getHeight() - 1);
                int color = mSelectBitmap.getPixel(imgX, imgY);
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                mListener.onColorChange(r, g, b);
                txtRed.setText(String.valueOf(r));
                txtGreen.setText(String.valueOf(g));
                txtBlue.setText(String.valueOf(b));
                setSelectColor(pointX, pointY, color);
            }
            // Calls performClick so click and accessibility handling still run, since the touch is
            // consumed.
            v.performClick();
            return true;
        }
    };
    private final ActivityResultLauncher<String> mGetContentLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    imgSelectPhoto.setImageURI(uri);
                    BitmapDrawable drawable = (BitmapDrawable) imgSelectPhoto.getDrawable();
                    // Takes the bitmap that the image view decoded; touches on it sample the
                    // colour from this bitmap.
                    mSelectBitmap = drawable.getBitmap();
                    imgSelectPhoto.setVisibility(View.VISIBLE);
                    imgPhotoSelectColor.setVisibility(View.VISIBLE);
                }
            });
    private AlertDialog mPermissionsDialog;
    private boolean hasPermission = false;
    /**
     * Records that the user has answered the request at least once, which onResume uses to avoid
     * asking again after a denial.
     */
    private boolean hasAskPermission = false;
    private final ActivityResultLauncher<String[]> mPermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                hasAskPermission = true;
                // Any single denied permission shows the explanation dialog instead of opening the
                // camera.
                for (Boolean value : result.values()) {
                    if (!value) {
                        showPermissionsDialog();
                        return;
                    }
                }
                hasPermission = true;
                initController();
            });
    private final ActivityResultLauncher<Intent> mSettingLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> checkCameraPermission());


    private void setSelectColor(float x, float y, int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(color);
        imgPhotoSelectColor.setBackground(gradientDrawable);
        int half = imgPhotoSelectColor.getWidth() / 2;
        // Centres the marker on the touch point by offsetting by half its width; the same value is
        // used for both axes, so this assumes the marker is square.
        imgPhotoSelectColor.setTranslationX(x - half);
        imgPhotoSelectColor.setTranslationY(y - half);
    }

    private void checkCameraPermission() {
        String[] permissions = new String[]{
                Manifest.permission.CAMERA
        };
        mPermissionsLauncher.launch(permissions);
    }

    private void openSettingPage() {
        Uri uri = Uri.parse("package:" + requireContext().getPackageName());
        Intent setting_page = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        mSettingLauncher.launch(setting_page);
    }

    private void showPermissionsDialog() {
        // Not cancellable, so the user must pick retry, settings, or cancel; cancel leaves the
        // camera closed until the next resume.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.msg_permission_access_camera, getString(R.string.app_name)))
                .setMessage(R.string.msg_permission_access_camera_description)
                .setPositiveButton(R.string.button_confirm, (dialog1, which) -> checkCameraPermission())
                .setNegativeButton(R.string.btn_settings, (dialog1, which) -> openSettingPage())
                .setNeutralButton(R.string.button_cancel, null)
                .setCancelable(false)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(getResources().getBoolean(R.bool.AllCamps));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(getResources().getBoolean(R.bool.AllCamps));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(getResources().getBoolean(R.bool.AllCamps));
        // Kept so onResume can avoid starting a second request while this dialog is showing.
        mPermissionsDialog = dialog;
    }

    private void initController() {
        // Builds a new helper only when there is none or its camera is closed, as after onPause;
        // this avoids opening the camera twice.
        if (mCameraHelper == null || !mCameraHelper.isCameraOpened()) {
            mCameraHelper = new CameraHelper(getActivity(), surfaceView);
            mCameraHelper.setCallback(new CameraHelper.ImageReaderCallback() {
                @Override
                public void previewBitmap(Bitmap photo) {
                    if (txtAddColor.isSelected()) return;
                    if (isSelectPhoto) return;
                    try {
                        if (photo != null) {
                            // Samples the single pixel at the centre of the frame; a null frame
                            // leaves the previous colour in place but still repaints it.
                            mColor = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
                            mRed = Color.red(mColor);
                            mGreen = Color.green(mColor);
                            mBlue = Color.blue(mColor);
                        }
                        mHandler.post(() -> {
                            GradientDrawable gradientDrawable = new GradientDrawable();
                            gradientDrawable.setShape(GradientDrawable.OVAL);
                            gradientDrawable.setColor(mColor);
                            imgCameraSelectColor.setBackground(gradientDrawable);
                            txtRed.setText(String.valueOf(mRed));
                            txtGreen.setText(String.valueOf(mGreen));
                            txtBlue.setText(String.valueOf(mBlue));
                            viewAddColor.setBackgroundColor(mColor);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCameraHelper != null) mCameraHelper.closeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a denial the fragment stops asking on each resume; the user must tap add-colour or
        // use the dialog to ask again.
        if (hasAskPermission && !hasPermission) return;
        if (mPermissionsDialog == null || !mPermissionsDialog.isShowing())
            checkCameraPermission();
    }

    /**
     * Receives every chosen colour as red, green and blue channel values from 0 to 255.
     */
    public interface listener {
        void onColorChange(int r, int g, int b);
    }
}
