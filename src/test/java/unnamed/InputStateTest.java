/*
 * Checks InputState's per-frame key model. keyDown and keyUp only record changes, and nextFrame
 * latches them, so a press reads for one frame, a hold lasts until release, and a release reads
 * for the frame after keyUp. poll adds presses inside a frame, and bitsOf maps key codes and game
 * actions to mask bits. setUp clears the shared static state before each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class InputStateTest {

    @Before
    public void setUp() {
        InputState.clear();
    }

    @Test
    public void pressLastsOneFrameAndHoldUntilRelease() {
        // '5' maps to bit 2048. isPressed is true when any bit of its mask is pressed: 2113 = 2048
        // | 64 | 1 contains it, -1 has every bit, and 260 = 256 | 4 lacks it.
        InputState.keyDown(InputState.bitsOf('5', 0));
        assertFalse(InputState.isPressed(2113));
        InputState.nextFrame();
        assertTrue(InputState.isPressed(2113));
        assertTrue(InputState.isPressed(-1));
        assertFalse(InputState.isPressed(260));
        assertTrue(InputState.isHeld(2048));
        InputState.nextFrame();
        assertFalse(InputState.isPressed(2113));
        assertTrue(InputState.isHeld(2112));
        InputState.keyUp(InputState.bitsOf('5', 0));
        InputState.nextFrame();
        assertTrue(InputState.wasReleased(2048));
        assertFalse(InputState.isHeld(-1));
        InputState.nextFrame();
        assertFalse(InputState.wasReleased(2048));
    }

    @Test
    public void pollInsideATickKeepsTheFramesPresses() {
        InputState.keyDown(64);
        InputState.nextFrame();
        // A poll after keyDown(4) adds that press without dropping the 64 latched by nextFrame.
        InputState.poll();
        assertTrue(InputState.isPressed(2112));
        InputState.keyDown(4);
        InputState.poll();
        assertTrue(InputState.isPressed(260));
        assertTrue(InputState.isPressed(64));
    }

    @Test
    public void pressAndReleaseWithinOneFrameStillCounts() {
        // Down and up before one nextFrame still give a press for that frame, but no hold.
        InputState.keyDown(4);
        InputState.keyUp(4);
        InputState.nextFrame();
        assertTrue(InputState.isPressed(260));
        assertFalse(InputState.isHeld(260));
    }

    @Test
    public void keyCodesMapToMaskBits() {
        // a soft key, a digit (before its game action), the '*' key and a game action
        assertEquals(1, InputState.bitsOf(-6, 0));
        assertEquals(16384, InputState.bitsOf('8', 6));
        assertEquals(65536, InputState.bitsOf('*', 0));
        assertEquals(64, InputState.bitsOf(-5, 8));
    }
}
