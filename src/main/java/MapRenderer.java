/*
 * Draws the race view each frame: a tile map cached in a wrapping off-screen buffer, then cars,
 * traffic, roadside objects, traffic lights, pedestrians and hit effects, then overlay tiles over
 * them, checkpoint markers, racer names and a HUD, scoreboard or pause menu chosen by the game
 * phase. setViewport creates the back buffer, setGame must come before setLevel because the tile
 * image load reads the game's tile map, and updateCamera sets the static camera that paint and the
 * drawing helpers read. blitBuffer refills or scrolls the buffer by whole tiles and copies it out
 * in up to four pieces. Sprite painters record the tiles they cover in a dirty list so those
 * tiles' overlay frames can be redrawn over the sprites at the end of paint. Skid marks are drawn
 * into the back buffer itself, so they last until those buffer cells are refilled.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {

    public static boolean enabled;
    /** Whether the HUD draws the minimap. */
    public static boolean showRadar = true;

    /**
     * Transform arguments for drawRegion indexed by quarter turn: 0 is Sprite.TRANS_NONE, 6
     * TRANS_ROT270, 3 TRANS_ROT180 and 5 TRANS_ROT90, so index n turns the source n quarter turns
     * counter-clockwise.
     */
    public static final int[] frameOffsets = {
            0, 6, 3, 5
    };

    /**
     * Overlay frame for each tile id below 160: -1 means the tile has no overlay, values under 500
     * are 16 px columns of the base tileset image, and 500 and up are columns of overlayImage
     * after subtracting 500.
     */
    public static short[] overlayFrames;
    /**
     * Overlay tables for tile ids 160 and up, one per map layer 0 to 2, indexed by id minus 160;
     * setLevel copies one of them into activeOverlays.
     */
    public static short[] tileSet0;
    public static short[] tileSet1;
    public static short[] tileSet2;
    private long startTime;
    private int frameCount;
    /**
     * Map-pixel position of the view's top-left corner, read by the drawing methods here to turn
     * map coordinates into screen ones.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Viewport size in pixels; the culling tests in the drawing helpers treat 0 up to these sizes
     * as the visible range.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Screen position of the view; only blitBuffer and paintWalkers offset their output by it.
     */
    private int viewX;
    private int viewY;
    /**
     * Back buffer size in tiles, one more than needed to cover the view so a view shifted by part
     * of a tile is still fully backed.
     */
    private int bufferCols;
    private int bufferRows;
    /**
     * Ring origin of the back buffer: the buffer column and row that hold the camera's top-left
     * tile. Buffer columns left of it hold the map columns that follow the right part, and the
     * same for rows.
     */
    private int bufferOffsetX = 0;
    private int bufferOffsetY = 0;
    /**
     * Camera tile at the last blit. Starting at Integer.MIN_VALUE makes the first difference
     * overflow to a large negative value, which still forces a full refill.
     */
    private int lastTileX = Integer.MIN_VALUE;
    private int lastTileY = Integer.MIN_VALUE;
    private RaceGame game;
    /**
     * Map tiles row by row, mapCols per row; each byte is read as 0 to 255 by adding 256 to
     * negatives.
     */
    private byte[] tileIds;
    private int mapCols;
    private int mapRows;
    /**
     * Whole-map picture from the tile map, drawn at one pixel per tile in the minimap.
     */
    Image minimapImage;
    /**
     * Minimap window size in map tiles, which is also its size in screen pixels; setLevel sets
     * both to 50.
     */
    private int radarWidth;
    private int radarHeight;

    private Image tilesetImage0;
    private Image tilesetImage1;
    private Image overlayImage;
    /**
     * Off-screen tile cache of bufferCols by bufferRows tiles, used as a ring that wraps on both
     * axes.
     */
    private Image backBuffer;
    private Graphics bufferGraphics;
    /**
     * Overlay table for ids 160 and up on the current layer, chosen in setLevel.
     */
    private static short[] activeOverlays;
    /**
     * Tile columns and rows whose overlays are redrawn over this frame's sprites; dirtyCount
     * restarts at 0 in each paint and entries may repeat.
     */
    private int[] dirtyCols;
    private int[] dirtyRows;
    private int dirtyCount;
    /**
     * Player origin from the previous paint, used to find the drift direction for the skid mark.
     */
    private int lastPlayerX;
    private int lastPlayerY;
    /**
     * Object indices gathered by paintObjects for paintFallingObjects in the same frame; any past
     * 40 are skipped.
     */
    private static int[] fallingObjects = new int[40];
    private int fallingCount = 0;
    /**
     * Eight-slot ring of hit effects holding map position and frames left; effectHead is the next
     * slot to overwrite.
     */
    private int[] effectX;
    private int[] effectY;
    private int[] effectTimer;
    private int effectHead;
    private static final int[] palette = {
            0x66CE92, 0xEA5A00, 0x8026CD, 0xFF24DC, 0x782900
    };

    /**
     * Sets up the eight effect slots and the dirty-tile arrays; images and map data arrive later
     * through setViewport, setGame and setLevel.
     */
    public MapRenderer() {
        this.effectX = new int[8];
        this.effectY = new int[8];
        this.effectTimer = new int[8];
        this.startTime = System.currentTimeMillis();
    this.frameCount = 0;
    // The dirty arrays hold 165 entries. markDirtyTiles adds 6 per unit and paintWalkers adds 1
    // per walker, with no bounds check, so the total written in one frame must stay under this.
    int maxDirty = 30;
    maxDirty += 120;
    maxDirty += 15;
    this.dirtyCols = new int[maxDirty];
    this.dirtyRows = new int[maxDirty];
    }

    /**
     * Stores the view rectangle, sizes the back buffer in tiles and fetches the base tileset and
     * overlay images. For a 240 by 176 view, bufferCols is 15 + 1 = 16 and bufferRows is 11 + 1 =
     * 12.
     */
    public void setViewport(int x, int y, int width, int height) {
        this.viewX = x;
        this.viewY = y;
        MapRenderer.viewWidth = width;
        MapRenderer.viewHeight = height;
        this.bufferCols = (width + 16 - 1) / 16 + 1;
        this.bufferRows = (height + 16 - 1) / 16 + 1;
        // The buffer is created only when absent, as at start-up or after releaseImages; a
        // creation failure is logged and leaves it null.
        if (this.backBuffer == null) {
        try {
            this.backBuffer = Image.createImage(this.bufferCols * 16, this.bufferRows * 16);
            this.bufferGraphics = this.backBuffer.getGraphics();
        } catch (Throwable t) {
            Midtown.log("GameDisplay", t + " - m_buffer");
        }
        }
        // These two images are fetched again on every call, unlike the back buffer.
        this.tilesetImage0 = ImageLoader.getImage(16);
        this.overlayImage = ImageLoader.getImage(21);
    }

    /**
     * Drops image references so they can be collected; setViewport must run again before paint and
     * setLevel to rebuild the minimap, while the second tileset reloads on demand.
     */
    public void releaseImages() {
        this.backBuffer = null;
        this.bufferGraphics = null;
        this.overlayImage = null;
        this.tilesetImage0 = null;
        this.tilesetImage1 = null;
        this.minimapImage = null;
    }

    public void setGame(RaceGame game) {
        this.game = game;
    }

    /**
     * Loads the second tileset for the current layer once and does nothing while it is loaded.
     * Failures are swallowed, so the image stays null and drawTile and drawTileAt try again on
     * their next call.
     */
    public void loadTileImage() {
        if (this.tilesetImage1 != null) return;
        // Runs the collector before the load to free memory for the image.
        System.gc();
        try {
            switch (this.game.tileMap.layer) {
                case 0: this.tilesetImage1 = ImageLoader.getImage(17); break;
                case 1: this.tilesetImage1 = ImageLoader.getImage(18); break;
                case 2: this.tilesetImage1 = ImageLoader.getImage(19); break;
                default: break;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Takes the map's tiles and size, loads the layer's tileset, builds the minimap and picks the
     * overlay table. loadTileImage reads this.game, so setGame must be called first.
     */
    public void setLevel(TileMap tileMap) {
        this.tileIds = tileMap.tileIds;
        this.mapCols = tileMap.width;
        this.mapRows = tileMap.height;
        this.radarWidth = 50;
        this.radarHeight = 50;
        this.loadTileImage();
        this.minimapImage = tileMap.renderImage();
        // A layer outside 0 to 2 leaves activeOverlays as it was.
        switch (tileMap.layer) {
            case 0: MapRenderer.activeOverlays = MapRenderer.tileSet0; break;
            case 1: MapRenderer.activeOverlays = MapRenderer.tileSet1; break;
            case 2: MapRenderer.activeOverlays = MapRenderer.tileSet2; break;
        }
    }

    /**
     * Puts the ring origin back at zero and the last camera tile at -2, so for any camera tile of
     * 0 or more the next blit sees a jump of at least two tiles and refills the whole buffer.
     */
    public void resetScroll() {
        this.bufferOffsetX = 0;
        this.bufferOffsetY = 0;
        this.lastTileX = -2;
        this.lastTileY = -2;
    }

    /**
     * Centres the static camera on the given 16.16 fixed-point origin, clamps it to the map and
     * eases large jumps.
     */
    public final void updateCamera(Camera camera) {
        int targetX = camera.originX >> 16;
        int targetY = camera.originY >> 16;
        int prevX = MapRenderer.cameraX;
        int prevY = MapRenderer.cameraY;
        // Example: origin x of 300 px with a 240 px view gives cameraX 180.
        MapRenderer.cameraX = targetX - (MapRenderer.viewWidth >> 1);
        MapRenderer.cameraY = targetY - (MapRenderer.viewHeight >> 1);
        // Largest position that keeps the view inside the map; 100 columns and a 240 px view give
        // 1600 - 240 - 1 = 1359.
        int maxX = (this.mapCols << 4) - MapRenderer.viewWidth - 1;
        MapRenderer.cameraX = (MapRenderer.cameraX > maxX ? maxX : (MapRenderer.cameraX < 0 ? 0 : MapRenderer.cameraX));
        int maxY = (this.mapRows << 4) - MapRenderer.viewHeight - 1;
        MapRenderer.cameraY = (MapRenderer.cameraY > maxY ? maxY : (MapRenderer.cameraY < 0 ? 0 : MapRenderer.cameraY));
        // A move of more than 16 px on either axis is cut to the midpoint with the previous
        // position: prev 100 and target 140 give (100 + 140) >> 1 = 120. Both axes are averaged
        // even when only one jumped.
        if (Math.abs(MapRenderer.cameraX - prevX) > 16 || Math.abs(MapRenderer.cameraY - prevY) > 16) {
            MapRenderer.cameraX = prevX + MapRenderer.cameraX >> 1;
            MapRenderer.cameraY = prevY + MapRenderer.cameraY >> 1;
        }
    }

    /**
     * Draws the w by h window of image starting at (srcX, srcY) with its top-left at screen (x,
     * y): the clip limits output to the window and the image is shifted back by the source offset.
     * Windows wholly outside the view are skipped, and the clip is left set to the window.
     */
    private final void drawImageClipped(Graphics graphics, Image image, int x, int y, int w, int h, int srcX, int srcY) {
        if (x > -w && x < MapRenderer.viewWidth && y > -h && y < MapRenderer.viewHeight) {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(image, x - srcX, y - srcY, 20);
        }
    }

    /**
     * Like drawImageClipped but draws a region of the image with a transform; srcX and srcY shift
     * the placement inside the clip and are 0 at each call here.
     */
    private final void drawRegionClipped(Graphics graphics, Image image, int x, int y, int w, int h, int srcX, int srcY, int regionX, int regionY, int regionW, int regionH, int transform) {
        if (x > -w && x < MapRenderer.viewWidth && y > -h && y < MapRenderer.viewHeight) {
            graphics.setClip(x, y, w, h);
            graphics.drawRegion(image, regionX, regionY, regionW, regionH, transform, x - srcX, y - srcY, 20);
        }
    }

    /**
     * Starts a 12-frame effect at a map position in the next ring slot, overwriting the oldest one
     * when all eight are in use.
     */
    private final void addEffect(int mapX, int mapY) {
        this.effectTimer[this.effectHead] = 12;
        this.effectX[this.effectHead] = mapX;
        this.effectY[this.effectHead] = mapY;
        this.effectHead = (this.effectHead + 1) % 8;
    }

    /**
     * Draws one frame. Layer order matters: background, skid mark, traffic, opponents, objects,
     * player, falling objects, traffic lights, pedestrians, effects, then dirty-tile overlays over
     * them, the player shadow, checkpoints, names and the phase screen. Needs setViewport,
     * setGame, setLevel and updateCamera first.
     */
    public final void paint(Graphics graphics) {
        ++this.frameCount;
        // Dirty tiles are per frame; the painters below append to this list.
        this.dirtyCount = 0;
        this.blitBuffer(graphics);
        // While drifting, a skid mark is stamped into the back buffer rather than the screen, so
        // it scrolls with the map until its buffer cells are refilled.
        if (this.game.player.drifting) {
            // 589824 is 9 << 16, so the mark sits 9 px left of the car origin; y is raised 9 and
            // lowered 7, a net 2 px up.
            int spriteX = this.game.player.originX - 589824 >> 16;
            int spriteY = (this.game.player.originY - 589824 >> 16) + 9 - 2;
            // Motion since the previous frame in pixels, with y negated so that up is positive for
            // angleSector.
            int dx = this.game.player.originX - this.lastPlayerX >> 16;
            int dy = this.lastPlayerY - this.game.player.originY >> 16;
            int frame = GameState.angleSector(dx, dy) % 8;
            // Sectors 0 to 3 use the sheet upright and 4 to 7 reuse the same columns turned by
            // frameOffsets[1]; sector 6 draws column 2 (x 32) turned.
            int row = frame / 4;
            this.drawWrappedRegion(ImageLoader.getImage(39), spriteX, spriteY, 16, 16, (frame & 3) * 16, 0, frameOffsets[row]);
            // Redraws into the buffer the overlays of the four tiles around the car so overlays
            // stay above the new mark.
            this.markTilesForRect(this.game.player);
        }
        if (RaceGame.trafficOn) {
            this.paintTraffic(graphics);
        }
        for (int i = 0; i < GameState.opponents.length; ++i) {
            PathFollower opponent = GameState.opponents[i];
            int screenX = (opponent.originX >> 16) - MapRenderer.cameraX;
            int screenY = (opponent.originY >> 16) - MapRenderer.cameraY;
            // Opponents more than 18 px outside the view are not drawn and add neither dirty tiles
            // nor effects.
            if (screenX + 18 < 0 || screenX - 18 >= MapRenderer.viewWidth || screenY + 18 < 0 || screenY - 18 >= MapRenderer.viewHeight) continue;
            this.paintRacer(graphics, opponent);
            if (opponent.hitEffect) {
                this.addEffect(opponent.hitX, opponent.hitY);
            }
        }
        // paintObjects rebuilds the falling list for this frame.
        this.fallingCount = 0;
        for (int ptype = 0; ptype < 4; ++ptype) {
            // Each of the four GameState.blockCells entries gives a range of objects to scan.
            this.paintObjects(graphics, GameState.blockCells[ptype]);
        }
        // The player is drawn after opponents and standing objects so it sits above them.
        this.paintRacer(graphics, this.game.player);
        // Saved after the skid mark has used the previous values, ready for the next frame's
        // direction.
        this.lastPlayerX = this.game.player.originX;
        this.lastPlayerY = this.game.player.originY;
        if (this.game.player.hitEffect) {
            this.addEffect(this.game.player.hitX, this.game.player.hitY);
        }
        // Falling objects are drawn after the player so they appear over it.
        this.paintFallingObjects(graphics);
        this.paintBlank(graphics);
        for (int ptype = 0; ptype < 4; ++ptype) {
            this.paintTrafficLights(graphics, GameState.blockCells[ptype]);
        }
        this.paintWalkers(graphics);
        this.paintEffects(graphics);
        // Redraws on screen the overlay frame of each dirty tile above the sprites; tiles with
        // frame -1 draw nothing, and repeated entries are drawn again.
        for (int i = 0; i < this.dirtyCount; ++i) {
            this.drawTileFromSet(graphics, this.dirtyCols[i] + this.dirtyRows[i] * this.mapCols, (this.dirtyCols[i] << 4) - MapRenderer.cameraX, (this.dirtyRows[i] << 4) - MapRenderer.cameraY);
        }
        int px = this.game.player.originX >> 16;
        int py = this.game.player.originY >> 16;
        int[] layerBounds = TileMap.shadowBounds[this.game.tileMap.layer];
        // Player shadow: only strictly inside this layer's shadowBounds rectangle, and only when
        // the tile 8 px below the player has an id of 160 or more with an overlay frame.
        if (px > layerBounds[0] && px < layerBounds[2] && py > layerBounds[1] && py < layerBounds[3]) {
            int tileIdx = (py + 8 >> 4) * this.game.tileMap.width + (px >> 4);
            if (tileIdx >= 0 && tileIdx < this.tileIds.length) {
                int tid = this.tileIds[tileIdx];
                if (tid < 0) tid += 256;
                if (tid >= 160 && MapRenderer.activeOverlays[tid - 160] != -1) {
                    Image shadow = ImageLoader.getImage(53);
                    int sx = px - MapRenderer.cameraX - 5;
                    int sy = py - MapRenderer.cameraY;
                    int sh = shadow.getHeight();
                    // For angleIndex 0 to 15, bit 1 picks one of two 11 px frames and the top two
                    // bits pick the rotation; 6 gives frame 1 (x 11) and frameOffsets[1].
                    int frame = this.game.player.angleIndex >> 1 & 1;
                    int sw = 11;
                    int frameH = shadow.getHeight();
                    int sector = this.game.player.angleIndex >> 2;
                    this.drawRegionClipped(graphics, shadow, sx, sy, sw, sh, 0, 0, frame * 11, 0, sw, frameH, frameOffsets[sector]);
                }
            }
        }
        for (int ptype = 0; ptype < 4; ++ptype) {
            this.paintCheckpoints(graphics, GameState.blockCells[ptype]);
        }
        // Resets the clip, left narrow by the helpers, before the name labels.
        graphics.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
        for (int i = 0; i < GameState.opponents.length; ++i) {
            PathFollower opponent = GameState.opponents[i];
            int textW = GameState.menuFont.stringWidth(GameState.racerNames[i]);
            int screenX = (opponent.originX >> 16) - MapRenderer.cameraX;
            int screenY = (opponent.originY >> 16) - MapRenderer.cameraY;
            // Names are skipped when the car is more than half the text width beyond either side,
            // above y 13, or lower than the view bottom by more than 13 px plus a line of text.
            if (screenX < -textW / 2 || screenX > MapRenderer.viewWidth + textW / 2 || screenY < 13 || screenY > MapRenderer.viewHeight + 9 + 4 + GameState.menuFont.getHeight()) continue;
            GameCanvas.drawShadowedText(graphics, screenX, screenY - 2, GameState.racerNames[i], 0xFFFFFF, GameState.menuFont, 33);
        }
        // Phase 0 shows a countdown, 1 the race HUD with messages, 2 and 3 the results once
        // game.countdown reaches 0, and 4 the pause menu.
        switch (this.game.phase) {
            case 0: {
                this.paintHud(graphics, this.game.player);
                // Steps of 800 ms: 3 for the first 800 ms after startTime, then 2 and 1, then
                // texts[24]; 1000 ms in gives 2200 / 800 = 2. The clamps turn the initial 4 and
                // any negative into range.
                long countdown = (this.game.startTime + 3200L - System.currentTimeMillis()) / 800L;
                if (countdown > 3L) {
                    countdown = 3L;
                }
                if (countdown < 0L) {
                    countdown = 0L;
                }
                GameCanvas.drawOutlinedText(graphics, MapRenderer.viewWidth / 2, MapRenderer.viewHeight / 3, countdown != 0L ? new StringBuffer().append("").append(countdown).toString() : GameState.texts[24], 0xF7F8A6, GameState.largeFont, 3);
                break;
            }
            case 1: {
                this.paintHud(graphics, this.game.player);
                // The message blinks, shown while bit 9 of messageTime is clear: 512 units on, 512
                // off.
                if (GameState.messageTime > 0 && (GameState.messageTime >> 9 & 1) == 0) {
                    // On difficulty 1 the message is suppressed while the player's checkpoint
                    // count is even.
                    if (this.game.difficulty == 1 && (this.game.player.checkpointCount & 1) == 0) {
                        break;
                    }
                    this.paintMessage(graphics);
                }
                break;
            }
            case 2:
            case 3: {
                if (this.game.countdown <= 0) {
                    this.paintScoreboard(graphics);
                    return;
                }
                break;
            }
            case 4: {
                GameCanvas.fillPattern(graphics, MapRenderer.viewWidth / 2, MapRenderer.viewHeight / 2, MapRenderer.viewWidth - 40, 130);
                GameCanvas.drawOutlinedText(graphics, MapRenderer.viewWidth / 2, MapRenderer.viewHeight / 2 - 65 + 3, GameState.texts[25], 0xF7F8A6, GameState.largeFont, 17);
                // Five menu entries 19 px apart; the one at GameState.cursor is orange.
                for (int i = 0; i < 5; ++i) {
                    int color = GameState.cursor == i ? 0xF69300 : 0xF7F8A6;
                    GameCanvas.drawShadowedText(graphics, MapRenderer.viewWidth / 2, MapRenderer.viewHeight / 2 - 30 + 19 * i, GameState.texts[GameState.pauseMenuTexts[i]], color, GameState.menuFont, 17);
                }
                GameCanvas.drawLabel(graphics, 0, MapRenderer.viewHeight, GameState.texts[17], GameState.menuFont, 36);
                break;
            }
        }
    }

    /**
     * Results panel sized to its content and centred on the screen: a title, time and best rows
     * only for phase 2 outside easy mode, a header, then one row per racer in game.racers order.
     */
    public final void paintScoreboard(Graphics graphics) {
        int rowCount = GameState.opponents.length + 1;
        int rowHeight = GameState.menuFont.getHeight() + 0;
        // Title, 4 px gap, header plus 1 px, and one menu-font row per racer; with 3 opponents and
        // fonts of 20 and 12 px that is 2 + 20 + 4 + 12 + 1 + 48 = 87.
        int contentHeight = 2 + GameState.largeFont.getHeight() + 4 + GameState.menuFont.getHeight() + 1 + rowCount * rowHeight;
        if (this.game.phase == 2 && !this.game.isEasyMode()) {
            // Two extra lines matching the cursorY steps of the time and best rows below (2 lines
            // plus 1 and 4 px).
            contentHeight += 2 * GameState.menuFont.getHeight() + 0 + 1 + 4;
        }
        int panelY = (GameCanvas.screenHeight - contentHeight) / 2;
        GameCanvas.fillPattern(graphics, GameCanvas.screenWidth / 2, panelY + contentHeight / 2, GameCanvas.screenWidth - 10, contentHeight);
        int cursorY = panelY + 2;
        if (this.game.phase == 2) {
            GameCanvas.drawOutlinedText(graphics, MapRenderer.viewWidth / 2 + 1, cursorY, GameState.texts[GameState.wonTexts[this.game.difficulty]], 0xF7EF6C, GameState.largeFont, 1);
            cursorY += GameState.largeFont.getHeight() + 4;
            if (!this.game.isEasyMode()) {
                cursorY += 0;
                GameCanvas.drawShadowedText(graphics, 5 + 2, cursorY, GameState.texts[75], 0xF7EF6C, GameState.menuFont, 20);
                GameCanvas.drawShadowedText(graphics, MapRenderer.viewWidth - 5, cursorY, GameCanvas.formatTime(this.game.score), 0xFFFFFF, GameState.menuFont, 24);
                cursorY += GameState.menuFont.getHeight() + 1;
                GameCanvas.drawShadowedText(graphics, 5 + 2, cursorY, GameState.texts[76], 0xF7EF6C, GameState.menuFont, 20);
                // Best time comes from stats row 0 for difficulties other than 2 and row 1 for
                // difficulty 2, per track.
                int best = GameState.stats[this.game.difficulty != 2 ? 0 : 1][GameState.track];
                GameCanvas.drawShadowedText(graphics, MapRenderer.viewWidth - 5, cursorY, GameCanvas.formatTime(best), 0xFFFFFF, GameState.menuFont, 24);
                cursorY += GameState.menuFont.getHeight() + 4;
            }
        } else {
            GameCanvas.drawOutlinedText(graphics, MapRenderer.viewWidth / 2 + 1, cursorY, GameState.texts[GameState.lostTexts[this.game.difficulty]], 0xFF0000, GameState.largeFont, 1);
            cursorY += GameState.largeFont.getHeight() + 4;
        }
        GameCanvas.drawShadowedText(graphics, 5 + 2, cursorY, GameState.texts[32], 0xF7F8A6, GameState.menuFont, 20);
        GameCanvas.drawShadowedText(graphics, MapRenderer.viewWidth / 2 - 5, cursorY, GameState.texts[33], 0xF7F8A6, GameState.menuFont, 17);
        GameCanvas.drawShadowedText(graphics, MapRenderer.viewWidth - 5, cursorY, GameState.texts[34], 0xF7F8A6, GameState.menuFont, 24);
        cursorY += GameState.menuFont.getHeight() + 1;
        for (int i = 0; i < rowCount; ++i) {
            Missile racer = this.game.racers[i];
            // The player row uses the entered name, or texts[33] when it is empty; opponents look
            // up racerNames at racerIndex - 1.
            String name = racer == this.game.player ? (GameState.nameField.getName().equals("") ? GameState.texts[33] : GameState.nameField.getName()) : GameState.racerNames[racer.racerIndex - 1];
            GameCanvas.drawShadowedText(graphics, 5 + 5 + 2, cursorY, new StringBuffer().append("").append(i + 1).toString(), 0xFFFFFF, GameState.menuFont, 20);
            // The player's name blinks with bit 2 of modeTicks.
            if (racer != this.game.player || (GameState.modeTicks & 4) == 0) {
                GameCanvas.drawShadowedText(graphics, MapRenderer.viewWidth / 2, cursorY, name, 0xFFFFFF, GameState.menuFont, 17);
            }
            GameCanvas.drawShadowedText(graphics, MapRenderer.viewWidth - 5 - 2 - 5, cursorY, new StringBuffer().append("").append(racer.checkpointCount).toString(), 0xFFFFFF, GameState.menuFont, 24);
            cursorY += GameState.menuFont.getHeight() + 0;
        }
        GameCanvas.drawLabel(graphics, 0, GameCanvas.screenHeight, GameState.texts[22], GameState.menuFont, 36);
        // The right-hand label appears only when phase is not 2 and easy mode is off.
        if (this.game.phase != 2 && !this.game.isEasyMode()) {
            GameCanvas.drawLabel(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, GameState.texts[23], GameState.menuFont, 40);
        }
    }

    /**
     * Draws each live effect and counts its timer down; the frame is timer / 4, so a new effect
     * shows frame 3 once, frames 2 and 1 for four frames each, and frame 0 for three.
     */
    private final void paintEffects(Graphics graphics) {
        Image effectImage = ImageLoader.getImage(40);
        for (int i = 0; i < 8; ++i) {
            if (this.effectTimer[i] <= 0) continue;
            this.drawImageClipped(graphics, effectImage, this.effectX[i] - MapRenderer.cameraX - 8, this.effectY[i] - MapRenderer.cameraY - 8, 16, 16, this.effectTimer[i] / 4 * 16, 0);
            --this.effectTimer[i];
        }
    }

    private final void paintBlank(Graphics graphics) {
    }

    /**
     * Traffic lights in one cell: standing lights show their direction sprite, knocked ones play a
     * fall animation from knockedFrames and vanish at 40 ticks.
     */
    private final void paintTrafficLights(Graphics graphics, GridCell table) {
        for (int i = 0; i < table.lightCount; ++i) {
            int idx = table.lightStart + i;
            if (TrackObjects.knockTicks[idx] == 0) {
                int kindIdx = TrackObjects.junction[idx];
                byte animFrame = SpriteTable.lightPhase[kindIdx];
                // The sheet has two 32 px halves: the first when the light's direction equals its
                // junction's lightPhase, the second otherwise. Direction 3 picks x 8 or x 40.
                int frameOffset = TrackObjects.directions[idx] == animFrame ? 0 : 32;
                int srcX = TrackObjects.directions[idx] / 2 * 8;
                int screenX = TrackObjects.posX[idx] - MapRenderer.cameraX - 4;
                int screenY = TrackObjects.posY[idx] - MapRenderer.cameraY - 15 + 8;
                this.drawImageClipped(graphics, ImageLoader.getImage(32), screenX, screenY, 8, 15, srcX + frameOffset, 0);
                continue;
            }
            if (TrackObjects.knockTicks[idx] >= 40) continue;
            // Each knockedFrames row is width, height, x and y offsets from this anchor, then
            // source x and y in image 32.
            int screenX = TrackObjects.posX[idx] - MapRenderer.cameraX - 7;
            int screenY = TrackObjects.posY[idx] - MapRenderer.cameraY - 19;
            // After 20 ticks the animation holds on frame 10. From 40 ticks on, the object is no
            // longer drawn.
            int frame = TrackObjects.knockTicks[idx] < 20 ? TrackObjects.knockTicks[idx] / 2 : 10;
            int w = TrackObjects.knockedFrames[frame][0];
            int h = TrackObjects.knockedFrames[frame][1];
            this.drawRegionClipped(graphics, ImageLoader.getImage(32), screenX + TrackObjects.knockedFrames[frame][2], screenY + TrackObjects.knockedFrames[frame][3], w, h, 0, 0, TrackObjects.knockedFrames[frame][4], TrackObjects.knockedFrames[frame][5], w, h, 0);
        }
    }

    /**
     * Draws active traffic cars at their fine positions, which carry 8 fractional bits, offset 9
     * px up and left.
     */
    private final void paintTraffic(Graphics graphics) {
        graphics.setClip(0, 0, 200, 200);
        graphics.setColor(0xFF00);
        for (int i = 0; i < BotManager.count; ++i) {
            Vehicle bot = BotManager.bots[i];
            // A progress of -1 marks a slot with no car to draw.
            if (bot.progress == -1) continue;
            int screenX = (bot.fineX >> 8) - MapRenderer.cameraX - 9;
            int screenY = (bot.fineY >> 8) - MapRenderer.cameraY - 9;
            ImageLoader.drawCar(graphics, bot, screenX, screenY, MapRenderer.viewWidth, MapRenderer.viewHeight);
            // Only cars with laneState 3 add dirty tiles; the others get no overlay redrawn over
            // them unless another sprite marked the same tiles.
            if (bot.laneState != 3) continue;
            this.markDirtyTiles(screenX + MapRenderer.cameraX, screenY + MapRenderer.cameraY, bot.angleIndex);
        }
    }

    /**
     * Pedestrians from sheet 27 in 6 by 8 px frames; each adds its tile to the dirty list once,
     * skipping tiles already listed.
     */
    private final void paintWalkers(Graphics graphics) {
        graphics.setColor(0xFF00);
        graphics.setClip(this.viewX, this.viewY, MapRenderer.viewWidth, MapRenderer.viewHeight);
        int shimmer = GameState.modeTicks >> 2;
        for (int i = 0; i < WalkerManager.count; ++i) {
            Walker walker = WalkerManager.walkers[i];
            // Walkers in state 2 hold a frame fixed by their index; the rest cycle three frames
            // every four modeTicks, staggered by index.
            int frameCol = walker.state == 2 ? (i % 3) : (shimmer + i) % 3;
            Image img = ImageLoader.getImage(27);
            int w = 6;
            int h = 8;
            // Columns form groups of three by dirX; dirX 1 and frame 2 give (3 + 3 + 2) * 6 = 48.
            // Rows follow dirY, and parity picks the lower half of the sheet.
            int srcX = (walker.dirX * 3 + 3 + frameCol) * w;
            int srcY = (walker.dirY + 1) * h + walker.parity * img.getHeight() / 2;
            this.drawImageClipped(graphics, img, walker.drawX - (w >> 1) - MapRenderer.cameraX, walker.drawY - (h >> 1) - MapRenderer.cameraY, w, h, srcX, srcY);
            // Shifting by 4 gives the walker's tile column and row.
            int mx = walker.drawX >> 4;
            int my = walker.drawY >> 4;
            int j = 0;
            // Linear search so a walker's tile is added only if no earlier entry, from a unit or
            // walker, already names it.
            while (j < this.dirtyCount && (mx != this.dirtyCols[j] || my != this.dirtyRows[j])) {
                ++j;
            }
            if (j != this.dirtyCount) continue;
            this.dirtyCols[this.dirtyCount] = mx;
            this.dirtyRows[this.dirtyCount++] = my;
        }
    }

    /**
     * Draws the objects gathered by paintObjects, with the frame taken as the object's state
     * divided by its type's frameCounts; state 7 with 3 gives frame 2.
     */
    private final void paintFallingObjects(Graphics graphics) {
        for (int i = 0; i < this.fallingCount; ++i) {
            int idx = MapRenderer.fallingObjects[i];
            byte type = Sprites.types[idx];
            int repeat = Sprites.frameCounts[type];
            int frame = Sprites.states[idx] / repeat;
            int baseX = Sprites.xPositions[idx];
            int baseY = Sprites.yPositions[idx];
            int screenX = baseX - MapRenderer.cameraX - Sprites.anchorY[type] / 2 + Sprites.frameOffsetX[type][frame];
            int screenY = baseY - MapRenderer.cameraY - Sprites.widths[type] + 8 + Sprites.frameOffsetY[type][frame];
            int w = Sprites.frameWidths[type][frame];
            int h = Sprites.frameHeights[type][frame];
            int startIdx = Sprites.frameSourceX[type][frame];
            int count = Sprites.frameSourceY[type][frame];
            this.drawRegionClipped(graphics, ImageLoader.getImage(31), screenX, screenY, w, h, 0, 0, startIdx, count, w, h, 0);
        }
    }

    /**
     * Objects in one cell: states below minFrame are deferred to the falling list, states at or
     * past maxFrame are hidden, and the rest are drawn.
     */
    private final void paintObjects(Graphics graphics, GridCell table) {
        for (int i = 0; i < table.objectCount; ++i) {
            int idx = table.objectStart + i;
            byte type = Sprites.types[idx];
            if (Sprites.states[idx] < Sprites.minFrame[Sprites.types[idx]]) {
                if (this.fallingCount >= 40) continue;
                MapRenderer.fallingObjects[this.fallingCount++] = idx;
                continue;
            }
            if (Sprites.states[idx] >= Sprites.maxFrame[Sprites.types[idx]]) continue;
            int repeat = Sprites.frameCounts[type];
            // Standing objects use the last frame of their type.
            int frame = Sprites.sizes[type] - 1;
            int baseX = Sprites.xPositions[idx];
            int baseY = Sprites.yPositions[idx];
            int screenX = baseX - MapRenderer.cameraX - Sprites.anchorY[type] / 2 + Sprites.frameOffsetX[type][frame];
            int screenY = baseY - MapRenderer.cameraY - Sprites.widths[type] + 8 + Sprites.frameOffsetY[type][frame];
            int w = Sprites.frameWidths[type][frame];
            int h = Sprites.frameHeights[type][frame];
            int startIdx = Sprites.frameSourceX[type][frame];
            int count = Sprites.frameSourceY[type][frame];
            this.drawRegionClipped(graphics, ImageLoader.getImage(31), screenX, screenY, w, h, 0, 0, startIdx, count, w, h, 0);
        }
    }

    /**
     * In WallSegments mode 1 only the player's next path segment is drawn and the cell is ignored;
     * otherwise each segment in the cell with flag bit 0 set.
     */
    private final void paintCheckpoints(Graphics graphics, GridCell table) {
        if (WallSegments.mode == 1 && this.game.player.pathStep < WallSegments.pathLength) {
            this.paintMarker(graphics, WallSegments.path[this.game.player.pathStep]);
            return;
        }
        for (int i = 0; i < table.checkpointCount; ++i) {
            int idx = table.checkpointStart + i;
            if ((WallSegments.flags[idx] & 1) == 0) continue;
            this.paintMarker(graphics, idx);
        }
    }

    /**
     * Outside easy mode draws the gate as a green line thickened by copies 1 px left and 1 px up,
     * plus a bobbing marker; in easy mode a 31 by 19 image placed on the gate midpoint, picked by
     * whether difficulty is 0.
     */
    private final void paintMarker(Graphics graphics, int idx) {
        if (!this.game.isEasyMode()) {
            int x1 = WallSegments.x1[idx] - MapRenderer.cameraX;
            int y1 = WallSegments.y1[idx] - MapRenderer.cameraY;
            int x2 = WallSegments.x2[idx] - MapRenderer.cameraX;
            int y2 = WallSegments.y2[idx] - MapRenderer.cameraY;
            graphics.setColor(0xFF00);
            graphics.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
            graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
        }
        int cx = (WallSegments.x1[idx] + WallSegments.x2[idx]) / 2 - MapRenderer.cameraX;
        int cy = (WallSegments.y1[idx] + WallSegments.y2[idx]) / 2 - MapRenderer.cameraY;
        if (this.game.isEasyMode()) {
            cx -= 15;
            cy -= 10;
            Image markerImg = this.game.difficulty == 0 ? ImageLoader.getImage(29) : ImageLoader.getImage(30);
            this.drawImageClipped(graphics, markerImg, cx, cy, 31, 19, 0, 0);
        } else {
            cx -= 7;
            cy -= 29;
            // Bob offset runs 0, 1, 2, 1 as modeTicks advances, changing every two ticks.
            int phase = (GameState.modeTicks >> 1) % 4;
            if (phase == 3) phase = 1;
            this.drawImageClipped(graphics, ImageLoader.getImage(28), cx, cy + phase, 15, 26, 0, 0);
        }
    }

    /**
     * Draws a car 9 px up and left of its origin (589824 is 9 << 16) and marks its tiles, measured
     * from 7 px lower, for overlay redraw.
     */
    private final void paintRacer(Graphics graphics, Missile racer) {
        int screenX = (racer.originX - 589824 >> 16) - MapRenderer.cameraX;
        int screenY = (racer.originY - 589824 >> 16) - MapRenderer.cameraY;
        ImageLoader.drawCar(graphics, racer, screenX, screenY, MapRenderer.viewWidth, MapRenderer.viewHeight);
        this.markDirtyTiles(screenX + MapRenderer.cameraX, screenY + 7 + MapRenderer.cameraY, racer.angleIndex);
    }

    /**
     * Appends six tiles for a sprite at map position (screenX, screenY): the 2 by 2 block from its
     * tile, plus two to the right when angleIndex % 8 is below 3, otherwise two below. (37, 50) is
     * tile (2, 3), giving (2,3), (3,3), (2,4), (3,4), then (4,4) and (4,3) or (2,5) and (3,5).
     */
    private final void markDirtyTiles(int screenX, int screenY, int angleIndex) {
        int dirToMark = angleIndex % 8;
        this.dirtyCols[this.dirtyCount] = screenX >> 4;
        this.dirtyRows[this.dirtyCount] = screenY >> 4;
        this.dirtyCols[this.dirtyCount + 1] = this.dirtyCols[this.dirtyCount] + 1;
        this.dirtyRows[this.dirtyCount + 1] = this.dirtyRows[this.dirtyCount];
        this.dirtyCols[this.dirtyCount + 2] = this.dirtyCols[this.dirtyCount];
        this.dirtyRows[this.dirtyCount + 2] = this.dirtyRows[this.dirtyCount] + 1;
        this.dirtyCols[this.dirtyCount + 3] = this.dirtyCols[this.dirtyCount] + 1;
        this.dirtyRows[this.dirtyCount + 3] = this.dirtyRows[this.dirtyCount] + 1;
        if (dirToMark < 3) {
            this.dirtyCols[this.dirtyCount + 4] = this.dirtyCols[this.dirtyCount] + 2;
            this.dirtyRows[this.dirtyCount + 4] = this.dirtyRows[this.dirtyCount] + 1;
            this.dirtyCols[this.dirtyCount + 5] = this.dirtyCols[this.dirtyCount] + 2;
            this.dirtyRows[this.dirtyCount + 5] = this.dirtyRows[this.dirtyCount];
        } else {
            this.dirtyCols[this.dirtyCount + 4] = this.dirtyCols[this.dirtyCount];
            this.dirtyRows[this.dirtyCount + 4] = this.dirtyRows[this.dirtyCount] + 2;
            this.dirtyCols[this.dirtyCount + 5] = this.dirtyCols[this.dirtyCount] + 1;
            this.dirtyRows[this.dirtyCount + 5] = this.dirtyRows[this.dirtyCount] + 2;
        }
        this.dirtyCount += 6;
    }

    /**
     * Redraws into the back buffer the overlays of a 2 by 2 tile block around a point 9 px left of
     * and 16 px below the origin.
     */
    private final void markTilesForRect(Camera camera) {
        int sx = (camera.originX >> 16) - 9;
        int sy = (camera.originY >> 16) + 18 - 2;
        // & -16 rounds down to a tile edge; origin (100, 60) gives (91, 76), rounded to (80, 64),
        // so columns 5 and 6 of rows 3 and 4 are redrawn.
        sx &= -16;
        sy &= -16;
        int tileIndex = (sx >> 4) + (sy >> 4) * this.mapCols;
        this.drawTileAt(tileIndex - this.mapCols, sx, sy - 16);
        this.drawTileAt(tileIndex - this.mapCols + 1, sx + 16, sy - 16);
        this.drawTileAt(tileIndex, sx, sy);
        this.drawTileAt(tileIndex + 1, sx + 16, sy);
    }

    // Draws a map-space image region into the wrapping back buffer, split across its seams.
    private final void drawWrappedRegion(Image image, int x, int y, int w, int h, int srcX, int srcY, int transform) {
        // Uses blitBuffer's ring mapping: map x lands at bufOffPx + (x - tileOriginX) in the
        // buffer, and past the right edge it belongs bufferCols * 16 px further left, which equals
        // x - tileOriginX - bufW.
        int camTX = MapRenderer.cameraX >> 4;
        int camTY = MapRenderer.cameraY >> 4;
        int camOX = MapRenderer.cameraX & 15;
        int camOY = MapRenderer.cameraY & 15;
        int bufW = this.bufferCols - this.bufferOffsetX << 4;
        int bufWLeft = this.bufferOffsetX << 4;
        int bufH = this.bufferRows - this.bufferOffsetY << 4;
        int bufHTop = this.bufferOffsetY << 4;
        int offsetX = bufW - camOX;
        int offsetY = bufH - camOY;
        // Wrapped copies are drawn only when the visible view crosses the buffer seam, the same
        // test blitBuffer uses.
        boolean wrapX = offsetX < MapRenderer.viewWidth;
        boolean wrapY = offsetY < MapRenderer.viewHeight;
        int tileOriginX = MapRenderer.cameraX >> 4 << 4;
        int tileOriginY = MapRenderer.cameraY >> 4 << 4;
        int bufOffPx = this.bufferOffsetX << 4;
        int bufOffPy = this.bufferOffsetY << 4;
        int bufWidthPx = this.bufferCols << 4;
        int bufHeightPx = this.bufferRows << 4;
        int sx = bufOffPx + x - tileOriginX;
        int sy = bufOffPy + y - tileOriginY;
        // Unwrapped copy, clipped to the part at and right of the ring origin so it cannot spill
        // into wrapped columns.
        if (sx > -w && sx < bufWidthPx && sy > -h && sy < bufHeightPx) {
            this.bufferGraphics.setClip(bufOffPx + x - tileOriginX, bufOffPy + y - tileOriginY, w, h);
            this.bufferGraphics.clipRect(bufOffPx, bufOffPy, bufW, bufH);
            this.bufferGraphics.drawRegion(image, srcX, srcY, w, h, transform, bufOffPx + x - tileOriginX, bufOffPy + y - tileOriginY, 20);
        }
        // Copy for the columns wrapped left of the ring origin, and the corner copy when rows wrap
        // too.
        if (wrapX) {
            int sx2 = x - tileOriginX - bufW;
            int sy2 = bufOffPy + y - tileOriginY;
            if (sx2 > -w && sx2 < bufWidthPx && sy2 > -h && sy2 < bufHeightPx) {
                this.bufferGraphics.setClip(x - tileOriginX - bufW, bufOffPy + y - tileOriginY, w, h);
                this.bufferGraphics.clipRect(0, bufOffPy, bufWLeft, bufH);
                this.bufferGraphics.drawRegion(image, srcX, srcY, w, h, transform, x - tileOriginX - bufW, bufOffPy + y - tileOriginY, 20);
            }
            if (wrapY) {
                int sx3 = x - tileOriginX - bufW;
                int sy3 = y - tileOriginY - bufH;
                if (sx3 > -w && sx3 < bufWidthPx && sy3 > -h && sy3 < bufHeightPx) {
                    this.bufferGraphics.setClip(x - tileOriginX - bufW, y - tileOriginY - bufH, w, h);
                    this.bufferGraphics.clipRect(0, 0, bufWLeft, bufHTop);
                    this.bufferGraphics.drawRegion(image, srcX, srcY, w, h, transform, x - tileOriginX - bufW, y - tileOriginY - bufH, 20);
                }
            }
        }
        // Copy for the rows wrapped above the ring origin.
        if (wrapY) {
            int sx4 = bufOffPx + x - tileOriginX;
            int sy4 = y - tileOriginY - bufH;
            if (sx4 > -w && sx4 < bufWidthPx && sy4 > -h && sy4 < bufHeightPx) {
                this.bufferGraphics.setClip(bufOffPx + x - tileOriginX, y - tileOriginY - bufH, w, h);
                this.bufferGraphics.clipRect(bufWLeft, 0, bufW, bufHTop);
                this.bufferGraphics.drawRegion(image, srcX, srcY, w, h, transform, bufOffPx + x - tileOriginX, y - tileOriginY - bufH, 20);
            }
        }
    }

    // Updates the tile back buffer for the camera position and copies it to the screen in up to four parts.
    private final void blitBuffer(Graphics graphics) {
        // camOX and camOY are the sub-tile scroll inside the camera's top-left tile.
        int camTX = MapRenderer.cameraX >> 4;
        int camTY = MapRenderer.cameraY >> 4;
        int camOX = MapRenderer.cameraX & 15;
        int camOY = MapRenderer.cameraY & 15;
        int dx = camTX - this.lastTileX;
        int dy = camTY - this.lastTileY;
        // A jump of more than one tile on either axis refills the whole buffer from the camera
        // tile and resets the ring origin; one-tile moves keep the buffer and redraw only the new
        // column or row.
        if (dx > 1 || dx < -1 || dy > 1 || dy < -1) {
            int idx = camTX + camTY * this.mapCols;
            // skip moves the map index from the end of one buffer row to the start of the next map
            // row.
            int skip = this.mapCols - this.bufferCols;
            for (int row = 0; row < this.bufferRows; ++row) {
                for (int col = 0; col < this.bufferCols; ++col) {
                    this.drawTile(this.bufferGraphics, idx, col << 4, row << 4);
                    ++idx;
                }
                idx += skip;
            }
            this.bufferOffsetX = 0;
            this.bufferOffsetY = 0;
        } else {
            // The horizontal scroll uses the old row lastTileY because the buffer rows still hold
            // it; the vertical scroll then uses the new column.
            if (dx == 1) {
                this.scrollBufferRight(this.bufferGraphics, camTX, this.lastTileY);
            } else if (dx == -1) {
                this.scrollBufferLeft(this.bufferGraphics, camTX, this.lastTileY);
            }
            if (dy == 1) {
                this.scrollBufferDown(this.bufferGraphics, camTX, camTY);
            } else if (dy == -1) {
                this.scrollBufferUp(this.bufferGraphics, camTX, camTY);
            }
        }
        this.lastTileX = camTX;
        this.lastTileY = camTY;
        // Copies the ring out: the part right of and below the origin goes to the view's top-left,
        // and the wrapped columns and rows follow. With 16 columns, origin 5 and camOX 7, bufW is
        // 176 and offsetX 169, so screen x 169 onward shows buffer columns 0 to 4.
        int viewPX = this.viewX - camOX;
        int viewPY = this.viewY - camOY;
        int bufW = this.bufferCols - this.bufferOffsetX << 4;
        int bufWLeft = this.bufferOffsetX << 4;
        int bufH = this.bufferRows - this.bufferOffsetY << 4;
        int bufHTop = this.bufferOffsetY << 4;
        int offsetX = bufW - camOX;
        int offsetY = bufH - camOY;
        boolean wrapX = offsetX < MapRenderer.viewWidth;
        boolean wrapY = offsetY < MapRenderer.viewHeight;
        // First piece: the buffer drawn shifted left by bufWLeft so the origin column starts camOX
        // pixels before the view edge.
        graphics.setClip(this.viewX, this.viewY, Math.min(offsetX, MapRenderer.viewWidth), Math.min(offsetY, MapRenderer.viewHeight));
        graphics.drawImage(this.backBuffer, viewPX - bufWLeft, viewPY - bufHTop, 20);
        if (wrapX) {
            graphics.setClip(this.viewX + offsetX, this.viewY, MapRenderer.viewWidth - offsetX, Math.min(offsetY, MapRenderer.viewHeight));
            graphics.drawImage(this.backBuffer, viewPX + bufW, viewPY - bufHTop, 20);
            if (wrapY) {
                graphics.setClip(this.viewX + offsetX, this.viewY + offsetY, MapRenderer.viewWidth - offsetX, MapRenderer.viewHeight - offsetY);
                graphics.drawImage(this.backBuffer, viewPX + bufW, viewPY + bufH, 20);
            }
        }
        if (wrapY) {
            graphics.setClip(this.viewX, this.viewY + offsetY, Math.min(offsetX, MapRenderer.viewWidth), MapRenderer.viewHeight - offsetY);
            graphics.drawImage(this.backBuffer, viewPX - bufWLeft, viewPY + bufH, 20);
        }
    }

    /**
     * Camera moved one tile left: the ring origin steps back, wrapping to the last column, and
     * that column is filled with map column tileX from the buffer row holding map row tileY
     * onward, wrapping.
     */
    private final void scrollBufferLeft(Graphics graphics, int tileX, int tileY) {
        --this.bufferOffsetX;
        if (this.bufferOffsetX == -1) {
            this.bufferOffsetX = this.bufferCols - 1;
        }
        int idx = tileX + tileY * this.mapCols;
        int screenX = this.bufferOffsetX << 4;
        for (int row = this.bufferOffsetY; row < this.bufferRows; ++row) {
            this.drawTile(graphics, idx, screenX, row << 4);
            idx += this.mapCols;
        }
        for (int row = 0; row < this.bufferOffsetY; ++row) {
            this.drawTile(graphics, idx, screenX, row << 4);
            idx += this.mapCols;
        }
    }

    /**
     * Camera moved one tile right: the origin column held the map column just scrolled off, so it
     * is refilled with the new rightmost column tileX + bufferCols - 1 before the origin advances.
     */
    private final void scrollBufferRight(Graphics graphics, int tileX, int tileY) {
        int idx = tileX + this.bufferCols - 1 + tileY * this.mapCols;
        int screenX = this.bufferOffsetX << 4;
        for (int row = this.bufferOffsetY; row < this.bufferRows; ++row) {
            this.drawTile(graphics, idx, screenX, row << 4);
            idx += this.mapCols;
        }
        for (int row = 0; row < this.bufferOffsetY; ++row) {
            this.drawTile(graphics, idx, screenX, row << 4);
            idx += this.mapCols;
        }
        ++this.bufferOffsetX;
        if (this.bufferOffsetX == this.bufferCols) {
            this.bufferOffsetX = 0;
        }
    }

    /**
     * Row form of scrollBufferLeft: the origin row steps up and is filled with map row tileY from
     * column tileX, in ring order.
     */
    private final void scrollBufferUp(Graphics graphics, int tileX, int tileY) {
        --this.bufferOffsetY;
        if (this.bufferOffsetY == -1) {
            this.bufferOffsetY = this.bufferRows - 1;
        }
        int idx = tileX + tileY * this.mapCols;
        int screenY = this.bufferOffsetY << 4;
        for (int col = this.bufferOffsetX; col < this.bufferCols; ++col) {
            this.drawTile(graphics, idx, col << 4, screenY);
            ++idx;
        }
        for (int col = 0; col < this.bufferOffsetX; ++col) {
            this.drawTile(graphics, idx, col << 4, screenY);
            ++idx;
        }
    }

    /**
     * Row form of scrollBufferRight: fills the origin row with map row tileY + bufferRows - 1,
     * then advances the origin.
     */
    private final void scrollBufferDown(Graphics graphics, int tileX, int tileY) {
        int idx = tileX + (tileY + this.bufferRows - 1) * this.mapCols;
        int screenY = this.bufferOffsetY << 4;
        for (int col = this.bufferOffsetX; col < this.bufferCols; ++col) {
            this.drawTile(graphics, idx, col << 4, screenY);
            ++idx;
        }
        for (int col = 0; col < this.bufferOffsetX; ++col) {
            this.drawTile(graphics, idx, col << 4, screenY);
            ++idx;
        }
        ++this.bufferOffsetY;
        if (this.bufferOffsetY == this.bufferRows) {
            this.bufferOffsetY = 0;
        }
    }

    /**
     * Draws a whole tile: ids below 160 are 16 px columns of the base image, ids 160 and up
     * columns of the layer image at id - 160, loaded on demand. Indices outside the map draw
     * nothing, leaving the old pixels.
     */
    private final void drawTile(Graphics graphics, int tileIndex, int x, int y) {
        if (tileIndex >= 0 && tileIndex < this.tileIds.length) {
            int tileId = this.tileIds[tileIndex];
            if (tileId < 0) tileId += 256;
            graphics.setClip(x, y, 16, 16);
            if (tileId < 160) {
                graphics.drawImage(this.tilesetImage0, x - (tileId << 4), y, 20);
            } else {
                if (this.tilesetImage1 == null) {
                    this.loadTileImage();
                }
                if (this.tilesetImage1 != null) {
                    graphics.drawImage(this.tilesetImage1, x - (tileId - 160 << 4), y, 20);
                }
            }
        }
    }

    /**
     * Draws a tile's overlay frame into the back buffer through drawWrappedRegion; x and y are map
     * pixels.
     */
    private final void drawTileAt(int tileIndex, int x, int y) {
        if (tileIndex >= 0 && tileIndex < this.tileIds.length) {
            int srcIdx;
            int tileId = this.tileIds[tileIndex];
            if (tileId < 0) tileId += 256;
            short frameIdx;
            Image src;
            if (tileId < 160) {
                frameIdx = MapRenderer.overlayFrames[tileId];
                src = this.tilesetImage0;
            } else {
                frameIdx = MapRenderer.activeOverlays[tileId - 160];
                if (this.tilesetImage1 == null) {
                    this.loadTileImage();
                }
                src = this.tilesetImage1;
            }
            // -1 marks a tile with no overlay.
            if (frameIdx == -1) {
                return;
            }
            // Frames of 500 and up come from overlayImage; 503 is its column 3 at x 48.
            if (frameIdx < 500) {
                srcIdx = frameIdx;
            } else {
                src = this.overlayImage;
                srcIdx = frameIdx - 500;
            }
            if (src != null) {
                this.drawWrappedRegion(src, x, y, 16, 16, srcIdx << 4, 0, 0);
            }
        }
    }

    /**
     * Screen form of drawTileAt, used for the dirty tiles; x and y are screen pixels.
     */
    private final void drawTileFromSet(Graphics graphics, int tileIndex, int x, int y) {
        if (tileIndex >= 0 && tileIndex < this.tileIds.length) {
            int srcIdx;
            int tileId = this.tileIds[tileIndex];
            if (tileId < 0) tileId += 256;
            short frameIdx;
            Image src;
            if (tileId < 160) {
                frameIdx = MapRenderer.overlayFrames[tileId];
                src = this.tilesetImage0;
            } else {
                frameIdx = MapRenderer.activeOverlays[tileId - 160];
                src = this.tilesetImage1;
                if (this.tilesetImage1 == null) {
                    this.loadTileImage();
                }
            }
            if (frameIdx == -1) {
                return;
            }
            if (frameIdx < 500) {
                srcIdx = frameIdx;
            } else {
                src = this.overlayImage;
                srcIdx = frameIdx - 500;
            }
            if (src != null) {
                this.drawImageClipped(graphics, src, x, y, 16, 16, srcIdx << 4, 0);
            }
        }
    }

    /**
     * HUD: speed bar and number at bottom left, clock at top left, rank or checkpoint counter at
     * top right, an arrow towards the target, and the minimap when showRadar is set.
     */
    private final void paintHud(Graphics graphics, Vehicle2 car) {
        int displayVal;
        int speed = Math.abs(car.getSpeed());
        int speedBarMax = car.getMaxSpeed();
        // Bar level from 0 to 7; half of max speed gives 3, showing 4 + 12 + 1 = 17 px of the
        // filled bar.
        int level = speed * 7 / speedBarMax;
        Image speedBarImg = ImageLoader.getImage(22);
        int barH = speedBarImg.getHeight() / 2;
        graphics.setClip(1, MapRenderer.viewHeight - barH - 1, speedBarImg.getWidth(), barH);
        // The image holds an empty bar on top and a filled one below; the empty one is drawn
        // whole, then the filled one is clipped to the level width.
        graphics.drawImage(ImageLoader.getImage(22), 1, MapRenderer.viewHeight - barH - 1, 20);
        graphics.setClip(1, MapRenderer.viewHeight - barH - 1, 4 + level * 4 + 1, barH);
        graphics.drawImage(speedBarImg, 1, MapRenderer.viewHeight - barH * 2 - 1, 20);
        ImageLoader.drawNumber(graphics, speed * 198 / 8000000, 40, MapRenderer.viewHeight - 11 - 2, 25, 8, 3, false);
        Image kphImg = ImageLoader.getImage(23);
        graphics.setClip(50 + 11, MapRenderer.viewHeight - 11 - 2, MapRenderer.viewWidth, MapRenderer.viewHeight);
        graphics.drawImage(kphImg, 55 + 11, MapRenderer.viewHeight - 11 - 2, 20);
        graphics.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
        graphics.drawImage(ImageLoader.getImage(24), 1, 1, 20);
        // On difficulties 1 and 2 the clock blinks once 10000 ms or less remain; on others it is
        // drawn every frame.
        if (this.game.difficulty != 2 && this.game.difficulty != 1 || this.game.remainingTime > 10000 || (GameState.modeTicks >> 3 & 1) == 0) {
            this.drawImageClipped(graphics, ImageLoader.getImage(26), 26, 4, 4, 10, 0, 0);
            // Minutes and seconds; 125000 ms gives 2 and 5.
            ImageLoader.drawNumber(graphics, this.game.remainingTime / 60000, 13 - 1, 2, 25, 8, 2, false);
            int seconds = this.game.remainingTime / 1000 % 60;
            ImageLoader.drawNumber(graphics, Math.max(0, seconds), 29, 2, 25, 8, 2, true);
        }
        // For 3000 ms after game.lastSortTime, outside difficulties 1 and 2, a blinking rank out
        // of the racer count replaces the checkpoint counter.
        if (System.currentTimeMillis() - this.game.lastSortTime <= 3000L && this.game.difficulty != 2 && this.game.difficulty != 1) {
            if ((GameState.modeTicks >> 3 & 1) == 0) {
                this.drawImageClipped(graphics, ImageLoader.getImage(26), 190, 2, 4, 10, 4, 0);
                ImageLoader.drawNumber(graphics, this.game.playerRank, 180, 2, 25, 8, 1, false);
                ImageLoader.drawNumber(graphics, GameState.opponents.length + 1, 196, 2, 25, 8, 1, false);
            }
        } else {
            graphics.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
            graphics.drawImage(ImageLoader.getImage(33), 160, 1, 20);
            this.drawImageClipped(graphics, ImageLoader.getImage(26), 190, 2, 4, 10, 4, 0);
            displayVal = car.checkpointCount;
            int totalVal = WallSegments.pathLength;
            // Difficulty 1 shows both counts halved, so 7 of 12 reads 3 of 6.
            if (this.game.difficulty == 1) {
                displayVal /= 2;
                totalVal /= 2;
            }
            ImageLoader.drawNumber(graphics, displayVal, 180, 2, 25, 8, 1, false);
            ImageLoader.drawNumber(graphics, totalVal, 196, 2, 25, 8, 1, false);
        }
        // The arrow points to the target segment's midpoint, or to its first end when pointMode is
        // not 0, while checkpoints remain and difficulty is not 2.
        if (this.game.player.checkpointCount < WallSegments.pathLength && this.game.difficulty != 2) {
            int targetIdx = WallSegments.targetSegment;
            int relX = WallSegments.pointMode == 0 ? (WallSegments.x1[targetIdx] + WallSegments.x2[targetIdx] >> 1) - (car.originX >> 16) : WallSegments.x1[targetIdx] - (car.originX >> 16);
            int relY = WallSegments.pointMode == 0 ? (WallSegments.y1[targetIdx] + WallSegments.y2[targetIdx] >> 1) - (car.originY >> 16) : WallSegments.y1[targetIdx] - (car.originY >> 16);
            // The sector becomes one of eight directions; dir & 1 picks one of two 19 px frames
            // and dir >> 1 the quarter-turn rotation. Sector 2 gives dir 6: frame 0 turned by
            // frameOffsets[3].
            int sector = GameState.angleSector(relX, relY) + 1 >> 1;
            int dir = (8 - sector) % 8;
            int tx = MapRenderer.viewWidth / 2;
            int ty = 14;
            int tw = 11;
            graphics.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
            graphics.setColor(0);
            graphics.drawRect(tx - tw + 1, ty - tw - 1, tw * 2 + 1, tw * 2 + 1);
            graphics.setColor(0xFFFF00);
            graphics.drawRect(tx - tw, ty - tw, tw * 2 + 1, tw * 2 + 1);
            graphics.setClip(tx - 9, 5, 19, 19);
            graphics.drawRegion(ImageLoader.getImage(34), (dir & 1) * 19, 0, 19, 19, frameOffsets[dir >> 1], tx - 9, 5, 20);
        }
        if (MapRenderer.showRadar) {
            this.paintMinimap(graphics, car);
        }
    }

    /**
     * Shows the difficulty's checkpoint text at a third of the view height, split onto two lines
     * when wider than 5/6 of the view, at the first space from two characters before its middle;
     * the second line keeps that space.
     */
    private final void paintMessage(Graphics graphics) {
        int idx = GameState.checkpointTexts[this.game.difficulty];
        String msg = GameState.texts[idx];
        int y = MapRenderer.viewHeight / 3;
        if (GameState.largeFont.stringWidth(msg) > MapRenderer.viewWidth * 5 / 6) {
            int mid = msg.indexOf(" ", msg.length() / 2 - 2);
            GameCanvas.drawOutlinedText(graphics, MapRenderer.viewWidth / 2, y, msg.substring(0, mid), 0xF7EF6C, GameState.largeFont, 3);
            msg = msg.substring(mid);
            y += GameState.largeFont.getHeight() + 4;
        }
        GameCanvas.drawOutlinedText(graphics, MapRenderer.viewWidth / 2, y, msg, 0xF7EF6C, GameState.largeFont, 3);
    }

    /**
     * Minimap: a radarWidth by radarHeight window of the one-pixel-per-tile map image in the
     * bottom-right corner, scrolled to keep the car centred except near map edges.
     */
    private final void paintMinimap(Graphics graphics, Vehicle2 car) {
        int mapLeft = MapRenderer.viewWidth - this.radarWidth - 1;
        int mapTop = MapRenderer.viewHeight - this.radarHeight - 1;
        // >> 20 turns a 16.16 fixed-point position into a tile index.
        int tileX = car.originX >> 20;
        int tileY = car.originY >> 20;
        graphics.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(mapLeft, mapTop, this.radarWidth + 2, this.radarHeight + 2);
        graphics.setClip(mapLeft + 1, mapTop + 1, this.radarWidth + 2, this.radarHeight + 2);
        // With a 50-tile window and 120 columns: tile 10 gives 0, tile 60 gives 35, tile 110 gives
        // 70, which is 120 - 50.
        int offsetX = tileX < this.radarWidth / 2 ? 0 : (tileX > this.mapCols - this.radarWidth / 2 ? this.mapCols - this.radarWidth : tileX - this.radarWidth / 2);
        int offsetY = tileY < this.radarHeight / 2 ? 0 : (tileY > this.mapRows - this.radarHeight / 2 ? this.mapRows - this.radarHeight : tileY - this.radarHeight / 2);
        graphics.drawImage(this.minimapImage, mapLeft + 1 - offsetX, mapTop + 1 - offsetY, 20);
        graphics.setColor(0xFF00);
        // Mode 1 shows only the player's next path segment; otherwise each flagged segment on the
        // path, with the target one highlighted.
        if (WallSegments.mode == 1) {
            if (this.game.player.pathStep < WallSegments.pathLength) {
                this.paintMinimapMarker(graphics, WallSegments.path[this.game.player.pathStep], mapLeft, mapTop, offsetX, offsetY, true);
            }
        } else {
            for (int i = 0; i < WallSegments.pathLength; ++i) {
                int idx = WallSegments.path[i];
                if ((WallSegments.flags[idx] & 1) == 0) continue;
                this.paintMinimapMarker(graphics, idx, mapLeft, mapTop, offsetX, offsetY, idx == WallSegments.targetSegment);
            }
        }
        graphics.setClip(mapLeft + 1, mapTop + 1, MapRenderer.viewWidth, MapRenderer.viewHeight);
        graphics.setColor(0xFF4040);
        for (int i = 0; i < GameState.opponents.length; ++i) {
            PathFollower opponent = GameState.opponents[i];
            int sx = opponent.originX >> 20;
            int sy = opponent.originY >> 20;
            // Opponents at a negative tile position are skipped; the rest are small red squares,
            // and the player a black one drawn last.
            if (sx < 0 || sy < 0) continue;
            graphics.drawRect(mapLeft + sx - offsetX - 1, mapTop + sy - offsetY - 1, 2, 2);
        }
        graphics.setColor(0);
        graphics.drawRect(mapLeft + tileX - offsetX, mapTop + tileY - offsetY, 2, 2);
    }

    /**
     * Marks a segment midpoint on the minimap: a square when it lies inside the window, otherwise
     * an arrow on the window edge pointing its way.
     */
    private final void paintMinimapMarker(Graphics graphics, int segmentIndex, int mapLeft, int mapTop, int offsetX, int offsetY, boolean highlighted) {
        int mx = (WallSegments.x1[segmentIndex] + WallSegments.x2[segmentIndex]) / 2 >> 4;
        int my = (WallSegments.y1[segmentIndex] + WallSegments.y2[segmentIndex]) / 2 >> 4;
        // Offset from the window centre in tiles.
        int relX = mx - (offsetX + this.radarWidth / 2);
        int relY = my - (offsetY + this.radarHeight / 2);
        int size;
        if (highlighted) {
            // The highlighted marker pulses between 3 and 5 px, switching every 8 modeTicks.
            size = (GameState.modeTicks >> 3 & 1) == 0 ? 3 : 5;
        } else {
            size = 3;
        }
        if (Math.abs(relX) <= this.radarWidth / 2 && Math.abs(relY) <= this.radarHeight / 2) {
            graphics.setClip(mapLeft + 1, mapTop + 1, MapRenderer.viewWidth, MapRenderer.viewHeight);
            graphics.fillRect(mapLeft + mx - offsetX - (size >> 1), mapTop + my - offsetY - (size >> 1), size, size);
        } else {
            int edgeX;
            int edgeY;
            int edgeDir;
            // Picks the edge by the larger offset and slides along it by the same ratio; relX 50
            // and relY 10 in a 50-tile window give the right edge, edgeX 21 and edgeY 21 * 10 / 50
            // - 1 = 3.
            if (relX > 0 && relX >= Math.abs(relY)) {
                edgeX = this.radarWidth / 2 - 4;
                edgeY = edgeX * relY / relX - 1;
                edgeDir = 0;
            } else if (relX < 0 && -relX >= Math.abs(relY)) {
                edgeX = -this.radarWidth / 2 + 1;
                edgeY = edgeX * relY / relX - 1;
                edgeDir = 2;
            } else if (relY > 0 && Math.abs(relX) <= relY) {
                edgeY = this.radarHeight / 2 - 4;
                edgeX = edgeY * relX / relY - 1;
                edgeDir = 3;
            } else {
                edgeY = -this.radarHeight / 2 + 1;
                edgeX = edgeY * relX / relY - 1;
                edgeDir = 1;
            }
            // Arrow image 52 turned by edgeDir: right unturned, top by frameOffsets[1], left by
            // [2], bottom by [3].
            int ax = edgeX + (mapLeft + this.radarWidth / 2);
            int ay = edgeY + (mapTop + this.radarHeight / 2);
            graphics.setClip(ax, ay, 5, 5);
            graphics.drawRegion(ImageLoader.getImage(52), 0, 0, 5, 5, frameOffsets[edgeDir], ax, ay, 20);
        }
    }
}
