package com.welnezo;

import android.app.Activity;
import android.content.Intent;
import com.welnezo.device.FakeDevices;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the "start" command. Opens the launcher activity (or -Dactivity=...), writes
 * target/screenshots/NAME.png and prints the visible texts. Run with: mvn test -Pstart [-Dactivity=.HomeActivity]
 * Its name does not match Surefire's default includes, so a plain "mvn test" skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        FakeDevices.install(RuntimeEnvironment.getApplication()); // the BLE devices in range (-Ddevices=...)
        Intent intent = Screens.intentFor(System.getProperty("activity", ""));
        try (ActivityController<? extends Activity> controller = Screens.launch(intent)) {
            Activity activity = controller.get();
            Screens.runFor(Long.getLong("settle", 6000)); // one scan round on the home screen
            File png = Screens.screenshot(activity, activity.getClass().getSimpleName());
            System.out.println("[start] activity:   " + activity.getClass().getName());
            System.out.println("[start] screenshot: " + png);
            for (String text : Screens.visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println("[start] text:       " + text);
            }
        }
    }
}
