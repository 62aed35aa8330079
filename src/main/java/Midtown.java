import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the single game thread; the platform lifecycle callbacks only flip flags or delegate to
 * GameLoop.
 */
public class Midtown extends MIDlet implements Runnable {
    private GameLoop game;
    long lastUpdateTime;
    static Display display;
    private static boolean wasShown;
    static Midtown instance;

    public Midtown() {
        instance = this;
    }

    protected void startApp() {
        // A null display marks the first start; later calls after a pause take the else branch and
        // only resume drawing.
        if (display == null) {
            try {
                display = Display.getDisplay(this);

                // Statics must load before the texts and the GameLoop, since constructors
                // downstream read the tables it fills.
                loadStatics();
                GameState.loadTexts("/strings.txt");
                game = new GameLoop(display);
                wasShown = true;

                Thread t = new Thread(this);
                // Lowers the lifecycle thread and raises the game thread so the loop gets most of
                // the processor.
                Thread.currentThread().setPriority(1);
                t.setPriority(10);
                GameCanvas.painting = true;
                t.start();
            } catch (Exception e) {
                // If loading fails, the exception text is shown in a plain form instead of the
                // game.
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

    /**
     * Runs until the game reports it is finished, then tears the MIDlet down itself.
     */
    public void run() {
        // score and frameCount start equal; a later difference between them is the signal to
        // switch state.
        GameState.score = GameState.frameCount;

        while (!game.isFinished()) {
            try {
                // wasShown tracks visibility so pause and restart fire once per transition, not
                // every frame.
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
                    // While hidden the loop idles in half-second steps but still repaints below.
                    Thread.sleep(500L);
                } else {
                    // A changed score requests a new state: the old one is released, the clock
                    // restarted and the new state set up, in that order.
                    if (GameState.score != GameState.frameCount) {
                        game.releaseState();
                        GameState.startTime = System.currentTimeMillis();
                        GameState.frameCount = GameState.score;
                        game.resetForState();
                    }

                    game.update();
                }
            } catch (Throwable ignored) {
            }

            game.screen.repaint();
            game.screen.serviceRepaints();
            lastUpdateTime = System.currentTimeMillis();
        }

        destroyApp(true);
    }

    public static void log(String tag, String message) {
        System.out.println(tag + '\n' + message);
    }

    /**
     * mode is ignored; vibration happens only while GameState.flagOn is set.
     */
    public static void vibrate(int mode, int duration) {
        if (GameState.flagOn) display.vibrate(duration);
    }

    /**
     * Every array in the data file is prefixed by a signed short length, so at most 32767 entries;
     * a negative length throws.
     */
    static byte[] readByteArray(DataInputStream in) throws Exception {
        byte[] result = new byte[in.readShort()];
        // A single read may return fewer bytes than asked; the rest of the array then stays zero.
        in.read(result, 0, result.length);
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
        for (int i = 0; i < result.length; i++) result[i] = in.readUTF();
        return result;
    }

    static byte[][] readByteMatrix(DataInputStream in) throws Exception {
        byte[][] result = new byte[in.readShort()][];
        for (int i = 0; i < result.length; i++) result[i] = readByteArray(in);
        return result;
    }

    static int[][] readIntMatrix(DataInputStream in) throws Exception {
        int[][] result = new int[in.readShort()][];
        for (int i = 0; i < result.length; i++) result[i] = readIntArray(in);
        return result;
    }

    /**
     * The tables are read in file order with no markers, so the order of these calls must match
     * the file exactly; inserting or dropping one shifts every later table.
     */
    void loadStatics() {
        try {
            // The resource is looked up through the display's class, so the path is absolute from
            // the archive root.
            DataInputStream stream = new DataInputStream(((Object) display).getClass().getResourceAsStream("/statics.dat"));
            MapRenderer.tileIndices = readShortArray(stream);
            MapRenderer.tileFlags = readShortArray(stream);
            MapRenderer.tileOffsets = readShortArray(stream);
            MapRenderer.tileLayers = readShortArray(stream);
            // unused tables, read only to advance the stream
            readIntArray(stream);
            readIntArray(stream);
            readIntArray(stream);
            readIntArray(stream);
            GameCanvas.frameX = readIntArray(stream);
            GameCanvas.frameY = readIntArray(stream);
            GameCanvas.frameWidths = readIntArray(stream);
            GameCanvas.frameHeights = readIntArray(stream);
            GameCanvas.frameOffsetX = readIntArray(stream);
            GameCanvas.frameOffsetY = readIntArray(stream);
            GameCanvas.frameImages = readIntArray(stream);
            GameCanvas.frameFlags = readIntArray(stream);
            GameCanvas.animStarts = readIntArray(stream);
            GameCanvas.animLengths = readIntArray(stream);
            // Another table read only to keep the stream aligned.
            readIntArray(stream);
            GameCanvas.animSequences = readIntMatrix(stream);
            GameCanvas.panelX = readIntArray(stream);
            GameCanvas.panelY = readIntArray(stream);
            GameCanvas.panelWidths = readIntArray(stream);
            GameCanvas.panelHeights = readIntArray(stream);
            GameCanvas.iconX = readIntArray(stream);
            GameCanvas.iconY = readIntArray(stream);
            GameCanvas.iconWidths = readIntArray(stream);
            GameCanvas.iconHeights = readIntArray(stream);
            GameCanvas.textColors = readIntArray(stream);
            GameCanvas.backgroundColors = readIntArray(stream);
            GameCanvas.layoutTable = readIntMatrix(stream);
            GameCanvas.fontWidths = readByteMatrix(stream);
            GameState.levelMaps = readByteMatrix(stream);
            GameState.pathNodes = readIntMatrix(stream);
            GameState.pathLinks = readIntMatrix(stream);
            GameState.spawnTables = readIntMatrix(stream);
            GameState.menuTexts = readStringArray(stream);
            GameState.helpTexts = readStringArray(stream);
            ImageBank.imageNames = readStringArray(stream);
            // Only the slots are made here; images are filled in elsewhere by name index.
            ImageBank.images = new Image[ImageBank.imageNames.length];
            MissionData.objectivePositions = readIntMatrix(stream);
            MissionData.objectiveTargets = readIntMatrix(stream);
            MissionData.objectiveTypes = readIntArray(stream);
            MissionData.objectiveCounts = readIntArray(stream);
            MissionData.startPositions = readIntMatrix(stream);
            MissionData.checkpoints = readIntMatrix(stream);
            MissionData.waypoints = readIntMatrix(stream);
            MissionData.timeLimits = readIntArray(stream);
            GameState.levelTimes = readIntArray(stream);
            PlayerStats.maxSpeeds = readIntArray(stream);
            PlayerStats.accelerations = readIntArray(stream);
            PlayerStats.handling = readIntArray(stream);
            GameState.levelTargets = readIntArray(stream);
            GameState.levelRewards = readIntArray(stream);
            GameState.carTypes = readIntArray(stream);
            GameState.carSpeeds = readIntArray(stream);
            GameState.carColors = readIntArray(stream);
            GameState.carWidths = readIntArray(stream);
            GameState.carHeights = readIntArray(stream);
            GameState.pedestrianTypes = readIntArray(stream);
            GameState.pedestrianSpeeds = readIntArray(stream);
            GameState.itemTypes = readIntArray(stream);
            GameState.itemValues = readIntArray(stream);
            GameState.itemSprites = readIntArray(stream);
            AnimationData.walkFrames = readByteMatrix(stream);
            AnimationData.runFrames = readByteMatrix(stream);
            AnimationData.idleFrames = readByteMatrix(stream);
            AnimationData.hitFrames = readByteMatrix(stream);
            AnimationData.jumpFrames = readByteMatrix(stream);
            AnimationData.deathFrames = readByteMatrix(stream);
            FontData.glyphWidths = readByteMatrix(stream);
            ScoreTable.thresholds = readIntArray(stream);
            ScoreTable.bonuses = readIntArray(stream);
            GameState.dxTable = readIntArray(stream);
            GameState.dyTable = readIntArray(stream);
            stream.close();
            return;
        } catch (Exception e) {
            // Any read or missing-resource failure becomes an unchecked exception, which startApp
            // shows on a form.
            throw new RuntimeException();
        }
    }
}
