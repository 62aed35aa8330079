/*
 * Tests the static helpers of GameState, GameCanvas and Midtown inside the running emulator,
 * because the texts, menu font and record store exist only after Emulator.start. Tests that change
 * the shared static tables first copy what they touch and restore it in a finally block, so later
 * tests in the same JVM still see the shipped flags, locks, stats and name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules in GameState and GameCanvas that the menu jobs rest on, with the shipped tables. */
public class GameStateTest {

    @BeforeClass
    public static void startGame() {
        // Emulator.start returns at once when a canvas already exists, so every test class in the
        // JVM shares one running game.
        Emulator.start();
    }

    @Test
    public void isqrtMatchesTheTrueRootInEveryRange() {
        // Each power of four is paired with the value one below it, and 2147395599 is one below
        // 46340 squared, the largest square an int can hold; the inner loop checks every value
        // from n - 2 to n + 2 against Math.sqrt.
        int[] samples = { 0, 1, 2, 255, 256, 1023, 1024, 4095, 4096, 16383, 16384, 65535, 65536,
            262143, 262144, 1048575, 1048576, 4194303, 4194304, 16777215, 16777216, 67108863,
            67108864, 268435455, 268435456, 1073741823, 1073741824, 2147395599 };
        for (int n : samples) {
            for (int d = -2; d <= 2; d++) {
                // Long arithmetic and the clamp at 0 keep the offsets around 0 and 1 from
                // producing negative inputs, which are checked once on their own below.
                long m = Math.max(0L, (long) n + d);
                assertEquals("isqrt(" + m + ")", (int) Math.floor(Math.sqrt(m)), GameState.isqrt((int) m));
            }
        }
        // A dense sweep of every seventh value below 70000 also covers the small numbers between
        // the samples.
        for (int n = 0; n < 70000; n += 7) {
            assertEquals((int) Math.floor(Math.sqrt(n)), GameState.isqrt(n));
        }
        assertEquals("negative input", 0, GameState.isqrt(-5));
    }

    @Test
    public void angleSectorGoesRoundTheCircleCounterClockwise() {
        // The origin has no direction, so it gets -1 instead of a sector.
        assertEquals(-1, GameState.angleSector(0, 0));
        // Sixteen points at 22.5 degree steps on a circle of radius 1000, rounded to whole pixels;
        // k = 4 gives (0, 1000), which must be sector 4, so sectors count up counter-clockwise
        // from the positive x axis.
        for (int k = 0; k < 16; k++) {
            double a = 2 * Math.PI * k / 16;
            int x = (int) Math.round(1000 * Math.cos(a));
            int y = (int) Math.round(1000 * Math.sin(a));
            assertEquals("sector of " + k + " * 22.5 degrees", k, GameState.angleSector(x, y));
        }
        // A short vector on the negative x axis still gives sector 8, so only the direction
        // counts, not the length.
        assertEquals("negative x axis", 8, GameState.angleSector(-50, 0));
    }

    @Test
    public void unlockForOpensTracksCarsAndSeries() {
        // The rows are cloned so that the finally block can copy the shipped values back into the
        // same arrays instead of swapping the arrays out.
        byte[][] flags = new byte[4][];
        for (int i = 0; i < 4; i++) {
            flags[i] = GameState.flags[i].clone();
        }
        boolean[] carLocked = GameState.carLocked.clone();
        try {
            // A row is a series and a column is one of its tracks; the test writes 2 to mark a
            // track as finished and then reads 1 as open, while unlockFor returns -1 when it
            // reports nothing new.
            GameState.flags[3][0] = 2;
            assertEquals(-1, GameState.unlockFor(3, 0));
            assertEquals("the next track of a race series stays as it was", 1, GameState.flags[3][1]);
            GameState.flags[3][1] = 2;
            assertEquals(-1, GameState.unlockFor(3, 1));
            assertEquals(1, GameState.flags[3][2]);
            GameState.flags[3][2] = 2;
            GameState.unlockFor(3, 2);
            assertEquals(1, GameState.flags[3][3]);
            GameState.flags[3][3] = 2;
            // Finishing the last track of series 3 returns 61 and opens track 0 of series 2.
            assertEquals("the checkpoint series opens", 61, GameState.unlockFor(3, 3));
            assertEquals(1, GameState.flags[2][0]);

            // Two finished tracks in series 1 return 60, clear carLocked[1] and open track 2.
            GameState.flags[1][0] = 2;
            GameState.flags[1][1] = 2;
            assertEquals("two day jobs unlock car 1", 60, GameState.unlockFor(1, 1));
            assertFalse(GameState.carLocked[1]);
            assertEquals(1, GameState.flags[1][2]);
            GameState.flags[1][3] = 2;
            assertEquals("the night series opens", 61, GameState.unlockFor(1, 3));
            assertEquals(1, GameState.flags[0][0]);

            GameState.flags[0][3] = 2;
            assertEquals(60, GameState.unlockFor(0, 3));
            assertFalse(GameState.carLocked[2]);
            // Car 3 unlocks only once the last track of series 0, 1, 2 and 3 is marked done.
            GameState.flags[2][3] = 2;
            assertEquals("every last track done unlocks car 3", 60, GameState.unlockFor(2, 3));
            assertFalse(GameState.carLocked[3]);
        } finally {
            for (int i = 0; i < 4; i++) {
                System.arraycopy(flags[i], 0, GameState.flags[i], 0, 4);
            }
            System.arraycopy(carLocked, 0, GameState.carLocked, 0, 4);
        }
    }

    @Test
    public void saveAndLoadRoundTrip() {
        // Only stats[0] and stats[1] are cloned; the name field is kept by reference, since the
        // test replaces the whole object.
        int[][] stats = { GameState.stats[0].clone(), GameState.stats[1].clone() };
        Messages name = GameState.nameField;
        try {
            // 65000 is above the largest signed short, 32767, so a signed read would bring it back
            // as a negative number.
            GameState.stats[0][2] = 65000;
            GameState.stats[1][1] = 300;
            GameState.nameField = new Messages(6, "ZED");
            GameState.carLocked[2] = false;
            GameState.flags[2][1] = 2;
            GameState.saveState();
            // Every saved value is overwritten before loadState, so each assert proves the value
            // came from the record and not from memory.
            GameState.stats[0][2] = 1;
            GameState.stats[1][1] = 1;
            GameState.nameField = new Messages(6, "");
            GameState.carLocked[2] = true;
            GameState.flags[2][1] = 0;
            GameState.loadState();
            assertEquals("stats are unsigned shorts", 65000, GameState.stats[0][2]);
            assertEquals(300, GameState.stats[1][1]);
            assertEquals("ZED", GameState.nameField.getText());
            assertFalse(GameState.carLocked[2]);
            assertEquals(2, GameState.flags[2][1]);
        } finally {
            // Putting the values back and saving again leaves the record as it was before, which
            // later tests read through loadState.
            GameState.stats[0] = stats[0];
            GameState.stats[1] = stats[1];
            GameState.nameField = name;
            GameState.carLocked[2] = true;
            GameState.flags[2][1] = 0;
            GameState.saveState();
        }
    }

    @Test
    public void readByteArrayReadsAllFromAStreamThatGivesOneByteAtATime() throws Exception {
        // Each read call hands over at most one byte, so a reader that trusts one call to fill its
        // buffer would return a partly filled array.
        java.io.InputStream slow = new java.io.ByteArrayInputStream(new byte[] { 0, 3, 7, 8, 9, 0, 1, 5 }) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        java.io.DataInputStream in = new java.io.DataInputStream(slow);
        // The bytes 0, 3 read as a length of 3, followed by 7, 8, 9; then 0, 1 read as a length of
        // 1, followed by 5.
        assertArrayEquals(new byte[] { 7, 8, 9 }, Midtown.readByteArray(in));
        assertArrayEquals("the next array starts where the last one ended", new byte[] { 5 }, Midtown.readByteArray(in));
    }

    @Test
    public void readLinesEndsLinesAtCrAndCrLf() {
        String[] lines = new String[5];
        // Only five slots are given; the expected value shows that CR and CRLF end a line, that a
        // lone LF is dropped so two pieces join, and that the remaining slots hold "".
        GameState.readLines("/lines.txt", lines, 5);
        assertArrayEquals("LF alone ends no line; it is dropped",
                new String[] { "one", "two", "threefour", "", "" }, lines);
        // The text table loaded at start holds 123 entries; entry 33 is the default player name
        // that the options test expects back for an emptied name.
        assertEquals(123, GameState.texts.length);
        assertEquals("Player", GameState.texts[33]);
        assertEquals("Midtown (c) 2026", GameState.texts[121]);
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlines() {
        javax.microedition.lcdui.Font font = GameState.menuFont;
        // Empty text yields no lines, and a newline forces a break even when the text would fit.
        assertEquals(0, GameCanvas.wrapText("", 100, font));
        assertEquals(1, GameCanvas.wrapText("short", 200, font));
        assertEquals(2, GameCanvas.wrapText("first\nsecond", 200, font));
        assertEquals("first", GameCanvas.wrappedLines[0]);
        assertEquals("second", GameCanvas.wrappedLines[1]);
        String text = "the quick brown fox jumps over the lazy dog again and again";
        int lines = GameCanvas.wrapText(text, 80, font);
        // Each line must be narrower than the limit or else contain no space, which means a single
        // word too wide to break; rejoining with single spaces must rebuild the text, so breaks
        // happen only at spaces and each of those spaces is dropped.
        assertTrue(lines > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines; i++) {
            assertTrue(GameCanvas.wrappedLines[i], font.stringWidth(GameCanvas.wrappedLines[i]) < 80
                    || GameCanvas.wrappedLines[i].indexOf(' ') < 0);
            joined.append(i == 0 ? "" : " ").append(GameCanvas.wrappedLines[i]);
        }
        assertEquals(text, joined.toString());
    }
}
