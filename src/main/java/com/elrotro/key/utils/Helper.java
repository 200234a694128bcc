package com.elrotro.key.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class Helper {

    /**
     * 解析密钥管理应答 (certKmcRep1, a JSON object): a new map of its string fields. Blank input gives
     * an empty map.
     */
    public static HashMap<String, String> initRep(String certKmcRep1) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (certKmcRep1 == null || certKmcRep1.trim().isEmpty()) {
            return map;
        }
        JsonObject json = JsonParser.parseString(certKmcRep1).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                map.put(e.getKey(), v.getAsString());
            }
        }
        return map;
    }
}
