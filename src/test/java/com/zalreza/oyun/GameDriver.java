package com.zalreza.oyun;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Drives the app as the engine and a player do: MainActivity started with the engine stand-in,
 * marker lines into its engine callback, taps and touches on the real views, and what the app
 * sent read back from the stand-in's engine.log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameDriver {
    protected MainActivity app;

    protected MainActivity start() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return app;
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A marker line from the engine, handled on the UI thread. */
    protected void line(String l) {
        app.onGameLine(l);
        idle(0);
    }

    protected SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected File game(String name) {
        return new File(app.getFilesDir(), "game/" + name);
    }

    protected void write(String name, String text) throws Exception {
        Files.write(game(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** What the app sent to the engine since the last clearLog. */
    protected String log() throws Exception {
        return new String(Files.readAllBytes(game("engine.log").toPath()), StandardCharsets.UTF_8);
    }

    protected void clearLog() throws Exception {
        write("engine.log", "");
    }

    protected int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    /** Every shown view of that type, in drawing order. */
    protected <T extends View> List<T> all(Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(app.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    protected <T extends View> T view(Class<T> type) {
        List<T> l = all(type);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The shown text views with exactly that text, in drawing order. */
    protected List<TextView> texts(String s) {
        List<TextView> out = new ArrayList<>();
        for (TextView t : all(TextView.class)) if (t.getText().toString().equals(s)) out.add(t);
        return out;
    }

    /** The topmost shown text view with exactly that text, or null. */
    protected TextView text(String s) {
        List<TextView> l = texts(s);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Every shown text, one a line. */
    protected String screen() {
        StringBuilder o = new StringBuilder();
        for (TextView t : all(TextView.class)) o.append(t.getText()).append('\n');
        return o.toString();
    }

    protected boolean shows(String s) {
        return text(s) != null;
    }

    protected void tap(String s) {
        TextView t = text(s);
        assertNotNull("no " + s + " on screen", t);
        tap(t);
    }

    protected void tap(View v) {
        v.performClick();
        idle(0);
    }

    protected HudView hud() {
        return view(HudView.class);
    }

    /** One touch event on the HUD; xy holds each finger's position, finger i with id i. */
    protected void touch(int action, int finger, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        hud().dispatchTouchEvent(MotionEvent.obtain(t, t,
                action | (finger << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A short tap of one finger. */
    protected void tapAt(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        touch(MotionEvent.ACTION_UP, 0, x, y);
        idle(300);
    }

    /** The texts a view draws in one frame. */
    protected String drawn(View v) {
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(c);
        ShadowLegacyCanvas s = (ShadowLegacyCanvas) shadowOf(c);
        StringBuilder o = new StringBuilder();
        for (int i = 0; i < s.getTextHistoryCount(); i++) o.append(s.getDrawnTextEvent(i).text).append('|');
        return o.toString();
    }

    /** The surface gets its first size, as the system reports it. */
    protected void sizeSurface() {
        Surface s = new Surface(new SurfaceTexture(0));
        app.surfaceChanged(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return s; }
        }, PixelFormat.RGBA_8888, 1280, 720);
        s.release();
    }

    /** How many sounds the app's effects player has played. */
    protected int soundsPlayed() throws Exception {
        Object pool = field(field(field(app, "gameUi"), "sfx"), "pool");
        return ((List<?>) field(Shadow.extract(pool), "playedSounds")).size();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits, handling the UI thread's work, until the text shows (10 s at most). */
    protected void waitFor(String s) throws Exception {
        for (int i = 0; i < 200 && !shows(s); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertNotNull("no " + s + " on screen", text(s));
    }

    /** Game phase reached, with the world-loading splash gone (it waits for 1.2 s of real time). */
    protected void enterGame() throws Exception {
        write("net.txt", "0 60000");
        line("M2WPHASE game");
        Thread.sleep(1300);
        idle(600);
    }
}
