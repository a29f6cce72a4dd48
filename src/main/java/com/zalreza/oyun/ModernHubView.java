/*
 * Builds the modern-mode hub: a board whose header holds three tab buttons and whose body stacks
 * three pages in one FrameLayout, only the selected one visible. open switches pages and, for the
 * character and quest tabs, runs a Python snippet through Native.pyExec that writes marker lines
 * to stderr. The caller feeds those lines back into onChar and onQuests, which redraw the pages.
 * The menu page either switches tabs itself or hides the hub and hands the action to the Host. The
 * window-mode entry toggles through the Host and relabels itself.
 */
package com.zalreza.oyun;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Modern-mode menu with three tabs: the menu entries, the character's data beside its figure
 * (M2WCHAR), and the active quests (M2WQUESTS). Tabs 1 and 2 ask the game each time they show.
 */
final class ModernHubView extends FrameLayout {
    /**
     * The actions the hub hands off to its owner. setModern and isModern carry the window mode the
     * last menu entry toggles and shows.
     */
    interface Host {
        void openSkills();
        void beginEdit();
        void showSettings();
        void setModern(boolean modern);
        boolean isModern();
    }

    private final Host host;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * tabs[i] and pages[i] belong to the same tab i; open relies on this pairing.
     */
    private final TextView[] tabs = new TextView[3];
    private final View[] pages = new View[3];
    /**
     * The last menu entry, whose empty label showMode fills with the current window mode.
     */
    private final TextView modeBtn;
    /** Name, level, EXP, HP, SP, Güç, Canlılık, Çeviklik, Zeka, free points. */
    private final TextView[] charRows = new TextView[10];
    private final LinearLayout questList;
    private final TextView questEmpty;
    /** As in SlotPickerView: quests is replaced by the rows built so far only when E| arrives. */
    private final List<String[]> building = new ArrayList<>(), quests = new ArrayList<>();

    ModernHubView(Context c, SharedPreferences prefs, Host host) {
        super(c);
        this.host = host;
        LinearLayout card = SkillPanelView.board(this, null, 520);
        // board puts the header first. With a null title it holds only the close ✕, so inserting
        // the tabs at indices 0 to 2 places them before the ✕.
        LinearLayout head = (LinearLayout) card.getChildAt(0);
        String[] names = {"Menü", "Karakter", "Görevler"};
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            tabs[i] = SlotPickerView.txt(c, names[i], 14, 0xFFF3E2B3);
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setOnClickListener(v -> open(idx));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, Ui.dp(c, 34), 1);
            tp.rightMargin = Ui.dp(c, 8);
            head.addView(tabs[i], i, tp);
        }
        FrameLayout content = new FrameLayout(c);
        card.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        // Tab 0: the game menu's entries plus the window mode.
        LinearLayout menu = new LinearLayout(c);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(Ui.dp(c, 14), Ui.dp(c, 4), Ui.dp(c, 14), Ui.dp(c, 10));
        String[] entries = {"Karakter", "Görevler", "Beceriler", "Oyun Menüsü", "Ayarlar",
                "Düğme Yerleşimi", ""};
        TextView last = null;
        for (int i = 0; i < entries.length; i++) {
            final int choice = i;
            last = SlotPickerView.txt(c, entries[i], 15, 0xFFF3E2B3);
            last.setGravity(Gravity.CENTER);
            last.setBackground(Ui.panelButton(c, false));
            last.setOnClickListener(v -> onMenu(choice));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(c, 40));
            lp.topMargin = Ui.dp(c, 8);
            menu.addView(last, lp);
        }
        modeBtn = last;
        ScrollView menuScroll = new ScrollView(c);
        menuScroll.addView(menu);
        pages[0] = menuScroll;

        // Tab 1: the figure beside the character's data.
        LinearLayout chr = new LinearLayout(c);
        // Weight 1 on both the figure and the data column splits the page's width in half.
        chr.addView(new HeroView(c), new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout data = new LinearLayout(c);
        data.setOrientation(LinearLayout.VERTICAL);
        data.setPadding(Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 14), Ui.dp(c, 10));
        for (int i = 0; i < charRows.length; i++) {
            // Row 0 is the name row, larger, showing a loading text until the first onChar; the
            // other nine start empty.
            charRows[i] = SlotPickerView.txt(c, i == 0 ? "Yükleniyor…" : "", i == 0 ? 17 : 14, 0xFFF3E2B3);
            data.addView(charRows[i], new LinearLayout.LayoutParams(-1, -2));
        }
        chr.addView(data, new LinearLayout.LayoutParams(0, -1, 1));
        pages[1] = chr;

        // Tab 2: one row per quest.
        ScrollView qs = new ScrollView(c);
        FrameLayout wrap = new FrameLayout(c);
        questList = new LinearLayout(c);
        questList.setOrientation(LinearLayout.VERTICAL);
        questList.setPadding(Ui.dp(c, 12), Ui.dp(c, 4), Ui.dp(c, 12), Ui.dp(c, 10));
        wrap.addView(questList, new FrameLayout.LayoutParams(-1, -2));
        questEmpty = SlotPickerView.txt(c, "", 13, 0xFFB9A26A);
        questEmpty.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(-1, -2);
        ep.topMargin = Ui.dp(c, 30);
        wrap.addView(questEmpty, ep);
        qs.addView(wrap);
        pages[2] = qs;

        // Every page fills the content area; open decides which one is visible.
        for (View p : pages) content.addView(p, new FrameLayout.LayoutParams(-1, -1));
    }

    private void onMenu(int choice) {
        switch (choice) {
            case 0: open(1); break;
            case 1: open(2); break;
            // Each action that opens another panel or the game's menu hides the hub first so it
            // doesn't cover it.
            case 2: hide(); host.openSkills(); break;
            case 3:
                // The game's own system menu: Esc pressed, released 120 ms later.
                hide();
                Native.key(27, 1, true);
                ui.postDelayed(() -> Native.key(27, 1, false), 120);
                break;
            case 4: hide(); host.showSettings(); break;
            case 5: hide(); host.beginEdit(); break;
            // Index 6, the mode entry. The hub stays open and its label is updated at once.
            default:
                host.setModern(!host.isModern());
                showMode();
                break;
        }
    }

    private void showMode() {
        modeBtn.setText(host.isModern() ? "Pencere: Modern" : "Pencere: Eski");
    }

    void open(int tab) {
        for (int i = 0; i < 3; i++) {
            tabs[i].setBackground(Ui.panelButton(getContext(), i == tab));
            tabs[i].setTextColor(i == tab ? 0xFF1A1305 : 0xFFF3E2B3);
            pages[i].setVisibility(i == tab ? VISIBLE : GONE);
        }
        // Any tab other than 0 or 1 counts as the quest tab. The page's request goes out before
        // the hub turns visible.
        if (tab == 0) showMode();
        else if (tab == 1) requestChar();
        else requestQuests();
        setVisibility(VISIBLE);
    }

    void hide() {
        setVisibility(GONE);
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    private void requestChar() {
        // One line: name|level|exp|nextExp|hp|maxHp|sp|maxSp|st|ht|dx|iq|points; nothing on an
        // exception.
        Native.pyExec("import sys, player\n"
                + "try:\n"
                + "    _n = str(player.GetName()).replace(chr(124), chr(32))\n"
                + "    _v = [player.GetStatus(_k) for _k in (player.LEVEL, player.EXP, player.NEXT_EXP,"
                + " player.HP, player.MAX_HP, player.SP, player.MAX_SP, player.ST, player.HT,"
                + " player.DX, player.IQ, player.STAT)]\n"
                + "    sys.stderr.write('M2WCHAR ' + _n + ''.join('|%d' % _x for _x in _v) + chr(10))\n"
                + "except Exception:\n"
                + "    pass\n");
    }

    void onChar(String line) {
        String[] f = line.trim().split("\\|");
        // The name plus 12 numbers gives 13 fields; any fields beyond those are ignored, and a
        // shorter line changes nothing.
        if (f.length < 13) return;
        long[] v = new long[12];
        try {
            // A single non-numeric field aborts the whole update, leaving the rows as they were.
            for (int i = 0; i < 12; i++) v[i] = Long.parseLong(f[i + 1].trim());
        } catch (NumberFormatException e) {
            return;
        }
        // Ten texts for the ten charRows. With exp 450 and nextExp 1800, 450*100.0/1800 gives
        // "EXP: 25.0%". A nextExp of 0 shows 0.0% instead of dividing by zero. Locale.US keeps the
        // decimal point a dot.
        String[] shown = {f[0], "Seviye " + v[0],
                String.format(Locale.US, "EXP: %.1f%%", v[2] > 0 ? v[1] * 100.0 / v[2] : 0.0),
                "HP: " + v[3] + " / " + v[4], "SP: " + v[5] + " / " + v[6],
                "Güç: " + v[7], "Canlılık: " + v[8], "Çeviklik: " + v[9], "Zeka: " + v[10],
                "Boş puan: " + v[11]};
        for (int i = 0; i < shown.length; i++) charRows[i].setText(shown[i]);
    }

    private void requestQuests() {
        // Clearing here drops any half-built list from an earlier request, and the page shows the
        // loading text until E| renders.
        building.clear();
        questList.removeAllViews();
        questEmpty.setText("Yükleniyor…");
        // One B| line, then R|index|name|counter per quest, then E|, also on the exception path.
        Native.pyExec("import sys, quest\n"
                + "try:\n"
                + "    sys.stderr.write('M2WQUESTS B|' + chr(10))\n"
                + "    for _i in range(quest.GetQuestCount()):\n"
                + "        _d = quest.GetQuestData(_i)\n"
                + "        _c = ('%s %s' % (_d[2], _d[3])) if _d[2] else ''\n"
                + "        sys.stderr.write('M2WQUESTS R|%d|%s|%s' % (_i, str(_d[0]).replace(chr(124), chr(32)),"
                + " _c.replace(chr(124), chr(32))) + chr(10))\n"
                + "    sys.stderr.write('M2WQUESTS E|' + chr(10))\n"
                + "except Exception:\n"
                + "    sys.stderr.write('M2WQUESTS E|' + chr(10))\n");
    }

    void onQuests(String line) {
        if (line.startsWith("B|")) building.clear();
        else if (line.startsWith("R|")) {
            // The limit of 3 keeps a trailing empty counter. "3|Name|" splits into index "3", name
            // "Name" and counter "", so quests without a counter still pass the length check.
            String[] p = line.substring(2).trim().split("\\|", 3);
            if (p.length == 3) building.add(p);
        } else if (line.startsWith("E|")) {
            // Copying at E| means a list without E| never reaches the screen. building is kept
            // until the next B| or request clears it.
            quests.clear();
            quests.addAll(building);
            renderQuests();
        }
    }

    private void renderQuests() {
        Context c = getContext();
        questList.removeAllViews();
        // The empty-state text and the rows share one FrameLayout, so exactly one of them carries
        // content.
        questEmpty.setText(quests.isEmpty() ? "Aktif görev yok." : "");
        for (String[] q : quests) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(Ui.box(0xFF150E08, 0xFFB58A3A, 1.5f, 6, c));
            row.setPadding(Ui.dp(c, 12), Ui.dp(c, 6), Ui.dp(c, 12), Ui.dp(c, 6));
            row.addView(SlotPickerView.txt(c, q[1], 14, 0xFFF3E2B3));
            // q[0], the quest index, is not shown. The counter line is added only when the game
            // reported one.
            if (!q[2].isEmpty()) row.addView(SlotPickerView.txt(c, q[2], 12, 0xFFB9A26A));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.topMargin = Ui.dp(c, 6);
            questList.addView(row, rp);
        }
    }
}
