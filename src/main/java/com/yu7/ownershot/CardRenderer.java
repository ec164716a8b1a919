package com.yu7.ownershot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.io.InputStream;

/**
 * Draws the YU7 owner center screen (1080x2340) on a Bitmap:
 *  status bar (time/nav/signal/battery) + top icons + circular avatar with ring
 *  + nickname & badge + vehicle card (car image, YU7 name, plate, status chips)
 *  + two white menu cards + bottom tab bar, over a dark gradient with a diamond pattern.
 */
public class CardRenderer {

    public static final int W = 1080;
    public static final int H = 2340;

    private static final int ACCENT = 0xFF4C8DFF;

    // text alignment codes used by text()
    private static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2;

    private final Context ctx;
    private final Bitmap outBitmap;
    private final Canvas canvas;
    private Bitmap carBitmap;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint s = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface tfNormal = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface tfBold = Typeface.create("sans-serif", Typeface.BOLD);

    public CardRenderer(Context ctx) {
        this.ctx = ctx;
        // The renderer owns one bitmap. Every render() call draws over it and returns the same
        // instance, so a bitmap returned earlier changes when render() runs again.
        this.outBitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(outBitmap);
        t.setTypeface(tfNormal);
        s.setStyle(Paint.Style.STROKE);
        s.setTypeface(tfNormal);
    }

    /**
     * The order of steps is the stacking order. The background and pattern go first so the cards
     * cover them, and the bottom bar goes last so it covers the pattern below y 2110.
     */
    public Bitmap render(String time, String nick, String plate, int battery, Bitmap avatar) {
        drawBackground();
        drawStatusBar(time, battery);
        drawTopIcons();
        drawAvatar(avatar);
        drawName(nick);
        drawVehicleCard(plate, battery);
        drawMenu();
        drawBottomBar();
        return outBitmap;
    }

    // ---------------- background ----------------
    private void drawBackground() {
        // The gradient covers the full canvas, so every render repaints all of the previous frame.
        p.setShader(new LinearGradient(0, 0, 0, H,
                new int[]{0xFF08090C, 0xFF101B2B, 0xFF0A0E15, 0xFF070708},
                new float[]{0f, 0.26f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, W, H, p);

        int cx = W / 2, cy = 470;
        p.setShader(new RadialGradient(cx, cy, 820, new int[]{0x5522304A, 0x1A22304A, 0x00000000},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, W, 1900, p);
        // The paints are shared fields. A shader left on p would override the plain colors set by
        // later fills.
        p.setShader(null);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        p.setColor(0x0DFFFFFF);
        Path hp = new Path();
        for (int y = -120; y < 2500; y += 240) {
            // Rows are 240 apart and alternate a 120 shift, half the spacing. For example, y 360
            // gives row index 1 and a shift of 120.
            int xOff = (y / 240 % 2 == 0) ? 0 : 120;
            // Columns run past the 1080 width so shifted rows still reach the right edge.
            for (int x = -120; x < 1240; x += 240) {
                int cxx = x + xOff;
                hp.reset();
                hp.moveTo(cxx, y - 46);
                hp.lineTo(cxx + 36, y);
                hp.lineTo(cxx, y + 46);
                hp.lineTo(cxx - 36, y);
                hp.close();
                canvas.drawPath(hp, p);
            }
        }
        // This restores the fill style, because later methods fill with p without setting a style.
        p.setStyle(Paint.Style.FILL);
    }

    private void drawStatusBar(String time, int battery) {
        text(safe(time, "21:35"), 84, 96, 42, 0xFFFFFFFF, true, ALIGN_LEFT);

        // nav arrow
        Path arr = new Path();
        arr.moveTo(196, 62); arr.lineTo(222, 74); arr.lineTo(196, 86); arr.lineTo(203, 74);
        arr.close();
        p.setColor(0xFFFFFFFF);
        canvas.drawPath(arr, p);

        // signal bars
        for (int i = 0; i < 4; i++) {
            int bh = 12 + i * 7;
            canvas.drawRect(760 + i * 16, 100 - bh, 770 + i * 16, 100, p);
        }
        text("5G", 836, 96, 32, 0xFFFFFFFF, true, ALIGN_LEFT);

        // battery
        RectF bat = new RectF(912, 58, 1010, 100);
        s.setStrokeWidth(3f);
        s.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(bat, 8, 8, s);
        // The level is clamped to 5..100 and scaled to the 90 px inner width. For example, 50
        // gives 45 px, -3 gives 4.5 px and 150 gives 90 px, which keeps the bar inside the
        // outline.
        float bw = Math.max(5, Math.min(100, battery)) * 90 / 100f;
        p.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(new RectF(916, 62, 916 + bw, 96), 5, 5, p);
        canvas.drawRoundRect(new RectF(1013, 70, 1019, 88), 3, 3, p);
    }

    // ---------------- top icons ----------------
    private void drawTopIcons() {
        s.setStrokeWidth(3f);
        s.setColor(0xFFFFFFFF);
        RectF head = new RectF(924, 150, 976, 198);
        // This draws the upper half of the oval, from 180 degrees sweeping 180.
        canvas.drawArc(head, 180, 180, false, s);
        canvas.drawLine(924, 174, 924, 188, s);
        canvas.drawLine(976, 174, 976, 188, s);
        canvas.drawRoundRect(new RectF(917, 176, 931, 196), 6, 6, s);
        canvas.drawRoundRect(new RectF(969, 176, 983, 196), 6, 6, s);

        RectF cartRect = new RectF(997, 152, 1049, 192);
        canvas.drawRoundRect(cartRect, 12, 12, s);
        // bubble tail and red badge dot
        p.setColor(0xFFFFFFFF);
        Path tri = new Path();
        tri.moveTo(1004, 190); tri.lineTo(1019, 190); tri.lineTo(1004, 204); tri.close();
        canvas.drawPath(tri, p);
        p.setColor(0xFFD63030);
        canvas.drawCircle(1040, 156, 11, p);
        p.setColor(0xFFFFFFFF);
    }

    // ---------------- avatar ----------------
    private void drawAvatar(Bitmap avatar) {
        int cx = 540, cy = 432;
        p.setColor(0x33FFFFFF);
        canvas.drawCircle(cx, cy, 108, p);

        if (avatar != null) {
            // The 196 px crop has radius 98. It sits inside the radius 102 ring and the radius 108
            // halo.
            Bitmap ca = circleCrop(avatar, 196);
            canvas.drawBitmap(ca, cx - ca.getWidth() / 2f, cy - ca.getHeight() / 2f, null);
        } else {
            p.setColor(0xFF3A3A3E);
            canvas.drawCircle(cx, cy, 96, p);
            p.setColor(0x55FFFFFF);
            canvas.drawCircle(cx, cy - 24, 30, p);
            RectF sh = new RectF(cx - 62, cy + 16, cx + 62, cy + 120);
            // With useCenter set, this is a filled upper half of the oval. It spans y cy+16 to
            // cy+68, so it stays inside the radius 96 placeholder disc.
            canvas.drawArc(sh, 180, 180, true, p);
        }

        s.setStrokeWidth(4f);
        s.setColor(0xE6FFFFFF);
        canvas.drawCircle(cx, cy, 102, s);
    }

    // ---------------- name ----------------
    private void drawName(String nick) {
        // The nickname is trimmed, so a blank one falls back to the default label.
        text(nick != null && nick.trim().length() > 0 ? nick.trim() : "车主", 540, 632, 50, 0xFFFFFFFF, true, ALIGN_CENTER);
        p.setColor(0x66FFFFFF);
        canvas.drawRoundRect(new RectF(462, 660, 618, 690), 15, 15, p);
        text("YU7 车主", 540, 681, 20, 0xCCFFFFFF, false, ALIGN_CENTER);
    }

    // ---------------- vehicle card ----------------
    private void drawVehicleCard(String plate, int battery) {
        int left = 40, top = 726, right = 1040, bottom = 1360;
        drawShadowCard(new RectF(left, top, right, bottom), 36);

        int splitY = 1106;
        Path topPath = new Path();
        topPath.addRoundRect(new RectF(left, top, right, splitY),
                new float[]{36, 36, 36, 36, 0, 0, 0, 0}, Path.Direction.CW);

        Bitmap car = car();
        if (car != null) {
            // The save/restore pair keeps the clip from cutting off the text drawn after the
            // image.
            canvas.save();
            canvas.clipPath(topPath);
            // The destination is 1000 x 380.
            Rect src = centerCrop(car, right - left, splitY - top);
            p.setFilterBitmap(true);
            canvas.drawBitmap(car, src, new RectF(left, top, right, splitY), p);
            // This fades over the last 50 px from transparent to white so the photo blends into
            // the white card body.
            p.setShader(new LinearGradient(0, splitY - 50, 0, splitY,
                    new int[]{0x00FFFFFF, 0xFFFFFFFF}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(left, splitY - 50, right, splitY, p);
            p.setShader(null);
            canvas.restore();
        }

        text("小米 YU7", 84, 1200, 44, 0xFF121212, true, ALIGN_LEFT);
        drawChevron(998, 1188, 0xFF9E9E9E);
        text(plate != null && plate.length() > 0 ? plate : "沪A00000", 84, 1262, 32, 0xFF8C8C8C, false, ALIGN_LEFT);

        int cx = 84, cy = 1328;
        // Each chip returns the right edge of its text, and 34 px is added as the gap. The chip
        // shows the raw battery value, unlike the status bar, which clamps it.
        cx = chip(cx, cy, CHIP_FUEL, battery + "%", 0xFF7C7C7C);
        cx += 34;
        cx = chip(cx, cy, CHIP_LOCK, "已锁止", 0xFF7C7C7C);
        cx += 34;
        cx = chipText(cx, cy, "服务 27/35", 0xFF7C7C7C);
        cx += 34;
        chip(cx, cy, CHIP_CAR, "1/1", 0xFF7C7C7C);
    }

    private static final int CHIP_FUEL = 1, CHIP_LOCK = 2, CHIP_CAR = 3;

    private int chip(int cx, int cy, int icon, String txt, int color) {
        drawChipIcon(icon, cx, cy - 10);
        float tx = cx + 40;
        text(txt, tx, cy, 30, color, false, ALIGN_LEFT);
        // measureText relies on t still holding the 30 px size set by the text() call just above,
        // so these two lines must stay in this order.
        return (int) (tx + t.measureText(txt));
    }

    private int chipText(int cx, int cy, String txt, int color) {
        text(txt, cx, cy, 30, color, false, ALIGN_LEFT);
        return (int) (cx + t.measureText(txt));
    }

    private void drawChipIcon(int icon, int x, int y) {
        s.setStrokeWidth(3f);
        s.setColor(0xFF8A8A8A);
        p.setColor(0xFF8A8A8A);
        if (icon == CHIP_FUEL) {
            canvas.drawRoundRect(new RectF(x, y - 13, x + 22, y + 12), 4, 4, s);
            canvas.drawLine(x + 22, y - 4, x + 30, y + 2, s);
            canvas.drawLine(x + 30, y + 2, x + 30, y + 9, s);
        } else if (icon == CHIP_LOCK) {
            canvas.drawRoundRect(new RectF(x, y - 3, x + 24, y + 11), 4, 4, s);
            canvas.drawArc(new RectF(x + 4, y - 15, x + 20, y + 3), 180, 180, false, s);
        } else {
            canvas.drawRoundRect(new RectF(x, y - 8, x + 28, y + 8), 4, 4, s);
            canvas.drawLine(x + 6, y + 8, x + 6, y + 13, s);
            canvas.drawLine(x + 22, y + 8, x + 22, y + 13, s);
        }
    }

    // ---------------- menu card ----------------
    private void drawMenu() {
        String[][] techItems = {{"订单中心", "bag"}, {"地址管理", "pin"}};
        String[][] sysItems = {{"授权管理", "shield"}, {"法律信息", "legal"}, {"产品优化建议", "idea"}, {"设置", "gear"}};
        int rowH = 104;
        drawMenuCard(1398, techItems, rowH);
        drawMenuCard(1630, sysItems, rowH);
    }

    private void drawMenuCard(int top, String[][] items, int rowH) {
        int left = 40, right = 1040;
        // Card height follows the item count at 104 px per row. The 2-row card spans 1398..1606
        // and the 4-row card spans 1630..2046, which clears the bar at 2110.
        int bottom = top + rowH * items.length;
        drawShadowCard(new RectF(left, top, right, bottom), 32);

        for (int i = 0; i < items.length; i++) {
            int y = top + i * rowH;
            int cy = y + rowH / 2;
            drawMenuIcon(items[i][1], 84, cy);
            text(items[i][0], 140, cy + 13, 38, 0xFF1A1A1A, false, ALIGN_LEFT);
            drawChevron(982, cy, 0xFFBFBFBF);
            // A divider is drawn above every row except the first.
            if (i > 0) {
                p.setColor(0xFFF0F0F0);
                canvas.drawRect(84, y, right - 30, y + 2, p);
            }
        }
    }

    private void drawMenuIcon(String type, int x, int cy) {
        s.setStrokeWidth(3f);
        s.setColor(0xFF8C8C8C);
        p.setColor(0xFF8C8C8C);
        if ("bag".equals(type)) {
            canvas.drawRoundRect(new RectF(x, cy - 4, x + 28, cy + 20), 4, 4, s);
            canvas.drawArc(new RectF(x + 7, cy - 15, x + 21, cy + 3), 180, 180, false, s);
        } else if ("pin".equals(type)) {
            Path drop = new Path();
            drop.moveTo(x + 14, cy + 20);
            drop.cubicTo(x + 2, cy + 6, x, cy - 2, x, cy - 8);
            drop.cubicTo(x, cy - 18, x + 6, cy - 20, x + 14, cy - 20);
            drop.cubicTo(x + 22, cy - 20, x + 28, cy - 18, x + 28, cy - 8);
            drop.cubicTo(x + 28, cy - 2, x + 26, cy + 6, x + 14, cy + 20);
            canvas.drawPath(drop, s);
            canvas.drawCircle(x + 14, cy - 8, 5, p);
        } else if ("shield".equals(type)) {
            Path sh = new Path();
            sh.moveTo(x + 2, cy - 16); sh.lineTo(x + 26, cy - 16); sh.lineTo(x + 26, cy + 2);
            sh.lineTo(x + 14, cy + 16); sh.lineTo(x + 2, cy + 2); sh.close();
            canvas.drawPath(sh, s);
        } else if ("legal".equals(type)) {
            canvas.drawRoundRect(new RectF(x + 2, cy - 16, x + 26, cy + 16), 4, 4, s);
            canvas.drawLine(x + 8, cy - 6, x + 20, cy - 6, s);
            canvas.drawLine(x + 8, cy + 2, x + 20, cy + 2, s);
            canvas.drawLine(x + 8, cy + 10, x + 16, cy + 10, s);
        } else if ("idea".equals(type)) {
            canvas.drawRoundRect(new RectF(x + 2, cy - 14, x + 26, cy + 16), 4, 4, s);
            canvas.drawLine(x + 8, cy + 10, x + 22, cy - 4, s);
            canvas.drawLine(x + 8, cy - 6, x + 16, cy - 6, s);
        } else {
            canvas.drawCircle(x + 14, cy, 12, s);
            canvas.drawCircle(x + 14, cy, 4, s);
            for (int i = 0; i < 8; i++) {
                // There are eight teeth 45 degrees apart, each running from radius 14 out to 19.
                double a = i * (Math.PI / 4);
                canvas.drawLine((float) (x + 14 + Math.cos(a) * 14), (float) (cy + Math.sin(a) * 14),
                        (float) (x + 14 + Math.cos(a) * 19), (float) (cy + Math.sin(a) * 19), s);
            }
        }
    }

    // ---------------- bottom bar ----------------
    private void drawBottomBar() {
        int barTop = 2110;
        p.setColor(0xFFFFFFFF);
        canvas.drawRect(0, barTop, W, H, p);
        p.setColor(0xFFEDEDED);
        canvas.drawRect(0, barTop, W, barTop + 2, p);

        String[] labels = {"首页", "地图", "商店", "我的"};
        for (int i = 0; i < 4; i++) {
            // The centers are 135, 405, 675 and 945, the middles of four 270 px columns.
            int cx = 135 + i * 270;
            boolean active = i == 3;
            int color = active ? ACCENT : 0xFF6E6E6E;
            s.setColor(color);
            s.setStrokeWidth(3f);
            p.setColor(color);
            if (i == 0) {
                Path roof = new Path();
                roof.moveTo(cx - 17, barTop + 58); roof.lineTo(cx, barTop + 42); roof.lineTo(cx + 17, barTop + 58);
                canvas.drawPath(roof, s);
                canvas.drawRoundRect(new RectF(cx - 11, barTop + 58, cx + 11, barTop + 74), 2, 2, s);
            } else if (i == 1) {
                canvas.drawCircle(cx, barTop + 58, 14, s);
                canvas.drawCircle(cx, barTop + 58, 4, p);
            } else if (i == 2) {
                canvas.drawRoundRect(new RectF(cx - 14, barTop + 52, cx + 14, barTop + 74), 3, 3, s);
                canvas.drawArc(new RectF(cx - 7, barTop + 40, cx + 7, barTop + 58), 180, 180, false, s);
            } else {
                canvas.drawCircle(cx, barTop + 50, 8, s);
                canvas.drawArc(new RectF(cx - 15, barTop + 60, cx + 15, barTop + 86), 180, 180, false, s);
            }
            text(labels[i], cx, barTop + 108, 23, color, false, ALIGN_CENTER);
        }

        p.setColor(0xFF111111);
        canvas.drawRoundRect(new RectF(430, 2300, 650, 2308), 4, 4, p);
    }

    // ---------------- helpers ----------------
    private String safe(String s, String def) {
        // Only null or empty input is replaced. A whitespace-only string is kept.
        return (s == null || s.length() == 0) ? def : s;
    }

    private void text(String str, float x, float y, float size, int color, boolean bold, int align) {
        // Size, color, typeface and alignment are all set on every call, so only the shader needs
        // an explicit reset.
        t.setShader(null);
        t.setTextSize(size);
        t.setColor(color);
        t.setTypeface(bold ? tfBold : tfNormal);
        t.setTextAlign(align == ALIGN_CENTER ? Paint.Align.CENTER
                : (align == ALIGN_RIGHT ? Paint.Align.RIGHT : Paint.Align.LEFT));
        canvas.drawText(str, x, y, t);
    }

    private void drawChevron(float x, float cy, int color) {
        s.setStrokeWidth(3f);
        s.setColor(color);
        canvas.drawLine(x, cy - 10, x + 9, cy, s);
        canvas.drawLine(x + 9, cy, x, cy + 10, s);
    }

    private void drawShadowCard(RectF r, float radius) {
        p.setShader(null);
        p.setColor(0xFFFFFFFF);
        // The shadow layer is cleared right after the draw. Otherwise every later fill with p
        // would cast it too.
        p.setShadowLayer(18, 0, 6, 0x40000000);
        canvas.drawRoundRect(r, radius, radius, p);
        p.clearShadowLayer();
    }

    private Bitmap car() {
        // Only a decoded bitmap is cached. A failed decode leaves null, so the next call tries
        // again.
        if (carBitmap != null) return carBitmap;
        try {
            // 两遍解码：先只读尺寸，再按采样率解码车图，控制内存占用
            InputStream in = ctx.getAssets().open("car.png");
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            int sample = 1;
            int targetW = 1400; // 车图采样后的最大宽度
            while (o.outWidth / sample > targetW) sample *= 2;
            in = ctx.getAssets().open("car.png");
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            carBitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();
        } catch (Throwable e) {
            carBitmap = null;
        }
        return carBitmap;
    }

    private static Rect centerCrop(Bitmap b, int dw, int dh) {
        float target = (float) dw / dh;
        float src = (float) b.getWidth() / b.getHeight();
        // For example, the target 1000/380 is about 2.63. A 1400x700 image has ratio 2, so h = 532
        // and y = (700 - 532) * 0.55 = 92.
        if (src > target) {
            int w = (int) (b.getHeight() * target);
            int x = (b.getWidth() - w) / 2;
            return new Rect(x, 0, x + w, b.getHeight());
        } else {
            int h = (int) (b.getWidth() / target);
            int y = (int) ((b.getHeight() - h) * 0.55f); // bias slightly toward the lower part
            return new Rect(0, y, b.getWidth(), y + h);
        }
    }

    private static Bitmap circleCrop(Bitmap src, int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
        pp.setFilterBitmap(true);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // The shorter side is scaled to size and the longer side is centered. For example, 400x300
        // at 196 gives scale 0.653 and a horizontal offset of -32.7.
        float scale = (float) size / Math.min(src.getWidth(), src.getHeight());
        m.setScale(scale, scale);
        m.postTranslate(-(src.getWidth() * scale - size) / 2f, -(src.getHeight() * scale - size) / 2f);
        shader.setLocalMatrix(m);
        pp.setShader(shader);
        c.drawCircle(size / 2f, size / 2f, size / 2f, pp);
        return out;
    }
}
