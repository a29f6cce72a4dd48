/*
 * Draws an ImageView logo with three animated effects: the whole drawing drifts vertically, an
 * orange glow made from a blurred alpha mask of the bitmap pulses behind it, and a diagonal shine
 * band sweeps across it. setImageBitmap prepares the mask, and onDraw redraws every frame by
 * reposting itself.
 */
package com.zalreza.oyun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.widget.ImageView;

// Logo efekti: hafif dikey süzülme, arkada nabız gibi parlayan turuncu hale
// ve logonun üzerinden ara sıra geçen parıltı bandı.
final class LogoFxView extends ImageView {
    private Bitmap src, alpha;
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint layerPaint = new Paint();
    private final long startTime = SystemClock.uptimeMillis();

    LogoFxView(Context ctx) {
        super(ctx);
        setAdjustViewBounds(true);
        setClickable(false);
        shinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    @Override public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        src = bm;
        if (bm != null) {
            // Hale için alfa silüeti hafif bulanık — dış kenara da taşsın.
            Paint mf = new Paint();
            // Blur radius is 3.5% of the width, at least 6: a 400-pixel bitmap gives 14.
            mf.setMaskFilter(new BlurMaskFilter(Math.max(6, bm.getWidth() * .035f),
                BlurMaskFilter.Blur.NORMAL));
            // Clearing the bitmap leaves the old mask in place, but onDraw also checks src, so the
            // glow stops.
            alpha = bm.extractAlpha(mf, null);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        float t = (SystemClock.uptimeMillis() - startTime) / 1000f;
        float wf = getWidth(), hf = getHeight();
        // Hafif dikey süzülme.
        float drift  = (float) Math.sin(t * Math.PI * 2 / 5.2) * hf * 0.018f;

        canvas.save();
        canvas.translate(0f, drift);

        // Arkadaki turuncu hale, nabız gibi parlar.
        if (alpha != null && src != null) {
            // Glow alpha runs from 0.10 to 0.60, about 25 to 153 of 255, over 3.1 s. The SRC_IN
            // colour filter paints the mask orange while keeping its alpha. The glow is drawn
            // before the logo, so it sits behind it.
            float glow = 0.35f + 0.25f * (float) Math.sin(t * Math.PI * 2 / 3.1);
            glowPaint.setColorFilter(new PorterDuffColorFilter(0xFFFFB347, PorterDuff.Mode.SRC_IN));
            glowPaint.setAlpha((int) (glow * 255f));
            canvas.drawBitmap(alpha, null, new RectF(0, 0, wf, hf), glowPaint);
        }

        // The logo is drawn in its own layer, so the SRC_ATOP shine lands only on logo pixels.
        int save = canvas.saveLayer(0, 0, wf, hf, layerPaint);
        super.onDraw(canvas);   // logo
        // Parıltı bandı: 4 sn'lik döngünün ilk 1.3 sn'sinde logonun üzerinden geçer.
        float sh = (t % 4.0f) / 1.3f;
        if (sh <= 1f) {
            // The band centre moves from -0.25·wf to 1.25·wf. The gradient runs from (sx−w, 0) to
            // (sx+w, 0.35·hf), which tilts the band; with wf 500, w is 100 and the band starts at
            // sx −125.
            float sx = -.25f * wf + sh * (1.50f * wf);
            float w = .20f * wf;
            shinePaint.setShader(new LinearGradient(sx - w, 0, sx + w, hf * .35f,
                new int[]{0x00FFFFFF, 0xE6FFFFFF, 0x00FFFFFF}, new float[]{0, .5f, 1},
                Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, wf, hf, shinePaint);
        }
        canvas.restoreToCount(save);
        // This second restore undoes the drift translate.
        canvas.restore();
        postInvalidateOnAnimation();
    }
}
