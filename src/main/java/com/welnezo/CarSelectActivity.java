/*
 * Lets the user pick a vehicle shape and returns it to the caller as a result Intent holding an
 * int typeId and a carImagePath string. The LEDTYPE extra decides which image set and which shape
 * slots are shown, and the carImagePath extra preloads a custom photo. Adding a custom shape runs
 * a chain of steps: a camera permission request, then an explanation dialog with retry or a
 * settings page if it is denied, then a TakePicture capture into a new cache file whose path
 * becomes the result. A swipe-reveal layout exposes a delete button that clears the custom photo.
 * Back and the toolbar's up button both return a result built from the current and initial photo
 * paths.
 */
package com.welnezo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.welnezo.tools.BroadcastUtil;
import com.welnezo.tools.UIHelper;

import io.github.obtarex.android.swipereveallayout.SwipeRevealLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

public class CarSelectActivity extends BaseActivity {

    static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 100;
    /**
     * Index i of each array feeds car_shape(i+1). The fourth entry of domeCarImage goes to the
     * motorcycle slot, and the fourth entry of lightbarCarImage goes to car_shape4.
     */
    int[] carImage = new int[]{R.drawable.car, R.drawable.truck, R.drawable.suv};
    int[] domeCarImage = new int[]{R.drawable.car, R.drawable.truck, R.drawable.suv, R.drawable.motorcycle};
    int[] lightbarCarImage = new int[]{R.drawable.lightbar_car1, R.drawable.lightbar_car2, R.drawable.lightbar_car3, R.drawable.lightbar_car4};

    private TextView car_name1, car_name2, car_name3, motorcycle_name1;
    private ImageView car_shape1, car_shape2, car_shape3, car_shape4, motorcycle_shape1, custom_car, add_custom_car, delete_custom_car;
    private SwipeRevealLayout swipe_reveal;

    File photoFile;
    /**
     * Path of the custom photo, or null when there is none. It is copied into each result and
     * spared by the cache cleanup.
     */
    String currentPhotoPath;
    /**
     * The path received at launch, kept so the return result can tell whether the user removed a
     * photo that was passed in.
     */
    String previousPhotoPath;
    private Uri mTakePictureUri;

    private View.OnClickListener mListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent resultIntent = new Intent();
            // Each click builds a result with the current path, but only the shape clicks set it
            // and finish.
            resultIntent.putExtra("carImagePath", currentPhotoPath);

            switch (v.getId()) {
                // typeId mapping used across this class: car_shape1 to car_shape4 give 0 to 3, the
                // custom photo gives 4 and the motorcycle gives 5.
                case R.id.custom_car_shape:
                    resultIntent.putExtra("typeId", 4);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                case R.id.add_custom_car_shape:
                case R.id.add_new_car_shape:
                    checkCameraPermission();
                    break;
                case R.id.car_shape1:
                    resultIntent.putExtra("typeId", 0);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                case R.id.car_shape2:
                    resultIntent.putExtra("typeId", 1);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                case R.id.car_shape3:
                    resultIntent.putExtra("typeId", 2);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                case R.id.car_shape4:
                    resultIntent.putExtra("typeId", 3);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                case R.id.motorcycle_shape1:
                    resultIntent.putExtra("typeId", 5);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                case R.id.delete_new_car_shape:
                    // The delete icon toggles the swipe layout open or closed. Drag is unlocked in
                    // both cases so the user can also swipe.
                    if (swipe_reveal.isClosed()) {
                        swipe_reveal.open(true);
                        swipe_reveal.setLockDrag(false);
                    } else {
                        swipe_reveal.close(true);
                        swipe_reveal.setLockDrag(false);
                    }
                    break;
                case R.id.delete_car:
                    // Clearing the path makes createReturnIntent report typeId 0 when a photo was
                    // passed in, and lets the next cache cleanup delete that file.
                    currentPhotoPath = null;
                    add_custom_car.setVisibility(View.VISIBLE);
                    custom_car.setVisibility(View.GONE);
                    swipe_reveal.close(true);
                    // Drag is locked again because no custom photo is left to swipe away.
                    swipe_reveal.setLockDrag(true);
                    delete_custom_car.setAlpha(1f);
                    delete_custom_car.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    /**
     * The launchers are field initialisers because registerForActivityResult must be called before
     * the activity is started.
     */
    private final ActivityResultLauncher<String[]> mPermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), map -> {
                // 一找到沒允許的即停止尋找
                ArrayList<Boolean> permissionList = new ArrayList<>(map.values());

                // A single denial shows the explanation dialog and the camera stays closed. Only
                // when every requested permission, here just CAMERA, is granted does the camera
                // open.
                for (boolean result : permissionList) {
                    if (!result) {
                        showPermissionsDialog();
                        return;
                    }
                }

                openCameraIntent();
    });

    private final ActivityResultLauncher<Intent> mSettingLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Whatever the user did in settings, the permission is checked again on return,
                // which either opens the camera or shows the dialog again.
                checkCameraPermission();
    });

    private final ActivityResultLauncher<Uri> mTakePictureLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(), success -> {
                // A cancelled capture or a null target leaves the current photo and the screen
                // unchanged.
                if (success) {
                    if (mTakePictureUri != null) {
                        // The file path is stored rather than the content Uri, because
                        // generateTempImageFile compares file paths and the caller receives the
                        // path as carImagePath.
                        currentPhotoPath = mTakePictureUri.getPath();
                        UIHelper.reduceImageDimensions(custom_car, currentPhotoPath);

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("typeId", 4);
                        resultIntent.putExtra("carImagePath", currentPhotoPath);
                        setResult(RESULT_OK, resultIntent);

                        finish();
                    }
                }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_list);
        setSupportActionBar((Toolbar) findViewById(R.id.app_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        Intent intent = getIntent();
        // A value of 2 or 1 gets its own layout variant. Any other value, including a missing
        // extra that reads as 0, gets the default car set.
        int ledType = intent.getIntExtra("LEDTYPE", 0);

        car_name1 = (TextView) findViewById(R.id.car_name1);
        car_name2 = (TextView) findViewById(R.id.car_name2);
        car_name3 = (TextView) findViewById(R.id.car_name3);
        motorcycle_name1 = (TextView) findViewById(R.id.motorcycle_name1);

        car_shape1 = (ImageView) findViewById(R.id.car_shape1);
        car_shape2 = (ImageView) findViewById(R.id.car_shape2);
        car_shape3 = (ImageView) findViewById(R.id.car_shape3);
        car_shape4 = (ImageView) findViewById(R.id.car_shape4);
        motorcycle_shape1 = (ImageView) findViewById(R.id.motorcycle_shape1);

        // 自訂車型
        custom_car = (ImageView) findViewById(R.id.custom_car_shape);
        // The custom-photo controls are wired here. The four car shapes and the motorcycle are
        // wired after their images are set.
        custom_car.setOnClickListener(mListener);
        add_custom_car = (ImageView) findViewById(R.id.add_custom_car_shape);
        add_custom_car.setOnClickListener(mListener);
        findViewById(R.id.add_new_car_shape).setOnClickListener(mListener);

        delete_custom_car = (ImageView) findViewById(R.id.delete_new_car_shape);
        delete_custom_car.setOnClickListener(mListener);

        // 滑動刪除自訂車
        swipe_reveal = (SwipeRevealLayout) findViewById(R.id.swipe_to_delete);
        // Dragging stays locked until onStart shows a custom photo or the delete icon is tapped.
        swipe_reveal.setLockDrag(true);
        findViewById(R.id.delete_car).setOnClickListener(mListener);

        initCarImageView(ledType);
        initCarText(ledType);

        car_shape1.setOnClickListener(mListener);
        car_shape2.setOnClickListener(mListener);
        car_shape3.setOnClickListener(mListener);
        car_shape4.setOnClickListener(mListener);
        motorcycle_shape1.setOnClickListener(mListener);

        // Set here so that onStart, which runs next, can show the photo that was passed in.
        currentPhotoPath = intent.getStringExtra("carImagePath");
        previousPhotoPath = currentPhotoPath;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the photo is shown again after returning from the camera or the
        // settings page. An empty string counts as no photo.
        if (currentPhotoPath != null && !currentPhotoPath.isEmpty()) {
            UIHelper.reduceImageDimensions(custom_car, currentPhotoPath);
            swipe_reveal.setLockDrag(false);
            add_custom_car.setVisibility(View.GONE);
            custom_car.setVisibility(View.VISIBLE);
            delete_custom_car.setAlpha(1f);
            delete_custom_car.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home sets the result the same way back does, then finishes.
            createReturnIntent();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUnifiedBackPressed() {

        createReturnIntent();

        super.onUnifiedBackPressed();
    }

    private void createReturnIntent() {
        Intent resultIntent = new Intent();
        // Launched with a photo that the user then deleted: current is null and previous is not,
        // so typeId is 0. Every other combination sends 4.
        if (currentPhotoPath == null && previousPhotoPath != null) {
            resultIntent.putExtra("typeId", 0);
        } else {
            resultIntent.putExtra("typeId", 4);
        }

        resultIntent.putExtra("carImagePath", currentPhotoPath);
        setResult(RESULT_OK, resultIntent);
    }

    private void initCarText(int ledType) {
        // For lightbar layouts (ledType 2) the texts from the layout file are left as they are.
        if (ledType != 2) {
            car_name1.setTextColor(Color.WHITE);
            car_name1.setText(R.string.car1);
            car_name2.setTextColor(Color.WHITE);
            car_name2.setText(R.string.car2);
            car_name3.setTextColor(Color.WHITE);
            car_name3.setText(R.string.car3);

            if (ledType == 1) {
                motorcycle_name1.setTextColor(Color.WHITE);
                motorcycle_name1.setText(R.string.motorcycle);
            } else {
                motorcycle_name1.setVisibility(View.GONE);
            }
        }
    }


    private void initCarImageView(int ledType) {
        // ledType 2 shows four lightbar shapes and hides the motorcycle slot. ledType 1 shows
        // three dome shapes plus the motorcycle and hides slot four. Any other value shows three
        // cars only.
        if(ledType == 2){
            car_shape1.setImageResource(lightbarCarImage[0]);
            car_shape2.setImageResource(lightbarCarImage[1]);
            car_shape3.setImageResource(lightbarCarImage[2]);
            car_shape4.setImageResource(lightbarCarImage[3]);
            findViewById(R.id.motorcycle_shape1_layout).setVisibility(View.GONE);
            findViewById(R.id.car_shape4_layout).setVisibility(View.VISIBLE);
        } else if(ledType == 1){
            car_shape1.setImageResource(domeCarImage[0]);
            car_shape2.setImageResource(domeCarImage[1]);
            car_shape3.setImageResource(domeCarImage[2]);
            motorcycle_shape1.setImageResource(domeCarImage[3]);
            findViewById(R.id.car_shape4_layout).setVisibility(View.GONE);
        } else {
            car_shape1.setImageResource(carImage[0]);
            car_shape2.setImageResource(carImage[1]);
            car_shape3.setImageResource(carImage[2]);
            findViewById(R.id.motorcycle_shape1_line).setVisibility(View.GONE);
            findViewById(R.id.motorcycle_shape1_layout).setVisibility(View.GONE);
            findViewById(R.id.car_shape4_layout).setVisibility(View.GONE);
        }
    }

    private void checkCameraPermission() {
        // Always goes through the launcher, even when permission is already held, and the callback
        // then opens the camera.
        mPermissionsLauncher.launch(new String[] {Manifest.permission.CAMERA} );
    }

    private void openSettingPage() {
        // 進入APP詳情設定頁
        Uri appInfoUri = Uri.parse("package:" + getPackageName());
        // Opens this app's details page in system settings, where the user can grant the camera
        // permission.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfoUri);
        mSettingLauncher.launch(intent);
    }

    private void showPermissionsDialog() {
        // Back and outside taps cannot dismiss the dialog. Confirm requests the permission again,
        // settings opens the details page, and the neutral button only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.msg_permission_access_camera, getString(R.string.app_name)))
                .setMessage(R.string.msg_permission_access_camera_description)
                .setPositiveButton(R.string.button_confirm,
                        (dialog, which) -> checkCameraPermission())
                .setNegativeButton(R.string.btn_settings,
                        (dialog, which) -> openSettingPage())
                .setNeutralButton(R.string.button_cancel,
                        null)
                .setCancelable(false)
                .show();

        // Applied after show() because getButton returns null until the dialog has been created.
        // The all-caps flag comes from a boolean resource.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(getResources().getBoolean(R.bool.AllCamps));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(getResources().getBoolean(R.bool.AllCamps));
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(getResources().getBoolean(R.bool.AllCamps));
    }

    private void openCameraIntent() {
        // Null means the folder could not be created. A toast has already been shown, and no
        // capture starts.
        File photoFile = generateTempImageFile(this);
        if (photoFile == null) {
            return;
        }
        mTakePictureUri = Uri.fromFile(photoFile);

        // The camera app receives a content Uri, and getUriForFile needs a FileProvider declared
        // with the package name plus ".fileprovider" as its authority.
        Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);

        mTakePictureLauncher.launch(photoUri);
    }


    public File generateTempImageFile(Context context) {
        // A null context fails at once with a NullPointerException.
        Objects.requireNonNull(context, "content is null");

        // Captures are kept in the app cache under TempImage.
        File directory = new File(context.getCacheDir(), "TempImage");

        // 如果指定的文件目录不存在，则进行创建
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                // 目录创建失败，请打印文件目录路径
                Toast.makeText(this, directory.getAbsolutePath() + " mkdirs failed", Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // Every file already in the folder is deleted first, except the photo currently shown as
        // the custom car, so earlier captures do not pile up. A failed delete only shows a toast.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getAbsolutePath().equals(currentPhotoPath)) {
                    continue;
                }
                if (!file.delete()) {
                    // 文件删除失败请打印文件路径
                    Toast.makeText(this, file.getAbsolutePath() + " delete failed", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // A random UUID name gives each capture a new file, so it never matches the path spared
        // during cleanup.
        String uuid = UUID.randomUUID().toString();
        return new File(directory, uuid + ".jpg");
    }

    @Override
    protected void onStop() {
        // The broadcast goes out before super.onStop, where BaseActivity updates the shared
        // activity count.
        BroadcastUtil.sendActivityOnStop(this);
        super.onStop();
    }
}
