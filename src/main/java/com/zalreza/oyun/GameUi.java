/*
 * Builds the Android overlay that sits on top of a native game engine, and keeps it in step by
 * reading "M2W…" marker lines the engine writes while sending Python source into the engine
 * through Native.pyExec. The constructor stacks every view in one FrameLayout, and onGameLine
 * routes each marker to a view while tracking the phase (login, select, game) and whether a login
 * attempt is under way. A self-rescheduling poll on the main looper runs precompiled Python that
 * reports open windows, quick slots and vitals, and those reports return as M2WWINS, M2WRECT,
 * M2WQS and M2WVIT lines. Injected hooks wrap the inventory hover and popup dialog so they emit
 * M2WITEM and M2WPOP lines. All delays, such as the popup hide, the splash wait, the login timeout
 * and key release, share the one Handler.
 */
package com.zalreza.oyun;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GameUi {

    /**
     * Log tag used for every marker that reaches onGameLine past the "M2W" check.
     */
    private static final String TAG = "m2w";
    private static final String NL = "\n";
    private final Context ctx;
    private final Sfx sfx;
    private final HudView hud;
    private final LoginView login;
    private final SplashView splash;
    private final PopupCardView card;
    private final SkillPanelView skills;
    private SlotPickerView picker;
    private final ChatPanelView chatPanel;
    private final ModernHubView hub;
    private final SettingsView settings;
    private final TextView diag;
    private final SwipeHintView swipeHint;
    /**
     * Posted 12 s after the select phase starts, to end the swipe hint. It is removed again
     * whenever a new select phase begins, so an earlier timer cannot cut a later hint short.
     */
    private final Runnable swipeHintHide = new Runnable() {
        @Override public void run() { swipeHint.stop(); }
    };

    /**
     * Main-looper handler that runs every delayed task in this class, so the polling, timers and
     * view updates all happen on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One of "boot", "login", "select", "game" or "other". Only M2WPHASE lines change it. winsPoll
     * runs its game-only Python when it is "game", applyWindowZoom picks its select divisor from
     * it, and M2WPOP close checks it for "login".
     */
    private String phase = "boot";
    /**
     * True from doLogin until a phase change, an M2WPOPUP line, a failure popup or the 40 s
     * timeout. While it is set, doLogin ignores further taps.
     */
    private boolean connecting = false;
    /**
     * Makes installPopHook send its Python at most once per GameUi. The Python also checks its own
     * _m2w flag on the class.
     */
    private boolean hooked = false;
    private final Runnable popHide = new Runnable() {
        @Override public void run() { card.hide(); }
    };

    /**
     * Holds the toggle value from the previous game tick, so _RESTORE is True for only one tick
     * after switching from modern to classic. Example: lastModern true and m false give _RESTORE
     * True. On the next tick lastModern is false, so _RESTORE is False and the taskbars are not
     * shown again each tick.
     */
    private boolean lastModern = true;
    /**
     * Set on the first game tick so the two scripts are compiled once. Later ticks only exec them
     * by name, which relies on names defined by one pyExec call staying visible to later calls.
     */
    private boolean polled = false;
    private final Runnable winsPoll = new Runnable() {
        // Runs every 350 ms after the first start. The game-only block runs only when phase is
        // "game", while the diagnostics and the two file checks run in every phase.
        @Override public void run() {
            if (phase.equals("game")) {
                if (!polled) {
                    polled = true;
                    Native.pyExec(precompile("_mw", PY_WINS) + precompile("_mv", PY_VIT));
                }
                Native.pyExec("exec(_mw)");
                boolean m = ctx.getSharedPreferences("yabgu2n", Context.MODE_PRIVATE)
                        .getBoolean("ui_modern", true);
                hud.setModern(m);
                // _MODERN and _RESTORE are globals that PY_VIT reads, so they are assigned in the
                // same call just before exec(_mv).
                Native.pyExec("_MODERN = " + (m ? "True" : "False")
                        + NL + "_RESTORE = " + ((!m && lastModern) ? "True" : "False")
                        + NL + "exec(_mv)");
                lastModern = m;
            }
            // The diagnostics overlay is refreshed on every tick while the "diag" preference is
            // on. Each refresh also moves diagText's GL counter snapshot forward.
            if (ctx.getSharedPreferences("yabgu2n", Context.MODE_PRIVATE).getBoolean("diag", false)) {
                diag.setText(diagText());
                diag.setVisibility(View.VISIBLE);
            } else {
                diag.setVisibility(View.GONE);
            }
            // Debug hook: a wheel amount dropped into the files dir is replayed as mouse-wheel events.
            try {
                // The file holds a signed count. Each unit sends one WM_MOUSEWHEEL whose high 16
                // bits carry +120 or −120, at point (500, 300). Example: "-3" sends three events
                // of -120 << 16. The file is deleted before parsing, so text that is not a number
                // is consumed and not retried.
                File pf = new File(ctx.getFilesDir(), "game/dbg.wheel");
                if (pf.exists()) {
                    String s = new String(Files.readAllBytes(pf.toPath()),
                            "UTF-8").trim();
                    pf.delete();
                    int n = Integer.parseInt(s);
                    for (int i = 0; i < Math.abs(n); i++)
                        Native.touch(HudView.WM_MOUSEWHEEL, (n > 0 ? 120 : -120) << 16, 500, 300);
                }
            } catch (Exception e) { }
            // Debug hook: a Python script dropped into the files dir is executed once.
            try {
                // The file is deleted before it is executed, so a script that raises or hangs is
                // not run again on the next tick.
                File f = new File(ctx.getFilesDir(), "game/dbg.py");
                if (f.exists()) {
                    String code = new String(Files.readAllBytes(f.toPath()), "UTF-8");
                    f.delete();
                    Native.pyExec(code);
                }
            } catch (Exception e) { }
            // Reschedules the same Runnable, so there is one chain at a time. startPolling removes
            // any pending copy before posting.
            ui.postDelayed(this, 350);
        }
    };

    /**
     * Child order sets the z-order. Later views draw above earlier ones, so the HUD is at the
     * bottom, the use and split buttons sit over the diagnostics, and the popup card is added last
     * so it covers the settings and every panel.
     */
    GameUi(final Context ctx, FrameLayout root) {
        this.ctx = ctx;
        sfx = new Sfx(ctx);
        hud = new HudView(ctx);
        login = new LoginView(ctx);
        splash = new SplashView(ctx);
        card = new PopupCardView(ctx);
        skills = new SkillPanelView(ctx);
        picker = new SlotPickerView(ctx);
        chatPanel = new ChatPanelView(ctx);
        // The "ui_modern" preference written here is the same key that winsPoll and onPanel read,
        // so a toggle in the hub takes effect on the next poll tick.
        hub = new ModernHubView(ctx, ctx.getSharedPreferences("yabgu2n", Context.MODE_PRIVATE),
                new ModernHubView.Host() {
                    @Override public void openSkills() { chatPanel.hide(); skills.show(); }
                    @Override public void beginEdit() { hud.beginEdit(); }
                    // Reads the settings field when it is called, and that field is assigned a few
                    // lines later in the constructor, so this only works once construction has
                    // finished.
                    @Override public void showSettings() { settings.show(); }
                    @Override public void setModern(boolean modern) {
                        ctx.getSharedPreferences("yabgu2n", Context.MODE_PRIVATE)
                                .edit().putBoolean("ui_modern", modern).apply();
                    }
                    @Override public boolean isModern() {
                        return ctx.getSharedPreferences("yabgu2n", Context.MODE_PRIVATE)
                                .getBoolean("ui_modern", true);
                    }
                });
        settings = new SettingsView(ctx, ctx.getSharedPreferences("yabgu2n", Context.MODE_PRIVATE));
        diag = new TextView(ctx);
        diag.setTypeface(Typeface.MONOSPACE);
        diag.setTextSize(9.5f);
        diag.setTextColor(0xFFE8FFC8);
        diag.setBackgroundColor(0x99000000);
        diag.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 3), Ui.dp(ctx, 6), Ui.dp(ctx, 3));
        diag.setVisibility(View.GONE);
        diag.setClickable(false);
        root.addView(hud, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeHint = new SwipeHintView(ctx);
        root.addView(swipeHint, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(login, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(splash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The diagnostics text is anchored bottom-left with fixed dp margins and is not clickable,
        // so touches pass through to the HUD below it.
        FrameLayout.LayoutParams diagLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        diagLp.gravity = Gravity.BOTTOM | Gravity.START;
        diagLp.leftMargin = Ui.dp(ctx, 150); diagLp.bottomMargin = Ui.dp(ctx, 90);
        root.addView(diag, diagLp);
        // The use and split buttons start hidden. onGameLine shows them from M2WITEM data, and
        // placeItemBar sets their size and position.
        useBtn = new TextView(ctx);
        useBtn.setText("Kullan");
        useBtn.setTextSize(15f);
        useBtn.setTextColor(0xFF1A1305);
        useBtn.setGravity(Gravity.CENTER);
        useBtn.setBackground(Ui.panelButton(ctx, true));
        useBtn.setVisibility(View.GONE);
        splitBtn = new TextView(ctx);
        splitBtn.setText("Böl");
        splitBtn.setTextSize(15f);
        splitBtn.setTextColor(0xFFF3E2B3);
        splitBtn.setGravity(Gravity.CENTER);
        splitBtn.setBackground(Ui.panelButton(ctx, false));
        splitBtn.setVisibility(View.GONE);
        splitBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { askSplit(); }
        });
        useBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Does nothing when no inventory item is hovered. Otherwise the Python scans live
                // objects for the first shown InventoryWindow and uses the local slot last
                // reported by the item hook.
                if (itemPos < 0) return;
                Native.pyExec("import gc" + NL
                        + "for o in gc.get_objects():" + NL
                        + "    try:" + NL
                        + "        if o.__class__.__name__ == 'InventoryWindow' and o.IsShow():" + NL
                        + "            o.UseItemSlot(" + itemPos + ")" + NL
                        + "            break" + NL
                        + "    except BaseException:" + NL
                        + "        pass" + NL);
            }
        });
        // Placeholder size and gravity only. placeItemBar replaces width and height and places the
        // buttons with setX and setY.
        FrameLayout.LayoutParams up = new FrameLayout.LayoutParams(
                Ui.dp(ctx, 110), Ui.dp(ctx, 44));
        up.gravity = Gravity.TOP | Gravity.START;
        root.addView(useBtn, up);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                Ui.dp(ctx, 110), Ui.dp(ctx, 44));
        sp.gravity = Gravity.TOP | Gravity.START;
        root.addView(splitBtn, sp);
        root.addView(skills, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(chatPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(hub, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(picker, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(settings, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The login screen stays hidden until an M2WPHASE login line. Login and card taps go to
        // doLogin and onCardButton.
        login.setVisibility(View.GONE);
        login.setListener(this::doLogin);
        card.setListener(this::onCardButton);
        hud.setListener(new HudView.Listener() {
            @Override public void onSettings() { settings.show(); }
            @Override public void onSwipe(int dir) { swipeCharacter(dir); }
            @Override public void onPicker(int tab) { picker.open(tab); }
            // In classic mode each panel name becomes a simulated key tap (key code, scan code)
            // after closing every Android panel, and any unknown name taps the last pair. In
            // modern mode, menu toggles the hub on tab 0, chr and qst open tabs 1 and 2, skl
            // toggles the skill panel, and any other name toggles chat. The skill and chat panels
            // are never left open together.
            @Override public void onPanel(String panel) {
                if (!ctx.getSharedPreferences("yabgu2n",
                        Context.MODE_PRIVATE).getBoolean("ui_modern", true)) {
                    hub.hide(); skills.hide(); chatPanel.hide();
                    switch (panel) {
                        case "chr": tapKey(67, 46); break;
                        case "skl": tapKey(86, 47); break;
                        case "qst": tapKey(78, 49); break;
                        case "menu": tapKey(27, 1); break;
                        default: tapKey(13, 28); break;
                    }
                    return;
                }
                if (panel.equals("menu")) {
                    if (hub.isOpen()) { hub.hide(); }
                    else {
                        skills.hide(); chatPanel.hide();
                        hub.open(0);
                    }
                    return;
                }
                if (panel.equals("chr")) {
                    skills.hide(); chatPanel.hide();
                    hub.open(1);
                    return;
                }
                if (panel.equals("qst")) {
                    skills.hide(); chatPanel.hide();
                    hub.open(2);
                    return;
                }
                hub.hide();
                if (panel.equals("skl")) {
                    if (skills.isOpen()) skills.hide();
                    else { chatPanel.hide(); skills.show(); }
                } else {
                    if (chatPanel.isOpen()) chatPanel.hide();
                    else { skills.hide(); chatPanel.show(); }
                }
            }
        });
        login.setSettingsListener(settings::show);
        // The splash is shown at once and stays until a phase line, a login popup or a finished
        // wait hides it. Polling starts here with a 3 s first delay.
        showSplash("Yükleniyor…", -1);
        startPolling();
    }

    HudView hud() { return hud; }

    void setServerHost(String host) { login.setServerHost(host); }

    void showSplash(String status, int permille) { showSplash(status, permille, ""); }
    /**
     * Updates the splash text and makes it visible. permille and eta are passed to SplashView as
     * they are.
     */
    void showSplash(String status, int permille, String eta) {
        splash.set(status, permille, eta);
        splash.setVisibility(View.VISIBLE);
    }

    void hideSplash() {
        splash.setVisibility(View.GONE);
    }

    /**
     * The marker may appear anywhere in the line, and the text before "M2W" is dropped. Prefixes
     * are tested in order, so "M2WPHASE leaving" must stay ahead of "M2WPHASE leave", which would
     * also match it.
     */
    void onGameLine(String line) {
        int idx = line.indexOf("M2W");
        if (idx < 0) return;
        String rest = line.substring(idx).trim();
        Log.i(TAG, "isaret: " + rest);
        // Format "pos|count|x,y,w,h", where the tail is split on both '|' and ','. Example:
        // "5|3|100,200,180,60" gives itemPos 5, itemCount 3 and placeItemBar(100,200,180,60), and
        // shows both buttons. A pos of -1 hides them. With fewer than five tail fields the buttons
        // keep their last position. A count of 1 or less hides the split button.
        if (rest.startsWith("M2WITEM ")) {
            String b = rest.substring(8);
            int bar = b.indexOf('|');
            try { itemPos = Integer.parseInt(b.substring(0, bar).trim()); }
            catch (Exception e) { itemPos = -1; }
            String[] tt = b.substring(bar + 1).split("[|,]");
            try { itemCount = Integer.parseInt(tt[0].trim()); }
            catch (Exception e) { itemCount = 1; }
            if (tt.length >= 5) {
                try {
                    placeItemBar(Integer.parseInt(tt[1].trim()), Integer.parseInt(tt[2].trim()),
                            Integer.parseInt(tt[3].trim()), Integer.parseInt(tt[4].trim()));
                } catch (Exception e) { }
            }
            useBtn.setVisibility(itemPos >= 0 ? View.VISIBLE : View.GONE);
            splitBtn.setVisibility((itemPos >= 0 && itemCount > 1) ? View.VISIBLE : View.GONE);
        } else if (rest.startsWith("M2WSKILLS ")) {
            skills.onData(rest.substring(10));
        } else if (rest.startsWith("M2WCHAR ")) {
            hub.onChar(rest.substring(8));
        } else if (rest.startsWith("M2WRECT ")) {
            hud.setWindowRects(rest.substring(8));
        } else if (rest.startsWith("M2WQS ")) {
            hud.setSlots(rest.substring(6));
        } else if (rest.startsWith("M2WPK ")) {
            picker.onData(rest.substring(6));
        } else if (rest.startsWith("M2WVIT ")) {
            // Eight '|' fields from PY_VIT: HP, max HP, SP, max SP, EXP, next EXP, camera distance
            // and maximum camera distance. A short or malformed line is dropped whole.
            try {
                String[] v = rest.substring(7).trim().split("\\|");
                hud.setVitals(Float.parseFloat(v[0]), Float.parseFloat(v[1]),
                        Float.parseFloat(v[2]), Float.parseFloat(v[3]),
                        Float.parseFloat(v[4]), Float.parseFloat(v[5]));
                hud.setCamera(Float.parseFloat(v[6]), Float.parseFloat(v[7]));
            } catch (Exception e) { }
        } else if (rest.startsWith("M2WQUESTS ")) {
            hub.onQuests(rest.substring(10));
        } else if (rest.startsWith("M2WCHAT ")) {
            chatPanel.onChat(rest.substring(8));
        } else if (rest.startsWith("M2WSFX ")) {
            sfx.play(rest.substring(7).trim());
        } else if (rest.startsWith("M2WPOP open ")) {
            // The pop hook writes the first button label, then '|', then the message. With no '|',
            // the whole text is the body and the label is empty. A pending delayed hide is
            // cancelled first so it cannot close this new card.
            String m = rest.substring(12);
            int b = m.indexOf('|');
            String btn = b >= 0 ? m.substring(0, b) : "";
            String body = b >= 0 ? m.substring(b + 1) : m;
            ui.removeCallbacks(popHide);
            card.show(body, btn);
            // Progress messages matching CONNECTING show silently. Any other popup text plays the
            // failure sound and, during a login attempt, ends it like an M2WPOPUP line, so a retry
            // is sent and the 40 s timeout does not fire.
            if (!CONNECTING.matcher(body).find()) {
                sfx.play("loginfail");
                if (connecting) { connecting = false; cancelWait(); }
            }
        } else if (rest.startsWith("M2WWINS ")) {
            try {
                int n = Integer.parseInt(rest.substring(8).trim());
                hud.setWindowsOpen(n > 0);
                if (n > 0) installItemHook();
                if (n <= 0) {
                    itemPos = -1;
                    useBtn.setVisibility(View.GONE);
                    splitBtn.setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) { }
        } else if (rest.startsWith("M2WPOP close")) {
            // During a login attempt the card stays for 900 ms after the engine closes its popup,
            // so short progress messages remain readable. In all other cases it hides at once.
            if ("login".equals(phase) && connecting) {
                ui.removeCallbacks(popHide);
                ui.postDelayed(popHide, 900);
            } else {
                card.hide();
            }
        } else if (rest.startsWith("M2WPHASE login")) {
            // Entering login resets the graphics flags, restores the base UI scale, applies audio
            // and shadow settings, installs the popup hook and cancels any splash wait or login
            // timeout before showing the login screen.
            phase = "login";
            connecting = false;
            applyWindowZoom(false);
            ctx.getSharedPreferences("yabgu2n", Context.MODE_PRIVATE)
                    .edit().putBoolean("gfx_pending", false)
                    .putInt("gfx_cap", 1).putInt("gfx_fail", 0).apply();
            hud.setSelectPhase(false);
            initAudioDefaults();
            hud.setGamePhase(false);
            installPopHook();
            cancelWait();
            hideSplash();
            login.setVisibility(View.VISIBLE);
            login.setMessage("");
        } else if (rest.startsWith("M2WPHASE select")) {
            phase = "select";
            connecting = false;
            applyWindowZoom(true);
            hud.setGamePhase(false);
            hud.setSelectPhase(true);
            card.hide();
            login.setVisibility(View.GONE);
            cancelWait();
            hideSplash();
            ui.removeCallbacks(swipeHintHide);
            SharedPreferences prefs = ctx.getSharedPreferences("yabgu2n",
                    Context.MODE_PRIVATE);
            // The hint is shown until the player has swiped four times. swipeCharacter counts the
            // swipes, and each showing lasts at most 12 s.
            if (prefs.getInt("swipe_done", 0) < 4) {
                swipeHint.start();
                ui.postDelayed(swipeHintHide, 12000);
            }
        } else if (rest.startsWith("M2WPHASE leaving")) {
            swipeHint.stop();
            card.hide();
            login.setVisibility(View.VISIBLE);
            login.setMessage("");
        } else if (rest.startsWith("M2WPHASE loading")) {
            swipeHint.stop();
            applyWindowZoom(true);
        } else if (rest.startsWith("M2WPHASE game")) {
            phase = "game";
            connecting = false;
            swipeHint.stop();
            hud.setSelectPhase(false);
            card.hide();
            login.setVisibility(View.GONE);
            wait("Dünya yükleniyor…", 1200);
            applyWindowZoom(true);
            installItemHook();
            hud.setGamePhase(true);
        } else if (rest.startsWith("M2WPHASE leave")) {
            phase = "other";
            hud.setGamePhase(false);
        } else if (rest.startsWith("M2WPOPUP ")) {
            connecting = false;
            cancelWait();
            hideSplash();
            login.setVisibility(View.VISIBLE);
            login.setMessage("");
            sfx.play("loginfail");
        } else if (rest.startsWith("M2WCHANNELS ")) {
            List<String> names = new ArrayList<>();
            for (String part : rest.substring(12).trim().split("\\|")) {
                String[] kv = part.split(":");
                names.add(kv.length > 1 ? kv[1].replaceAll("[^\\w .-]", "") : "CH" + (names.size() + 1));
            }
            if (!names.isEmpty()) login.setChannels(names);
        }
    }

    /**
     * Case-insensitive Turkish and English progress words. Popup bodies containing any of them are
     * treated as status text, not as a failure.
     */
    private static final Pattern CONNECTING = Pattern.compile(
            "ba[gğ]lan|connect|yap[ıi]l[ıi]yor|bekle|wait|loading|y[üu]kleniyor",
            Pattern.CASE_INSENSITIVE);
    /**
     * Holds whichever delayed task owns the splash: the wait poll or the login timeout. Both use
     * this one field, so cancelWait clears either and starting one replaces the other.
     */
    private Runnable waitEnd;

    // Keeps the splash up for at least minMs and until the network has been idle for a while (max 5 min).
    private void wait(final String title, final int minMs) {
        cancelWait();
        showSplash(title, -1);
        final long start = System.currentTimeMillis();
        final Runnable r = new Runnable() {
            @Override public void run() {
                long elapsed = System.currentTimeMillis() - start;
                long idle = Native.netIdleMs();
                long mb = Native.netBytes() / (1024 * 1024);
                // Example with minMs 1200: at the 500 ms tick it continues because elapsed < 1200.
                // At 1500 ms it ends if the network has been idle at least 1200 ms. Steady traffic
                // keeps it going until 300000 ms. The MB note appears once at least 1 MiB has
                // arrived, because of the integer division.
                if (elapsed < 300000 && (elapsed < minMs || idle < 1200)) {
                    if (mb > 0) splash.set(title, -1,
                            "Oyun verisi indiriliyor: " + mb + " MB"
                            + " (ilk girişte uzun sürer)");
                    ui.postDelayed(this, 500);
                } else {
                    waitEnd = null;
                    hideSplash();
                }
            }
        };
        waitEnd = r;
        ui.postDelayed(r, 500);
    }

    private void cancelWait() {
        if (waitEnd != null) { ui.removeCallbacks(waitEnd); waitEnd = null; }
    }

    /**
     * itemPos is the inventory-local slot from the last M2WITEM line, or -1 when none is hovered.
     * itemCount is that slot's stack size, defaulting to 1 when unreadable.
     */
    private final TextView useBtn; private final TextView splitBtn;
    private int itemPos = -1;
    private int itemCount = 1;

    // Builds a Python assignment that compiles the given source once so it can be exec'd repeatedly.
    private static String precompile(String name, String code) {
        StringBuilder o = new StringBuilder();
        o.append(name).append(" = compile('");
        // Each character is escaped on its own: backslash and single quote get a backslash,
        // newline becomes the two characters \n, and carriage returns are dropped. Example: a line
        // print('x') followed by a newline becomes _mw = compile('print(\'x\')\n', '_mw', 'exec').
        for (char c : code.toCharArray()) {
            if (c == '\\') o.append("\\\\");
            else if (c == '\'') o.append("\\'");
            else if (c == '\n') o.append("\\n");
            else if (c != '\r') o.append(c);
        }
        o.append("', '").append(name).append("', 'exec')").append(NL);
        return o.toString();
    }

    void startPolling() {
        // Removing before posting keeps one poll chain even if this is called again. The first
        // tick comes 3 s later.
        ui.removeCallbacks(winsPoll);
        ui.postDelayed(winsPoll, 3000);
    }

    /**
     * Needs _MODERN and _RESTORE set beforehand. Modern mode hides both taskbars, and _RESTORE
     * shows them once. The atlas window is hidden on each of its first 50 runs (counted in
     * builtins._m2wat) and kept at y ≥ 56. Six quick slots become "type,index,count,icon" joined
     * by ';', with commas and semicolons in icon paths replaced by spaces so they cannot break the
     * fields. M2WQS is written only when that text changes (cached in builtins._m2wqs), and M2WVIT
     * is written every run.
     */
    private static final String PY_VIT = "import sys, builtins, player, app" + NL
            + "try:" + NL
            + "    _g = getattr(builtins, '_m2wgw', None)" + NL
            + "    _if = getattr(_g, 'interface', None) if _g else None" + NL
            + "    if _if is not None:" + NL
            + "        for _n in ('wndTaskBar', 'wndExpandedTaskBar'):" + NL
            + "            _w = getattr(_if, _n, None)" + NL
            + "            if _w is not None:" + NL
            + "                try:" + NL
            + "                    if _MODERN:" + NL
            + "                        if _w.IsShow():" + NL
            + "                            _w.Hide()" + NL
            + "                    elif _RESTORE:" + NL
            + "                        if not _w.IsShow():" + NL
            + "                            _w.Show()" + NL
            + "                except Exception:" + NL
            + "                    pass" + NL
            + "    try:" + NL
            + "        _at = _if.wndMiniMap.AtlasWindow" + NL
            + "        _n = getattr(builtins, '_m2wat', 0)" + NL
            + "        if _n < 50:" + NL
            + "            builtins._m2wat = _n + 1" + NL
            + "            if _at.IsShow():" + NL
            + "                _at.Hide()" + NL
            + "        if _at.IsShow():" + NL
            + "            _ax, _ay = _at.GetGlobalPosition()" + NL
            + "            if _ay < 56:" + NL
            + "                _at.SetPosition(_ax, 56)" + NL
            + "    except Exception:" + NL
            + "        pass" + NL
            + "    import constInfo" + NL
            + "    _d = app.GetCamera()" + NL
            + "    import item, skill" + NL
            + "    _qs = []" + NL
            + "    for _i in range(6):" + NL
            + "        _t, _p = player.GetLocalQuickSlot(_i)" + NL
            + "        _idx = 0" + NL
            + "        _cnt = 0" + NL
            + "        _ic = ''" + NL
            + "        if _t == player.SLOT_TYPE_INVENTORY:" + NL
            + "            _idx = player.GetItemIndex(_p)" + NL
            + "            if _idx:" + NL
            + "                _cnt = player.GetItemCount(_p)" + NL
            + "                item.SelectItem(_idx)" + NL
            + "                _ic = str(item.GetIconImageFileName())" + NL
            + "        elif _t == player.SLOT_TYPE_SKILL:" + NL
            + "            _idx = player.GetSkillIndex(_p)" + NL
            + "            if _idx:" + NL
            + "                _ic = str(skill.GetIconFileName(_idx, player.GetSkillGrade(_p)))" + NL
            + "        _qs.append('%d,%d,%d,%s' % (_t if _idx else 0, _idx, _cnt, _ic.replace(',', ' ').replace(';', ' ')))" + NL
            + "    _qj = ';'.join(_qs)" + NL
            + "    if _qj != getattr(builtins, '_m2wqs', None):" + NL
            + "        builtins._m2wqs = _qj" + NL
            + "        sys.stderr.write('M2WQS ' + _qj + chr(10))" + NL
            + "    sys.stderr.write('M2WVIT %d|%d|%d|%d|%d|%d|%d|%d' % (player.GetStatus(player.HP), player.GetStatus(player.MAX_HP), player.GetStatus(player.SP), player.GetStatus(player.MAX_SP), player.GetStatus(player.EXP), player.GetStatus(player.NEXT_EXP), int(_d[0]), int(constInfo.CAMERA_MAX_DISTANCE)) + chr(10))" + NL
            + "except Exception:" + NL
            + "    pass" + NL;

    /**
     * Finds the game window holding an interface by scanning gc once and caches it in
     * builtins._m2wgw. It then counts shown interface attributes named wnd*, outside the skip
     * list, that are at least 130×100. Any such window above y 30 is moved down to 30 if it still
     * fits on screen. It writes the count as M2WWINS and "name,x,y,w,h" entries joined by ';' as
     * M2WRECT.
     */
    private static final String PY_WINS =
"import gc, sys, builtins, wndMgr" + NL
+ "try:" + NL
+ "    _g = getattr(builtins, '_m2wgw', None)" + NL
+ "    if (not _g) or getattr(_g, 'interface', None) is None:" + NL
+ "        import game" + NL
+ "        _g = None" + NL
+ "        for _o in gc.get_objects():" + NL
+ "            if isinstance(_o, game.GameWindow) and getattr(_o, 'interface', None) is not None:" + NL
+ "                _g = _o" + NL
+ "                builtins._m2wgw = _o" + NL
+ "                break" + NL
+ "    _n = 0" + NL
+ "    _rc = []" + NL
+ "    _skip = ('wndTaskBar','wndMiniMap','wndChat','wndGameButton','wndExpandedTaskBar','wndEnergyBar','wndBuff','wndPopupDialog','wndEventIcon')" + NL
+ "    if _g:" + NL
+ "        for _k, _v in list(_g.interface.__dict__.items()):" + NL
+ "            if _k in _skip or not _k.startswith('wnd'):" + NL
+ "                continue" + NL
+ "            try:" + NL
+ "                if _v.IsShow() and _v.GetWidth() >= 130 and _v.GetHeight() >= 100:" + NL
+ "                    _n += 1" + NL
+ "                    _gx, _gy = _v.GetGlobalPosition()" + NL
+ "                    if _gy < 30 and _gy + _v.GetHeight() + 30 <= wndMgr.GetScreenHeight():" + NL
+ "                        _v.SetPosition(_gx, 30)" + NL
+ "                        _gy = 30" + NL
+ "                    _rc.append('%s,%d,%d,%d,%d' % (_k, _gx, _gy, _v.GetWidth(), _v.GetHeight()))" + NL
+ "            except Exception:" + NL
+ "                pass" + NL
+ "    sys.stderr.write('M2WWINS ' + str(_n) + chr(10))" + NL
+ "    sys.stderr.write('M2WRECT ' + ';'.join(_rc) + chr(10))" + NL
+ "except Exception:" + NL
+ "    pass" + NL;

    private void placeItemBar(int gx, int gy, int gw, int gh) {
        // A zero or negative size (the hook sends 0,0,0,0 when no tooltip is readable) falls back
        // to a 200×20 box at one third of the width and half the height in game units. sx and sy
        // convert game units to view pixels, and Math.max(1, …) prevents division by zero.
        if (gw <= 0 || gh <= 0) { gx = Native.logicalWidth() / 3; gy = Native.logicalHeight() / 2; gw = 200; gh = 20; }
        View parent = (View) useBtn.getParent();
        float sx = parent.getWidth() / (float) Math.max(1, Native.logicalWidth());
        float sy = parent.getHeight() / (float) Math.max(1, Native.logicalHeight());
        final boolean split = itemCount > 1;
        float tipW = gw * sx;
        // Single button: the larger of 120 dp and 53% of the tooltip width. With Split, each
        // button is the larger of 90 dp and 34%, separated by a gap of at least 6 dp. Example:
        // tooltip 300 game px at scale 2 gives tipW 600, so a single button is 318 px wide. With
        // Split each is 204 px, the gap 18 px, and the total 426 px.
        int bw = Math.round(Math.max(split ? Ui.dp(ctx, 90) : Ui.dp(ctx, 120),
                tipW * (split ? 0.34f : 0.53f)));
        int sgap = Math.round(Math.max(Ui.dp(ctx, 6), tipW * 0.03f));
        float tw = split ? (bw * 2) + sgap : bw;
        // The row is centred under the tooltip, 2 dp below its bottom edge.
        float cx = (gx + gw / 2f) * sx, cy = (gy + gh) * sy + Ui.dp(ctx, 2);
        useBtn.setTextColor(split ? 0xFFF3E2B3 : 0xFF1A1305);
        useBtn.setBackground(split ? Ui.box(0xFF2E200C, 0xFFD6AA50, 1.5f, 8f, ctx)
                : Ui.box(0xFFD6AA50, 0xFFF0D58A, 1.5f, 8f, ctx));
        useBtn.setTypeface(Typeface.DEFAULT_BOLD);
        splitBtn.setTypeface(Typeface.DEFAULT_BOLD);
        // Keeps the row 4 dp inside both side edges and at least 52 dp above the bottom. Example
        // at 1 px per dp: parent width 1000, tw 426 and cx 900 give left = max(4, min(570, 687)) =
        // 570.
        float left = Math.max(Ui.dp(ctx, 4), Math.min(parent.getWidth() - tw - Ui.dp(ctx, 4), cx - tw / 2f));
        float top = Math.min(cy, parent.getHeight() - Ui.dp(ctx, 52));
        for (final TextView b : new TextView[]{useBtn, splitBtn}) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) b.getLayoutParams();
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.width = bw; lp.height = Ui.dp(ctx, 40); lp.rightMargin = 0;
            b.setLayoutParams(lp);
        }
        // With split, the split button goes on the left and the use button follows after the gap.
        // Otherwise only the use button is placed.
        if (split) { splitBtn.setX(left); splitBtn.setY(top); useBtn.setX(left + bw + sgap); useBtn.setY(top); }
        else { useBtn.setX(left); useBtn.setY(top); }
    }

    /**
     * Full-screen dimmed overlay with a centred menu card. Tapping outside the card removes the
     * overlay, and the card is clickable so taps on it do not reach that handler. Each entry
     * removes the overlay before acting.
     */
    private void showGameMenu() {
        final FrameLayout parent = (FrameLayout) useBtn.getParent();
        final FrameLayout overlay = new FrameLayout(ctx);
        overlay.setBackgroundColor(0x88000000);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { parent.removeView(overlay); }
        });
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.panelBoard(ctx));
        card.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12));
        card.setClickable(true);
        String[] names = {"Karakter", "Beceriler", "Görevler",
                "Oyun Menüsü", "Ayarlar", "Düğme Yerleşimi"};
        for (int i = 0; i < names.length; i++) {
            TextView r = new TextView(ctx);
            r.setText(names[i]);
            r.setTextSize(16f);
            r.setTextColor(0xFFF3E2B3);
            r.setGravity(Gravity.CENTER);
            r.setBackground(Ui.panelButton(ctx, false));
            final int choice = i;
            r.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    parent.removeView(overlay);
                    switch (choice) {
                        case 0: tapKey(67, 46); break;
                        case 1: chatPanel.hide(); skills.show(); break;
                        case 2: tapKey(78, 49); break;
                        case 3: tapKey(27, 1); break;
                        case 4: settings.show(); break;
                        default: hud.beginEdit(); break;
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Ui.dp(ctx, 230), Ui.dp(ctx, 44));
            if (i > 0) lp.topMargin = Ui.dp(ctx, 8);
            card.addView(r, lp);
        }
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.CENTER;
        overlay.addView(card, clp);
        parent.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sends key down now and key up 120 ms later on the UI handler, so the engine sees a complete
     * press.
     */
    private void tapKey(final int keyCode, final int scan) {
        Native.key(keyCode, scan, true);
        ui.postDelayed(new Runnable() { @Override public void run() { Native.key(keyCode, scan, false); } }, 120);
    }

    private void askSplit() {
        // The slot is captured now so later hover reports cannot change which stack is split. The
        // amount starts at half the stack and stays between 1 and count − 1. Example: 5 items
        // start at 2 with a maximum of 4. 2 items allow only 1.
        final int pos = itemPos;
        if (pos < 0 || itemCount < 2) return;
        final int max = itemCount - 1;
        final int[] chosen = { Math.max(1, itemCount / 2) };
        final FrameLayout parent = (FrameLayout) useBtn.getParent();
        final FrameLayout overlay = new FrameLayout(ctx);
        overlay.setBackgroundColor(0x99000000);
        overlay.setClickable(true);
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(Ui.panelBoard(ctx));
        card.setPadding(Ui.dp(ctx, 22), Ui.dp(ctx, 16), Ui.dp(ctx, 22), Ui.dp(ctx, 16));
        TextView title = new TextView(ctx);
        title.setText("Kaç adet ayrılsın?");
        title.setTextSize(16f);
        title.setTextColor(0xFFF3E2B3);
        card.addView(title);
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        final TextView amount = new TextView(ctx);
        amount.setTextSize(24f);
        amount.setTextColor(0xFFFFFFFF);
        amount.setGravity(Gravity.CENTER);
        amount.setText(String.valueOf(chosen[0]));
        amount.setBackground(Ui.box(0xFF120C04, 0xFFD6AA50, 1.5f, 10f, ctx));
        String[] signs = {"−", "+"};
        final int[] deltas = {-1, 1};
        for (int s = 0; s < 2; s++) {
            TextView b = new TextView(ctx);
            b.setText(signs[s]);
            b.setTextSize(26f);
            b.setTextColor(0xFFF3E2B3);
            b.setGravity(Gravity.CENTER);
            b.setBackground(Ui.panelButton(ctx, false));
            final int d = deltas[s];
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                chosen[0] = Math.max(1, Math.min(max, chosen[0] + d));
                amount.setText(String.valueOf(chosen[0]));
            } });
            // The amount view is inserted just before the plus button, so the row reads minus,
            // amount, plus.
            if (s == 1) row.addView(amount, new LinearLayout.LayoutParams(Ui.dp(ctx, 110), Ui.dp(ctx, 52)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(ctx, 56), Ui.dp(ctx, 52));
            lp.leftMargin = s == 1 ? Ui.dp(ctx, 8) : 0; lp.rightMargin = s == 0 ? Ui.dp(ctx, 8) : 0;
            row.addView(b, lp);
        }
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = Ui.dp(ctx, 12);
        card.addView(row, rlp);
        LinearLayout bar = new LinearLayout(ctx);
        boolean[] primary = {false, true};
        for (int i = 0; i < 2; i++) {
            final boolean ok = primary[i];
            TextView button = new TextView(ctx);
            button.setText(ok ? "Böl" : "Vazgeç"); button.setTextSize(15f); button.setGravity(Gravity.CENTER);
            button.setTextColor(ok ? 0xFF1A1305 : 0xFFF3E2B3);
            button.setBackground(Ui.panelButton(ctx, ok));
            button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                parent.removeView(overlay);
                if (!ok) return;
                // Converts the local slot to a global one with the name-mangled private method,
                // then sends a move of the chosen amount to the first empty slot across all
                // inventory pages. With no empty slot nothing is sent.
                Native.pyExec("import gc, player, net" + NL
                        + "for o in gc.get_objects():" + NL
                        + "    try:" + NL
                        + "        if o.__class__.__name__ == 'InventoryWindow' and o.IsShow():" + NL
                        + "            src = o._InventoryWindow__InventoryLocalSlotPosToGlobalSlotPos(" + pos + ")" + NL
                        + "            for dst in range(player.INVENTORY_PAGE_SIZE * player.INVENTORY_PAGE_COUNT):" + NL
                        + "                if player.GetItemIndex(dst) == 0:" + NL
                        + "                    net.SendItemMovePacket(src, dst, " + chosen[0] + ")" + NL
                        + "                    break" + NL
                        + "            break" + NL
                        + "    except BaseException:" + NL
                        + "        pass" + NL);
            } });
            LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(Ui.dp(ctx, 110), Ui.dp(ctx, 44));
            if (i == 1) ulp.leftMargin = Ui.dp(ctx, 10);
            bar.addView(button, ulp);
        }
        LinearLayout.LayoutParams brlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brlp.topMargin = Ui.dp(ctx, 14);
        card.addView(bar, brlp);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.CENTER;
        overlay.addView(card, clp);
        parent.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void applyWindowZoom(boolean select) {
        // The base scale is height / 560, never below 1. The select, loading and game scale uses
        // 440 in the select phase and 460 otherwise. Example: height 1080 gives 1.93 at login,
        // 2.45 in select and 2.35 in game.
        float height = Ui.nativeHeight(ctx);
        float base = Math.max(1f, height / 560f);
        Native.setUiScale(select ? Math.max(1f, height / (phase.equals("select") ? 440f : 460f))
                : base);
    }

    private void installItemHook() {
        // Wraps eventOverInItem once per InventoryWindow, marked by _m2h. The wrapper calls the
        // original handler first, then writes M2WITEM with the slot or -1 for an empty slot, the
        // count and the tooltip geometry. Its return value is passed back unchanged.
        Native.pyExec("import sys, gc, player, ui, uiInventory" + NL
                + "try:" + NL
                + "    for _w in gc.get_objects():" + NL
                + "        try:" + NL
                + "            if _w.__class__.__name__ == 'InventoryWindow' and not getattr(_w, '_m2h', False):" + NL
                + "                _w._m2h = True" + NL
                + "                _o = _w.OverInItem" + NL
                + "                def _mk(w, o):" + NL
                + "                    def _h(pos):" + NL
                + "                        r = o(pos)" + NL
                + "                        try:" + NL
                + "                            g = w._InventoryWindow__InventoryLocalSlotPosToGlobalSlotPos(pos)" + NL
                + "                            geo = '0,0,0,0'" + NL
                + "                            try:" + NL
                + "                                tt = w.tooltipItem" + NL
                + "                                x, y = tt.GetGlobalPosition()" + NL
                + "                                geo = '%d,%d,%d,%d' % (x, y, tt.GetWidth(), tt.GetHeight())" + NL
                + "                            except BaseException:" + NL
                + "                                pass" + NL
                + "                            sys.stderr.write('M2WITEM ' + (str(pos) if player.GetItemIndex(g) else '-1') + '|' + str(player.GetItemCount(g)) + '|' + geo + chr(10))" + NL
                + "                        except BaseException:" + NL
                + "                            pass" + NL
                + "                        return r" + NL
                + "                    return _h" + NL
                + "                _w.wndItem.eventOverInItem = _mk(_w, _o)" + NL
                + "        except BaseException:" + NL
                + "            pass" + NL
                + "except BaseException:" + NL
                + "    pass" + NL);
    }

    private void initAudioDefaults() {
        SharedPreferences p = ctx.getSharedPreferences("yabgu2n", Context.MODE_PRIVATE);
        // Volume preferences on a 0 to 100 scale become 0 to 1, and cam_far adds 25 units per step
        // to 2000. Example: cam_far 40 gives 3000.0. The engine volumes are set only when they are
        // currently zero or less, so levels the player changed in the engine are kept.
        String init = "MUSICV = " + (p.getInt("vol_music", 40) / 100f) + NL
                + "SFXV = " + (p.getInt("vol_sfx", 70) / 100f) + NL
                + "CAMFAR = " + (2000 + p.getInt("cam_far", 0) * 25) + ".0" + NL;
        Native.pyExec(init + "import systemSetting, snd, musicInfo, app" + NL
                + "try:" + NL
                + "    app.SetCameraMaxDistance(CAMFAR)" + NL
                + "except Exception:" + NL
                + "    pass" + NL
                + "try:" + NL
                + "    if systemSetting.GetMusicVolume() <= 0.0:" + NL
                + "        systemSetting.SetMusicVolume(MUSICV)" + NL
                + "        snd.SetMusicVolume(MUSICV)" + NL
                + "    if systemSetting.GetSoundVolume() <= 0:" + NL
                + "        systemSetting.SetSoundVolumef(SFXV)" + NL
                + "        snd.SetSoundVolumef(SFXV)" + NL
                + "    if musicInfo.loginMusic != '':" + NL
                + "        snd.FadeInMusic('BGM/' + musicInfo.loginMusic)" + NL
                + "except Exception:" + NL
                + "    pass" + NL);
        applyShadow();
    }

    private void applyShadow() {
        // Sends the stored shadow level, default 0, to the engine's system settings.
        Native.pyExec("import systemSetting" + NL
                + "try:" + NL
                + "    systemSetting.SetShadowLevel("
                + ctx.getSharedPreferences("yabgu2n", Context.MODE_PRIVATE).getInt("shadow", 0) + ")" + NL
                + "except Exception:" + NL
                + "    pass" + NL);
    }

    /**
     * Groups: frame count, total ms, ms per frame, FPS and worst frame. P_MS picks per-category
     * totals from the same text.
     */
    private static final Pattern P_FRAME = Pattern.compile(
            "frame:\\s*(\\d+) frames in (\\d+) ms = ([\\d.]+) ms/frame \\(([\\d.]+) FPS\\), WORST ([\\d.]+)");
    private static final Pattern P_MS = Pattern.compile(
            "(D3D8 pipeline|skinning|pose|REST OF WORK|detay-[a-z]+)\\s+([\\d.]+) ms");
    /**
     * Counter snapshot and time from the previous diagText call, used to turn running totals into
     * per-second rates.
     */
    private long[] lastGl;
    private long lastGlT;

    private String diagText() {
        String s = Native.statsText();
        StringBuilder o = new StringBuilder();
        Matcher m = s == null ? null : P_FRAME.matcher(s);
        if (m != null && m.find()) {
            double n = Double.parseDouble(m.group(1));
            o.append(String.format(Locale.US, "FPS %.0f  %s ms/kare (en kötü %s)\n",
                    Double.parseDouble(m.group(4)), m.group(3), m.group(5)));
            Matcher ms = P_MS.matcher(s);
            StringBuilder line = new StringBuilder();
            while (ms.find()) {
                String k = ms.group(1).equals("D3D8 pipeline") ? "çizim hazırlık"
                        : ms.group(1).equals("skinning") ? "iskelet"
                        : ms.group(1).equals("pose") ? "poz"
                        : ms.group(1).startsWith("detay-") ? ms.group(1).substring(6)
                        : "oyun+Python+GL";
                // Category totals are divided by the frame count to give per-frame cost. Example:
                // 120 ms of skinning over 60 frames shows 2.0.
                line.append(String.format(Locale.US, "%s %.1f  ", k, Double.parseDouble(ms.group(2)) / n));
            }
            o.append("ms/kare: ").append(line).append("\n");
        } else {
            o.append("(kare verisi bekleniyor)\n");
        }
        long[] g = Native.glCounters();
        long now = System.currentTimeMillis();
        // No rate line appears on the first call or when the clock has not advanced. Example: a
        // draw counter going from 1000 to 8000 over 350 ms shows 20000 per second.
        if (lastGl != null && now > lastGlT) {
            double sec = (now - lastGlT) / 1000.0;
            o.append(String.format(Locale.US,
                    "GL/sn: çizim %.0f  yükleme %.0f (%.0f KB)  doku-bağla %.0f  gönderim %.0f  uniform %.0f  doku-yükle %.0f",
                    (g[0] - lastGl[0]) / sec, (g[1] - lastGl[1]) / sec,
                    (g[2] - lastGl[2]) / 1024.0 / sec, (g[4] - lastGl[4]) / sec,
                    (g[5] - lastGl[5]) / sec, (g[7] - lastGl[7]) / sec,
                    (g[6] - lastGl[6]) / sec));
            o.append(String.format(Locale.US, "\nfiltre: atlanan %.0f  geçen %.0f /sn",
                    (g[8] - lastGl[8]) / sec, (g[9] - lastGl[9]) / sec));
        }
        lastGl = g; lastGlT = now;
        try {
            // Package, font-file and texture-cache lookups are inside a try, so a failure there
            // drops only this line.
            String ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            String renderer = new File(ctx.getFilesDir(), "game/tahoma.ttf").exists()
                    ? "yumuşak (FreeType)" : "tahoma.ttf YOK -> eski bitmap";
            String[] astc = new File(ctx.getFilesDir(), "game/astcc").list();
            o.append("\nsürüm ").append(ver)
             .append("  yazı: ").append(renderer)
             .append("  astc önbellek ").append(astc != null ? astc.length : 0);
        } catch (Exception ignore) { }
        o.append("\nmotor: ").append(MainActivity.sGfxLabel);
        o.append("   dokunma gecikmesi (10 sn en kötü): ").append(HudView.sTouchLagMax).append(" ms");
        String pf = Prefetch.status();
        if (!pf.isEmpty()) o.append("\n").append(pf);
        return o.toString().trim();
    }

    private void swipeCharacter(int dir) {
        // Each swipe raises the counter that limits the hint. The Python moves the selected slot
        // with wrap-around. Example: slot 0, dir −1, 4 slots gives (0 − 1 + 4) % 4 = 3.
        SharedPreferences p = ctx.getSharedPreferences("yabgu2n", Context.MODE_PRIVATE);
        p.edit().putInt("swipe_done", p.getInt("swipe_done", 0) + 1).apply();
        swipeHint.stop();
        Native.pyExec("import gc, networkModule" + NL
                + "try:" + NL
                + "    for _o in gc.get_objects():" + NL
                + "        if isinstance(_o, networkModule.MainStream):" + NL
                + "            _w = _o.curPhaseWindow" + NL
                + "            _w.SelectSlot((_w.slot + (" + dir + ") + _w.SLOT_COUNT) % _w.SLOT_COUNT)" + NL
                + "            break" + NL
                + "except Exception:" + NL
                + "    pass" + NL);
    }

    private void onCardButton() {
        // Hides the Android card and closes the engine's own popup, so the card's button acts like
        // the engine dialog's button.
        card.hide();
        Native.pyExec("import gc, networkModule" + NL
                + "try:" + NL
                + "    for _o in gc.get_objects():" + NL
                + "        if isinstance(_o, networkModule.MainStream):" + NL
                + "            _o.curPhaseWindow.stream.popupWindow.Close()" + NL
                + "            break" + NL
                + "except Exception:" + NL
                + "    pass" + NL);
    }

    private void doLogin(String id, String pw, int channelIdx) {
        // One attempt at a time. connecting clears on a phase change, an M2WPOPUP line, a failure
        // popup or the 40 s timeout.
        if (connecting) return;
        installPopHook();
        connecting = true;
        login.setMessage("");
        // If the server board is showing, the first server and the given channel are selected
        // before the credentials are filled in through pyStr. A missing login window or any
        // exception writes M2WPOPUP, using the last traceback line, which onGameLine turns into
        // the end of the attempt.
        Native.pyExec("import gc, sys, networkModule"
                + NL + "try:"
                + NL + "    _ms = None"
                + NL + "    for _o in gc.get_objects():"
                + NL + "        if isinstance(_o, networkModule.MainStream):"
                + NL + "            _ms = _o"
                + NL + "            break"
                + NL + "    _w = getattr(_ms, 'curPhaseWindow', None)"
                + NL + "    if _w and getattr(_w, 'idEditLine', None):"
                + NL + "        _sb = getattr(_w, 'serverBoard', None)"
                + NL + "        if _sb and _sb.IsShow():"
                + NL + "            _w.serverList.SelectItem(0)"
                + NL + "            _w._LoginWindow__OnSelectServer()"
                + NL + "            _w.channelList.SelectItem(" + channelIdx + ")"
                + NL + "            _w._LoginWindow__OnClickSelectServerButton()"
                + NL + "        _w.idEditLine.SetText(" + pyStr(id) + ")"
                + NL + "        _w.pwdEditLine.SetText(" + pyStr(pw) + ")"
                + NL + "        _w._LoginWindow__OnClickLoginButton()"
                + NL + "    else:"
                + NL + "        sys.stderr.write('M2WPOPUP Giris penceresi hazir degil, birkac saniye sonra tekrar dene\\n')"
                + NL + "except Exception:"
                + NL + "    import traceback"
                + NL + "    _t = traceback.format_exc().strip().splitlines()"
                + NL + "    sys.stderr.write('M2WPOPUP Giris hatasi: ' + (_t[-1] if _t else '') + '\\n')"
                + NL);
        // The timeout replaces any splash wait and is cleared by cancelWait on the login and
        // select phases, on M2WPOPUP, on a failure popup, or by the wait started in the game
        // phase.
        cancelWait();
        waitEnd = new Runnable() {
            @Override public void run() {
                connecting = false;
                hideSplash();
                login.setVisibility(View.VISIBLE);
                card.show("Sunucu yanıt vermedi.", "OK");
                sfx.play("loginfail");
            }
        };
        ui.postDelayed(waitEnd, 40000);
    }

    // Quotes a Java string as a Python string literal, escaping quotes, backslashes and non-ASCII.
    static String pyStr(String s) {
        StringBuilder o = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') o.append('\\').append(c);
            else if (c >= 32 && c <= 126) o.append(c);
            else o.append(String.format("\\u%04x", (int) c));
        }
        return o.append('"').toString();
    }

    private void installPopHook() {
        // Patches PopupDialog at class level once, marked by _m2w. Open writes M2WSFX loginok when
        // the message equals the connect-success text, then "M2WPOP open" with the first button
        // label, chr(124) and the message with newlines turned to spaces. Close writes "M2WPOP
        // close" only if the dialog was showing, so closing an already hidden dialog sends
        // nothing.
        if (hooked) return;
        hooked = true;
        Native.pyExec("import sys, networkModule" + NL
                + "try:" + NL
                + "    _P = networkModule.PopupDialog" + NL
                + "    if not getattr(_P, '_m2w', False):" + NL
                + "        _P._m2w = True" + NL
                + "        _oo = _P.Open" + NL
                + "        _oc = _P.Close" + NL
                + "        def _Open(self, Message, event=0, *bn):" + NL
                + "            try:" + NL
                + "                import localeInfo" + NL
                + "                if str(Message) == str(localeInfo.LOGIN_CONNECT_SUCCESS):" + NL
                + "                    sys.stderr.write('M2WSFX loginok' + chr(10))" + NL
                + "            except Exception:" + NL
                + "                pass" + NL
                + "            try:" + NL
                + "                sys.stderr.write('M2WPOP open ' + (str(bn[0]) if bn else '') + chr(124) + str(Message).replace(chr(10), ' ') + chr(10))" + NL
                + "            except Exception:" + NL
                + "                pass" + NL
                + "            return _oo(self, Message, event, *bn)" + NL
                + "        def _Close(self):" + NL
                + "            _was = False" + NL
                + "            try:" + NL
                + "                _was = bool(self.IsShow())" + NL
                + "            except Exception:" + NL
                + "                pass" + NL
                + "            _r = _oc(self)" + NL
                + "            if _was:" + NL
                + "                sys.stderr.write('M2WPOP close' + chr(10))" + NL
                + "            return _r" + NL
                + "        _P.Open = _Open" + NL
                + "        _P.Close = _Close" + NL
                + "except Exception:" + NL
                + "    pass" + NL);
    }
}
