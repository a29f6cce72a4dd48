/*
 * Covers the app's start in MainActivity: the splash held until the login view, boot progress,
 * saved settings reaching the engine after a restart, the fall back from bgfx to GLES after failed
 * starts and the data download's byte count. The tests build the activity directly or through
 * GameDriver. They read the engine log and the shared preferences.
 */
package com.zalreza.oyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** The start: MainActivity, the engine's boot, saved settings, graphics fallback, data download. */
public class StartTest extends GameDriver {
    @Test
    public void splashUntilTheEngineReachesLoginWithBootProgress() throws Exception {
        // Created but not started: the engine was already given the game folder without its
        // trailing slash, and the splash is still up.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        app = c.get();
        assertTrue(log().startsWith("init " + game("").getPath().replaceAll("/$", "")));
        assertNotNull(view(SplashView.class));
        assertNull(view(LoginView.class));
        // Starting, resuming and one idle pass swap the splash for the login view.
        c.start().resume().visible();
        idle(0);
        assertNull(view(SplashView.class));
        assertNotNull(view(LoginView.class));
        // The assertion below expects 455 to show as 45%.
        app.onProgress("Oyun hazırlanıyor…", 455, "2 dk kaldı");
        idle(0);
        assertTrue(shows("Oyun hazırlanıyor…") && shows("45%") && shows("2 dk kaldı"));
        line("M2WPHASE login");
        assertNull(view(SplashView.class));
    }

    @Test
    public void savedSettingsReachTheEngineOnTheNextStart() throws Exception {
        start();
        tap("⚙");
        tap(texts("Düşük").get(0));
        tap("Hız");
        // Saving restarts the app. It starts MainActivity in a new task, finishes the activity and
        // kills the process.
        tap("Kaydet ve yeniden başlat");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(app.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        clearLog();
        start();
        // The next start hands the two saved choices to the engine as setWorldScale 0.7 and
        // setPerf 2.
        assertTrue(log().contains("setWorldScale 0.7\n"));
        assertTrue(log().contains("setPerf 2\n"));
    }

    @Test
    public void twoStartsThatNeverReachLoginFallBackToGles() throws Exception {
        // Three creates with no login in between, so this start sets gfx 0 and runs no bgfxTest.
        for (int i = 0; i < 3; i++) app = Robolectric.buildActivity(MainActivity.class).create().get();
        sizeSurface();
        assertTrue(log().contains("setGfx 0\nsurfaceCreated object\n"));
        assertFalse(log().contains("bgfxTest"));
        assertEquals("GLES", MainActivity.sGfxLabel);
        idle(0);
        SharedPreferences p = prefs("yabgu2n");
        // Each default is the opposite of the expected value, so a missing key fails the check.
        assertFalse(p.getBoolean("gfx_pending", true));
        assertEquals(1, p.getInt("gfx_cap", 0));
        assertEquals(0, p.getInt("gfx_fail", 9));
        clearLog();
        start();
        sizeSurface();
        // The following start runs bgfxTest with 1280 720 and picks bgfx.
        assertTrue(log().contains("bgfxTest object 1280 720\nsetGfx 1\nsurfaceCreated object\n"));
        assertEquals("bgfx", MainActivity.sGfxLabel);
    }

    @Test
    public void dataDownloadStartsOnceAndReportsTheEnginesBytes() throws Exception {
        start();
        write("net.txt", "5242880 7000");
        tap("⚙");
        tap("Tüm oyun verisini şimdi indir");
        assertTrue(shows("Veri indirme başlatıldı…"));
        tap("Veri indirme başlatıldı…");
        // Tapping the started label again starts no second download.
        assertEquals(1, count(log(), "setReadAhead true"));
        write("net.txt", (9 * 1048576) + " 100");
        tap("Teşhis bilgisi: KAPALI (açmak için dokun)");
        tap("Kapat");
        idle(3400);
        // The amount counts from the start: 9 MB read now minus the 5 MB read at the start gives 4
        // MB.
        assertTrue(screen().contains("Oyun verisi indiriliyor: 4 MB"));
        tap("⚙");
        assertTrue(shows("Oyun verisi indiriliyor: 4 MB"));
        write("net.txt", (9 * 1048576) + " 6000");
        tap("Kapat");
        idle(400);
        assertTrue(screen().contains("Oyun verisi indirildi: 4 MB"));
    }
}
