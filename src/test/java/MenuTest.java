/*
 * Drives the real menu screens by key presses through Emulator and checks GameState.mode and
 * GameState.cursor after each step. Methods are named job1 to job8 and run in name order, so job1
 * watches the start-up sequence, and job6 saves a name that its own restart check reads back. Most
 * jobs begin with Emulator.toMainMenu or menuRow, so each one starts from the main menu, mode 4,
 * whatever screen the job before it left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens, one test a job, run in MicroEmulator's headless runtime. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Each key gets a full press, held two frames and then released, followed by one frame before
     * the next key.
     */
    private static void pressAll(int... keys) {
        for (int key : keys) {
            Emulator.press(key);
        }
    }

    @Test
    public void job1StartShowsSplashLogosTitleThenMenu() {
        // Each change of mode the poll sees is recorded in order; the poll runs about every 5 ms,
        // so this is a sample, and the test asks only that mode 1 shows up before mode 2.
        List<Integer> modes = new ArrayList<>();
        Emulator.start();
        Emulator.waitFor(() -> {
            if (modes.isEmpty() || modes.get(modes.size() - 1) != GameState.mode) {
                modes.add(GameState.mode);
            }
            return GameState.mode == 3;
        }, 20000);
        // When mode 2 never appears, indexOf(2) is -1, so the second comparison fails as well.
        assertTrue(modes.toString(), modes.indexOf(1) >= 0 && modes.indexOf(1) < modes.indexOf(2));
        assertEquals("[the texts are loaded]", "Press any key", GameState.texts[1]);
        Emulator.frames(3);
        // '7' is character 55, the key code of digit 7; the title screen moves on for it just as
        // for any other key.
        Emulator.press('7');
        Emulator.waitMode(4);
        assertEquals(0, GameState.cursor);
    }

    @Test
    public void job2MainMenuWrapsAndBackAsksToQuit() {
        Emulator.toMainMenu();
        // UP on row 0 wraps to row 5 and DOWN on row 5 wraps to row 0, so the main menu has six
        // rows that wrap at both ends.
        Emulator.press(Emulator.UP);
        assertEquals(5, GameState.cursor);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, GameState.cursor);
        pressAll(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals(3, GameState.cursor);
        // Back on the main menu opens mode 18, and a second back closes it without quitting.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMode(18);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMode(4);
    }

    @Test
    public void job3TrackSelectForEveryDifficulty() {
        // Row 0 opens track select with difficulty 1; rows 1 and 2 give difficulties 3 and 2, as
        // asserted below.
        Emulator.menuRow(0);
        Emulator.waitMode(7);
        RaceGame race = Emulator.race();
        assertEquals(1, race.difficulty);
        pressAll(Emulator.DOWN, Emulator.DOWN);
        assertEquals(2, GameState.cursor);
        Emulator.press(Emulator.FIRE);
        assertEquals("a locked track is refused", 7, GameState.mode);
        // The cursor stops at row 3 rather than wrapping: two downs from row 2 still leave it on
        // 3.
        pressAll(Emulator.DOWN, Emulator.DOWN);
        assertEquals(3, GameState.cursor);
        // RIGHT lowers the difficulty from 1 to 0 and puts the cursor back on row 0; track 0 of
        // difficulty 0 is refused, and LEFT brings difficulty 1 back, whose track 0 opens the
        // story page, mode 16.
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, race.difficulty);
        assertEquals(0, GameState.cursor);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, GameState.mode);
        Emulator.press(Emulator.LEFT);
        assertEquals(1, race.difficulty);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(16);
        assertEquals(0, GameState.track);

        Emulator.menuRow(1);
        Emulator.waitMode(7);
        assertEquals(3, race.difficulty);
        // On difficulty 3 the first track leads straight to car select, mode 8, without a story
        // page.
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(8);

        Emulator.menuRow(2);
        Emulator.waitMode(7);
        assertEquals(2, race.difficulty);
        Emulator.press(Emulator.FIRE);
        assertEquals("every checkpoint track starts locked", 7, GameState.mode);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMode(4);
    }

    @Test
    public void job4CarSelectRefusesLockedCarsThenLoads() {
        // Car select starts on car 0, and its cursor clamps at both ends: LEFT on 0 stays on 0,
        // and three RIGHTs from car 1 stop at car 3.
        Emulator.menuRow(1);
        Emulator.waitMode(7);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(8);
        assertEquals(0, GameState.cursor);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, GameState.cursor);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("car 1 is locked", 8, GameState.mode);
        pressAll(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(3, GameState.cursor);
        pressAll(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.FIRE);
        // The load may already have moved past mode 6 by the next poll, so either that mode or
        // mode 19 is accepted before the car is checked.
        Emulator.waitFor(() -> GameState.mode == 6 || GameState.mode == 19, 5000);
        assertEquals(0, RaceGame.player.carType);
        // The player's image slot comes from the carImages entry of the chosen car type.
        assertEquals(GameState.carImages[0], RaceGame.player.imageSlot);
        Emulator.waitMode(19);
        Emulator.toMainMenu();
    }

    @Test
    public void job5StoryPageScrollsAndLeadsToTheRace() {
        Emulator.menuRow(0);
        Emulator.waitMode(7);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(16);
        assertEquals(0, Emulator.race().phase);
        // Holding DOWN for six frames scrolls the page and leaves it paused with an offset above
        // 0.
        Emulator.hold(Emulator.DOWN, 6);
        assertTrue(Emulator.canvas.scrollPaused);
        assertTrue(Emulator.canvas.scrollOffset > 0);
        // Back from the story page returns to track select; selecting again and then confirming
        // the page starts the race load.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMode(7);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(16);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameState.mode == 6 || GameState.mode == 19, 5000);
        assertEquals("the day shift drives car 0", 0, RaceGame.player.carType);
        Emulator.waitMode(19);
        Emulator.toMainMenu();
    }

    @Test
    public void job6OptionsNameSoundHelpAndSavedState() {
        // Row 4 opens options, mode 9, on the name row.
        Emulator.menuRow(4);
        Emulator.waitMode(9);
        assertEquals(0, GameState.cursor);
        // Each '0' removes one character, so eight presses empty any saved name of up to eight
        // characters.
        for (int i = 0; i < 8; i++) {
            Emulator.press('0');
        }
        assertEquals("", GameState.nameField.getText());
        // Two presses of 4 cycle G to H; 3 commits H and leaves D pending.
        pressAll('4', '4', '3');
        assertEquals("H", GameState.nameField.getText());
        assertEquals('D', GameState.nameField.getPendingChar());
        // Thirty frames are more than the 25 idle ticks Messages waits, so the pending D is
        // committed.
        Emulator.frames(30);
        assertEquals("HD", GameState.nameField.getText());
        assertEquals('\0', GameState.nameField.getPendingChar());

        boolean sound = SoundPlayer.isEnabled();
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameState.cursor);
        // On the sound row LEFT toggles sound; DOWN from row 1 lands on row 3, and selecting it
        // opens help, mode 15.
        Emulator.press(Emulator.LEFT);
        assertEquals(!sound, SoundPlayer.isEnabled());
        Emulator.press(Emulator.DOWN);
        assertEquals("the vibration row is skipped", 3, GameState.cursor);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(15);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMode(9);

        assertEquals("options reopen on the name row", 0, GameState.cursor);
        // Two '0' presses delete "HD", and leaving the empty name row puts texts[33] back as the
        // name.
        pressAll('0', '0', Emulator.DOWN);
        assertEquals("an emptied name gets the default back", GameState.texts[33],
                GameState.nameField.getText());
        // One '0' removes the last letter of "Player", and two presses of 9 cycle W to X, which
        // the idle frames commit to give "PlayeX"; back to the main menu then stores it.
        pressAll(Emulator.UP, '0', '9', '9');
        Emulator.frames(30);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMode(4);
        assertEquals("PlayeX", GameState.nameField.getText());

        // What a restart reads back: GameLoop's constructor calls loadState.
        byte[][] flags = new byte[4][];
        // Name, sound and flags[3][3] are changed after saving, so loadState must bring all three
        // back from the record; assertArrayEquals compares the rows of the byte arrays one by one.
        for (int i = 0; i < 4; i++) {
            flags[i] = GameState.flags[i].clone();
        }
        GameState.nameField = new Messages(6, "other");
        SoundPlayer.setEnabled(sound);
        GameState.flags[3][3] = 2;
        GameState.loadState();
        assertEquals("PlayeX", GameState.nameField.getText());
        assertEquals(!sound, SoundPlayer.isEnabled());
        assertArrayEquals(flags, GameState.flags);
        // Only the in-memory sound switch is set back to its starting value.
        SoundPlayer.setEnabled(sound);
    }

    @Test
    public void job7StatsPages() {
        // Row 3 opens the three stats pages, modes 11 to 13; RIGHT on the last page stays on mode
        // 13, LEFT steps back, and select on the first page returns to the main menu.
        Emulator.menuRow(3);
        Emulator.waitMode(11);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitMode(12);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitMode(13);
        Emulator.press(Emulator.RIGHT);
        assertEquals(13, GameState.mode);
        Emulator.press(Emulator.LEFT);
        Emulator.waitMode(12);
        Emulator.press(Emulator.LEFT);
        Emulator.waitMode(11);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(4);
    }

    @Test
    public void job8CreditsLoadScrollAndClose() {
        Emulator.menuRow(5);
        Emulator.waitMode(10);
        // 79 is 7 blank lead-in lines plus 72 credit lines.
        assertEquals("7 blank lead-in lines and the 72 credit lines", 79, Emulator.canvas.lineCount);
        assertNull("the source lines are released once copied", GameState.lines);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMode(4);
    }
}
