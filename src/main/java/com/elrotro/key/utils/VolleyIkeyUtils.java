/*
 * Posts a parameter map as a JSON body on one shared Volley queue; initialize must run first, or
 * the queue is null. A success goes straight to the caller's listener. On failure the loading
 * dialog is closed, a retry toast is shown, and the optional error callback runs.
 */
package com.elrotro.key.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.kingggg.utils.DialogUtil;
import com.kingggg.utils.ToastUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * ikey服务端请求：参数以JSON POST，JSON应答在主线程交给listener
 */
public class VolleyIkeyUtils {
    private static RequestQueue requestQueue;

    public interface OnErrorListener {
        void onError();
    }

    public static void initialize(Context context) {
        // The application context keeps the long-lived queue from holding on to an activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static void startObjectRequest(Context context, String url, Map<String, Object> params,
                                          Response.Listener<JSONObject> listener) {
        // Passes no error callback, so a failure only closes the dialog and shows the toast.
        startObjectRequest(context, url, params, listener, null);
    }

    public static void startObjectRequest(final Context context, String url, Map<String, Object> params,
                                          Response.Listener<JSONObject> listener, final OnErrorListener onErrorListener) {
        // new JSONObject(params) turns the map into the request body; Volley delivers both the
        // response and the error on the main thread.
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DialogUtil.closeLoadingDialog();
                        ToastUtils.show(context, "网络请求失败，请稍后重试");
                        if (onErrorListener != null) {
                            onErrorListener.onError();
                        }
                    }
                }));
    }
}
