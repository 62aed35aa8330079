import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The race, one test a job, through the MIDlet in MicroEmulator's headless runtime. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    /** Menu row of each difficulty's track list (difficulty 0 is reached from 1 with right). */
    private static final int[] ROW = { 0, 0, 2, 1 };

    /** From the menu into the race of difficulty d, track t (car 0), until the countdown ends. */
    static RaceGame startRace(int d, int t) {
        // A zero flag is raised to 1 so the track can be chosen. A higher value, such as the 2 job
        // 8 expects after a win, is kept.
        if (GameState.flags[d][t] == 0) {
            GameState.flags[d][t] = 1;
        }
        Emulator.menuRow(ROW[d]);
        Emulator.waitMode(7);
        if (d == 0) {
            Emulator.press(Emulator.RIGHT);
        }
        // The list can keep its last row, so the cursor goes back to the top before counting t
        // rows down.
        while (GameState.cursor > 0) {
            Emulator.press(Emulator.UP);
        }
        for (int i = 0; i < t; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        // The screen after the track list differs by difficulty: mode 16 for difficulties 0 and 1,
        // mode 8 for 2 and 3.
        Emulator.waitMode(d < 2 ? 16 : 8);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(19);
        RaceGame race = Emulator.race();
        // Loading has reached step 4 before the FIRE that starts the race.
        assertEquals(4, race.loadStep);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(5);
        assertEquals("the countdown", 0, race.phase);
        // Phase 0 is the countdown and phase 1 the race, so this returns once driving is possible.
        Emulator.waitFor(() -> race.phase == 1, 6000);
        return race;
    }

    /**
     * From 16.16 fixed point to whole pixels, e.g. 300 << 16 = 19660800 gives 300. The arithmetic
     * shift floors, so -1 in fixed point gives -1.
     */
    static int x(int fixed) {
        return fixed >> 16;
    }

    /** Moves the player between two frames of the game loop, which may write it back once. */
    static void teleport(int px, int py, int heading) {
        // At most five tries. If the position never holds, it returns without failing, and the
        // caller's own checks catch it.
        for (int i = 0; i < 5; i++) {
            RaceGame.player.place(px << 16, py << 16, heading);
            Emulator.frames(1);
            // Within 16 px on both axes counts as placed.
            if (Math.abs(x(RaceGame.player.originX) - px) < 16 && Math.abs(x(RaceGame.player.originY) - py) < 16) {
                return;
            }
        }
    }

    /** Puts the player 24 px before the middle of segment seg and drives it across the line. */
    static void driveAcross(int seg) {
        int mx = (WallSegments.x1[seg] + WallSegments.x2[seg]) / 2;
        int my = (WallSegments.y1[seg] + WallSegments.y2[seg]) / 2;
        // A segment with x1 == x2 runs north-south and is crossed heading east (0) from 24 px to
        // its left. Any other segment is crossed heading north (4) from 24 px below.
        boolean acrossX = WallSegments.x1[seg] == WallSegments.x2[seg];
        // Read before the teleport, so a checkpoint counted during the move also ends the wait.
        int passed = RaceGame.player.checkpointCount;
        teleport(mx - (acrossX ? 24 : 0), my + (acrossX ? 0 : 24), acrossX ? 0 : 4);
        Emulator.canvas.keyPressed(Emulator.UP);
        // Ends on a new checkpoint, a finished race (phase 2 or more), or 30 px past the middle. A
        // missed crossing then costs little more than the drive, not the whole 8 s.
        Emulator.waitFor(() -> RaceGame.player.checkpointCount > passed || Emulator.race().phase >= 2
                || (acrossX ? x(RaceGame.player.originX) > mx + 30 : x(RaceGame.player.originY) < my - 30), 8000);
        Emulator.canvas.keyReleased(Emulator.UP);
        // One more frame, so the results of the crossing are in place before the caller checks
        // them.
        Emulator.frames(1);
    }

    @Test
    public void job1LoadingHelpAndCountdownInEveryDifficulty() {
        // Both tables are indexed by difficulty, not by the order of the loop.
        int[] pathLength = { 3, 2, 4, 8 };
        int[] opponents = { 1, 0, 0, 3 };
        for (int d : new int[] { 1, 0, 3, 2 }) {
            RaceGame race = startRace(d, 0);
            assertEquals(d, race.difficulty);
            assertEquals(64, race.tileMap.width);
            assertEquals(pathLength[d], WallSegments.pathLength);
            assertEquals(opponents[d], GameState.opponents.length);
            assertEquals("pointMode follows the difficulty", d < 2 ? 1 : 0, WallSegments.pointMode);
            assertEquals("checkpoints in any order only for difficulty 2", d == 2 ? 0 : 1, WallSegments.mode);
            Emulator.toMainMenu();
        }
    }

    @Test
    public void job2DrivingSteeringHandbrakeWallsHudAndMinimap() {
        RaceGame race = startRace(3, 0);
        Vehicle2 car = RaceGame.player;
        int startX = car.originX;
        int clock = race.remainingTime;
        Emulator.canvas.keyPressed(Emulator.UP);
        Emulator.frames(20);
        assertTrue(car.getSpeed() > 0);
        assertTrue(car.originX > startX);
        assertEquals("heading east", 0, car.angleIndex);
        Emulator.hold(Emulator.LEFT, 4);
        assertTrue("left turns counter-clockwise", car.angleIndex >= 1 && car.angleIndex <= 4);
        Emulator.hold(Emulator.RIGHT, 4);
        // '0' is held with LEFT until the car drifts.
        Emulator.canvas.keyPressed('0');
        Emulator.canvas.keyPressed(Emulator.LEFT);
        Emulator.waitFor(() -> car.drifting, 3000);
        Emulator.canvas.keyReleased(Emulator.LEFT);
        Emulator.canvas.keyReleased('0');
        Emulator.canvas.keyReleased(Emulator.UP);
        // Held long enough to brake to a stop and then reverse.
        Emulator.hold(Emulator.DOWN, 60);
        assertTrue("down brakes, then reverses", car.getSpeed() < 0);
        assertTrue("the clock counts up without a time limit", race.remainingTime > clock);

        // North into the buildings above the top road (their lowest row ends at y = 64).
        teleport(300, 110, 4);
        Emulator.hold(Emulator.UP, 40);
        // 4 px of margin below the wall row that ends at y = 64.
        assertTrue("stopped below the wall", x(car.originY) >= 64 + 4);
        assertEquals("not inside a wall tile", 0,
                race.tileMap.tileFlags[(x(car.originY) >> 4) * 64 + (x(car.originX) >> 4)]);

        // Across a grid cell's edge with the camera in the same cell, the player's cell (where
        // hits on objects are looked up) follows the car.
        teleport(GameState.cellSize - 8, 104, 0);
        Emulator.frames(2);
        assertEquals(0, GameState.playerCellX);
        teleport(GameState.cellSize + 8, 104, 0);
        Emulator.frames(2);
        // blockX staying 0 shows the camera did not change cell.
        assertEquals(0, GameState.blockX);
        assertEquals(x(car.originX) / GameState.cellSize, GameState.playerCellX);

        boolean radar = MapRenderer.showRadar;
        Emulator.press(Emulator.POUND);
        assertEquals(!radar, MapRenderer.showRadar);
        Emulator.press(Emulator.POUND);
        assertEquals(radar, MapRenderer.showRadar);
        Emulator.toMainMenu();
    }

    @Test
    public void job3OpponentsLeaveInTurnAndAreRanked() {
        RaceGame race = startRace(3, 0);
        PathFollower first = GameState.opponents[0];
        PathFollower last = GameState.opponents[2];
        // The first opponent's start is (170, 116) in whole pixels.
        Emulator.waitFor(() -> first.originX != 170 << 16 || first.originY != 116 << 16, 3000);
        assertTrue("the first has left, the last still waits", last.startDelay > 0);
        Emulator.waitFor(() -> last.startDelay == 0, 5000);
        Emulator.waitFor(() -> first.checkpointCount >= 1, 30000);
        // The ranking is sorted later in the update that counted the checkpoint.
        Emulator.frameEnd();
        assertEquals("through the first checkpoint of the path", 1, first.pathStep);
        assertTrue("the player, still at the start, is no longer first", race.playerRank > 1);
        // Racers are ranked by checkpoint count, highest first.
        assertTrue(race.racers[0].checkpointCount >= race.racers[3].checkpointCount);
        Emulator.toMainMenu();
    }

    @Test
    public void job4CheckpointsInOrderAndInAnyOrder() {
        RaceGame race = startRace(3, 0);
        Vehicle2 car = RaceGame.player;
        int[] path = WallSegments.path;
        assertEquals(path[0], WallSegments.targetSegment);
        driveAcross(path[2]);
        assertEquals("out of order counts for nothing", 0, car.checkpointCount);
        driveAcross(path[0]);
        assertEquals(1, car.checkpointCount);
        assertEquals(path[1], WallSegments.targetSegment);
        assertTrue("the message shows", GameState.messageTime > 0);
        Emulator.toMainMenu();

        startRace(2, 0);
        // Cloned so the segments used are those of the race's start, whatever later happens to
        // WallSegments.path.
        int[] hunt = WallSegments.path.clone();
        driveAcross(hunt[2]);
        assertEquals(1, RaceGame.player.checkpointCount);
        // Bit 0 of a segment's flags is cleared once it has been crossed.
        assertEquals("crossed is gone", 0, WallSegments.flags[hunt[2]] & 1);
        driveAcross(hunt[0]);
        assertEquals(2, RaceGame.player.checkpointCount);
        Emulator.toMainMenu();
    }

    @Test
    public void job5TrafficDrivesItsLanesAndIsPushed() {
        startRace(3, 1);
        assertTrue(RaceGame.trafficOn);
        Vehicle bot = null;
        long end = System.currentTimeMillis() + 20000;
        while (bot == null && System.currentTimeMillis() < end) {
            Emulator.frames(1);
            for (int i = 0; i < BotManager.count; i++) {
                Vehicle v = BotManager.bots[i];
                // A lane car between its ends, with progress strictly between 0 and 128.
                if (v.progress > 0 && v.progress < 128 && v.lane instanceof Tower) {
                    bot = v;
                }
            }
        }
        assertTrue("a car drives a lane", bot != null);
        int from = bot.fineX + bot.fineY;
        Emulator.frames(10);
        assertNotEquals(from, bot.fineX + bot.fineY);

        // Drive into it from behind, along its lane (2 px aside: boxes exactly in line on a
        // negative axis miss each other by a rounding unit).
        Vehicle hit = bot;
        // fineX and fineY carry 8 fraction bits.
        int bx = hit.fineX >> 8;
        int by = hit.fineY >> 8;
        int dx = Integer.signum(hit.targetX - hit.startX);
        int dy = Integer.signum(hit.targetY - hit.startY);
        // The headings are east 0, north 4, west 8 and south 12.
        int heading = dx > 0 ? 0 : dx < 0 ? 8 : dy > 0 ? 12 : 4;
        // 18 px behind along the lane and 2 px aside. For an eastbound lane this is (bx - 18, by -
        // 6).
        teleport(bx - 18 * dx + 2 * dy, by - 18 * dy - 8 + 2 * dx, heading);
        Emulator.canvas.keyPressed(Emulator.UP);
        Emulator.waitFor(() -> hit.laneState == 3, 8000);
        Emulator.canvas.keyReleased(Emulator.UP);
        assertTrue("pushed", hit.dirX != 0 || hit.dirY != 0);

        // A traffic light and an object near the camera, knocked over by driving onto them.
        int light = -1;
        int object = -1;
        // The first light and the first object found in the four cells around the camera.
        for (int k = 0; k < 4; k++) {
            GridCell c = GameState.blockCells[k];
            if (c.lightCount > 0 && light == -1) {
                light = c.lightStart;
            }
            if (c.objectCount > 0 && object == -1) {
                object = c.objectStart;
            }
        }
        assertTrue(light >= 0 && object >= 0);
        // Effectively final copies for the lambdas.
        int knocked = light;
        teleport(TrackObjects.posX[light], TrackObjects.posY[light], 0);
        Emulator.waitFor(() -> TrackObjects.knockTicks[knocked] > 0, 3000);
        int thrown = object;
        teleport(Sprites.xPositions[object], Sprites.yPositions[object], 0);
        Emulator.waitFor(() -> Sprites.states[thrown] > 0, 3000);
        Emulator.toMainMenu();
    }

    @Test
    public void job6PedestriansWalkThePavementAndStepAside() {
        startRace(1, 0);
        TileMap map = Emulator.race().tileMap;
        // Walkers more than GameState.cellSize from the car are moved to a new start on every
        // update, so the test watches one two tiles inside that distance, which stays the same
        // walker, and not next to the car, where it would step aside. It takes one seen walking,
        // since one held up for long makes up the time in longer moves once free. Starts come
        // from a 50-byte noise cycle, which can keep walkers away from one place for good; then
        // the next crossing or heading (which picks other start cells) is tried.
        int reach = GameState.cellSize - 32;
        int[][] spots = { { x(RaceGame.player.originX), x(RaceGame.player.originY) }, { 504, 104 }, { 104, 504 }, { 504, 504 } };
        int[] seenX = new int[WalkerManager.count];
        int[] seenY = new int[WalkerManager.count];
        Walker walker = null;
        // Each spot is tried with headings 0, 4, 8 and 12 in turn, 16 tries in all.
        for (int c = 0; walker == null && c < 4 * spots.length; c++) {
            teleport(spots[c % spots.length][0], spots[c % spots.length][1], c / spots.length * 4);
            // The walkers measure from 9 px right of and below the car's origin.
            int carX = x(RaceGame.player.originX) + 9;
            int carY = x(RaceGame.player.originY) + 9;
            long end = System.currentTimeMillis() + 5000;
            while (walker == null && System.currentTimeMillis() < end) {
                Emulator.frameEnd();
                for (int i = 0; i < WalkerManager.count; i++) {
                    Walker w = WalkerManager.walkers[i];
                    int dx = Math.abs(w.lastX - carX);
                    int dy = Math.abs(w.lastY - carY);
                    int stepX = Math.abs(w.lastX - seenX[i]);
                    int stepY = Math.abs(w.lastY - seenY[i]);
                    // Taken only if it moved at most a tile per axis since the last frame, is
                    // within reach on both axes, and is more than 48 px away on at least one.
                    if (stepX + stepY > 0 && stepX <= 16 && stepY <= 16 && dx < reach && dy < reach && (dx > 48 || dy > 48)) {
                        int tile = map.tileIds[(w.lastY >> 4) * 64 + (w.lastX >> 4)] & 255;
                        assertTrue("on pavement: " + tile, tile >= 17 && tile <= 75 || tile == 161);
                        walker = w;
                    }
                    // Stored after the check, so the next frame compares against this frame.
                    seenX[i] = w.lastX;
                    seenY[i] = w.lastY;
                }
            }
        }
        assertTrue("a walker near the car", walker != null);
        Walker near = walker;
        int wx = near.lastX;
        int wy = near.lastY;
        Emulator.waitFor(() -> near.lastX != wx || near.lastY != wy, 10000);
        assertTrue("walks a tile at a time", Math.abs(near.lastX - wx) <= 16 && Math.abs(near.lastY - wy) <= 16);
        // The car onto the walker, again whenever it has walked off before a check saw it react.
        Emulator.waitFor(() -> {
            if (near.state == 0) {
                // Puts the walkers' measuring point (origin + 9) on the walker. Subtraction binds
                // tighter than the shift.
                RaceGame.player.place(near.lastX - 9 << 16, near.lastY - 9 << 16, 0);
            }
            return near.state != 0;
        }, 3000);
        Emulator.toMainMenu();
    }

    @Test
    public void job7PauseMenuRows() {
        RaceGame race = startRace(3, 0);
        // Phase 4 is the paused race.
        Emulator.press(Emulator.STAR);
        assertEquals(4, race.phase);
        Emulator.press(Emulator.FIRE);
        assertEquals("resume", 1, race.phase);

        Emulator.press(Emulator.STAR);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(19);
        assertEquals("restart reloads", 4, race.loadStep);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(5);
        Emulator.waitFor(() -> race.phase == 1, 6000);

        Emulator.press(Emulator.STAR);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(9);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMode(5);
        assertEquals("back into the paused race", 4, race.phase);

        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(3, GameState.cursor);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(15);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMode(5);
        assertEquals(4, race.phase);

        while (GameState.cursor != 4) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(4);
    }

    @Test
    public void job8FinishWinStoresAndUnlocksLoseRetries() {
        Emulator.toMainMenu();
        // A stored time high enough that any real win beats it.
        GameState.stats[0][0] = 65000;
        RaceGame race = startRace(3, 0);
        for (int i = 0; i < WallSegments.pathLength; i++) {
            driveAcross(WallSegments.path[i]);
        }
        assertEquals("won", 2, race.phase);
        assertTrue(race.score > 0 && race.score < 65000);
        assertEquals("a better time is stored", race.score, GameState.stats[0][0]);
        Emulator.waitFor(() -> race.countdown <= 0, 6000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(7);
        assertEquals("done", 2, GameState.flags[3][0]);
        byte[] saved = GameState.loadRecord(0);
        // Job flags sit at byte 6 + difficulty * 4 + track, here 18.
        assertEquals("saved", 2, saved[6 + 3 * 4]);

        // A win that unlocks: the second day job unlocks car 1 with its message.
        GameState.flags[1][0] = 2;
        RaceGame day = startRace(1, 1);
        for (int i = 0; i < WallSegments.pathLength; i++) {
            driveAcross(WallSegments.path[i]);
        }
        assertEquals(2, day.phase);
        Emulator.waitFor(() -> day.countdown <= 0, 6000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(17);
        assertEquals(60, Emulator.canvas.unlockText);
        assertFalse(GameState.carLocked[1]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMode(16);

        // A night job has no time limit: the clock counts up and the score is the time taken.
        RaceGame night = startRace(0, 0);
        for (int i = 0; i < WallSegments.pathLength; i++) {
            driveAcross(WallSegments.path[i]);
        }
        assertEquals(2, night.phase);
        // The score counts in tenths of the clock's units, so it cannot exceed a tenth of the time
        // shown.
        assertTrue("time taken: " + night.score, night.score > 0 && night.score <= night.remainingTime / 10);

        // Lost to the clock; back retries.
        GameState.flags[2][0] = 1;
        RaceGame hunt = startRace(2, 0);
        // Set between two frames, so that the clock's update does not write over it.
        Emulator.frameEnd();
        // Little time left, so the race is lost quickly.
        hunt.remainingTime = 500;
        Emulator.waitFor(() -> hunt.phase == 3, 3000);
        Emulator.waitFor(() -> hunt.countdown <= 0, 6000);
        // SOFT_RIGHT after a loss reloads the same job.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMode(19);
        assertEquals(2, hunt.difficulty);
        Emulator.toMainMenu();
    }
}
