/*
 * Tests the modern hub that the HUD's menu button opens; openHub() starts the app, enters the game
 * and taps that button. Tabs ask the engine for data and are filled by marker lines, either B|, R|
 * and E| rows or one M2WCHAR line. Malformed lines leave the earlier contents shown.
 */
package com.zalreza.oyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The modern-mode hub: the HUD's menu button, its menu entries, character and quest tabs. */
public class ModernHubTest extends GameDriver {
    /** The HUD's menu button (MNÜ), at the right end of the top row. */
    static final float MENU_X = 1024, TOP_Y = 44.8f;

    private void openHub() throws Exception {
        start();
        enterGame();
        tapAt(MENU_X, TOP_Y);
    }

    @Test
    public void menuButtonTogglesTheHubAndEachEntryDoesItsJob() throws Exception {
        openHub();
        assertTrue(shows("Pencere: Modern"));
        tapAt(MENU_X, TOP_Y);
        assertNull(view(ModernHubView.class));
        tapAt(MENU_X, TOP_Y);
        clearLog();
        // Two views read Görevler; the second one is tapped, its request appears in the log, and
        // Menü goes back to the menu.
        tap(texts("Görevler").get(1));
        assertTrue(log().contains("M2WQUESTS B|"));
        tap("Menü");
        tap(texts("Karakter").get(1));
        assertTrue(log().contains("M2WCHAR "));
        tap("Menü");
        tap("Beceriler");
        assertNull(view(ModernHubView.class));
        assertNotNull(view(SkillPanelView.class));
        assertTrue(log().contains("M2WSKILLS B|"));
        tapAt(MENU_X, TOP_Y);
        assertNull(view(SkillPanelView.class));
        clearLog();
        // Oyun Menüsü closes the hub and sends a key press, whose release follows 120 ms later.
        tap("Oyun Menüsü");
        assertNull(view(ModernHubView.class));
        assertEquals("key 27 1 true\n", log());
        idle(120);
        assertTrue(log().endsWith("key 27 1 false\n"));
        tapAt(MENU_X, TOP_Y);
        tap("Ayarlar");
        assertNotNull(view(SettingsView.class));
        tap("Kapat");
        tapAt(MENU_X, TOP_Y);
        tap("Düğme Yerleşimi");
        assertTrue(drawn(hud()).contains("Bitti"));
        // (898, 660) is the editor's Bitti tool.
        tapAt(898, 660);
        tapAt(MENU_X, TOP_Y);
        tap("Pencere: Modern");
        // The mode entry flips ui_modern and changes its own label.
        assertFalse(prefs("yabgu2n").getBoolean("ui_modern", true));
        assertTrue(shows("Pencere: Eski"));
    }

    @Test
    public void characterTabShowsTheGamesCharacterData() throws Exception {
        openHub();
        clearLog();
        tap(texts("Karakter").get(0));
        assertTrue(log().contains("player.GetStatus(_k) for _k in (player.LEVEL, player.EXP"));
        // 1500 of 6000 EXP is shown as 25.0%.
        line("M2WCHAR Ayşe|42|1500|6000|900|1200|300|400|50|40|30|20|5");
        for (String s : new String[]{"Ayşe", "Seviye 42", "EXP: 25.0%", "HP: 900 / 1200", "SP: 300 / 400",
                "Güç: 50", "Canlılık: 40", "Çeviklik: 30", "Zeka: 20", "Boş puan: 5"})
            assertTrue(s, shows(s));
        assertNotNull(view(HeroView.class));
        // A line with a non-numeric field, or with too few fields, changes nothing.
        line("M2WCHAR Ali|43|1|2|3|4|5|6|7|8|9|x|1");
        line("M2WCHAR Ali|43|1|2");
        assertTrue(shows("Ayşe") && shows("Seviye 42"));
    }

    @Test
    public void questTabListsTheQuestsOfAReply() throws Exception {
        openHub();
        clearLog();
        tap(texts("Görevler").get(0));
        assertTrue(log().contains("quest.GetQuestData(_i)"));
        // Rows are held until E|, so nothing is listed while the reply is loading.
        line("M2WQUESTS B|");
        line("M2WQUESTS R|0|Kayıp kılıç|Kalan 3");
        line("M2WQUESTS R|1|Kurt avı|");
        line("M2WQUESTS R|2");
        assertTrue(shows("Yükleniyor…"));
        assertFalse(shows("Kayıp kılıç"));
        line("M2WQUESTS E|");
        assertTrue(shows("Kayıp kılıç") && shows("Kalan 3") && shows("Kurt avı"));
        assertFalse(shows("Yükleniyor…"));
        // Asking again and getting an empty reply replaces the list with the empty-list message.
        tap(texts("Görevler").get(0));
        line("M2WQUESTS B|");
        line("M2WQUESTS E|");
        assertTrue(shows("Aktif görev yok."));
        assertFalse(shows("Kurt avı"));
    }
}
