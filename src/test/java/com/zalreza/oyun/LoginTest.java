/*
 * Drives the login screen: submit() fills the first two EditTexts and taps the login button. The
 * tests then check the login script in engine.log, the saved-account list in preferences and the
 * channel line. Channel states come from a separate status-server process on local ports, which
 * one test starts and stops. The login screen's first output also carries the saved volume, camera
 * and shadow settings.
 */
package com.zalreza.oyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen: the form, saved accounts, channel status and the login-screen defaults. */
public class LoginTest extends GameDriver {
    /**
     * This relies on the id field coming before the password field in drawing order.
     */
    private void submit(String id, String pw) {
        List<EditText> form = all(EditText.class);
        form.get(0).setText(id);
        form.get(1).setText(pw);
        tap("GİRİŞ YAP");
    }

    @Test
    public void formSendsTheLoginAndKeepsFourAccountsNewestFirst() throws Exception {
        start();
        clearLog();
        // The password's quote arrives backslash-escaped inside the script's SetText string.
        submit("user1", "gizli\"1");
        assertTrue(log().contains("_w.channelList.SelectItem(0)\\n"));
        assertTrue(log().contains("_w.idEditLine.SetText(\"user1\")\\n        _w.pwdEditLine.SetText(\"gizli\\\"1\")"));
        // Each error popup ends the attempt in flight so that the next submit is sent; once there
        // are five accounts, the oldest, user1, is dropped.
        for (int i = 2; i <= 5; i++) {
            line("M2WPOPUP Giris hatasi");
            submit("user" + i, "gizli\"" + i);
        }
        String s = screen();
        assertFalse(s.contains("user1\n"));
        assertTrue(s.indexOf("user5\n") < s.indexOf("user4\n") && s.indexOf("user3\n") < s.indexOf("user2\n"));
        assertTrue(shows("Kayıtlı: 4 / 4"));
        // The saved password is sealed with the device's key, not kept as its Base64 text.
        assertFalse(prefs("yabgu2n_login").getString("accounts", "")
                .contains(java.util.Base64.getEncoder().encodeToString("gizli\"5".getBytes())));
        // A second submit while one is in flight sends nothing; an empty password is not saved.
        clearLog();
        // No popup followed the user5 submit, so this one is ignored; after the popup the retry
        // goes out, but an empty password keeps the account from being saved.
        submit("nopw", "");
        assertEquals(0, count(log(), "OnClickLoginButton"));
        line("M2WPOPUP Giris hatasi");
        submit("nopw", "");
        assertEquals(1, count(log(), "OnClickLoginButton"));
        assertFalse(prefs("yabgu2n_login").getString("accounts", "").contains("nopw"));
        // A tapped slot fills the form; "Seçileni sil" asks, then removes it.
        tap((View) text("user3").getParent());
        assertEquals("user3", all(EditText.class).get(0).getText().toString());
        assertEquals("gizli\"3", all(EditText.class).get(1).getText().toString());
        tap("Seçileni sil");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("user3 kayıtlı hesaplardan silinsin mi?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, count(screen(), "user3\n"));
        assertEquals(3, new JSONArray(prefs("yabgu2n_login").getString("accounts", "")).length());
    }

    @Test
    public void channelsShowTheStatusServersStatesAndTheChosenOneIsKept() throws Exception {
        // The four ports answer with states 1, 2, 3 and 0, which the menu shows as Boş, Yoğun,
        // Dolu and Kapalı; the loop waits up to 30 s for the first port to accept a connection.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/StatusServer.java", "30003:1", "30007:2", "30011:3", "30015:0").inheritIO().start();
        try {
            for (int i = 0; i < 300; i++) {
                try (Socket ignored = new Socket("127.0.0.1", 30003)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            start();
            waitFor("  TuvaMt2 · CH1 · Boş");
            tap("Değiştir");
            ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
                    .getLatestPopupWindow().getContentView();
            String[] states = {"Boş", "Yoğun", "Dolu", "Kapalı"};
            // Each menu row's third child holds its state label.
            for (int i = 0; i < 4; i++)
                assertEquals(states[i], ((TextView) ((ViewGroup) menu.getChildAt(i)).getChildAt(2)).getText());
            tap(menu.getChildAt(1));
            assertTrue(shows("TuvaMt2 · Kanal 2") && shows("Yoğun"));
            // M2WCHANNELS names channels by number, so channel 2 is shown as Dogu-2 in the channel
            // line.
            line("M2WCHANNELS 1:Kanal Bir|2:Dogu-2|3");
            assertTrue(shows("  TuvaMt2 · Dogu-2 · Yoğun"));
            // The chosen channel survives a restart, and the next login selects list index 1 for
            // it.
            start();
            waitFor("  TuvaMt2 · CH2 · Yoğun");
            clearLog();
            submit("ali", "x");
            assertTrue(log().contains("_w.channelList.SelectItem(1)\\n"));
        } finally {
            server.destroy();
            server.waitFor();
        }
        // With the server stopped, every channel reads Kapalı.
        start();
        waitFor("  TuvaMt2 · CH2 · Kapalı");
        tap("Değiştir");
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        for (int i = 0; i < 4; i++)
            assertEquals("Kapalı", ((TextView) ((ViewGroup) menu.getChildAt(i)).getChildAt(2)).getText());
    }

    @Test
    public void loginScreenSendsTheSavedDefaultsAndPlaysGameSounds() throws Exception {
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("yabgu2n", 0);
        // The saved values 55 and 20 are sent as 0.55 and 0.2, and cam_far 40 is sent as 3000.0.
        p.edit().putInt("vol_music", 55).putInt("vol_sfx", 20).putInt("cam_far", 40).putInt("shadow", 3).apply();
        start();
        assertTrue(log().contains("pyExec MUSICV = 0.55\\nSFXV = 0.2\\nCAMFAR = 3000.0\\n"));
        assertTrue(log().contains("snd.FadeInMusic('BGM/' + musicInfo.loginMusic)"));
        assertTrue(log().contains("systemSetting.SetShadowLevel(3)"));
        // A known sound name plays one sound, and an unknown one plays nothing.
        line("M2WSFX loginok");
        assertEquals(1, soundsPlayed());
        line("M2WSFX bilinmeyen");
        assertEquals(1, soundsPlayed());
    }
}
