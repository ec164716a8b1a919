package com.yu7.ownershot;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class DeviceUtil {
    /** Device identifier: ANDROID_ID, or else a random id kept in shared preferences. */
    public static String getDeviceId(Context ctx) {
        String id = null;
        try {
            id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {}
        // A null or short ANDROID_ID falls back to a stored random id.
        if (id == null || id.length() < 6) {
            SharedPreferences sp = ctx.getSharedPreferences("yu7", Context.MODE_PRIVATE);
            id = sp.getString("device_id", null);
            if (id == null || id.length() < 6) {
                // This is a 32-character hex id, saved so later calls return the same value.
                id = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }
}
