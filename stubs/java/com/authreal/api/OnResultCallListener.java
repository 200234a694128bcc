// Stand-in for the authreal face check SDK's result listener.
package com.authreal.api;

import org.json.JSONObject;

public interface OnResultCallListener {
    void onResultCall(int resultCode, String resultMsg, JSONObject resultData);
}
