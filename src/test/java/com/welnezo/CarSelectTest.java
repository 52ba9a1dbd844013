/*
 * Checks the result intent of CarSelectActivity in three cases. First, which vehicle pictures show
 * for each LEDTYPE extra and the typeId each returns. Second, the camera path through the file
 * provider, which returns typeId 4 with the photo's path. Third, deleting a custom photo, which
 * returns typeId 0 without a path. Results are read from Robolectric's shadow of the activity
 * rather than from a calling screen.
 */
package com.welnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The vehicle picture. */
@RunWith(RobolectricTestRunner.class)
public class CarSelectTest {
    @After
    public void close() {
        StartUpTest.closeAll();
    }

    /**
     * Points the given intent, with whatever extras it carries, at CarSelectActivity.
     * StartUpTest.launch starts it and get returns the activity.
     */
    private static Activity open(Intent extras) throws Exception {
        return StartUpTest.launch(extras.setClassName(RuntimeEnvironment.getApplication(), CarSelectActivity.class.getName())).get();
    }

    @Test
    public void vehicleSetsFollowTheLedType() throws Exception {
        // LEDTYPE 2 shows car shape 4 and hides the motorcycle shapes; tapping shape 4 returns
        // typeId 3.
        Activity lightBar = open(new Intent().putExtra("LEDTYPE", 2));
        assertEquals(View.VISIBLE, lightBar.findViewById(R.id.car_shape4_layout).getVisibility());
        assertEquals(View.GONE, lightBar.findViewById(R.id.motorcycle_shape1_layout).getVisibility());
        lightBar.findViewById(R.id.car_shape4).performClick();
        assertEquals(3, shadowOf(lightBar).getResultIntent().getIntExtra("typeId", -1));

        // LEDTYPE 1 hides car shape 4, and motorcycle shape 1 returns typeId 5.
        Activity dome = open(new Intent().putExtra("LEDTYPE", 1));
        assertEquals(View.GONE, dome.findViewById(R.id.car_shape4_layout).getVisibility());
        dome.findViewById(R.id.motorcycle_shape1).performClick();
        assertEquals(5, shadowOf(dome).getResultIntent().getIntExtra("typeId", -1));

        // Without LEDTYPE the motorcycles stay hidden, and car shape 2 returns typeId 1.
        Activity cars = open(new Intent());
        assertEquals(View.GONE, cars.findViewById(R.id.motorcycle_shape1_layout).getVisibility());
        cars.findViewById(R.id.car_shape2).performClick();
        assertEquals(1, shadowOf(cars).getResultIntent().getIntExtra("typeId", -1));
    }

    @Test
    public void cameraPhotoGoesThroughTheFileProvider() throws Exception {
        Activity select = open(new Intent());
        select.findViewById(R.id.add_new_car_shape).performClick();
        // Lets the click's queued work run so the capture intent has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.welnezo.fileprovider", output.getAuthority());
        // The provider URI's last segment names a file in the cache's TempImage folder. The test
        // writes a 40x30 JPEG there in place of the camera app.
        File photo = new File(new File(select.getCacheDir(), "TempImage"), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) { // what the camera app writes
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The result path is that file's path, not anything in the returned intent, so an empty
        // intent is enough.
        shadowOf(select).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(4, result.getIntExtra("typeId", -1));
        assertEquals(photo.getAbsolutePath(), result.getStringExtra("carImagePath"));
        assertTrue(select.isFinishing());
    }

    @Test
    public void deletingTheIncomingPhotoReturnsTypeZero() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "car.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // An incoming carImagePath shows the custom picture.
        Activity select = open(new Intent().putExtra("carImagePath", photo.getAbsolutePath()));
        assertEquals(View.VISIBLE, select.findViewById(R.id.custom_car_shape).getVisibility());
        select.findViewById(R.id.delete_new_car_shape).performClick(); // swipes the delete view open
        select.findViewById(R.id.delete_car).performClick();
        assertEquals(View.VISIBLE, select.findViewById(R.id.add_custom_car_shape).getVisibility());
        ((CarSelectActivity) select).onUnifiedBackPressed(); // the back gesture
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(0, result.getIntExtra("typeId", -1));
        assertEquals(null, result.getStringExtra("carImagePath"));
    }
}
