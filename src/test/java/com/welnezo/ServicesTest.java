/*
 * Robolectric tests for the app's background entry points: push messages handled by FcmService and
 * JpushReceiver, the country and vendor topics subscribed when the home screen starts, the
 * notification ForegroundService posts in music mode, the CarService binder driven by a minimal
 * car host, and the vendor device sets kept by TypesApplication. Screens opened here go through
 * StartUpTest.open, so they join the static list that StartUpTest.closeAll finishes after each
 * test, along with its reset of the fake devices and the database. Notifications are read back
 * from the shadow NotificationManager, and started activities from the shadow application.
 */
package com.welnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.car.app.HandshakeInfo;
import androidx.car.app.ICarApp;
import androidx.car.app.ICarHost;
import androidx.car.app.IAppManager;
import androidx.car.app.IOnDoneCallback;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.TemplateWrapper;
import androidx.car.app.serialization.Bundleable;

import com.google.firebase.messaging.RemoteMessage;
import com.welnezo.android_auto.CarService;
import com.welnezo.PlayServices.Topics;
import com.welnezo.application.TypesApplication;
import com.welnezo.device.FakeDevices;
import com.welnezo.service.FcmService;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages and topics, the Android Auto service, the music notification. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fails unless exactly one notification is posted, so a test that posts none or two fails here
     * instead of checking the wrong one.
     */
    private Notification onlyNotification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * Uses StartUpTest's teardown because the screens opened here were recorded in its static
     * list.
     */
    @After
    public void close() {
        StartUpTest.closeAll();
    }

    @Test
    public void homeStartSubscribesTheCountryAndAChangeMovesItsTopics() throws Exception {
        SharedPreferences fcm = app.getSharedPreferences("SHARED_PREF_FCM", Context.MODE_PRIVATE);
        StartUpTest.open(".HomeActivity");
        // FakeDevices.await polls for up to 5000 ms; Robolectric's default en-US locale gives
        // country US, which must reach both the stored FCM_COUNTRY preference and the subscribed
        // topics.
        assertTrue(FakeDevices.await(() -> "US".equals(fcm.getString("FCM_COUNTRY", "")) && Topics.of(app).contains("US"), 5000));
        ((TypesApplication) app).saveVendorDevice("C0:00:00:00:00:0A", false, true); // an AutoZone device
        // Saving a vendor device adds the topic made of the country, an underscore and the vendor
        // name.
        assertTrue(FakeDevices.await(() -> Topics.of(app).contains("US_AutoZone"), 5000));
        // Switching the qualifiers to en-rAU and reopening home changes the country to AU; one
        // await checks both new topics present and both old ones gone, so a partial move fails.
        RuntimeEnvironment.setQualifiers("en-rAU");
        StartUpTest.open(".HomeActivity");
        List<String> moved = Arrays.asList("AU", "AU_AutoZone");
        assertTrue(FakeDevices.await(() -> "AU".equals(fcm.getString("FCM_COUNTRY", "")) && Topics.of(app).containsAll(moved)
                && Collections.disjoint(Topics.of(app), Arrays.asList("US", "US_AutoZone")), 5000));
    }

    @Test
    public void fcmNotificationOpensHome() {
        // Granted first because posting notifications is a runtime permission on recent API
        // levels.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Bundle push = new Bundle();
        // The gcm.n.* keys are the Firebase notification fields that RemoteMessage exposes through
        // getNotification.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "New kit");
        push.putString("gcm.n.body", "Now in store");
        push.putString("gcm.n.image", "http://localhost:9/kit.png"); // plain http, and nothing answers: no picture
        // setupService creates the service first, so onMessageReceived runs with a live context as
        // on real delivery.
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(push));
        Notification n = onlyNotification();
        assertEquals("New kit", n.extras.getString(Notification.EXTRA_TITLE));
        // contentIntent is a PendingIntent; its shadow returns the saved Intent, whose component
        // must be HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void jpushNotificationOpenedOpensHome() {
        // An empty EXTRA_EXTRA string is the smallest payload the opened action is given here.
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, "");
        new JpushReceiver().onReceive(app, opened);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("OPENNOTYFUNCTION", false));
    }

    @Test
    public void musicModeNotificationOpensItsScreen() {
        Intent start = new Intent(app, ForegroundService.class).putExtra("Mode", "Local Music")
                .putExtra("Song_title", "Drive").putExtra("Activity", "ProSeriesActivity");
        // create() then startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, using
        // the extras of the start intent.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("type_s_led.channel", n.getChannelId());
        // The title is the localized local-music label, " - ", then the song title, e.g. "<label>
        // - Drive".
        assertEquals(app.getString(R.string.pro_series_local_music) + " - Drive", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ProSeriesActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A car host in its plainest form: handshake, create the app, ask for its template. */
    private static List<Object> carHost(ICarApp carApp) throws Exception {
        // Replies are appended in call order: 0 handshake, 1 onAppCreate, 2 the app manager
        // binder, 3 the template; a null response is stored as "ok".
        List<Object> replies = new ArrayList<>();
        IOnDoneCallback done = new IOnDoneCallback.Stub() {
            @Override public void onSuccess(Bundleable response) throws android.os.RemoteException {
                // Unpacking a Bundleable can throw; the exception is stored as a reply so the test
                // sees it instead of losing it inside a binder callback.
                try { replies.add(response == null ? "ok" : response.get()); } catch (Exception e) { replies.add(e); }
            }
            @Override public void onFailure(Bundleable failure) { replies.add("failed"); }
        };
        // HandshakeInfo carries the host package name and the host's car app API level, here 7.
        carApp.onHandshakeCompleted(Bundleable.create(new HandshakeInfo("com.example.carhost", 7)), done);
        // A refused handshake ends the exchange, leaving just the "failed" marker at index 0.
        if (!"ok".equals(replies.get(0))) return replies;
        // A host stub whose getHost returns null for every type, enough for onAppCreate to
        // complete.
        ICarHost host = new ICarHost.Stub() {
            @Override public void startCarApp(Intent intent) {}
            @Override public IBinder getHost(String type) { return null; }
            @Override public void finish() {}
        };
        carApp.onAppCreate(host, new Intent(), RuntimeEnvironment.getApplication().getResources().getConfiguration(), done);
        carApp.getManager("app", done);
        // Idling the main looper lets posted work deliver the manager reply before index 2 is
        // read, and again after getTemplate so the template arrives.
        shadowOf(Looper.getMainLooper()).idle();
        ((IAppManager) replies.get(2)).getTemplate(done);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    @Test
    public void carServiceAcceptsAnyHostOnlyInDebugBuilds() throws Exception {
        Intent bind = new Intent("androidx.car.app.CarAppService").setClass(app, CarService.class);
        CarService service = Robolectric.setupService(CarService.class);
        // Without the debuggable flag the handshake from the test host fails.
        assertEquals("failed", carHost(ICarApp.Stub.asInterface(service.onBind(bind))).get(0));

        // The flag is set on the shared ApplicationInfo and a fresh service is created, after
        // which the last reply is the template wrapper.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        service = Robolectric.setupService(CarService.class);
        List<Object> replies = carHost(ICarApp.Stub.asInterface(service.onBind(bind)));
        MessageTemplate screen = (MessageTemplate) ((TemplateWrapper) replies.get(replies.size() - 1)).getTemplate();
        assertEquals(app.getString(R.string.app_name), screen.getTitle().toString());
    }

    @Test
    public void fcmMessageWithDataShowsNothing() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "New kit");
        // A data key beside the notification fields makes the service post nothing.
        push.putString("promo", "1");
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(push));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void vendorSetsKeepEachAddressOnceAndMarkEmptySets() {
        TypesApplication application = (TypesApplication) app;
        application.saveVendorDevice("C0:00:00:00:00:0A", false, true);
        assertTrue(application.haveAutoZone());
        application.saveVendorDevice("C0:00:00:00:00:0A", false, false); // already an AutoZone device
        assertFalse(application.haveWalmart());
        assertFalse(application.isFirstAddDevice("C0:00:00:00:00:0A"));
        // With the first flag true the address leaves the vendor set; the emptied set reads as
        // having no device and the address counts as new again.
        application.saveVendorDevice("C0:00:00:00:00:0A", true, true);
        assertFalse(application.haveAutoZone()); // the "null" marker, not a device
        assertTrue(application.isFirstAddDevice("C0:00:00:00:00:0A"));
    }
}
