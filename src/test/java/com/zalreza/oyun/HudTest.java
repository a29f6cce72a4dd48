/*
 * Checks the game-phase HUD with touch events at fixed screen positions, reading back the key,
 * touch and script lines it writes to engine.log. The constants give the pixel positions of the
 * top-row buttons, the layout editor's tools and the quick slots, and other test classes reuse
 * them. lines() filters the log so that each assertion sees one kind of output. Layout edits are
 * saved in preferences and carry over to a new start().
 */
package com.zalreza.oyun;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game-phase HUD on a 1280x720 screen (unit 80 px), world touches and the layout editor. */
public class HudTest extends GameDriver {
    /**
     * X positions of the top-row buttons, which all sit at height TOP_Y.
     */
    static final float TOP_Y = 44.8f, POT_X = 600, SHP_X = 684.8f, TRASH_X = 854.4f, INV_X = 939.2f;
    /** The editor's tools, once a frame has laid them out: −, +, Sıfırla, Bitti. */
    static final float[] TOOL_X = {382, 554, 726, 898};
    static final float TOOL_Y = 660;

    /**
     * Quick slot i sits on a 180 px circle around the attack button at (1120, 568), 32° apart
     * starting from 215°; slot 0 lands near (972.6, 671.2) and slot 1 near (940.3, 577.4).
     */
    static float slotX(int i) { return (float) (1120 + 180 * Math.cos(Math.toRadians(215 - i * 32))); }
    static float slotY(int i) { return (float) (568 - 180 * Math.sin(Math.toRadians(215 - i * 32))); }

    /** The log's lines that start with the prefix. */
    private String lines(String prefix) throws Exception {
        StringBuilder o = new StringBuilder();
        // Because log() is split on newlines, matching lines come back in log order, each ending
        // in its newline.
        for (String l : log().split("\n")) if (l.startsWith(prefix)) o.append(l).append('\n');
        return o.toString();
    }

    @Test
    public void hudButtonsSendTheirKeysAndScripts() throws Exception {
        start();
        enterGame();
        clearLog();
        // The joystick: right, then up into the lock zone, where forward stays held after the lift.
        touch(ACTION_DOWN, 0, 200, 500);
        touch(ACTION_MOVE, 0, 300, 500);
        touch(ACTION_MOVE, 0, 200, 350);
        touch(ACTION_UP, 0, 200, 350);
        // Lifting in the lock zone sends no release, so only three key lines appear, and the next
        // touch-down releases the held forward key.
        assertEquals("key 39 205 true\nkey 38 200 true\nkey 39 205 false\n", lines("key"));
        touch(ACTION_DOWN, 0, 200, 500);
        assertTrue(log().endsWith("key 38 200 false\n"));
        touch(ACTION_UP, 0, 200, 500);
        clearLog();
        // Holding the attack button for 500 ms logs only the press; its release comes with the
        // lift.
        touch(ACTION_DOWN, 0, 1120, 568);
        idle(500);
        assertEquals("key 32 57 true\n", lines("key"));
        touch(ACTION_UP, 0, 1120, 568);
        // Each short tap on a key button logs one press and one release, in tap order.
        tapAt(INV_X, TOP_Y);
        tapAt(80, 49.6f);
        assertEquals("key 32 57 true\nkey 32 57 false\nkey 73 23 true\nkey 73 23 false\n"
                + "key 88 45 true\nkey 88 45 false\n", lines("key"));
        clearLog();
        // These buttons send pyExec scripts instead of keys.
        tapAt(1204, 259.2f);
        tapAt(POT_X, TOP_Y);
        tapAt(SHP_X, TOP_Y);
        tapAt(TRASH_X, TOP_Y);
        String scripts = lines("pyExec import");
        assertTrue(scripts.contains("net.SendChatPacket('/unmount' if player.IsMountingHorse() else '/ride')"));
        assertTrue(scripts.contains("o.ToggleQuickInventoryWindow()"));
        assertTrue(scripts.contains("o.ToggleIkashopSearchShopBoard()"));
        assertTrue(scripts.contains("w = o.wndQuickSell\\n            w.Close() if w.IsShow() else w.Open()"));
        // The zoom bar sets the camera distance between 200 and the game's maximum.
        clearLog();
        // Dragging the zoom bar from y 288 to 446.4 logs both ends of its range, 200.0 and 3500.0.
        touch(ACTION_DOWN, 0, 24, 288);
        idle(50);
        touch(ACTION_MOVE, 0, 24, 446.4f);
        touch(ACTION_UP, 0, 24, 446.4f);
        assertTrue(log().contains("app.SetCamera(200.0, _d[1], _d[2], _d[3])"));
        assertTrue(log().contains("app.SetCamera(3500.0, _d[1], _d[2], _d[3])"));
        // M2WVIT fills the bars; a short line changes nothing. M2WQS puts icons on the slots.
        line("M2WVIT 600|1200|100|400|250|1000|1850|3500");
        line("M2WVIT 5|9");
        // Each ';'-separated entry fills one slot: the third field 7 is drawn as a number, the
        // empty entry gets no icon, and each icon path is requested with takeImage.
        line("M2WQS 1,1,7,icon/a.tga;0,0,0,;2,3,1,icon/b.tga");
        idle(200);
        String frame = drawn(hud());
        assertTrue(frame.contains("|600 / 1200|") && frame.contains("|100 / 400|") && frame.contains("|25.0%|"));
        assertTrue(frame.contains("|7|"));
        assertTrue(log().contains("takeImage icon/a.tga\n") && log().contains("takeImage icon/b.tga\n"));
        // The 1/F button is hidden until the layout editor sizes it; then it swaps 1-4 to F1-F4.
        tapAt(49.6f, 140);
        drawn(hud());
        tapAt(39, 77);
        tapAt(TOOL_X[1], TOOL_Y);
        tapAt(TOOL_X[3], TOOL_Y);
        // After the toggle, slot 0 sends the 112/59 pair and the HUD draws F1.
        tapAt(68, 57.6f);
        assertTrue(drawn(hud()).contains("|F1|"));
        clearLog();
        tapAt(slotX(0), slotY(0));
        assertEquals("key 112 59 true\nkey 112 59 false\n", lines("key"));
    }

    @Test
    public void worldTouchesClickRightClickTurnTheCameraScrollAndCloseWindows() throws Exception {
        start();
        enterGame();
        clearLog();
        // Each tap logs its own event run; the second of two quick taps at one spot logs 515 where
        // the first logged 513.
        tapAt(640, 400);
        tapAt(640, 400);
        assertEquals("touch 512 0 640 400\ntouch 512 0 640 400\ntouch 513 1 640 400\ntouch 514 0 640 400\n"
                + "touch 512 0 640 400\ntouch 512 0 640 400\ntouch 515 1 640 400\ntouch 514 0 640 400\n",
                lines("touch"));
        clearLog();
        // A 400 ms hold becomes a 516/517 pair with 2 in the button field.
        touch(ACTION_DOWN, 0, 640, 400);
        idle(400);
        touch(ACTION_UP, 0, 640, 400);
        idle(300);
        assertEquals("touch 512 0 640 400\ntouch 512 0 640 400\ntouch 516 2 640 400\ntouch 517 0 640 400\n",
                lines("touch"));
        // A drag turns the camera with the right button; no idling while the finger is held.
        clearLog();
        // Moves are sent while the finger is down, so the run ends in a 517 at a computed x, which
        // the regex only checks is a number.
        touch(ACTION_DOWN, 0, 640, 400);
        touch(ACTION_MOVE, 0, 700, 400);
        touch(ACTION_MOVE, 0, 760, 400);
        touch(ACTION_UP, 0, 760, 400);
        idle(2000);
        String cam = lines("touch");
        assertTrue(cam.startsWith("touch 512 0 640 400\ntouch 512 0 640 400\ntouch 516 2 640 400\ntouch 512 2 "));
        assertTrue(cam.matches("(?s).*\ntouch 517 0 \\d+ 400\n"));
        // With windows open a drag scrolls, and a tap on a title's close area closes that window.
        line("M2WWINS 1");
        clearLog();
        touch(ACTION_DOWN, 0, 640, 400);
        touch(ACTION_MOVE, 0, 640, 500);
        touch(ACTION_MOVE, 0, 640, 600);
        // After the drag reaches y 600, the log holds three 522 lines of 120 shifted left 16 bits
        // (7864320) at 640,600.
        assertEquals(3, count(log(), "touch 522 " + (120 << 16) + " 640 600\n"));
        touch(ACTION_UP, 0, 640, 600);
        // M2WRECT names a window with its rectangle, and the malformed second entry is skipped;
        // the tap in wndInventory's close area then sends its close script and only one 512 touch.
        line("M2WRECT wndInventory,800,100,300,400;bad,1");
        clearLog();
        tapAt(1080, 110);
        assertTrue(log().contains("_w = getattr(builtins._m2wgw.interface, 'wndInventory', None)"));
        assertEquals("touch 512 0 1080 110\n", lines("touch"));
    }

    @Test
    public void layoutEditorMovesResizesKeepsAndResetsButtons() throws Exception {
        start();
        enterGame();
        // Drags the attack key to (700, 500), scales it with +, + and −, then saves with Bitti.
        tapAt(49.6f, 140);
        drawn(hud());
        touch(ACTION_DOWN, 0, 1120, 568);
        touch(ACTION_MOVE, 0, 700, 500);
        touch(ACTION_UP, 0, 700, 500);
        tapAt(TOOL_X[1], TOOL_Y);
        tapAt(TOOL_X[1], TOOL_Y);
        tapAt(TOOL_X[0], TOOL_Y);
        tapAt(TOOL_X[3], TOOL_Y);
        assertFalse(drawn(hud()).contains("Bitti"));
        // The saved entry stores the position as a fraction of 1280x720 and the scale as the
        // product of the steps: 1.14 × 1.14 × 0.88 ≈ 1.1436.
        assertTrue(prefs("yabgu2n_hud").getString("layout3", "")
                .contains("atk:" + (700 / 1280f) + "," + (500 / 720f) + "," + (1f * 1.14f * 1.14f * 0.88f) + ";"));
        // Kept after a new start: the attack key now sits where it was dragged.
        start();
        enterGame();
        clearLog();
        // Of the two taps, only the one on the attack key logs a press: after the move that key is
        // at (700, 500), and after Sıfırla it is back at (1120, 568).
        tapAt(700, 500);
        tapAt(1120, 568);
        assertEquals("key 32 57 true\nkey 32 57 false\n", lines("key"));
        tapAt(49.6f, 140);
        drawn(hud());
        // Sıfırla followed by Bitti resets the layout to its starting positions.
        tapAt(TOOL_X[2], TOOL_Y);
        tapAt(TOOL_X[3], TOOL_Y);
        clearLog();
        tapAt(700, 500);
        tapAt(1120, 568);
        assertEquals("key 32 57 true\nkey 32 57 false\n", lines("key"));
    }

    @Test
    public void classicModeSendsTheGamesKeysClosesModernPanelsAndRestoresTaskbarsOnce() throws Exception {
        start();
        enterGame();
        // In modern mode the menu and chat buttons open panels, and the sent script sets _MODERN
        // to True.
        tapAt(ModernHubTest.MENU_X, TOP_Y);
        tapAt(PanelsTest.CHAT_X, TOP_Y);
        idle(400);
        assertTrue(log().contains("_MODERN = True\\n_RESTORE = False\\n"));
        // With ui_modern off, the same buttons send key pairs and open no panel.
        prefs("yabgu2n").edit().putBoolean("ui_modern", false).apply();
        clearLog();
        tapAt(ModernHubTest.MENU_X, TOP_Y);
        tapAt(PanelsTest.CHAT_X, TOP_Y);
        assertNull(view(ModernHubView.class));
        assertNull(view(ChatPanelView.class));
        assertEquals("key 27 1 true\nkey 27 1 false\nkey 13 28 true\nkey 13 28 false\n", lines("key"));
        // Within 1.4 s the restoring script goes out exactly once, and later scripts keep _RESTORE
        // False.
        idle(1400);
        assertEquals(1, count(log(), "_MODERN = False\\n_RESTORE = True\\n"));
        assertTrue(count(log(), "_MODERN = False\\n_RESTORE = False\\n") >= 2);
    }
}
