// Stands in for Firebase Auth (not served): no user is signed in until signInWithCredential gets
// a credential with a token. Provider web flows (apple.com) fail, as no provider is reachable here.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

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
        return noProvider(provider);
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

    static Task<AuthResult> noProvider(OAuthProvider provider) {
        return Tasks.forException(new FirebaseException("sign-in provider " + provider.providerId + " is not reachable"));
    }
}
