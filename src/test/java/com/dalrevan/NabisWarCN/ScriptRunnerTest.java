package com.dalrevan.NabisWarCN;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The animation scripts of the ACT files. */
@RunWith(RobolectricTestRunner.class)
public class ScriptRunnerTest {
    @Test
    public void aLoopEndWithCountLeftGoesOnToTheNextOpcode() {
        // two motions, motion 1 at 12 with its pose 0 at 14: hold 2 (0x05), loop end (0x71), frame 7
        // (0x04), yield (0x7F)
        byte[] act = {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0,
                0x05, 0, 2, 0x71, 0, 0x04, 0, 7, 0x7F, 0};
        byte[] cached = ScriptRunner.byteCache[0];
        ScriptRunner.byteCache[0] = act;
        try {
            Actor actor = new Actor();
            actor.id = 1;
            new ScriptRunner().step(actor);
            assertEquals(7, actor.frame);
            assertEquals(0, actor.state & 1);
        } finally {
            ScriptRunner.byteCache[0] = cached;
        }
    }
}
