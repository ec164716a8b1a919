/*
 * Posts this install's device id, package name and version code as JSON to a configurable
 * endpoint, then acts on the JSON reply on the UI thread. The reply is checked in a fixed order: a
 * block flag replaces the screen, otherwise an update flag shows an update dialog, otherwise an
 * enabled notice is shown, so at most one of the three acts. Network failures, non-success
 * responses and unparsable bodies are dropped silently, leaving the app as it was.
 */
package com.yu7.ownershot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SanjinUpdateManager {
    /**
     * A value in the system property sanjin.api_url takes precedence over the built-in default
     * endpoint.
     */
    private static final String API_URL = System.getProperty("sanjin.api_url", "https://backend.miaoda.online/projects/YOUR_PROJECT_ID/functions/v1/app_sanjin");
    private static final String TPL_VERSION = "V8";
    /**
     * Shared by every check; the 3-second timeouts make an unreachable server end quickly in the
     * empty onFailure.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .build();

    /**
     * Returns at once because the call is enqueued; any dialog appears later, once the reply
     * arrives.
     */
    public static void check(final Activity activity, String deviceId, String pkgName, int versionCode) {
        JSONObject params = new JSONObject();
        try {
            params.put("device_id", deviceId);
            params.put("package_name", pkgName);
            params.put("version_code", versionCode);
        } catch (Exception e) {}

        RequestBody body = RequestBody.create(params.toString(), MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder().url(API_URL).post(body).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-success or bodiless responses are closed here so the connection is released
                // before returning.
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    return;
                }
                try {
                    // Reading the body consumes it; malformed JSON throws into the empty catch, so
                    // nothing is shown.
                    JSONObject json = new JSONObject(response.body().string());
                    // Dialogs and setContentView must run on the main thread, hence the hop from
                    // the OkHttp callback thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The reply can arrive after the user leaves, and showing a dialog on
                            // a finishing activity is skipped.
                            if (activity.isFinishing()) return;
                            if (handleBlocked(activity, json)) return;
                            if (handleUpdate(activity, json)) return;
                            handleNotice(activity, json);
                        }
                    });
                } catch (Exception e) {}
            }
        });
    }

    private static boolean handleUpdate(Activity activity, JSONObject data) {
        // A missing or false needUpdate returns false, letting the notice check run instead.
        if (!data.optBoolean("needUpdate", false)) return false;
        boolean isForce = data.optBoolean("isForce", false);
        final String url = data.optString("downloadUrl", "");
        String log = data.optString("updateLog", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The title shows the TPL_VERSION constant, not a version taken from the reply.
        builder.setTitle((isForce ? "【强制更新】请立即升级 " : "发现新版本 ") + TPL_VERSION);
        builder.setMessage(log.isEmpty() ? "建议更新到最新版本" : log);
        builder.setPositiveButton("立即更新", (dialog, which) -> {
            if (url.isEmpty()) {
                Toast.makeText(activity, "后台未填写下载地址，请联系管理员", Toast.LENGTH_LONG).show();
            } else {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "打不开下载地址，请联系管理员", Toast.LENGTH_LONG).show();
                }
            }
            // Once 立即更新 is tapped on a forced update, the old version is closed.
            if (isForce) activity.finish();
        });
        // Only optional updates get a dismiss button.
        if (!isForce) builder.setNegativeButton("暂不更新", null);
        AlertDialog d = builder.create();
        d.setCanceledOnTouchOutside(false);
        // A forced dialog also ignores the back key, so the positive button is the only way out.
        if (isForce) d.setCancelable(false);
        d.show();
        return true;
    }

    private static void handleNotice(Activity activity, JSONObject data) {
        if (!data.optBoolean("isNoticeEnabled", false)) return;
        String t = data.optString("noticeTitle", "");
        String c = data.optString("noticeContent", "");
        // An enabled notice with empty content is skipped; an empty title falls back to a default
        // title.
        if (c.isEmpty()) return;
        new AlertDialog.Builder(activity)
                .setTitle(t.isEmpty() ? "公告" : t)
                .setMessage(c)
                .setPositiveButton("我知道了", null)
                .show();
    }

    // Replaces the whole screen with a black view that swallows all input.
    private static boolean handleBlocked(Activity activity, JSONObject data) {
        if (!data.optBoolean("isBlocked", false)) return false;
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF000000);
        root.setClickable(true);
        root.setFocusable(true);
        // The new root replaces the activity's previous layout, and returning true stops update
        // and notice handling.
        activity.setContentView(root);
        return true;
    }
}
