/*
 * Loads two short WAV assets into a SoundPool when constructed and plays them by name on request.
 * The constructor fills a name-to-sound-id map, and play() uses it together with a per-name
 * timestamp map to throttle repeats.
 */
package com.zalreza.oyun;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Giriş ekranı ses efektleri (assets içindeki sfx_loginok.wav /
 * sfx_loginfail.wav). Aynı ses 700 ms içinde tekrar çalınmaz.
 */
final class Sfx {
    /**
     * Contains only the sounds that loaded; a missing or unreadable asset leaves its name out, so
     * play() returns silently for it.
     */
    private final Map<String, Integer> ids = new HashMap<>();
    private final Map<String, Long> last = new HashMap<>();
    /**
     * Up to three sounds can play at once, tagged for game sonification audio.
     */
    private final SoundPool pool = new SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            .build();

    Sfx(Context ctx) {
        for (String name : new String[]{"loginok", "loginfail"}) {
            // try-with-resources closes the descriptor once load() returns, and any failure skips
            // just that sound.
            try (AssetFileDescriptor afd = ctx.getAssets().openFd("sfx_" + name + ".wav")) {
                ids.put(name, pool.load(afd, 1));
            } catch (Exception ignored) {}
        }
    }

    /** @param name "loginok" | "loginfail" */
    void play(String name) {
        Integer id = ids.get(name);
        if (id == null) return;
        // Time is recorded only when a sound actually plays. For example, a second call 500 ms
        // after a played "loginok" is dropped without resetting the window.
        long now = System.currentTimeMillis();
        Long prev = last.get(name);
        if (prev != null && now - prev < 700) return; // 700 ms içinde tekrar çalma
        last.put(name, now);
        // Plays at 70% volume on both channels with priority 1, no looping and normal playback
        // rate.
        pool.play(id, 0.7f, 0.7f, 1, 0, 1f);
    }
}
