/*
 * Finds the game loop thread by looking through every live thread's stack for a frame of
 * Midtown.run, opens the quit question from the main menu and presses select on it directly, then
 * waits up to five seconds for that thread to end. The key is pressed straight on the canvas, with
 * no release or frame wait, because the loop may no longer run frames.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Main menu, back, select: the game loop ends and the MIDlet is destroyed. */
public class QuitTest {

    @Test
    public void selectOnTheQuitQuestionEndsTheMidlet() throws Exception {
        Emulator.toMainMenu();
        Thread loop = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("Midtown") && e.getMethodName().equals("run")) {
                    loop = t;
                }
            }
        }
        assertNotNull(loop);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMode(18);
        Emulator.canvas.keyPressed(Emulator.FIRE);
        loop.join(5000);
        assertFalse("the game thread has ended", loop.isAlive());
    }
}
