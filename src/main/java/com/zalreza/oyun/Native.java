/*
 * Declares JNI entry points into native libraries loaded by the static block; the class holds no
 * state. In this code IconCache uses requestImage and takeImage as a request-then-poll pair.
 */
package com.zalreza.oyun;

import android.view.Surface;

public final class Native {
    public static native void init(MainActivity activity, String root, String key);
    public static native void surfaceCreated(Surface surface);
    public static native void surfaceDestroyed();
    public static native void touch(int id, int phase, int x, int y);
    public static native void key(int code, int chars, boolean down);
    public static native void releaseKeys();
    public static native void setWorldScale(float factor);
    public static native void setUiScale(float factor);
    public static native void setConfig(int key, int level, float distance);
    public static native void setGfx(int bits);
    public static native void setCharCap(int cap);
    public static native void setPerf(int bits);
    public static native void setReadAhead(boolean enabled);
    public static native int logicalWidth();
    public static native int logicalHeight();
    public static native String statsText();
    /**
     * IconCache issues this once per file, then polls takeImage every 100 ms until it returns
     * non-null or gives up.
     */
    public static native void requestImage(String item);
    // [0]=genişlik, [1]=yükseklik, ardından ARGB8888 pikseller; hazır değilse null.
    public static native int[] takeImage(String item);
    public static native long[] glCounters();
    public static native long netBytes();
    public static native long netIdleMs();
    public static native void pyExec(String code);
    public static native int bgfxTest(Surface surface, int w, int h);

    static {
        // Runs once when the class is first initialised, so the three libraries are loaded, in the
        // order listed, before any native method here can be called.
        System.loadLibrary("c++_shared");
        System.loadLibrary("python3.14");
        System.loadLibrary("m2w");
    }
}
