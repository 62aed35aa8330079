/**
 * Moves a walker tile by tile over the passable tiles of a TileMap and produces its position in
 * drawX/drawY. spawnAt picks a random axis direction and a first step. update counts moveTimer
 * down, and when it runs out it calls tryStep for the next tile, which turns once at random when
 * blocked. flee, called from outside, either sends the walker sliding toward an anchor beside a
 * flagged tile (state 2) or speeds it up (state 1), and update eases drawX/drawY between
 * lastX/lastY and that anchor through slideStep.
 */
public class Walker {
    private static final int[] stepX;
    private static final int[] stepY;
    public int drawX;
    public int drawY;
    public int slideStep;
    private int anchorX;
    private int anchorY;
    public int lastX;
    public int lastY;
    private int startY;
    private int startX;
    private int targetX;
    private int targetY;
    public int dirX;
    public int dirY;
    public byte state;
    public byte parity;
    private int moveTimer;
    
    public void spawnAt(final TileMap map, final int x, final int y) {
        // Index of the 16-unit tile under (x, y). The offset lookups below use tile - 17 or tile -
        // 160 - walkableStart, which match the ranges isPassable accepts, so the spawn tile must
        // be passable.
        final int mapIdx = (y >> 4) * map.width + (x >> 4);
        int tile = map.tileIds[mapIdx];
        // nextNoise is 0..126, so this gives -1, 0 or 1; a zero dirX forces dirY to ±1, so exactly
        // one axis moves.
        this.dirX = GameState.nextNoise() % 3 - 1;
        this.dirY = ((this.dirX != 0) ? 0 : ((((GameState.nextNoise() & 0x1) == 0x0) ? 1 : -1))); 
        // Adds 256 to fold a negative id into 0..255.
        if (tile < 0) {
            tile += 256;
        }
        if (tile < 160) {
        	this.targetX = x + TileMap.pavementOffsets[tile - 17][0];
            this.targetY = y + TileMap.pavementOffsets[tile - 17][1];
        }
        else {
        	this.targetX = x + TileMap.layerOffsets[tile - 160 - TileMap.walkableStart][0];
        	this.targetY = y + TileMap.layerOffsets[tile - 160 - TileMap.walkableStart][1];
        }
        this.moveTimer = 0;
        this.state = 0;
        // Up to four attempts, each of which may pick a new random direction; if all fail, the
        // walker waits at its target until update tries again.
        for (int k = 0; k < 4; ++k) {
            if (this.tryStep(map)) {
                break;
            }
        }
    }
    
    public void update(final TileMap map, final int elapsed) {
        // State 2 slides 64 per update and reaches the anchor after four: with lastX 100, anchorX
        // 120 and slideStep 128, drawX = 100 - (-20*128 >> 8) = 110.
        if (this.state == 2) {
            if (this.slideStep < 256) {
                this.slideStep += 64;
            }
            this.drawX = this.lastX - ((this.lastX - this.anchorX) * this.slideStep >> 8);
            this.drawY = this.lastY - ((this.lastY - this.anchorY) * this.slideStep >> 8);
        }
        else if (this.slideStep > 0) {
            this.slideStep -= 16;
            this.drawX = this.lastX - ((this.lastX - this.anchorX) * this.slideStep >> 8);
            this.drawY = this.lastY - ((this.lastY - this.anchorY) * this.slideStep >> 8);
        }
        else {
        	// State 1 moves fourteen times faster. moveTimer runs from 256 at the start point down
        	// to 0 at the target; elapsed 100 in state 0 takes 128*100 >> 10 = 12 off it.
        	final int speed = (this.state == 1) ? 1792 : 128;
            this.moveTimer -= speed * elapsed >> 10;
            if (this.moveTimer <= 0) {
                if (!this.tryStep(map)) {
                    // When blocked, the timer stays at or below zero so the next update tries
                    // again, and drawX/drawY keep their old values.
                    return;
                }
                this.moveTimer += 256;
            }
            this.drawX = this.targetX - ((this.targetX - this.startX) * this.moveTimer >> 8);
            this.drawY = this.targetY - ((this.targetY - this.startY) * this.moveTimer >> 8);
            this.lastX = this.drawX;
            this.lastY = this.drawY;
        }
    }
    
    private boolean isPassable(final int tileId) {
        if (tileId < 160) {
            return tileId >= 17 && tileId <= 75;
        }
        // Tiles from 160 up are passable only between walkableStart and walkableEnd.
        return tileId - 160 >= TileMap.walkableStart && tileId - 160 <= TileMap.walkableEnd;
    }
    
    // 현재 방향으로 한 칸 이동, 막히면 한 번 방향을 바꿔 본다
    private boolean tryStep(final TileMap map) {
        // Measured from the tile just reached. A move is accepted only into a passable tile whose
        // height change, 16*dirY plus the difference of the two vertical offsets, is at most 16.
        final int here = (this.targetY >> 4) * map.width + (this.targetX >> 4);
        int hereTile = map.tileIds[here];
        final int next = here + this.dirY * map.width + this.dirX;
        int nextTile = map.tileIds[next];
        int hereOffsetY = 0;
        int nextOffsetY = 0;
        if (hereTile < 0) {
            hereTile += 256;
        }
        if (nextTile < 0) {
            nextTile += 256;
        }
        if (hereTile < 160) {
            hereOffsetY = TileMap.pavementOffsets[hereTile - 17][1];
        }
        else  {
         	hereOffsetY = TileMap.layerOffsets[hereTile - 160 - TileMap.walkableStart][1];
         }
        if (this.isPassable(nextTile)) {
            if (nextTile < 160) {
               nextOffsetY = TileMap.pavementOffsets[nextTile - 17][1];
            }
            else {
            	nextOffsetY = TileMap.layerOffsets[nextTile - 160 - TileMap.walkableStart][1];
            }
        }
        if (!this.isPassable(nextTile) || Math.abs((this.dirY << 4) + nextOffsetY - hereOffsetY) > 16) {
            // Turns once to the other axis: moving along x (dirY 0) gives dirX 0 and a random dirY
            // of ±1, and moving along y gives dirX = ±dirY and dirY 0.
            this.dirX = ((((GameState.nextNoise() & 0x1) == 0x0) ? this.dirY : (-this.dirY)));
            this.dirY = ((this.dirX != 0) ? 0 : (((GameState.nextNoise() & 0x1) == 0x0) ? 1 : -1));
            final int turned = here + this.dirY * map.width + this.dirX;
            nextTile = map.tileIds[turned];
            if (this.isPassable(nextTile)) {
                if (nextTile < 160) {
                    nextOffsetY = TileMap.pavementOffsets[nextTile - 17][1];
                }
                else { 
                	nextOffsetY = TileMap.layerOffsets[nextTile - 160 - TileMap.walkableStart][1];
                }
            }
        }
        if (!this.isPassable(nextTile) || Math.abs((this.dirY << 4) + nextOffsetY - hereOffsetY) > 16) {
            return false;
        }
        int hereOffsetX;
        if (hereTile < 160) {
            hereOffsetX = TileMap.pavementOffsets[hereTile - 17][0];
        }
        else  {
            hereOffsetX = TileMap.layerOffsets[hereTile - 160 - TileMap.walkableStart][0];
        }
        int nextOffsetX;
        if (nextTile < 160) {
            nextOffsetX = TileMap.pavementOffsets[nextTile - 17][0];
        }
        else {
        	nextOffsetX = TileMap.layerOffsets[nextTile - 160 - TileMap.walkableStart][0];
        }
        // The old target becomes the new start, so update interpolates across one tile plus the
        // offset difference.
        this.startX = this.targetX;
        this.startY = this.targetY;
        this.targetX += (this.dirX << 4) + nextOffsetX - hereOffsetX;
        this.targetY += (this.dirY << 4) + nextOffsetY - hereOffsetY;
        return true;
    }
    
    public void flee(final TileMap map) {
        if (this.state == 2) {
            return;
        }
        // Uses the tile eight units above the drawn point.
        int tileX = this.drawX >> 4;
        int tileY = this.drawY - 8 >> 4;
        int step;
        // Search order: the walker's own tile, then left, up, right and down, then the four
        // diagonals, then the four tiles two away along the axes. The first tile with nonzero
        // tileFlags wins; if there is none, the walker only speeds up.
        for (step = 0; step < Walker.stepX.length; ++step) {
            if (map.tileFlags[tileX + Walker.stepX[step] + (tileY + Walker.stepY[step]) * map.width] != 0) {
                tileX += Walker.stepX[step];
                tileY += Walker.stepY[step];
                break;
            }
        }
        if (step == Walker.stepX.length) {
            this.state = 1;
        }
        else {
            this.state = 2;
            this.lastX = this.drawX;
            this.lastY = this.drawY;
            final byte flags = map.tileFlags[tileX + tileY * map.width];
            // Any of the high four flag bits anchors inside the tile. Otherwise step % 8 maps the
            // adjacent tile and the one two away on the same side to 1..4, with step / 8 (0 or 1)
            // correcting y, and the matching low bit anchors on that tile's edge. Diagonals and
            // the walker's own tile can match only the high bits, and every other case falls back
            // to state 1.
            if ((flags & 0xF0) != 0x0) {
                this.anchorX = (tileX << 4) + 8;
                this.anchorY = (tileY << 4) + 12;
            }
            else if (step % 8 == 1 && (flags & 0x2) != 0x0) {
                this.anchorX = tileX + 1 << 4;
                this.anchorY = this.drawY;
            }
            else if (step % 8 == 2 && (flags & 0x4) != 0x0) {
                this.anchorX = this.drawX;
                this.anchorY = (tileY - step / 8 << 4) + 24;
            }
            else if (step % 8 == 3 && (flags & 0x8) != 0x0) {
                this.anchorX = tileX << 4;
                this.anchorY = this.drawY;
            }
            else if (step % 8 == 4 && (flags & 0x1) != 0x0) {
                this.anchorX = this.drawX;
                this.anchorY = (tileY + step / 8 << 4) + 8;
            }
            else {
                this.state = 1;
            }
        }
    }
    
    static {
        // Offsets in flee's search order; the two arrays must stay the same length.
        stepX = new int[] { 0, -1, 0, 1, 0, -1, 1, 1, -1, -2, 0, 2, 0 };
        stepY = new int[] { 0, 0, -1, 0, 1, -1, -1, 1, 1, 0, -2, 0, 2 };
    }
}
