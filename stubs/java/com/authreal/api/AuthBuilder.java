// Stand-in for the authreal face check SDK's AuthBuilder. The real check is a remote service and the
// camera; this one answers as a verified person (code 9) after the main looper turns, unless a test set
// another outcome with setNextResult.
package com.authreal.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.authreal.component.AuthComponentFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuthBuilder {
    private static String nextResult;
    private final String partnerOrderId;
    private final OnResultCallListener listener;
    private final List<AuthComponentFactory.Component> follows = new ArrayList<>();

    public AuthBuilder(String orderId, String pubKey, String partnerOrderId, String sign, OnResultCallListener listener) {
        this.partnerOrderId = partnerOrderId;
        this.listener = listener;
    }

    // For tests: keys of this JSON replace the verified answer's keys for the next start only
    public static void setNextResult(String resultJson) {
        nextResult = resultJson;
    }

    public AuthBuilder addFollow(AuthComponentFactory.Component component) {
        follows.add(component);
        return this;
    }

    public void start(Context context) throws FormatException {
        if (follows.isEmpty()) {
            throw new FormatException("no component");
        }
        final String override = nextResult;
        nextResult = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = new JSONObject();
                    result.put("success", "true");
                    result.put("message", "认证成功");
                    result.put("errorcode", "");
                    result.put("partner_order_id", partnerOrderId);
                    result.put("verify_status", "1");
                    result.put("suggest_result", "T");
                    result.put("result_status", "01");
                    if (override != null) {
                        JSONObject given = new JSONObject(override);
                        for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            result.put(key, given.get(key));
                        }
                    }
                    listener.onResultCall(9, result.toString(), result);
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        });
    }
}
