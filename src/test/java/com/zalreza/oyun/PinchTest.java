package com.zalreza.oyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;

/** Two fingers in the game world zoom the camera with mouse-wheel notches. */
public class PinchTest extends GameDriver {
    @Test
    public void spreadingZoomsInPinchingZoomsOutAndACameraDragIsReleased() throws Exception {
        start();
        enterGame();
        touch(MotionEvent.ACTION_DOWN, 0, 600, 400);
        // A camera drag: no idling while its finger is held, as each frame posts the next.
        touch(MotionEvent.ACTION_MOVE, 0, 660, 400);
        assertTrue(log().contains("touch 516 2 600 400\n"));
        clearLog();
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 660, 400, 760, 400);
        assertTrue(log().contains("touch 517 0 660 400\n"));
        clearLog();
        touch(MotionEvent.ACTION_MOVE, 0, 660, 400, 800, 400);
        assertEquals(10, count(log(), "touch 522 " + (120 << 16) + " 660 400\n"));
        assertEquals(0, count(log(), "touch 522 " + (-120 << 16)));
        clearLog();
        touch(MotionEvent.ACTION_MOVE, 0, 660, 400, 700, 400);
        assertEquals(25, count(log(), "touch 522 " + (-120 << 16) + " 660 400\n"));
        touch(MotionEvent.ACTION_POINTER_UP, 1, 660, 400, 700, 400);
        touch(MotionEvent.ACTION_UP, 0, 660, 400);
        idle(1000);
        assertEquals(0, count(log(), "touch 51"));
    }
}
