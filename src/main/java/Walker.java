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
        // Positions are in pixels and tiles are 16 pixels wide.
        final int mapIdx = (y >> 4) * map.width + (x >> 4);
        int tile = map.tileIds[mapIdx];
        // The direction is a single axis step: either dirX is -1, 0 or 1, or dirX is 0 and dirY is
        // ±1.
        this.dirX = GameState.nextNoise() % 3 - 1;
        this.dirY = ((this.dirX != 0) ? 0 : ((((GameState.nextNoise() & 0x1) == 0x0) ? 1 : -1))); 
        // Tile ids are unsigned bytes held in a signed array, so 200 is stored as -56.
        if (tile < 0) {
            tile += 256;
        }
        if (tile < 160) {
        	this.targetX = x + TileMap.pathCosts[tile - 17][0];
            this.targetY = y + TileMap.pathCosts[tile - 17][1];
        }
        else {
        	this.targetX = x + TileMap.activeLinks[tile - 160 - TileMap.currentOffset][0];
        	this.targetY = y + TileMap.activeLinks[tile - 160 - TileMap.currentOffset][1];
        }
        this.moveTimer = 0;
        this.state = 0;
        for (int k = 0; k < 4; ++k) {
            if (this.tryStep(map)) {
                break;
            }
        }
    }
    
    /**
     * State 2 slides toward the anchor by 64/256 per call; otherwise the sprite slides back by 16.
     * Walking runs only after the slide has returned to 0, at 1792 or 128 per 1024 elapsed units.
     */
    public void update(final TileMap map, final int n) {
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
        	final int n2 = (this.state == 1) ? 1792 : 128;
            this.moveTimer -= n2 * n >> 10;
            if (this.moveTimer <= 0) {
                if (!this.tryStep(map)) {
                    return;
                }
                // Adding rather than setting keeps the leftover time, so a step takes 256 timer
                // units.
                this.moveTimer += 256;
            }
            this.drawX = this.targetX - ((this.targetX - this.startX) * this.moveTimer >> 8);
            this.drawY = this.targetY - ((this.targetY - this.startY) * this.moveTimer >> 8);
            this.lastX = this.drawX;
            this.lastY = this.drawY;
        }
    }
    
    private boolean isPassable(final int n) {
        if (n < 160) {
            return n >= 17 && n <= 75;
        }
        // Tiles from 160 up are passable only inside the active link window.
        return n - 160 >= TileMap.currentOffset && n - 160 <= TileMap.currentSize;
    }
    
    // 현재 방향으로 한 칸 이동, 막히면 한 번 방향을 바꿔 본다
    private boolean tryStep(final TileMap map) {
        final int n = (this.targetY >> 4) * map.width + (this.targetX >> 4);
        int n2 = map.tileIds[n];
        final int n3 = n + this.dirY * map.width + this.dirX;
        int n4 = map.tileIds[n3];
        int n5 = 0;
        int n6 = 0;
        if (n2 < 0) {
            n2 += 256;
        }
        if (n4 < 0) {
            n4 += 256;
        }
        if (n2 < 160) {
            n5 = TileMap.pathCosts[n2 - 17][1];
        }
        else  {
         	n5 = TileMap.activeLinks[n2 - 160 - TileMap.currentOffset][1];
         }
        if (this.isPassable(n4)) {
            if (n4 < 160) {
               n6 = TileMap.pathCosts[n4 - 17][1];
            }
            else {
            	n6 = TileMap.activeLinks[n4 - 160 - TileMap.currentOffset][1];
            }
        }
        // A move is refused when the height change between the two tiles is more than 16 pixels.
        // In that case one perpendicular turn is tried.
        if (!this.isPassable(n4) || Math.abs((this.dirY << 4) + n6 - n5) > 16) {
            this.dirX = ((((GameState.nextNoise() & 0x1) == 0x0) ? this.dirY : (-this.dirY)));
            this.dirY = ((this.dirX != 0) ? 0 : (((GameState.nextNoise() & 0x1) == 0x0) ? 1 : -1));
            final int n7 = n + this.dirY * map.width + this.dirX;
            n4 = map.tileIds[n7];
            if (this.isPassable(n4)) {
                if (n4 < 160) {
                    n6 = TileMap.pathCosts[n4 - 17][1];
                }
                else { 
                	n6 = TileMap.activeLinks[n4 - 160 - TileMap.currentOffset][1];
                }
            }
        }
        if (!this.isPassable(n4) || Math.abs((this.dirY << 4) + n6 - n5) > 16) {
            return false;
        }
        int n8;
        if (n2 < 160) {
            n8 = TileMap.pathCosts[n2 - 17][0];
        }
        else  {
            n8 = TileMap.activeLinks[n2 - 160 - TileMap.currentOffset][0];
        }
        int n9;
        if (n4 < 160) {
            n9 = TileMap.pathCosts[n4 - 17][0];
        }
        else {
        	n9 = TileMap.activeLinks[n4 - 160 - TileMap.currentOffset][0];
        }
        this.startX = this.targetX;
        this.startY = this.targetY;
        // The target moves one tile, adjusted by the difference in per-tile offsets between the
        // old and new tile.
        this.targetX += (this.dirX << 4) + n9 - n8;
        this.targetY += (this.dirY << 4) + n6 - n5;
        return true;
    }
    
    public void startWalk(final TileMap map) {
        if (this.state == 2) {
            return;
        }
        // Looks for the first flagged tile among the offsets in stepX/stepY around the feet, which
        // sit 8 pixels above drawY. Finding one gives state 2 with an anchor; finding none, or no
        // matching side bit, gives state 1.
        int n = this.drawX >> 4;
        int i = this.drawY - 8 >> 4;
        int n5;
        for (n5 = 0; n5 < Walker.stepX.length; ++n5) {
            if (map.tileFlags[n + Walker.stepX[n5] + (i + Walker.stepY[n5]) * map.width] != 0) {
                n += Walker.stepX[n5];
                i += Walker.stepY[n5];
                break;
            }
        }
        if (n5 == Walker.stepX.length) {
            this.state = 1;
        }
        else {
            this.state = 2;
            this.lastX = this.drawX;
            this.lastY = this.drawY;
            final byte b = map.tileFlags[n + i * map.width];
            if ((b & 0xF0) != 0x0) {
                this.anchorX = (n << 4) + 8;
                this.anchorY = (i << 4) + 12;
            }
            else if (n5 % 8 == 1 && (b & 0x2) != 0x0) {
                this.anchorX = n + 1 << 4;
                this.anchorY = this.drawY;
            }
            else if (n5 % 8 == 2 && (b & 0x4) != 0x0) {
                this.anchorX = this.drawX;
                this.anchorY = (i - n5 / 8 << 4) + 24;
            }
            else if (n5 % 8 == 3 && (b & 0x8) != 0x0) {
                this.anchorX = n << 4;
                this.anchorY = this.drawY;
            }
            else if (n5 % 8 == 4 && (b & 0x1) != 0x0) {
                this.anchorX = this.drawX;
                this.anchorY = (i + n5 / 8 << 4) + 8;
            }
            else {
                this.state = 1;
            }
        }
    }
    
    static {
        // Offsets: the centre, the four neighbours, the diagonals, then the tiles two away. The
        // index % 8 and / 8 pick the side and the distance.
        stepX = new int[] { 0, -1, 0, 1, 0, -1, 1, 1, -1, -2, 0, 2, 0 };
        stepY = new int[] { 0, 0, -1, 0, 1, -1, -1, 1, 1, 0, -2, 0, 2 };
    }
}
