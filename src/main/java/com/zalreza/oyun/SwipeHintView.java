/*
 * Draws a looping swipe hint near the bottom of the view: a rounded panel with two chevrons, a
 * rail with a ball swinging along it, and one line of text. A ValueAnimator drives phase from 0 to
 * 1 every 2.2 seconds and invalidates the view, and onDraw derives every size from the view size
 * and 1dp. start and stop show or hide the view and run or cancel the animation.
 */
package com.zalreza.oyun;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Gesture hint drawn over the game view: a pill with two arrows, a ball moving
 * left/right along a rail and the swipe-to-switch-character text, all drawn
 * with plain Canvas primitives.
 */
final class SwipeHintView extends View {

    /**
     * Shared by every shape, so style, width, colour and cap are set again before each one.
     */
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text = "Karakter değiştirmek için ekranı sağa / sola kaydır";
    private float phase = 0f;
    private final ValueAnimator anim;

    SwipeHintView(Context c) {
        super(c);
        setVisibility(GONE);
        // Not clickable, so touches pass through to the views below.
        setClickable(false);
        textPaint.setTypeface(Ui.tahoma(c));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFFF3E2B3);
        textPaint.setShadowLayer(2, 0, 1, 0xFF000000);
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(2200);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
    }

    void start() {
        setVisibility(VISIBLE);
        // The isStarted check makes repeated start calls harmless; after stop or a detach cancels
        // it, start runs it again.
        if (!anim.isStarted()) anim.start();
    }

    void stop() {
        anim.cancel();
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        anim.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight();
        float s = Ui.dp(getContext(), 1);
        float bw = Math.min(w * 0.60f, 340 * s), bh = 70 * s;
        float cx = w * 0.58f, top = h - bh - 8 * s, cy = top + 24 * s;

        RectF pill = new RectF(cx - bw / 2, top, cx + bw / 2, top + bh);
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(0xCC140D07);
        cv.drawRoundRect(pill, 10 * s, 10 * s, shapePaint);
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(1.5f * s);
        shapePaint.setColor(0xFFB58A3A);
        cv.drawRoundRect(pill, 10 * s, 10 * s, shapePaint);

        // gw is half the rail length; the chevron tips sit 18dp beyond each rail end.
        float gw = bw * 0.28f;
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(3 * s);
        shapePaint.setStrokeCap(Paint.Cap.ROUND);
        shapePaint.setColor(0x99F1CF7E);
        arrow(cv, cx - gw - 18 * s, cy, -1, s);
        arrow(cv, cx + gw + 18 * s, cy, +1, s);

        shapePaint.setStrokeWidth(2 * s);
        shapePaint.setColor(0x44F1CF7E);
        cv.drawLine(cx - gw, cy, cx + gw, cy, shapePaint);

        // a ball moving left/right along that rail, with a glow brightest in the middle
        float pos = (float) Math.sin(phase * 2 * Math.PI);
        float bx = cx + gw * pos, br = 9 * s;
        shapePaint.setStyle(Paint.Style.FILL);
        // Glow alpha is 0x30 scaled between 0.65 and 1: in the middle pos is 0, giving 48, and at
        // either end |pos| is 1, giving 0.65 × 48 = 31.
        shapePaint.setColor((int) ((0.65f + 0.35f * Math.max(0f, 1f - Math.abs(pos))) * 0x30) << 24 | 0xF1CF7E);
        cv.drawCircle(bx, cy, 17 * s, shapePaint);
        shapePaint.setColor(0xFFF6E7B8);
        cv.drawCircle(bx, cy, br, shapePaint);
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(1.5f * s);
        shapePaint.setColor(0xFFB58A3A);
        cv.drawCircle(bx, cy, br, shapePaint);

        // Text size follows the panel width, kept between 12dp and 15dp: the 51-character hint on
        // a 340dp panel gives 340 / 26.52, about 12.8dp.
        textPaint.setTextSize(Math.max(12 * s, Math.min(15 * s, bw / (text.length() * 0.52f))));
        cv.drawText(text, cx, top + bh - 11 * s, textPaint);
    }

    /**
     * Chevron with its point at tip: dir -1 puts both arms 5dp to the right so it points left, and
     * +1 puts them to the left so it points right.
     */
    private void arrow(Canvas cv, float tip, float cy, int dir, float s) {
        Path p = new Path();
        p.moveTo(tip - dir * 5 * s, cy - 8 * s);
        p.lineTo(tip + dir * 5 * s, cy);
        p.lineTo(tip - dir * 5 * s, cy + 8 * s);
        cv.drawPath(p, shapePaint);
    }
}
