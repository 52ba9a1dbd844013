/*
 * Robolectric tests of sign-in, the settings screen and the saved config file, plus the screen
 * helpers other test classes share. launch and open start screens through Screens and record each
 * controller in the static OPEN list; closeAll, run after each test here and in ServicesTest,
 * finishes every screen still open, then resets the static fake devices, closes and drops the
 * database singleton, clears the Firebase instances and signs out. Each test starts signed out,
 * clicks buttons and dialog buttons, idles the main looper so posted work runs, and then checks
 * the stored loginType, the current user and the next started activity.
 */
package com.welnezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.welnezo.application.TypesApplication;
import com.welnezo.db.AppDatabase;
import com.welnezo.device.FakeDevices;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in (Apple, Google's account chooser), settings, the settings file saved when the last screen stops. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * A token of three dot-joined parts whose middle part is URL-safe Base64 JSON with a name and
     * an email; the settings test expects that name and email back on screen.
     */
    static final String TOKEN = "h." + Base64.encodeToString(
            "{\"name\":\"Ann Lee\",\"email\":\"ann@example.com\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) + ".s";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signedOut() {
        // FirebaseAuth is a process-wide singleton, so a user signed in by an earlier test would
        // otherwise remain.
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Static so that closeAll, called from other test classes too, sees every screen opened
     * through launch.
     */
    private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<>();

    /**
     * The controller is recorded before returning, so a later failed assertion still leaves the
     * screen for closeAll to finish.
     */
    static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        ActivityController<? extends Activity> c = Screens.launch(intent);
        OPEN.add(c);
        return c;
    }

    /**
     * Takes the activity string Screens.intentFor expects; "" opens LoginActivity and names such
     * as ".HomeActivity" open other screens.
     */
    static Activity open(String activity) throws Exception {
        return launch(Screens.intentFor(activity)).get();
    }

    /** Destroys the screens a test opened, so that their timers stop scanning into the next test. */
    @After
    public void close() {
        closeAll();
    }

    static void closeAll() {
        for (ActivityController<? extends Activity> c : OPEN) {
            // Screens already destroyed are skipped so finish is not called on them again.
            if (!c.get().isDestroyed()) c.get().finish();
            // Idling after each finish lets that screen's lifecycle complete before the next one
            // is finished.
            shadowOf(Looper.getMainLooper()).idle(); // finish() runs pause, stop and destroy
        }
        // Cleared so the next test starts with no recorded screens.
        OPEN.clear();
        try { // static across tests: the devices in range (their @Resetter is not run for a config shadow), the database
            Method reset = FakeDevices.class.getDeclaredMethod("reset");
            reset.setAccessible(true);
            // reset is private and static, so it is made accessible and invoked on null.
            reset.invoke(null);
            // Closing before clearing sInstance means the next getInstance builds a new database
            // rather than returning a closed one.
            AppDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
            Field db = AppDatabase.class.getDeclaredField("sInstance");
            db.setAccessible(true);
            db.set(null, null);
            FirebaseApp.clearInstancesForTest();
            FirebaseAuth.getInstance().signOut();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Pops the next recorded activity start; null when none is left, which several tests assert.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private int loginType() {
        // -1 when the key is absent, meaning no sign-in has been recorded.
        return app.getSharedPreferences("com.welnezo.preferences", Context.MODE_PRIVATE).getInt("loginType", -1);
    }

    @Test
    public void guestOpensHomeAndRecordsType4() throws Exception {
        Activity login = open("");
        assertEquals(LoginActivity.class, login.getClass());
        login.findViewById(R.id.btn_guest).performClick();
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        // Guest sign-in records login type 4 and finishes the login screen.
        assertEquals(4, loginType());
        assertTrue(login.isFinishing());
    }

    @Test
    public void appleSignInFailureShowsToast() throws Exception {
        Activity login = open("");
        login.findViewById(R.id.btn_apple).performClick();
        // Idling runs the sign-in callback; with no test account property set it fails, so
        // loginType stays -1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.loginViewController_toast_login_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, loginType());
    }

    @Test
    public void appleAccountSignsInAndReauthenticatesToDelete() throws Exception {
        // The system property supplies the account this sign-in succeeds with; it is cleared in
        // finally so other tests keep the failure path.
        System.setProperty("auth.apple.com", "ann@example.com");
        try {
            open("").findViewById(R.id.btn_apple).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // This provider records login type 1.
            assertEquals(1, loginType());
            assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
            // Deleting the account reauthenticates, signs the user out and returns to
            // LoginActivity.
            deleteAccount();
            assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
            assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        } finally {
            System.clearProperty("auth.apple.com");
        }
    }

    @Test
    public void googleSignInFailureShowsToast() throws Exception {
        Activity login = open("");
        login.findViewById(R.id.btn_google).performClick();
        // The failure toast is posted later, so wait up to 5000 ms for any toast before comparing
        // its text.
        FakeDevices.await(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(app.getString(R.string.loginViewController_toast_login_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleChooserAnswerSignsIn() throws Exception {
        // One account of type com.google gives the chooser a single row to pick.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        Activity login = open("");
        login.findViewById(R.id.btn_google).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click started PlayServices.AccountChooser; building it from that intent and clicking
        // row 0 sets its result.
        PlayServices.AccountChooser chooser = Robolectric.buildActivity(PlayServices.AccountChooser.class, next()).setup().get();
        shadowOf(chooser.getListView()).performItemClick(0);
        // The chooser's result is handed to the login screen under the request code of its last
        // IntentSender request, as the system would route it.
        shadowOf(login).callOnActivityResult(shadowOf(login).getLastIntentSenderRequest().requestCode,
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Google sign-in records type 2, with the chosen account's email on the Firebase user.
        assertEquals(2, loginType());
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void signedInUserSkipsLogin() throws Exception {
        // A user signed in before the screen opens makes login forward to HomeActivity at once and
        // finish itself.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(TOKEN, null));
        Activity login = open("");
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void settingsShowAccountAndSignOut() throws Exception {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(TOKEN, null));
        app.getSharedPreferences("com.welnezo.preferences", Context.MODE_PRIVATE).edit().putInt("loginType", 2).commit();
        Activity settings = open(".HomeSettingActivity");
        // Name and email come from the payload of TOKEN.
        assertEquals("Ann Lee", ((TextView) settings.findViewById(R.id.txt_user_name)).getText().toString());
        assertEquals("ann@example.com", ((TextView) settings.findViewById(R.id.txt_user_email)).getText().toString());
        // The version label is "V" followed by the package's versionName.
        assertEquals("V" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) settings.findViewById(R.id.txt_version)).getText().toString());
        settings.findViewById(R.id.txt_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's negative button confirms the sign-out: the user becomes null and
        // LoginActivity starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        // signed out with a Facebook login type kept from an older install, the settings still open
        app.getSharedPreferences("com.welnezo.preferences", Context.MODE_PRIVATE).edit().putInt("loginType", 3).commit();
        // The email row is hidden entirely, not left as an empty text.
        assertEquals(View.GONE, open(".HomeSettingActivity").findViewById(R.id.txt_user_email).getVisibility());
    }

    @Test
    public void configSavedWhenLastScreenStopsAndReadBack() throws Exception {
        // launch rather than open, so the test holds the controller of the only open screen and
        // can stop it itself.
        ActivityController<? extends Activity> c = launch(Screens.intentFor(""));
        TypesApplication application = TypesApplication.getInstance();
        application.getOpTopModelObj().typeId = 3;
        application.getOpSeriesModelObj().typeId = 2;
        // Stopping the last screen writes the config file, and readConfigFile then reloads the
        // model type ids from it.
        c.pause().stop();
        application.readConfigFile();
        assertEquals(3, application.getOpTopModelObj().typeId);
        assertEquals(2, application.getOpSeriesModelObj().typeId);
    }

    /**
     * Signs in with the Google credential, stores type 2 and the given token as googleIdToken,
     * then runs the delete flow and returns the settings screen.
     */
    private Activity googleUserSettings(String storedToken) throws Exception {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(TOKEN, null));
        app.getSharedPreferences("com.welnezo.preferences", Context.MODE_PRIVATE).edit()
                .putInt("loginType", 2).putString("googleIdToken", storedToken).commit();
        return deleteAccount();
    }

    /**
     * Taps delete, confirms with the dialog's negative button and idles so reauthentication and
     * deletion finish before the caller checks.
     */
    private Activity deleteAccount() throws Exception {
        Activity settings = open(".HomeSettingActivity");
        settings.findViewById(R.id.txt_delete_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void deleteAccountReauthenticatesWithTheStoredGoogleToken() throws Exception {
        // The stored token is the one the user signed in with, so reauthentication succeeds and
        // the account is deleted.
        googleUserSettings(TOKEN);
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void deleteAccountWithoutStoredTokenFailsAndKeepsTheUser() throws Exception {
        // An empty stored token fails reauthentication: the failure alert shows, the user stays
        // signed in and no screen starts.
        googleUserSettings("");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.settingViewController_alert_authentication_fail_message), message.getText().toString());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);
        assertEquals(null, next());
    }

    @Test
    public void withoutNetworkSettingsShowTheNoteAndOpenNoLink() throws Exception {
        // A null active network makes the settings screen treat the device as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity settings = open(".HomeSettingActivity");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.txt_wifi_note).getVisibility());
        settings.findViewById(R.id.txt_privacy_policy).performClick();
        // While offline, the privacy policy link starts no activity.
        assertEquals(null, next());
    }
}
