/*
 * Animates a hero picture: a body bitmap is drawn through a 30×40 bitmap mesh whose vertices are
 * moved on the CPU every frame, and an optional blade bitmap is drawn with the same vertices so it
 * follows the body. The constructor builds the rest grid in body pixels and samples a per-vertex
 * wave weight from a greyscale map. onDraw offsets each vertex by a breathing lift, a chest sway
 * and, where the weight is above zero, a travelling wave. It then draws the blade through an
 * additive layer with a tint and a moving glint band, adds a star sparkle near the blade tip, and
 * reposts itself every frame.
 */
package com.zalreza.oyun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

// Kahraman görseli: gövde dokusu bir grid mesh üzerine yerleşmiş; her vertex
// CPU'da hafifçe salınır. Dalga haritasındaki alanlar ayrıca dalgalanır,
// bıçak katmanında parıltı bandı ve yıldız efekti gezer.
final class HeroView extends View {
    private static final int COLS = 30, ROWS = 40;
    private final Bitmap body, blade;
    /**
     * Rest positions as x,y pairs, row by row: 31×41 = 1271 points, so 2542 floats. verts receives
     * the displaced copy each frame.
     */
    private final float[] base = new float[(COLS + 1) * (ROWS + 1) * 2];
    private final float[] verts = new float[base.length];
    // Her grid noktası için dalga haritasından örneklenen ağırlık.
    private final float[] wv = new float[(COLS + 1) * (ROWS + 1)];
    /**
     * Wave map as 0..1 weights, wmapW×wmapH, stored row-major.
     */
    private final float[] wmap;
    private final int wmapW, wmapH;
    private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint glintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint layerPaint = new Paint();
    private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint washPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final long startTime = SystemClock.uptimeMillis();
    // Bıçak parıltısının başlangıç ve bitiş noktaları (doku pikseli).
    private final float originX = 187f, originY = 85f;
    private final float targetX = 529f, targetY = 38f;

    HeroView(Context ctx) {
        super(ctx);
        setClickable(false);
        setWillNotDraw(false);
        body = Ui.asset(ctx, "hero_sura.png");
        blade = Ui.asset(ctx, "hero_blade.png");
        Bitmap wm = Ui.asset(ctx, "hero_wmap.png");
        // Without a map, a single zero weight is used, so every vertex weight is 0 and the wave
        // branch in onDraw never runs.
        if (wm != null) {
            wmapW = wm.getWidth(); wmapH = wm.getHeight();
            int[] px = new int[wmapW * wmapH];
            wm.getPixels(px, 0, wmapW, 0, 0, wmapW, wmapH);
            wmap = new float[px.length];
            // Only the lowest byte of each ARGB pixel (blue) is read, so a grey map gives the same
            // value on any channel; 255 becomes 1.0.
            for (int i = 0; i < px.length; i++) wmap[i] = (px[i] & 0xFF) / 255f;
        } else { wmapW = wmapH = 1; wmap = new float[]{0}; }
        glintPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        washPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        // If body is missing, base stays all zeros, and onDraw returns before using it.
        if (body != null) {
            float W = body.getWidth(), H = body.getHeight();
            int idx = 0, wi = 0;
            for (int r = 0; r <= ROWS; r++) for (int c = 0; c <= COLS; c++, wi++) {
                base[idx++] = W * c / COLS; base[idx++] = H * r / ROWS;
                // Each grid point takes the nearest map pixel: with a map 256 wide, c = 15 gives
                // round(0.5 × 255) = 128. min() keeps the index in range.
                int mx = Math.min(wmapW - 1, Math.round(c / (float) COLS * (wmapW - 1)));
                int my = Math.min(wmapH - 1, Math.round(r / (float) ROWS * (wmapH - 1)));
                wv[wi] = wmap[my * wmapW + mx];
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // onDraw reposts itself, so this restarts the frame loop once the view is shown again.
        if (visibility == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (body == null) return;
        // Seconds since construction drive every cycle: breath repeats every 4.4 s, and slow
        // repeats every 6.7 s, moving waveGain between 0.4 and 1.0.
        float t = (SystemClock.uptimeMillis() - startTime) / 1000f;
        float W = body.getWidth(), H = body.getHeight();
        // Gövdenin yavaş nefes salınımı.
        float breath = (float) Math.sin(t * Math.PI * 2 / 4.4);
        float slow = (float) Math.sin(t * Math.PI * 2 / 6.7);
        // Dalga genliğini yavaşça değiştiren çarpan.
        float waveGain = 0.7f + 0.3f * slow;

        int idx = 0, wi = 0;
        for (int r = 0; r <= ROWS; r++) {
            float fr = r / (float) ROWS;
            for (int c = 0; c <= COLS; c++, wi++) {
                float fc = c / (float) COLS;
                float px = base[idx], py = base[idx + 1];
                // Üst kısım daha çok yükselir, alta doğru sönümlenir; yatay
                // salınım göğüs hizasında yoğunlaşır.
                float upper = Math.max(0f, 0.93f - fr) / 0.93f;
                // upper is 1 at the top row and 0 from fr 0.93 down. Squaring it makes the lift fade
                // fast. At fr 0.465 the lift is a quarter of the 1.1% maximum.
                py -= 0.011f * H * breath * upper * upper;
                // Horizontal sway pushes points away from column 0.42 in proportion to their
                // distance from it, weighted by a Gaussian centred on row 0.38 with width 0.14. At
                // fr 0.52 the weight is e^-1 ≈ 0.37, and at fc 1 the peak shift is 0.58% of W.
                px += (fc - 0.42f) * W * 0.01f * breath * (float) Math.exp(-Math.pow((fr - 0.38f) / 0.14f, 2));
                float ww = wv[wi];
                // Vertices with near-zero weight skip the wave and its trig calls.
                if (ww > 0.001f) {
                    // Dalga haritasındaki alanlarda zamanla ilerleyen dalga.
                    float ph = (float) ((0.62f * t - 1.5f * fc - 1.0f * fr) * Math.PI * 2);
                    ph += (float) Math.sin(t * 0.9f) * 0.7f;
                    // The horizontal wave grows to the right: its factor is 0.35 at the left edge
                    // and 1.35 at the right, giving up to 4% of W at full weight and gain.
                    px += ww * waveGain * 0.03f * W * (fc + 0.35f) * (float) Math.sin(ph);
                    py += ww * waveGain * 0.022f * H * (float) Math.sin(ph + 1.2f);
                    // This smaller ripple at 1.7× frequency ignores waveGain, so it persists when
                    // the main wave is weakest.
                    py += ww           * 0.007f * H * (float) Math.sin(ph * 1.7f);
                }
                verts[idx++] = px; verts[idx++] = py;
            }
        }

        float vw = getWidth(), vh = getHeight();
        // Uniform fit into 93% of the view width and 97% of its height. A 1000×2000 view and an
        // 800×1200 body give min(1.1625, 1.6167) = 1.1625. The translate centres the picture
        // horizontally and lifts its bottom 1% of the view height above the bottom edge.
        float scale = Math.min(vw * 0.93f / W, vh * 0.97f / H);
        canvas.save();
        canvas.translate((vw - W * scale) / 2f, vh - H * scale - vh * 0.01f);
        canvas.scale(scale, scale);
        canvas.drawBitmapMesh(body, COLS, ROWS, verts, 0, null, 0, bodyPaint);
        if (blade != null) {
            // shim runs from 0 to about 2.59 over each 4.4 s cycle. The band shows while shim ≤
            // 1.25, the first 2.125 s, and the star while 0.82 < shim < 1.35.
            float shim = (t % 4.4f) / 1.7f;
            // Unit direction from origin to target; the distance is about 345.2 texture pixels.
            float dLen = (float) Math.hypot(targetX - originX, targetY - originY);
            float dx = (targetX - originX) / dLen, dy = (targetY - originY) / dLen;
            RectF bounds = new RectF(0, 0, W, H);
            // The blade and its effects are composed offscreen, then added onto the body with ADD,
            // so they only brighten it. SRC_ATOP in glintPaint limits the tint and the band to
            // pixels the blade covers.
            int save = canvas.saveLayer(bounds, layerPaint);
            canvas.drawBitmapMesh(blade, COLS, ROWS, verts, 0, null, 0, null);
            float tint = 0.10f + 0.06f * (float) Math.sin(t * Math.PI * 2 / 2.9);
            glintPaint.setShader(null);
            // Alpha runs from 0.04 to 0.16, about 10 to 40 of 255, over a 2.9 s cycle.
            glintPaint.setColor(((int) (tint * 255) << 24) | 0xDDEEFF);
            canvas.drawRect(bounds, glintPaint);
            if (shim <= 1.25f) {
                // sp goes from -0.15 to 1.5375 along the origin-to-target line, so the 128-pixel
                // band starts before the origin and ends past the target.
                float sp = -0.15f + shim * 1.35f;
                float halfW = 64f, cx = originX + dx * dLen * sp, cy = originY + dy * dLen * sp;
                glintPaint.setShader(new LinearGradient(
                    cx - dx * halfW, cy - dy * halfW, cx + dx * halfW, cy + dy * halfW,
                    new int[]{0x00FFFFFF, 0xF2FFFFFF, 0x00FFFFFF},
                    new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRect(bounds, glintPaint);
                glintPaint.setShader(null);
            }
            canvas.restoreToCount(save);
            // The star is drawn after the layer is restored, so it composites normally rather than
            // additively. a = sin(π·phase) fades it in and out, with a radius up to 34.
            if (shim > 0.82f && shim < 1.35f) {
                float phase = (shim - 0.82f) / 0.53f;
                float a = (float) Math.sin(Math.PI * phase);
                star(canvas, targetX - 4f, targetY + 3f, 34f * a, a);
            }
        }
        canvas.restore();
        postInvalidateOnAnimation();
    }

    private void star(Canvas canvas, float x, float y, float r, float alpha) {
        // Radii under one pixel draw nothing.
        if (r < 1f) return;
        starPaint.setStyle(Paint.Style.FILL);
        starPaint.setColor(((int) (Math.min(1f, alpha) * 235) << 24) | 0xFFFFFF);
        Path path = new Path();
        float arm = r * 0.55f;
        // Four quadratic curves with their control point at the centre give concave arms: the
        // horizontal arms reach r and the vertical arms 0.55·r. A dot of 12% radius then marks the
        // centre.
        path.moveTo(x - r, y); path.quadTo(x, y, x, y - arm);
        path.quadTo(x, y, x + r, y); path.quadTo(x, y, x, y + arm);
        path.quadTo(x, y, x - r, y);
        canvas.drawPath(path, starPaint);
        starPaint.setColor(((int) (Math.min(1f, alpha) * 255) << 24) | 0xFFFFFF);
        canvas.drawCircle(x, y, r * 0.12f, starPaint);
    }
}
