/*
 * Runs the game as a state machine keyed by GameState.mode: update advances one frame, reads
 * edge-triggered actions from GameCanvas and asks for the next mode through setMode. On a mode
 * change, resetForState prepares the mode being entered and releaseState frees what the mode being
 * left holds. Race mode 5 hands each frame to tickState, which maps input to RaceGame calls by
 * game.phase and then advances the race by the clamped frame delta. Menus share static GameState
 * fields such as cursor, track, flags and rawGrid. pendingState and returnState record where the
 * list and options screens go back to, and pause and resume move a running race into phase 4.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;

/**
 * Top-level game coordinator. Owns the canvas and the RaceGame state, runs
 * the per-frame update and handles state transitions between menus,
 * gameplay, and post-race screens.
 */
public class GameLoop {
    /**
     * The single RaceGame created in the constructor; the canvas gets the same instance through
     * setGame.
     */
    private RaceGame game;
    public GameCanvas screen;
    /**
     * Set only in mode 18 when action 4 is consumed; isFinished reports it.
     */
    private boolean finished;
    private long startTime;
    long elapsed = 0L;
    private int frames;
    /**
     * Time sampled by the previous update; each frame's delta is measured from it, and markTime
     * and restart move it to now.
     */
    private long lastTick;
    /**
     * Mode that the list screen (mode 15) returns to on action 7: 9 when opened from options, 5
     * when a paused race is left.
     */
    private int pendingState;
    /**
     * Mode that the options screen (mode 9) returns to on action 7: 4 from the main menu, 5 when
     * releaseState leaves a race in phase 4.
     */
    private int returnState;
    /**
     * game.phase as it stood at the end of the previous tickState, used to spot the first tick of
     * phase 2 or 3.
     */
    private int prevPlayerState;
    /**
     * Handle from SoundPlayer.loadMidi, set in mode 0 and -1 before that; stopTrack, updateMusic
     * and the sound toggle all pass it to SoundPlayer.
     */
    static int musicId = -1;

    /**
     * @param display MIDP display to set the current canvas on.
     */
    public GameLoop(Display display) {
        GameState.loadState();
        game = new RaceGame();
        game.loadSounds();
        screen = new GameCanvas();
        // The canvas is given the game before setCurrent shows it, so it never appears without a
        // game to draw.
        screen.setGame(game);
        startTime = System.currentTimeMillis();
        frames = 0;
        lastTick = startTime;
        display.setCurrent(screen);
        finished = false;
    }

    /**
     * The requested frame mode is kept in GameState.nextMode, while the switches in this class read
     * GameState.mode; Midtown.run copies one to the other.
     */
    static void setMode(int mode) {
        GameState.nextMode = mode;
    }

    /** @return true once quitting has been confirmed. */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Prepare the current frame mode: reset input and set up the mode's
     * state and resources. Called when transitioning into a new mode.
     */
    public void resetForState() {
        // Input is reset on every transition, so a key still held from the previous mode does not
        // act in the new one.
        System.gc();
        GameCanvas.resetInput();
        switch (GameState.mode) {
            default:
                return;
            case 10:
                // pageStart is the clock that update's mode 10 compares with lineCount to end the
                // credits.
                this.screen.pageStart = System.currentTimeMillis();
                this.screen.loadCredits();
                return;
            case 9:
                GameState.cursor = 0;
                return;
            case 8:
                GameState.cursor = 0;
                return;
            case 15:
                // Restarts the list screen from offset 0 with auto-scroll running; update's mode
                // 15 pauses it on a key and shifts listOffset by 4 per frame while action 0 or 1
                // is held.
                this.screen.menuStart = System.currentTimeMillis();
                this.screen.listPaused = false;
                this.screen.listOffset = 0;
                return;
            case 16:
                // Same reset for the mode 16 screen, whose offset update moves in steps of 4.
                this.screen.scrollStart = System.currentTimeMillis();
                this.screen.scrollPaused = false;
                this.screen.scrollOffset = 0;
                return;
            case 4:
                GameState.cursor = 0;
                return;
            // Clamps the stored track to the track list of the chosen difficulty before reading
            // race data, so rawGrid is never indexed out of range.
            case 7:
                GameState.cursor = this.game.track;
                if (GameState.cursor < 0) {
                    GameState.cursor = 0;
                } else if (GameState.cursor >= GameState.rawGrid[this.game.difficulty].length) {
                    GameState.cursor = GameState.rawGrid[this.game.difficulty].length - 1;
                }
                // mapIndex is the first number in the track's race file minus one, as read by
                // loadRaceData.
                GameState.mapIndex = loadRaceData(GameState.rawGrid[this.game.difficulty][GameState.cursor]);
                // Phase 0 makes mode 16 show its start-race branch and makes mode 5 take its
                // fresh-race branch.
                this.game.phase = 0;
                return;
            case 5:
                // Only a fresh race (phase 0) loads tile and track images and resets the player. A
                // race re-entered from the options or list screen is still in phase 4 and keeps
                // what releaseState left loaded.
                stopTrack();
                if (this.game.phase == 0) {
                    this.screen.mapView.loadTileImage();
                    ImageLoader.loadTrackImages();
                    RaceGame.player.reset();
                    System.gc();
                    this.game.startTime = System.currentTimeMillis();
                    this.game.playStartMusic();
                    return;
                }
                return;
            case 6:
                // update's mode 6 calls loadLevel while loadStep is below 4, so zeroing it here
                // restarts the loading sequence.
                this.game.loadStep = 0;
                ImageLoader.unloadMenuImages();
                stopTrack();
                return;
            // GameState.modeTicks is a per-mode tick counter; update adds one every frame,
            // and entering mode 3 or 19 resets it to 0.
            case 3:
                // The images used by mode 3 are loaded on entry rather than during its frames.
                ImageLoader.makeShiftedImage();
                ImageLoader.getImage(35);
                ImageLoader.getImage(57);
                ImageLoader.getImage(58);
                GameState.modeTicks = 0;
                return;
            case 19:
                GameState.modeTicks = 0;
                return;
        }
    }

    /** Release resources held by the current frame mode. */
    public void releaseState() {
        switch (GameState.mode) {
            default:
                return;
            case 2:
                // Mode 2 frees every image listed in logoImages.
                for (int i = 0; i < GameState.logoImages.length; i++) {
                    ImageLoader.unloadImage(GameState.logoImages[i]);
                }
                return;
            case 3:
                ImageLoader.unloadImage(3);
                return;
            case 5:
                // A race left from its pause phase (phase 4) keeps its scene images and map, and
                // both return targets point back to 5, so closing options (returnState) or the
                // list (pendingState) resumes the race.
                if (this.game.phase == 4) {
                    this.returnState = 5;
                    this.pendingState = 5;
                    return;
                } else {
                    // Any other exit from the race frees its scene images and pauses the map view.
                    ImageLoader.unloadSceneImages();
                    this.screen.pauseMap();
                    return;
                }
            case 10:
                this.screen.clearPages();
                return;
        }
    }

    static void stopTrack() {
        // Stops the loop started from musicId; resetForState calls this when entering modes 5 and
        // 6.
        SoundPlayer.stopLoop(musicId);
    }

    /** Snapshot the current time as the reference for the next tick's delta. */
    public void markTime() {
        this.lastTick = System.currentTimeMillis();
    }

    /**
     * Run one frame of the main loop: advance the tick counter, dispatch to
     * the current frame mode's update logic, and consume stale input actions.
     */
    public void update() {
        GameState.modeTicks++;
        long currentTick = System.currentTimeMillis();
        // dt is the wall-clock gap since the last frame, in milliseconds.
        long dt = currentTick - this.lastTick;
        this.lastTick = currentTick;
        this.frames++;
        // The cap stops a long stall from producing one huge race step: a 750 ms gap is passed to
        // tickState as 200.
        if (dt > 200) {
            dt = 200;
        }
        switch (GameState.mode) {
            case 0:
                // Mode 0 runs for a single frame. It loads the menu music once, records the splash
                // start time and moves on to mode 1.
                setMode(1);
                musicId = SoundPlayer.loadMidi("/MidtownMenu.mid");
                GameState.startTime = System.currentTimeMillis();
                break;
            case 1:
                // The first splash ends after 2000 ms or on action 4.
                if (GameCanvas.consumeAction(4) || System.currentTimeMillis() - GameState.startTime > 2000) {
                    setMode(2);
                    break;
                }
                break;
            case 2:
                // Each logo is shown for 2000 ms, so at 4500 ms index is 2. Action 4 moves the
                // start time back 2000 ms, which skips one logo on the next frame, and once index
                // reaches logoImages.length the logos end.
                int index = (int) ((System.currentTimeMillis() - GameState.startTime) / 2000);
                if (GameCanvas.consumeAction(4)) {
                    GameState.startTime -= 2000;
                } else if (index >= GameState.logoImages.length) {
                    setMode(3);
                }
                break;
            case 3:
                updateMusic();
                if (GameCanvas.anyKeyPressed) {
                    setMode(4);
                    break;
                }
                break;
            case 4:
                updateMusic();
                // The main menu has six entries that wrap both ways: action 0 at entry 0 goes to
                // 5, and action 1 at entry 5 goes to 0.
                if (GameCanvas.consumeAction(0) && --GameState.cursor < 0) {
                    GameState.cursor = 5;
                }
                if (GameCanvas.consumeAction(1) && ++GameState.cursor >= 6) {
                    GameState.cursor = 0;
                }
                if (GameCanvas.consumeAction(4)) {
                    // Entries 0 to 2 choose difficulties 1, 3 and 2 and open track select. Entry 3
                    // opens the page chain 11–13, entry 4 opens options with a return to the menu,
                    // and entry 5 opens the credits.
                    switch (GameState.cursor) {
                        case 0:
                            this.game.difficulty = 1;
                            setMode(7);
                            break;
                        case 1:
                            this.game.difficulty = 3;
                            setMode(7);
                            break;
                        case 2:
                            this.game.difficulty = 2;
                            setMode(7);
                            break;
                        case 3:
                            setMode(11);
                            break;
                        case 4:
                            this.returnState = 4;
                            setMode(9);
                            break;
                        case 5:
                            setMode(10);
                            break;
                    }
                }
                // Action 7 asks for confirmation in mode 18 instead of quitting at once.
                if (GameCanvas.consumeAction(7)) {
                    setMode(18);
                    break;
                }
                break;
            case 5:
                tickState(dt);
                break;
            case 6:
                // Mode 6 loads the level over several frames. At loadStep 1 it draws the map,
                // while below 4 it calls loadLevel for the chosen track, and at 4 it calls the
                // canvas's onEnter and moves to mode 19.
                if (this.game.loadStep == 1) {
                    this.screen.renderMap();
                }
                if (this.game.loadStep < 4) {
                    int level = GameState.rawGrid[this.game.difficulty][GameState.track];
                    this.game.loadLevel(level);
                    // A press of action 4 during loading is discarded so it cannot carry into the
                    // next screen.
                    GameCanvas.consumeAction(4);
                    break;
                } else if (this.game.loadStep == 4) {
                    this.screen.onEnter();
                    setMode(19);
                    break;
                }
                break;
            case 7:
                updateMusic();
                boolean changed = false;
                // Only difficulties 0 and 1 can be switched here, 1 to 0 by action 3 and 0 to 1 by
                // action 2; each switch sends the cursor back to the first track.
                if (this.game.difficulty == 1) {
                    if (GameCanvas.consumeAction(3)) {
                        this.game.difficulty = 0;
                        GameState.cursor = 0;
                        changed = true;
                    }
                } else if (this.game.difficulty == 0) {
                    if (GameCanvas.consumeAction(2)) {
                        this.game.difficulty = 1;
                        GameState.cursor = 0;
                        changed = true;
                    }
                }
                // The cursor is clamped again because the new difficulty's track list can be
                // shorter than the old one.
                if (GameState.cursor < 0) {
                    GameState.cursor = 0;
                } else if (GameState.cursor >= GameState.rawGrid[this.game.difficulty].length) {
                    GameState.cursor = GameState.rawGrid[this.game.difficulty].length - 1;
                }
                // Track selection does not wrap, and the else means at most one step per frame;
                // action 1 is only consumed when action 0 was not.
                if (GameCanvas.consumeAction(0) && GameState.cursor > 0) {
                    GameState.cursor--;
                    changed = true;
                } else {
                    if (GameCanvas.consumeAction(1) && GameState.cursor < GameState.rawGrid[this.game.difficulty].length - 1) {
                        GameState.cursor++;
                        changed = true;
                    }
                }
                // The race file is read again only when the track or difficulty changed, not on
                // every frame.
                if (changed) {
                    GameState.mapIndex = loadRaceData(GameState.rawGrid[this.game.difficulty][GameState.cursor]);
                }
                if (GameCanvas.consumeAction(7)) {
                    setMode(4);
                    break;
                } else {
                    // A track with a flags entry of 0 cannot be chosen. Difficulties 0 and 1 go
                    // straight to mode 16 without choosing a car, while difficulties 2 and 3 go to
                    // car selection.
                    if (GameCanvas.consumeAction(4) && GameState.flags[this.game.difficulty][GameState.cursor] != 0) {
                        GameState.track = GameState.cursor;
                        if (this.game.difficulty == 0 || this.game.difficulty == 1) {
                            setMode(16);
                            break;
                        } else {
                            setMode(8);
                            break;
                        }
                    }
                }
                break;
            case 8:
                updateMusic();
                // Car selection moves over cursor values 0 to 3 and does not wrap.
                if (GameCanvas.consumeAction(2) && GameState.cursor > 0) {
                    GameState.cursor--;
                    break;
                } else {
                    if (GameCanvas.consumeAction(3) && GameState.cursor < 3) {
                        GameState.cursor++;
                        break;
                    } else {
                        if (GameCanvas.consumeAction(7)) {
                            setMode(7);
                            break;
                        } else {
                            // Only a car whose carLocked entry is false can be picked.
                            if (GameCanvas.consumeAction(4) && !GameState.carLocked[GameState.cursor]) {
                                GameState.selectedCar = GameState.cursor;
                                // The race is set up with difficulty, track and car before loading
                                // starts in mode 6.
                                this.game.setMode(this.game.difficulty, (byte) GameState.track);
                                this.game.setCarType((byte) GameState.selectedCar);
                                setMode(6);
                                break;
                            }
                        }
                    }
                }
                break;
            case 9:
                updateMusic();
                // Options entries: 0 edits the name, 1 toggles sound, 2 toggles vibration and 3
                // opens the list screen, which returns to options. Moving up or down steps over
                // entry 2, so navigation cycles through 0, 1 and 3.
                switch (GameState.cursor) {
                    case 0:
                        // Action 10 is treated as holding digit 0.
                        if (GameCanvas.consumeAction(10)) {
                            GameCanvas.digitHeld[0] = true;
                        }
                        // A held digit is appended to the name, and actions 0 and 1 are consumed
                        // so the same press does not also move the cursor below.
                        if (this.screen.anyDigitHeld()) {
                            GameState.nameField.appendDigit(this.screen.consumeDigit());
                            GameCanvas.consumeAction(0);
                            GameCanvas.consumeAction(1);
                        }
                        if (!GameCanvas.isActionHeld(0)) {
                            if (!GameCanvas.isActionHeld(1)) {
                                break;
                            }
                        }
                        // The name is never left empty: after clear, a field with no text is
                        // rebuilt from texts[33].
                        GameState.nameField.clear();
                        if (GameState.nameField.getText().length() == 0) {
                            GameState.nameField = new Messages(8, GameState.texts[33]);
                        }
                        break;
                    case 1:
                        if (!GameCanvas.consumeAction(2)) {
                            if (!GameCanvas.consumeAction(3)) {
                                break;
                            }
                        }
                        // Turning sound on starts the menu music loop again right away.
                        SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                        if (SoundPlayer.isEnabled()) {
                            SoundPlayer.loopSound(musicId, -1);
                            break;
                        }
                        break;
                    case 2:
                        if (!GameCanvas.consumeAction(2)) {
                            if (!GameCanvas.consumeAction(3)) {
                                break;
                            }
                        }
                        GameState.vibrationOn = !GameState.vibrationOn;
                        if (GameState.vibrationOn) {
                            // A vibration gives feedback when the option is switched on.
                            Midtown.vibrate(100, 1000);
                            break;
                        }
                        break;
                    case 3:
                        if (GameCanvas.consumeAction(4)) {
                            this.pendingState = 9;
                            setMode(15);
                            break;
                        }
                        break;
                }
                // The name field's tick runs every frame in options, whichever entry is selected.
                GameState.nameField.tick();
                if (GameCanvas.consumeAction(0)) {
                    GameState.cursor--;
                    if (GameState.cursor == 2) {
                        GameState.cursor--;
                    }
                    if (GameState.cursor < 0) {
                        GameState.cursor = 3;
                    }
                }
                if (GameCanvas.consumeAction(1)) {
                    GameState.cursor++;
                    if (GameState.cursor == 2) {
                        GameState.cursor++;
                    }
                    if (GameState.cursor == 4) {
                        GameState.cursor = 0;
                    }
                }
                if (GameCanvas.consumeAction(7)) {
                    // On leaving options an empty name is replaced by the default, and the state
                    // is saved before returning to returnState.
                    if (GameState.cursor == 0 && GameState.nameField.getText().length() == 0) {
                        GameState.nameField = new Messages(8, GameState.texts[33]);
                    }
                    GameState.saveState();
                    setMode(this.returnState);
                    break;
                }
                break;
            case 10:
                updateMusic();
                // The credits end once more than lineCount seconds have passed, or on action 7;
                // with lineCount 12 they close at 13 s.
                long seconds = (System.currentTimeMillis() - this.screen.pageStart) / 1000;
                if (seconds <= this.screen.lineCount) {
                    if (!GameCanvas.consumeAction(7)) {
                        break;
                    }
                }
                setMode(4);
                break;
            case 11:
                updateMusic();
                // Modes 11, 12 and 13 form a chain of pages: action 3 moves forward, action 2
                // moves back and action 4 returns to the main menu.
                if (GameCanvas.consumeAction(4)) {
                    setMode(4);
                    break;
                } else {
                    if (GameCanvas.consumeAction(3)) {
                        setMode(12);
                        break;
                    }
                }
                break;
            case 12:
                updateMusic();
                if (GameCanvas.consumeAction(4)) {
                    setMode(4);
                    break;
                } else {
                    if (GameCanvas.consumeAction(3)) {
                        setMode(13);
                        break;
                    } else {
                        if (GameCanvas.consumeAction(2)) {
                            setMode(11);
                            break;
                        }
                    }
                }
                break;
            case 13:
                updateMusic();
                if (GameCanvas.consumeAction(4)) {
                    setMode(4);
                    break;
                } else {
                    if (GameCanvas.consumeAction(2)) {
                        setMode(12);
                        break;
                    }
                }
                break;
            case 15:
                updateMusic();
                // Action 7 goes back to pendingState. Any key stops the automatic scroll, and
                // holding action 0 or 1 scrolls by 4 per frame.
                if (GameCanvas.consumeAction(7)) {
                    setMode(this.pendingState);
                }
                if (GameCanvas.anyKeyPressed) {
                    this.screen.listPaused = true;
                }
                if (GameCanvas.isActionHeld(0)) {
                    this.screen.listOffset -= 4;
                    break;
                } else {
                    if (GameCanvas.isActionHeld(1)) {
                        this.screen.listOffset += 4;
                        break;
                    }
                }
                break;
            case 16:
                updateMusic();
                // Phase 0 means the screen was entered before a race. Action 4 starts loading with
                // car type 1 on difficulty 0 and car type 0 otherwise, and action 7 goes back to
                // track select.
                if (this.game.phase == 0) {
                    if (GameCanvas.consumeAction(7)) {
                        setMode(7);
                    } else {
                        if (GameCanvas.consumeAction(4)) {
                            this.game.setMode(this.game.difficulty, (byte) GameState.track);
                            this.game.setCarType(this.game.difficulty == 0 ? (byte) 1 : (byte) 0);
                            setMode(6);
                        }
                    }
                    if (GameCanvas.anyKeyPressed) {
                        this.screen.scrollPaused = true;
                    }
                    if (GameCanvas.isActionHeld(0)) {
                        this.screen.scrollOffset -= 4;
                        break;
                    } else {
                        if (GameCanvas.isActionHeld(1)) {
                            this.screen.scrollOffset += 4;
                            break;
                        }
                    }
                } else {
                    // Reached after a race (phase not 0), so action 4 only returns to track
                    // select.
                    if (GameCanvas.consumeAction(4)) {
                        setMode(7);
                        break;
                    }
                }
                break;
            case 17:
                updateMusic();
                if (GameCanvas.consumeAction(4)) {
                    // After the unlock message, difficulties 2 and 3 return to track select and
                    // the others go to mode 16.
                    setMode(this.game.difficulty == 2 || this.game.difficulty == 3 ? 7 : 16);
                    break;
                }
                break;
            case 18:
                // Action 4 confirms the quit, which isFinished then reports; action 7 returns to
                // the main menu.
                if (GameCanvas.consumeAction(4)) {
                    this.finished = true;
                    break;
                } else {
                    if (GameCanvas.consumeAction(4)) {
                        this.finished = true;
                        break;
                    } else {
                        if (GameCanvas.consumeAction(7)) {
                            setMode(4);
                            break;
                        }
                    }
                }
                break;
            case 19:
                if (GameCanvas.anyKeyPressed) {
                    // Phase 0 is set together with the switch so that entering mode 5 takes the
                    // fresh-race branch.
                    setMode(5);
                    this.game.phase = 0;
                    break;
                }
                break;
        }
        // Actions 7 and 4 and the any-key flag are cleared after every mode's handling, so a press
        // no mode used does not fire on a later frame.
        GameCanvas.consumeAction(7);
        GameCanvas.consumeAction(4);
        GameCanvas.anyKeyPressed = false;
    }

    private final int loadRaceData(int level) {
        byte b = 0;
        try {
            // The resource name is "/race_<difficulty>_<level>.asc", with the level padded to two
            // digits: difficulty 2 and level 7 give "/race_2_07.asc", and level 12 gives
            // "/race_2_12.asc".
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/race_").append(this.game.difficulty).append("_").append(level < 10 ? new StringBuffer().append("0").append(level).toString() : new StringBuffer().append("").append(level).toString()).append(".asc").toString()));
            // The file's first ASCII integer, minus one, is returned as a byte; an exception
            // before that line leaves the result 0.
            b = (byte) (RaceGame.readAsciiInt(dis) - 1);
            dis.close();
        } catch (Exception e) {
        }
        return b;
    }

    private final void tickState(long dt) {
        switch (this.game.phase) {
            // Phase 1 is driving. Actions 0 and 4 accelerate, 1 brakes, and 2 and 3 steer. Action
            // 5 pauses into phase 4 with the menu cursor on its first entry, action 6 toggles the
            // radar, and digit 0 applies the handbrake.
            case 1:
                if (GameCanvas.isActionHeld(0)) {
                    this.game.accelerate();
                }
                if (GameCanvas.isActionHeld(1)) {
                    this.game.brake();
                }
                if (GameCanvas.isActionHeld(4)) {
                    this.game.accelerate();
                }
                if (GameCanvas.consumeAction(5)) {
                    this.game.phase = 4;
                    GameState.cursor = 0;
                }
                if (GameCanvas.consumeAction(6)) {
                    MapRenderer.showRadar = !MapRenderer.showRadar;
                }
                if (GameCanvas.isActionHeld(2)) {
                    this.game.steerLeft();
                }
                if (GameCanvas.isActionHeld(3)) {
                    this.game.steerRight();
                }
                if (this.screen.isDigitHeld(GameCanvas.KEY_NUM0)) {
                    RaceGame.player.applyHandbrake();
                    break;
                }
                break;
            case 2:
                // On the first tick of phase 2, a pending action 4 from the race is thrown away so
                // it cannot skip this screen at once.
                if (this.prevPlayerState != 2) {
                    GameCanvas.consumeAction(4);
                }
                if (GameCanvas.consumeAction(4)) {
                    // Marks the finished track with 2, then picks the first track of this
                    // difficulty whose flag is 1; if none is found the track simply moves to the
                    // next track.
                    GameState.flags[this.game.difficulty][this.game.track] = 2;
                    // unlockFor gives a message id for a newly unlocked item, or -1 when there is
                    // none.
                    int messageId = GameState.unlockFor(this.game.difficulty, this.game.track);
                    int i = 0;
                    while (true) {
                        if (i < 4) {
                            if (GameState.flags[this.game.difficulty][i] == 1) {
                                this.game.track = (byte) i;
                                break;
                            } else {
                                i++;
                            }
                        } else {
                            break;
                        }
                    }
                    if (i == 4) {
                        this.game.track++;
                    }
                    // The next screen is the unlock message (17) when there is one, otherwise mode
                    // 16 in easy mode, otherwise track select. The state is saved so the new track
                    // flags persist.
                    int nextMode = 7;
                    if (messageId != -1) {
                        nextMode = 17;
                        this.screen.unlockText = messageId;
                    } else if (this.game.isEasyMode()) {
                        nextMode = 16;
                    }
                    setMode(nextMode);
                    GameState.saveState();
                    break;
                }
                break;
            case 3:
                // Phase 3 gets the same first-tick discard of action 4 as phase 2.
                if (this.prevPlayerState != 3) {
                    GameCanvas.consumeAction(4);
                }
                if (GameCanvas.isActionHeld(2)) {
                    this.game.steerLeft();
                }
                if (GameCanvas.isActionHeld(3)) {
                    this.game.steerRight();
                }
                // Outside easy mode, action 7 reloads the level with the same car through mode 6.
                if (!this.game.isEasyMode()) {
                    if (GameCanvas.consumeAction(7)) {
                        this.game.setCarType((byte) RaceGame.player.carType);
                        setMode(6);
                        break;
                    }
                }
                if (GameCanvas.consumeAction(4)) {
                    if (this.game.isEasyMode()) {
                        setMode(16);
                        break;
                    }
                    setMode(7);
                }
                break;
            case 4:
                // The pause menu has five entries that wrap: 0 resumes, 1 reloads with the same
                // car, 2 opens options, 3 opens the list screen and 4 quits to the main menu.
                if (GameCanvas.consumeAction(1)) {
                    GameState.cursor++;
                    if (GameState.cursor > 4) {
                        GameState.cursor = 0;
                    }
                } else {
                    if (GameCanvas.consumeAction(0)) {
                        GameState.cursor--;
                        if (GameState.cursor < 0) {
                            GameState.cursor = 4;
                        }
                    } else {
                        if (GameCanvas.consumeAction(4)) {
                            switch (GameState.cursor) {
                                case 0:
                                    this.game.phase = 1;
                                    break;
                                case 1:
                                    this.game.setCarType((byte) RaceGame.player.carType);
                                    setMode(6);
                                    break;
                                case 2:
                                    setMode(9);
                                    break;
                                case 3:
                                    setMode(15);
                                    break;
                                case 4:
                                    // Setting phase 1 before leaving means releaseState sees a
                                    // race that is not paused, so it frees the race images instead
                                    // of keeping them for a return.
                                    this.game.phase = 1;
                                    setMode(4);
                                    break;
                            }
                        }
                    }
                }
                break;
        }
        // The phase is recorded after this tick's input, so a phase set here or by game.update
        // counts as new on the next tick.
        this.prevPlayerState = this.game.phase;
        // The cast to int cannot lose range, because update capped dt at 200.
        this.game.update((int) dt);
    }

    /** Handle MIDlet pause: force the race state to pause screen if active. */
    public void pause() {
        // Only a running race (mode 5, phase 1) is moved to the pause menu; menus and other phases
        // are left as they are.
        if (GameState.mode == 5 && this.game.phase == 1) {
            this.game.phase = 4;
        }
        TileMap.renderFailed = true;
    }

    /** Handle MIDlet resume: flag the tile map and pause an active race. */
    public void resume() {
        TileMap.renderFailed = true;
        if (GameState.mode == 5 && this.game.phase == 1) {
            this.game.phase = 4;
        }
    }

    /** Reset timing and input state. */
    public void restart() {
        markTime();
        GameCanvas.resetInput();
    }

    private void updateMusic() {
        // The menu modes call this every frame, so the music loop follows whether the canvas is
        // currently shown.
        if (!this.screen.isShown()) {
            SoundPlayer.stopLoop(musicId);
        } else {
            SoundPlayer.loopSound(musicId, -1);
        }
    }
}
