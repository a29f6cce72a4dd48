/*
 * Builds a hidden, full-screen settings overlay whose centred, scrollable card holds chip rows,
 * sliders and action buttons backed by one SharedPreferences instance. Render scale, frame-rate
 * cap, shadow level and performance mode are staged in four fields: show() loads them from prefs,
 * chip taps change them and call refresh() to restyle the chips, and save() writes them back and
 * asks MainActivity to restart. Window style, volume, camera distance and diagnostics skip that
 * staging and write their prefs as soon as they are touched; the sliders also send a Python
 * snippet to Native.pyExec. Log sharing reads logcat on a worker thread and posts the share intent
 * back to the UI thread.
 */
package com.zalreza.oyun;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Game settings panel (Tahoma text on the in-game board style). Render scale /
 * FPS / shadows / performance are saved on Kaydet, followed by an app restart.
 */
final class SettingsView extends FrameLayout {
    /**
     * Index-aligned with SCALE_NAMES and sizeChips: the chip at index i stages SCALES[i] as the
     * render scale.
     */
    private static final float[] SCALES = {0.7f, 0.85f, 1.0f};
    private static final String[] SCALE_NAMES = {"Düşük", "Orta", "Yüksek"};
    /**
     * Chip index maps to a frame-rate cap, so the middle chip stages 45.
     */
    private static final int[] FPS = {30, 45, 60};
    /**
     * Stored shadow values differ from chip indexes: the third chip ("Yüksek") stages 3, not 2,
     * and refresh() matches on the value.
     */
    private static final int[] SHADOW = {0, 1, 3};

    private final SharedPreferences prefs;
    private final TextView[] sizeChips = new TextView[3];
    private final TextView[] fpsChips = new TextView[3];
    private final TextView[] shadowChips = new TextView[3];
    private final TextView[] perfChips = new TextView[3];
    /**
     * The four staged values are reloaded by show() every time, so choices left unsaved are
     * discarded when the panel is closed.
     */
    private float uiScale;
    private int fps;
    private int shadow;
    private int perf;

    SettingsView(Context context, SharedPreferences p) {
        super(context);
        prefs = p;
        // The translucent black layer covers the whole screen, and being clickable it consumes
        // touches so they do not reach views underneath. The panel starts GONE until show() is
        // called.
        setBackgroundColor(0xB0000000);
        setClickable(true);
        setVisibility(GONE);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.panelBoard(context));
        int pad = Ui.dp(context, 18);
        card.setPadding(pad, Ui.dp(context, 14), pad, Ui.dp(context, 14));

        LinearLayout title = new LinearLayout(context);
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleText = text(context, "Ayarlar", 19, 0xFFF3E2B3, true);
        title.addView(titleText, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = text(context, "✕", 20, 0xFFF3E2B3, true);
        close.setGravity(Gravity.CENTER);
        close.setBackground(Ui.panelButton(context, false));
        close.setOnClickListener(v -> hide());
        title.addView(close, new LinearLayout.LayoutParams(
                Ui.dp(context, 42), Ui.dp(context, 38)));
        card.addView(title);

        View rule = new View(context);
        rule.setBackgroundColor(0xFF7A5928);
        card.addView(rule, new LinearLayout.LayoutParams(-1, Ui.dp(context, 1)));

        // Render scale
        card.addView(text(context, "3D çözünürlük (arayüz ve yazı her zaman tam çözünürlük)",
                13, 0xFFF3E2B3, false), top(context, 12));
        // Passing true makes these chips write uiScale; the FPS row passes false and writes fps
        // instead.
        LinearLayout sizeRow = chipRow(context, sizeChips, SCALE_NAMES, true);
        card.addView(sizeRow, top(context, 4));
        card.addView(text(context,
                "Yüksek = oyun dünyası daha net, ama daha çok ısınma / daha düşük akıcılık",
                11, 0xFFB9A26A, false), top(context, 2));

        // FPS
        card.addView(text(context, "Akıcılık (en çok kare/sn)", 13, 0xFFF3E2B3, false),
                top(context, 12));
        LinearLayout fpsRow = chipRow(context, fpsChips, new String[]{"30", "45", "60"}, false);
        card.addView(fpsRow, top(context, 4));
        card.addView(text(context, "30 FPS pil ve ısınma için en iyisidir.",
                11, 0xFFB9A26A, false), top(context, 2));

        // Performans
        card.addView(text(context, "Performans modu", 13, 0xFFF3E2B3, false), top(context, 12));
        final String[] perfNames = {"Yüksek", "Dengeli", "Hız"};
        LinearLayout perfRow = new LinearLayout(context);
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            TextView chip = text(context, perfNames[i], 14, 0xFFF3E2B3, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(0, Ui.dp(context, 10), 0, Ui.dp(context, 10));
            // Performance mode stages the chip index itself (0–2), unlike shadows, which stage the
            // mapped SHADOW value.
            chip.setOnClickListener(v -> { perf = idx; refresh(); });
            perfChips[i] = chip;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) lp.leftMargin = Ui.dp(context, 8);
            perfRow.addView(chip, lp);
        }
        card.addView(perfRow, top(context, 4));
        card.addView(text(context, "Yüksek: tam kalite. Dengeli: kalabalıkta uzak karakter/isim/gölge hafif seyrek. Hız: daha da fazla, kalabalıkta akıcı. Kalabalıkta takılıyorsan dene.",
                11, 0xFFB9A26A, false), top(context, 2));

        // Shadows
        card.addView(text(context, "Gölge (kapalı = çok daha akıcı)",
                13, 0xFFF3E2B3, false), top(context, 12));
        String[] shadowNames = {"Kapalı", "Düşük", "Yüksek"};
        // Shadow chips are created first and laid out in a second loop, which gives the same
        // equal-weight row with 8 dp gaps as the other rows.
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            TextView chip = text(context, shadowNames[i], 14, 0xFFF3E2B3, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(0, Ui.dp(context, 10), 0, Ui.dp(context, 10));
            chip.setOnClickListener(v -> { shadow = SHADOW[idx]; refresh(); });
            shadowChips[i] = chip;
        }
        LinearLayout shadowRow = new LinearLayout(context);
        for (int i = 0; i < 3; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) lp.leftMargin = Ui.dp(context, 8);
            shadowRow.addView(shadowChips[i], lp);
        }
        card.addView(shadowRow, top(context, 4));

        // Pencere görünümü: Eski (oyunun kendi) ya da Modern. Anında kaydedilir.
        card.addView(text(context, "Pencere görünümü (anında)",
                13, 0xFFF3E2B3, false), top(context, 12));
        LinearLayout modeRow = new LinearLayout(context);
        String[] modeNames = {"Eski (oyunun kendi)", "Modern"};
        TextView[] modeChips = new TextView[2];
        for (int i = 0; i < 2; i++) {
            final boolean modern = i == 1;
            TextView chip = text(context, modeNames[i], 14, 0xFFF3E2B3, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(0, Ui.dp(context, 10), 0, Ui.dp(context, 10));
            // Window style is written straight to prefs instead of being staged for save().
            // Because apply() updates the in-memory prefs at once, the re-read right after it
            // already sees the new value.
            chip.setOnClickListener(v -> {
                prefs.edit().putBoolean("ui_modern", modern).apply();
                for (int k = 0; k < 2; k++)
                    style(modeChips[k], (k == 1) == prefs.getBoolean("ui_modern", true), context);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) lp.leftMargin = Ui.dp(context, 8);
            modeRow.addView(chip, lp);
            modeChips[i] = chip;
        }
        // Initial highlight: an absent "ui_modern" key counts as true, so "Modern" is selected by
        // default.
        for (int i = 0; i < 2; i++)
            style(modeChips[i], (i == 1) == prefs.getBoolean("ui_modern", true), context);
        card.addView(modeRow, top(context, 4));

        // Ses — anında uygulanır
        addSlider(context, card, "Müzik", "vol_music", 40, true);
        addSlider(context, card, "Efektler", "vol_sfx", 70, false);

        // Kamera uzaklığı — anında uygulanır
        card.addView(text(context, "Kamera uzaklığı (anında)", 13, 0xFFF3E2B3, false),
                top(context, 12));
        SeekBar camSeek = new SeekBar(context);
        camSeek.setMax(100);
        tint(camSeek);
        camSeek.setProgress(prefs.getInt("cam_far", 0));
        camSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Skipping non-user changes keeps the setProgress call at construction from
                // writing prefs or sending a command.
                if (!fromUser) return;
                prefs.edit().putInt("cam_far", progress).apply();
                // Maps progress 0–100 onto a distance of 2000–4500 in steps of 25; for example,
                // progress 40 sends "3000.0".
                Native.pyExec("import app\napp.SetCameraMaxDistance("
                        + (2000 + progress * 25) + ".0)\n");
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        card.addView(camSeek, top(context, 2));

        // Oyun verisini elle indirme
        dataBtn = button(context, "", false);
        dataBtn.setOnClickListener(v -> {
            if (getContext() instanceof MainActivity)
                ((MainActivity) getContext()).forcePrefetch();
            // An empty Prefetch status is shown as a "download started" message, because the
            // status may not be set yet right after forcePrefetch.
            dataBtn.setText(Prefetch.status().isEmpty()
                    ? "Veri indirme başlatıldı…" : Prefetch.status());
        });
        card.addView(text(context,
                "Oyun verisi (takılmayı bitirir; sıkıştırılmış ~1,9 GB, Wi-Fi önerilir)",
                13, 0xFFF3E2B3, false), top(context, 12));
        card.addView(dataBtn, new LinearLayout.LayoutParams(-1, Ui.dp(context, 42)));

        // Teşhis modu — her dokunuşta açılır / kapanır.
        diagBtn = button(context, "", false);
        diagBtn.setOnClickListener(v -> {
            // Each tap flips the stored flag, which defaults to off, and relabels the button from
            // prefs.
            boolean on = !prefs.getBoolean("diag", false);
            prefs.edit().putBoolean("diag", on).apply();
            refreshDiag();
        });
        card.addView(text(context, "Teşhis bilgisi (kare süresi, çizim, ağ bekleme)",
                13, 0xFFF3E2B3, false), top(context, 12));
        card.addView(diagBtn, new LinearLayout.LayoutParams(-1, Ui.dp(context, 42)));

        // Günlüğü gönder — son günlük (+ cihaz özeti) paylaşım menüsüyle gönderilir.
        TextView logBtn = button(context, "Günlüğü gönder (sorun bildirmek için)", false);
        logBtn.setOnClickListener(v -> shareLog());
        card.addView(text(context, "Sorun olursa: oyunun günlüğünü WhatsApp/Telegram ile gönder",
                13, 0xFFF3E2B3, false), top(context, 12));
        card.addView(logBtn, new LinearLayout.LayoutParams(-1, Ui.dp(context, 42)));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = button(context, "Kapat", false);
        TextView save = button(context, "Kaydet ve yeniden başlat", true);
        cancel.setOnClickListener(v -> hide());
        save.setOnClickListener(v -> save());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                0, Ui.dp(context, 44), 1f);
        cp.rightMargin = Ui.dp(context, 8);
        buttons.addView(cancel, cp);
        buttons.addView(save, new LinearLayout.LayoutParams(
                0, Ui.dp(context, 44), 2f));
        card.addView(buttons, top(context, 16));

        // Wrapping the card in a ScrollView keeps the lower sections and the save button reachable
        // on short screens.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(card);
        // The card is 460 dp wide at most and otherwise leaves 60 dp of the screen width free,
        // which keeps a margin on narrow phones.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.min(Ui.dp(context, 460), context.getResources()
                        .getDisplayMetrics().widthPixels - Ui.dp(context, 60)),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(scroll, lp);
    }

    private TextView diagBtn;
    private TextView dataBtn;

    /**
     * Reads the flag from prefs rather than a field, so the label always reflects the stored
     * value; an absent key reads as off.
     */
    private void refreshDiag() {
        diagBtn.setText(prefs.getBoolean("diag", false)
                ? "Teşhis bilgisi: AÇIK (kapatmak için dokun)"
                : "Teşhis bilgisi: KAPALI (açmak için dokun)");
    }

    /**
     * Layout params with match-parent width (-1) and wrap-content height, used for every
     * vertically stacked item that needs a top gap.
     */
    private static LinearLayout.LayoutParams top(Context c, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                -1, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, dp);
        return lp;
    }

    /**
     * Every label, chip and button goes through here, so all text shares the Tahoma typeface and a
     * 1 px black drop shadow.
     */
    private TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(Ui.tahoma(c), bold ? Typeface.BOLD : Typeface.NORMAL);
        t.setShadowLayer(1f, 0f, 1f, 0xFF000000);
        return t;
    }

    /**
     * Primary buttons get dark text on the primary background, the same look style() gives an
     * active chip.
     */
    private TextView button(Context c, String s, boolean primary) {
        TextView t = text(c, s, 14, primary ? 0xFF1A0F05 : 0xFFF3E2B3, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.panelButton(c, primary));
        return t;
    }

    /**
     * The number of chips comes from store.length, so names must have at least that many entries.
     * The resolution flag chooses whether a tap stages a render scale or an FPS cap.
     */
    private LinearLayout chipRow(Context ctx, TextView[] store, String[] names, boolean resolution) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < store.length; i++) {
            final int idx = i;
            TextView t = text(ctx, names[i], 14, 0xFFF3E2B3, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10));
            t.setOnClickListener(v -> {
                if (resolution) uiScale = SCALES[idx];
                else fps = FPS[idx];
                refresh();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) lp.leftMargin = Ui.dp(ctx, 8);
            row.addView(t, lp);
            store[i] = t;
        }
        return row;
    }

    /**
     * Loops over exactly three chips per row, so all four chip arrays must be filled before this
     * runs. It is called after every staged chip tap and from show().
     */
    private void refresh() {
        Context c = getContext();
        for (int i = 0; i < 3; i++) {
            // The tolerance allows for float rounding of a stored scale. A saved 0.85 matches the
            // middle chip, while a value such as 0.8 matches none, leaving the row with no
            // highlight.
            style(sizeChips[i], Math.abs(SCALES[i] - uiScale) < 0.02f, c);
            style(fpsChips[i], FPS[i] == fps, c);
            style(shadowChips[i], SHADOW[i] == shadow, c);
            // A stored perf outside 0–2 leaves every performance chip unhighlighted.
            style(perfChips[i], i == perf, c);
        }
    }

    /**
     * Active chips use dark text on the primary button background; inactive chips use light text
     * on the normal background.
     */
    private void style(TextView chip, boolean active, Context c) {
        chip.setTextColor(active ? 0xFF1A0F05 : 0xFFF3E2B3);
        chip.setBackground(Ui.panelButton(c, active));
    }

    /**
     * Gold progress and thumb, with the unfilled track in the same gold at about 40% alpha (0x66).
     */
    private static void tint(SeekBar s) {
        ColorStateList gold = ColorStateList.valueOf(0xFFE3BE6A);
        s.setProgressTintList(gold);
        s.setThumbTintList(gold);
        s.setProgressBackgroundTintList(
                ColorStateList.valueOf(0x66E3BE6A));
    }

    /**
     * Son logcat satırlarını (cihaz özetiyle) toplar ve paylaşım menüsüyle
     * gönderir.
     */
    private void shareLog() {
        // The context is captured on the UI thread so the worker can start the chooser with it
        // later.
        Context c = getContext();
        // Reading logcat blocks until the dump ends, so it runs on a separate thread to keep the
        // UI responsive.
        new Thread(() -> {
            String report;
            Process proc = null;
            try {
                // En son günlüğü al; yalnız ilgili satırları tut ki ileti
                // makul boyutta kalsın.
                proc = Runtime.getRuntime().exec(new String[]{
                        "logcat", "-d", "-v", "time", "-t", "6000"});
                BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                StringBuilder sb = new StringBuilder();
                sb.append("Cihaz: ").append(Build.MANUFACTURER).append(' ')
                  .append(Build.MODEL).append(" | Android ")
                  .append(Build.VERSION.RELEASE).append('\n');
                ArrayDeque<String> keep = new ArrayDeque<>();
                String line;
                while ((line = br.readLine()) != null) {
                    // Locale.ROOT keeps the keyword match independent of the device language;
                    // under a Turkish locale, lowercasing "I" would give a dotless i and miss
                    // matches.
                    String l = line.toLowerCase(Locale.ROOT);
                    if (l.contains("m2w") || l.contains("egl") || l.contains("gles")
                            || l.contains("mali") || l.contains("fatal")
                            || l.contains("bgfx")) {
                        // Çok uzun satırları sınırla — ileti şişmesin.
                        if (line.length() > 220) line = line.substring(0, 220);
                        keep.addLast(line);
                        // Works as a ring buffer of the newest 450 matching lines. At 220
                        // characters each plus a newline, that comes to about 99,450 characters,
                        // which is why the text is trimmed again before sharing.
                        if (keep.size() > 450) keep.removeFirst();
                    }
                }
                for (String k : keep) sb.append(k).append('\n');
                report = sb.toString();
            } catch (Throwable e) {
                report = "günlük okunamadı: " + e;
            } finally {
                // Süreci bitirir ve akışlarını kapatır.
                if (proc != null) proc.destroy();
            }
            final String text = report;
            // startActivity is moved back to the UI thread through the view's post().
            post(() -> {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT,
                        text.length() > 90000 ? text.substring(text.length() - 90000) : text);
                send.putExtra(Intent.EXTRA_SUBJECT, "TuvaMt2 günlük");
                Intent chooser = Intent.createChooser(send, "Günlüğü gönder");
                // NEW_TASK is added because the captured context is not guaranteed to be an
                // Activity.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(chooser);
            });
        }).start();
    }

    /**
     * Ses kaydırıcısı; 0–100 değerini 0.0–1.0 aralığına çevirip anında
     * systemSetting + snd'ye uygular.
     */
    private void addSlider(Context ctx, LinearLayout card, String label, final String key,
                           int defInt, final boolean music) {
        // The stored 0–100 value is what the slider shows; the float is only computed when a
        // command is sent.
        card.addView(text(ctx, label + " (anında)", 13, 0xFFF3E2B3, false), top(ctx, 12));
        SeekBar seek = new SeekBar(ctx);
        seek.setMax(100);
        tint(seek);
        seek.setProgress(prefs.getInt(key, defInt));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (!fromUser) return;
                prefs.edit().putInt(key, progress).apply();
                // Progress 40 becomes 0.4, which is concatenated into the snippet as "0.4". Music
                // and effects call different setter names, SetMusicVolume and SetSoundVolumef.
                float vol = progress / 100f;
                if (music)
                    Native.pyExec("import systemSetting, snd\nsystemSetting.SetMusicVolume("
                            + vol + ")\nsnd.SetMusicVolume(" + vol + ")\n");
                else
                    Native.pyExec("import systemSetting, snd\nsystemSetting.SetSoundVolumef("
                            + vol + ")\nsnd.SetSoundVolumef(" + vol + ")\n");
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        card.addView(seek, top(ctx, 2));
    }

    /**
     * Refreshes both button labels and loads the staged values with defaults of 0.85 scale, 30
     * FPS, shadows 0 and perf 0. It must load them before refresh() so the highlights match prefs.
     */
    void show() {
        refreshDiag();
        dataBtn.setText(Prefetch.status().isEmpty()
                ? "Tüm oyun verisini şimdi indir" : Prefetch.status());
        uiScale = prefs.getFloat("wscale", 0.85f);
        fps = prefs.getInt("fps", 30);
        shadow = prefs.getInt("shadow", 0);
        perf = prefs.getInt("perf", 0);
        refresh();
        setVisibility(VISIBLE);
    }

    /**
     * Only hides the panel. Staged choices are not written, and the next show() reloads them from
     * prefs.
     */
    void hide() {
        setVisibility(GONE);
    }

    /**
     * Writes all four staged values in one edit before restarting. The restart happens only when
     * the hosting context is MainActivity; otherwise the values take effect on a later launch.
     */
    private void save() {
        prefs.edit()
                .putFloat("wscale", uiScale)
                .putInt("fps", fps)
                .putInt("shadow", shadow)
                .putInt("perf", perf)
                .apply();
        hide();
        if (getContext() instanceof MainActivity)
            ((MainActivity) getContext()).restartApp();
    }
}
