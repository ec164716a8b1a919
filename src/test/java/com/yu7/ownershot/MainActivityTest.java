package com.yu7.ownershot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void fill(Activity a, String time, String oil, String region, String plate, String name) {
        ((EditText) a.findViewById(R.id.etTime)).setText(time);
        ((EditText) a.findViewById(R.id.etOil)).setText(oil);
        ((EditText) a.findViewById(R.id.etRegion)).setText(region);
        ((EditText) a.findViewById(R.id.etPlate)).setText(plate);
        ((EditText) a.findViewById(R.id.etName)).setText(name);
    }

    private static Bitmap shot(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ivResult)).getDrawable()).getBitmap();
    }

    /** Taps 立即生成 on good input and returns the screen shown after the 600 ms delay. */
    private static Bitmap generate(Activity a) {
        fill(a, "9:05", "80", "沪", "m88888", "小米车主");
        a.findViewById(R.id.btnGenerate).performClick();
        idle(600);
        assertEquals(View.VISIBLE, a.findViewById(R.id.resultCard).getVisibility());
        return shot(a);
    }

    /** Answers the avatar picker with a content Uri whose bytes are given. */
    private static void pick(Activity a, byte[] bytes) {
        a.findViewById(R.id.btnPick).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://pictures/" + bytes.length);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** A 300x200 PNG, red but for a blue band 50 px wide on the left that the square crop drops. */
    private static byte[] picture() {
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Canvas c = new Canvas(b);
        c.clipRect(0, 0, 50, 200);
        c.drawColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void startShowsTheFormWithDefaultsAndFadesTheSplash() {
        MainActivity a = start();
        assertEquals(Color.parseColor("#F4F5F7"), a.getWindow().getStatusBarColor());
        assertEquals("21:35", text(a, R.id.etTime));
        View splash = a.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idle(1200);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void generateDrawsTheOwnerScreenFromTheForm() {
        MainActivity a = start();
        fill(a, "9:05", "80", "沪", "m88888", "小米车主");
        a.findViewById(R.id.btnGenerate).performClick();
        assertEquals("生成中…", text(a, R.id.btnGenerate));
        // A second tap while the render is pending does nothing, not even check the form.
        ((EditText) a.findViewById(R.id.etName)).setText("");
        a.findViewById(R.id.btnGenerate).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.resultCard).getVisibility());

        idle(600);
        assertEquals(View.VISIBLE, a.findViewById(R.id.resultCard).getVisibility());
        assertEquals("立即生成", text(a, R.id.btnGenerate));
        Bitmap shot = shot(a);
        assertEquals(CardRenderer.W, shot.getWidth());
        assertEquals(CardRenderer.H, shot.getHeight());
        assertEquals(0xFFFF6900, shot.getPixel(540, 936));  // the car image, 2x on the vehicle card
        assertEquals(0xFF2B3A55, shot.getPixel(100, 760));
        assertEquals(0xFF3A3A3E, shot.getPixel(470, 432));  // the avatar placeholder
        assertEquals(Color.WHITE, shot.getPixel(980, 80));  // 80% fills 72 of the battery's 90 px
        assertFalse(shot.getPixel(1000, 80) == Color.WHITE);
        // The ScrollView's smooth scroll advances as it draws, which Robolectric does not do by itself.
        idle(1000);
        a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertEquals(a.findViewById(R.id.resultCard).getTop() - 40, a.findViewById(R.id.scroll).getScrollY());
    }

    @Test
    public void generateRejectsTheFirstBadFieldWithAToastAndFocus() {
        String[][] cases = {
                {"24:00", "80", "沪", "M88888", "小米", "截图时间写 HH:mm，例如 21:35"},
                {"21:35", "0", "", "ABCDE", "", "油量填 1~100 的数字"},
                {"21:35", "80", "", "M88888", "小米", "车牌地区还没填，例如 沪"},
                {"21:35", "80", "沪", "ABCDE", "小米", "车牌号填 5~8 位字母或数字，例如 M88888"},
                {"21:35", "80", "沪", "M88888", "", "名称还没填"},
                {"21:35", "80", "沪", "M88888", "一二三四五六七八九十一二三", "名称太长了，12 个字以内"},
        };
        int[] focused = {R.id.etTime, R.id.etOil, R.id.etRegion, R.id.etPlate, R.id.etName, R.id.etName};
        MainActivity a = start();
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            fill(a, c[0], c[1], c[2], c[3], c[4]);
            a.findViewById(R.id.btnGenerate).performClick();
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
            assertTrue(c[5], a.findViewById(focused[i]).isFocused());
            idle(600);
            assertEquals(View.GONE, a.findViewById(R.id.resultCard).getVisibility());
        }
    }

    @Test
    public void pickedAvatarIsCroppedShownCachedAndDrawn() {
        MainActivity a = start();
        a.findViewById(R.id.ivAvatar).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());

        pick(a, picture());
        assertEquals("头像已选好", text(a, R.id.tvAvatarTitle));
        File cached = new File(a.getCacheDir(), "avatar.jpg");
        assertTrue(cached.exists());
        assertEquals(cached.getAbsolutePath(), a.getSharedPreferences("yu7", 0).getString("avatar", ""));
        Bitmap shot = generate(a);
        assertEquals(Color.RED, shot.getPixel(540, 432));
        assertEquals(Color.RED, shot.getPixel(452, 432));  // the blue band is cropped away

        pick(a, "not an image".getBytes());
        assertEquals("这张图片读不出来，换一张试试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptedFormAndAvatarComeBackOnTheNextLaunch() {
        MainActivity a = start();
        pick(a, picture());
        generate(a);

        MainActivity b = start();
        assertEquals("9:05", text(b, R.id.etTime));
        assertEquals("80", text(b, R.id.etOil));
        assertEquals("沪", text(b, R.id.etRegion));
        assertEquals("m88888", text(b, R.id.etPlate));
        assertEquals("小米车主", text(b, R.id.etName));
        assertEquals("头像已选好", text(b, R.id.tvAvatarTitle));
        Bitmap shown = ((BitmapDrawable) ((ImageView) b.findViewById(R.id.ivAvatar)).getDrawable()).getBitmap();
        int px = shown.getPixel(108, 108);
        assertTrue(Color.red(px) > 240 && Color.blue(px) < 16);

        // Rejected input is not remembered.
        ((EditText) b.findViewById(R.id.etOil)).setText("500");
        b.findViewById(R.id.btnGenerate).performClick();
        assertEquals("80", text(start(), R.id.etOil));
    }

    @Test
    public void saveWritesAJpegIntoTheGallery() {
        MainActivity a = start();
        generate(a);
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        Uri entry = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        cr.registerOutputStream(entry, jpeg);

        a.findViewById(R.id.btnSave).performClick();
        ContentValues v = ((ShadowContentResolver.InsertStatement) cr.getStatements().get(0)).getContentValues();
        assertTrue(v.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("MB\\d{8}_\\d{6}\\.jpg"));
        assertEquals("image/jpeg", v.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/YU7截图", v.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(1, (int) v.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        byte[] bytes = jpeg.toByteArray();
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        ShadowContentResolver.UpdateStatement done = (ShadowContentResolver.UpdateStatement) cr.getStatements().get(1);
        assertEquals(entry, done.getUri());
        assertEquals(0, (int) done.getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals("已保存到相册 Pictures/YU7截图", ShadowToast.getTextOfLatestToast());

        // Android 9 writes the file into the public Pictures folder and has it scanned, not copied.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.btnSave).performClick();
        assertEquals(2, cr.getStatements().size());
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals("YU7截图", saved.getParentFile().getName());
        assertTrue(saved.length() > 0);
        assertEquals("已保存到相册 Pictures/YU7截图", ShadowToast.getTextOfLatestToast());

        a.onRequestPermissionsResult(1002, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有存储权限，存不进相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void againAndCloseHideTheResult() {
        MainActivity a = start();
        generate(a);
        a.findViewById(R.id.btnCloseResult).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.resultCard).getVisibility());

        generate(a);
        a.findViewById(R.id.btnAgain).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.resultCard).getVisibility());
        assertNull(((ImageView) a.findViewById(R.id.ivResult)).getDrawable());
        assertEquals("立即生成", text(a, R.id.btnGenerate));
    }
}
