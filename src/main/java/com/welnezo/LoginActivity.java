/*
 * Sign-in screen offering an OAuth provider flow, Google One Tap and a guest entry. Each
 * successful path calls loginSuccess, which stores a provider code under loginType in the shared
 * preferences file and moves on to HomeActivity. The Google path also stores its ID token there,
 * so HomeSettingActivity can reauthenticate later. The progress dialog shown on each click must be
 * dismissed on every failure or cancel. A user already signed in to Firebase is sent straight to
 * HomeActivity from onStart.
 */
package com.welnezo;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity {
    private ImageView btnApple, btnGoogle, btnGuest;
    private FirebaseAuth mAuth;
    private SignInClient oneTapClient;
    private BeginSignInRequest signInRequest;
    private MessageDialog messageDialog;
    /**
     * Request code that ties the One Tap pending intent, launched in the Google click handler, to
     * the result handled in onActivityResult.
     */
    private final int REQ_ONE_TAP = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login,R.color.background);

        btnApple = findViewById(R.id.btn_apple);
        btnGoogle = findViewById(R.id.btn_google);
        btnGuest = findViewById(R.id.btn_guest);

        mAuth = FirebaseAuth.getInstance();

        // Builds the One Tap client and request before any click handler can use them.
        googleSetting();
        messageDialog = new MessageDialog(this);

        btnApple.setOnClickListener(v -> {
            messageDialog.show();
            // Asks the apple.com provider for the account's email and name scopes.
            OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
            List<String> scopes =
                    new ArrayList<String>() {
                        {
                            add("email");
                            add("name");
                        }
                    };

            provider.setScopes(scopes);
            // A pending result from an earlier flow only gets no-op listeners; the new sign-in
            // below starts either way.
            Task<AuthResult> pendingAuthResult = mAuth.getPendingAuthResult();
            if (pendingAuthResult != null)
                pendingAuthResult.addOnSuccessListener(authResult -> {})
                        .addOnFailureListener(e -> {});
            // Success stores code 1; cancel and failure both close the dialog and show the same
            // toast.
            mAuth.startActivityForSignInWithProvider(this, provider.build())
                    .addOnSuccessListener(authResult -> loginSuccess(1))
                    .addOnCanceledListener(() -> {
                        messageDialog.dismiss();
                        Toast.makeText(this, getString(R.string.loginViewController_toast_login_fail), Toast.LENGTH_SHORT).show();
                    })
                    .addOnFailureListener(e -> {
                        Toast.makeText(this, getString(R.string.loginViewController_toast_login_fail), Toast.LENGTH_SHORT).show();
                        messageDialog.dismiss();
                    });
        });

        btnGoogle.setOnClickListener(v -> {
            messageDialog.show();
            // beginSignIn yields a pending intent for the One Tap UI, which is launched for a
            // result; the sign-in itself completes in onActivityResult.
            oneTapClient.beginSignIn(signInRequest).addOnSuccessListener(this, result -> {
                try {
                    startIntentSenderForResult(result.getPendingIntent().getIntentSender(), REQ_ONE_TAP, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    if (messageDialog.isShowing())
                        messageDialog.dismiss();
                    Toast.makeText(this, getString(R.string.loginViewController_toast_login_fail), Toast.LENGTH_SHORT).show();
                }
            })
            .addOnCanceledListener(() -> {
                if (messageDialog.isShowing())
                    messageDialog.dismiss();
                Toast.makeText(this, getString(R.string.loginViewController_toast_login_fail), Toast.LENGTH_SHORT).show();
            })
            .addOnFailureListener(this, e -> {
                if (messageDialog.isShowing())
                    messageDialog.dismiss();
                Toast.makeText(this, getString(R.string.loginViewController_toast_login_fail), Toast.LENGTH_SHORT).show();
            });
        });

        // The guest entry stores code 4 without signing in to Firebase.
        btnGuest.setOnClickListener(v -> loginSuccess(4));
    }

    /**
     * Offers both saved passwords and Google ID tokens. Every account on the device is listed, not
     * only ones used here before, and nothing is auto-selected. The server client ID names the
     * backend that the ID token is issued for.
     */
    private void googleSetting(){
        oneTapClient = Identity.getSignInClient(this);
        signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .setAutoSelectEnabled(false)
                .build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_ONE_TAP:
                try {
                    // A cancel closes the dialog here but doesn't return, so the credential lookup
                    // below still runs; any ApiException it throws is caught at the end.
                    if (resultCode == RESULT_CANCELED)
                        messageDialog.dismiss();

                    // Only the Google ID token is used. A result with no token, such as a
                    // saved-password credential, takes the failure branch.
                    String idToken = oneTapClient.getSignInCredentialFromIntent(data).getGoogleIdToken();
                    if (idToken !=  null) {
                        AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(idToken, null);
                        mAuth.signInWithCredential(firebaseCredential).addOnCompleteListener(this, task -> {
                            if (task.isSuccessful()) {
                                // Saves the token under googleIdToken so that
                                // HomeSettingActivity.googleAuth can reauthenticate before
                                // deleting the account.
                                SharedPreferences.Editor editor = getSharedPreferences("com.welnezo.preferences", MODE_PRIVATE).edit();
                                editor.putString("googleIdToken", idToken).apply();
                                loginSuccess(2);
                            }
                            else {
                                messageDialog.dismiss();
                                Toast.makeText(this, getString(R.string.loginViewController_toast_login_fail), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        messageDialog.dismiss();
                        Toast.makeText(this, getString(R.string.loginViewController_toast_login_fail), Toast.LENGTH_SHORT).show();
                    }
                } catch (ApiException e) {
                    if (messageDialog.isShowing())
                        messageDialog.dismiss();
                    Toast.makeText(this, getString(R.string.loginViewController_toast_login_fail), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Records the provider code (1, 2 or 4 from this class) under loginType, where
     * HomeSettingActivity reads it. It then closes the dialog if it is still showing and replaces
     * this screen with HomeActivity.
     */
    private void loginSuccess(int type){
        SharedPreferences.Editor editor = getSharedPreferences("com.welnezo.preferences", MODE_PRIVATE).edit();
        editor.putInt("loginType", type).apply();
        if (messageDialog.isShowing())
            messageDialog.dismiss();
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A Firebase user who is still signed in skips the buttons entirely.
        if (mAuth.getCurrentUser() != null) {
            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
