import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: runs Midtown in MicroEmulator's headless runtime (records kept in memory), once per
 * test JVM, and presses keys on its canvas as the emulator's key handling does.
 */
final class Emulator {
    /**
     * Negative codes are the canvas's game and soft keys; STAR and POUND are the character codes
     * of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8, STAR = 42, POUND = 35;
    static GameCanvas canvas;

    /**
     * Synchronized with the null check so the emulator starts once per JVM and later calls reuse
     * its canvas.
     */
    static synchronized void start() {
        if (canvas != null) {
            return;
        }
        Thread host = new Thread(() -> Headless.main(new String[] {
            "--usesystemclassloader", "--resizableDevice", "240", "320", "Midtown" }));
        // A daemon thread, so the emulator does not keep the test JVM running.
        host.setDaemon(true);
        host.start();
        waitFor(() -> Midtown.display != null && Midtown.display.getCurrent() instanceof GameCanvas, 20000);
        canvas = (GameCanvas) Midtown.display.getCurrent();
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // Fails the test once the deadline passes, polling every 5 ms.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitMode(int mode) {
        // Both mode and nextMode must match, so a pending switch has finished; then two frames let
        // the new screen run.
        waitFor(() -> GameState.mode == mode && GameState.nextMode == mode, 10000);
        frames(2);
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // A frame is counted as a change of modeTicks.
            int seen = GameState.modeTicks;
            waitFor(() -> GameState.modeTicks != seen, 5000);
        }
    }

    /** Waits until the game loop has ended a frame; it then sleeps until the next one. */
    static void frameEnd() {
        long ended = Midtown.instance.lastUpdateTime;
        waitFor(() -> Midtown.instance.lastUpdateTime != ended, 5000);
    }

    static void press(int keyCode) {
        hold(keyCode, 2);
    }

    /**
     * Presses just after a frame has ended: the game drops select and any-key at the end of each
     * frame, so a press landing inside an update after its check would be lost.
     */
    static void hold(int keyCode, int frameCount) {
        frameEnd();
        canvas.keyPressed(keyCode);
        frames(frameCount);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** From the start or any menu screen back to the main menu. */
    static void toMainMenu() {
        start();
        // Bounded at 100 steps. Each branch sends what leaves the current screen, until mode 4,
        // the main menu, is reached.
        for (int i = 0; i < 100 && GameState.mode != 4; i++) {
            int mode = GameState.mode;
            if (mode == 6 || mode == 5 && race().phase == 0) {
                frames(5);
            } else if (mode == 5 && race().phase == 1) {
                press(STAR);
            } else if (mode == 5 && race().phase == 4) {
                while (GameState.cursor != 4) {
                    press(DOWN);
                }
                press(FIRE);
            } else {
                boolean select = mode <= 3 || mode == 5 || mode >= 11 && mode <= 13 || mode == 17
                        || mode == 19 || mode == 16 && race().phase != 0;
                press(select ? FIRE : SOFT_RIGHT);
            }
        }
        waitMode(4);
    }

    /** The race the canvas shows (the game holds it privately). */
    static RaceGame race() {
        try {
            // The field is private, so it is read by reflection.
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("game");
            field.setAccessible(true);
            return (RaceGame) field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the main menu to row r, selected. */
    static void menuRow(int row) {
        toMainMenu();
        while (GameState.cursor != row) {
            press(DOWN);
        }
        press(FIRE);
    }
}
