/*
 * Lets the user fill in a time, fuel level, plate region and number, a name and an optional
 * avatar, then renders a card image with CardRenderer and saves it to the device's picture
 * gallery. onCreate binds the views and restores the last saved inputs and cached avatar from
 * SharedPreferences. generate validates the fields, stores them, and renders on the main-looper
 * Handler after a short delay, keeping the result in shot. saveShot writes shot as a JPEG through
 * MediaStore on API 29+ or to a public Pictures folder on older versions. On API 23–28 it first
 * requests the storage permission and retries from the permission callback.
 */
package com.yu7.ownershot;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Request codes that tell the picker result in onActivityResult apart from the
     * storage-permission result in onRequestPermissionsResult.
     */
    private static final int REQ_PICK = 1001;
    private static final int REQ_WRITE = 1002;

    /**
     * Every delayed task (splash fade, render, scroll) is posted here, so it runs on the UI
     * thread; onDestroy clears this queue.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private SharedPreferences sp;
    /**
     * Decoded avatar source, or null if none has been picked or restored; it is passed to the
     * renderer as is.
     */
    private Bitmap avatar;
    /**
     * Last successfully rendered card; saveShot does nothing while it is null.
     */
    private Bitmap shot;

    private View splash;
    private ImageView ivAvatar, ivResult;
    private TextView tvAvatarTitle, btnGenerate, btnSave, btnAgain, btnPick, btnCloseResult;
    private EditText etTime, etOil, etRegion, etPlate, etName;
    private LinearLayout resultCard;

    /**
     * Set while a render is queued, so repeated taps on generate are ignored until the posted task
     * finishes.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 检查更新
        SanjinUpdateManager.check(this,
                DeviceUtil.getDeviceId(this),
                getPackageName(),
                1);
        // Window styling is applied before setContentView, at activity start.
        setupWindow();
        setContentView(R.layout.activity_main);
        // sp must exist before restoreProfile, and bindViews must run first because restoreProfile
        // writes into the bound EditTexts.
        sp = getSharedPreferences("yu7", MODE_PRIVATE);
        bindViews();
        restoreProfile();
        hideSplashSoon();
    }

    private void setupWindow() {
        Window w = getWindow();
        w.setStatusBarColor(Color.parseColor("#F4F5F7"));
        w.setNavigationBarColor(Color.parseColor("#FFFFFF"));
        if (Build.VERSION.SDK_INT >= 23) {
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    private void bindViews() {
        splash = findViewById(R.id.splash);
        ivAvatar = findViewById(R.id.ivAvatar);
        tvAvatarTitle = findViewById(R.id.tvAvatarTitle);
        etTime = findViewById(R.id.etTime);
        etOil = findViewById(R.id.etOil);
        etRegion = findViewById(R.id.etRegion);
        etPlate = findViewById(R.id.etPlate);
        etName = findViewById(R.id.etName);
        resultCard = findViewById(R.id.resultCard);
        ivResult = findViewById(R.id.ivResult);
        btnGenerate = findViewById(R.id.btnGenerate);
        btnSave = findViewById(R.id.btnSave);
        btnAgain = findViewById(R.id.btnAgain);
        btnPick = findViewById(R.id.btnPick);
        btnCloseResult = findViewById(R.id.btnCloseResult);

        btnPick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickAvatar(); }
        });
        ivAvatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickAvatar(); }
        });
        btnGenerate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { generate(); }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveShot(); }
        });
        btnAgain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the result card is cleared; shot keeps the last bitmap, so it is still set
                // for saveShot.
                resultCard.setVisibility(View.GONE);
                ivResult.setImageDrawable(null);
                btnGenerate.setText("立即生成");
            }
        });
        btnCloseResult.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { resultCard.setVisibility(View.GONE); }
        });
    }

    private void hideSplashSoon() {
        // The splash stays fully visible for 850 ms, fades over 260 ms, and is then set GONE so it
        // no longer draws or takes layout space.
        ui.postDelayed(new Runnable() {
            public void run() {
                if (splash == null) return;
                splash.animate().alpha(0f).setDuration(260)
                        .withEndAction(new Runnable() {
                            public void run() { splash.setVisibility(View.GONE); }
                        }).start();
            }
        }, 850);
    }

    // ---------- 资料记忆 ----------
    private void restoreProfile() {
        // The time falls back to 21:35, the same default text() gives an empty time field.
        etTime.setText(sp.getString("time", "21:35"));
        etOil.setText(sp.getString("oil", ""));
        etRegion.setText(sp.getString("region", ""));
        etPlate.setText(sp.getString("plate", ""));
        etName.setText(sp.getString("name", ""));
        String p = sp.getString("avatar", "");
        // The cached path is only used if the file still exists; decode returns null for an
        // unreadable file, and the avatar then stays unset.
        if (p.length() > 0 && new File(p).exists()) {
            Bitmap bm = decode(p, 720);
            if (bm != null) { avatar = bm; showAvatar(); }
        }
    }

    private void saveProfile() {
        // Called only after generate's checks pass, so values that failed validation are never
        // stored.
        sp.edit()
          .putString("time", text(etTime, "21:35"))
          .putString("oil", text(etOil, ""))
          .putString("region", text(etRegion, ""))
          .putString("plate", text(etPlate, ""))
          .putString("name", text(etName, ""))
          .apply();
    }

    // ---------- 头像 ----------
    private void pickAvatar() {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("image/*");
        // CATEGORY_OPENABLE restricts the picker to content that can be opened as a stream, which
        // loadFromUri needs.
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(it, "选择头像"), REQ_PICK);
        } catch (Exception e) {
            Toast.makeText(this, "手机上没找到相册应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Other request codes, cancelled picks and empty results are ignored.
        if (req != REQ_PICK || res != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        try {
            Bitmap bm = loadFromUri(uri, 720);
            if (bm == null) {
                Toast.makeText(this, "这张图片读不出来，换一张试试", Toast.LENGTH_SHORT).show();
                return;
            }
            avatar = bm;
            showAvatar();
            // 缓存一份，下次进来还在
            File f = new File(getCacheDir(), "avatar.jpg");
            try (FileOutputStream os = new FileOutputStream(f)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 92, os);
            }
            // The stored path is what restoreProfile reads on the next launch; if compress or the
            // file write throws, the outer catch shows a failure toast and the path is not
            // updated.
            sp.edit().putString("avatar", f.getAbsolutePath()).apply();
        } catch (Exception e) {
            Toast.makeText(this, "读取头像失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void showAvatar() {
        if (avatar == null) return;
        ivAvatar.setBackground(null);
        // The preview is a 216-pixel circular crop; avatar itself is kept unmasked for rendering.
        ivAvatar.setImageBitmap(circle(avatar, 216));
        tvAvatarTitle.setText("头像已选好");
    }

    private static Bitmap circle(Bitmap src, int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        BitmapShader sh = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // The shader is scaled so the shorter side fills the circle and is centered. Example: a
        // 1000x750 source gives scale 216/750 = 0.288, a scaled width of 288, and an x offset of
        // (216-288)/2 = -36, which trims the left and right edges equally.
        float scale = (float) size / Math.min(src.getWidth(), src.getHeight());
        m.setScale(scale, scale);
        m.postTranslate((size - src.getWidth() * scale) / 2f,
                (size - src.getHeight() * scale) / 2f);
        sh.setLocalMatrix(m);
        p.setShader(sh);
        float r = size / 2f;
        c.drawCircle(r, r, r, p);
        return out;
    }

    private Bitmap loadFromUri(Uri uri, int maxSide) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A first pass reads only the bounds, so the sample size is chosen without loading the
            // full image into memory.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, o);
            if (is != null) is.close();
            int w = o.outWidth, h = o.outHeight, biggest = Math.max(w, h), sample = 1;
            while (biggest / sample > maxSide * 2) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            is = getContentResolver().openInputStream(uri);
            Bitmap bm = BitmapFactory.decodeStream(is, null, o2);
            if (is != null) is.close();
            if (bm == null) return null;
            // 居中裁成正方
            int side = Math.min(bm.getWidth(), bm.getHeight());
            // Continuing the 1000x750 example, side is 750 and the crop starts at x=125, y=0.
            return Bitmap.createBitmap(bm,
                    (bm.getWidth() - side) / 2,
                    (bm.getHeight() - side) / 2, side, side);
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap decode(String path, int maxSide) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            // Same sampling rule as loadFromUri but without the square crop. If the bounds pass
            // cannot read the file, the sizes are not positive, the loop never runs, and
            // decodeFile returns null.
            int biggest = Math.max(o.outWidth, o.outHeight), sample = 1;
            while (biggest / sample > maxSide * 2) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, o2);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------- 生成 ----------
    private void generate() {
        if (busy) return;
        final String fTime = text(etTime, "21:35");
        String oil = text(etOil, "");
        String region = text(etRegion, "");
        String plate = text(etPlate, "");
        final String fName = text(etName, "");

        // Checks run in field order, and only the first failure is reported, with focus moved to
        // that field.
        if (!isTime(fTime)) { toastAndFocus("截图时间写 HH:mm，例如 21:35", etTime); return; }
        if (!isNumber(oil)) { toastAndFocus("油量填 1~100 的数字", etOil); return; }
        if (region.length() == 0) { toastAndFocus("车牌地区还没填，例如 沪", etRegion); return; }
        if (!isPlateNo(plate)) { toastAndFocus("车牌号填 5~8 位字母或数字，例如 M88888", etPlate); return; }
        if (fName.length() == 0) { toastAndFocus("名称还没填", etName); return; }
        if (fName.length() > 12) { toastAndFocus("名称太长了，12 个字以内", etName); return; }

        saveProfile();
        busy = true;
        btnGenerate.setText("生成中…");
        btnGenerate.setAlpha(0.7f);

        // The plate is uppercased with Locale.US so that, for example, m88888 becomes M88888
        // regardless of the device locale, and the region text is placed in front.
        final String fPlate = region + plate.toUpperCase(Locale.US);
        // This cannot throw, because isNumber has already accepted only 1 to 3 digits in the range
        // 1–100.
        final int fOil = Integer.parseInt(oil);

        // The render is delayed 600 ms, so the in-progress label and dimmed button show before the
        // work starts on the UI thread.
        ui.postDelayed(new Runnable() {
            public void run() {
                Bitmap out = null;
                try {
                    out = new CardRenderer(MainActivity.this)
                            .render(fTime, fName, fPlate, fOil, avatar);
                } catch (Throwable t) {
                    out = null;
                }
                busy = false;
                btnGenerate.setText("立即生成");
                btnGenerate.setAlpha(1f);
                if (out == null) {
                    Toast.makeText(MainActivity.this, "生成失败，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                shot = out;
                ivResult.setImageBitmap(out);
                resultCard.setVisibility(View.VISIBLE);
                scrollToResult();
            }
        }, 600);
    }

    private void scrollToResult() {
        final ScrollView scroll = findViewById(R.id.scroll);
        // Posted so it runs after the now-visible result card has been laid out and getTop returns
        // its real position; the offset of 40 is clamped at 0.
        ui.post(new Runnable() {
            public void run() {
                int y = resultCard.getTop() - 40;
                scroll.smoothScrollTo(0, y < 0 ? 0 : y);
            }
        });
    }

    // ---------- 保存 ----------
    private void saveShot() {
        if (shot == null) return;
        // Android 9 及以下要动态申请存储权限；10+ 用 MediaStore 不用权限
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE);
            return;
        }
        // The name is MB followed by the local yyyyMMdd_HHmmss timestamp, so two saves in the same
        // second get the same name; in the file path the later save overwrites the earlier one.
        String name = "MB" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date()) + ".jpg";
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                saveToMediaStore(name);
            } else {
                saveToPictures(name);
            }
            Toast.makeText(this, "已保存到相册 Pictures/YU7截图", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void saveToMediaStore(String name) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/YU7截图");
        // IS_PENDING 1 keeps the new entry hidden from other apps until it is cleared after the
        // bytes are written.
        cv.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        if (uri == null) throw new Exception("相册写入被拒绝");
        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
            if (os == null) throw new Exception("相册写入被拒绝");
            shot.compress(Bitmap.CompressFormat.JPEG, 95, os);
            os.flush();
        } catch (Exception e) {
            // A failed write leaves no hidden entry behind.
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.Images.Media.IS_PENDING, 0);
        // Clearing IS_PENDING publishes the finished image to the gallery.
        getContentResolver().update(uri, done, null, null);
    }

    private void saveToPictures(String name) throws Exception {
        @SuppressWarnings("deprecation")
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "YU7截图");
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("目录创建失败");
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 95, os);
            os.flush();
        }
        // The scan registers the new file so galleries on pre-API-29 devices can list it.
        MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()},
                new String[]{"image/jpeg"}, null);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == REQ_WRITE) {
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
                // When the permission is granted, saveShot is called again and the permission
                // check now passes, so the save continues.
                saveShot();
            } else {
                Toast.makeText(this, "没有存储权限，存不进相册", Toast.LENGTH_LONG).show();
            }
        }
    }

    // ---------- 校验 ----------
    private String text(EditText et, String def) {
        String s = et.getText().toString().trim();
        // Input is trimmed first, so a field with only spaces counts as empty and returns def.
        return s.length() == 0 ? def : s;
    }

    private boolean isTime(String s) {
        // The regex accepts one or two hour digits and exactly two minute digits: 9:05 passes,
        // 21:5 fails the regex and 24:00 fails the range check.
        if (!s.matches("\\d{1,2}:\\d{2}")) return false;
        String[] a = s.split(":");
        int h = Integer.parseInt(a[0]), m = Integer.parseInt(a[1]);
        return h >= 0 && h <= 23 && m >= 0 && m <= 59;
    }

    private boolean isNumber(String s) {
        // Leading zeros are allowed, so 007 is read as 7; 0 and 150 are rejected by the range
        // check.
        if (!s.matches("\\d{1,3}")) return false;
        int n = Integer.parseInt(s);
        return n >= 1 && n <= 100;
    }

    private boolean isPlateNo(String s) {
        if (!s.matches("[A-Za-z0-9]{5,8}")) return false;
        // 必须含至少一个数字
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= '0' && s.charAt(i) <= '9') return true;
        }
        return false;
    }

    private void toastAndFocus(String msg, EditText et) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        et.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending splash, render or scroll task so it cannot touch views after the
        // activity is destroyed.
        ui.removeCallbacksAndMessages(null);
    }
}
