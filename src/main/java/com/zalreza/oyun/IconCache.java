/*
 * Turns icon file names into bitmaps delivered by native code. get() answers from the static
 * cache, or registers the callback, issues one Native.requestImage per file and starts a single
 * poll chain on the main looper. poll calls Native.takeImage for each waiting file, caches valid
 * results and calls every callback waiting on that file. A file leaves the waiting list after 80
 * empty polls or once any answer arrives.
 */
package com.zalreza.oyun;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// İkon adını native taraftan gelen bitmap'e çeviren cache.
//
// Async: get() cache'te varsa anında döner; yoksa istek gönderir, 100ms'lik
// ortak yoklayıcı ile sonucu bekler, hazır olunca callback çağırır.
final class IconCache {
    interface Cb { void onIcon(Bitmap b); }

    private static final Map<String, Bitmap> cache = new HashMap<>();
    private static final Map<String, List<Cb>> waiting = new HashMap<>();
    private static final Map<String, Integer> tries = new HashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a poll is posted; keeps the chain single.
     */
    private static boolean polling = false;
    private static final Runnable poll = new Runnable() {
        @Override public void run() {
            List<String> done = new ArrayList<>();
            for (Map.Entry<String, List<Cb>> w
                 : new ArrayList<>(waiting.entrySet())) {
                String file = w.getKey();
                int[] out = Native.takeImage(file);
                if (out == null) {
                    int tried = tries.get(file) + 1;
                    tries.put(file, tried);
                    // ~8sn cevap gelmezse beklemeyi bırak.
                    if (tried > 80) done.add(file);
                    continue;
                }
                done.add(file);
                // An answer without positive width and height is dropped. Its callbacks never run
                // and nothing is cached, so a later get() requests it again.
                if (out.length > 2 && out[0] > 0 && out[1] > 0) {
                    // Pixels start at index 2, with a stride equal to the width.
                    Bitmap b = Bitmap.createBitmap(out, 2, out[0], out[0],
                        out[1], Bitmap.Config.ARGB_8888);
                    cache.put(file, b);
                    for (Cb cb : w.getValue()) cb.onIcon(b);
                }
            }
            for (String f : done) { waiting.remove(f); tries.remove(f); }
            if (!waiting.isEmpty()) handler.postDelayed(this, 100L);
            else polling = false;
        }
    };

    private IconCache() {}

    static Bitmap peek(String file) { return cache.get(file); }

    // Cache'te yoksa istek verir; hazır olunca aynı dosyayı bekleyen
    // hepsini haberdar eder.
    static void get(String file, Cb cb) {
        if (file == null || file.isEmpty()) return;
        Bitmap now = cache.get(file);
        // A cached hit calls back synchronously, before get() returns.
        if (now != null) { cb.onIcon(now); return; }
        List<Cb> w = waiting.get(file);
        if (w == null) {
            w = new ArrayList<>();
            waiting.put(file, w);
            tries.put(file, 0);
            Native.requestImage(file);
        }
        w.add(cb);
        // The first poll runs after 80 ms, later ones every 100 ms.
        if (!polling) { polling = true; handler.postDelayed(poll, 80L); }
    }
}
