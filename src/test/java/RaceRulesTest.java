/*
 * Loads the race on the shipped map step by step, as the loading screen does, and then calls the
 * map, wall, racer, traffic and walker code directly. Positions are 16.16 fixed point, so x << 16
 * is a pixel and originX >> 20 is a column of 16 px tiles, on a map 64 tiles wide. Tests that move
 * the player car put it back at (170, 92) with heading 0, and tests that change WallSegments,
 * TileLoader or the racer order restore them in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the race rests on, on the shipped map, loaded the way the loading screen does. */
public class RaceRulesTest {
    private static RaceGame race;

    @BeforeClass
    public static void loadTheRace() {
        Emulator.toMainMenu();
        race = Emulator.race();
        // Mode 3, track 0 and car type 0 match the rawGrid[3][0] layout loaded below.
        race.setMode((byte) 3, (byte) 0);
        race.setCarType((byte) 0);
        // loadStep starts again at 0, and each loadLevel call advances it, so the loop repeats
        // until it reaches 4.
        race.loadStep = 0;
        Emulator.canvas.renderMap();
        while (race.loadStep != 4) {
            race.loadLevel(GameState.rawGrid[3][0]);
        }
        // The camera over the start, as the race screen's first paint sets it.
        Emulator.canvas.onEnter();
    }

    private static int node(int x, int y) {
        // Maps a pixel position to the index of the nearest path node.
        return race.tileMap.nearestNode((short) x, (short) y);
    }

    @Test
    public void findPathJoinsFarNodesAlongLinksAndFailsForAnUnlinkedNode() {
        TileMap map = race.tileMap;
        short[] path = new short[40];
        int from = node(104, 104);
        int to = node(904, 904);
        // Going from (104, 104) to (904, 904) is 800 + 800 = 1600 px, which makes 16 links of 100
        // and so 17 nodes, both ends included.
        int length = map.findPath(path, (short) from, (short) to);
        assertEquals("16 steps of 100 px along the roads", 17, length);
        assertEquals(from, path[0]);
        assertEquals(to, path[length - 1]);
        for (int i = 0; i + 1 < length; i++) {
            assertEquals("linked", 100, map.findLink(path[i], path[i + 1]));
        }
        // A path from a node to itself is one node long; slot 129 has no links, so no path reaches
        // it and the length is 0.
        assertEquals(1, map.findPath(path, (short) to, (short) to));
        assertEquals("no links lead to a free slot", 0, map.findPath(path, (short) from, (short) 129));
    }

    @Test
    public void hitTestCrossingInBothPointModesAndBothConsumeModes() {
        // The segment arrays and both modes are saved, then replaced by a single vertical wall at
        // x = 100 running from y = 50 to y = 150.
        int[][] saved = { WallSegments.x1, WallSegments.y1, WallSegments.x2, WallSegments.y2, WallSegments.flags };
        byte pointMode = WallSegments.pointMode;
        byte consumeMode = WallSegments.consumeMode;
        try {
            WallSegments.x1 = new int[] { 100 };
            WallSegments.y1 = new int[] { 50 };
            WallSegments.x2 = new int[] { 100 };
            WallSegments.y2 = new int[] { 150 };
            Missile car = new Missile(10, 16);
            car.racerIndex = 2;
            car.lastSegment = -1;

            WallSegments.pointMode = 0;
            WallSegments.consumeMode = 1;
            // The flags 7 set bits 0, 1 and 2; racer 2 owns the bit of value 4.
            WallSegments.flags = new int[] { 7 };
            // Moving from x = 90 to 95 stays on the same side of x = 100, while 95 to 105 crosses
            // it.
            car.place(90 << 16, 100 << 16, 0);
            assertFalse(WallSegments.hitTest(car, 0, 2));
            car.place(95 << 16, 100 << 16, 0);
            assertFalse("same side", WallSegments.hitTest(car, 0, 2));
            car.place(105 << 16, 100 << 16, 0);
            assertTrue("crossed", WallSegments.hitTest(car, 0, 2));
            // In consume mode 1 a crossing clears only the racer's own bit: 7 minus 4 leaves 3.
            assertEquals("only this racer's bit is taken", 3, WallSegments.flags[0]);
            car.place(200 << 16, 100 << 16, 0);
            assertFalse("far from the line", WallSegments.hitTest(car, 0, 2));

            // In consume mode 0 the crossing from 105 back to 95 clears the whole flag word to 0,
            // for every racer.
            WallSegments.consumeMode = 0;
            WallSegments.flags = new int[] { 7 };
            car.place(105 << 16, 100 << 16, 0);
            WallSegments.hitTest(car, 0, 2);
            car.place(95 << 16, 100 << 16, 0);
            assertTrue("crossed back", WallSegments.hitTest(car, 0, 2));
            assertEquals("gone for everyone", 0, WallSegments.flags[0]);

            WallSegments.pointMode = 1;
            // + binds tighter than <<, so this places the car at (130, 100); 30 px from the middle
            // (100, 100) is outside, while 20 px off on both axes is inside.
            car.place(100 + 30 << 16, 100 << 16, 0);
            assertFalse(WallSegments.hitTest(car, 0, 2));
            car.place(100 + 20 << 16, 100 + 20 << 16, 0);
            assertTrue("inside the square round the middle", WallSegments.hitTest(car, 0, 2));
        } finally {
            WallSegments.x1 = saved[0];
            WallSegments.y1 = saved[1];
            WallSegments.x2 = saved[2];
            WallSegments.y2 = saved[3];
            WallSegments.flags = saved[4];
            WallSegments.pointMode = pointMode;
            WallSegments.consumeMode = consumeMode;
        }
    }

    @Test
    public void wallCollisionPushesTheCarOutOfTheWall() {
        Vehicle2 car = RaceGame.player;
        // Heading north at (300, 70): the nose would reach into the buildings that end at y = 64.
        car.place(300 << 16, 70 << 16, 4);
        car.setDirection(0, -8000000);
        // Phase 1 lets update run the race step, and phase 0 is set back at once afterwards.
        race.phase = 1;
        race.update(50);
        race.phase = 0;
        // The nose is 8 px above the centre; after the push it must sit at y 64 or lower on the
        // map, with dirY turned positive and smaller than it was.
        int noseY = (car.originY >> 16) - 8;
        assertTrue("the nose is out of the wall: " + noseY, noseY >= 64);
        assertTrue("bounced back down", car.dirY > 0);
        assertTrue("and slowed", car.dirY < 8000000);
        // Tile index is (noseY >> 4) * 64 + column; the tile under the nose must have flags 0.
        int tile = ((car.originY >> 16) - 8 >> 4) * 64 + (car.originX >> 20);
        assertEquals(0, race.tileMap.tileFlags[tile]);
        car.place(170 << 16, 92 << 16, 0);
    }

    @Test
    public void aTurnThatWouldSwingACornerIntoAWallIsUndone() {
        Vehicle2 car = RaceGame.player;
        // Heading east 8 px below the buildings that end at y = 64: at the next heading to the
        // left the front corner would be inside them.
        car.place(300 << 16, 72 << 16, 0);
        // One update first, so the position recorded below is the one before the turn.
        car.update(race.tileMap, 50);
        int x = car.originX;
        int y = car.originY;
        // After the turn is undone, the heading stays 0 for the next update too, and the car is
        // back within one pixel (1 << 16) of where it was.
        car.steerLeft();
        car.update(race.tileMap, 50);
        assertEquals("the heading is kept", 0, car.angleIndex);
        car.update(race.tileMap, 50);
        assertEquals(0, car.angleIndex);
        assertTrue("and the car is put back", Math.abs(car.originX - x) <= 1 << 16 && Math.abs(car.originY - y) <= 1 << 16);
        car.place(170 << 16, 92 << 16, 0);
    }

    @Test
    public void racersAreRankedByCheckpointsPassedFromAnyOrder() throws Exception {
        Missile[] racers = { RaceGame.player, GameState.opponents[0], GameState.opponents[1], GameState.opponents[2] };
        // The counts 0, 2, 0, 1 sort to racer 1, racer 3, racer 0, racer 2: most checkpoints
        // first, ties kept in their earlier order.
        int[] passed = { 0, 2, 0, 1 };
        try {
            for (int i = 0; i < 4; i++) {
                race.racers[i] = racers[i];
                racers[i].checkpointCount = passed[i];
            }
            // sortRacers is private, so reflection calls it.
            java.lang.reflect.Method sort = RaceGame.class.getDeclaredMethod("sortRacers");
            sort.setAccessible(true);
            sort.invoke(race);
            assertSame(racers[1], race.racers[0]);
            assertSame(racers[3], race.racers[1]);
            assertSame("equal counts keep their order", racers[0], race.racers[2]);
            assertSame(racers[2], race.racers[3]);
            // The player, racer 0, ends third, and playerRank is 1-based.
            assertEquals(3, race.playerRank);
        } finally {
            for (int i = 0; i < 4; i++) {
                race.racers[i] = racers[i];
                racers[i].checkpointCount = 0;
            }
            race.playerRank = 1;
        }
    }

    @Test
    public void aTrafficCarRightOnThePlayerIsPushedOff() {
        // After the reset, bot 0 takes lane 0 so that it is on the road before it is moved onto
        // the player.
        BotManager.reset(RaceGame.player.imageSlot);
        Vehicle bot = BotManager.bots[0];
        assertTrue(BotManager.findLane(0).acquire(0, bot));
        Vehicle2 car = RaceGame.player;
        car.place(300 << 16, 100 << 16, 0);
        // The same heading and the same centre (a traffic car's box is centred 8 px above posY).
        bot.angleIndex = 0;
        // fineX and fineY are 24.8 fixed point, so originX >> 8 converts from 16.16, and 2048 /
        // 256 = 8 px lower puts the box centre on the car's centre.
        bot.fineX = car.originX >> 8;
        bot.fineY = (car.originY >> 8) + 2048;
        race.phase = 1;
        try {
            race.update(50);
        } finally {
            race.phase = 0;
        }
        // The bot's laneState is 3 after one race update with it on the player.
        assertEquals("pushed into motion", 3, bot.laneState);
        BotManager.reset(RaceGame.player.imageSlot);
        car.place(170 << 16, 92 << 16, 0);
    }

    @Test
    public void trafficCarGoesLaneToJunctionToLaneAndWaitsForItsLight() {
        int lane = -1;
        // The lane is the one starting at (136, 120) with direction 4.
        for (int i = 0; i < TileLoader.startX.length && lane == -1; i++) {
            if (TileLoader.directions[i] == 4 && TileLoader.startY[i] == 120 && TileLoader.startX[i] == 136) {
                lane = i;
            }
        }
        assertTrue("the eastbound lane of the top road", lane >= 0);
        int junction = TileLoader.endJunction[lane];
        BotManager.reset(RaceGame.player.imageSlot);
        Vehicle car = BotManager.bots[0];
        Tower tower = BotManager.findLane(lane);
        assertTrue(tower.acquire(lane, car));
        assertSame(tower, car.lane);
        assertEquals(TileLoader.endX[lane], car.targetX);

        // At the end of the lane, with the junction on screen and its light on another phase.
        MapRenderer.cameraX = TileLoader.endX[lane] - 100;
        MapRenderer.cameraY = TileLoader.endY[lane] - 100;
        // With the junction's light at phase 6 the car keeps its lane, and progress stays at 255,
        // the end of the lane.
        SpriteTable.lightPhase[junction] = 6;
        car.progress = 255;
        assertTrue(car.update(0, 0, 0, 240, 320));
        assertSame("waits at the red light", tower, car.lane);
        assertEquals(255, car.progress);

        // Phase 4 lets it go; up to 30 updates allow for refused picks of the next lane.
        SpriteTable.lightPhase[junction] = 4;
        // The next lane is picked at random; a U-turn pick is refused and tried again.
        for (int i = 0; i < 30 && car.lane == tower; i++) {
            car.update(0, 0, 0, 240, 320);
        }
        assertTrue("the junction holds it", car.lane instanceof TargetTracker);
        // Leaving the lane brings the lane's count back to 0, and the crossing runs from the lane
        // end to the start of the chosen next lane.
        assertEquals(0, tower.count);
        assertEquals("it crosses from the end of its lane", TileLoader.endX[lane], car.startX);
        int next = ((TargetTracker) car.lane).outLane;
        assertEquals("to the start of the next lane", TileLoader.startX[next], car.targetX);
        assertNotEquals("no U-turn", 0, TileLoader.directions[next]);

        // At the end of the crossing, one update hands the car to the Tower of the next lane.
        car.progress = 255;
        car.update(0, 0, 0, 240, 320);
        assertTrue(car.lane instanceof Tower);
        assertEquals(next, ((Tower) car.lane).laneIndex);

        // A lane whose start is its end: the car is at the end at once.
        int[][] ends = { TileLoader.endX, TileLoader.endY };
        try {
            // Pointing the end arrays at the start arrays gives every lane zero length, so acquire
            // sets progress to 255 at once.
            TileLoader.endX = TileLoader.startX;
            TileLoader.endY = TileLoader.startY;
            BotManager.reset(RaceGame.player.imageSlot);
            assertTrue(BotManager.findLane(lane).acquire(lane, car));
            assertEquals(255, car.progress);
        } finally {
            TileLoader.endX = ends[0];
            TileLoader.endY = ends[1];
        }
        BotManager.reset(RaceGame.player.imageSlot);
    }

    @Test
    public void walkerRefusesWallsRoadAndHighKerb() {
        TileMap map = race.tileMap;
        // Pavement row 4, column 16: buildings above, the road below, raised steps to the left.
        // Only the way right is open, and a walker turns by the 50-byte noise cycle, which can
        // keep it turning the closed ways for good (in the race, other draws move the cycle on);
        // then a new walker starts further along the cycle.
        int farthest = 0;
        // Before each new walker, t extra noise draws start it further along the cycle; up to 40
        // walkers are tried until one gets past x = 256.
        for (int t = 0; t < 40 && farthest <= 16 * 16; t++) {
            for (int k = 0; k < t; k++) {
                GameState.nextNoise();
            }
            Walker walker = new Walker();
            walker.spawnAt(map, 16 * 16, 4 * 16);
            for (int i = 0; i < 200; i++) {
                walker.update(map, 50);
                // Updates where lastX is still 0 are skipped.
                if (walker.lastX == 0) {
                    continue;
                }
                // lastX >> 4 and lastY >> 4 give the tile column and row; the row must stay 4 and
                // the column must never drop below 16.
                int col = walker.lastX >> 4;
                int row = walker.lastY >> 4;
                assertEquals("stays on the pavement row", 4, row);
                assertTrue("never onto the steps: " + col, col >= 16);
                farthest = Math.max(farthest, walker.lastX);
            }
        }
        assertTrue("it walked", farthest > 16 * 16);

        // Sent down into the road, it turns to a step along one axis.
        Walker walker = new Walker();
        walker.spawnAt(map, 16 * 16, 4 * 16);
        // Each of 12 updates first forces the direction straight down into the road, with a time
        // step of 4096; the result must lie along one axis.
        for (int i = 0; i < 12; i++) {
            walker.dirX = 0;
            walker.dirY = 1;
            walker.update(map, 4096);
            assertTrue("turned to " + walker.dirX + ", " + walker.dirY, walker.dirX == 0 || walker.dirY == 0);
        }
    }
}
