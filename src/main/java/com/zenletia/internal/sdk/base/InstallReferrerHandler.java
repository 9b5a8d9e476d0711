/*
 * Keeps one process-wide store over the preferences file "zenletia_settings". It holds plain
 * strings, objects flattened to JSON through their public instance fields, the remote config
 * parsed from one key, and the referrer taken from an install broadcast. init must run before the
 * put and get methods, since they use settings directly; handleReferrer calls init itself when it
 * has not run. Providers registered by name sit in a concurrent map.
 */
package com.zenletia.internal.sdk.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenletia.sdk.base.util.JsonNode;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's settings store (preferences), its user properties, remote config and install referrer.
 */
public class InstallReferrerHandler {

    public static InstallReferrerHandler instance;
    public SharedPreferences settings;
    public final Map<String, PropertyProvider> properties = new ConcurrentHashMap<>();

    /** The source of a user property registered by name. */
    public interface PropertyProvider {
    }

    public static InstallReferrerHandler getInstance() {
        if (instance == null) {
            synchronized (InstallReferrerHandler.class) {
                if (instance == null) {
                    instance = new InstallReferrerHandler();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        settings = context.getApplicationContext().getSharedPreferences("zenletia_settings", Context.MODE_PRIVATE);
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    public void putString(String key, String value) {
        settings.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return settings.getString(key, null);
    }

    /**
     * Stores an object as JSON of its instance fields; null removes the key.
     */
    public void putObject(String key, Object value) {
        if (value == null) {
            settings.edit().remove(key).apply();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // getFields returns public fields only, inherited ones included; static ones are
            // skipped, so only per-instance state is written.
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    json.put(field.getName(), field.get(value));
                }
            }
        } catch (IllegalAccessException | JSONException e) {
            // A field that cannot be read, or a value JSONObject rejects such as a NaN double,
            // fails the whole call instead of storing part of the object.
            throw new IllegalArgumentException(e);
        }
        putString(key, json.toString());
    }

    /**
     * The object putObject stored under key, or null.
     */
    public <T> T getObject(String key, Class<T> type) {
        String text = getString(key);
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            // The type needs a no-argument constructor; fields absent from the JSON keep the
            // values that constructor gives.
            T value = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && json.has(field.getName())) {
                    // A JSON value that field.set cannot convert to the field's type throws
                    // IllegalArgumentException. It is caught below, so the read gives null rather
                    // than a half-filled object.
                    field.set(value, json.get(field.getName()));
                }
            }
            return value;
        } catch (ReflectiveOperationException | JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    public void registerProperty(String name, PropertyProvider provider) {
        properties.put(name, provider);
    }

    /**
     * The remote config last stored under "remote_config"; empty when none.
     */
    public JsonNode getRemoteConfig() {
        // JsonNode.parse turns null into an empty node, so a key never stored reads as an empty
        // config, not null.
        return JsonNode.parse(getString("remote_config"));
    }

    /**
     * Stores the referrer of an install broadcast.
     */
    public void handleReferrer(Context context, Intent intent) {
        // This may be reached before init has run, so the store opens itself from the given
        // context.
        if (settings == null) {
            init(context);
        }
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            // A broadcast without the extra leaves any earlier referrer in place.
            putString("install.referrer", referrer);
        }
    }
}
