/*
 * Each test starts MainActivity, feeds the engine's marker lines with line(), taps or touches real
 * views, and then checks the screen, saved preferences and the script and event text in
 * engine.log. A clearLog() before an action limits each log check to what that action sent. Tests
 * that need the HUD first call enterGame(), which moves the app into the game phase and waits out
 * the loading splash.
 */
package com.zalreza.oyun;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridLayout;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;

/** Character select, entering the world, the quick-slot picker, items, settings and debug hooks. */
public class GameFlowTest extends GameDriver {
    /**
     * A one-finger horizontal drag at y 400 with no idling between events; the finger lands at
     * from and lifts at to, so from greater than to is a leftward swipe.
     */
    private void swipe(float from, float to) {
        touch(ACTION_DOWN, 0, from, 400);
        touch(ACTION_MOVE, 0, to, 400);
        touch(ACTION_UP, 0, to, 400);
        idle(0);
    }

    @Test
    public void characterSelectSwipesSelectSlotsAndTapsClick() throws Exception {
        start();
        line("M2WPHASE select");
        assertNotNull(view(SwipeHintView.class));
        clearLog();
        // A 200 px leftward swipe steps the selection by +1 and the reverse swipe steps it by −1;
        // the first swipe also removes the swipe hint.
        swipe(900, 700);
        assertTrue(log().contains("_w.SelectSlot((_w.slot + (1) + _w.SLOT_COUNT) % _w.SLOT_COUNT)"));
        assertNull(view(SwipeHintView.class));
        swipe(700, 900);
        assertTrue(log().contains("_w.SelectSlot((_w.slot + (-1) + _w.SLOT_COUNT) % _w.SLOT_COUNT)"));
        clearLog();
        // A 60 px drag counts as no swipe, so neither it nor the tap after it logs a SelectSlot,
        // and the tap reaches the engine as a touch event.
        swipe(700, 760);
        tapAt(640, 400);
        assertEquals(0, count(log(), "SelectSlot"));
        assertTrue(log().contains("touch 513 1 640 400\n"));
        // A new select phase brings the hint back, and 12 s of idle time hides it again; after two
        // more swipes, a further select phase no longer shows it.
        line("M2WPHASE select");
        assertNotNull(view(SwipeHintView.class));
        idle(12000);
        assertNull(view(SwipeHintView.class));
        swipe(900, 700);
        swipe(900, 700);
        line("M2WPHASE select");
        assertNull(view(SwipeHintView.class));
    }

    @Test
    public void enteringTheWorldCountsTheEnginesMegabytesUntilItsNetworkIsQuiet() throws Exception {
        start();
        // net.txt holds two numbers; 3 × 1048576 bytes in the first one is shown as 3 MB on the
        // splash about 600 ms after the game phase begins.
        write("net.txt", (3 * 1048576) + " 0");
        line("M2WPHASE game");
        assertTrue(shows("Dünya yükleniyor…"));
        idle(600);
        assertTrue(shows("Oyun verisi indiriliyor: 3 MB (ilk girişte uzun sürer)"));
        // The splash waits on real time rather than looper time, so the test sleeps 1.3 s after
        // the second number moves off 0 before it checks that the splash is gone.
        write("net.txt", (3 * 1048576) + " 5000");
        Thread.sleep(1300);
        idle(600);
        assertNull(view(SplashView.class));
    }

    @Test
    public void quickSlotPickerFillsAndClearsSlots() throws Exception {
        start();
        enterGame();
        clearLog();
        // A short tap on slot 1, before any M2WQS has filled it, opens the picker and asks the
        // engine for skill names.
        tapAt(HudTest.slotX(1), HudTest.slotY(1));
        assertNotNull(view(SlotPickerView.class));
        assertTrue(log().contains("skill.GetSkillName(_i)"));
        // Picker rows arrive between B| and E|, and the loading text stays until E|; the malformed
        // R|bad row is dropped, so the grid holds one entry.
        line("M2WPK B|");
        line("M2WPK R|3,1,0,Kılıç,icon/k.tga");
        line("M2WPK R|bad");
        assertTrue(shows("Yükleniyor…"));
        line("M2WPK E|");
        GridLayout grid = view(GridLayout.class);
        assertEquals(1, grid.getChildCount());
        tap(grid.getChildAt(0));
        // The tapped entry's first field, 3, becomes the skill put into local slot 1.
        assertTrue(log().contains("player.RequestAddLocalQuickSlot(1, player.SLOT_TYPE_SKILL, 3)"));
        assertNull(view(SlotPickerView.class));
        // A held, filled slot opens it too; Boşalt clears that slot; the other tab asks again.
        line("M2WQS 0,0,0,;2,1,0,icon/k.tga");
        clearLog();
        touch(ACTION_DOWN, 0, HudTest.slotX(1), HudTest.slotY(1));
        idle(500);
        touch(ACTION_UP, 0, HudTest.slotX(1), HudTest.slotY(1));
        assertNotNull(view(SlotPickerView.class));
        assertEquals(0, count(log(), "key "));
        tap("Eşya");
        assertTrue(log().contains("item.CanAddToQuickSlotItem(_i)"));
        line("M2WPK B|");
        line("M2WPK E|");
        assertTrue(shows("Envanterde eklenebilir eşya yok."));
        // The item tab's empty reply shows its own message. The expected log tail is a backslash-n
        // inside the sent script, followed by the real newline that ends the log line.
        tap("Boşalt");
        assertTrue(log().endsWith(
                "player.RequestDeleteGlobalQuickSlot(player.LocalQuickSlotIndexToGlobalQuickSlotIndex(1))\\n\n"));
        assertNull(view(SlotPickerView.class));
    }

    @Test
    public void itemsGetUseAndSplitButtons() throws Exception {
        start();
        enterGame();
        clearLog();
        // M2WWINS 1 reports open windows, and the app answers by hooking the inventory's hover
        // event.
        line("M2WWINS 1");
        assertTrue(log().contains("_w.wndItem.eventOverInItem = _mk(_w, _o)"));
        // M2WITEM carries slot|count|rect; slot 6 with a count of 1 gets Kullan but no Böl.
        line("M2WITEM 6|1|400,200,200,100");
        assertTrue(shows("Kullan"));
        assertFalse(shows("Böl"));
        tap("Kullan");
        assertTrue(log().contains("o.UseItemSlot(6)"));
        // Splitting a stack of 4 starts at 2, and the amount stays within 1 to 3: two + taps stop
        // at 3, three − taps stop at 1, and one more + gives the 2 that is sent.
        line("M2WITEM 5|4|0,0,0,0");
        tap("Böl");
        assertTrue(shows("2"));
        tap("+");
        tap("+");
        assertTrue(shows("3"));
        for (int i = 0; i < 3; i++) tap("−");
        assertTrue(shows("1"));
        tap("+");
        tap("Böl");
        assertTrue(log().contains("src = o._InventoryWindow__InventoryLocalSlotPosToGlobalSlotPos(5)"));
        assertTrue(log().contains("net.SendItemMovePacket(src, dst, 2)"));
        // An unparsable item line removes the buttons, and after a rect-less line and M2WWINS 0,
        // none are shown.
        line("M2WITEM bozuk");
        assertFalse(shows("Kullan"));
        line("M2WITEM 6|2");
        line("M2WWINS 0");
        assertFalse(shows("Kullan"));
    }

    @Test
    public void settingsPanelAppliesSlidersModeDiagAndSharesTheLog() throws Exception {
        start();
        enterGame();
        // The surface gets its 1280x720 size before the HUD tap that opens the settings panel.
        sizeSurface();
        tapAt(49.6f, 196);
        tap("Eski (oyunun kendi)");
        assertFalse(prefs("yabgu2n").getBoolean("ui_modern", true));
        clearLog();
        List<SeekBar> sliders = all(SeekBar.class);
        // One right-arrow step on every slider gives music 0.45, effects 0.75, camera distance
        // 2125.0 and a saved cam_far of 5.
        for (SeekBar s : sliders) s.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(log().contains("systemSetting.SetMusicVolume(0.45)\\nsnd.SetMusicVolume(0.45)"));
        assertTrue(log().contains("systemSetting.SetSoundVolumef(0.75)\\nsnd.SetSoundVolumef(0.75)"));
        assertTrue(log().contains("app.SetCameraMaxDistance(2125.0)"));
        assertEquals(5, prefs("yabgu2n").getInt("cam_far", 0));
        // The diagnostics read stats.txt: 120 frames at 16.6 ms are shown as FPS 60, and 600 ms of
        // skinning spread over 120 frames is shown as 5.0 ms a frame.
        write("stats.txt", "frame: 120 frames in 2000 ms = 16.6 ms/frame (60.0 FPS), WORST 30.1\nskinning 600 ms\n");
        tap("Teşhis bilgisi: KAPALI (açmak için dokun)");
        idle(400);
        String diag = screen();
        assertTrue(diag.contains("FPS 60  16.6 ms/kare (en kötü 30.1)"));
        assertTrue(diag.contains("ms/kare: iskelet 5.0"));
        assertTrue(diag.contains("motor: bgfx   dokunma gecikmesi (10 sn en kötü): "));
        tap("Teşhis bilgisi: AÇIK (kapatmak için dokun)");
        idle(400);
        assertFalse(screen().contains("motor: bgfx"));
        tap("Günlüğü gönder (sorun bildirmek için)");
        // The chooser intent is waited for by polling, up to 100 times 50 ms, with the main looper
        // run between polls.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle(0);
        }
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("TuvaMt2 günlük", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
    }

    @Test
    public void debugHooksRunTheScriptOnceAndReplayWheelNotches() throws Exception {
        start();
        // dbg.py is picked up within 3.4 s, run once as pyExec and then deleted.
        write("dbg.py", "print('x')\n");
        idle(3400);
        assertEquals(1, count(log(), "pyExec print('x')\\n\n"));
        assertFalse(game("dbg.py").exists());
        // A wheel value of -3 replays three notches, each logged as touch 522 with -120 shifted
        // left 16 bits (-7864320) at 500,300; the new dbg.py is also run once.
        write("dbg.wheel", "-3");
        write("dbg.py", "print('y')\n");
        idle(400);
        assertEquals(3, count(log(), "touch 522 " + (-120 << 16) + " 500 300\n"));
        // A wheel value that is not a number is deleted and adds no notches.
        write("dbg.wheel", "çok");
        idle(700);
        assertFalse(game("dbg.wheel").exists());
        assertEquals(3, count(log(), "touch 522 "));
        assertEquals(1, count(log(), "pyExec print('x')"));
        assertEquals(1, count(log(), "pyExec print('y')"));
    }
}
