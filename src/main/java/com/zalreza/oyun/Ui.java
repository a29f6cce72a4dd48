package com.zalreza.oyun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.InputStream;

/** Shared sizes, colours, boards, buttons, the Tahoma face and asset images of the overlay UI. */
final class Ui {
    private static Typeface tahoma;

    private Ui() {}

    static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    static int alpha(int color, int a) {
        return (color & 0x00FFFFFF) | (a << 24);
    }

    static Drawable box(int fill, int stroke, float strokeDp, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        if (strokeDp > 0) d.setStroke(dp(c, strokeDp), stroke);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /** The board of the in-game panels. */
    static Drawable panelBoard(Context c) {
        return box(0xF0211608, 0xFFD6AA50, 2.5f, 14f, c);
    }

    /** Active: gold, for dark text. Inactive: dark, for cream text. */
    static Drawable panelButton(Context c, boolean active) {
        return active ? box(0xFFD6AA50, 0xFFF0D58A, 1.5f, 10f, c)
                : box(0xFF2E200C, 0xFFD6AA50, 1.5f, 10f, c);
    }

    /** The login button: a rounded gold vertical gradient with a light gold edge. */
    static Drawable goldButton(Context c) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFF6DC94, 0xFFD6AA50, 0xFF9E7228});
        d.setCornerRadius(dp(c, 10));
        d.setStroke(dp(c, 1.5f), 0xFFF0D58A);
        return d;
    }

    static Typeface tahoma(Context c) {
        if (tahoma == null) {
            try {
                tahoma = Typeface.createFromAsset(c.getAssets(), "tahoma.ttf");
            } catch (RuntimeException e) {
                tahoma = Typeface.DEFAULT;
            }
        }
        return tahoma;
    }

    /** An image from assets, or null when it is missing or can't be decoded. */
    static Bitmap asset(Context c, String name) {
        try (InputStream in = c.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** The real display's height in pixels as held in landscape. */
    static float nativeHeight(Context c) {
        DisplayMetrics m = new DisplayMetrics();
        ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(m);
        return Math.min(m.widthPixels, m.heightPixels);
    }
}
