/*
 * Starts the game as a MIDlet and drives its frame loop. The first startApp loads the binary
 * tables from /statics.dat and the texts, builds the GameLoop and starts a thread that runs run();
 * later calls only resume drawing. run watches whether the screen is shown in order to pause or
 * restart the game, paces frames, applies mode changes requested through GameState.nextMode, then
 * updates and repaints until the game reports it is finished, and finally destroys the MIDlet. The
 * static readers parse length-prefixed arrays, and loadStatics calls them in the exact order of
 * the data file.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Midtown extends MIDlet implements Runnable {
    private GameLoop game;
    /**
     * Time at the end of the previous frame. It starts at 0, so the first frame does not wait.
     */
    long lastUpdateTime;
    // The shortest frame, in ms; the game's per-frame steps assume a phone's frame rate.
    private static final long FRAME_TIME = 50L;
    /**
     * Shared with SoundPlayer and loadStatics, which both open resources through
     * display.getClass().
     */
    static Display display;
    /**
     * Whether the screen was visible at the last check in run. Only a change in visibility calls
     * pause or restart, so each is called once per transition.
     */
    private static boolean wasShown;
    static Midtown instance;

    public Midtown() {
        instance = this;
    }

    protected void startApp() {
        // A null game marks the first start (or a failed one); later calls after a pause take the
        // else branch and only resume drawing.
        if (game == null) {
            try {
                // display is set first because loadStatics opens its stream through it and the
                // catch below shows the error on it.
                display = Display.getDisplay(this);

                // loadStatics fills the shared tables, among them GameState.dxTable and dyTable
                // that Camera's constructor reads, so it runs before the GameLoop is built.
                loadStatics();
                GameState.loadTexts("/strings.txt");
                game = new GameLoop(display);
                wasShown = true;

                Thread t = new Thread(this);
                // Priority 1 is Thread.MIN_PRIORITY and 10 is Thread.MAX_PRIORITY, so the game
                // thread is favoured over the thread that called startApp.
                Thread.currentThread().setPriority(1);
                t.setPriority(10);
                GameCanvas.painting = true;
                t.start();
            } catch (Exception e) {
                // If the failure comes before game is assigned, game stays null, and the next
                // startApp takes the first-start branch again.
                display.setCurrent(new Form(e.toString()));
            }
        } else {
            GameCanvas.painting = true;
            game.restart();
        }
    }

    protected void pauseApp() {
        game.resume();
    }

    protected void destroyApp(boolean force) {
        pauseApp();
        notifyDestroyed();
    }

    public void run() {
        // nextMode and mode start equal; a later difference between them is the signal to
        // switch state.
        GameState.nextMode = GameState.mode;

        while (!game.isFinished()) {
            try {
                // Visibility is checked at the top of every pass, before any update, so a hidden
                // screen stops updates within one pass.
                if (wasShown) {
                    if (!game.screen.isShown()) {
                        game.pause();
                        wasShown = false;
                    }
                } else if (game.screen.isShown()) {
                    game.restart();
                    wasShown = true;
                }

                if (!wasShown) {
                    // While hidden, the loop polls every 500 ms and skips the update, but it still
                    // repaints below.
                    Thread.sleep(500L);
                } else {
                    // lastUpdateTime paces the loop, so a frame lasts at least FRAME_TIME.
                    long wait = lastUpdateTime + FRAME_TIME - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                    // A changed nextMode requests a new state: the old one is released, the clock
                    // restarted and the new state set up, in that order.
                    if (GameState.nextMode != GameState.mode) {
                        game.releaseState();
                        GameState.startTime = System.currentTimeMillis();
                        GameState.mode = GameState.nextMode;
                        game.resetForState();
                    }

                    game.update();
                }
            } catch (Throwable ignored) {
            }

            game.screen.repaint();
            // serviceRepaints blocks until the pending paint has run, so lastUpdateTime is taken
            // after drawing.
            game.screen.serviceRepaints();
            lastUpdateTime = System.currentTimeMillis();
        }

        // Reached only once game.isFinished() is true.
        destroyApp(true);
    }

    public static void log(String tag, String message) {
        // Tag and message are printed on separate lines.
        System.out.println(tag + '\n' + message);
    }

    /**
     * mode is ignored; vibration happens only while GameState.vibrationOn is set.
     */
    public static void vibrate(int mode, int duration) {
        if (GameState.vibrationOn) display.vibrate(duration);
    }

    /**
     * Each array is a signed 16-bit count followed by its elements, so the most it can hold is
     * 32767 entries. A negative count throws NegativeArraySizeException.
     */
    static byte[] readByteArray(DataInputStream in) throws Exception {
        byte[] result = new byte[in.readShort()];
        // A single read may return fewer bytes than asked, so readFully reads until the array is
        // full.
        in.readFully(result);
        return result;
    }

    static short[] readShortArray(DataInputStream in) throws Exception {
        short[] result = new short[in.readShort()];
        for (int i = 0; i < result.length; i++) result[i] = in.readShort();
        return result;
    }

    static int[] readIntArray(DataInputStream in) throws Exception {
        int[] result = new int[in.readShort()];
        for (int i = 0; i < result.length; i++) result[i] = in.readInt();
        return result;
    }

    static String[] readStringArray(DataInputStream in) throws Exception {
        String[] result = new String[in.readShort()];
        // readUTF reads a string in modified UTF-8 that carries its own 2-byte length.
        for (int i = 0; i < result.length; i++) result[i] = in.readUTF();
        return result;
    }

    static byte[][] readByteMatrix(DataInputStream in) throws Exception {
        // The outer count comes first, then each row as its own length-prefixed array, so rows may
        // differ in length.
        byte[][] result = new byte[in.readShort()][];
        for (int i = 0; i < result.length; i++) result[i] = readByteArray(in);
        return result;
    }

    static int[][] readIntMatrix(DataInputStream in) throws Exception {
        int[][] result = new int[in.readShort()][];
        for (int i = 0; i < result.length; i++) result[i] = readIntArray(in);
        return result;
    }

    void loadStatics() {
        try {
            // Every read must match the file layout in order; one table out of step shifts all the
            // tables read after it.
            DataInputStream stream = new DataInputStream(display.getClass().getResourceAsStream("/statics.dat"));
            MapRenderer.overlayFrames = readShortArray(stream);
            MapRenderer.tileSet0 = readShortArray(stream);
            MapRenderer.tileSet1 = readShortArray(stream);
            MapRenderer.tileSet2 = readShortArray(stream);
            // unused tables, read only to advance the stream
            readIntArray(stream);
            readIntArray(stream);
            readIntArray(stream);
            readIntArray(stream);
            GameCanvas.leftCapRect = readIntArray(stream);
            GameCanvas.rightCapRect = readIntArray(stream);
            GameCanvas.midFillRect = readIntArray(stream);
            GameCanvas.wideBarRect = readIntArray(stream);
            GameCanvas.rowLeftRect = readIntArray(stream);
            GameCanvas.rowMidRect = readIntArray(stream);
            GameCanvas.rowRightRect = readIntArray(stream);
            GameCanvas.selLeftRect = readIntArray(stream);
            GameCanvas.selMidRect = readIntArray(stream);
            GameCanvas.selRightRect = readIntArray(stream);
            readIntArray(stream);
            GameCanvas.trackPictureRects = readIntMatrix(stream);
            GameCanvas.leftIconRect = readIntArray(stream);
            GameCanvas.rightIconRect = readIntArray(stream);
            GameCanvas.endIconRect = readIntArray(stream);
            GameCanvas.cellRect = readIntArray(stream);
            GameCanvas.cellSelRect = readIntArray(stream);
            GameCanvas.cellDimRect = readIntArray(stream);
            GameCanvas.dimLeftRect = readIntArray(stream);
            GameCanvas.dimMidRect = readIntArray(stream);
            GameCanvas.stripRect = readIntArray(stream);
            GameCanvas.rowCellRect = readIntArray(stream);
            GameCanvas.medalRects = readIntMatrix(stream);
            GameCanvas.headingSteps = readByteMatrix(stream);
            GameState.rawGrid = readByteMatrix(stream);
            GameState.stats = readIntMatrix(stream);
            GameState.carStats = readIntMatrix(stream);
            GameState.carHandling = readIntMatrix(stream);
            GameState.racerNames = readStringArray(stream);
            GameState.rankingNames = readStringArray(stream);
            ImageLoader.imagePaths = readStringArray(stream);
            // One empty slot per image path.
            ImageLoader.images = new Image[ImageLoader.imagePaths.length];
            TileMap.shadowBounds = readIntMatrix(stream);
            TileMap.pavementOffsets = readIntMatrix(stream);
            TileMap.firstWalkable = readIntArray(stream);
            TileMap.lastWalkable = readIntArray(stream);
            TileMap.layerOffsets0 = readIntMatrix(stream);
            TileMap.layerOffsets1 = readIntMatrix(stream);
            TileMap.layerOffsets2 = readIntMatrix(stream);
            TileMap.roadTileCounts = readIntArray(stream);
            GameState.mainMenuTexts = readIntArray(stream);
            PathFollower.speedTable = readIntArray(stream);
            PathFollower.turnTable = readIntArray(stream);
            PathFollower.curveTable = readIntArray(stream);
            GameState.rankingTexts = readIntArray(stream);
            GameState.checkpointTexts = readIntArray(stream);
            GameState.lostTexts = readIntArray(stream);
            GameState.optionTexts = readIntArray(stream);
            GameState.trackPanelTexts = readIntArray(stream);
            GameState.carStatTexts = readIntArray(stream);
            GameState.trackNameTexts = readIntArray(stream);
            GameState.wonTexts = readIntArray(stream);
            GameState.raceHelpTexts = readIntArray(stream);
            GameState.statsHeaderTexts = readIntArray(stream);
            GameState.carNameTexts = readIntArray(stream);
            GameState.sqrtTable = readIntArray(stream);
            Sprites.frameWidths = readByteMatrix(stream);
            Sprites.frameHeights = readByteMatrix(stream);
            Sprites.frameOffsetX = readByteMatrix(stream);
            Sprites.frameOffsetY = readByteMatrix(stream);
            Sprites.frameSourceX = readByteMatrix(stream);
            Sprites.frameSourceY = readByteMatrix(stream);
            TrackObjects.knockedFrames = readByteMatrix(stream);
            Vehicle2.cosTable = readIntArray(stream);
            Vehicle2.sinTable = readIntArray(stream);
            // dxTable and dyTable are the tables Camera's constructor uses to build its
            // per-heading vectors.
            GameState.dxTable = readIntArray(stream);
            GameState.dyTable = readIntArray(stream);
            // The stream is closed only on this path; a failure jumps straight to the catch.
            stream.close();
            return;
        } catch (Exception e) {
            // Any read failure becomes a RuntimeException that carries only the message text. In
            // startApp this lands in the catch, which shows it on a Form.
            throw new RuntimeException(e.toString());
        }
    }
}
