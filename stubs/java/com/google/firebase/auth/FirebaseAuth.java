// Stands in for Firebase Auth (not served): no user is signed in until signInWithCredential gets
// a credential with a token. A provider web flow (apple.com) signs in the account that system
// property "auth.<provider id>" names (e.g. -Dauth.apple.com=ann@example.com); unset, it fails,
// as no provider is reachable here.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        AuthCredential credential = providerFlow(provider);
        return credential == null ? noProvider(provider) : signInWithCredential(credential);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.token == null)
            return Tasks.forException(new FirebaseException("no credential"));
        currentUser = new FirebaseUser(credential);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public void signOut() {
        currentUser = null;
    }

    void removeUser(FirebaseUser user) {
        if (currentUser == user)
            currentUser = null;
    }

    /** The provider's answer: an unsigned ID token (JWT) of the account the setting names, or null without one. */
    static AuthCredential providerFlow(OAuthProvider provider) {
        String account = System.getProperty("auth." + provider.providerId);
        if (account == null || account.isEmpty())
            return null;
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String claims = "{\"iss\":\"" + provider.providerId + "\",\"email\":" + JSONObject.quote(account) + "}";
        return new AuthCredential(provider.providerId, Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags)
                + "." + Base64.encodeToString(claims.getBytes(), flags) + ".");
    }

    static Task<AuthResult> noProvider(OAuthProvider provider) {
        return Tasks.forException(new FirebaseException("sign-in provider " + provider.providerId + " is not reachable"));
    }
}
