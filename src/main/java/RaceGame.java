/*
 * Runs one race: it loads a level in stages from a race file and a map file, then advances the
 * race once per update(delta) call. Each update moves the traffic bots, the player and the
 * opponents, pushes cars out of walls, separates cars that touch, moves racers to new waypoints
 * and ranks them. The race moves through phases held in phase: 0 is the start countdown, 1 is
 * racing, 2 is a win, 3 is a loss, and 4 makes update return early. updateRacer, hitsWall,
 * resolveTileCollision and probeCollision share the static probe and corner fields and must run in
 * that order within one move, so these helpers cannot run for two cars at once. Callers set the
 * mode, the car type and the sounds, call loadLevel until loadStep reaches 4, then call update
 * each frame.
 */
import java.io.DataInputStream;

public class RaceGame {
    /**
     * Filled in two loading steps: step 2 reads its cells and step 3 reads its path nodes, which
     * moveRacer later searches.
     */
    public TileMap tileMap = new TileMap();
    /**
     * Zero-based: the race file stores the map number starting at 1, and the map file name adds
     * the 1 back.
     */
    public byte mapIndex;
    /**
     * Static, so every RaceGame drives the same car; setCarType must run before loadLevel, because
     * opponents take their images from its imageSlot.
     */
    public static Vehicle2 player = new Vehicle2(10, 16);
    public long startTime;
    /**
     * Values 0 to 4, with the meanings given in the overview; setMode resets it to 0.
     */
    public byte phase;
    /**
     * Indexed by racerIndex, so slot 0 is never set by an opponent and the win check skips it.
     */
    private boolean[] finished = new boolean[5];
    /**
     * Scratch corner coordinates for boxesOverlap, reused on every call rather than allocated.
     */
    private static int[] cornersAX = new int[]{0, 0, 0, 0};
    private static int[] cornersBX = new int[]{0, 0, 0, 0};
    private static int[] cornersAY = new int[]{0, 0, 0, 0};
    private static int[] cornersBY = new int[]{0, 0, 0, 0};
    /**
     * Each sound id stays -1 until loadSounds has run.
     */
    private int driftSoundId = -1;
    private int crashSoundId = -1;
    private int startMusicId = -1;
    private int winMusicId = -1;
    private int loseMusicId = -1;
    private int checkpointMusicId = -1;
    private boolean musicPaused = false;
    private long elapsedTime = 0L;
    /**
     * 0 and 1 count as easy mode; 2 and 3 record best times; the value is also part of the race
     * file name.
     */
    public byte difficulty = 3;
    public byte track;
    private int currentLevel;
    /**
     * Loading step, 0 to 4, advanced by one per loadLevel call; 4 means the level is ready.
     */
    public int loadStep;
    /**
     * Stays open from step 2 into step 3, so both steps read one map stream in sequence.
     */
    public DataInputStream input;
    public static boolean trafficOn;
    /**
     * Stored through a byte cast, so a file value above 127 wraps around.
     */
    private static int trafficCount;
    /**
     * Holds the player and up to four opponents, which limits a race file to four racers;
     * sortRacers keeps them in order of waypoints passed.
     */
    public Missile[] racers = new Missile[5];
    /**
     * Race time in hundredths of a second; it is set only when the player wins.
     */
    public int score;
    public int playerRank;
    /**
     * Milliseconds left in the after-race pause; it starts at 500 on a win.
     */
    public int countdown;
    public int initialTime;
    /**
     * Milliseconds: counts down from the limit when a time limit exists and counts up from 0
     * otherwise.
     */
    public int remainingTime;
    private boolean hasTimeLimit;
    public long lastSortTime;
    /**
     * Proposed next position of the car being moved, in 16.16 fixed point; wall handling corrects
     * it before updateRacer copies it to the car.
     */
    private static int probeX = 0;
    private static int probeY = 0;
    private static int startX = 0;
    private static int startY = 0;
    /**
     * Scratch corners for resolveTileCollision, in the same fixed point as probeX and probeY.
     */
    private static int[] cornerX = new int[4];
    private static int[] cornerY = new int[4];

    /**
     * Easy mode also sets WallSegments.pointMode in setMode and decides the last argument of
     * loadSegments while loading.
     */
    public boolean isEasyMode() {
        return this.difficulty == 0 || this.difficulty == 1;
    }

    /**
     * These four input calls go straight to the shared player car; in phases 2 and 3, update also
     * brakes or accelerates that car toward zero speed each frame.
     */
    public void steerLeft() {
        player.steerLeft();
    }

    public void steerRight() {
        player.steerRight();
    }

    public void accelerate() {
        player.accelerate();
    }

    public void brake() {
        player.brake();
    }

    /**
     * Resetting phase to 0 makes the next race begin with the start countdown.
     */
    public void setMode(byte newDifficulty, byte newTrack) {
        this.difficulty = newDifficulty;
        this.track = newTrack;
        this.phase = 0;
        WallSegments.pointMode = isEasyMode() ? (byte)1 : (byte)0;
        unmuteMusic();
    }

    /**
     * carType indexes GameState.carImages and GameState.carHandling; the first four handling
     * values go to configure, and column 4 is read later in bumpNearby as a bounce factor.
     */
    public void setCarType(byte carType) {
        player.carType = carType;
        player.imageSlot = GameState.carImages[carType];
        player.configure(GameState.carHandling[carType][0], GameState.carHandling[carType][1], GameState.carHandling[carType][2], GameState.carHandling[carType][3]);
    }

    /**
     * Advances one loading step per call; loadStep 0 or 4 moves to 1, 1 loads scene images, 2 reads
     * the race and map files, 3 builds racer order and ends in 4. Callers must keep calling with
     * the same level until loadStep becomes 4.
     */
    public void loadLevel(int level) {
        try {
            switch(this.loadStep) {
                case 0:
                case 4:
                    this.loadStep = 1;
                    break;
                case 1:
                    // Three collection requests run before the scene images are loaded.
                    System.gc();
                    System.gc();
                    System.gc();
                    ImageLoader.loadSceneImages(player.imageSlot);
                    this.loadStep = 2;
                    break;
                case 2:
                    // Builds "/race_" + difficulty + "_" + level padded to two digits + ".asc";
                    // difficulty 3 with level 7 gives "/race_3_07.asc", and level 12 gives
                    // "/race_3_12.asc". A missing resource leaves the stream reading from null,
                    // and the catch below turns that failure into a RuntimeException.
                    this.input = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/race_").append(this.difficulty).append("_").append(level < 10 ? new StringBuffer().append("0").append(level).toString() : new StringBuffer().append("").append(level).toString()).append(".asc").toString()));
                    // The header is ten numbers in this order: map number, mode, consume mode,
                    // path flag, traffic count, time limit in seconds, racer count, then the
                    // player's spawn x, y and angle. readAsciiInt skips any separators, but it
                    // cannot read negative values.
                    this.mapIndex = (byte)(readAsciiInt(this.input) - 1);
                    byte mode = (byte)readAsciiInt(this.input);
                    byte consumeMode = (byte)readAsciiInt(this.input);
                    byte pathFlag = (byte)readAsciiInt(this.input);
                    trafficCount = (byte)readAsciiInt(this.input);
                    int timeLimit = readAsciiInt(this.input);
                    int racerCount = readAsciiInt(this.input);
                    int spawnX = readAsciiInt(this.input);
                    int spawnY = readAsciiInt(this.input);
                    int spawnAngle = readAsciiInt(this.input);
                    player.checkpointCount = 0;
                    player.pathStep = 0;
                    // Spawn coordinates are whole units shifted into 16.16 fixed point; spawn x 40
                    // becomes 2621440.
                    player.place(spawnX << 16, spawnY << 16, spawnAngle);
                    GameState.opponents = new PathFollower[racerCount];
                    // Each racer line gives x, y, angle and speed level, and they are read in that
                    // order.
                    for(int idx = 0; idx < racerCount; ++idx) {
                        int racerX = readAsciiInt(this.input);
                        int racerY = readAsciiInt(this.input);
                        int racerAngle = readAsciiInt(this.input);
                        int racerSpeed = readAsciiInt(this.input);
                        PathFollower racer = new PathFollower(10, 16);
                        racer.setSpeedLevel(racerSpeed);
                        racer.place(racerX << 16, racerY << 16, racerAngle);
                        // racerIndex is 1-based so it can index finished[] and the per-racer bit in
                        // WallSegments.flags, with slot 0 left for the player.
                        racer.racerIndex = idx + 1;
                        racer.carType = player.carType;
                        // Opponents alternate between player.imageSlot + 4 and
                        // player.imageSlot + 8, so neighbouring racers use different values.
                        racer.imageSlot = player.imageSlot + (1 + idx % 2) * 4;
                        racer.pathStep = 0;
                        racer.checkpointCount = 0;
                        GameState.opponents[idx] = racer;
                    }

                    WallSegments.mode = mode;
                    WallSegments.consumeMode = consumeMode;
                    WallSegments.tolerance = 24;
                    // Path flag 0 means the race file carries its own path, read from this same
                    // stream right after the racer lines.
                    if (pathFlag == 0) {
                        WallSegments.loadPath(this.input);
                    }

                    // A positive traffic count also enables the traffic updates in update().
                    trafficOn = trafficCount > 0;
                    // A time limit of 0 means an open clock that counts up from zero; otherwise
                    // seconds become milliseconds, so 90 becomes 90000. initialTime is set only in
                    // the limited case.
                    if (timeLimit == 0) {
                        this.hasTimeLimit = false;
                        this.remainingTime = 0;
                    } else {
                        this.hasTimeLimit = true;
                        this.remainingTime = timeLimit * 1000;
                        this.initialTime = this.remainingTime;
                    }

                    // Replaces the mode read from the race file: difficulty 2 selects 0 and every
                    // other difficulty selects 1, so update uses this value to choose how
                    // opponents seek waypoints.
                    WallSegments.mode = this.difficulty == 2 ? (byte)0 : (byte)1;
                    this.input.close();
                    if (this.isEasyMode()) {
                        this.currentLevel = level;
                    }

                    // The map name uses mapIndex + 1, the first number in the race file, not the
                    // level argument.
                    this.input = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/level0").append(this.mapIndex + 1).append(".map").toString()));
                    // The map loaders each consume their own section of one stream, so this call
                    // order must match the map file layout; step 3 reads the remaining sections
                    // from the same open stream.
                    this.tileMap.load(this.input, this.mapIndex);
                    WalkerManager.loadStarts(this.input, this.tileMap);
                    WalkerManager.resetWalkers();
                    Sprites.loadSprites(this.input, this.tileMap.cells, GameState.gridSize, GameState.cellSize, this.tileMap.width, this.tileMap.height);
                    WallSegments.loadSegments(this.input, this.tileMap.cells, GameState.gridSize, GameState.cellSize, !this.isEasyMode());
                    WallSegments.clearFlags();
                    TileLoader.load(this.input, this.tileMap.cells, GameState.gridSize, GameState.cellSize, this.tileMap.width, this.tileMap.height);
                    SpriteTable.loadJunctions(this.input, this.tileMap.cells, GameState.gridSize, GameState.cellSize);
                    this.loadStep = 3;
                    break;
                case 3:
                    BotManager.setCount(trafficCount);
                    BotManager.reset(player.imageSlot);
                    TrackObjects.loadObjects(this.input, this.tileMap.cells, GameState.gridSize, GameState.cellSize, this.tileMap.width, this.tileMap.height);
                    this.tileMap.loadNodes(this.input);
                    // One slot per racer, the player included, which is why 1 is added to the
                    // opponent count.
                    WallSegments.prepare(GameState.opponents.length + 1);
                    WallSegments.chooseNearest(player);
                    // Reads a count of shorts and skips that many two-byte values, passing over a
                    // section this class does not use.
                    this.input.skip(this.input.readShort() * 2);

                    // Gives each opponent its first route; passing true means no start point is
                    // prepended.
                    for(int idx = 0; idx < GameState.opponents.length; ++idx) {
                        this.seekWaypoint(GameState.opponents[idx], true);
                    }

                    this.racers[0] = player;

                    for(int idx = 0; idx < GameState.opponents.length; ++idx) {
                        this.racers[idx + 1] = GameState.opponents[idx];
                    }

                    this.sortRacers();
                    this.lastSortTime = 0L;
                    // -1 is never a real cell index.
                    GameState.playerCellX = -1;
                    GameState.playerCellY = -1;
                    this.input.close();
                    this.input = null;
                    System.gc();
                    System.gc();
                    System.gc();
                    this.loadStep = 4;
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    public void update(int delta) {
        // delta is in milliseconds; a delta of 0 does nothing at all, and phase 4 stops the update
        // right after the collection request.
        if (delta != 0) {
            System.gc();
            if (this.phase == 4) {
                return;
            }

            // Walkers update around a point 9 units right and down from the player's origin.
            WalkerManager.updateWalkers(this.tileMap, delta, (player.originX >> 16) + 9, (player.originY >> 16) + 9);
            // Traffic runs only after the countdown. The player's speed picks the bot area: above
            // 2000000 the view size is used as is, otherwise it is doubled, so a 100 by 120 view
            // becomes 200 by 240.
            if (trafficOn && this.phase != 0) {
                SpriteTable.updateLights();
                int shift = player.getSpeed() > 2000000 ? 0 : 1;
                BotManager.updateBots(player.originX, player.originY, player.angleIndex, MapRenderer.viewWidth << shift, MapRenderer.viewHeight << shift, shift == 0);

                for(int idx = 0; idx < BotManager.activeCount; ++idx) {
                    this.updateTrafficCar(BotManager.activeBots[idx], delta);
                }
            }

            // Reading the drift state before player.update lets the code act only on the frame
            // where drifting begins.
            boolean wasDrifting = player.isDrifting();
            player.update(this.tileMap, delta);
            this.updateRacer(player, delta);
            // The player's sprite and object hits are checked every frame, while opponents and
            // traffic are checked only inside the 2x2 block.
            Sprites.checkHits(delta, this.tileMap, player);
            TrackObjects.checkPlayerHit(delta, this.tileMap, player);
            if (player.isDrifting() && !wasDrifting) {
                this.muteMusic();
            }

            if (Sprites.wasHit() || TrackObjects.isHit()) {
                this.playBump();
                Midtown.vibrate(100, 300);
            }

            switch(this.phase) {
                case 0:
                    // After 3200 ms the start delays are staggered by 8 updates per racer, so
                    // opponents leave at 0, 8, 16 and 24 calls. The finished flags clear for the
                    // new race.
                    if (System.currentTimeMillis() - this.startTime > 3200L) {
                        for(int idx = 0; idx < GameState.opponents.length; ++idx) {
                            GameState.opponents[idx].startDelay = idx * 8;
                        }

                        for(int idx = 0; idx < this.finished.length; ++idx) {
                            this.finished[idx] = false;
                        }

                        this.phase = 1;
                    }
                    break;
                case 1:
                    // The clock runs the direction set by hasTimeLimit, and it changes only while
                    // racing.
                    this.remainingTime += this.hasTimeLimit ? -delta : delta;

                    // Every ordered pair of opponents is tested, so each pair can be separated
                    // twice per frame. Only contacts with the player give sound and vibration.
                    for(int idx = 0; idx < GameState.opponents.length; ++idx) {
                        PathFollower racer = GameState.opponents[idx];
                        if (this.collideRacers(racer, player)) {
                            this.playBump();
                            Midtown.vibrate(100, 300);
                        }

                        for(int otherIdx = 0; otherIdx < GameState.opponents.length; ++otherIdx) {
                            if (idx != otherIdx) {
                                this.collideRacers(racer, GameState.opponents[otherIdx]);
                            }
                        }

                        // Both consumeMode branches choose the same way: mode 1 heads for the next
                        // path waypoint, and any other mode heads for the nearest segment flagged
                        // for this racer. The racers are re-ranked after each opponent advances.
                        if (WallSegments.advance(racer)) {
                            if (WallSegments.consumeMode == 0) {
                                if (WallSegments.mode == 1) {
                                    this.seekWaypoint(racer, true);
                                } else {
                                    this.seekNearestWaypoint(racer, true);
                                }
                            } else if (WallSegments.mode == 1) {
                                this.seekWaypoint(racer, true);
                            } else {
                                this.seekNearestWaypoint(racer, true);
                            }

                            // checkpointCount is the count of waypoints passed; equal to pathLength
                            // means this opponent finished.
                            if (racer.checkpointCount == WallSegments.pathLength) {
                                this.finished[racer.racerIndex] = true;
                                this.playLoseMusic();
                            }

                            this.sortRacers();
                        }
                    }

                    // Opponents move only after the collision pass above, so their positions
                    // include this frame's pushes.
                    this.updateOpponents(delta);
                    // The player advancing re-targets every opponent when consumeMode is 0, with
                    // no start point prepended.
                    if (WallSegments.advance(player)) {
                        this.stopMusic();
                        if (WallSegments.consumeMode == 0) {
                            for(int idx = 0; idx < GameState.opponents.length; ++idx) {
                                this.seekWaypoint(GameState.opponents[idx], true);
                            }
                        }

                        // The player reaching pathLength ends racing with phase 2, but any
                        // opponent that finished first turns it into phase 3. Advancing without
                        // finishing shows a message for 1500 ms, which is counted down below.
                        if (player.checkpointCount == WallSegments.pathLength && this.phase == 1) {
                            this.phase = 2;

                            // Index 0 is skipped because finished[] is indexed by racerIndex, which
                            // starts at 1; any finished opponent means the player lost.
                            for(int idx = 1; idx < this.finished.length; ++idx) {
                                if (this.finished[idx]) {
                                    this.phase = 3;
                                    break;
                                }
                            }

                            if (this.phase == 2) {
                                if (this.difficulty == 1) {
                                    // Integer halving, so 7 waypoints become 3.
                                    player.checkpointCount /= 2;
                                }

                                this.playWinMusic();
                                this.countdown = 500;
                                if (!this.hasTimeLimit) {
                                    // The score is the time used: without a time limit the clock
                                    // counted it up; with one it is the limit less the time left.
                                    // Both are in hundredths of a second, so 45000 ms becomes 4500.
                                    this.score = this.remainingTime / 10;
                                } else {
                                    this.score = (this.initialTime - this.remainingTime) / 10;
                                }

                                // Difficulty 3 writes stats row 0 and difficulty 2 writes row 1,
                                // in the column for GameState.track. A lower score replaces the
                                // stored best, so 4500 replaces 5000. The short cast wraps scores
                                // above 32767.
                                if (this.difficulty == 3 || this.difficulty == 2) {
                                    int statIndex = this.difficulty == 3 ? 0 : 1;
                                    if (this.score < GameState.stats[statIndex][GameState.track]) {
                                        GameState.stats[statIndex][GameState.track] = (short)this.score;
                                    }
                                }
                            }
                        } else {
                            GameState.messageTime = 1500;
                        }

                        this.sortRacers();
                    }

                    WallSegments.chooseNearest(player);
                    if (GameState.messageTime > 0) {
                        GameState.messageTime -= delta;
                    }

                    // This runs even when the player finished earlier in the same call, so a
                    // finish on the frame the clock reaches zero still ends in phase 3.
                    if (this.hasTimeLimit && this.remainingTime <= 0) {
                        this.playLoseMusic();
                        if (this.difficulty == 1) {
                            player.checkpointCount /= 2;
                        }

                        this.phase = 3;
                    }
                    break;
                case 2:
                case 3:
                    // After the race, the car is slowed one step per frame toward zero speed from
                    // either direction until it stops.
                    if (this.countdown > 0) {
                        this.countdown -= delta;
                    }

                    if (player.getSpeed() > 0) {
                        player.brake();
                    } else if (player.getSpeed() < 0) {
                        player.accelerate();
                    }
            }

            // Sprites and knocked objects keep moving in every phase that reaches this point.
            Sprites.updateSprites(delta, this.tileMap);
            TrackObjects.moveKnocked(delta, this.tileMap);
            if (SoundPlayer.pendingSound != -1) {
                SoundPlayer.playSound(SoundPlayer.pendingSound, 1);
            }

        }
    }

    /**
     * Insertion sort into descending order of waypoints passed, followed by the player's 1-based
     * rank. It needs racers filled up to GameState.opponents.length.
     */
    private final void sortRacers() {
        // Index 0 stays fixed and each later racer is shifted left past those with fewer
        // waypoints. Because the comparison is strict, ties keep their earlier order. For example,
        // counts 3,5,5,2 become 5,5,3,2, with the two 5s in their old order.
        for(int index = 1; index <= GameState.opponents.length; ++index) {
            Missile racer = this.racers[index];

            int slot;
            for(slot = index; slot > 0 && this.racers[slot - 1].checkpointCount < racer.checkpointCount; --slot) {
                this.racers[slot] = this.racers[slot - 1];
            }

            this.racers[slot] = racer;
        }

        // The player's slot after sorting, plus one, is the rank; second place gives 2.
        for(int idx = 0; idx < GameState.opponents.length + 1; ++idx) {
            if (this.racers[idx] == player) {
                this.playerRank = idx + 1;
                break;
            }
        }

        this.lastSortTime = System.currentTimeMillis();
    }

    // Skips non-digit bytes, then reads one decimal number.
    public static final int readAsciiInt(DataInputStream stream) throws Exception {
        byte ch;
        // ch starts at 0, which is not a digit, so the first byte is always read. A minus sign is
        // skipped like any other separator, and reaching the end of the stream throws
        // EOFException.
        for(ch = 0; ch < 48 || ch > 57; ch = stream.readByte()) {
        }

        int value = ch - 48;

        // The byte after the last digit is read and then dropped, so for "42," the comma is
        // consumed and 42 is returned. Very long numbers overflow silently.
        while(ch >= 48 && ch <= 57) {
            ch = stream.readByte();
            if (ch >= 48 && ch <= 57) {
                value = 10 * value + ch - 48;
            }
        }

        return value;
    }

    private final void updateOpponents(int delta) {
        for(int idx = 0; idx < GameState.opponents.length; ++idx) {
            PathFollower racer = GameState.opponents[idx];
            // A positive startDelay is counted down one step per call; the racer does
            // not move until it reaches zero.
            if (racer.startDelay > 0) {
                --racer.startDelay;
            } else {
                racer.steer();
                this.updateRacer(racer, delta);
                // A stuck racer first records a waypoint; if one was already added, it gets a new
                // route with its start point prepended, since false is passed.
                if (racer.isStuck()) {
                    if (!racer.waypointAdded) {
                        racer.recordWaypoint();
                    } else {
                        this.seekWaypoint(racer, false);
                    }
                }

                // Whole units come from the 16.16 origin, then are divided by cellSize to get a
                // cell index.
                int cellX = (racer.originX >> 16) / GameState.cellSize;
                int cellY = (racer.originY >> 16) / GameState.cellSize;
                // Hit checks run only when the racer's cell lies in the 2x2 block of cells
                // starting at GameState.blockX and GameState.blockY.
                if (cellX >= GameState.blockX && cellX <= GameState.blockX + 1 && cellY >= GameState.blockY && cellY <= GameState.blockY + 1) {
                    Sprites.checkHits(delta, this.tileMap, racer);
                    TrackObjects.checkPlayerHit(delta, this.tileMap, racer);
                }
            }
        }

    }

    private final void seekWaypoint(PathFollower racer, boolean flag) {
        // pathStep is the index of the racer's next waypoint in WallSegments.path.
        int index = racer.pathStep;
        // When pathStep has reached pathLength, the racer keeps its current route. The target is
        // the average of the x1/x2 and y1/y2 entries at that path index.
        if (index < WallSegments.pathLength) {
            int seg = WallSegments.path[index];
            this.moveRacer(racer, (WallSegments.x1[seg] + WallSegments.x2[seg]) / 2, (WallSegments.y1[seg] + WallSegments.y2[seg]) / 2, !flag);
        }
    }

    private final void seekNearestWaypoint(PathFollower racer, boolean flag) {
        int x = racer.originX >> 16;
        int y = racer.originY >> 16;
        int bestX = 0;
        int bestY = 0;
        // The distance is Manhattan, in whole units. If no segment carries this racer's bit, the
        // target stays at 0,0.
        int bestDist = Integer.MAX_VALUE;

        for(int idx = 0; idx < WallSegments.segmentCount; ++idx) {
            // Bit racerIndex marks segments that belong to this racer.
            if ((WallSegments.flags[idx] & 1 << racer.racerIndex) != 0) {
                int midX = (WallSegments.x1[idx] + WallSegments.x2[idx]) / 2;
                int midY = (WallSegments.y1[idx] + WallSegments.y2[idx]) / 2;
                // A racer at 10,10 with midpoints 14,13 and 7,20 gets distances 7 and 13, so it
                // picks 14,13.
                int dist = Math.abs(x - midX) + Math.abs(y - midY);
                if (dist < bestDist) {
                    bestX = midX;
                    bestY = midY;
                    bestDist = dist;
                }
            }
        }

        this.moveRacer(racer, bestX, bestY, !flag);
    }

    private final void moveRacer(PathFollower racer, int targetX, int targetY, boolean prependStart) {
        // Both ends are snapped to the nearest path node, and the route between them is filled
        // into a 40-entry buffer.
        int startNode = this.tileMap.nearestNode((short)(racer.originX >> 16), (short)(racer.originY >> 16));
        int endNode = this.tileMap.nearestNode((short)targetX, (short)targetY);

        try {
            short[] path = new short[40];
            int length = this.tileMap.findPath(path, (short)startNode, (short)endNode);
            // An ArrayIndexOutOfBoundsException from the search or from recording the route is
            // caught and ignored.
            racer.recordPath(this.tileMap, path, length, prependStart);
        } catch (ArrayIndexOutOfBoundsException ex) {
        }

    }

    private final void updateRacer(Missile racer, int delta) {
        racer.hitEffect = false;
        // The move is dir × delta / 1024, with shifts done before multiplying to keep within int
        // range; dirX 1048576 with delta 50 gives 32768 × 50 >> 5 = 51200.
        probeX = racer.originX + (delta * (racer.dirX >> 5) >> 5);
        probeY = racer.originY + (delta * (racer.dirY >> 5) >> 5);
        startX = racer.originX;
        startY = racer.originY;
        // Runs before hitsWall, which reads obj.resultX and resultY.
        racer.updateVectors();
        // resolveTileCollision corrects probeX and probeY, and only then are they copied into the
        // car. A bump sound plays only when a wall cell was found and the corners actually pushed.
        if (this.hitsWall(racer) && this.resolveTileCollision(racer)) {
            this.playBump();
        }

        racer.originX = probeX;
        racer.originY = probeY;
        if (this.bumpNearby(racer)) {
            this.playCrash();
            if (racer == player) {
                Midtown.vibrate(100, 300);
            }
        }

    }

    private final void updateTrafficCar(Vehicle vehicle, int delta) {
        // Traffic positions use 8 fractional bits. The sum is shifted up by 8 to match the racers'
        // 16.16 scale, and the result is shifted back after the wall check.
        probeX = vehicle.fineX + vehicle.dirX << 8;
        probeY = vehicle.fineY + vehicle.dirY << 8;
        // A bot with zero velocity skips movement and wall checks, but its origin is still synced
        // and it can still shove other bots.
        if (vehicle.dirX != 0 || vehicle.dirY != 0) {
            vehicle.updateVectors();
            if (this.hitsWall(vehicle)) {
                this.resolveTileCollision(vehicle);
            }

            vehicle.fineX = probeX >> 8;
            vehicle.fineY = probeY >> 8;
            // Each call keeps 19/20 of the velocity and 7/8 of the spin rate, so a dirX of 2560
            // becomes 2432 and keeps shrinking until it reaches 0.
            vehicle.dirX = vehicle.dirX * 19 / 20;
            vehicle.dirY = vehicle.dirY * 19 / 20;
            vehicle.spinAngle += vehicle.spinRate;
            vehicle.spinRate = vehicle.spinRate * 7 / 8;
            // Bits 16 to 19 of spinAngle give one of 16 headings.
            vehicle.angleIndex = vehicle.spinAngle >> 16 & 15;
            // fineX shifted by 8 gives whole units, which are then divided by cellSize to get a
            // cell index.
            int cellX = (vehicle.fineX >> 8) / GameState.cellSize;
            int cellY = (vehicle.fineY >> 8) / GameState.cellSize;
            vehicle.originX = vehicle.fineX << 8;
            vehicle.originY = vehicle.fineY << 8;
            if (cellX >= GameState.blockX && cellX <= GameState.blockX + 1 && cellY >= GameState.blockY && cellY <= GameState.blockY + 1) {
                Sprites.checkHits(delta, this.tileMap, vehicle);
                TrackObjects.checkPlayerHit(delta, this.tileMap, vehicle);
            }
        }

        vehicle.originX = vehicle.fineX << 8;
        vehicle.originY = vehicle.fineY << 8;
        this.bumpNearby(vehicle);
    }

    // Returns the overlap result of the last nearby bot that was tested.
    private boolean bumpNearby(Camera obj) {
        boolean hit = false;

        for(int idx = 0; idx < BotManager.bots.length; ++idx) {
            Vehicle vehicle = BotManager.bots[idx];
            // progress -1 marks an unused bot slot. The bot box is centred 8 units above its stored
            // position, which is why 2048 is subtracted below.
            if (vehicle != obj && vehicle.progress != -1 && Math.abs((obj.originX >> 8) - vehicle.fineX) <= 5120 && Math.abs((obj.originY >> 8) - (vehicle.fineY - 2048)) <= 5120) {
                if (obj.isRacer()) {
                    vehicle.blockingRacer = (Missile)obj;
                } else {
                    vehicle.blockingCar = (Vehicle)obj;
                }

                hit = this.boxesOverlap(obj.originX >> 8, obj.originY >> 8, obj.angleIndex, obj, vehicle.fineX, vehicle.fineY - 2048, vehicle.angleIndex, vehicle);
                if (hit) {
                    if (obj.isRacer()) {
                        Missile racer = (Missile)obj;
                        if (!racer.hitEffect) {
                            racer.hitEffect = true;
                            // The hit point is the midpoint of the two cars in whole units,
                            // recorded only for the first hit of the frame.
                            racer.hitX = ((obj.originX >> 16) + (vehicle.fineX >> 8)) / 2;
                            racer.hitY = ((obj.originY >> 16) + (vehicle.fineY >> 8)) / 2;
                        }

                        if (obj == player) {
                            Midtown.vibrate(100, 300);
                        }
                    }

                    int dx = vehicle.fineX - (obj.originX >> 8);
                    int dy = vehicle.fineY - 2048 - (obj.originY >> 8);
                    // dist is zero when the two centres match exactly; it is taken as 1 so the
                    // divide below does not throw.
                    int dist = Math.max(1, GameState.isqrt(dx * dx + dy * dy));
                    // nx and ny form the contact direction scaled so its length is about 256. For
                    // example, dx 3 and dy 4 give dist 5, so nx is 153 and ny is 204.
                    int nx = (dx << 8) / dist;
                    int ny = (dy << 8) / dist;
                    // relSpeed adds both cars' speeds along the contact direction; tang is the
                    // moving car's speed across it.
                    int relSpeed = (Math.abs((obj.dirX >> 8) * nx + (obj.dirY >> 8) * ny) + Math.abs(vehicle.dirX * nx + vehicle.dirY * ny) >> 9) / 4;
                    int tang = (obj.dirX >> 8) * -ny + (obj.dirY >> 8) * nx >> 8;
                    if (obj.isRacer()) {
                        int row = ((Missile)obj).carType;
                        obj.dirX = obj.dirX * GameState.carHandling[row][4] >> 8;
                        obj.dirY = obj.dirY * GameState.carHandling[row][4] >> 8;
                        // carHandling[row][4] works as a 1/256 bounce factor for this car type,
                        // scaling both the car's speed and the push given to the bot.
                        int impulse = relSpeed * 3 / 4 * GameState.carHandling[row][4] >> 8;
                        int impX = impulse * nx >> 7;
                        int impY = impulse * ny >> 7;
                        int signX = impX > 0 ? 1 : -1;
                        int clampX = Math.min(Math.abs(impX), 2560);
                        int signY = impY > 0 ? 1 : -1;
                        int clampY = Math.min(Math.abs(impY), 2560);
                        // Impulses are capped at 2560 per axis. If both axes are under 96, the
                        // larger one is raised to 256 so the bot visibly moves, and a tie raises
                        // Y. For example, 50 and -30 become dirX 256 and dirY -30.
                        if (clampX < 96 && clampY < 96) {
                            if (clampX > clampY) {
                                clampX = 256;
                            } else {
                                clampY = 256;
                            }
                        }

                        int newDirX = clampX * signX;
                        int newDirY = clampY * signY;
                        vehicle.dirX = newDirX;
                        vehicle.dirY = newDirY;
                        // The bot starts spinning at +65536 or -65536 per update, chosen by one
                        // noise bit; the per-update 7/8 decay then slows it.
                        vehicle.spinRate = (GameState.nextNoise() & 1) * 2 - 1 << 16;
                        BotManager.addActive(vehicle);
                    } else {
                        // A traffic car that hits a bot is sent back along the contact direction
                        // and keeps its sideways motion, with each axis capped at 4096.
                        int half = relSpeed / 2;
                        int pushX = -half * nx + tang * -ny >> 2;
                        int pushY = -half * ny + tang * nx >> 2;
                        obj.setDirection((pushX > 0 ? 1 : -1) * Math.min(Math.abs(pushX), 4096), (pushY > 0 ? 1 : -1) * Math.min(Math.abs(pushY), 4096));
                    }
                }
            }
        }

        return hit;
    }

    private boolean collideRacers(Missile racer, Missile other) {
        // 1310720 is 20 units in 16.16 fixed point, a cheap distance test before the box test.
        int maxDist = 1310720;
        if (Math.abs(racer.originX - other.originX) <= maxDist && Math.abs(racer.originY - other.originY) <= maxDist) {
            if (this.boxesOverlap(racer.originX >> 8, racer.originY >> 8, racer.angleIndex, racer, other.originX >> 8, other.originY >> 8, other.angleIndex, other)) {
                // Adding two 16.16 values and shifting by 17 averages them in whole units.
                int midX = racer.originX + other.originX >> 17;
                int midY = racer.originY + other.originY >> 17;
                if (!racer.hitEffect) {
                    racer.hitEffect = true;
                    racer.hitX = midX;
                    racer.hitY = midY;
                }

                if (!other.hitEffect) {
                    other.hitEffect = true;
                    other.hitX = midX;
                    other.hitY = midY;
                }

                int dx = (other.originX >> 8) - (racer.originX >> 8);
                int dy = (other.originY >> 8) - (racer.originY >> 8);
                int dist = GameState.isqrt(dx * dx + dy * dy);
                // Matching centres give no contact direction, so no response is applied, though
                // both racers already show the hit effect.
                if (dist == 0) {
                    return false;
                } else {
                    int nx = (dx << 8) / dist;
                    int ny = (dy << 8) / dist;
                    int negNy = -ny;
                    int nxCopy = nx;
                    // The summed speed along the contact direction is shared. racer is sent back
                    // along -n and other along +n, each keeping its own sideways part. Then each
                    // is moved by n << 8, up to one whole unit, to separate them.
                    int speedSum = Math.abs((racer.dirX >> 8) * nx + (racer.dirY >> 8) * ny) + Math.abs((other.dirX >> 8) * nx + (other.dirY >> 8) * ny) >> 10;
                    int tang = (racer.dirX >> 8) * -ny + (racer.dirY >> 8) * nx >> 8;
                    racer.setDirection(-speedSum * nx + tang * -ny, -speedSum * ny + tang * nx);
                    racer.originX -= nx << 8;
                    racer.originY -= ny << 8;
                    tang = (other.dirX >> 8) * -ny + (other.dirY >> 8) * nx >> 8;
                    other.setDirection(speedSum * nx + tang * -ny, speedSum * ny + tang * nx);
                    other.originX += nx << 8;
                    other.originY += ny << 8;
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // Tests the corners of each rotated box against the other box.
    private boolean boxesOverlap(int x1, int y1, int angle1, Camera objA, int x2, int y2, int angle2, Camera objB) {
        // Each box's corners are its centre plus or minus the sum and difference of two per-angle
        // table values, shifted into the same 1/256 scale as the centres.
        cornersAX[0] = x1 + (objA.cosTableX[angle1] + objA.cosTableScaledX[angle1] >> 8);
        cornersAX[1] = x1 + (objA.cosTableX[angle1] - objA.cosTableScaledX[angle1] >> 8);
        cornersAX[2] = x1 - (objA.cosTableX[angle1] + objA.cosTableScaledX[angle1] >> 8);
        cornersAX[3] = x1 - (objA.cosTableX[angle1] - objA.cosTableScaledX[angle1] >> 8);
        cornersBX[0] = x2 + (objB.cosTableX[angle2] + objB.cosTableScaledX[angle2] >> 8);
        cornersBX[1] = x2 + (objB.cosTableX[angle2] - objB.cosTableScaledX[angle2] >> 8);
        cornersBX[2] = x2 - (objB.cosTableX[angle2] + objB.cosTableScaledX[angle2] >> 8);
        cornersBX[3] = x2 - (objB.cosTableX[angle2] - objB.cosTableScaledX[angle2] >> 8);
        cornersAY[0] = y1 + (objA.sinTableY[angle1] + objA.sinTableScaledY[angle1] >> 8);
        cornersAY[1] = y1 + (objA.sinTableY[angle1] - objA.sinTableScaledY[angle1] >> 8);
        cornersAY[2] = y1 - (objA.sinTableY[angle1] + objA.sinTableScaledY[angle1] >> 8);
        cornersAY[3] = y1 - (objA.sinTableY[angle1] - objA.sinTableScaledY[angle1] >> 8);
        cornersBY[0] = y2 + (objB.sinTableY[angle2] + objB.sinTableScaledY[angle2] >> 8);
        cornersBY[1] = y2 + (objB.sinTableY[angle2] - objB.sinTableScaledY[angle2] >> 8);
        cornersBY[2] = y2 - (objB.sinTableY[angle2] + objB.sinTableScaledY[angle2] >> 8);
        cornersBY[3] = y2 - (objB.sinTableY[angle2] - objB.sinTableScaledY[angle2] >> 8);
        // A corner's dot product with an axis vector is compared with that vector's squared
        // length, widened by 1 per component. A corner passing both axes lies inside the other
        // box. B's box is measured with objA's tables at angle2.
        int extentA = ((objA.cosTableX[angle2] >> 8) + 1) * ((objA.cosTableX[angle2] >> 8) + 1) + ((objA.sinTableY[angle2] >> 8) + 1) * ((objA.sinTableY[angle2] >> 8) + 1);
        int extentAScaled = ((objA.cosTableScaledX[angle2] >> 8) + 1) * ((objA.cosTableScaledX[angle2] >> 8) + 1) + ((objA.sinTableScaledY[angle2] >> 8) + 1) * ((objA.sinTableScaledY[angle2] >> 8) + 1);

        for(int corner = 0; corner < 4; ++corner) {
            int dx = cornersAX[corner] - x2;
            int dy = cornersAY[corner] - y2;
            int projX = (objA.cosTableX[angle2] >> 8) * dx + (objA.sinTableY[angle2] >> 8) * dy;
            if (projX >= -extentA && projX <= extentA) {
                int projY = (objA.cosTableScaledX[angle2] >> 8) * dx + (objA.sinTableScaledY[angle2] >> 8) * dy;
                if (projY >= -extentAScaled && projY <= extentAScaled) {
                    return true;
                }
            }
        }

        // The same test runs the other way, so B's corners are checked against A's box. One corner
        // inside either box counts as an overlap.
        int extentB = ((objB.cosTableX[angle1] >> 8) + 1) * ((objB.cosTableX[angle1] >> 8) + 1) + ((objB.sinTableY[angle1] >> 8) + 1) * ((objB.sinTableY[angle1] >> 8) + 1);
        int extentBScaled = ((objB.cosTableScaledX[angle1] >> 8) + 1) * ((objB.cosTableScaledX[angle1] >> 8) + 1) + ((objB.sinTableScaledY[angle1] >> 8) + 1) * ((objB.sinTableScaledY[angle1] >> 8) + 1);

        for(int corner = 0; corner < 4; ++corner) {
            int dx = cornersBX[corner] - x1;
            int dy = cornersBY[corner] - y1;
            int projX = (objB.cosTableX[angle1] >> 8) * dx + (objB.sinTableY[angle1] >> 8) * dy;
            if (projX >= -extentB && projX <= extentB) {
                int projY = (objB.cosTableScaledX[angle1] >> 8) * dx + (objB.sinTableScaledY[angle1] >> 8) * dy;
                if (projY >= -extentBScaled && projY <= extentBScaled) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean resolveTileCollision(Camera obj) {
        // Box corners around the proposed position in 16.16 fixed point; no shift is needed
        // because the tables are added at full scale here.
        cornerX[0] = probeX + obj.cosTableX[obj.angleIndex] - obj.cosTableScaledX[obj.angleIndex];
        cornerX[1] = probeX + obj.cosTableX[obj.angleIndex] + obj.cosTableScaledX[obj.angleIndex];
        cornerX[2] = probeX - obj.cosTableX[obj.angleIndex] + obj.cosTableScaledX[obj.angleIndex];
        cornerX[3] = probeX - obj.cosTableX[obj.angleIndex] - obj.cosTableScaledX[obj.angleIndex];
        cornerY[0] = probeY + obj.sinTableY[obj.angleIndex] - obj.sinTableScaledY[obj.angleIndex];
        cornerY[1] = probeY + obj.sinTableY[obj.angleIndex] + obj.sinTableScaledY[obj.angleIndex];
        cornerY[2] = probeY - obj.sinTableY[obj.angleIndex] + obj.sinTableScaledY[obj.angleIndex];
        cornerY[3] = probeY - obj.sinTableY[obj.angleIndex] - obj.sinTableScaledY[obj.angleIndex];
        int moveX = 0;
        int moveY = 0;
        int hitMask = 0;
        int hits = 0;
        int newAngle = 0;

        for(int corner = 0; corner < 4; ++corner) {
            int cornerHit = this.tileMap.getTileDirection(cornerX[corner], cornerY[corner]);
            if (cornerHit != 0) {
                ++hits;
                // Shifting by 20 gives cells of 16 whole units. In the pushes below, 65536 adds a
                // one-unit margin past the cell edge.
                int cellX = cornerX[corner] >> 20;
                int cellY = cornerY[corner] >> 20;
                // A cell reporting two edges at once is reduced by heading to one edge. In the
                // diagonal heading range it becomes an outer-corner code when the car's cone
                // contains the cell corner, or otherwise an edge picked by angleSector. Headings
                // outside the listed ranges leave the combined value, which matches no case below,
                // so that corner adds no push but still sets its bits in hitMask.
                if ((cornerHit & 6) == 6) {
                    if (obj.angleIndex >= 0 && obj.angleIndex <= 4) {
                        cornerHit = 4;
                    } else if (obj.angleIndex >= 8 && obj.angleIndex <= 12) {
                        cornerHit = 2;
                    } else if (obj.angleIndex >= 4 && obj.angleIndex <= 8) {
                        if (this.probeCollision(cellX + 1 << 20, cellY + 1 << 20, obj)) {
                            cornerHit = 256;
                        } else {
                            cornerHit = GameState.angleSector(cornerX[corner] - (cellX + 1 << 20), (cellY + 1 << 20) - cornerY[corner]) > obj.angleIndex ? 4 : 2;
                        }
                    }
                } else if ((cornerHit & 12) == 12) {
                    if (obj.angleIndex >= 4 && obj.angleIndex <= 8) {
                        cornerHit = 4;
                    } else if (obj.angleIndex >= 12 && obj.angleIndex <= 16) {
                        cornerHit = 8;
                    } else if (obj.angleIndex >= 0 && obj.angleIndex <= 4) {
                        if (this.probeCollision(cellX << 20, cellY + 1 << 20, obj)) {
                            cornerHit = 512;
                        } else {
                            cornerHit = GameState.angleSector(cornerX[corner] - (cellX + 1 << 20), (cellY + 1 << 20) - cornerY[corner]) < obj.angleIndex ? 4 : 8;
                        }
                    }
                } else if ((cornerHit & 9) == 9) {
                    if (obj.angleIndex >= 8 && obj.angleIndex <= 12) {
                        cornerHit = 1;
                    } else if (obj.angleIndex >= 0 && obj.angleIndex <= 4) {
                        cornerHit = 8;
                    } else if (obj.angleIndex >= 12 && obj.angleIndex <= 16) {
                        if (this.probeCollision(cellX << 20, cellY << 20, obj)) {
                            cornerHit = 1024;
                        } else {
                            cornerHit = GameState.angleSector(cornerX[corner] - (cellX + 1 << 20), (cellY + 1 << 20) - cornerY[corner]) < obj.angleIndex ? 1 : 8;
                        }
                    }
                } else if ((cornerHit & 3) == 3) {
                    if (obj.angleIndex >= 12 && obj.angleIndex <= 16) {
                        cornerHit = 1;
                    } else if (obj.angleIndex >= 4 && obj.angleIndex <= 8) {
                        cornerHit = 2;
                    } else if (obj.angleIndex >= 8 && obj.angleIndex <= 12) {
                        if (this.probeCollision(cellX + 1 << 20, cellY << 20, obj)) {
                            cornerHit = 2048;
                        } else {
                            cornerHit = GameState.angleSector(cornerX[corner] - (cellX + 1 << 20), (cellY + 1 << 20) - cornerY[corner]) > obj.angleIndex ? 1 : 2;
                        }
                    }
                }

                // Bits already handled by an earlier corner are masked off, so two corners
                // touching the same edge push only once. Codes 1, 2, 4 and 8 push out past the
                // top, right, bottom or left edge and flip one velocity component. Codes 16 to 128
                // push off a diagonal and swap the components. Codes 256 to 2048 push out
                // diagonally from a cell corner.
                switch(cornerHit & ~hitMask) {
                    case 1:
                        moveY += (cellY << 20) - cornerY[corner] - 65536;
                        obj.dirY = -obj.dirY;
                        newAngle = 0;
                        break;
                    case 2:
                        moveX += (cellX + 1 << 20) - cornerX[corner] + 65536;
                        obj.dirX = -obj.dirX;
                        newAngle = 4;
                        break;
                    case 4:
                        moveY += (cellY + 1 << 20) - cornerY[corner] + 65536;
                        obj.dirY = -obj.dirY;
                        newAngle = 0;
                        break;
                    case 8:
                        moveX += (cellX << 20) - cornerX[corner] - 65536;
                        obj.dirX = -obj.dirX;
                        newAngle = 4;
                        break;
                    case 16:
                        int half = (cellX + 1 << 20) - cornerX[corner] + (cornerY[corner] - (cellY << 20)) >> 1;
                        moveX += (cellX + 1 << 20) - half - cornerX[corner] + 65536;
                        moveY += (cellY << 20) + half - cornerY[corner] + 65536;
                        int tmp = obj.dirX;
                        obj.dirX = -obj.dirY;
                        obj.dirY = -tmp;
                        newAngle = 2;
                        break;
                    case 32:
                        half = cornerX[corner] - (cellX << 20) + (cornerY[corner] - (cellY << 20)) >> 1;
                        moveX += (cellX << 20) + half - cornerX[corner] - 65536;
                        moveY += (cellY << 20) + half - cornerY[corner] + 65536;
                        tmp = obj.dirX;
                        obj.dirX = obj.dirY;
                        obj.dirY = tmp;
                        newAngle = 6;
                        break;
                    case 64:
                        half = (cellX + 1 << 20) - cornerX[corner] + (cornerY[corner] - (cellY << 20)) >> 1;
                        moveX += (cellX + 1 << 20) - half - cornerX[corner] - 65536;
                        moveY += (cellY << 20) + half - cornerY[corner] - 65536;
                        tmp = obj.dirX;
                        obj.dirX = -obj.dirY;
                        obj.dirY = -tmp;
                        newAngle = 2;
                        break;
                    case 128:
                        half = cornerX[corner] - (cellX << 20) + (cornerY[corner] - (cellY << 20)) >> 1;
                        moveX += (cellX << 20) + half - cornerX[corner] + 65536;
                        moveY += (cellY << 20) + half - cornerY[corner] - 65536;
                        tmp = obj.dirX;
                        obj.dirX = obj.dirY;
                        obj.dirY = tmp;
                        newAngle = 6;
                        break;
                    case 256:
                        moveX += (cellX + 1 << 20) - cornerX[corner] + 65536;
                        moveY += (cellY + 1 << 20) - cornerY[corner] + 65536;
                        tmp = obj.dirX;
                        obj.dirX = -obj.dirY;
                        obj.dirY = -tmp;
                        newAngle = -1;
                        break;
                    case 512:
                        moveX += (cellX << 20) - cornerX[corner] - 65536;
                        moveY += (cellY + 1 << 20) - cornerY[corner] + 65536;
                        tmp = obj.dirX;
                        obj.dirX = -obj.dirY;
                        obj.dirY = -tmp;
                        newAngle = -1;
                        break;
                    case 1024:
                        moveX += (cellX << 20) - cornerX[corner] - 65536;
                        moveY += (cellY << 20) - cornerY[corner] - 65536;
                        tmp = obj.dirX;
                        obj.dirX = -obj.dirY;
                        obj.dirY = -tmp;
                        newAngle = -1;
                        break;
                    case 2048:
                        moveX += (cellX + 1 << 20) - cornerX[corner] + 65536;
                        moveY += (cellY << 20) - cornerY[corner] - 65536;
                        tmp = obj.dirX;
                        obj.dirX = -obj.dirY;
                        obj.dirY = -tmp;
                        newAngle = -1;
                }

                hitMask |= cornerHit;
            }
        }

        probeX += moveX;
        probeY += moveY;
        // Any wall contact halves the velocity.
        if (hitMask != 0) {
            obj.dirX /= 2;
            obj.dirY /= 2;
            // One contact with an edge or a diagonal turns the heading one step toward lying along
            // the wall, in either direction. For example, heading 14 against newAngle 0 wraps to
            // -2 and becomes 15, and heading 6 becomes 7, nearer to 8. A heading exactly 4 away is
            // left alone.
            if (hits == 1 && newAngle != -1) {
                if (Math.abs(obj.angleIndex - newAngle) > 8) {
                    obj.angleIndex -= 16;
                }

                int diff = obj.angleIndex - newAngle;
                int sign = diff >= 0 ? 1 : -1;
                int abs = Math.abs(diff);
                if (abs > 0 && abs < 4) {
                    obj.angleIndex = sign * (abs - 1) + newAngle;
                } else if (abs > 4) {
                    obj.angleIndex = sign * (abs + 1) + newAngle;
                }

                obj.angleIndex &= 15;
            }

            if (obj == player) {
                Midtown.vibrate(100, 300);
            }
        }

        return hitMask != 0;
    }

    private final boolean probeCollision(int x, int y, Camera obj) {
        // The car's origin is moved to the proposed position only for the cone test and is then
        // put back, because updateRacer commits the position afterwards.
        int savedX = obj.originX;
        int savedY = obj.originY;
        obj.originX = probeX;
        obj.originY = probeY;
        boolean hit = obj.isInCone(x, y);
        obj.originX = savedX;
        obj.originY = savedY;
        return hit;
    }

    private final boolean hitsWall(Camera obj) {
        // Four corner points, each probe ± resultX or resultY, are turned into 16-unit cells, and
        // any nonzero tileFlags entry counts as a wall. A first point outside the map returns
        // false without testing the others.
        int cellX = probeX + obj.resultX >> 20;
        int cellY = probeY - obj.resultY >> 20;
        int width = this.tileMap.width;
        if (cellX >= 0 && cellX < width && cellY >= 0 && cellY < this.tileMap.height) {
            if (this.tileMap.tileFlags[cellX + cellY * width] != 0) {
                return true;
            } else {
                int cellYPlus = probeY + obj.resultY >> 20;
                if (this.tileMap.tileFlags[cellX + cellYPlus * width] != 0) {
                    return true;
                } else {
                    int cellXMinus = probeX - obj.resultX >> 20;
                    if (this.tileMap.tileFlags[cellXMinus + cellYPlus * width] != 0) {
                        return true;
                    } else {
                        int cellYMinus = probeY - obj.resultY >> 20;
                        if (this.tileMap.tileFlags[cellXMinus + cellYMinus * width] != 0) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        } else {
            return false;
        }
    }

    public void loadSounds() {
        // Drift and crash are loaded as AMR audio and the rest as MIDI tones. playCrash and
        // playBump both play the crash sound through playMusic, while the music calls use
        // playSound.
        this.driftSoundId = SoundPlayer.loadAmr("/drift.amr");
        this.crashSoundId = SoundPlayer.loadAmr("/crash.amr");
        this.startMusicId = SoundPlayer.loadTone("/start.mid");
        this.winMusicId = SoundPlayer.loadTone("/win.mid");
        this.loseMusicId = SoundPlayer.loadTone("/lose.mid");
        this.checkpointMusicId = SoundPlayer.loadTone("/checkpoint.mid");
    }

    public void unmuteMusic() {
        // Only the flag changes here; setMode clears it and the start of a drift sets it.
        this.musicPaused = false;
    }

    public void muteMusic() {
        this.musicPaused = true;
    }

    public void playCrash() {
        SoundPlayer.playMusic(this.crashSoundId, 1);
    }

    public void playBump() {
        SoundPlayer.playMusic(this.crashSoundId, 1);
    }

    public void playStartMusic() {
        SoundPlayer.playSound(this.startMusicId, 1);
    }

    public void playWinMusic() {
        SoundPlayer.playSound(this.winMusicId, 1);
    }

    public void playLoseMusic() {
        SoundPlayer.playSound(this.loseMusicId, 1);
    }

    public void stopMusic() {
    }
}
