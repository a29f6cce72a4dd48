/*
 * Draws a touch HUD over a game surface and turns touches into mouse messages, key presses and
 * Python snippets passed to Native. Round buttons, a floating joystick, a vertical zoom slider and
 * optional HP/SP/EXP bars are placed in onSizeChanged from size-relative defaults, then overridden
 * by a layout saved in SharedPreferences. onTouchEvent tries HUD controls first (zoom bar,
 * joystick, hudDown/hudUp) and sends every other pointer to the world handlers. Those handlers
 * scale view pixels to Native's logical size and produce taps, drags, camera drags, wheel scrolls
 * and pinch zoom. Edit mode takes over all touches to move and resize controls. Callers push state
 * in through the setters and receive picker, panel, settings and swipe requests through Listener,
 * while the main-thread Handler and postOnAnimation time key releases, fading, camera easing and
 * fling scrolling.
 */
package com.zalreza.oyun;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Oyun üstü dokunmatik HUD: joystick, düğmeler, yakınlık çubuğu ve yerleşim düzenleyici. */
final class HudView extends View {

    /**
     * Requests raised by touch handling; every call site checks listener for null first, so with
     * no listener set these requests are dropped.
     */
    interface Listener {
        /** Slot seçiciyi aç. */
        void onPicker(int slot);
        /**
         * Raised when the fixed "set" button is touched.
         */
        void onSettings();
        /** +1 / -1: seçim ekranında yatay kaydırma. */
        void onSwipe(int dir);
        /** Panel aç: "menu", "chr", "skl", "qst", "chat". */
        void onPanel(String id);
    }

    /**
     * Per-button state: defX/defY are filled by onSizeChanged, x/y by applyLayout or edit drags,
     * and radius = rUnits * unit * scale, where radius 0 means neither drawn nor touchable;
     * pointer links a finger to the button so hudUp can find it on lift.
     */
    private static final class Btn {
        /**
         * label, vk and dik are not final because the swap handler rewrites them for s1..s4; hold
         * true keeps the key down until the finger lifts instead of releasing it after 150 ms.
         */
        final String id; String label; int vk; int dik; final boolean hold; final float rUnits;
        /**
         * pointer is -1 while no finger owns the button; scale is persisted in the layout and kept
         * within 0.6..1.8 by toolAction.
         */
        float defX, defY; float x, y; float radius; boolean down; int pointer = -1; float scale = 1f;
        /**
         * Only slot buttons use these: longTask opens the picker after 450 ms, and longFired tells
         * hudUp not to also treat the lift as a tap.
         */
        Runnable longTask; boolean longFired;
        Btn(String id, String label, int vk, int dik, boolean hold, float rUnits) {
            this.id = id; this.label = label; this.vk = vk; this.dik = dik; this.hold = hold; this.rUnits = rUnits;
        }
    }

    /**
     * Windows mouse message ids, passed as the first argument of Native.touch; WM_MOUSEWHEEL is
     * sent with 120 per notch in the high word of its second argument.
     */
    static final int WM_MOUSEMOVE = 0x0200, WM_LBUTTONDOWN = 0x0201, WM_LBUTTONUP = 0x0202,
            WM_LBUTTONDBLCLK = 0x0203, WM_RBUTTONDOWN = 0x0204, WM_RBUTTONUP = 0x0205,
            WM_MOUSEWHEEL = 0x020A;

    // dokunma gecikmesi ölçümü: son 10 sn içindeki en büyük gecikme
    static volatile long sTouchLagMax = 0L;
    /**
     * Both lag fields are static, so all instances share them; onTouchEvent updates them only on
     * ACTION_DOWN.
     */
    static volatile long sTouchLagStamp = 0L;

    /**
     * List order is both the draw order (later buttons paint over earlier ones) and the hit order
     * in hudDown (the first match wins); byId serves lookups by id.
     */
    private final List<Btn> btns = new ArrayList<>();
    private final Map<String, Btn> byId = new HashMap<>();
    /**
     * These paints are shared by every draw method, and each step sets the style, shader, color or
     * alpha it needs; a new draw step must do the same and not rely on what an earlier step left
     * behind.
     */
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG), face = new Paint(Paint.ANTI_ALIAS_FLAG),
            txt = new Paint(Paint.ANTI_ALIAS_FLAG), icon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Every delayed key release, long press, fade tick and click step runs on the main looper, the
     * same thread as touch and draw, so the fields here are used without locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** HUD'u soluklaştıran 120 ms'lik döngü; yalnız pencereye bağlıyken döner. */
    private Runnable fadeTick;
    /**
     * Holds the saved layout under the key "layout3".
     */
    private final SharedPreferences prefs;
    private Listener listener;

    // akış durumu
    private boolean gamePhase = false, windowsOpen = false, selectPhase = false, pageF = false;
    /**
     * Eased toward its target on each 120 ms tick; onDraw uses it as the alpha for everything
     * except the edit overlay.
     */
    private float fade = 1f;          // 1 = tam görünür, boştayken hedef 0.32
    /**
     * unit is the base size in pixels (set in onSizeChanged, 40..60 dp) from which every position
     * and radius is derived; slop is the 12 dp distance that turns a touch into a drag.
     */
    private float unit = 100f, slop;
    /**
     * Wall-clock time of the last touch event, compared by fadeTick against the 5 s idle limit.
     */
    private long lastTouch = System.currentTimeMillis();
    /**
     * Line separator for Python code built as a string in zoomBarMove.
     */
    private static final String NL = "\n";
    // öğe ikonları: indeks = slot (0..5), yolu değişince yeniden çöz
    private final Bitmap[] slotBmp = new Bitmap[6];
    /**
     * Starting with "" lets an empty slot report match and skip the icon reload; slotPath[i] is
     * also compared by the icon callback to drop results for a path that has since changed.
     */
    private final String[] slotPath = {"", "", "", "", "", ""};
    // slot çubuğu: stack sayısı + boşluk durumu
    private final int[] slotCnt = new int[6];
    /**
     * Slots start empty, so a short tap opens the picker until setSlots marks the slot filled.
     */
    private final boolean[] slotEmpty = {true, true, true, true, true, true};
    /**
     * Separate paint with bitmap filtering, used only for slot icons scaled into the button
     * circle.
     */
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Parses up to six ';' entries of "x,type,count,path" (the first field is not read); split
     * limit 4 lets the path itself contain commas. Example "0,101,3,a.png;0,0,0,;" fills slot 0
     * with count 3 and starts loading a.png, and makes slot 1 empty with its bitmap cleared. Icons
     * are requested from IconCache only when a slot's path changes.
     */
    void setSlots(String spec) {
        // biçim: [0],öğe (0 = boş),adet,ikon yolu;...
        String[] parts = spec.trim().split(";", -1);
        for (int i = 0; i < 6 && i < parts.length; i++) {
            String[] f = parts[i].split(",", 4);
            // An entry with fewer than four fields leaves that slot as it was.
            if (f.length < 4) continue;
            int type = 0, cnt = 0;
            // type is parsed before count, so if count fails type keeps its parsed value and count
            // stays 0; if type fails both stay 0 and the slot is empty.
            try { type = Integer.parseInt(f[1]); cnt = Integer.parseInt(f[2]); } catch (NumberFormatException ignored) {}
            slotEmpty[i] = type == 0; slotCnt[i] = cnt;
            // An empty slot always gets path "" whatever the fourth field holds.
            final String p = (type == 0) ? "" : f[3].trim();
            // Same path as before: keep the current bitmap and skip the reload.
            if (p.equals(slotPath[i])) continue;
            slotPath[i] = p;
            // Cleared at once so the old icon is not drawn while the new one loads; drawBtn then
            // falls back to the text label.
            slotBmp[i] = null;
            if (!p.isEmpty()) {
                final int idx = i;
                IconCache.get(p, b -> {
                    // Applies the result only if this slot still wants path p, so a late load for
                    // an older path cannot overwrite a newer icon.
                    if (slotPath[idx].equals(p)) { slotBmp[idx] = b; invalidate(); }
                });
            }
        }
        // Redraws even when no path changed, because counts and empty flags may have.
        invalidate();
    }

    /**
     * Each entry is {left, top, width, height} in Native's logical coordinates; winNames holds the
     * matching window name at the same index.
     */
    private final List<float[]> winRects = new ArrayList<>();
    private final List<String> winNames = new ArrayList<>();
    /**
     * Replaces the whole list; entries must be exactly "name,l,t,w,h", and any other field count
     * or a bad number drops just that entry. worldDown tests the later entries first.
     */
    void setWindowRects(String spec) {
        winRects.clear(); winNames.clear();
        for (String e : spec.trim().split(";")) {
            String[] f = e.split(",");
            if (f.length != 5) continue;
            try {
                winRects.add(new float[]{Float.parseFloat(f[1]), Float.parseFloat(f[2]),
                        Float.parseFloat(f[3]), Float.parseFloat(f[4])});
                winNames.add(f[0]);
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Switches the HP/SP/EXP panel on or off; invalidates only on a real change.
     */
    private boolean modern = true;
    void setModern(boolean on) { if (modern != on) { modern = on; invalidate(); } }

    /**
     * Maxima start at 1 so drawVitals never divides by zero before the first setVitals.
     */
    private float vHp, vMaxHp = 1, vSp, vMaxSp = 1, vExp, vMaxExp = 1;
    /** HP/SP/EXP çubuklarının değerleri. */
    void setVitals(float hp, float maxHp, float sp, float maxSp, float exp, float maxExp) {
        // Each maximum is raised to at least 1 (maxHp 0 becomes 1); current values are not clamped
        // here, since drawVitals clamps the fill fraction to 0..1.
        vHp = hp; vMaxHp = Math.max(1, maxHp);
        vSp = sp; vMaxSp = Math.max(1, maxSp);
        vExp = exp; vMaxExp = Math.max(1, maxExp);
        invalidate();
    }

    /** Kamera uzaklığını yakınlık çubuğuna yansıtır (200..camMax). */
    private float camMax = 3500;
    /**
     * A max of 300 or less is ignored and the previous camMax kept. dist is mapped onto 0..1 over
     * 200..camMax, e.g. dist 1850 with camMax 3500 gives (1850-200)/3300 = 0.5. Skipped while a
     * finger holds the bar, so the knob does not jump under it.
     */
    void setCamera(float dist, float max) {
        if (max > 300) camMax = max;
        if (zbPointer == -1) {
            zbPos = Math.max(0f, Math.min(1f, (dist - 200f) / Math.max(1f, camMax - 200f)));
            invalidate();
        }
    }

    /**
     * Top-row buttons stay drawn and touchable while a game window is open; setWindowsOpen
     * releases every other held button.
     */
    private boolean isTop(Btn b) {
        return b.id.equals("chr") || b.id.equals("inv") || b.id.equals("skl") || b.id.equals("qst")
                || b.id.equals("esc") || b.id.equals("chat") || b.id.equals("pot") || b.id.equals("shp")
                || b.id.equals("trash") || b.id.equals("edit") || b.id.equals("set");
    }

    /** Düzenleme modunu dışarıdan başlatır. */
    void beginEdit() { startEdit(); }

    /**
     * Fixed buttons are never moved in edit mode, never written to the layout, and applyLayout
     * ignores any saved value for them.
     */
    private boolean fixed(Btn b) {
        return b.id.equals("edit") || b.id.equals("set");
    }

    /**
     * Leaving the game phase releases all keys and ends editing; resetting lastTouch makes the HUD
     * start fully visible again.
     */
    void setGamePhase(boolean on) {
        gamePhase = on;
        if (!on) { releaseAll(); editing = false; }
        lastTouch = System.currentTimeMillis();
        invalidate();
    }

    /**
     * Only read by the world handlers while gamePhase is false, to tell swipes from taps on the
     * selection screen.
     */
    void setSelectPhase(boolean on) { selectPhase = on; }

    /**
     * Registers all buttons in a fixed order that sets draw order and hit priority; positions come
     * later from onSizeChanged, and the idle fade loop starts here.
     */
    HudView(Context c) {
        super(c);
        setClickable(true);
        prefs = c.getSharedPreferences("yabgu2n_hud", Context.MODE_PRIVATE);
        slop = Ui.dp(c, 12);
        txt.setColor(0xFFF3E2B3); txt.setTextAlign(Paint.Align.CENTER);
        txt.setShadowLayer(3, 0, 1, 0xFF000000);

        // The attack button uses hold = true, so its key stays down for as long as the finger
        // does.
        add("atk", "SAL", 0x20, 57, true, 1.05f);
        // s1..s6 are the slot buttons; isSlot and the slot arrays rely on these ids being "s" plus
        // a digit 1..6.
        add("s1", "1", 0x31, 2, false, 0.46f);
        add("s2", "2", 0x32, 3, false, 0.46f);
        add("s3", "3", 0x33, 4, false, 0.46f);
        add("s4", "4", 0x34, 5, false, 0.46f);
        add("s5", "5", 0x70, 59, false, 0.46f);
        add("s6", "6", 0x71, 60, false, 0.46f);
        add("chr", "KRK", 0x43, 46, false, 0.47f);
        add("inv", "ENV", 0x49, 23, false, 0.47f);
        add("skl", "BEC", 0x56, 47, false, 0.54f);
        add("qst", "GRV", 0x4E, 49, false, 0.54f);
        add("esc", "MNÜ", 0x1B, 1, false, 0.47f);
        add("chat", "SOH", 0x0D, 28, false, 0.47f);
        add("pick", "AL", 0x5A, 44, true, 0.52f);
        // Buttons with key codes 0 are handled by id in hudDown before the generic key path.
        add("swap", "1/F", 0x00, 0x00, false, 0.5f);
        add("pot", "IKS", 0x00, 0x00, false, 0.47f);    // hızlı envanter penceresi
        add("shp", "PZR", 0x00, 0x00, false, 0.47f);    // mağaza arama penceresi
        add("trash", "SIL", 0x00, 0x00, false, 0.47f);
        add("mnt", "AT", 0x00, 0x00, false, 0.58f);     // bin/in (/ride, /unmount)
        add("pull", "ÇEK", 0x58, 45, false, 0.52f);
        add("edit", "DZN", 0x00, 0x00, false, 0.36f);
        add("set", "AYR", 0x00, 0x00, false, 0.36f);
        // A View skips onDraw unless this is cleared.
        setWillNotDraw(false);
        // Filled with real bounds in drawEditUi; until the first edit draw they are empty, so
        // editTouch's contains() tests fail.
        for (int i = 0; i < 4; i++) tool[i] = new RectF();
        // 5 sn dokunulmazsa HUD'u soluklaştır
        handler.post(fadeTick = new Runnable() {
            @Override
            public void run() {
                // Idle means more than 5000 ms since the last touch and not editing; edit mode
                // keeps the HUD at full opacity.
                boolean idle = !editing && System.currentTimeMillis() - lastTouch > 5000;
                float target = idle ? 0.32f : 1f;
                // Each tick closes 35% of the remaining gap: going from 1 toward 0.32 the first
                // tick gives 0.762, and the gap drops under 0.01 after about 10 ticks, roughly 1.2
                // s.
                if (Math.abs(fade - target) > 0.01f) {
                    fade += (target - fade) * 0.35f;
                    invalidate();
                }
                // Reposts itself unconditionally, so the loop runs until onDetachedFromWindow
                // removes it.
                handler.postDelayed(this, 120);
            }
        });
    }

    /**
     * Ids must be unique: a repeated id would be added to the list twice while byId kept only the
     * later entry.
     */
    private void add(String id, String label, int vk, int dik, boolean hold, float rUnits) {
        Btn b = new Btn(id, label, vk, dik, hold, rUnits);
        btns.add(b);
        byId.put(id, b);
    }

    void setListener(Listener l) { listener = l; }

    /**
     * Matches exactly two characters, 's' and a digit; charAt(1) - '1' then gives slot index 0..5
     * for s1..s6, and ids such as "swap" do not match.
     */
    private static boolean isSlot(Btn b) {
        return b.id.length() == 2 && b.id.charAt(0) == 's' && Character.isDigit(b.id.charAt(1));
    }

    /**
     * Bar track in view pixels, set in onSizeChanged: zbY0 is the top (near) end and zbY1 the
     * bottom (far) end.
     */
    private float zbX, zbY0, zbY1;
    private float zbPos = 0.5f;  // 0 = yakın (üst), 1 = uzak (alt)
    /**
     * Finger currently holding the bar, or -1; while set, setCamera leaves zbPos alone.
     */
    private int zbPointer = -1;
    /**
     * Uptime of the last camera command; setting it to 0 forces the next zoomBarMove to send.
     */
    private long zbSend = 0;

    /**
     * The hit box is wider than the drawn bar: half a unit either side of zbX, and 0.35 unit past
     * each end.
     */
    private boolean inZoomBar(float x, float y) {
        float pad = unit * 0.5f;
        return x >= zbX - pad && x <= zbX + pad && y >= zbY0 - unit * 0.35f && y <= zbY1 + unit * 0.35f;
    }

    /**
     * Maps y to 0..1 along the track and sends at most one camera command per 40 ms, e.g. y
     * halfway gives zbPos 0.5 and with camMax 3500 a distance of 1850. The Python reads the
     * current camera tuple and replaces only its first value.
     */
    private void zoomBarMove(float y) {
        zbPos = Math.max(0f, Math.min(1f, (y - zbY0) / Math.max(1, zbY1 - zbY0)));
        long t = SystemClock.uptimeMillis();
        if (t - zbSend >= 40) {
            zbSend = t;
            float dist = zbPos * (camMax - 200f) + 200f;
            Native.pyExec("import app" + NL
                    + "_d = app.GetCamera()" + NL
                    + "app.SetCamera(" + dist + ", _d[1], _d[2], _d[3])" + NL);
        }
        invalidate();
    }

    /**
     * Turns accumulated drag distance into wheel notches, one per 14 dp, anchored at the current
     * finger position. With a 14 px detent, scAcc 31 sends two notches of +120 and leaves 3 for
     * later; a negative scAcc sends -120 notches.
     */
    private void sendScroll() {
        float detent = Ui.dp(getContext(), 14);
        while (Math.abs(scAcc) >= detent) {
            boolean down = scAcc > 0;
            Native.touch(WM_MOUSEWHEEL, (down ? 120 : -120) << 16,
                    toLogicalX(wcx), toLogicalY(wcy));
            scAcc += down ? -detent : detent;
        }
    }

    /**
     * Keeps mouse positions 2 px inside the view.
     */
    private float clampX(float x) { return Math.max(2, Math.min(getWidth() - 2f, x)); }
    private float clampY(float y) { return Math.max(2, Math.min(getHeight() - 2f, y)); }

    // kaydırma bırakıldıktan sonra yavaşlayarak sürer
    private final Runnable scrollTick = new Runnable() {
        @Override
        public void run() {
            if (wScroll || Math.abs(scVel) < 0.6f) return;
            scAcc += scVel;
            scVel *= 0.9f;
            sendScroll();
            postOnAnimation(this);
        }
    };

    /**
     * camLive is true while camTick is scheduled; camRelease is set on finger lift so the tick
     * coasts instead of following the finger.
     */
    private boolean camLive = false, camRelease;
    private float camSX, camSY,    // yumuşatılmış konum
            camTX, camTY;          // parmak hedefi
    private float camVX, camVY;    // bırakınca savrulma hızı
    private float camOX, camOY;    // sürüklemenin başladığı nokta
    /**
     * Runs every animation frame while camLive. Held: the smoothed point moves 40% of the way
     * toward the finger and the per-frame step becomes the velocity. Released: it coasts with 0.88
     * decay and lifts the right button once speed drops below 0.4.
     */
    private final Runnable camTick = new Runnable() {
        @Override
        public void run() {
            if (!camLive) return;
            float px = camSX, py = camSY;
            if (camRelease) {
                camSX += camVX; camSY += camVY;
                camVX *= 0.88f; camVY *= 0.88f; // bırakınca savrulur, yavaşlar
            } else {
                // parmağı yumuşakça izle
                camSX += (camTX - camSX) * 0.4f; camSY += (camTY - camSY) * 0.4f;
                camVX = camSX - px; camVY = camSY - py;
            }
            // The sent point moves only 55% as far from the start as the smoothed point, e.g.
            // start 100 and smoothed 200 give 155, which damps camera turns.
            float dx = camOX + (camSX - camOX) * 0.55f,
                  dy = camOY + (camSY - camOY) * 0.55f;
            Native.touch(WM_MOUSEMOVE, 2, toLogicalX(clampX(dx)), toLogicalY(clampY(dy)));
            if (camRelease && Math.abs(camVX) + Math.abs(camVY) < 0.4f) {
                Native.touch(WM_RBUTTONUP, 0, toLogicalX(clampX(dx)), toLogicalY(clampY(dy)));
                camLive = false;
                return;
            }
            postOnAnimation(this);
        }
    };

    /**
     * Resets every position to the press point so the first frame sends no jump; the tick is
     * posted only when not already live, so it never runs twice per frame.
     */
    private void camStart(float sx, float sy) {
        camOX = sx; camOY = sy;
        camTX = sx; camTY = sy;
        camSX = sx; camSY = sy;
        camVX = 0; camVY = 0; camRelease = false;
        if (!camLive) { camLive = true; postOnAnimation(camTick); }
    }
    /**
     * Second world finger, used only for pinch zoom; -1 when none.
     */
    private int w2Pointer = -1;
    private float w2x, w2y, pinchLast;

    /**
     * Compares the finger spacing with pinchLast in steps of 2.2 dp; each step sends one wheel
     * notch at the first finger (+120 when moving apart) and moves pinchLast by one step, so any
     * remainder carries over. The guard caps one call at 40 notches.
     */
    private void pinchMove() {
        float d = (float) Math.hypot(w2x - wcx, w2y - wcy);
        float step = Ui.dp(getContext(), 2.2f);
        for (int guard = 0; Math.abs(d - pinchLast) >= step && guard < 40; guard++) {
            boolean apart = d > pinchLast;
            Native.touch(WM_MOUSEWHEEL, (apart ? 120 : -120) << 16,
                    toLogicalX(wcx), toLogicalY(wcy));
            pinchLast += apart ? step : -step;
        }
    }
    /**
     * First world finger: wsx/wsy is where it came down, wcx/wcy its latest position, used as the
     * wheel and pinch anchor.
     */
    private int wPointer = -1;
    private float wsx, wsy, wcx, wcy;
    /**
     * Wall-clock press time, used to keep a left button down at least 90 ms outside the game
     * phase.
     */
    private long wst;
    /**
     * wMoved: passed slop; wDragging: drag mode chosen; wRight: camera right-drag; wLeftDrag:
     * left-button drag; pinching: two-finger zoom; wArmed: long press fired.
     */
    private boolean wMoved, wDragging, wRight, wLeftDrag, pinching, wArmed;
    /**
     * Uptime until which moves are held back, because the delayed left-button down has not been
     * sent yet.
     */
    private long holdUntil;

    // basılı tutunca sol tuş sürüklemesine hazırla
    private final Runnable armTask = new Runnable() {
        @Override
        public void run() {
            if (wPointer != -1 && !wDragging && !pinching && gamePhase) {
                wArmed = true;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
    };

    /**
     * True while a first-finger vertical drag is being turned into wheel notches; only chosen
     * while a window is open.
     */
    private boolean wScroll;
    /**
     * scLastY is the previous y, scVel the last per-event delta (the fling seed) and scAcc the
     * distance not yet sent as notches.
     */
    private float scLastY, scVel, scAcc;

    /**
     * Name of the window whose close corner was pressed; acted on at lift in worldUp.
     */
    private String closeName;

    /**
     * Keyed by button id or "joy"; positions are fractions of width and height so they rescale
     * with the view.
     */
    private final Map<String, float[]> saved = new HashMap<>(); // id → nx,ny,scale

    /**
     * When true, onTouchEvent passes every event to editTouch and drawing ignores fade.
     */
    private boolean editing;
    /**
     * "joy", a button id, or null when nothing is selected.
     */
    private String selId;
    private int editPointer = -1;
    private float editDX, editDY;
    /**
     * Toolbar hit rects in TOOL_LABEL order (minus, plus, reset, done); toolAction uses the same
     * index.
     */
    private final RectF[] tool = new RectF[4];

    private static final String[] TOOL_LABEL = {"−", "+", "Sıfırla", "Bitti"};

    /**
     * Opening a window hides the joystick and non-top buttons, so their keys are released and
     * pointers cleared here; with pointer -1 the later lift sends no second release, and a pending
     * slot long press will not fire.
     */
    void setWindowsOpen(boolean on) {
        if (windowsOpen == on) return;
        windowsOpen = on;
        if (on) {
            joyReset();
            // üstte olmayan basılı tuşları bırak
            for (Btn b : btns) {
                if (!isTop(b) && b.down) {
                    Native.key(b.vk, b.dik, false);
                    b.down = false;
                    b.pointer = -1;
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first ensures only one fadeTick chain runs, since the constructor already
        // posted one.
        handler.removeCallbacks(fadeTick);
        handler.post(fadeTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the fade loop so it does not keep reposting itself while detached.
        handler.removeCallbacks(fadeTick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // unit is 10.5% of height clamped to 40..60 dp; e.g. 1080 px at 3 px per dp gives 113.4,
        // which is raised to 120.
        float uMin = Ui.dp(getContext(), 40);
        float uMax = Ui.dp(getContext(), 60);
        unit = Math.max(uMin, Math.min(uMax, h * 0.105f));

        // joystick varsayılan yeri: sol alt
        jDefX = unit * 2.7f;
        jDefY = h - unit * 2.5f;

        // yakınlık çubuğu: sol kenarda dikey kaydırıcı
        zbX = unit * 0.3f;
        // Zoom track runs from 40% to 62% of the height.
        zbY0 = h * 0.40f; zbY1 = h * 0.62f;

        // saldırı: sağ alt büyük; 1-6 etrafında yay
        float ax = w - unit * 2.0f, ay = h - unit * 1.9f;
        def("atk", ax, ay);
        for (int i = 0; i < 6; i++) {
            double ang = Math.toRadians(215 - i * 32);
            def("s" + (i + 1), (float) (ax + unit * 2.25 * Math.cos(ang)),
                    (float) (ay - unit * 2.25 * Math.sin(ang)));
        }

        // üst sıra
        String[] top = {"pot", "shp", "chat", "trash", "inv", "esc"};
        float gx = w * 0.80f, gap = unit * 1.06f;
        for (int i = 0; i < top.length; i++) {
            float tx = gx - (5 - i) * gap;
            def(top[i], tx, unit * 0.56f);
        }
        def("swap", unit * 0.85f, unit * 0.72f);
        def("pull", unit * 1.0f, unit * 0.62f);
        def("pick", unit * 2.1f, unit * 0.62f);
        def("mnt", w - unit * 0.95f, h * 0.36f);

        // Fixed left-column buttons: their places come only from these defaults.
        def("edit", unit * 0.62f, unit * 1.75f);
        def("set", unit * 0.62f, unit * 2.45f);

        // Load before apply so saved values override the defaults; this reruns on every size
        // change, rescaling the saved fractions to the new size.
        loadLayout();
        applyLayout(w, h);
    }

    /**
     * The id must exist in byId, otherwise the lookup returns null and the assignment throws.
     */
    private void def(String id, float x, float y) {
        Btn b = byId.get(id);
        b.defX = x; b.defY = y;
    }

    /**
     * Writes "id:nx,ny,scale;" for each movable button and then the joystick, with positions as
     * fractions, e.g. a button at x 960 in a 1920 px view stores 0.5.
     */
    private String layoutString() {
        StringBuilder sb = new StringBuilder();
        float w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        for (Btn b : btns) {
            if (fixed(b)) continue;
            sb.append(b.id).append(':').append(b.x / w).append(',').append(b.y / h)
                    .append(',').append(b.scale).append(';');
        }
        sb.append("joy:").append(joyX / w).append(',').append(joyY / h)
                .append(',').append(jScale).append(';');
        return sb.toString();
    }

    /**
     * Entries without ':', without exactly three values or with a bad number are skipped; an empty
     * string yields no entries, so the defaults apply.
     */
    private void loadLayout() {
        saved.clear();
        String s = prefs.getString("layout3", "");
        for (String part : s.split(";")) {
            int c = part.indexOf(':');
            if (c < 0) continue;
            String[] v = part.substring(c + 1).split(",");
            if (v.length != 3) continue;
            try {
                saved.put(part.substring(0, c), new float[]{Float.parseFloat(v[0]),
                        Float.parseFloat(v[1]), Float.parseFloat(v[2])});
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Uses saved fractions when present, defaults otherwise, and recomputes radius from the
     * current unit. The hidden ids get radius 0 after scaling, which drawBtn and hudDown both
     * test. The knob is re-centred on the base.
     */
    private void applyLayout(int w, int h) {
        for (Btn b : btns) {
            float[] s = fixed(b) ? null : saved.get(b.id);
            if (s != null) { b.x = s[0] * w; b.y = s[1] * h; b.scale = s[2]; }
            else { b.x = b.defX; b.y = b.defY; b.scale = 1f; }
            b.radius = b.rUnits * unit * b.scale;
            // chr/skl/qst/swap gizli: çizilmez, dokunulmaz
            if (b.id.equals("chr") || b.id.equals("skl") || b.id.equals("qst")
                    || b.id.equals("swap")) b.radius = 0;
        }
        float[] j = saved.get("joy");
        if (j != null) { joyX = j[0] * w; joyY = j[1] * h; jScale = j[2]; }
        else { joyX = jDefX; joyY = jDefY; jScale = 1f; }
        joyRadius = unit * 1.45f * jScale;
        knobX = joyX; knobY = joyY;
    }

    /**
     * apply() writes in the background without blocking the touch thread.
     */
    private void saveLayout() {
        prefs.edit().putString("layout3", layoutString()).apply();
    }

    /**
     * Removes the stored layout as well as the in-memory copy, so defaults return now and after a
     * restart.
     */
    private void resetLayout() {
        prefs.edit().remove("layout3").apply();
        saved.clear();
        applyLayout(getWidth(), getHeight());
        invalidate();
    }

    /**
     * Releases every held key first, since touches go to editTouch from now on and could no longer
     * lift them.
     */
    private void startEdit() {
        editing = true;
        selId = null;
        releaseAll();
        invalidate();
    }

    // ---------- çizim ----------

    @Override
    protected void onDraw(Canvas cv) {
        // Nothing is drawn outside the game phase.
        if (!gamePhase) return;
        // Edit mode draws at full opacity so every control stays visible while arranging.
        float alpha = editing ? 1f : fade;
        if (modern) drawVitals(cv);
        if (!windowsOpen || editing) {        // pencere açıkken joystick ve yakınlık çubuğu gizli
            drawJoystick(cv, alpha);
            drawZoomBar(cv, alpha);
        }
        // Later buttons in btns paint over earlier ones.
        for (Btn b : btns) {
            if (editing || !windowsOpen || isTop(b)) drawBtn(cv, b, alpha);
        }
        if (editing) drawEditUi(cv);
    }

    /**
     * Scales the color's own alpha by a (clamped to 0..1) and keeps its RGB, e.g. 0x66000000 at a
     * = 0.5 becomes 0x33000000.
     */
    private static int withAlpha(int c, float a) {
        int ia = (int) (Color.alpha(c) * Math.max(0f, Math.min(1f, a)));
        return (c & 0x00FFFFFF) | (ia << 24);
    }

    /**
     * Layers a drop shadow, a vertical-gradient ring, a radial face at 82% radius, a dark rim, a
     * highlight arc from 200° to 300° and, when pressed, a light overlay; pressed plates shrink to
     * 95%.
     */
    private void drawPlate(Canvas cv, float cx, float cy, float r, boolean down, float a) {
        float pr = down ? r * 0.95f : r;
        float sw = Ui.dp(getContext(), 1f);
        // gölge disk
        face.setShader(null); face.setStyle(Paint.Style.FILL);
        face.setColor(withAlpha(0x66000000, a));
        cv.drawCircle(cx, cy + pr * 0.07f, pr * 1.07f, face);
        // dış halka: dikey gradyan
        ring.setStyle(Paint.Style.FILL);
        // A new gradient is made per call because it depends on the plate's centre and radius.
        ring.setShader(new LinearGradient(cx, cy - pr, cx, cy + pr,
                down ? 0xFFFFE8A8 : 0xFFE2BE72, 0xFF5A3A0E,
                Shader.TileMode.CLAMP));
        // With a shader set, paint alpha is what fades the gradient; it is reset to 255 right
        // after so later users of ring are not faded.
        ring.setAlpha((int) (255 * Math.max(0, Math.min(1, a))));
        cv.drawCircle(cx, cy, pr, ring);
        ring.setShader(null); ring.setAlpha(255);
        // dolgu + iç çerçeve
        face.setShader(new RadialGradient(cx, cy - pr * 0.45f, pr * 1.3f,
                down ? 0xFF4A3520 : 0xFF33271A, 0xFF0E0905, Shader.TileMode.CLAMP));
        face.setAlpha((int) (255 * Math.max(0, Math.min(1, a))));
        cv.drawCircle(cx, cy, pr * 0.82f, face);
        face.setShader(null); face.setAlpha(255);
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(sw * 1.2f);
        ring.setColor(withAlpha(0xFF140D05, a));   // koyu ince çerçeve
        cv.drawCircle(cx, cy, pr * 0.82f, ring);
        // üst parlama yayı
        ring.setStrokeWidth(sw); ring.setColor(withAlpha(0x66FFE9A8, a));
        cv.drawArc(new RectF(cx - pr * .94f, cy - pr * .94f, cx + pr * .94f, cy + pr * .94f),
                200, 100, false, ring);
        if (down) {
            face.setColor(withAlpha(0x33FFE9A8, a));
            cv.drawCircle(cx, cy, pr, face);
        }
    }

    // saldırı düğmesi: kırmızı dolgu + parlama
    private void drawAttackPlate(Canvas cv, float cx, float cy, float r, boolean down, float a) {
        float pr = down ? r * 0.96f : r;
        float sw = Ui.dp(getContext(), 1f);
        face.setStyle(Paint.Style.FILL);
        face.setColor(withAlpha(0x66000000, a));
        cv.drawCircle(cx, cy + pr * 0.05f, pr * 1.06f, face);
        // Highlight centre is offset up and left so the red face looks lit from above.
        face.setShader(new RadialGradient(cx - pr * 0.25f, cy - pr * 0.35f, pr * 1.25f,
                down ? 0xFFFF5A4A : 0xFFE23B33, 0xFF6E0F10, Shader.TileMode.CLAMP));
        face.setAlpha((int) (255 * Math.max(0, Math.min(1, a))));
        cv.drawCircle(cx, cy, pr, face);
        face.setShader(null); face.setAlpha(255);
        // üstte beyaz parlama
        face.setColor(withAlpha(0x33FFFFFF, a));
        cv.drawOval(new RectF(cx - pr * 0.6f, cy - pr * 0.92f, cx + pr * 0.6f, cy - pr * 0.2f), face);
        // kalın çerçeve
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(sw * 3f);
        ring.setColor(withAlpha(0xFFD9B25A, a));
        cv.drawCircle(cx, cy, pr, ring);
    }

    /**
     * Draws a rounded track with a knob at zbPos (0 = top = near, so "+" sits above and "−"
     * below).
     */
    private void drawZoomBar(Canvas cv, float a) {
        float sw = Ui.dp(getContext(), 1f);
        float bw = unit * 0.15f;
        face.setShader(null); face.setStyle(Paint.Style.FILL);
        face.setColor(withAlpha(0xAA120C04, a));
        cv.drawRoundRect(new RectF(zbX - bw, zbY0, zbX + bw, zbY1), bw, bw, face);
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(sw * 2);
        ring.setColor(withAlpha(0xFFB38A3A, a));
        cv.drawRoundRect(new RectF(zbX - bw, zbY0, zbX + bw, zbY1), bw, bw, ring);
        // top = mevcut yakınlık (üst = yakın)
        float ty = zbY0 + (zbY1 - zbY0) * zbPos, tr = unit * 0.27f;
        face.setShader(new RadialGradient(zbX - tr * 0.3f, ty - tr * 0.3f, tr * 1.4f,
                0xFFE3BE6A, 0xFF6E4A14, Shader.TileMode.CLAMP));
        cv.drawCircle(zbX, ty, tr, face);
        face.setShader(null);
        ring.setStrokeWidth(sw * 2); ring.setColor(withAlpha(0xFFF0D58A, a));
        cv.drawCircle(zbX, ty, tr, ring);
        txt.setColor(withAlpha(0xFFEBD49B, a)); txt.setTextSize(unit * 0.34f);
        txt.setTypeface(Typeface.DEFAULT_BOLD);
        cv.drawText("+", zbX, zbY0 - unit * 0.12f, txt);
        cv.drawText("−", zbX, zbY1 + unit * 0.42f, txt);
    }

    /**
     * Builds a body (rounded rect below cy) and a shackle arc above it; closed draws a 180° arc
     * with the right leg reaching the body, open stops at 150° so the hook stays apart.
     */
    private void drawLock(Canvas cv, float cx, float cy, float s, boolean closed, float a) {
        icon.setStyle(Paint.Style.STROKE); icon.setStrokeCap(Paint.Cap.ROUND);
        icon.setStrokeJoin(Paint.Join.ROUND);
        icon.setStrokeWidth(Math.max(Ui.dp(getContext(), 1.6f), s * 0.16f));
        icon.setColor(withAlpha(closed ? 0xFFFFE9A8 : 0xFFEBD49B, a));
        path.reset();
        RectF gov = new RectF(cx - s * 0.7f, cy - s * 0.05f, cx + s * 0.7f, cy + s * 0.8f);
        path.addRoundRect(gov, s * 0.18f, s * 0.18f, Path.Direction.CW);
        float shW = s * 0.42f;
        RectF shRect = new RectF(cx - shW, cy - s * .95f, cx + shW, cy - s * .05f);
        path.moveTo(cx - shW, cy - s * .05f); path.lineTo(cx - shW, cy - s * .38f);
        if (closed) {                                // kapalı: tam kanca, sağ bacak gövdeye iner
            path.addArc(shRect, 180, 180); path.lineTo(cx + shW, cy - s * .05f);
        } else {                                     // açık: kanca yarım kalır
            path.addArc(shRect, 180, 150);
        }
        cv.drawPath(path, icon);
    }

    // ---------- joystick ----------

    private void drawJoystick(Canvas cv, float a) {
        // Hidden unless editing, being dragged or locked forward, so the base appears where the
        // finger lands.
        if (!editing && !jActive && !jLocked) return;     // dokununca belirir
        float sw = Ui.dp(getContext(), 1f);
        // In edit mode the joystick is drawn at its stored place; in play, at the touch origin.
        float cx = editing ? joyX : originX, cy = editing ? joyY : originY;
        float kx = editing ? joyX : knobX, ky = editing ? joyY : knobY;
        // In play ea stays 1, so the joystick ignores the idle fade while in use.
        float ea = editing ? a : 1f;
        if (jLocked && !editing) {                          // kilitli: yalnız kilit simgesi
            float lr = unit * 0.42f;
            drawPlate(cv, cx, cy, lr, false, 0.9f);
            drawLock(cv, cx, cy - lr * 0.06f, lr * 0.5f, true, 1f);
            return;
        }
        // zemin
        face.setShader(null); face.setStyle(Paint.Style.FILL);
        face.setColor(withAlpha(0x66000000, ea));
        cv.drawCircle(cx, cy, joyRadius, face);
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(sw * 2.4f);
        ring.setColor(withAlpha(0xFF9B7433, ea));
        cv.drawCircle(cx, cy, joyRadius, ring);
        ring.setStrokeWidth(sw); ring.setColor(withAlpha(0x99EBCB7A, ea));
        cv.drawCircle(cx, cy, joyRadius - sw * 3, ring);
        // dört yön oku
        icon.setStyle(Paint.Style.STROKE); float ahsw = sw * 2;
        icon.setStrokeWidth(ahsw); icon.setColor(withAlpha(0xFFD9BE7C, ea * 0.8f));
        icon.setStrokeCap(Paint.Cap.ROUND); icon.setStrokeJoin(Paint.Join.ROUND);
        float ad = joyRadius * 0.8f, as = joyRadius * 0.11f;
        // Up, down, left and right chevrons at 80% of the radius, each pointing outward.
        float[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (float[] d : dirs) {
            float tx = cx + d[0] * ad, ty = cy + d[1] * ad;
            path.reset();
            if (d[0] == 0) {
                path.moveTo(tx - as, ty + (d[1] > 0 ? -as : as));
                path.lineTo(tx, ty);
                path.lineTo(tx + as, ty + (d[1] > 0 ? -as : as));
            } else {
                path.moveTo(tx + (d[0] > 0 ? -as : as), ty - as);
                path.lineTo(tx, ty);
                path.lineTo(tx + (d[0] > 0 ? -as : as), ty + as);
            }
            cv.drawPath(path, icon);
        }
        // topuz
        float kr = joyRadius * 0.44f;
        face.setShader(new RadialGradient(kx - kr * 0.3f, ky - kr * 0.35f, kr * 1.5f,
                0xFFC79A4B, 0xFF4B3314, Shader.TileMode.CLAMP));
        cv.drawCircle(kx, ky, kr, face); face.setShader(null);
        ring.setStrokeWidth(ahsw); ring.setColor(withAlpha(0xFFF0D58A, ea));
        cv.drawCircle(kx, ky, kr, ring);
        // kilit göstergesi: kilit bölgesindeyken basılı görünür
        if (!editing) {
            float ksz = unit * 0.36f;
            float kx2 = cx, ky2 = cy - joyRadius * 1.45f;
            drawPlate(cv, kx2, ky2, ksz, jLockOn, 1f);
            drawLock(cv, kx2, ky2 - ksz * 0.05f, ksz * 0.5f, jLockOn, 1f);
        }
        if (editing && "joy".equals(selId)) selectRing(cv, joyX, joyY, joyRadius);
    }

    // sol altta HP/SP/EXP çubukları
    private void drawVitals(Canvas cv) {
        // Panel width is the smaller of 31% of view width and 5.8 units; three bars stack inside
        // it from the bottom-left corner.
        float sw = Ui.dp(getContext(), 1f);
        float x0 = unit * 0.3f, w = Math.min(getWidth() * 0.31f, unit * 5.8f);
        float pad = unit * 0.12f, bh = unit * 0.3f, gap = unit * 0.08f;
        float bottom = getHeight() - unit * 0.16f;
        float top = bottom - (bh * 3 + gap * 2 + pad * 2);
        // panel: yarı saydam koyu zemin + çerçeve
        RectF panel = new RectF(x0, top, x0 + w, bottom);
        face.setShader(new LinearGradient(0, top, 0, bottom,
                0xF03A2C1B, 0xF0150E07, Shader.TileMode.CLAMP));
        face.setStyle(Paint.Style.FILL);
        cv.drawRoundRect(panel, unit * 0.14f, unit * 0.14f, face);
        face.setShader(null);
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(sw * 2.4f);
        ring.setShader(new LinearGradient(0, top, 0, bottom,
                0xFFE2BE72, 0xFF6A4713, Shader.TileMode.CLAMP));
        cv.drawRoundRect(panel, unit * 0.14f, unit * 0.14f, ring);
        ring.setShader(null); ring.setStrokeWidth(sw); ring.setColor(0x66FFE9A8);
        cv.drawRoundRect(new RectF(panel.left + sw * 3, panel.top + sw * 3,
                panel.right - sw * 3, panel.bottom - sw * 3), unit * 0.11f, unit * 0.11f, ring);
        float[] cur = {vHp, vSp, vExp}, mx = {vMaxHp, vMaxSp, vMaxExp};
        int[][] grad = {{0xFFE8564A, 0xFF8E1712},   // HP kırmızı
                {0xFF5A9CF5, 0xFF1B3F91},           // SP mavi
                {0xFFF2B24A, 0xFF9A5A0E}};          // EXP altın
        String[] lbl = {"HP", "SP", "EXP"};
        float bx0 = panel.left + pad + unit * 0.1f, bx1 = panel.right - pad - unit * 0.1f;
        for (int i = 0; i < 3; i++) {
            float by = panel.top + pad + i * (bh + gap);
            RectF b = new RectF(bx0, by, bx1, by + bh);
            face.setColor(0xFF080503);          // koyu oluk
            cv.drawRoundRect(b, bh * 0.3f, bh * 0.3f, face);
            // Fill fraction clamped to 0..1, e.g. hp 350 of 1000 gives 0.35 and the text "350 /
            // 1000".
            float f = Math.max(0, Math.min(1, cur[i] / mx[i]));
            // At 0.2% or less only the empty groove is drawn.
            if (f > 0.002f) {
                face.setShader(new LinearGradient(0, by, 0, by + bh,
                        grad[i][0], grad[i][1], Shader.TileMode.CLAMP));
                // The fill is at least half a bar height wide, so small nonzero values stay
                // visible.
                float fw = Math.max(bh * 0.5f, (bx1 - bx0) * f);
                cv.drawRoundRect(new RectF(bx0 + sw, by + sw, bx0 + fw - sw, by + bh - sw),
                        bh * 0.28f, bh * 0.28f, face);
                face.setShader(null);
                face.setColor(0x33FFFFFF);      // üst parlama
                cv.drawRect(bx0 + bh * 0.3f, by + sw * 1.5f, bx0 + fw - bh * 0.3f,
                        by + bh * 0.42f, face);
            }
            ring.setStrokeWidth(sw); ring.setColor(0xFF6A4F22);
            cv.drawRoundRect(b, bh * 0.3f, bh * 0.3f, ring);
            txt.setTypeface(Typeface.DEFAULT_BOLD); txt.setTextSize(bh * 0.7f);
            txt.setColor(0xFFF6E8BF);
            txt.setTextAlign(Paint.Align.LEFT);
            float textY = by + bh - bh * 0.22f;
            cv.drawText(lbl[i], bx0 + bh * 0.3f, textY, txt);
            // Alignment goes back to centre because other text drawing on txt assumes it.
            txt.setTextAlign(Paint.Align.CENTER);
            // EXP shows a percent with one decimal in US format; HP and SP show truncated
            // integers.
            String val = (i == 2)
                    ? String.format(Locale.US, "%.1f%%", f * 100)
                    : (int) cur[i] + " / " + (int) mx[i];
            cv.drawText(val, (bx0 + bx1) / 2 + bh * 0.4f, textY, txt);
        }
    }

    /**
     * Dashed white circle 6 dp outside the item; the path effect is cleared afterwards so later
     * ring strokes are solid.
     */
    private void selectRing(Canvas cv, float cx, float cy, float r) {
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(Ui.dp(getContext(), 2));
        ring.setColor(0xFFFFFFFF);
        ring.setPathEffect(new DashPathEffect(new float[]{Ui.dp(getContext(), 6), Ui.dp(getContext(), 5)}, 0));
        cv.drawCircle(cx, cy, r + Ui.dp(getContext(), 6), ring);
        ring.setPathEffect(null);
    }

    private void drawBtn(Canvas cv, Btn b, float a) {
        // Hidden buttons have radius 0 and are skipped.
        if (b.radius <= 0) return;
        boolean atk = b.id.equals("atk");
        float r = b.radius, cx = b.x, cy = b.y;
        if (atk) drawAttackPlate(cv, cx, cy, r, b.down, a);
        else drawPlate(cv, cx, cy, r, b.down, a);
        icon.setStyle(Paint.Style.STROKE); icon.setStrokeCap(Paint.Cap.ROUND);
        icon.setStrokeJoin(Paint.Join.ROUND);
        icon.setColor(withAlpha(b.down ? 0xFFFFF1C4 : 0xFFEBD49B, a));
        icon.setStrokeWidth(Math.max(Ui.dp(getContext(), 1.6f), b.radius * 0.09f));
        float s = b.radius * 0.5f * (b.down ? 0.94f : 1f);

        // A slot with a loaded icon: the bitmap fills an 84% square clipped to an 80% circle, with
        // the label top-left and the count bottom-right only when above 1; this branch returns
        // early.
        if (isSlot(b) && slotBmp[b.id.charAt(1) - '1'] != null) {
            // slot ikonu düğmeyi doldurur; sol üstte etiket, sağ altta adet
            int i = b.id.charAt(1) - '1';
            cv.save();
            path.reset(); path.addCircle(b.x, b.y, b.radius * 0.8f, Path.Direction.CW);
            cv.clipPath(path);
            bmpPaint.setAlpha((int) (255 * Math.max(0, Math.min(1, a))));
            float ir = b.radius * 0.84f;
            cv.drawBitmap(slotBmp[i], null,
                    new RectF(b.x - ir, b.y - ir, b.x + ir, b.y + ir), bmpPaint);
            cv.restore();
            txt.setColor(withAlpha(0xFFFFF1C4, a)); txt.setTextSize(b.radius * 0.4f);
            txt.setTypeface(Typeface.DEFAULT_BOLD);
            cv.drawText(b.label, b.x - b.radius * 0.58f, b.y - b.radius * 0.42f, txt);
            if (slotCnt[i] > 1) cv.drawText(String.valueOf(slotCnt[i]),
                    b.x + b.radius * 0.5f, b.y + b.radius * 0.78f, txt);
            if (editing && b.id.equals(selId)) selectRing(cv, b.x, b.y, b.radius);
            return;
        }
        // A slot without an icon shows only its label, with alpha 0x88 when the slot is empty.
        if (isSlot(b)) {
            // ikonsuz slot: yalnız etiket, boşsa soluk
            txt.setColor(withAlpha(b.down ? 0xFFFFF1C4 :
                    slotEmpty[b.id.charAt(1) - '1'] ? 0x88EBD49B : 0xFFEBD49B, a));
            // One-character labels get 0.95 of the radius and longer ones such as "F1" get 0.78.
            txt.setTextSize(r * (b.id.equals("swap") ? 0.62f : (b.label.length() <= 1 ? 0.95f : 0.78f)));
            txt.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            cv.drawText(b.label, b.x, b.y + txt.getTextSize() * 0.34f, txt);
        } else {
            if (b.id.equals("atk")) {
                // saldırı ikonu: açık renk, kalın
                icon.setColor(withAlpha(0xFFFFF3F0, a));
                icon.setStrokeWidth(Math.max(Ui.dp(getContext(), 2.5f), b.radius * 0.13f));
            } else if (b.id.equals("mnt")) {
                // binek ikonu dolu çizilir
                icon.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            drawGlyph(cv, b.id, b.x, b.y, s);
            // Restores STROKE because the mount branch switched the shared icon paint to
            // FILL_AND_STROKE.
            icon.setStyle(Paint.Style.STROKE);
        }
        if (editing && b.id.equals(selId)) selectRing(cv, b.x, b.y, b.radius);
    }

    // ---------- ikon yolları ----------

    private void drawGlyph(Canvas cv, String id, float cx, float cy, float s) {
        path.reset();
        switch (id) {
            case "atk": {                                 // kılıç
                float t = s * 0.9f, h = s * 0.62f, sh = s * 0.3f, k = s * 0.85f;
                path.moveTo(cx - s * .05f, cy + s * .05f); path.lineTo(cx + t, cy - t);
                path.moveTo(cx - h, cy - s * .02f); path.lineTo(cx + s * .02f, cy + h);
                path.moveTo(cx - sh, cy + sh); path.lineTo(cx - k, cy + k);
                break;
            }
            case "chr": {
                path.addCircle(cx, cy - s * 0.38f, s * 0.36f, Path.Direction.CW);
                path.moveTo(cx - s * 0.85f, cy + s * 0.9f);
                path.cubicTo(cx - s * 0.85f, cy + s * 0.2f, cx + s * 0.85f, cy + s * 0.2f,
                        cx + s * 0.85f, cy + s * 0.9f);
                break;
            }
            case "inv": {
                RectF[] f = {
                        new RectF(cx - s * .85f, cy - s * .85f, cx - s * .1f, cy - s * .1f),
                        new RectF(cx + s * .1f, cy - s * .85f, cx + s * .85f, cy - s * .1f),
                        new RectF(cx - s * .85f, cy + s * .1f, cx - s * .1f, cy + s * .85f),
                        new RectF(cx + s * .1f, cy + s * .1f, cx + s * .85f, cy + s * .85f)};
                for (RectF r : f) path.addRoundRect(r, s * 0.16f, s * 0.16f, Path.Direction.CW);
                break;
            }
            case "skl": {                                 // beş köşeli yıldız
                int n = 5;
                for (int i = 0; i < n; i++) {
                    // Five outer points at 0.95 s starting from the top (-90°), each followed by
                    // an inner point at 0.42 s rotated 36°, which gives the star shape.
                    double a = -Math.PI / 2 + i * 2 * Math.PI / n;
                    float px = cx + (float) (Math.cos(a) * s * 0.95f),
                          py = cy + (float) (Math.sin(a) * s * 0.95f);
                    if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
                    path.lineTo(cx + (float) (Math.cos(a + Math.PI / 5) * s * 0.42f),
                            cy + (float) (Math.sin(a + Math.PI / 5) * s * 0.42f));
                }
                path.close();
                break;
            }
            case "qst": {
                path.addRoundRect(new RectF(cx - s * .55f, cy - s * .8f, cx + s * .55f, cy + s * .8f),
                        s * .2f, s * .2f, Path.Direction.CW);
                path.moveTo(cx - s * .25f, cy - s * .4f); path.lineTo(cx + s * .25f, cy - s * .4f);
                path.moveTo(cx - s * .25f, cy); path.lineTo(cx + s * .25f, cy);
                path.moveTo(cx - s * .25f, cy + s * .4f); path.lineTo(cx + s * .1f, cy + s * .4f);
                break;
            }
            case "chat": {
                RectF bub = new RectF(cx - s * .85f, cy - s * .7f, cx + s * .85f, cy + s * .35f);
                path.addRoundRect(bub, s * 0.3f, s * 0.3f, Path.Direction.CW);
                path.moveTo(cx - s * .35f, cy + s * .35f);
                path.lineTo(cx - s * .55f, cy + s * .85f); path.lineTo(cx + s * .05f, cy + s * .35f);
                // üç nokta
                path.moveTo(cx - s * .4f, cy - s * .17f); path.lineTo(cx - s * .38f, cy - s * .17f);
                path.moveTo(cx, cy - s * .17f); path.lineTo(cx + s * .02f, cy - s * .17f);
                path.moveTo(cx + s * .4f, cy - s * .17f); path.lineTo(cx + s * .42f, cy - s * .17f);
                break;
            }
            case "esc":
            case "set": {                                 // sekiz dişli çark
                int teeth = 8;
                for (int i = 0; i < teeth; i++) {
                    // Each tooth takes half of a 45° sector: for i = 0 it spans -22.5°..0°, rises
                    // to the outer radius 0.12 rad inside each edge, and the other half stays at
                    // the inner radius.
                    double a0 = i * Math.PI / 4 - Math.PI / 8, a1 = a0 + Math.PI / 8;
                    float r0 = s * 0.62f, r1 = s * 0.95f;
                    float x0 = (float) (cx + Math.cos(a0) * r0), y0 = (float) (cy + Math.sin(a0) * r0);
                    float x1 = (float) (cx + Math.cos(a0 + 0.12) * r1), y1 = (float) (cy + Math.sin(a0 + 0.12) * r1);
                    float x2 = (float) (cx + Math.cos(a1 - 0.12) * r1), y2 = (float) (cy + Math.sin(a1 - 0.12) * r1);
                    float x3 = (float) (cx + Math.cos(a1) * r0), y3 = (float) (cy + Math.sin(a1) * r0);
                    if (i == 0) path.moveTo(x0, y0); else path.lineTo(x0, y0);
                    path.lineTo(x1, y1); path.lineTo(x2, y2); path.lineTo(x3, y3);
                }
                path.close();
                // The added circle forms the hub hole of the gear.
                path.addCircle(cx, cy, s * .3f, Path.Direction.CW);
                break;
            }
            case "swap": {                                // iki yönlü ok
                RectF arc = new RectF(cx - s * .75f, cy - s * .75f, cx + s * .75f, cy + s * .75f);
                path.addArc(arc, 200, 140);                // üst yay
                path.addArc(arc, 20, 140);                 // alt yay
                // oklar
                path.moveTo(cx + s * .35f, cy - s * .85f); path.lineTo(cx + s * .75f, cy - s * .45f); path.lineTo(cx + s * .25f, cy - s * .4f);
                path.moveTo(cx - s * .35f, cy + s * .85f); path.lineTo(cx - s * .75f, cy + s * .45f); path.lineTo(cx - s * .25f, cy + s * .4f);
                break;
            }
            case "pot": {                                 // iksir şişesi
                path.moveTo(cx - s * .25f, cy - s * .95f); path.lineTo(cx + s * .25f, cy - s * .95f);
                path.moveTo(cx - s * .15f, cy - s * .95f); path.lineTo(cx - s * .15f, cy - s * .25f);
                path.lineTo(cx - s * .85f, cy + s * .7f); path.lineTo(cx + s * .85f, cy + s * .7f);
                path.lineTo(cx + s * .15f, cy - s * .25f); path.lineTo(cx + s * .15f, cy - s * .95f);
                path.moveTo(cx - s * .5f, cy + s * .25f); path.lineTo(cx + s * .5f, cy + s * .25f);
                break;
            }
            case "shp": {                                 // tenteli dükkân
                path.moveTo(cx - s * .9f, cy - s * .35f); path.lineTo(cx - s * .65f, cy - s * .9f);
                path.lineTo(cx + s * .65f, cy - s * .9f); path.lineTo(cx + s * .9f, cy - s * .35f);
                path.lineTo(cx - s * .9f, cy - s * .35f);
                path.moveTo(cx - s * .75f, cy - s * .35f); path.lineTo(cx - s * .75f, cy + s * .85f);
                path.lineTo(cx + s * .75f, cy + s * .85f); path.lineTo(cx + s * .75f, cy - s * .35f);
                path.addRect(cx - s * .25f, cy + s * .1f, cx + s * .25f, cy + s * .85f, Path.Direction.CW);
                break;
            }
            case "trash": {
                path.moveTo(cx - s * .85f, cy - s * .6f); path.lineTo(cx + s * .85f, cy - s * .6f);
                path.moveTo(cx - s * .3f, cy - s * .6f); path.lineTo(cx - s * .3f, cy - s * .95f);
                path.lineTo(cx + s * .3f, cy - s * .95f); path.lineTo(cx + s * .3f, cy - s * .6f);
                path.moveTo(cx - s * .65f, cy - s * .6f); path.lineTo(cx - s * .5f, cy + s * .9f);
                path.lineTo(cx + s * .5f, cy + s * .9f); path.lineTo(cx + s * .65f, cy - s * .6f);
                path.moveTo(cx - s * .2f, cy - s * .3f); path.lineTo(cx - s * .2f, cy + s * .6f);
                path.moveTo(cx + s * .2f, cy - s * .3f); path.lineTo(cx + s * .2f, cy + s * .6f);
                break;
            }
            case "mnt": {                                   // at başı
                path.moveTo(cx - s * .55f, cy + s * .95f);
                path.lineTo(cx - s * .5f, cy - s * .2f);
                path.lineTo(cx - s * .15f, cy - s * .95f); // kulak
                path.lineTo(cx + s * .05f, cy - s * .55f);
                path.lineTo(cx + s * .6f, cy - s * .3f);
                path.lineTo(cx + s * .95f, cy + s * .15f); // burun
                path.lineTo(cx + s * .8f, cy + s * .4f);
                path.lineTo(cx + s * .35f, cy + s * .3f);
                path.lineTo(cx + s * .2f, cy + s * .95f);
                break;
            }
            case "pull": {                                  // daire + dört çizgi
                path.addCircle(cx, cy, s * 0.55f, Path.Direction.CW);
                path.moveTo(cx, cy - s * .95f); path.lineTo(cx, cy - s * .3f);
                path.moveTo(cx, cy + s * .95f); path.lineTo(cx, cy + s * .3f);
                path.moveTo(cx - s * .95f, cy); path.lineTo(cx - s * .3f, cy);
                path.moveTo(cx + s * .95f, cy); path.lineTo(cx + s * .3f, cy);
                break;
            }
            case "pick": {                                  // daireye inen ok
                path.addCircle(cx, cy + s * 0.35f, s * 0.5f, Path.Direction.CW);
                path.moveTo(cx, cy - s * .95f); path.lineTo(cx, cy - s * .25f);
                path.moveTo(cx - s * .35f, cy - s * .55f); path.lineTo(cx, cy - s * .2f);
                path.lineTo(cx + s * .35f, cy - s * .55f);
                break;
            }
            case "edit": {                                // dört oklu çapraz
                path.moveTo(cx - s, cy); path.lineTo(cx + s, cy);
                path.moveTo(cx, cy - s); path.lineTo(cx, cy + s);
                path.moveTo(cx - s * .55f, cy - s * .4f); path.lineTo(cx - s, cy); path.lineTo(cx - s * .55f, cy + s * .4f);
                path.moveTo(cx + s * .55f, cy - s * .4f); path.lineTo(cx + s, cy); path.lineTo(cx + s * .55f, cy + s * .4f);
                path.moveTo(cx - s * .4f, cy - s * .55f); path.lineTo(cx, cy - s); path.lineTo(cx + s * .4f, cy - s * .55f);
                path.moveTo(cx - s * .4f, cy + s * .55f); path.lineTo(cx, cy + s); path.lineTo(cx + s * .4f, cy + s * .55f);
                break;
            }
        }
        cv.drawPath(path, icon);
    }

    // ---------- düzenleme katmanı ----------

    private void drawEditUi(Canvas cv) {
        int w = getWidth(), h = getHeight();
        // Four equal buttons centred at the bottom, total width 4·tw + 3·tg; with unit 120 that is
        // 1002 px, so tx0 is 459 in a 1920 px view. tool[] is refilled each draw, so editTouch
        // tests the last drawn positions.
        float th = unit * 0.8f, tw = unit * 1.9f, tg = unit * 0.25f;
        float tx0 = (w - (tw * 4 + tg * 3)) / 2f, ty = h - th - unit * 0.35f;
        face.setShader(null); face.setStyle(Paint.Style.FILL); face.setColor(0xAA000000);
        cv.drawRoundRect(new RectF(tx0 - tg, ty - tg, tx0 + tw * 4 + tg * 3 + tg, ty + th + tg),
                unit * 0.2f, unit * 0.2f, face);
        txt.setTypeface(Typeface.DEFAULT_BOLD);
        for (int i = 0; i < 4; i++) {
            tool[i].set(tx0 + i * (tw + tg), ty, tx0 + i * (tw + tg) + tw, ty + th);
            boolean done = i == 3;
            face.setColor(done ? 0xFFD6AA50 : 0xFF2B1D14);
            cv.drawRoundRect(tool[i], unit * 0.18f, unit * 0.18f, face);
            ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(Ui.dp(getContext(), 1.5f));
            ring.setColor(done ? 0xFFF0D58A : 0xFF9B7433);
            cv.drawRoundRect(tool[i], unit * 0.18f, unit * 0.18f, ring);
            txt.setColor(done ? 0xFF1A0F05 : 0xFFEBD49B);
            // The − and + labels are larger than the word labels.
            txt.setTextSize(i < 2 ? th * 0.8f : th * 0.42f);
            cv.drawText(TOOL_LABEL[i], tool[i].centerX(), tool[i].centerY() + txt.getTextSize() * 0.34f, txt);
        }
        txt.setColor(0xFFF3E2B3); txt.setTextSize(unit * 0.3f);
        cv.drawText("Düğmeyi sürükle · seçip − / + ile boyutlandır", w / 2f, ty - tg * 2.2f, txt);
    }

    // ---------- dokunma ----------

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Delay between the event's timestamp and now in ms; the stored maximum resets when
            // the previous down was over 10 s ago. Downs at 0 s (lag 30) and 4 s (lag 10) keep 30;
            // a down at 15 s resets it to its own lag.
            long lg = SystemClock.uptimeMillis() - e.getEventTime();
            long now = System.currentTimeMillis();
            if (now - sTouchLagStamp > 10000) sTouchLagMax = 0;   // 10 sn sonra sıfırla
            sTouchLagStamp = now;
            if (lg > sTouchLagMax) sTouchLagMax = lg;
        }
        // Any touch, HUD or world, restarts the idle timer.
        lastTouch = System.currentTimeMillis();
        if (editing) return editTouch(e);

        int act = e.getActionMasked();
        int idx = e.getActionIndex();
        int pid = e.getPointerId(idx);
        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Outside the game phase everything goes to the world handlers; in game the HUD
                // gets the first try.
                if (!gamePhase || !hudDown(pid, e.getX(idx), e.getY(idx))) {
                    worldDown(pid, e.getX(idx), e.getY(idx));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // MOVE carries every pointer, so each is routed by id: joystick, zoom bar,
                // otherwise world.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int p = e.getPointerId(i);
                    if (p == jPointer) joyMove(e.getX(i), e.getY(i));
                    else if (p == zbPointer) zoomBarMove(e.getY(i));
                    else worldMove(p, e.getX(i), e.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // A lifted zoom-bar finger frees the bar and sends its final position, which the
                // 40 ms limit may have held back.
                if (pid == zbPointer) { zbPointer = -1; zbSend = 0; zoomBarMove(e.getY(idx)); break; }
                // Joystick finger first, then a HUD button owner; only an unclaimed pointer
                // reaches worldUp.
                if (pid == jPointer) { joyUp(); }
                else if (!hudUp(pid)) worldUp(pid, e.getX(idx), e.getY(idx), act == MotionEvent.ACTION_CANCEL);
                break;
        }
        return true;
    }

    // ---- düzenleme modunda ----
    private boolean editTouch(MotionEvent e) {
        int act = e.getActionMasked(), idx = e.getActionIndex(), pid = e.getPointerId(idx);
        float x = e.getX(idx), y = e.getY(idx);
        if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_POINTER_DOWN) {
            for (int i = 0; i < 4; i++) if (tool[i].contains(x, y)) { toolAction(i); return true; }
            String hit = null; float hx = 0, hy = 0;
            // A button hit in the loop below replaces a joystick hit, and later buttons replace
            // earlier ones, so the top-drawn item wins.
            if (Math.hypot(x - joyX, y - joyY) <= joyRadius * 1.1f) { hit = "joy"; hx = joyX; hy = joyY; }
            for (Btn b : btns)
                if (!fixed(b) && Math.hypot(x - b.x, y - b.y) <= Math.max(b.radius * 1.15f, unit * 0.45f)) { hit = b.id; hx = b.x; hy = b.y; }
            selId = hit;
            if (hit != null) { editPointer = pid; editDX = x - hx; editDY = y - hy; performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); }
            invalidate();
        } else if (act == MotionEvent.ACTION_MOVE && selId != null && editPointer != -1) {
            for (int i = 0; i < e.getPointerCount(); i++) {
                if (e.getPointerId(i) != editPointer) continue;
                // The new centre stays at least 0.3 unit inside every edge.
                float nx = Math.max(unit * 0.3f, Math.min(getWidth() - unit * 0.3f, e.getX(i) - editDX));
                float ny = Math.max(unit * 0.3f, Math.min(getHeight() - unit * 0.3f, e.getY(i) - editDY));
                if (selId.equals("joy")) { joyX = nx; joyY = ny; knobX = nx; knobY = ny; }
                else { Btn b = byId.get(selId); b.x = nx; b.y = ny; }
                invalidate();
            }
        } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP || act == MotionEvent.ACTION_CANCEL) {
            if (pid == editPointer) { editPointer = -1; saveLayout(); }
        }
        return true;
    }

    /**
     * Done (3) leaves edit mode and saves; reset (2) restores defaults. Minus and plus scale the
     * selection by 0.88 or 1.14 within 0.6..1.8: from 1, five pluses reach 1.925 and clamp to 1.8,
     * and four minuses give 0.5997, clamped to 0.6.
     */
    private void toolAction(int i) {
        if (i == 3) { editing = false; saveLayout(); invalidate(); return; }
        if (i == 2) { resetLayout(); selId = null; return; }
        if (selId == null) return;
        float k = i == 0 ? 0.88f : 1.14f;       // − / +
        if (selId.equals("joy")) { jScale = Math.max(0.6f, Math.min(1.8f, jScale * k)); joyRadius = unit * 1.45f * jScale; }
        else { Btn b = byId.get(selId); b.scale = Math.max(0.6f, Math.min(1.8f, b.scale * k)); b.radius = b.rUnits * unit * b.scale; }
        saveLayout(); invalidate();
    }

    // ---- oyun: HUD dokunmaları ----
    private boolean jPending;             // parmak indi, henüz hareket bekleniyor
    /**
     * Where the finger landed; a short tap clicks here.
     */
    private float jDownX, jDownY;         // dokunma noktası (kısa dokunuş buradan tıklar)

    /**
     * Band on the left from 0.75 unit to 27% of width and from 36% of height to 1.55 units above
     * the bottom; hudDown tests the zoom bar first, so the bar wins where they meet.
     */
    private boolean inJoyZone(float x, float y) {
        return x > unit * 0.75f && x < getWidth() * 0.27f && y > getHeight() * 0.36f && y < getHeight() - unit * 1.55f;
    }

    // joystick dokunulan yerde belirir; kısa dokunuş o noktaya tıklar.
    // Kilitliyken joystick alanına dokunmak kilidi açar.
    private float originX, originY;

    /**
     * Tries the zoom bar, then the joystick (both only with no window open), then buttons in list
     * order within max(1.15 radius, 0.4 unit). Returns true when the touch was consumed, otherwise
     * the caller passes it to worldDown.
     */
    private boolean hudDown(int pid, float x, float y) {
        // yakınlık çubuğu
        if (!windowsOpen && inZoomBar(x, y)) {
            zbPointer = pid; zoomBarMove(y); return true;
        }
        // joystick yakalama
        if (!windowsOpen && jPointer == -1 && inJoyZone(x, y)) {
            if (jLocked) { jLocked = false; applyDir(0); }   // kilitliyken dokunmak kilidi açar
            // The touch stays pending until the finger moves past 1.2 slop; jActive stays false so
            // nothing is drawn for a plain tap.
            jPointer = pid; jPending = true; jActive = false; jLockOn = false;
            jDownX = x; jDownY = y;
            originX = x; originY = y; knobX = x; knobY = y;
            return true;
        }
        // düğmeler (pencere açıkken yalnız üst sıra)
        for (Btn b : btns) {
            if (windowsOpen && !isTop(b)) continue;
            if (b.radius <= 0 || Math.hypot(x - b.x, y - b.y) > Math.max(b.radius * 1.15f, unit * 0.4f)) continue;
            if (b.id.equals("edit")) { startEdit(); return true; }
            if (b.id.equals("set")) { if (listener != null) listener.onSettings(); return true; }
            // These run Python that scans live objects for one whose class is named Interface and
            // has the needed member, toggles that window and stops; the button shows pressed for
            // 150 ms.
            if (b.id.equals("pot") || b.id.equals("shp") || b.id.equals("trash")) {
                // oyundaki Interface nesnesinin ilgili penceresini aç/kapat
                String code =
                        b.id.equals("pot")
                                ? "import gc\n"
                                + "for o in gc.get_objects():\n"
                                + "    try:\n"
                                + "        if o.__class__.__name__ == 'Interface' and hasattr(o, 'ToggleQuickInventoryWindow'):\n"
                                + "            o.ToggleQuickInventoryWindow()\n"
                                + "            break\n"
                                + "    except BaseException:\n"
                                + "        pass\n"
                                : b.id.equals("shp")
                                ? "import gc\n"
                                + "for o in gc.get_objects():\n"
                                + "    try:\n"
                                + "        if o.__class__.__name__ == 'Interface' and hasattr(o, 'ToggleIkashopSearchShopBoard'):\n"
                                + "            o.ToggleIkashopSearchShopBoard()\n"
                                + "            break\n"
                                + "    except BaseException:\n"
                                + "        pass\n"
                                : "import gc\n"
                                + "for o in gc.get_objects():\n"
                                + "    try:\n"
                                + "        if o.__class__.__name__ == 'Interface' and getattr(o, 'wndQuickSell', None):\n"
                                + "            w = o.wndQuickSell\n"
                                + "            w.Close() if w.IsShow() else w.Open()\n"
                                + "            break\n"
                                + "    except BaseException:\n"
                                + "        pass\n";
                Native.pyExec(code);
                // down is visual only here: no key is sent for these buttons.
                b.down = true; invalidate();
                handler.postDelayed(() -> { b.down = false; invalidate(); }, 150); return true;
            }
            if (b.id.equals("esc")) {                    // oyun menüsü
                if (listener != null) listener.onPanel("menu");
                b.down = true; invalidate();
                handler.postDelayed(() -> { b.down = false; invalidate(); }, 150);
                return true;
            }
            if (b.id.equals("skl") || b.id.equals("chat") || b.id.equals("chr") || b.id.equals("qst")) {
                if (listener != null) listener.onPanel(b.id);
                b.down = true; invalidate();
                handler.postDelayed(() -> { b.down = false; invalidate(); }, 150); return true;
            }
            // Toggles s1..s4 between two key sets and labels; s5 and s6 keep theirs.
            if (b.id.equals("swap")) {                   // 1-4 ile F1-F4 arasında geçiş
                pageF = !pageF;
                for (int i = 1; i <= 4; i++) {
                    Btn sb = byId.get("s" + i);
                    sb.label = (pageF ? "F" : "") + i;
                    // 0x30 + i gives 0x31..0x34, the codes s1..s4 are created with.
                    sb.vk = pageF ? 0x6F + i : 0x30 + i;
                    // 0x6F + i gives 0x70..0x73, and 1 + i gives 2..5 for i = 1..4. These
                    // match the codes that s1..s4 are created with.
                    sb.dik = pageF ? 0x3A + i : 1 + i; // F1..F4 = 0x3B.. , 1..4 = 2..
                }
                b.label = pageF ? "F" : "1";
                b.down = true; invalidate();
                handler.postDelayed(() -> { b.down = false; invalidate(); }, 150); return true;
            }
            // Sends /unmount when the player is mounted, /ride otherwise.
            if (b.id.equals("mnt")) {                    // bin / in
                Native.pyExec("import net, player\n"
                        + "net.SendChatPacket('/unmount' if player.IsMountingHorse() else '/ride')\n");
                b.down = true; invalidate();
                handler.postDelayed(() -> { b.down = false; invalidate(); }, 150); return true;
            }
            // Only marks the slot pressed and schedules a 450 ms long press; hudUp decides on lift
            // between picker and key press.
            if (isSlot(b)) {                            // basılı tut = seçici, kısa = kullan
                final int si = b.id.charAt(1) - '1';
                b.pointer = pid; b.down = true; b.longFired = false;
                b.longTask = () -> {
                    if (b.pointer != -1 && !b.longFired) {
                        b.longFired = true;
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        if (listener != null) listener.onPicker(si);
                    }
                };
                handler.postDelayed(b.longTask, 450); invalidate(); return true;
            }
            // Key down now; non-hold keys release themselves after 150 ms, while hold keys wait
            // for hudUp.
            b.pointer = pid; b.down = true;
            Native.key(b.vk, b.dik, true);
            if (!b.hold) handler.postDelayed(() -> { Native.key(b.vk, b.dik, false); b.down = false; invalidate(); }, 150);
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Finds the button owning this pointer. A slot cancels its long press, then does nothing if it
     * already fired, opens the picker if empty, or sends a key press released after 110 ms if
     * filled. Hold buttons release their key. Returns true for any owned pointer so worldUp never
     * sees it.
     */
    private boolean hudUp(int pid) {
        for (Btn b : btns) {
            if (b.pointer != pid) continue;
            b.pointer = -1;
            if (isSlot(b)) {
                handler.removeCallbacks(b.longTask);
                int si = b.id.charAt(1) - '1';
                if (b.longFired) { b.down = false; }
                else if (slotEmpty[si]) {
                    // boş slot: seçiciyi aç
                    if (listener != null) listener.onPicker(si);
                    b.down = false;
                } else {
                    // dolu slot: kısa tuş basışı
                    Native.key(b.vk, b.dik, true);
                    handler.postDelayed(() -> { Native.key(b.vk, b.dik, false); b.down = false; invalidate(); }, 110);
                }
                invalidate();
                return true;
            }
            if (b.hold) { Native.key(b.vk, b.dik, false); b.down = false; invalidate(); }
            return true;
        }
        return false;
    }

    /**
     * Resets the joystick (releasing direction keys), sends key up for each pressed button, clears
     * every pointer, then calls Native.releaseKeys; delayed releases already posted still run
     * later.
     */
    private void releaseAll() {
        joyReset();
        for (Btn b : btns) {
            if (b.down) Native.key(b.vk, b.dik, false);
            b.down = false; b.pointer = -1;
        }
        Native.releaseKeys();
    }

    // sanal joystick (yukarı sürükleyip bırakınca ileri kilitlenir)
    private float jDefX, jDefY, joyX, joyY, joyRadius, knobX, knobY, jScale = 1f;
    /**
     * jActive: being dragged; jLocked: forward held after a release in the lock zone; jLockOn: the
     * finger is in the lock zone now.
     */
    private boolean jActive, jLocked, jLockOn;
    /**
     * jDirMask bits 1, 2, 4, 8 are forward, back, left, right, matching the key order in applyDir.
     */
    private int jPointer = -1, jDirMask;

    /**
     * After the pending threshold the base appears at the touch point. The knob is clamped to 0.8
     * radius and the direction is split into overlapping 135° sectors, so diagonals set two bits:
     * a drag up-right at 45° gives right (8) plus forward (1), mask 9. Within 28% of the radius
     * nothing is pressed.
     */
    private void joyMove(float x, float y) {
        if (jPending) {                                 // hareket başlayınca sürüklemeye geç
            if (Math.hypot(x - jDownX, y - jDownY) < slop * 1.2f) return;
            jPending = false; jActive = true;
            originX = jDownX; originY = jDownY;         // zemin parmağın altında doğar
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
        if (!jActive) return;
        float dx = x - originX, dy = y - originY;
        float d = (float) Math.hypot(dx, dy);
        float maxr = joyRadius * 0.8f;
        // yeterince yukarı sürükleme = kilit bölgesi
        jLockOn = dy < -joyRadius * 1.0f && Math.abs(dx) < joyRadius * 0.7f;
        if (d > maxr) { dx = dx / d * maxr; dy = dy / d * maxr; }
        knobX = originX + dx; knobY = originY + dy;
        int mask = 0;
        if (jLockOn) mask = 1;                          // ileri
        else if (d > joyRadius * 0.28f) {               // ölü bölge
            // Negating dy makes 0° point right and 90° up, since screen y grows downward.
            double deg = Math.toDegrees(Math.atan2(-dy, dx));
            if (deg < 0) deg += 360;
            if (deg < 67.5 || deg >= 292.5) mask = 8;   // sağ
            if (deg >= 22.5 && deg < 157.5) mask |= 1;  // ileri
            if (deg >= 112.5 && deg < 247.5) mask |= 4; // sol
            if (deg >= 202.5 && deg < 337.5) mask |= 2; // geri
        }
        applyDir(mask);
        invalidate();
    }

    private void joyUp() {
        jPointer = -1;
        // Three outcomes: a tap never dragged clicks at the touch point; release in the lock zone
        // keeps forward held; otherwise all directions are released.
        if (jPending) {                 // kısa dokunuş = o noktaya tık
            jPending = false;
            if (gamePhase) click(toLogicalX(jDownX), toLogicalY(jDownY), false, false);
            invalidate(); return;
        }
        if (jActive && jLockOn) {       // kilit bölgesinde bırakınca kilitli kalır
            jLocked = true; jActive = false; jLockOn = false;
            knobX = originX; knobY = originY;
            applyDir(1);                // ileri basılı kalır
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            invalidate(); return;
        }
        jActive = false; jLockOn = false;
        knobX = originX; knobY = originY;
        applyDir(0);
        invalidate();
    }

    /**
     * Unlike joyUp this also clears a forward lock; all direction keys are released.
     */
    private void joyReset() {
        jPointer = -1; jPending = false; jActive = false; jLocked = false; jLockOn = false;
        applyDir(0);
        invalidate();
    }

    /**
     * Sends only changed bits, so repeating the same mask sends nothing; index i covers bit 1 << i
     * in the order up, down, left, right.
     */
    private void applyDir(int mask) {
        // ok tuşları: yukarı, aşağı, sol, sağ (VK ve DIK kodları)
        int[] keys = {38, 40, 37, 39}, dikv = {200, 208, 203, 205};
        for (int i = 0; i < 4; i++) {
            boolean was = (jDirMask & (1 << i)) != 0, now = (mask & (1 << i)) != 0;
            if (was != now) Native.key(keys[i], dikv[i], now);
        }
        jDirMask = mask;
    }

    // ---- oyun: dünya dokunmaları ----

    private int toLogicalX(float sx) { return (int) (sx * Native.logicalWidth() / Math.max(1, getWidth())); }
    private int toLogicalY(float sy) { return (int) (sy * Native.logicalHeight() / Math.max(1, getHeight())); }

    /**
     * Moves the pointer first, then 50 ms later sends the button down (or the double-click
     * message), and the matching up 130 ms after that; the right button carries flag 0x2, the left
     * 0x1.
     */
    private void click(int x, int y, boolean right, boolean doubleClick) {
        Native.touch(WM_MOUSEMOVE, 0, x, y);
        handler.postDelayed(() -> {
            Native.touch(right ? WM_RBUTTONDOWN : (doubleClick ? WM_LBUTTONDBLCLK : WM_LBUTTONDOWN),
                    right ? 0x2 : 0x1, x, y);
            handler.postDelayed(() -> Native.touch(right ? WM_RBUTTONUP : WM_LBUTTONUP, 0, x, y), 130);
        }, 50);
    }

    /**
     * Time and place of the last single tap, for double-click detection in worldUp.
     */
    private long lastTapT;
    private float lastTapX, lastTapY;

    /**
     * A second finger only starts a pinch, in game and when none is running. Outside the game, the
     * selection screen waits for the lift and other screens press the left button at once. In
     * game, window title bars are checked from the last rect to the first; otherwise the
     * long-press timer starts.
     */
    private void worldDown(int pid, float sx, float sy) {
        if (wPointer != -1) {                   // ikinci parmak
            if (gamePhase && w2Pointer == -1 && !pinching) startPinch(pid, sx, sy);
            return;
        }
        wPointer = pid; wsx = sx; wsy = sy; wcx = sx; wcy = sy; wst = System.currentTimeMillis();
        wMoved = false; wDragging = false; wRight = false; wArmed = false; wLeftDrag = false; pinching = false;
        Native.touch(WM_MOUSEMOVE, 0, toLogicalX(sx), toLogicalY(sy));
        if (!gamePhase) {
            if (selectPhase) return;
            // oyun dışı ekranlar: sol tuş basılı sürüklenir
            Native.touch(WM_LBUTTONDOWN, 0x1, toLogicalX(sx), toLogicalY(sy));
            wDragging = true;
            return;
        }
        closeName = null;
        // açık pencere başlığı: sürükle + sağ uçta kapat
        if (windowsOpen && !winRects.isEmpty()) {
            // Logical-to-view scale factors for the window rects.
            float sxs = getWidth() / (float) Math.max(1, Native.logicalWidth());
            float sys = getHeight() / (float) Math.max(1, Native.logicalHeight());
            for (int i = winRects.size() - 1; i >= 0; i--) {
                float[] r = winRects.get(i);
                float l = r[0] * sxs, t = r[1] * sys, w = r[2] * sxs;
                // Title band is 6 logical units above the top to 32 below; the rightmost 44 units
                // close. E.g. left 100, top 50, width 300 at scale 1.5: x 150..600, y 66..123,
                // close from x 534.
                if (sx >= l && sx <= l + w && sy >= t - 6 * sys && sy <= t + 32 * sys) {
                    if (sx >= l + w - 44 * sxs) { closeName = winNames.get(i); performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); return; }
                    int lx = toLogicalX(sx), ly = toLogicalY(sy);
                    // The left down is sent 70 ms later and moves are held until 170 ms, so the
                    // pointer has settled on the title before the drag starts.
                    handler.postDelayed(() -> Native.touch(WM_LBUTTONDOWN, 0x1, lx, ly), 70);
                    holdUntil = SystemClock.uptimeMillis() + 170;
                    wLeftDrag = true; wDragging = true; wArmed = false; return;
                }
            }
        }
        handler.removeCallbacks(armTask);
        handler.postDelayed(armTask, windowsOpen ? 160 : 350);  // pencere açıkken daha kısa bekle
    }

    /**
     * The second finger only updates the pinch. Outside the game the selection screen tracks
     * whether the finger passed slop, while other screens send moves with the left flag. In game,
     * passing slop picks the drag mode once.
     */
    private void worldMove(int pid, float sx, float sy) {
        if (pid == w2Pointer) { w2x = sx; w2y = sy; if (pinching) pinchMove(); return; }
        if (pid != wPointer) return;
        wcx = sx; wcy = sy;
        if (!gamePhase) {
            if (selectPhase) {                  // seçim ekranında: kaydırma ile tık ayrımı
                if (Math.hypot(sx - wsx, sy - wsy) > slop) wMoved = true;
                Native.touch(WM_MOUSEMOVE, 0, toLogicalX(sx), toLogicalY(sy));
            } else Native.touch(WM_MOUSEMOVE, 1, toLogicalX(sx), toLogicalY(sy));
            return;
        }
        if (pinching) { pinchMove(); return; }
        if (closeName != null) return;          // kapatma dokunuşu sürüklenmez
        // sürükleme eşiği aşılınca: hazırsa sol tuş sürüklemesi, pencere açıksa kaydırma,
        // değilse sağ tuşla kamera
        if (!wDragging && Math.hypot(sx - wsx, sy - wsy) > slop) {
            handler.removeCallbacks(armTask);
            wMoved = true; wDragging = true;
            // Moves back to the start point so the button goes down where the touch began, not
            // where it is now.
            Native.touch(WM_MOUSEMOVE, 0, toLogicalX(wsx), toLogicalY(wsy));
            if (wArmed) {
                Native.touch(WM_LBUTTONDOWN, 0x1, toLogicalX(wsx), toLogicalY(wsy));
                wLeftDrag = true;
            } else if (windowsOpen) {
                wScroll = true; scLastY = sy; scAcc = 0;   // dikey sürükleme = tekerlek
            } else {
                Native.touch(WM_RBUTTONDOWN, 0x2, toLogicalX(wsx), toLogicalY(wsy));
                wRight = true; camStart(wsx, wsy);         // dokunuş noktasından başla
            }
        }
        if (wScroll) {
            // scVel keeps only the latest delta, which seeds the fling after release.
            float dy = sy - scLastY; scLastY = sy; scAcc += dy; scVel = dy;
            sendScroll();
            return;
        }
        // Moves only the target; camTick eases the sent position toward it.
        if (wRight) {
            // hedef noktayı kaydır; kamera camTick'te yumuşak izler
            camTX = sx; camTY = sy;
        } else if (wDragging) {
            // gecikmeli sol tuş inmeden hareket gönderme
            if (wLeftDrag && SystemClock.uptimeMillis() < holdUntil) return;
            Native.touch(WM_MOUSEMOVE, wLeftDrag ? 1 : 2, toLogicalX(sx), toLogicalY(sy));
        }
    }

    /**
     * Lifting the second finger just frees it. Lifting the first ends the gesture: swipe or tap on
     * the selection screen, left up elsewhere outside game, and in game a fling, window close,
     * left-drag finish, camera release or tap click.
     */
    private void worldUp(int pid, float sx, float sy, boolean cancel) {
        if (pid == w2Pointer) { w2Pointer = -1; return; }
        if (pid != wPointer) return;
        handler.removeCallbacks(armTask);
        wPointer = -1;
        boolean wasPinch = pinching;
        pinching = false; w2Pointer = -1;
        if (!gamePhase) {
            if (selectPhase) {
                // yatay uzun kaydırma = seçim değiştir; kısa dokunuş = tık
                float dx = sx - wsx, dy = sy - wsy;
                // A swipe needs at least 70 dp horizontally and 1.5 times the vertical move; a
                // leftward swipe requests +1.
                if (!cancel && Math.abs(dx) > Ui.dp(getContext(), 70)
                        && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    if (listener != null) listener.onSwipe(dx < 0 ? 1 : -1);
                } else if (!cancel && !wMoved) {
                    click(toLogicalX(wsx), toLogicalY(wsy), false, false);
                }
                return;
            }
            // basıştan en az 90 ms sonra bırak
            int lx = toLogicalX(sx), ly = toLogicalY(sy);
            // e.g. a release 40 ms after the press sends the button up after another 50 ms.
            long gap = 90 - (System.currentTimeMillis() - wst);
            if (gap > 0) handler.postDelayed(() -> Native.touch(WM_LBUTTONUP, 0, lx, ly), gap);
            else Native.touch(WM_LBUTTONUP, 0, lx, ly);
            return;
        }
        // A pinch sends nothing further on release.
        if (wasPinch) return;
        if (wScroll) {
            wScroll = false;
            // Fling only when the last move delta exceeded 3 px.
            if (Math.abs(scVel) > 3) postOnAnimation(scrollTick);   // savrulan kaydırma
            return;
        }
        if (closeName != null) {
            String nm = closeName; closeName = null;
            // Closes only if the finger stayed within 2 slop of the press; the name is escaped for
            // a single-quoted Python string.
            if (!cancel && Math.hypot(sx - wsx, sy - wsy) < slop * 2) {
                // Python dizgesine güvenli gömme
                String safe = nm.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                Native.pyExec("import builtins\n"
                        + "try:\n"
                        + "    _w = getattr(builtins._m2wgw.interface, '" + safe + "', None)\n"
                        + "    try:\n"
                        + "        _w.Close()\n"
                        + "    except Exception:\n"
                        + "        _w.Hide()\n"
                        + "except Exception:\n"
                        + "    pass\n");
            }
            return;
        }
        if (wLeftDrag) {
            int lx = toLogicalX(sx), ly = toLogicalY(sy);
            // If the delayed left down is still pending, wait until holdUntil, then send the final
            // move and lift 60 ms later.
            long rem = holdUntil - SystemClock.uptimeMillis();
            if (rem > 0) handler.postDelayed(() -> {
                Native.touch(WM_MOUSEMOVE, 1, lx, ly);          // sürüklemeyi uygula
                handler.postDelayed(() -> Native.touch(WM_LBUTTONUP, 0, lx, ly), 60);
            }, rem);
            else Native.touch(WM_LBUTTONUP, 0, lx, ly);
            wLeftDrag = false;
            return;
        }
        if (wRight) {
            wRight = false;
            // kamera canlıysa savrulup durunca sağ tuşu camTick bırakır
            if (camLive) camRelease = true;
            else Native.touch(WM_RBUTTONUP, 0, toLogicalX(sx), toLogicalY(sy));
            return;
        }
        if (cancel) return;
        // kısa dokunuş: hazırsa sağ tık, değilse sol tık (yakın ve hızlı ikincisi çift tık)
        int lx = toLogicalX(wsx), ly = toLogicalY(wsy);
        if (wArmed) { click(lx, ly, true, false); wArmed = false; return; }
        long now = System.currentTimeMillis();
        boolean dbl = now - lastTapT < 320 && Math.hypot(wsx - lastTapX, wsy - lastTapY) < Ui.dp(getContext(), 34);
        click(lx, ly, false, dbl);
        lastTapT = dbl ? 0 : now; lastTapX = wsx; lastTapY = wsy;
    }

    /**
     * Ends whatever the first finger was doing, lifting any held button at its current point, and
     * switches both fingers to pinch zoom.
     */
    private void startPinch(int p2, float x2, float y2) {
        // The first finger's gesture ends here, with its mouse button lifted at the current point.
        handler.removeCallbacks(armTask);
        wArmed = false;
        if (wRight) { camLive = false; Native.touch(WM_RBUTTONUP, 0, toLogicalX(wcx), toLogicalY(wcy)); }
        if (wLeftDrag) Native.touch(WM_LBUTTONUP, 0, toLogicalX(wcx), toLogicalY(wcy));
        wScroll = false; wDragging = false; wRight = false; wLeftDrag = false;
        w2Pointer = p2; w2x = x2; w2y = y2; pinching = true;
        // Starts from the current spacing, so the first notch needs a real change.
        pinchLast = (float) Math.hypot(w2x - wcx, w2y - wcy);
    }
}
