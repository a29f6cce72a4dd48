/*
 * Builds the whole login screen as one FrameLayout: a randomly chosen background picture that is
 * mirrored and cropped, a logo, and a form card on the right with account and password fields, a
 * channel status header and a grid of four saved-account slots. On submit, the account can be
 * stored in SharedPreferences, with its password sealed by an AES-GCM key from the Android
 * Keystore, and then the id, password and channel go to the Listener. While the view is attached
 * and visible, a main-thread Runnable fires every 20 seconds and starts a background thread. That
 * thread asks the server's status port over TCP and posts the per-channel states back to redraw
 * the header and the pill. Each layout pass re-fits the art matrix, logo, gear position and card
 * scale to the current size.
 */
package com.zalreza.oyun;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Giriş ekranı: hesap/şifre formu, kanal seçimi ve canlı kanal durumu,
 * kayıtlı hesap slotları.
 */
final class LoginView extends FrameLayout {
    /**
     * Called on every submit with the trimmed id, the password exactly as typed and the zero-based
     * channel index; submit does not reject empty values before calling it.
     */
    interface Listener { void onLogin(String id, String pw, int channel); }

    private final ImageView art;
    private final ImageView logo;
    private final ScrollView card;
    private final EditText idEdit, pwEdit;
    private final Switch remember;
    private final TextView chipCount, msg, channelBtn;
    private final SharedPreferences prefs;
    // Çoklu hesap ızgarası
    private final List<String[]> accounts = new ArrayList<>(); // {id, sealed(pw)}, max 4
    /**
     * -1 means no slot is selected; deleteSelected checks this index against the current list size
     * before using it.
     */
    private int selectedAccount = -1;
    private final LinearLayout slots;
    private TextView gearBtn;
    private View pillView;
    private final View pillDot;
    private final TextView pillText;
    /**
     * Display names per channel; renderChannel fills in four defaults when the list is empty, and
     * the list length bounds channel and the number of probed ports.
     */
    private List<String> channels = new ArrayList<>();
    private final View srvDot;        // seçili kanal durum noktası
    private final TextView srvName;   // "TuvaMt2 · Kanal N"
    private final TextView srvState;  // "Boş / Yoğun / Dolu"
    /**
     * Zero-based selected channel; the saved value is read from prefs only on the first
     * renderChannel, guarded by channelLoaded, and it is clamped to the list size on every render.
     */
    private int channel = 0;
    private boolean channelLoaded = false;
    /**
     * Each probe replaces this array as a whole with one of length max(4, channels.size()), so
     * readers compare the index with its length before use.
     */
    private int[] chState = {-1, -1, -1, -1};   // kanal başına durum (0/1/2/3, -1 bilinmiyor)
    /**
     * Probing is skipped entirely while this is null or empty.
     */
    private String statusHost = null;           // durum probunun bağlandığı host
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 20 seconds for as long as it stays posted, even when the screen is
     * not shown; only removeCallbacks in setVisibility or onDetachedFromWindow ends the chain.
     */
    private final Runnable statusTick = new Runnable() {
        @Override public void run() {
            if (isShown()) probeChannels();   // 20 sn'de bir canlı durum — yalnız login ekranı açıkken
            ui.postDelayed(this, 20000L);
        }
    };
    private Listener listener;
    private Runnable settingsListener;
    /**
     * stateColor maps states 1, 2 and 3 to GREEN, YELLOW and RED; GRAY covers 0 and unknown.
     */
    private static final int RED = 0xFFE5534B, YELLOW = 0xFFF2C84B, GREEN = 0xFF3DDC6B, GRAY = 0xFF8A8A8A;
    private static final int CREAM = 0xFFF3E6C4, GOLD_L = 0xFFF1CF7E, SUB = 0xFFB9A26A;

    private static final String[] ARTS = {
        "art_hd_warrior.webp", "art_hd_assassin.webp", "art_hd_shaman.webp"
    };
    /**
     * Static, so reshuffle's no-repeat rule holds across LoginView instances in the same process;
     * -1 lets any index through on the first pick.
     */
    private static int lastArt = -1;

    /**
     * Children are added in drawing order: art, the two tint layers, logo, card, gear, then pill,
     * so later ones sit on top, and the card is not darkened by the fades. Accounts and channel
     * are loaded last, once the slot row and header views they fill exist.
     */
    LoginView(Context ctx) {
        super(ctx);
        // Holds the remember flag, the saved channel index and the accounts JSON under the keys
        // remember, channel and accounts.
        prefs = ctx.getSharedPreferences("yabgu2n_login", Context.MODE_PRIVATE);
        setBackgroundColor(0xFF0D0907);
        // Being clickable makes this view consume touches on empty areas instead of letting them
        // reach views underneath.
        setClickable(true);

        // Arka plan sanatı; ölçek/konum applyArtMatrix'te ayarlanır.
        art = new ImageView(ctx);
        // CENTER_CROP applies only until applyArtMatrix switches the scale type to MATRIX once a
        // size is known.
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(art, new FrameLayout.LayoutParams(-1, -1));
        // The width is still 0 here, so reshuffle skips the matrix and onLayout applies it later.
        reshuffle();

        // Sağa doğru koyulaşan tint (form sağda durur).
        View fade = new View(ctx);
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0x00000000, 0x14000000, 0x990A0705}));
        addView(fade, new FrameLayout.LayoutParams(-1, -1));
        // Alt kenara doğru koyulaşma
        View vfade = new View(ctx);
        vfade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x00000000, 0x00000000, 0x88000000}));
        addView(vfade, new FrameLayout.LayoutParams(-1, -1));

        // Logo (assets/m2_logo.webp); boyut ve konum onLayout'ta ayarlanır.
        logo = new LogoFxView(ctx);
        // With no bitmap the logo stays empty, and onLayout falls back to a 0.3 height ratio for
        // it.
        Bitmap lb = Ui.asset(ctx, "m2_logo.webp");
        if (lb != null) logo.setImageBitmap(lb);
        addView(logo, new FrameLayout.LayoutParams(Ui.dp(ctx, 250), -2));

        LinearLayout form = new LinearLayout(ctx);
        form.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable fb = new GradientDrawable();
        // Yarı saydam koyu zemin + altın çerçeve.
        fb.setColor(0xEE140D09);
        fb.setCornerRadius(Ui.dp(ctx, 14));
        fb.setStroke(Ui.dp(ctx, 1.5f), 0xFF9B7433);
        form.setBackground(fb);
        form.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 14), Ui.dp(ctx, 18), Ui.dp(ctx, 14));

        form.addView(label(ctx, "Hesabına Giriş", 20, GOLD_L, true));
        View fdiv = new View(ctx); fdiv.setBackgroundColor(Ui.alpha(0xFFD6AA50, 0x5A));
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(-1, Ui.dp(ctx, 1));
        flp.topMargin = Ui.dp(ctx, 8); form.addView(fdiv, flp);

        // ---- Canlı sunucu durumu (üst bilgi) ----
        LinearLayout srv = new LinearLayout(ctx);
        srv.setGravity(Gravity.CENTER_VERTICAL);
        srv.setBackground(Ui.box(0x55000000, Ui.alpha(0xFFD6AA50, 0x46), 1f, 8, ctx));
        srv.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 10), Ui.dp(ctx, 8));
        srvDot = new View(ctx);
        srv.addView(srvDot, new LinearLayout.LayoutParams(Ui.dp(ctx, 10), Ui.dp(ctx, 10)));
        LinearLayout srvInfo = new LinearLayout(ctx); srvInfo.setOrientation(LinearLayout.VERTICAL);
        srvName = label(ctx, "TuvaMt2 · Kanal 1", 14, CREAM, true);
        srvState = label(ctx, "Durum alınıyor…", 11, SUB, false);
        srvInfo.addView(srvName); srvInfo.addView(srvState);
        LinearLayout.LayoutParams sip = new LinearLayout.LayoutParams(0, -2, 1);
        sip.leftMargin = Ui.dp(ctx, 10); srv.addView(srvInfo, sip);
        channelBtn = label(ctx, "Değiştir", 13, GOLD_L, true);
        channelBtn.setBackground(Ui.box(0xFF22180F, Ui.alpha(0xFFD6AA50, 0x96), 1f, 8, ctx));
        channelBtn.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 7), Ui.dp(ctx, 12), Ui.dp(ctx, 7));
        // Opening the menu also starts a fresh status probe.
        channelBtn.setOnClickListener(x -> pickChannel());
        srv.addView(channelBtn);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2); slp.topMargin = Ui.dp(ctx, 10);
        form.addView(srv, slp);

        // ---- Hesap ID ----
        idEdit = field(ctx, false, "Hesap adın");
        form.addView(fieldRow(ctx, IconView.USER, idEdit, null), fieldRowLp(ctx, 10));

        // ---- Şifre + göz aç/kapa ----
        pwEdit = field(ctx, true, "Şifre");
        final IconView eye = new IconView(ctx, IconView.EYE);
        eye.setOff(true);   // şifre gizliyken göz çizgili
        eye.setOnClickListener(x -> {
            // şifre gizli mi (görünür şifre varyasyonu da 0x80 bitini taşır)
            boolean vis = (pwEdit.getInputType() & InputType.TYPE_MASK_VARIATION)
                == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // vis is true while the text is hidden, so a tap switches to VISIBLE_PASSWORD and
            // removes the slash on the eye; otherwise it switches back to PASSWORD and restores
            // the slash.
            pwEdit.setInputType(InputType.TYPE_CLASS_TEXT | (vis
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            // Changing the input type can move the caret, so it is put back at the end to keep
            // typing appending.
            pwEdit.setSelection(pwEdit.length()); eye.setOff(!vis);
        });
        form.addView(fieldRow(ctx, IconView.LOCK, pwEdit, eye), fieldRowLp(ctx, 8));

        // ---- Hesabı kaydet (Switch + sayaç) ----
        LinearLayout rem = new LinearLayout(ctx); rem.setGravity(Gravity.CENTER_VERTICAL);
        // Defaults to on when no preference has been saved yet.
        remember = new Switch(ctx); remember.setChecked(prefs.getBoolean("remember", true));
        rem.addView(remember);
        rem.addView(label(ctx, "  Hesabı kaydet", 13, CREAM, false),
            new LinearLayout.LayoutParams(0, -2, 1));
        chipCount = label(ctx, "", 11, SUB, false);
        rem.addView(chipCount);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2); rlp.topMargin = Ui.dp(ctx, 8);
        form.addView(rem, rlp);

        // ---- Giriş Yap ----
        TextView go = label(ctx, "GİRİŞ YAP", 17, 0xFF2A1A06, true);
        go.setGravity(Gravity.CENTER);
        go.setBackground(Ui.goldButton(ctx));
        go.setLetterSpacing(0.15f);
        go.setOnClickListener(x -> submit());
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, Ui.dp(ctx, 46));
        glp.topMargin = Ui.dp(ctx, 10); form.addView(go, glp);

        // ---- Hata mesajı ----
        msg = label(ctx, "", 12, 0xFFFF9A7A, false);
        msg.setGravity(Gravity.CENTER); form.addView(msg, topLp(ctx, 4));

        // ---- Kayıtlı hesaplar (slot ızgarası) ----
        // Boş slot = kesikli çerçeve + "+ boş", dolu slot = altın çerçeve + hesap adı.
        LinearLayout ah = new LinearLayout(ctx); ah.setGravity(Gravity.CENTER_VERTICAL);
        ah.addView(label(ctx, "Kayıtlı hesaplar · dokun: doldur", 11, SUB, false),
            new LinearLayout.LayoutParams(0, -2, 1));
        TextView delBtn = label(ctx, "Seçileni sil", 11, 0xFFFF8E86, false);
        delBtn.setBackground(Ui.box(0, 0xFF9A4A46, 1f, 8, ctx));
        delBtn.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 5), Ui.dp(ctx, 10), Ui.dp(ctx, 5));
        delBtn.setOnClickListener(x -> deleteSelected());
        ah.addView(delBtn);
        form.addView(ah, topLp(ctx, 8));
        // Its children are thrown away and rebuilt by renderSlots on every change.
        slots = new LinearLayout(ctx); slots.setOrientation(LinearLayout.HORIZONTAL);
        form.addView(slots, topLp(ctx, 6));

        // Kart onLayout'ta ekran yüksekliğine göre ölçeklenir. Pivot = sağ-orta, böylece
        // sağ kenar ve margin korunur.
        card = new ScrollView(ctx); card.setFillViewport(false);
        card.addView(form);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
            Ui.dp(ctx, 330), ctx.getResources().getDisplayMetrics().heightPixels);
        clp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        clp.rightMargin = Ui.dp(ctx, 8);
        // Kaydırma kenarda sekmez (OVER_SCROLL_NEVER).
        card.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Runs after every layout of the card. The pivot goes to the right edge and vertical
        // middle, so scaling keeps the right margin and the vertical centre. Short content is
        // pushed down by half the free space: for a 1000 px viewport and 700 px content the shift
        // is 150 px, and taller content gets 0 and scrolls.
        card.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            v.setPivotX(r - l);
            int vh = b - t;
            v.setPivotY(vh / 2f);
            // İçerik kısaysa dikeyde ortala.
            View ic = ((ViewGroup) v).getChildAt(0);
            if (ic != null)
                ic.setTranslationY(Math.max(0, (vh - ic.getHeight()) / 2f));
        });
        addView(card, clp);

        // ---- Üst sağ cog / ayarlar ----
        TextView gear = label(ctx, "⚙", 20, GOLD_L, false);
        gear.setGravity(Gravity.CENTER);
        gear.setBackground(Ui.box(0xCC140D09, Ui.alpha(0xFFD6AA50, 0xAA), 1.2f, 22, ctx));
        // The gear does nothing until setSettingsListener has supplied a Runnable.
        gear.setOnClickListener(x -> {
            if (settingsListener != null) settingsListener.run();
        });
        FrameLayout.LayoutParams gearLp = new FrameLayout.LayoutParams(Ui.dp(ctx, 44), Ui.dp(ctx, 44));
        gearLp.gravity = Gravity.END | Gravity.TOP;
        gearLp.rightMargin = Ui.dp(ctx, 8); gearLp.topMargin = Ui.dp(ctx, 6);
        // Pill'in dikey ortasına hizalama onLayout'ta yapılıyor (boyut sonradan belli).
        gear.setTag("gear"); gear.setLayoutParams(gearLp); gearBtn = gear;
        addView(gear, gearLp);

        // ---- Sol alt durum etiketi ----
        LinearLayout pill = new LinearLayout(ctx); pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setBackground(Ui.box(0xCC140D09, Ui.alpha(0xFFD6AA50, 0x5A), 1f, 18, ctx));
        pill.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 7), Ui.dp(ctx, 16), Ui.dp(ctx, 7));
        pillDot = new View(ctx);
        pill.addView(pillDot, new LinearLayout.LayoutParams(Ui.dp(ctx, 9), Ui.dp(ctx, 9)));
        pillText = label(ctx, "  TuvaMt2 · CH1", 12, CREAM, false);
        pill.addView(pillText);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(-2, -2);
        plp.gravity = Gravity.START | Gravity.BOTTOM;
        plp.leftMargin = Ui.dp(ctx, 36); plp.bottomMargin = Ui.dp(ctx, 14);
        pillView = pill;
        addView(pill, plp);

        // Enter şifreden girişe yollar; her harf-silme klavye tıkırtısı (uygulama sesi).
        pwEdit.setOnEditorActionListener((v, a, e) -> { submit(); return true; });
        // One watcher serves both fields. beforeTextChanged records the old length and
        // afterTextChanged compares it: a longer text plays type.wav, a shorter one plays
        // backspace.wav, and a same-length replacement plays nothing. setText from a slot tap
        // counts as an edit too when the screen is shown.
        TextWatcher typeSnd = new TextWatcher() {
            int prevLen;
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {
                prevLen = s.length();
            }
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                if (!isShown()) return;               // yalnız login ekranı görünürken
                if (s.length() > prevLen)
                    Native.pyExec("import snd\nsnd.PlaySound('sound/ui/type.wav')\n");
                else if (s.length() < prevLen)
                    Native.pyExec("import snd\nsnd.PlaySound('sound/ui/backspace.wav')\n");
            }
        };
        idEdit.addTextChangedListener(typeSnd);
        pwEdit.addTextChangedListener(typeSnd);

        // Order matters: accounts must be loaded before renderSlots draws them, and the first
        // renderChannel then reads the saved channel.
        loadAccounts(); renderSlots();
        renderChannel();
    }

    // Sanat matrisi, logo konumu, dişli hizası ve kart ölçeği boyuta göre ayarlanır.
    @Override protected void onLayout(boolean ch, int l, int t, int r, int b) {
        // super.onLayout runs first so the children have positions; the gear override and the card
        // measurements below read them.
        super.onLayout(ch, l, t, r, b);
        int w = r - l, h = b - t;
        applyArtMatrix(w, h);
        // Logo üstte: genişlik ekranın %25'i, yatay merkez %48.5, üstten %7.
        int lw = Math.round(w * 0.25f);
        Drawable ld = logo.getDrawable();
        int lh = Math.round(lw * (ld != null
            ? ld.getIntrinsicHeight() / (float) Math.max(1, ld.getIntrinsicWidth()) : 0.3f));
        // Example with a 2000×1000 view: lw = 500, centre x = 970, left margin 720, top margin 70.
        int lcx = Math.round(w * 0.485f);
        int lx = lcx - lw / 2;
        int ly = Math.round(h * 0.07f);
        LayoutParams llp = (LayoutParams) logo.getLayoutParams();
        // Params change only when they differ, and they are applied with post instead of inside
        // this layout pass. Without the comparison, every posted update would trigger a new layout
        // and another post without end.
        if (llp.width != lw || llp.leftMargin != lx || llp.topMargin != ly
                || llp.gravity != (Gravity.START | Gravity.TOP)) {
            llp.width = lw; llp.height = LayoutParams.WRAP_CONTENT;
            llp.leftMargin = lx; llp.topMargin = ly; llp.gravity = Gravity.START | Gravity.TOP;
            post(() -> logo.setLayoutParams(llp));
        }
        // Ayar dişlisi pill'in dikey ortasına hizalı + sağında.
        if (gearBtn != null && pillView != null && pillView.getWidth() > 0) {
            int gs = Ui.dp(getContext(), 44);
            int gl = pillView.getRight() + Ui.dp(getContext(), 10);
            int gt = (pillView.getTop() + pillView.getBottom()) / 2;
            gearBtn.layout(gl, gt - gs / 2, gl + gs, gt + gs / 2);
        }
        View in = card.getChildAt(0);
        if (in == null) return;
        int ih = in.getHeight();
        if (ih <= 0) return;
        // İçerik ekran yüksekliğine sığacak şekilde ölçeklenir (0.55–0.82 arası).
        float s = Math.max(0.55f, Math.min(0.82f, h * 0.97f / ih));
        // The 0.005 tolerance stops tiny float differences from resetting the scale on every pass.
        if (Math.abs(card.getScaleX() - s) > 0.005f) { card.setScaleX(s); card.setScaleY(s); }
        FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams) card.getLayoutParams();
        // The card is made h/s tall so that, once scaled around its middle, it appears exactly
        // screen-high: h = 800 and s = 0.776 give 1031 px, which draws as about 800.
        int hh = Math.round(h / s);
        if (clp.height != hh) {
            clp.height = hh;
            post(() -> card.setLayoutParams(clp));
        }
    }

    // Sanat ekranı kaplar (+%4 yakınlaştırma) ve sağ kenara hizalanır; dikeyde taşarsa
    // hafifçe yukarı kaydırılır, kısaysa ortalanır.
    private void applyArtMatrix(int w, int h) {
        // Returns early before the first layout or when no drawable is set; both reshuffle and
        // onLayout call it.
        Drawable d = art.getDrawable();
        if (d == null || w <= 0 || h <= 0) return;
        float iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
        // Cover scale plus 4%: a 1600×900 image in a 2000×1000 view gets max(1.25, 1.11) × 1.04 =
        // 1.3.
        float s = Math.max(w / iw, h / ih) * 1.04f;
        Matrix m = new Matrix();
        m.postScale(s, s);
        float dh = ih * s;
        // With that example the scaled height is 1170 > 1000, so dy = −170 × 0.02 = −3.4 and
        // almost all overflow is cut at the bottom; a shorter image would be centred instead.
        float dy = dh > h
            ? -(dh - h) * 0.02f
            : (h - dh) / 2f;
        // Shifting by w − iw·s (here 2000 − 2080 = −80) puts the image's right edge on the view's
        // right edge, so horizontal overflow is cut on the left.
        m.postTranslate(w - iw * s, dy);
        // ImageView uses the image matrix only with the MATRIX scale type.
        art.setScaleType(ImageView.ScaleType.MATRIX);
        art.setImageMatrix(m);
    }

    // Havuzdan rastgele arka plan; bir öncekiyle aynısı seçilmez.
    void reshuffle() {
        int n = ARTS.length; Random rnd = new Random(); int idx;
        // The loop always ends: with one asset n > 1 is false, and with three each retry differs
        // from the last pick with probability 2/3.
        do { idx = rnd.nextInt(n); } while (idx == lastArt && n > 1);
        lastArt = idx;
        Bitmap b = Ui.asset(getContext(), ARTS[idx]);
        // If loading fails, lastArt is already updated and the previous picture stays on screen.
        if (b == null) return;
        // Yatay çevir, üst ve alttan kırp.
        Matrix sm = new Matrix(); sm.preScale(-1f, 1f);
        // Example: a 1200 px tall bitmap gives start = 90, keeping 1020 rows; the −1 x-scale
        // mirrors the picture horizontally in the same createBitmap call that crops it.
        int start = Math.round(b.getHeight() * 0.075f);   // üst+alt ~%15 kırpılır
        Bitmap f = Bitmap.createBitmap(b, 0, start,
            b.getWidth(), b.getHeight() - start * 2, sm, true);
        art.setImageBitmap(f);
        if (getWidth() > 0) applyArtMatrix(getWidth(), getHeight()); // drawable değişti → re-cover
    }

    // Pencereden ayrılınca durum yoklaması durur, yeniden eklenince görünürse sürer.
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a single tick chain if a tick is already queued at attach time.
        ui.removeCallbacks(statusTick);
        if (getVisibility() == View.VISIBLE) ui.post(statusTick);
    }
    @Override protected void onDetachedFromWindow() {
        ui.removeCallbacks(statusTick);
        super.onDetachedFromWindow();
    }

    @Override public void setVisibility(int v) {
        // Görünür olunca yeni arka plan seçilir ve durum yoklaması başlar.
        boolean shown = v == View.VISIBLE && getVisibility() != View.VISIBLE;
        if (shown) reshuffle();
        super.setVisibility(v);
        if (shown) {
            ui.removeCallbacks(statusTick);
            ui.post(statusTick);
        } else if (v != View.VISIBLE) {
            ui.removeCallbacks(statusTick);   // gizliyken durum sorusu yok
        }
    }


    void setSettingsListener(Runnable l) { this.settingsListener = l; }
    void setListener(Listener l) { this.listener = l; }
    void setMessage(String s) { msg.setText(s == null ? "" : s); }
    void setServerHost(String host) { this.statusHost = host; }
    /**
     * Keeps the given list itself; an out-of-range channel falls back to 0 rather than being
     * clamped.
     */
    void setChannels(List<String> chs) {
        this.channels = chs;
        if (channel >= chs.size()) channel = 0;
        renderChannel();
    }

    // ---- Oyun sunucusu canlı durum protokolü ----
    private static final int C_STATUS_PORT_BASE = 30003; // +4*kanal → 30003, 30007, ...
    private static final int C_STATUS_PORT_STEP = 4;
    private static final int C_STATUS_PROTO = 0xCE;
    private static final int S_STATUS_PROTO = 0xD2;
    /**
     * Any value other than 0–3, including -1, shows the loading text.
     */
    private static String stateText(int s) {
        return s == 1 ? "Boş" : s == 2 ? "Yoğun" : s == 3 ? "Dolu"
             : s == 0 ? "Kapalı" : "Durum alınıyor…";
    }

    // Toplu durum probu: ilk kanal portuna bağlanıp tek bayt istek yollar; yanıttaki
    // tablodan (port, durum) çiftleri okunup kanallara eşlenir.
    private void probeChannels() {
        if (statusHost == null || statusHost.isEmpty()) return;
        // The host is read before the thread starts, so a later setServerHost does not change this
        // probe's target.
        final String host = statusHost;
        new Thread(() -> {
            // At least four ports are probed even with fewer channels, matching chState's starting
            // length of four.
            int cnt = Math.max(4, channels.size());
            int[] ports = new int[cnt];
            for (int i = 0; i < cnt; i++) ports[i] = C_STATUS_PORT_BASE + i * C_STATUS_PORT_STEP;
            int[] st = probe(host, ports);
            // The result is applied on the main thread; if probes overlap, whichever finishes last
            // wins.
            ui.post(() -> { chState = st; renderChannel(); });
        }, "chprobe").start();
    }
    /**
     * Returns one state per entry of ports, in the same order. Only ports[0] is contacted; the
     * others are only matched against ports listed in the reply.
     */
    static int[] probe(String host, int[] ports) {
        int[] st = new int[ports.length];
        Arrays.fill(st, -1);
        try (Socket s = new Socket()) {
            // Connecting may take up to 3 s, each read up to 3 s, and the whole read phase is
            // limited to about 4 s.
            s.connect(new InetSocketAddress(host, ports[0]), 3000);
            s.setSoTimeout(3000);
            OutputStream out = s.getOutputStream();
            out.write(C_STATUS_PROTO);
            out.flush();
            InputStream in = s.getInputStream();
            byte[] b = new byte[1024];
            int n = 0;
            long end = System.currentTimeMillis() + 4000;
            // Keeps reading until the deadline, a full 1024-byte buffer, end of stream or a read
            // timeout; after each chunk the whole buffer is scanned again from the start.
            while (System.currentTimeMillis() < end && n < b.length) {
                int r;
                try { r = in.read(b, n, b.length - n); } catch (SocketTimeoutException e) { break; }
                if (r < 0) break;
                n += r;
                // Table layout: marker byte, 4-byte little-endian count, then count records of 3
                // bytes each (2-byte little-endian port, 1 state byte). With count 2, the bytes i
                // to i + 10 must be present.
                for (int i = 0; i + 5 <= n; i++) {
                    if ((b[i] & 0xff) != S_STATUS_PROTO) continue;
                    int count = (b[i+1]&0xff) | ((b[i+2]&0xff)<<8)
                              | ((b[i+3]&0xff)<<16) | ((b[i+4]&0xff)<<24);
                    // A count outside 1..64 or an incomplete table skips this marker; the scan and
                    // reading continue, so a table cut short waits for more bytes.
                    if (count < 1 || count > 64 || i + 5 + count*3 > n) continue;
                    // Reset to 0 so channels missing from the table show as closed rather than
                    // unknown.
                    Arrays.fill(st, 0);
                    for (int k = 0; k < count; k++) {
                        int off = i + 5 + k*3;
                        int port = (b[off]&0xff) | ((b[off+1]&0xff)<<8);
                        int sl = b[off+2] & 0xff;
                        for (int c = 0; c < ports.length; c++)
                            if (ports[c] == port) st[c] = sl;
                    }
                    // The first complete table found wins.
                    return st;
                }
            }
        } catch (Exception ignored) { Arrays.fill(st, 0); } // bağlantı yok → tüm kanallar kapalı
        return st;
    }
    private void renderChannel() {
        // Four default names are added when nothing else has been set.
        if (channels.isEmpty()) { channels.add("CH1"); channels.add("CH2"); channels.add("CH3"); channels.add("CH4"); }
        if (!channelLoaded) { channelLoaded = true; channel = prefs.getInt("channel", 0); }
        channel = Math.max(0, Math.min(channel, channels.size() - 1));
        String name = channels.get(channel);
        int st = channel < chState.length ? chState[channel] : -1;
        srvName.setText("TuvaMt2 · Kanal " + (channel + 1));
        srvState.setText(stateText(st));
        // An unknown state keeps the header text in SUB colour, while the dots fall back to GRAY.
        srvState.setTextColor(st < 0 ? SUB : stateColor(st));
        dot(srvDot, stateColor(st));
        dot(pillDot, stateColor(st));
        // The pill uses the channel's name from the list, while the header uses the index as
        // "Kanal n".
        pillText.setText("  TuvaMt2 · " + name + (st >= 0 ? " · " + stateText(st) : ""));
    }
    /**
     * Fill and stroke share one colour, giving a solid rounded dot.
     */
    private void dot(View v, int color) { v.setBackground(Ui.box(color, color, 0f, 8, getContext())); }

    private void pickChannel() {
        if (channels.isEmpty()) return;
        // The rows below use chState as it is now; the probe result arrives later and refreshes
        // only the header and the pill.
        probeChannels(); // menü açılırken canlı kanal durumlarını güncelle
        // Kanal listesi düğmenin altında açılır.
        final Context ctx = getContext();
        LinearLayout menu = new LinearLayout(ctx); menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackground(Ui.box(0xFF1A120B, 0xFFD6AA50, 2f, 8, ctx));
        menu.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4));
        // A focusable popup at least 190 dp wide, or as wide as the button; outside touches
        // dismiss it.
        final PopupWindow pw = new PopupWindow(menu,
            Math.max(channelBtn.getWidth(), Ui.dp(ctx, 190)), -2, true);
        pw.setOutsideTouchable(true); pw.setElevation(Ui.dp(ctx, 8));
        for (int i = 0; i < channels.size(); i++) {
            final int idx = i;
            int st = i < chState.length ? chState[i] : -1;
            LinearLayout row = new LinearLayout(ctx); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 11), Ui.dp(ctx, 12), Ui.dp(ctx, 11));
            if (i == channel) row.setBackground(Ui.box(0x33D6AA50, 0xFFF0D58A, 1f, 6, ctx));
            View d = new View(ctx); dot(d, stateColor(st));
            row.addView(d, new LinearLayout.LayoutParams(Ui.dp(ctx, 10), Ui.dp(ctx, 10)));
            row.addView(label(ctx, "  Kanal " + (i + 1), 15, GOLD_L, true),
                new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(label(ctx, stateText(st), 12, st < 0 ? SUB : stateColor(st), true));
            row.setOnClickListener(x -> {
                // The choice is saved at once, so the next screen load restores it through
                // renderChannel's first read.
                channel = idx; prefs.edit().putInt("channel", channel).apply();
                renderChannel(); pw.dismiss();
            });
            menu.addView(row);
        }
        pw.showAsDropDown(channelBtn, 0, Ui.dp(ctx, 4));
    }


    private void submit() {
        // The id is trimmed but the password is not, so leading or trailing spaces stay part of
        // the password.
        String id = idEdit.getText().toString().trim();
        String pw = pwEdit.getText().toString();
        // Stores the account only when the switch is on and both fields are filled; the login
        // callback below fires in every case.
        if (remember.isChecked() && !id.isEmpty() && !pw.isEmpty()) {
            // Listeye ekle (aynı ID varsa yerinde güncelle, yoksa başa ekle; max 4 → en eski düşer)
            // Şifre cihazın anahtar deposundaki AES anahtarıyla şifrelenir; olmazsa saklanmaz.
            String pwStore;
            // If sealing throws, the entry is still stored with an empty password string.
            try { pwStore = seal(pw); } catch (Exception e) { pwStore = ""; }
            int exist = -1;
            // Matching is exact and case-sensitive; if ids repeat, the last match is the one
            // replaced.
            for (int i = 0; i < accounts.size(); i++)
                if (accounts.get(i)[0].equals(id)) exist = i;
            // An existing id keeps its position. A new id goes to the front, and at four entries
            // the last one is dropped first: [a,b,c,d] plus e gives [e,a,b,c].
            if (exist >= 0) accounts.set(exist, new String[]{id, pwStore});
            else {
                if (accounts.size() >= 4) accounts.remove(accounts.size() - 1);
                accounts.add(0, new String[]{id, pwStore});
            }
            saveAccounts(); renderSlots();
        }
        // The remember flag is saved on every submit, whatever happens above.
        prefs.edit().putBoolean("remember", remember.isChecked()).apply();
        if (listener != null) listener.onLogin(id, pw, channel);
    }

    /**
     * Reads at most four entries; a missing key parses as an empty array, and a broken entry stops
     * reading while the entries before it stay loaded.
     */
    private void loadAccounts() {
        accounts.clear();
        try {
            JSONArray arr = new JSONArray(prefs.getString("accounts", "[]"));
            for (int i = 0; i < arr.length() && i < 4; i++) {
                JSONObject o = arr.getJSONObject(i);
                accounts.add(new String[]{o.getString("id"), o.getString("p")});
            }
        } catch (Exception ignore) {}
    }
    /**
     * If writing fails, the JSON stored earlier stays in prefs.
     */
    private void saveAccounts() {
        try {
            JSONArray arr = new JSONArray();
            for (String[] a : accounts)
                arr.put(new JSONObject().put("id", a[0]).put("p", a[1]));
            prefs.edit().putString("accounts", arr.toString()).apply();
        } catch (Exception ignore) {}
    }
    // Kayıtlı şifre: Android Keystore'daki AES anahtarıyla GCM, base64(iv + şifreli metin).
    private static SecretKey pwKey() throws Exception {
        // Get-or-create: the first call generates an AES key under the alias, limited to GCM
        // without padding, and later calls load the same key. Both seal and open fetch it on every
        // call.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias("yabgu2n_pw")) return (SecretKey) ks.getKey("yabgu2n_pw", null);
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder("yabgu2n_pw",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
        return kg.generateKey();
    }
    private static String seal(String pw) throws Exception {
        // The cipher picks a fresh IV at init; getIV reads it back after init.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, pwKey());
        byte[] iv = c.getIV(), ct = c.doFinal(pw.getBytes(StandardCharsets.UTF_8));
        // Output is the IV followed by the ciphertext with its tag. A 5-byte password gives 12 + 5
        // + 16 = 33 bytes, which is 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, iv.length + ct.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
    private static String open(String stored) throws Exception {
        // Expects a 12-byte IV first and a 128-bit tag at the end; bad Base64, a short input or a
        // failed tag check throws, and the slot tap catches that.
        byte[] b = Base64.decode(stored, Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, pwKey(), new GCMParameterSpec(128, b, 0, 12));
        return new String(c.doFinal(b, 12, b.length - 12), StandardCharsets.UTF_8);
    }
    private void deleteSelected() {
        if (selectedAccount < 0 || selectedAccount >= accounts.size()) return;
        String[] sel = accounts.get(selectedAccount);
        // Asks for confirmation first; removal goes by the captured array reference, so the entry
        // shown in the dialog is the one removed even if indices change meanwhile.
        new AlertDialog.Builder(getContext())
            .setMessage(sel[0] + " kayıtlı hesaplardan silinsin mi?")
            .setPositiveButton("Sil", (d, w) -> { accounts.remove(sel); selectedAccount = -1;
                saveAccounts(); renderSlots(); })
            .setNegativeButton("Vazgeç", null).show();
    }
    private void renderSlots() {
        final Context ctx = getContext();
        slots.removeAllViews();
        // Always draws four slots, with filled ones first in list order.
        for (int i = 0; i < 4; i++) {
            final boolean filled = i < accounts.size();
            LinearLayout slot = new LinearLayout(ctx);
            slot.setOrientation(LinearLayout.VERTICAL);
            slot.setGravity(Gravity.CENTER);
            GradientDrawable sb = new GradientDrawable();
            sb.setCornerRadius(Ui.dp(ctx, 8));
            if (filled) {   // dolu: koyu dolgu + altın çerçeve (seçiliyse kalın)
                boolean sel = i == selectedAccount;
                sb.setColor(sel ? 0xFF3A2A12 : 0xFF2A1D12);
                sb.setStroke(Ui.dp(ctx, sel ? 1.8f : 1f),
                    sel ? GOLD_L : Ui.alpha(0xFFD6AA50, 0x96));
            } else {        // boş: yarı saydam dolgu, kesikli çerçeve
                sb.setColor(0x33000000);
                // Dashed stroke: 4 dp dashes with 3 dp gaps.
                sb.setStroke(Ui.dp(ctx, 1), 0xFF5A4A32, Ui.dp(ctx, 4), Ui.dp(ctx, 3));
            }
            slot.setBackground(sb);
            slot.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 7), Ui.dp(ctx, 4), Ui.dp(ctx, 7));
            if (filled) {
                String[] acc = accounts.get(i);
                slot.addView(new IconView(ctx, IconView.USER),
                    new LinearLayout.LayoutParams(Ui.dp(ctx, 16), Ui.dp(ctx, 16)));
                TextView name = label(ctx, acc[0], 10, CREAM, true);
                name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
                name.setGravity(Gravity.CENTER);
                slot.addView(name, new LinearLayout.LayoutParams(-1, -2));
                final int idx = i;
                // A tap selects the slot, fills the id, and tries the sealed password first, then
                // plain Base64. If both fail the password field keeps its current text, and
                // renderSlots then redraws the highlight.
                slot.setOnClickListener(x -> {
                    selectedAccount = idx;
                    idEdit.setText(acc[0]);
                    try {
                        pwEdit.setText(open(acc[1]));
                    } catch (Exception notSealed) {
                        // eski kayıtlar şifreyi yalnız Base64 ile tutar
                        try {
                            pwEdit.setText(new String(Base64.decode(acc[1], Base64.NO_WRAP)));
                        } catch (Exception ignore) { }
                    }
                    renderSlots();
                });
            } else {
                TextView plus = label(ctx, "+", 15, 0xFF8A7650, true);
                TextView em = label(ctx, "boş", 10, 0xFF8A7650, false);
                plus.setGravity(Gravity.CENTER); em.setGravity(Gravity.CENTER);
                slot.addView(plus, new LinearLayout.LayoutParams(-1, -2));
                slot.addView(em, new LinearLayout.LayoutParams(-1, -2));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(ctx, 54), 1);
            // The last slot has no right margin, so with equal weights the four slots share the
            // row evenly.
            lp.rightMargin = i < 3 ? Ui.dp(ctx, 6) : 0;
            slots.addView(slot, lp);
        }
        chipCount.setText("Kayıtlı: " + accounts.size() + " / 4");
    }

    // ---------- küçük builder'lar ----------
    private static TextView label(Context c, String t, float sp, int color, boolean bold) {
        // setTextSize(float) takes its value in sp units.
        TextView v = new TextView(c); v.setText(t); v.setTextSize(sp); v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }
    private static LinearLayout.LayoutParams topLp(Context c, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(c, dp); return lp;
    }
    private static LinearLayout.LayoutParams fieldRowLp(Context c, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(c, 44));
        lp.topMargin = Ui.dp(c, dp); return lp;
    }
    /**
     * Row layout: an 18 dp icon, the edit field taking the rest of the width through weight 1, and
     * an optional 26 dp extra view such as the eye.
     */
    private static LinearLayout fieldRow(Context c, int iconType, EditText edit, View extra) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Ui.box(0xFF0A0605, Ui.alpha(0xFFD6AA50, 0x6E), 1f, 8, c));
        row.setPadding(Ui.dp(c, 12), 0, Ui.dp(c, 10), 0);
        row.addView(new IconView(c, iconType),
            new LinearLayout.LayoutParams(Ui.dp(c, 18), Ui.dp(c, 18)));
        LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(0, -1, 1);
        eLp.leftMargin = Ui.dp(c, 8); row.addView(edit, eLp);
        if (extra != null)
            row.addView(extra, new LinearLayout.LayoutParams(Ui.dp(c, 26), Ui.dp(c, 26)));
        return row;
    }
    private static EditText field(Context c, boolean password, String hint) {
        EditText e = new EditText(c);
        e.setTextColor(0xFFFFFFFF);
        e.setHintTextColor(0xFF7A6A4A);
        e.setHint(hint);
        e.setTextSize(16);
        e.setSingleLine(true);
        e.setBackground(null);
        e.setPadding(0, 0, 0, 0);
        // Şifre gizli; hesap adı görünür ve önerisiz
        e.setInputType(InputType.TYPE_CLASS_TEXT | (password
            ? InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        // GO on the password field fires the editor action that submits; NEXT on the id field
        // moves focus forward.
        e.setImeOptions(password ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_NEXT);
        return e;
    }
    private static int stateColor(int s) { return s == 1 ? GREEN : s == 2 ? YELLOW : s == 3 ? RED : GRAY; }
    /** Form ikonu — harici asset yerine çizimli. */
    static final class IconView extends View {
        static final int USER = 0, LOCK = 1, EYE = 2;
        private final int type; private boolean off = false;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        IconView(Context c, int type) {
            super(c); this.type = type;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setColor(0xFFD9BF7A);
        }
        void setOff(boolean v) { off = v; invalidate(); }
        @Override protected void onDraw(Canvas cv) {
            // Draws inside a centred square of side s; the stroke is 9% of s but at least 1.6 px,
            // so an 18 px square gets 1.62 px.
            float w = getWidth(), h = getHeight(), s = Math.min(w, h);
            p.setStrokeWidth(Math.max(1.6f, s * 0.09f));
            cv.save(); cv.translate((w - s) / 2f, (h - s) / 2f);
            if (type == USER) {
                cv.drawCircle(s * 0.5f, s * 0.32f, s * 0.19f, p); // kafa
                RectF a = new RectF(
                    s * 0.16f, s * 0.58f, s * 0.84f, s * 1.30f);
                // The oval reaches 1.30·s, below the view, and only its upper span from 200° to
                // 340° is drawn, forming the shoulders.
                cv.drawArc(a, 200, 140, false, p); // omuz yayı
            } else if (type == LOCK) {
                RectF body = new RectF(
                    s * 0.2f, s * 0.46f, s * 0.8f, s * 0.9f);
                cv.drawRoundRect(body, s * 0.1f, s * 0.1f, p);
                RectF sh = new RectF(
                    s * 0.31f, s * 0.1f, s * 0.69f, s * 0.62f);
                // Upper half of an oval whose middle is at 0.36·s; the two lines drop from there
                // to the body top at 0.46·s.
                cv.drawArc(sh, 180, 180, false, p); // kilit kancası
                cv.drawLine(s * 0.31f, s * 0.36f, s * 0.31f, s * 0.46f, p);
                cv.drawLine(s * 0.69f, s * 0.36f, s * 0.69f, s * 0.46f, p);
            } else { // EYE
                Path eye = new Path();
                eye.moveTo(s * 0.04f, s * 0.5f);
                // Two quadratic curves form the almond outline; in the off state a slash runs from
                // lower left to upper right.
                eye.quadTo(s * 0.5f, s * 0.08f, s * 0.96f, s * 0.5f);
                eye.quadTo(s * 0.5f, s * 0.92f, s * 0.04f, s * 0.5f);
                cv.drawPath(eye, p);
                cv.drawCircle(s * 0.5f, s * 0.5f, s * 0.14f, p);
                if (off)
                    cv.drawLine(s * 0.14f, s * 0.88f, s * 0.86f, s * 0.12f, p);
            }
            cv.restore();
        }
    }
}
