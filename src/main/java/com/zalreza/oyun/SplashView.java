/*
 * Builds a full-screen loading cover from stacked layers: a half-transparent artwork picked at
 * random, a radial shade, a logo whose bottom edge rests on the vertical centre, and a column with
 * a spinner, title, percentage and detail text just below it. The logo and text positions depend
 * on the view's height, so posted callbacks set them after layout. reshuffle picks a new artwork
 * at construction and whenever setVisibility turns the view visible again, and set updates the
 * three texts.
 */
package com.zalreza.oyun;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * Full-screen loading cover: a randomly picked character artwork
 * (assets/art_hd_*.webp) under a radial shade, the logo centered above the
 * middle of the screen, and a spinner with title, percentage and detail text
 * below it.
 */
final class SplashView extends FrameLayout {

    private static final String[] ARTS = {"art_hd_warrior.webp", "art_hd_assassin.webp", "art_hd_shaman.webp", "art_hd_rovivo.webp"};
    private static final Random RND = new Random();
    /**
     * Static, so every instance shares it; reshuffle reads and updates it.
     */
    private static int lastArt = -1; // to avoid the same art twice in a row (only meaningful within one process)

    private final ImageView art;
    private final Spinner spinner;
    private final TextView title, pct, detail;

    SplashView(Context c) {
        super(c);
        setBackgroundColor(0xFF0D0907);
        // Clickable so touches on the cover are consumed instead of reaching views underneath.
        setClickable(true);
        art = new ImageView(c);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setAlpha(0.55f);
        addView(art, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(c);
        GradientDrawable vg = new GradientDrawable();
        vg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The shade goes from light in the middle to nearly opaque at 520dp from the centre,
        // darkening the artwork toward the edges.
        vg.setColors(new int[]{0x590A0705, 0xEB0A0705});
        vg.setGradientRadius(Ui.dp(c, 520)); vg.setGradientCenter(0.5f, 0.5f);
        shade.setBackground(vg);
        addView(shade, new FrameLayout.LayoutParams(-1, -1));
        // The logo, horizontally centered at the bottom of a wrapper spanning the top half.
        FrameLayout logoWrap = new FrameLayout(c);
        ImageView logo = new ImageView(c);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap logoBmp = Ui.asset(c, "m2_logo.webp");
        if (logoBmp != null) logo.setImageBitmap(logoBmp);
        // Logo width is 60% of the screen width capped at 360dp: a 1080px wide screen at density 3
        // gives min(648, 1080) = 648px.
        int logoW = (int) Math.min(c.getResources().getDisplayMetrics().widthPixels * 0.60f, Ui.dp(c, 360));
        FrameLayout.LayoutParams logoLp = new FrameLayout.LayoutParams(logoW, -2);
        logoLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        logoWrap.addView(logo, logoLp);
        // Zero height, so the logo shows nothing until the posted callback below sizes the
        // wrapper.
        addView(logoWrap, new FrameLayout.LayoutParams(-1, 0));
        // The wrapper gets half the view's height, so the logo's bottom edge sits on the
        // vertical center — measured after layout.
        logoWrap.post(() -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) logoWrap.getLayoutParams();
            lp.height = getHeight() / 2;
            logoWrap.setLayoutParams(lp);
        });
        LinearLayout info = new LinearLayout(c);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        float screenH = c.getResources().getDisplayMetrics().heightPixels;
        // Spinner side is 8% of the screen height kept between 34dp and 52dp: a 2400px tall screen
        // at density 3 gives 192px, clamped to 156px.
        int sp = (int) Math.max(Ui.dp(c, 34), Math.min(Ui.dp(c, 52), screenH * 0.08f));
        spinner = new Spinner(c);
        info.addView(spinner, new LinearLayout.LayoutParams(sp, sp));
        title = new TextView(c);
        title.setTextColor(0xFFF1CF7E);
        title.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        title.setTextSize(18); title.setShadowLayer(4, 0, 2, 0xFF000000);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2); tp.topMargin = Ui.dp(c, 10);
        info.addView(title, tp);
        pct = new TextView(c);
        pct.setTextColor(0xFFF9E4A0);
        pct.setTypeface(Typeface.DEFAULT_BOLD);
        pct.setTextSize(15); pct.setGravity(Gravity.CENTER);
        info.addView(pct, new LinearLayout.LayoutParams(-2, -2));
        detail = new TextView(c);
        detail.setTextColor(0xFFCDB070);
        detail.setTextSize(12); detail.setShadowLayer(3, 0, 1, 0xFF000000);
        detail.setGravity(Gravity.CENTER);
        info.addView(detail, new LinearLayout.LayoutParams(-2, -2));
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(-1, -2); pl.gravity = Gravity.TOP;
        addView(info, pl);
        // Just under the vertical center where the logo above sits, measured after layout.
        info.post(() -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) info.getLayoutParams();
            // At 52% of the height the column starts a little below the centre where the logo
            // ends, leaving a small gap.
            lp.topMargin = (int) (getHeight() * 0.52f);
            info.setLayoutParams(lp);
        });
        reshuffle();
    }

    void reshuffle() {
        int n;
        // Draws again while the pick equals the previous one; the length check keeps a one-entry
        // array from looping forever. With four arts, no art is picked twice in a row.
        do { n = RND.nextInt(ARTS.length); } while (n == lastArt && ARTS.length > 1);
        lastArt = n;
        Bitmap bmp = Ui.asset(getContext(), ARTS[n]);
        // If the asset fails to load, the art view keeps its previous bitmap.
        if (bmp != null) art.setImageBitmap(bmp);
    }

    @Override
    public void setVisibility(int vis) {
        // A fresh art pick every time the splash becomes visible.
        if (vis == VISIBLE && getVisibility() != VISIBLE) reshuffle();
        // The check runs before super changes the state, so passing VISIBLE while already visible
        // keeps the current art.
        super.setVisibility(vis);
    }

    void set(String t, int permille, String d) {
        title.setText(t);
        // permille is divided by 10 with integer truncation: 455 shows "45%", 999 shows "99%" and
        // 1000 shows "100%". A negative value hides the percentage.
        pct.setText(permille >= 0 ? (permille / 10) + "%" : "");
        detail.setText(d == null ? "" : d);
    }

    /**
     * Ring spinner: a faint full circle with a bright quarter arc that turns once every 900ms
     * while the view is attached.
     */
    private static final class Spinner extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private float ang; private ValueAnimator anim;

        Spinner(Context c) { super(c); p.setStyle(Paint.Style.STROKE); }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // A new animator is made on each attach and cancelled on detach, so the spinner only
            // animates while in a window.
            anim = ValueAnimator.ofFloat(0f, 360f); anim.setDuration(900);
            anim.setRepeatCount(ValueAnimator.INFINITE); anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(a -> { ang = (float) a.getAnimatedValue(); invalidate(); });
            anim.start();
        }

        @Override protected void onDetachedFromWindow() { if (anim != null) anim.cancel(); super.onDetachedFromWindow(); }

        @Override protected void onDraw(Canvas cv) {
            float w = Ui.dp(getContext(), 4); p.setStrokeWidth(w);
            // Insetting by half the stroke width keeps the stroke inside the view bounds instead
            // of clipped at the edges.
            r.set(w / 2, w / 2, getWidth() - w / 2, getHeight() - w / 2);
            p.setColor(0x40D6AA50); cv.drawOval(r, p);     // the track
            p.setColor(0xFFF1CF7E); p.setStrokeCap(Paint.Cap.ROUND);
            // Canvas angles start at three o'clock, so subtracting 90 makes the arc start at
            // twelve o'clock when ang is 0 and sweep clockwise.
            cv.drawArc(r, ang - 90, 90, false, p);          // a quarter-circle spinning
        }
    }
}
