/*
 * Shows a dimmed overlay with a card listing what can be put into one quick slot, and fills or
 * clears that slot. open stores the slot index, shows the view and calls request, which empties
 * the grid and runs a Python snippet through Native.pyExec that reports candidates as begin, row
 * and end lines. Those lines come back one at a time through onData, which collects rows and, on
 * the end line, publishes them to entries and calls render to rebuild the grid. The tabs switch
 * kind and request again, and tapping a cell or the clear button sends one more snippet and hides
 * the overlay.
 */
package com.zalreza.oyun;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick-slot picker: lists the skills or inventory items that can be put into a
 * quick slot, gathered by a Python snippet that writes "M2WPK" lines to stderr
 * (fed back through onData), and fills or clears the chosen slot.
 */
final class SlotPickerView extends FrameLayout {
    /**
     * Quick slot index on the shown page, set by open and read at tap time by the clear button and
     * by every grid cell.
     */
    private int slot = 0;
    /**
     * Either "S" for skills or "I" for inventory items; it picks the snippet in request, the tab
     * styling, the empty message and the slot type sent from render.
     */
    private String kind = "S";
    private final TextView[] tabs = new TextView[2];
    private final GridLayout grid; // scrollable area
    private final TextView empty;
    /**
     * building collects rows while a reply is arriving, and entries holds the last complete list,
     * replaced only when an end line arrives. Each row has five fields: position, index, count,
     * name and icon file.
     */
    private final List<String[]> building = new ArrayList<>(), entries = new ArrayList<>();

    SlotPickerView(Context c) {
        super(c);
        setVisibility(GONE);
        setClickable(true);
        setBackgroundColor(0x44000000); // light dim
        // A tap on the dimmed area outside the card closes the picker.
        setOnClickListener(v -> hide());

        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.panelBoard(c));
        // Clickable so taps on the card itself are consumed here and do not reach the overlay's
        // closing listener.
        card.setClickable(true);
        LayoutParams cp = new LayoutParams(Ui.dp(c, 330), LayoutParams.MATCH_PARENT);
        // Full height, with small top/bottom margins so the board stays inside the screen.
        cp.gravity = Gravity.CENTER;
        cp.topMargin = Ui.dp(c, 8);
        cp.bottomMargin = Ui.dp(c, 8);
        addView(card, cp);

        LinearLayout head = new LinearLayout(c);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackground(Ui.box(0xFF1C130A, 0xFFB58A3A, 1.5f, 0, c));
        head.setPadding(Ui.dp(c, 12), Ui.dp(c, 6), Ui.dp(c, 8), Ui.dp(c, 6));
        head.addView(txt(c, "Hızlı Yuva", 15, 0xFFF3E2B3), new LinearLayout.LayoutParams(0, -2, 1));
        TextView clear = txt(c, "Boşalt", 12, 0xFFF3E2B3);
        clear.setGravity(Gravity.CENTER);
        clear.setBackground(Ui.panelButton(c, false));
        clear.setPadding(Ui.dp(c, 10), 0, Ui.dp(c, 10), 0);
        clear.setOnClickListener(v -> {
            // This reads the slot field when tapped, so it always clears the slot passed to the
            // most recent open(). That index is local to the shown page, as in add, so it is
            // turned into the global one for the delete.
            Native.pyExec("import player\n"
                    + "player.RequestDeleteGlobalQuickSlot(player.LocalQuickSlotIndexToGlobalQuickSlotIndex(" + slot + "))\n");
            hide();
        });
        head.addView(clear, new LinearLayout.LayoutParams(-2, Ui.dp(c, 32)));
        TextView x = txt(c, "✕", 17, 0xFFF3E2B3);
        x.setGravity(Gravity.CENTER);
        x.setOnClickListener(v -> hide());
        LinearLayout.LayoutParams xp = new LinearLayout.LayoutParams(Ui.dp(c, 40), Ui.dp(c, 32));
        xp.leftMargin = Ui.dp(c, 6);
        head.addView(x, xp);
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout tabRow = new LinearLayout(c);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setPadding(Ui.dp(c, 10), Ui.dp(c, 8), Ui.dp(c, 10), Ui.dp(c, 4));
        String[] names = {"Beceri", "Eşya"};
        for (int i = 0; i < names.length; i++) {
            TextView b = txt(c, names[i], 14, 0xFFF3E2B3);
            b.setGravity(Gravity.CENTER);
            final int idx = i;
            b.setOnClickListener(v -> {
                // Tab 0 selects skills and tab 1 items; the list is fetched again for the new
                // kind.
                kind = (idx == 0) ? "S" : "I";
                styleTabs();
                request();
            });
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, Ui.dp(c, 34), 1);
            if (i > 0) bp.leftMargin = Ui.dp(c, 8);
            tabRow.addView(b, bp);
            tabs[i] = b;
        }
        card.addView(tabRow, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sc = new ScrollView(c);
        sc.setOverScrollMode(OVER_SCROLL_NEVER);
        final FrameLayout wrap = new FrameLayout(c);
        grid = new GridLayout(c);
        // Five columns of 54dp cells with 3dp margins on each side take 5 × 60 = 300dp, which with
        // 20dp of side padding fits the 330dp card.
        grid.setColumnCount(5);
        grid.setPadding(Ui.dp(c, 10), Ui.dp(c, 4), Ui.dp(c, 10), Ui.dp(c, 10));
        wrap.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        // Laid over the grid: shows the loading text during a request, a message when no entries
        // came back, and nothing otherwise.
        empty = txt(c, "", 13, 0xFFB9A26A);
        empty.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(-1, -2);
        ep.topMargin = Ui.dp(c, 30);
        wrap.addView(empty, ep);
        sc.addView(wrap);
        // Zero height with weight 1 lets the scroll area take whatever height the header and tabs
        // leave in the card.
        card.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        styleTabs();
    }

    static TextView txt(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(Ui.tahoma(c));
        t.setShadowLayer(1, 0, 1, 0xFF000000);
        return t;
    }

    private void styleTabs() {
        for (int i = 0; i < tabs.length; i++) {
            // A tab is active when its position matches kind: with "S" tab 0 is active, with "I"
            // tab 1.
            boolean act = ((i == 0) == kind.equals("S"));
            tabs[i].setBackground(Ui.panelButton(getContext(), act));
            tabs[i].setTextColor(act ? 0xFF1A1305 : 0xFFF3E2B3);
        }
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    void hide() {
        setVisibility(GONE);
    }

    void open(int slotIndex) {
        slot = slotIndex;
        setVisibility(VISIBLE);
        styleTabs();
        request();
    }

    private void request() {
        // The grid is emptied at once so the old list does not stay under the loading text while
        // the reply is pending.
        building.clear();
        empty.setText("Yükleniyor…");
        grid.removeAllViews();
        // The normal path and the except branch both end by writing an end line, so onData renders
        // even after a failure, with whatever rows were written before it. Commas and pipes in
        // names and commas in icon names become spaces, keeping each row at five comma-separated
        // fields. Skills scan positions 1 to 149 and keep those with a non-zero index and a
        // positive level; positions from 100 up are kept only for indexes 137 to 140. Items scan
        // positions 0 to 179 and keep those the item module accepts for a quick slot.
        Native.pyExec("import sys, player, skill, item\n"
                + "try:\n"
                + "    sys.stderr.write('M2WPK B|' + chr(10))\n"
                + (kind.equals("S")
                ? "    for _s in range(1, 150):\n"
                + "        _i = player.GetSkillIndex(_s)\n"
                + "        if _i == 0 or player.GetSkillLevel(_s) <= 0:\n"
                + "            continue\n"
                + "        if _s >= 100 and not (137 <= _i <= 140):\n"
                + "            continue\n"
                + "        _n = str(skill.GetSkillName(_i)).replace(chr(44), chr(32)).replace(chr(124), chr(32))\n"
                + "        _ic = str(skill.GetIconFileName(_i, player.GetSkillGrade(_s))).replace(chr(44), chr(32))\n"
                // count stays 0 for skills
                + "        sys.stderr.write('M2WPK R|%d,%d,%d,%s,%s' % (_s, _i, 0, _n, _ic) + chr(10))\n"
                : "    for _s in range(0, 180):\n"
                + "        _i = player.GetItemIndex(_s)\n"
                + "        if _i == 0:\n"
                + "            continue\n"
                // only items that may go into a quick slot
                + "        try:\n"
                + "            if not item.CanAddToQuickSlotItem(_i):\n"
                + "                continue\n"
                + "        except Exception:\n"
                + "            continue\n"
                + "        item.SelectItem(_i)\n"
                + "        _n = str(item.GetItemName()).replace(chr(44), chr(32)).replace(chr(124), chr(32))\n"
                + "        _ic = str(item.GetIconImageFileName()).replace(chr(44), chr(32))\n"
                + "        sys.stderr.write('M2WPK R|%d,%d,%d,%s,%s' % (_s, _i, player.GetItemCount(_s), _n, _ic) + chr(10))\n")
                + "    sys.stderr.write('M2WPK E|' + chr(10))\n"
                + "except Exception:\n"
                + "    sys.stderr.write('M2WPK E|' + chr(10))\n");
    }

    /**
     * Expects a line with the marker already removed, so it starts with B|, R| or E|; anything
     * else is ignored. A row like "R|5,27,3,Name,icon" is split after its two-character tag into
     * at most five parts, and a row with fewer is dropped.
     */
    void onData(String line) {
        if (line.startsWith("B|")) building.clear();
        else if (line.startsWith("R|")) {
            String[] p = line.substring(2).trim().split(",", 5);
            if (p.length == 5) building.add(p);
        } else if (line.startsWith("E|")) {
            entries.clear();
            entries.addAll(building);
            render();
        }
    }

    // 5-wide icon grid of the entries; tapping one puts it into the slot.
    private void render() {
        Context c = getContext();
        grid.removeAllViews();
        empty.setText(entries.isEmpty() ? (kind.equals("S") ? "Eklenebilir beceri yok." : "Envanterde eklenebilir eşya yok.") : "");
        int cell = Ui.dp(c, 54);
        for (String[] x : entries) {
            final String ty = kind.equals("S") ? "SLOT_TYPE_SKILL" : "SLOT_TYPE_INVENTORY";
            // The id sent is the first field, the skill or inventory position, not the index in
            // the second field.
            final int id = parse(x[0]);
            // Each cell is its own little FrameLayout rather than a plain ImageView so the stack
            // count (see below) has somewhere to sit.
            FrameLayout cellView = new FrameLayout(c);
            cellView.setBackground(Ui.box(0xFF150E08, 0xFFB58A3A, 1.5f, 4, c));
            ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setPadding(Ui.dp(c, 4), Ui.dp(c, 4), Ui.dp(c, 4), Ui.dp(c, 4));
            cellView.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            // The icon file name from the fifth field is loaded through IconCache, which passes
            // the bitmap to the ImageView's setter.
            IconCache.get(x[4], iv::setImageBitmap);

            // stack count, drawn only when above 1
            int qty = parse(x[2]);
            if (qty > 1) {
                TextView q = txt(c, String.valueOf(qty), 10, 0xFFF3E2B3);
                FrameLayout.LayoutParams qp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
                qp.rightMargin = Ui.dp(c, 4);
                qp.bottomMargin = Ui.dp(c, 2);
                cellView.addView(q, qp);
            }
            cellView.setOnClickListener(v -> {
                // Adds the entry to the slot given to the last open, with a skill or inventory
                // slot type chosen from kind when the grid was rendered.
                Native.pyExec("import player\nplayer.RequestAddLocalQuickSlot(" + slot + ", player." + ty + ", " + id + ")\n");
                hide();
            });
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            gp.width = cell;
            gp.height = cell;
            gp.setMargins(Ui.dp(c, 3), Ui.dp(c, 3), Ui.dp(c, 3), Ui.dp(c, 3));
            grid.addView(cellView, gp);
        }
    }

    /**
     * Returns the trimmed string as an int, or 0 when it is not a number: " 12 " gives 12, "abc"
     * gives 0, and null also gives 0 since the catch takes any exception.
     */
    static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
