// Stands in for OkGo's com.lzy.okgo.request.GetRequest (library not served): one GET, answered on the main thread
// unless cancelled by its tag.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

public class GetRequest<T> {
    private final String url;
    private Object tag;

    public GetRequest(String url) {
        this.url = url;
    }

    public GetRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public void execute(AbsCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            request = new Request.Builder().url(url).tag(tag).build();
        } catch (IllegalArgumentException e) {
            main.post(() -> callback.onError(new Response<>(null, e)));
            return;
        }
        // The call uses OkHttp's default timeouts rather than OkGo's 60-second ones.
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) return; // cancelTag: no callback
                main.post(() -> callback.onError(new Response<>(null, e)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                Response<T> result;
                try (okhttp3.Response r = response) {
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code() + " for " + url);
                    result = new Response<>(callback.convertResponse(r), null);
                } catch (Exception e) {
                    result = new Response<>(null, e);
                }
                Response<T> done = result;
                if (call.isCanceled()) return;
                main.post(() -> {
                    if (done.getException() == null) callback.onSuccess(done);
                    else callback.onError(done);
                });
            }
        });
    }
}
