package com.zalreza.oyun;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Modern-mode skill panel: the learned skills, gathered by a Python snippet that writes
 * "M2WSKILLS" lines (fed back through onData); tapping one uses it.
 */
final class SkillPanelView extends FrameLayout {
    private final LinearLayout list;
    private final TextView empty;
    /** As in SlotPickerView: entries is replaced by the rows built so far only when E| arrives. */
    private final List<String[]> building = new ArrayList<>(), entries = new ArrayList<>();

    SkillPanelView(Context c) {
        super(c);
        LinearLayout card = board(this, "Beceriler", 330);
        ScrollView sc = new ScrollView(c);
        FrameLayout wrap = new FrameLayout(c);
        list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(c, 10), Ui.dp(c, 6), Ui.dp(c, 10), Ui.dp(c, 10));
        wrap.addView(list, new FrameLayout.LayoutParams(-1, -2));
        empty = SlotPickerView.txt(c, "", 13, 0xFFB9A26A);
        empty.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(-1, -2);
        ep.topMargin = Ui.dp(c, 30);
        wrap.addView(empty, ep);
        sc.addView(wrap);
        card.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Makes p a panel as SlotPickerView is one: GONE, on a dim backdrop that hides it on tap, with
     * a board card of the given width that keeps its own taps. Returns the card, whose first
     * child is the header: the title (none when null) and a close ✕.
     */
    static LinearLayout board(FrameLayout p, String title, int widthDp) {
        Context c = p.getContext();
        p.setVisibility(GONE);
        p.setClickable(true);
        p.setBackgroundColor(0x44000000);
        p.setOnClickListener(v -> p.setVisibility(GONE));
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.panelBoard(c));
        card.setClickable(true);
        LayoutParams cp = new LayoutParams(Ui.dp(c, widthDp), LayoutParams.MATCH_PARENT);
        cp.gravity = Gravity.CENTER;
        cp.topMargin = Ui.dp(c, 8);
        cp.bottomMargin = Ui.dp(c, 8);
        p.addView(card, cp);
        LinearLayout head = new LinearLayout(c);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackground(Ui.box(0xFF1C130A, 0xFFB58A3A, 1.5f, 0, c));
        head.setPadding(Ui.dp(c, 12), Ui.dp(c, 6), Ui.dp(c, 8), Ui.dp(c, 6));
        if (title != null)
            head.addView(SlotPickerView.txt(c, title, 15, 0xFFF3E2B3), new LinearLayout.LayoutParams(0, -2, 1));
        TextView x = SlotPickerView.txt(c, "✕", 17, 0xFFF3E2B3);
        x.setGravity(Gravity.CENTER);
        x.setOnClickListener(v -> p.setVisibility(GONE));
        head.addView(x, new LinearLayout.LayoutParams(Ui.dp(c, 40), Ui.dp(c, 32)));
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    void hide() {
        setVisibility(GONE);
    }

    void show() {
        setVisibility(VISIBLE);
        request();
    }

    private void request() {
        building.clear();
        empty.setText("Yükleniyor…");
        list.removeAllViews();
        // One B| line, then R| slot,index,level,grade,name,icon per learned skill, then E|, also
        // on the exception path. The scan and blanking are those of SlotPickerView's skills tab.
        Native.pyExec("import sys, player, skill\n"
                + "try:\n"
                + "    sys.stderr.write('M2WSKILLS B|' + chr(10))\n"
                + "    for _s in range(1, 150):\n"
                + "        _i = player.GetSkillIndex(_s)\n"
                + "        if _i == 0 or player.GetSkillLevel(_s) <= 0:\n"
                + "            continue\n"
                + "        if _s >= 100 and not (137 <= _i <= 140):\n"
                + "            continue\n"
                + "        _g = player.GetSkillGrade(_s)\n"
                + "        _n = str(skill.GetSkillName(_i)).replace(chr(44), chr(32)).replace(chr(124), chr(32))\n"
                + "        _ic = str(skill.GetIconFileName(_i, _g)).replace(chr(44), chr(32))\n"
                + "        sys.stderr.write('M2WSKILLS R|%d,%d,%d,%d,%s,%s' % (_s, _i, player.GetSkillLevel(_s), _g, _n, _ic) + chr(10))\n"
                + "    sys.stderr.write('M2WSKILLS E|' + chr(10))\n"
                + "except Exception:\n"
                + "    sys.stderr.write('M2WSKILLS E|' + chr(10))\n");
    }

    void onData(String line) {
        if (line.startsWith("B|")) building.clear();
        else if (line.startsWith("R|")) {
            // The limit of 6 keeps any further commas inside the icon field.
            String[] p = line.substring(2).trim().split(",", 6);
            if (p.length == 6) building.add(p);
        } else if (line.startsWith("E|")) {
            entries.clear();
            entries.addAll(building);
            render();
        }
    }

    private void render() {
        Context c = getContext();
        list.removeAllViews();
        empty.setText(entries.isEmpty() ? "Öğrenilmiş beceri yok." : "");
        for (String[] x : entries) {
            final int slot = SlotPickerView.parse(x[0]);
            LinearLayout row = new LinearLayout(c);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(Ui.box(0xFF150E08, 0xFFB58A3A, 1.5f, 6, c));
            row.setPadding(Ui.dp(c, 6), Ui.dp(c, 4), Ui.dp(c, 10), Ui.dp(c, 4));
            ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(iv, new LinearLayout.LayoutParams(Ui.dp(c, 40), Ui.dp(c, 40)));
            IconCache.get(x[5], iv::setImageBitmap);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, -2, 1);
            np.leftMargin = Ui.dp(c, 10);
            row.addView(SlotPickerView.txt(c, x[4], 14, 0xFFF3E2B3), np);
            row.addView(SlotPickerView.txt(c, "Seviye " + SlotPickerView.parse(x[2]), 12, 0xFFB9A26A));
            row.setOnClickListener(v -> {
                Native.pyExec("import player\nplayer.ClickSkillSlot(" + slot + ")\n");
                hide();
            });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.topMargin = Ui.dp(c, 6);
            list.addView(row, rp);
        }
    }
}
