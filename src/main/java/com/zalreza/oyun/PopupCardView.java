/*
 * Shows the game's popup as a card centred on a dim full-screen backdrop, hidden until show gives
 * it a message and a button label. The button only runs the Runnable set through setListener.
 * Nothing here hides the card on a button tap or a backdrop tap, so closing it is left to that
 * listener or to a hide call.
 */
package com.zalreza.oyun;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The game's popup dialog as a card over everything, on a dim backdrop that takes the touches. */
final class PopupCardView extends FrameLayout {
    private final TextView body, button;
    private Runnable listener;

    PopupCardView(Context c) {
        super(c);
        setVisibility(GONE);
        // Clickable with no listener, the backdrop consumes touches without acting on them, so a
        // backdrop tap does not close the popup.
        setClickable(true);
        setBackgroundColor(0x99000000);
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(Ui.panelBoard(c));
        card.setPadding(Ui.dp(c, 22), Ui.dp(c, 18), Ui.dp(c, 22), Ui.dp(c, 16));
        body = SlotPickerView.txt(c, "", 15, 0xFFF3E2B3);
        body.setGravity(Gravity.CENTER);
        card.addView(body, new LinearLayout.LayoutParams(-1, -2));
        button = SlotPickerView.txt(c, "", 15, 0xFF1A1305);
        button.setGravity(Gravity.CENTER);
        button.setBackground(Ui.panelButton(c, true));
        // With no listener set, a tap does nothing and the popup stays open.
        button.setOnClickListener(v -> { if (listener != null) listener.run(); });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Ui.dp(c, 140), Ui.dp(c, 42));
        bp.topMargin = Ui.dp(c, 16);
        card.addView(button, bp);
        addView(card, new LayoutParams(Ui.dp(c, 380), -2, Gravity.CENTER));
    }

    void show(String text, String btn) {
        body.setText(text);
        // An empty label falls back to "Tamam", so the button always shows text.
        button.setText(btn.isEmpty() ? "Tamam" : btn);
        setVisibility(VISIBLE);
    }

    void hide() {
        setVisibility(GONE);
    }

    void setListener(Runnable l) {
        listener = l;
    }
}
