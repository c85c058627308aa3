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
        InputState.poll();
        assertTrue(InputState.isPressed(2112));
        InputState.keyDown(4);
        InputState.poll();
        assertTrue(InputState.isPressed(260));
        assertTrue(InputState.isPressed(64));
    }

    @Test
    public void pressAndReleaseWithinOneFrameStillCounts() {
        InputState.keyDown(4);
        InputState.keyUp(4);
        InputState.nextFrame();
        assertTrue(InputState.isPressed(260));
        assertFalse(InputState.isHeld(260));
    }

    @Test
    public void clearForgetsHeldKeys() {
        InputState.keyDown(16);
        InputState.nextFrame();
        InputState.clear();
        assertFalse(InputState.isPressed(1040));
        assertFalse(InputState.isHeld(1040));
    }

    @Test
    public void keyCodesMapToMaskBits() {
        assertEquals(1, InputState.bitsOf(-6, 0));
        assertEquals(2, InputState.bitsOf(-7, 0));
        assertEquals(128, InputState.bitsOf('1', 0));
        assertEquals(16384, InputState.bitsOf('8', 6));
        assertEquals(32768, InputState.bitsOf('9', 0));
        assertEquals(65536, InputState.bitsOf('*', 0));
        assertEquals(0x20000, InputState.bitsOf('0', 0));
        assertEquals(4, InputState.bitsOf(-1, 1));
        assertEquals(8, InputState.bitsOf(-2, 6));
        assertEquals(16, InputState.bitsOf(-3, 2));
        assertEquals(32, InputState.bitsOf(-4, 5));
        assertEquals(64, InputState.bitsOf(-5, 8));
    }
}
