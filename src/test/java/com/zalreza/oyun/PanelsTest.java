/*
 * Drives the modern hub's skill and chat panels through GameDriver. Each test starts the app and
 * enters the game, then feeds engine lines such as M2WSKILLS and M2WCHAT. It taps the views these
 * build and checks the engine log for the Python the panels send back.
 */
package com.zalreza.oyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;

/** The modern-mode skill and chat panels. */
public class PanelsTest extends GameDriver {
    /**
     * X position of the chat button, tapped on the same top row as the hub menu.
     */
    static final float CHAT_X = 769.6f;

    @Test
    public void skillPanelListsLearnedSkillsAndUsesTheTappedOne() throws Exception {
        start();
        enterGame();
        tapAt(ModernHubTest.MENU_X, ModernHubTest.TOP_Y);
        clearLog();
        // Opening the panel sends the engine a Python query, checked here by one of its lines.
        tap("Beceriler");
        assertTrue(log().contains("if _s >= 100 and not (137 <= _i <= 140):"));
        line("M2WSKILLS B|");
        line("M2WSKILLS R|4,3,20,1,Üçlü Kesik,icon/skill/3,a.tga");
        line("M2WSKILLS R|5,9,bad");
        // Rows between B and E are held back, and the list stays on the loading text until E
        // arrives.
        assertTrue(shows("Yükleniyor…"));
        line("M2WSKILLS E|");
        idle(200);
        assertTrue(shows("Üçlü Kesik") && shows("Seviye 20"));
        // The icon path itself holds a comma, yet the request carries it whole.
        assertTrue(log().contains("requestImage icon/skill/3,a.tga\n"));
        ImageView icon = all(ImageView.class).get(all(ImageView.class).size() - 1);
        assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        tap((View) text("Üçlü Kesik").getParent());
        // Tapping a row sends its first field, 4, as the skill slot, and the panel closes.
        assertTrue(log().endsWith("pyExec import player\\nplayer.ClickSkillSlot(4)\\n\n"));
        assertNull(view(SkillPanelView.class));
        tapAt(ModernHubTest.MENU_X, ModernHubTest.TOP_Y);
        tap("Beceriler");
        line("M2WSKILLS B|");
        line("M2WSKILLS E|");
        // A B followed straight by E gives the empty-list message.
        assertTrue(shows("Öğrenilmiş beceri yok."));
    }

    @Test
    public void chatButtonTogglesThePanelThatSendsTypedMessages() throws Exception {
        start();
        enterGame();
        for (int i = 1; i <= 102; i++) line("M2WCHAT Ali : mesaj " + i);
        assertFalse(shows("Ali : mesaj 102"));
        tapAt(CHAT_X, ModernHubTest.TOP_Y);
        assertNotNull(view(ChatPanelView.class));
        // Only the last 100 of the 102 lines are kept: 3 through 102 show, and 2 is gone.
        assertTrue(shows("Ali : mesaj 3") && shows("Ali : mesaj 102"));
        assertFalse(shows("Ali : mesaj 2"));
        EditText input = view(EditText.class);
        clearLog();
        input.setText("  Günaydın \"dostlar\" ");
        tap("Gönder");
        assertEquals("pyExec import net\\nnet.SendChatPacket(\"G\\u00fcnayd\\u0131n \\\"dostlar\\\"\")\\n\n", log());
        assertEquals("", input.getText().toString());
        // A blank message sends nothing, while the keyboard's send action works like the button,
        // giving two packets in all.
        input.setText("   ");
        tap("Gönder");
        input.setText("selam");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(2, count(log(), "SendChatPacket"));
        assertTrue(log().contains("SendChatPacket(\"selam\")"));
        tapAt(CHAT_X, ModernHubTest.TOP_Y);
        assertNull(view(ChatPanelView.class));
    }
}
