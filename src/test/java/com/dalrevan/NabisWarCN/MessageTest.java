/*
 * Exercises the shared message window directly, without taps: setText loads a string with control
 * codes, and the tests then call draw, and in the timed case update, by hand while reading the
 * window's fields.
 */
package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The game's message window: its control codes and its timed pages. */
public class MessageTest extends Play {
    MessageWindow window = GameView.messageWindow;

    @Test
    public void colourNineAndAnUnknownCodeAreReadToTheEndOfTheText() throws Exception {
        window.setText("%C9a%Zb", 0, 0, 0, 0, 0, 120, 48, 0L, 1024);
        // Drawn on a thread of its own, so a draw that never returns fails the test.
        FutureTask<Void> draws = new FutureTask<>(() -> {
            for (int i = 0; i < 40; i++) {
                window.draw();
            }
            return null;
        });
        Thread thread = new Thread(draws);
        // As a daemon the thread cannot keep the JVM alive if a draw never returns; get with its
        // 10 s timeout then fails the test with a TimeoutException.
        thread.setDaemon(true);
        thread.start();
        draws.get(10, TimeUnit.SECONDS);
        assertEquals(MessageWindow.shadowColors[9], window.shadowColor);
        assertTrue("the end of the text", (window.flags & 268435456) != 0);
    }

    @Test
    public void eachPageOfATimedMessageStaysForItsDelay() {
        window.setText("one%Ptwo", 0, 0, 0, 0, 0, 120, 48, 20L, 1024);
        int calls = 0, secondPage = -1;
        // The 200-call cap ends the loop even if the window never reports isFinished; secondPage
        // holds the call at which charIndex first turns positive.
        while (!window.isFinished() && calls < 200) {
            window.update();
            window.draw();
            calls++;
            if (secondPage < 0 && window.charIndex > 0) {
                secondPage = calls;
            }
        }
        assertTrue("the first page stays 20 updates", secondPage > 20);
        assertTrue("the second page stays 20 updates", calls - secondPage > 20);
    }
}
