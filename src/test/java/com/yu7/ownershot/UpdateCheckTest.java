package com.yu7.ownershot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check as MainActivity starts it, against a server on the address that the build sets. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private static HttpServer server;
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private static volatile int status;
    private static volatile String reply;

    @BeforeClass
    public static void serve() throws Exception {
        int port = URI.create(System.getProperty("sanjin.api_url")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            requests.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static JSONObject request;

    /** Starts MainActivity with the server answering code and body, and lets the reply be handled. */
    private static MainActivity launch(int code, String body) throws Exception {
        status = code;
        reply = body;
        ShadowDialog.reset();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String sent = requests.poll(5, TimeUnit.SECONDS);
        assertNotNull(sent);
        request = new JSONObject(sent);
        for (int i = 0; i < 80 && ShadowDialog.getLatestDialog() == null && !blocked(a); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    /** Taps 立即更新; the dialog hands the tap on through the main looper. */
    private static void tapUpdate(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean blocked(MainActivity a) {
        return a.findViewById(R.id.btnGenerate) == null;
    }

    @Test
    public void requestCarriesTheDeviceIdPackageAndVersion() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        launch(200, "{}");
        assertEquals("a1b2c3d4e5f6", request.getString("device_id"));
        assertEquals("com.yu7.ownershot", request.getString("package_name"));
        assertEquals(1, request.getInt("version_code"));

        // Without ANDROID_ID a random id is stored and sent again on the next launch.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, null);
        launch(200, "{}");
        String id = request.getString("device_id");
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        launch(200, "{}");
        assertEquals(id, request.getString("device_id"));
    }

    @Test
    public void blockedDeviceGetsABlackScreenAndNoDialog() throws Exception {
        MainActivity a = launch(200, "{\"isBlocked\":true,\"needUpdate\":true}");
        assertTrue(blocked(a));
        View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFF000000, ((ColorDrawable) root.getBackground()).getColor());
        assertTrue(root.isClickable());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void optionalUpdateOffersTheDownloadAddress() throws Exception {
        MainActivity a = launch(200,
                "{\"needUpdate\":true,\"downloadUrl\":\"https://example.com/v2.apk\",\"updateLog\":\"修复若干问题\"}");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 V8", shadowOf(d).getTitle());
        assertEquals("修复若干问题", shadowOf(d).getMessage());
        assertEquals("暂不更新", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        tapUpdate(d);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/v2.apk", view.getDataString());
        assertFalse(a.isFinishing());

        // No log gives the default message; no address gives a toast.
        launch(200, "{\"needUpdate\":true}");
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("建议更新到最新版本", shadowOf(d).getMessage());
        tapUpdate(d);
        assertEquals("后台未填写下载地址，请联系管理员", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forcedUpdateCannotBeDismissedAndClosesTheApp() throws Exception {
        MainActivity a = launch(200,
                "{\"needUpdate\":true,\"isForce\":true,\"downloadUrl\":\"https://example.com/v2.apk\"}");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("【强制更新】请立即升级 V8", shadowOf(d).getTitle());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        tapUpdate(d);
        assertEquals("https://example.com/v2.apk", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void noticeShowsItsContentUnderADefaultTitle() throws Exception {
        launch(200, "{\"isNoticeEnabled\":true,\"noticeTitle\":\"维护\"}");
        assertNull(ShadowDialog.getLatestDialog());

        launch(200, "{\"isNoticeEnabled\":true,\"noticeContent\":\"周末停服维护\"}");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("公告", shadowOf(d).getTitle());
        assertEquals("周末停服维护", shadowOf(d).getMessage());
    }

    @Test
    public void errorReplyShowsNothing() throws Exception {
        MainActivity a = launch(500, "{\"needUpdate\":true,\"isBlocked\":true}");
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(blocked(a));
    }
}
