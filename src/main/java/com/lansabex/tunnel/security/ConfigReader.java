/*
 * Loads the config JSON once per instance and serves its version, server list and payload list.
 * The shipped asset is read first; DatabaseHelper is given its encrypted form when its entry is
 * absent, and the decrypted value is then read back, so the database's copy is what gets parsed.
 * Each failing step falls back: an unreadable asset gives "{}", a RuntimeException from the
 * database keeps the asset text, and text that isn't valid JSON gives an empty object.
 */
package com.lansabex.tunnel.security;

import android.content.Context;

import com.lansabex.service.messages.AppLog;
import com.lansabex.service.util.FileUtils;
import com.lansabex.tunnel.StringDecryptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The config (version, servers, payloads). It ships in the assets; DatabaseHelper keeps it encrypted with
 * XxteaCipher, and where the database can't be used the shipped config is read.
 */
public class ConfigReader {

    public static final String ASSET = "config.json";

    private JSONObject config;

    public ConfigReader(Context context) {
        String json;
        try {
            json = FileUtils.readStream(context.getAssets().open(ASSET));
        } catch (IOException e) {
            AppLog.logException(e);
            json = "{}";
        }
        try {
            DatabaseHelper db = new DatabaseHelper(context);
            // The entry is written only when absent, so an existing database copy is kept even if
            // the asset later changes.
            if (!db.exists(StringDecryptor.decrypt(""))) {
                db.insertValue(XxteaCipher.encryptToText(json, ""));
            }
            json = db.readDecryptedValue();
        } catch (RuntimeException e) {
            AppLog.info("Config read from the assets: " + e);
        }
        try {
            config = new JSONObject(json);
        } catch (JSONException e) {
            AppLog.logException(e);
            config = new JSONObject();
        }
    }

    /** The config's version. */
    public String getVersion() {
        return config.optString("version");
    }

    public ArrayList<JSONObject> getServers() {
        return list("servers");
    }

    public ArrayList<JSONObject> getPayloads() {
        return list("payloads");
    }

    private ArrayList<JSONObject> list(String name) {
        ArrayList<JSONObject> items = new ArrayList<>();
        JSONArray array = config.optJSONArray(name);
        // A missing array yields an empty list, and an element that isn't an object is added as
        // null, optJSONObject's result.
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        return items;
    }
}
