/*
 * Settings screen that shows who is signed in, the app version and a connectivity note, and offers
 * sign-in or sign-out, two policy pages and account deletion. onCreate reads the Firebase user
 * into mUser, and reads the provider code into loginType from the preferences file LoginActivity
 * writes. Every click handler checks isNoWiFi first. Deleting an account runs a confirm dialog,
 * then the reauthentication method matching loginType, then deleteDevice; any reauthentication
 * failure goes to authenticationFail, which signs out. Each exit starts HomeActivity or
 * LoginActivity and finishes this screen.
 */
package com.welnezo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;

import java.util.Objects;

public class HomeSettingActivity extends BaseActivity {
    /**
     * Signed-in user as read once in onCreate. Null means nobody is signed in: the login row then
     * opens LoginActivity and the delete row shows a login prompt.
     */
    private FirebaseUser mUser;
    /**
     * Progress dialog shown while reauthentication or deletion runs; every path that ends the wait
     * must dismiss it, because the dialog itself can't be cancelled by the user.
     */
    private MessageDialog messageDialog;
    /**
     * Set only in onCreate from the network state at that moment. Later connectivity changes don't
     * update it, so the gate on each action reflects the state at launch.
     */
    private Boolean isNoWiFi = false;
    /**
     * Provider code saved by LoginActivity: 1 for the apple.com OAuth provider, 2 for Google, 3
     * for Facebook, 4 for guest, and -1 when nothing was saved. It picks the user icon and the
     * reauthentication method.
     */
    private int loginType = -1;
    /**
     * Must match the file name LoginActivity writes to, since both loginType and googleIdToken are
     * read from it.
     */
    private final String PREFS_NAME = "com.welnezo.preferences";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_setting);

        Toolbar topToolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(topToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayShowTitleEnabled(false);

        // The toolbar arrow opens HomeActivity as a new activity and closes this one, the same as
        // onUnifiedBackPressed.
        final ImageView imageView = topToolbar.findViewById(R.id.img_back);
        imageView.setOnClickListener(v -> {
            Intent intent = new Intent(HomeSettingActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        });

        mUser = FirebaseAuth.getInstance().getCurrentUser();
        messageDialog = new MessageDialog(this);

        ImageView typeImg = findViewById(R.id.img_user);
        TextView typeText = findViewById(R.id.txt_user_name);
        TextView emailText = findViewById(R.id.txt_user_email);
        TextView loginLogoutText = findViewById(R.id.txt_login);
        TextView privacyPolicyText = findViewById(R.id.txt_privacy_policy);
        TextView caPrivacyPolicyText = findViewById(R.id.txt_california_collection);
        TextView deleteAccountText = findViewById(R.id.txt_delete_account);
        TextView versionText = findViewById(R.id.txt_version);
        // Shows "V" plus the package version name, or empty text if the lookup fails.
        versionText.setText(getVersionName(this));

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        loginType = preferences.getInt("loginType", -1);

        // A null active network, or one that isn't available, counts as offline. The note becomes
        // visible and isNoWiFi then blocks every action below.
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isAvailable()){
            TextView noWiFiText = findViewById(R.id.txt_wifi_note);
            noWiFiText.setVisibility(View.VISIBLE);
            isNoWiFi = true;
        }

        if (mUser != null) {
            // Codes other than 1 to 3, such as 4 or -1, leave the layout's default icon and name,
            // but the email below is still shown.
            switch (loginType) {
                case 1:
                    typeImg.setImageResource(R.drawable.ic_apple_user);
                    // The apple.com path shows a string resource instead of the account's display
                    // name.
                    typeText.setText(getString(R.string.settingViewController_display_unname));
                    break;
                case 2:
                    typeImg.setImageResource(R.drawable.ic_google_user);
                    typeText.setText(mUser.getDisplayName());
                    break;
                case 3:
                    typeImg.setImageResource(R.drawable.ic_facebook_user);
                    typeText.setText(mUser.getDisplayName());
                    break;
            }

            emailText.setVisibility(View.VISIBLE);
            emailText.setText(mUser.getEmail());
            // With a user present this row becomes the log-out entry; without one it keeps the
            // layout text and leads to LoginActivity.
            loginLogoutText.setText(getString(R.string.settingViewController_tableviewCell_label1));
        }

        loginLogoutText.setOnClickListener(v -> {
            if (isNoWiFi)
                showNoWiFiDialog();
            else if(mUser!=null) {
                // The negative button carries the log-out action, and the positive one only closes
                // the dialog.
                final AlertDialog alertDialog = new AlertDialog.Builder(HomeSettingActivity.this)
                        .setMessage(R.string.settingViewController_alert_actionsheet_message)
                        .setNegativeButton(R.string.settingViewController_alert_actionsheet_logOut, (dialog, which) -> {
                            FirebaseAuth.getInstance().signOut();
                            Intent intent = new Intent(HomeSettingActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        })
                        .setPositiveButton(R.string.settingViewController_alert_actionsheet_cancel, (dialog, which) -> {
                        })
                        .show();
                // getButton returns the buttons only once the dialog is shown, which is why the
                // builder calls show() first. Here ok holds the cancel button, coloured c1, and
                // cancel holds the log-out button, coloured c6.
                Button ok = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                ok.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.c1));
                cancel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.c6));
            }
            else {
                Intent intent = new Intent(HomeSettingActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        privacyPolicyText.setOnClickListener(v -> {
            if (isNoWiFi)
                showNoWiFiDialog();
            else {
                // Opens the privacy policy page through an implicit ACTION_VIEW intent without
                // finishing this screen, so Back returns here.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://vendor.example/policies/privacy-policy"));
                startActivity(intent);
            }
        });

        caPrivacyPolicyText.setOnClickListener(v -> {
            if (isNoWiFi)
                showNoWiFiDialog();
            else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Same policy page as above, opened with a fragment anchor that jumps to one
                // section.
                intent.setData(Uri.parse("https://vendor.example/policies/privacy-policy#point10"));
                startActivity(intent);
            }
        });

        deleteAccountText.setOnClickListener(v -> {
            if (isNoWiFi)
                showNoWiFiDialog();
            else if (mUser != null) {
                // Confirm (the negative button) shows the progress dialog and starts
                // reauthentication. The account is deleted only after that succeeds, in
                // deleteDevice.
                final AlertDialog alertDialog = new AlertDialog.Builder(HomeSettingActivity.this)
                        .setMessage(R.string.settingViewController_alert_actionsheet_delete_message)
                        .setNegativeButton(R.string.settingViewController_alert_actionsheet_confirm, (dialog, which) -> {
                            messageDialog.show();
                            // Only codes 1 to 3 start a reauthentication.
                            switch (loginType) {
                                case 1:
                                    appleAuth();
                                    break;
                                case 2:
                                    googleAuth();
                                    break;
                                case 3:
                                    facebookAuth();
                                    break;
                            }
                        })
                        .setPositiveButton(R.string.settingViewController_alert_actionsheet_cancel, (dialog, which) -> {
                        })
                        .show();
                Button ok = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                ok.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.c1));
                cancel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.c6));
            } else
                showLoginDialog();
        });
    }

    /**
     * Prompt shown when delete is tapped with nobody signed in. setCancelable(false) blocks Back
     * and outside touches, so the user must choose between logging in and cancelling.
     */
    private void showLoginDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.setting_check_login_dialog_title)
                .setMessage(R.string.setting_check_login_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.setting_check_login_dialog_ok, (dialogInterface, i) -> toLoginPage())
                .setNegativeButton(getString(R.string.button_cancel), (dialog, id) -> {                })
                .show();
    }

    private void toLoginPage() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shared by every click handler while isNoWiFi is set; it only informs and changes no state.
     */
    private void showNoWiFiDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning_title)
                .setMessage(R.string.settingViewController_alert_no_internet_message)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                })
                .show();
    }

    /**
     * Builds the version label from this package's PackageInfo; for example, versionName 2.3 gives
     * V2.3. If the package can't be found, the stack trace is printed and an empty string is
     * returned.
     */
    private String getVersionName(Context context) {
        String version = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = "V" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Reauthenticates mUser through the apple.com OAuth provider, which launches its own sign-in
     * activity. Success leads to deleteDevice and failure to authenticationFail.
     */
    private void appleAuth(){
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
        mUser.startActivityForReauthenticateWithProvider(this, provider.build())
                .addOnSuccessListener(authResult -> deleteDevice())
                .addOnFailureListener(e -> authenticationFail());
    }

    private void googleAuth(){
        // Reads the Google ID token that LoginActivity stored after its last successful Google
        // sign-in. The empty default means none was stored, and that goes straight to the failure
        // path.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String idToken = preferences.getString("googleIdToken", "");
        if (idToken.equals("")) {
            authenticationFail();
        }
        else {
            // The null second argument builds the credential from the ID token alone, with no
            // access token.
            AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
            mUser.reauthenticate(credential).addOnCompleteListener(task -> {
                if (task.isSuccessful())
                    deleteDevice();
                else
                    authenticationFail();
            });
        }
    }

    private void facebookAuth(){
        // Builds the credential from the Facebook SDK's current access token.
        AuthCredential credential = FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken());
        mUser.reauthenticate(credential).addOnCompleteListener(task -> {
            if (task.isSuccessful())
                deleteDevice();
            else {
                authenticationFail();
                messageDialog.dismiss();
            }
        });
    }

    /**
     * Common failure path for reauthentication. It closes the progress dialog, then shows a
     * message whose only button signs out and opens LoginActivity; touches outside the dialog
     * don't close it.
     */
    private void authenticationFail() {
        messageDialog.dismiss();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.settingViewController_alert_authentication_fail_message)
                .setNegativeButton(R.string.button_ok, (dialog1, which) -> {
                    FirebaseAuth.getInstance().signOut();
                    Intent intent = new Intent(HomeSettingActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Runs only after one of the three reauthentication methods succeeds, since Firebase account
     * deletion needs a recent sign-in.
     */
    private void deleteDevice() {
        // Deletes whoever is current now, not the mUser captured in onCreate. requireNonNull
        // throws if that user is already gone. On success the user is signed out and LoginActivity
        // opens. On failure the progress dialog closes, a toast shows and the screen stays.
        Objects.requireNonNull(FirebaseAuth.getInstance().getCurrentUser()).delete()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        FirebaseAuth.getInstance().signOut();
                        Intent intent = new Intent(HomeSettingActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .addOnFailureListener(e -> {
                    messageDialog.dismiss();
                    Toast.makeText(HomeSettingActivity.this, R.string.settingViewController_toast_delete_fail, Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Back navigation mirrors the toolbar arrow: it opens HomeActivity and finishes this screen.
     */
    @Override
    protected void onUnifiedBackPressed() {
        Intent intent = new Intent(HomeSettingActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On each start, a Facebook-path user who had a network at launch is reauthenticated
        // behind the progress dialog. A failure runs authenticationFail, which signs out. onCreate
        // has already set loginType, mUser and isNoWiFi by this point.
        if (loginType == 3 && mUser != null && !isNoWiFi) {
            messageDialog.show();
            AuthCredential credential = FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken());
            mUser.reauthenticate(credential).addOnCompleteListener(task -> {
                if (!task.isSuccessful())
                    authenticationFail();
                // Dismissed on both success and failure; on failure, authenticationFail has
                // already dismissed it once.
                messageDialog.dismiss();
            });
        }
    }
}
