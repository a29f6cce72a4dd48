package com.zalreza.oyun;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

/**
 * The start: the game's surface under GameUi's overlays, the engine started with the saved
 * settings, and the engine's callbacks handed on to GameUi on the UI thread.
 */
public final class MainActivity extends Activity implements SurfaceHolder.Callback {
    /** The renderer in use, shown on the diag overlay. */
    static String sGfxLabel;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private GameUi gameUi;
    private boolean surfaceSized;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("yabgu2n", MODE_PRIVATE);
        // Still pending: the last start never reached the login screen. From two such failures
        // on, the bgfx renderer is no longer tried.
        if (prefs.getBoolean("gfx_pending", false)) {
            int fail = prefs.getInt("gfx_fail", 0) + 1;
            SharedPreferences.Editor e = prefs.edit().putInt("gfx_fail", fail);
            if (fail >= 2) e.putInt("gfx_cap", 0);
            e.apply();
        }
        prefs.edit().putBoolean("gfx_pending", true).apply();

        FrameLayout root = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gameUi = new GameUi(this, root);
        setContentView(root);
        gameUi.setServerHost(getString(R.string.server_host));
        Native.init(this, new File(getFilesDir(), "game").getPath(),
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        Native.setWorldScale(prefs.getFloat("wscale", 0.85f));
        Native.setPerf(prefs.getInt("perf", 0));
    }

    @Override public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (surfaceSized) return;
        surfaceSized = true;
        Surface s = holder.getSurface();
        if (Build.VERSION.SDK_INT >= 30)
            s.setFrameRate(prefs.getInt("fps", 30), Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        if (prefs.getInt("gfx_cap", 1) > 0 && Native.bgfxTest(s, w, h) != 0) {
            Native.setGfx(1);
            sGfxLabel = "bgfx";
        } else {
            Native.setGfx(0);
            sGfxLabel = "GLES";
        }
        Native.surfaceCreated(s);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceSized = false;
        Native.surfaceDestroyed();
    }

    /** Engine callback, on the engine's thread: one marker line of the game's output. */
    public void onGameLine(final String line) {
        ui.post(() -> gameUi.onGameLine(line));
    }

    /** Engine callback, on the engine's thread: boot progress in permille. */
    public void onProgress(final String status, final int permille, final String eta) {
        ui.post(() -> gameUi.showSplash(status, permille, eta));
    }

    /** The engine starts once per process, so new settings need a new process. */
    void restartApp() {
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        // commit() waits for the earlier apply() writes, so the new settings are on disk.
        prefs.edit().commit();
        Process.killProcess(Process.myPid());
    }

    void forcePrefetch() {
        Prefetch.start();
    }
}
