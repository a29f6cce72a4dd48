/*
 * Builds the chat panel on the shared board from SkillPanelView.board: a scrolling list of message
 * lines above a one-line input and a send button. Incoming lines arrive through onChat even while
 * the panel is hidden. The send button and the keyboard's send action both call send, which hands
 * a Python snippet to the game through Native.pyExec. Both show and onChat post a scroll to the
 * bottom so the newest line is in view.
 */
package com.zalreza.oyun;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Modern-mode chat panel: the game's last 100 chat messages and a field that sends one. */
final class ChatPanelView extends FrameLayout {
    private final ScrollView scroll;
    private final LinearLayout list;
    private final EditText input;

    ChatPanelView(Context c) {
        super(c);
        LinearLayout card = SkillPanelView.board(this, "Sohbet", 420);
        scroll = new ScrollView(c);
        list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(c, 10), Ui.dp(c, 6), Ui.dp(c, 10), Ui.dp(c, 6));
        scroll.addView(list);
        // A height of 0 with weight 1 lets the scroll take all the card's height left over by the
        // header and the input row.
        card.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(c, 10), Ui.dp(c, 4), Ui.dp(c, 10), Ui.dp(c, 10));
        input = new EditText(c);
        input.setSingleLine(true);
        input.setTextSize(14);
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0xFF7A6A4A);
        input.setHint("Mesaj");
        input.setBackground(Ui.box(0xFF0A0605, Ui.alpha(0xFFD6AA50, 0x6E), 1f, 8, c));
        input.setPadding(Ui.dp(c, 10), 0, Ui.dp(c, 10), 0);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // The action id and event are not checked, so any editor action sends; returning true
        // consumes it.
        input.setOnEditorActionListener((v, a, e) -> { send(); return true; });
        row.addView(input, new LinearLayout.LayoutParams(0, Ui.dp(c, 40), 1));
        TextView go = SlotPickerView.txt(c, "Gönder", 14, 0xFF1A1305);
        go.setGravity(Gravity.CENTER);
        go.setBackground(Ui.panelButton(c, true));
        go.setOnClickListener(v -> send());
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(Ui.dp(c, 90), Ui.dp(c, 40));
        gp.leftMargin = Ui.dp(c, 8);
        row.addView(go, gp);
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /** One chat message as the game reports it; kept whether or not the panel is open. */
    void onChat(String text) {
        list.addView(SlotPickerView.txt(getContext(), text, 13, 0xFFF3E2B3));
        // Each call adds exactly one row, so removing the first child once the count passes 100
        // holds the list at 100 by dropping the oldest line.
        if (list.getChildCount() > 100) list.removeViewAt(0);
        // Posted so the scroll runs after the new row is laid out and the scroll's content height
        // includes it.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private void send() {
        String t = input.getText().toString().trim();
        // Trimming first means a whitespace-only entry sends nothing and leaves the field as it
        // was.
        if (t.isEmpty()) return;
        Native.pyExec("import net\nnet.SendChatPacket(" + GameUi.pyStr(t) + ")\n");
        // The field is cleared only after the packet call, so an empty or blank entry stays in the
        // field.
        input.setText("");
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    void show() {
        setVisibility(VISIBLE);
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    void hide() {
        setVisibility(GONE);
    }
}
