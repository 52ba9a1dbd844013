// Host side (Robolectric): stands in for what Google Play services and the push server do on a phone, which these
// machines lack: One Tap's beginSignIn (play-services-auth) answers with the pending intent of the account chooser,
// which lists the phone's Google accounts (AccountManager, type com.google) and answers with the chosen account's ID
// token; the push server keeps firebase-messaging's topic subscriptions. Registered for every test in
// src/test/resources/robolectric.properties (shadows=...).
package com.welnezo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class PlayServices {
    private PlayServices() {}

    static Account[] accounts(Context context) {
        return AccountManager.get(context).getAccountsByType("com.google");
    }

    /** The SignInClient that Identity.getSignInClient returns: beginSignIn offers the phone's Google accounts. */
    @Implements(className = "com.google.android.gms.internal.auth-api.zbbg")
    public static class OneTap {
        @Implementation
        protected Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
            Context app = RuntimeEnvironment.getApplication();
            BeginSignInRequest.GoogleIdTokenRequestOptions google = request.getGoogleIdTokenRequestOptions();
            if (!google.isSupported() || accounts(app).length == 0)
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Cannot find a matching credential.")));
            Intent chooser = new Intent(app, AccountChooser.class).putExtra("aud", google.getServerClientId());
            return Tasks.forResult(new BeginSignInResult(PendingIntent.getActivity(app, 0, chooser, PendingIntent.FLAG_IMMUTABLE)));
        }
    }

    /** The account chooser: a tap on an account answers with its ID token (an unsigned JWT) as One Tap's result. */
    public static class AccountChooser extends ListActivity {
        private Account[] accounts;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            accounts = accounts(this);
            String[] names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
            setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        }

        @Override
        protected void onListItemClick(ListView list, View view, int position, long id) {
            try {
                int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
                JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com")
                        .put("aud", getIntent().getStringExtra("aud")).put("email", accounts[position].name);
                String token = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                        + Base64.encodeToString(claims.toString().getBytes(), flags) + ".";
                Constructor<SignInCredential> credential = SignInCredential.class.getDeclaredConstructor(String.class,
                        String.class, String.class, String.class, Uri.class, String.class, String.class,
                        String.class, PublicKeyCredential.class);
                credential.setAccessible(true); // id, names, photo, password, ID token, phone, passkey
                Intent answer = new Intent();
                SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, answer, "status");
                SafeParcelableSerializer.serializeToIntentExtra(credential.newInstance(accounts[position].name, null, null,
                        null, null, null, token, null, null), answer, "sign_in_credential");
                setResult(RESULT_OK, answer);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            finish();
        }
    }

    /** The push server's side of topic subscriptions: it keeps each app install's topics, and the call succeeds. */
    @Implements(FirebaseMessaging.class)
    public static class Topics {
        private static final Map<Context, Set<String>> SUBSCRIBED = new WeakHashMap<>();

        /** The topics this app (a test's app is a new install) is subscribed to. */
        public static synchronized Set<String> of(Context app) {
            return new HashSet<>(SUBSCRIBED.getOrDefault(app, new HashSet<>()));
        }

        private static synchronized Task<Void> change(String topic, boolean subscribe) {
            Set<String> topics = SUBSCRIBED.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new HashSet<>());
            if (subscribe) topics.add(topic); else topics.remove(topic);
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> subscribeToTopic(String topic) {
            return change(topic, true);
        }

        @Implementation
        protected Task<Void> unsubscribeFromTopic(String topic) {
            return change(topic, false);
        }
    }
}
