/*
 * Checks the popup card that M2WPOP lines of the form button|message open and close. It also
 * checks the 900 ms delay on a close while a login is in flight, the 40 second login time-out and
 * the images on the login screen.
 */
package com.zalreza.oyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.Test;

/** The game's popup dialogs on PopupCardView, the login time-out, and the login screen's art. */
public class PopupCardTest extends GameDriver {
    @Test
    public void gamePopupShowsPlaysAndClosesWithTheGamesDialog() throws Exception {
        start();
        line("M2WPOP open Tamam|Şifre hatalı");
        assertTrue(shows("Şifre hatalı"));
        // A popup with its own button text plays one sound, and the empty-button one below adds
        // none.
        assertEquals(1, soundsPlayed());
        clearLog();
        tap("Tamam");
        assertNull(view(PopupCardView.class));
        // The button also closes the game's own popup window.
        assertTrue(log().contains("_o.curPhaseWindow.stream.popupWindow.Close()"));
        // A progress message shows silently, with the default button.
        line("M2WPOP open |Bağlanıyor...");
        assertTrue(shows("Bağlanıyor...") && shows("Tamam"));
        assertEquals(1, soundsPlayed());
        line("M2WPOP close");
        assertNull(view(PopupCardView.class));
    }

    @Test
    public void closeWaits900msWhileALoginIsInFlightUnlessANewOpenComes() throws Exception {
        start();
        tap("GİRİŞ YAP");
        line("M2WPOP open |Bağlanıyor...");
        // This close is held back, and the open at 500 ms cancels it, so the popup still shows
        // 1400 ms in. Its own close then lands at 900 ms, not at 800.
        line("M2WPOP close");
        idle(500);
        line("M2WPOP open |Giriş yapılıyor...");
        idle(900);
        assertTrue(shows("Giriş yapılıyor..."));
        line("M2WPOP close");
        idle(800);
        assertNotNull(view(PopupCardView.class));
        idle(100);
        assertNull(view(PopupCardView.class));
    }

    @Test
    public void loginWithoutAnswerTimesOutAfter40sAndAFailurePopupEndsTheAttempt() throws Exception {
        start();
        tap("GİRİŞ YAP");
        // At 39.9 s nothing shows. By 40 s the time-out popup has appeared with an OK button and
        // one sound.
        idle(39900);
        assertNull(view(PopupCardView.class));
        idle(100);
        assertTrue(shows("Sunucu yanıt vermedi.") && shows("OK"));
        assertEquals(1, soundsPlayed());
        // A failure popup ends the attempt at once, so the next tap is sent.
        tap("OK");
        tap("GİRİŞ YAP");
        line("M2WPOP open Tamam|Şifre hatalı");
        tap("Tamam");
        // Cleared so that only the last tap's engine call is checked.
        clearLog();
        tap("GİRİŞ YAP");
        assertTrue(log().contains("OnClickLoginButton"));
    }

    @Test
    public void loginScreenShowsLogoAndBackgroundArt() {
        start();
        int images = 0;
        for (ImageView v : all(ImageView.class)) if (v.getDrawable() != null) images++;
        // Exactly two images have drawables, one of them the logo.
        assertEquals(2, images);
        assertNotNull(view(LogoFxView.class).getDrawable());
    }
}
