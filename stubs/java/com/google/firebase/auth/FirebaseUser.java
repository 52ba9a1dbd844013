// Stands in for Firebase Auth's FirebaseUser. Name and e-mail come from the claims of the token
// signed in with (a Google or provider ID token is a JWT, possibly unsigned); other tokens give none.
// Re-authenticating with a provider runs its flow again (FirebaseAuth.providerFlow).
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public class FirebaseUser {
    final AuthCredential credential;
    private JSONObject claims = new JSONObject();

    FirebaseUser(AuthCredential credential) {
        this.credential = credential;
        String[] parts = credential.token == null ? new String[0] : credential.token.split("\\.", -1);
        try {
            if (parts.length == 3)
                claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE)));
        } catch (Exception ignored) {
        }
    }

    public String getDisplayName() {
        return claims.optString("name", null);
    }

    public String getEmail() {
        return claims.optString("email", null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return credential != null && credential.token != null
                && credential.provider.equals(this.credential.provider)
                ? Tasks.forResult(null)
                : Tasks.forException(new IllegalArgumentException("credential does not match the user"));
    }

    public Task<AuthResult> startActivityForReauthenticateWithProvider(Activity activity, OAuthProvider provider) {
        AuthCredential credential = FirebaseAuth.providerFlow(provider);
        if (credential == null)
            return FirebaseAuth.noProvider(provider);
        Task<Void> done = reauthenticate(credential);
        return done.isSuccessful() ? Tasks.forResult(new AuthResult(this)) : Tasks.forException(done.getException());
    }

    public Task<Void> delete() {
        FirebaseAuth.getInstance().removeUser(this);
        return Tasks.forResult(null);
    }
}
