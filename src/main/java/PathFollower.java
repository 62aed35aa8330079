/**
 * Steers a missile along a polyline of tile-map nodes, held as parallel short arrays of up to 40
 * points with the length of the segment that starts at each point.
 */
public class PathFollower extends Missile
{
    public static int callCount;
    public static int[] speedTable;
    public static int[] turnTable;
    public static int[] curveTable;

    private int baseSpeed;
    private int baseTurn;
    private int lastPosX;
    private int lastPosY;
    private int lastScale;
    private int stuckCount;

    public boolean waypointAdded;
    private int boostTicks;
    private short[] pathX;
    private short[] pathY;
    private short[] segmentCost;
    private int pathLength;
    private int pathIndex;
    private int targetDist;
    public int heading;
    private int scaleHist;
    private int scaleHistPrev;

    static
    {
        callCount = 0;
    }

    public PathFollower(final int n, final int n2)
    {
        super(n, n2);
        // Forty slots bound every path; recordPath does not check n against this, so callers must
        // keep the node count plus the optional start point within 40.
        this.pathX = new short[40];
        this.pathY = new short[40];
        this.segmentCost = new short[40];
        this.pathLength = 0;
        this.targetDist = 0;
        this.setSpeedLevel(0);
    }

    public void setSpeedLevel(final int n)
    {
        final int stage = GameState.stage;
        int n2 = n;
        if (stage == 0 && n2 == 3)
        {
            n2 = 2;
        }
        // In stage 0 level 3 falls back to level 2, so speedTable and turnTable are never read at
        // index 3 there.
        this.baseSpeed = PathFollower.speedTable[n2];
        // Scales the base values by the ratio of this stage's bucket to stage 2's bucket, so stage
        // 2 uses the table values unchanged; integer division truncates toward zero.
        this.baseSpeed *= GameState.tileBuckets[stage][0];
        this.baseSpeed /= GameState.tileBuckets[2][0];
        this.baseTurn = PathFollower.turnTable[n2];
        this.baseTurn *= GameState.tileBuckets[stage][1];
        this.baseTurn /= GameState.tileBuckets[2][1];
    }

    @Override
    public void place(final int n, final int n2, final int n3)
    {
        super.place(n, n2, n3);
        // fixedY holds the heading as 16.16 fixed point over 16 sectors, stored reversed: an input
        // of 4 gives 12 << 16, and an input of 0 stays 0 instead of 16.
        super.fixedY = (n3 == 0 ? 0 : 16 - n3) << 16;
        // Both history slots start at the placed angle so the anti-flicker check in steer has
        // nothing to undo on the first frame.
        this.scaleHist = super.angleIndex;
        this.scaleHistPrev = super.angleIndex;
    }

    public synchronized void recordPath(final TileMap tileMap, final short[] array, final int n, final boolean b)
    {
        PathFollower.callCount++;
        boolean b2 = b;
        // When the first node already lies under the missile's tile position, prepending the
        // current position would create a zero-length first segment, so that step is skipped.
        if (b2)
        {
            final short node = array[0];
            if (tileMap.nodeX[node] == (short)(super.originX >> 16) && tileMap.nodeY[node] == (short)(super.originY >> 16))
            {
                b2 = false;
            }
        }
        int n2 = 0;
        if (b2)
        {
            n2 = 1;
        }
        if (n2 != 0)
        {
            this.pathX[0] = (short)(super.originX >> 16);
            this.pathY[0] = (short)(super.originY >> 16);
        }
        for (int i = 0; i < n; ++i)
        {
            final short n3 = array[i];
            this.pathX[n2 + i] = tileMap.nodeX[n3];
            this.pathY[n2 + i] = tileMap.nodeY[n3];
        }
        // The prepended start segment has no map link, so its length is the straight distance to
        // the first node; for example dx 3 and dy 4 give 5.
        if (n2 != 0)
        {
            final int n4 = this.pathX[1] - this.pathX[0];
            final int n5 = this.pathY[1] - this.pathY[0];
            this.segmentCost[0] = (short)GameState.isqrt(n4 * n4 + n5 * n5);
        }
        for (int j = 0; j < n - 1; ++j)
        {
            this.segmentCost[n2 + j] = tileMap.findLink(array[j], array[j + 1]);
        }
        // pathLength is the index of the last point, not the point count; n nodes plus a prepended
        // start give n points and pathLength n.
        this.pathLength = n - 1 + n2;
        this.pathIndex = 0;
        this.boostTicks = 0;
        this.stuckCount = 0;
        this.waypointAdded = false;
    }

    public void setDirection(int n, int n2)
    {
        // targetDist keeps the full magnitude even while boostTicks halves the stored direction.
        this.targetDist = GameState.isqrt(n * n + n2 * n2);
        if (this.boostTicks > 0)
        {
            n >>= 1;
            n2 >>= 1;
        }
        super.dirX = n;
        super.dirY = n2;
    }

    public boolean isStuck()
    {
        return this.stuckCount > 20;
    }

    /**
     * Pushes the current position into the path so the missile re-aims from where it is; called
     * when it has stalled or been pushed off the route.
     */
    public synchronized void recordWaypoint()
    {
        // Once past the first point, the previous point is overwritten with the current position
        // instead of shifting the arrays.
        if (this.pathIndex > 0)
        {
            this.pathX[this.pathIndex - 1] = (short)(super.originX >> 16);
            this.pathY[this.pathIndex - 1] = (short)(super.originY >> 16);
            final int n = this.pathX[this.pathIndex - 1] - this.pathX[this.pathIndex];
            final int n2 = this.pathY[this.pathIndex - 1] - this.pathY[this.pathIndex];
            final short segmentCost = (short)GameState.isqrt(n * n + n2 * n2);
            short n3;
            // A zero length would make steer skip the projection and step forward at once, so it
            // is raised to 1.
            if (segmentCost == 0)
            {
                n3 = 1;
            }
            else
            {
                n3 = segmentCost;
            }
            this.segmentCost[this.pathIndex - 1] = n3;
            --this.pathIndex;
        }
        else if ((this.pathX[0] != (short)(super.originX >> 16) || this.pathY[0] != (short)(super.originY >> 16)) && this.pathLength < 39)
        {
            // Copies from the end backward so no entry is overwritten before it has been moved.
            for (int i = this.pathLength + 1; i >= 1; --i)
            {
                this.pathX[i] = this.pathX[i - 1];
                this.pathY[i] = this.pathY[i - 1];
                this.segmentCost[i] = this.segmentCost[i - 1];
            }
            this.pathX[0] = (short)(super.originX >> 16);
            this.pathY[0] = (short)(super.originY >> 16);
            final int n4 = this.pathX[1] - this.pathX[0];
            final int n5 = this.pathY[1] - this.pathY[0];
            this.segmentCost[0] = (short)GameState.isqrt(n4 * n4 + n5 * n5);
            ++this.pathLength;
        }
        // For the next 10 steer calls the movement vector is halved.
        this.boostTicks = 10;
        this.stuckCount = 0;
        this.waypointAdded = true;
    }

    /**
     * Called once per tick: turns the heading one step toward the next point, advances the point
     * index once it is reached, and updates the stuck counter.
     */
    public synchronized void steer()
    {
        final short n = this.pathX[this.pathIndex];
        final short n2 = this.pathY[this.pathIndex];
        // At the last point the target is that point itself, so the direction vector is zero.
        final short n3 = (short)((this.pathIndex < this.pathLength) ? this.pathX[this.pathIndex + 1] : n);
        final short n4 = (short)((this.pathIndex < this.pathLength) ? this.pathY[this.pathIndex + 1] : n2);
        // The sector difference is wrapped into -8..8 so the missile turns the shorter way round
        // the 16-sector circle.
        int i = GameState.angleSector(n3 - (super.originX >> 16), n4 - (super.originY >> 16)) - (super.fixedY >> 16);
        if (i < -8)
        {
            i += 16;
        }
        else if (i > 8)
        {
            i -= 16;
        }
        if (i < 0)
        {
            // Each tick turns the heading by 32000/65536, about half a sector, so a full turn
            // takes about 33 ticks.
            super.fixedY -= 32000;
        }
        else if (i > 0)
        {
            super.fixedY += 32000;
        }
        // Wraps the fixed-point heading back into 0..16 sectors; 1048576 is 16 << 16.
        if (super.fixedY >> 16 < 0)
        {
            super.fixedY += 1048576;
        }
        else if (super.fixedY >> 16 >= 16)
        {
            super.fixedY -= 1048576;
        }
        super.angleIndex = 16 - (super.fixedY >> 16);
        if (super.angleIndex == 16)
        {
            super.angleIndex = 0;
        }
        // If the angle returns to the one seen two ticks back, the previous angle is kept instead,
        // which stops the drawn sprite flickering between two angles.
        if (super.angleIndex == this.scaleHistPrev && super.angleIndex != this.scaleHist)
        {
            super.angleIndex = this.scaleHist;
        }
        this.scaleHistPrev = this.scaleHist;
        this.scaleHist = super.angleIndex;
        // curveTable is indexed by the turn size 0..8, so speed drops on sharp turns; the table
        // value is a 1/256 factor applied to baseSpeed.
        final int n5 = PathFollower.curveTable[Math.abs(i)] * this.baseSpeed >> 8;
        final int n6 = n3 - n;
        final int n7 = n4 - n2;
        final short n8 = this.segmentCost[this.pathIndex];
        final int n9 = (super.originX >> 16) - n;
        final int n10 = (super.originY >> 16) - n2;
        // Dot product of the segment vector with the offset from its start; dividing by the
        // segment length gives the distance travelled along the segment.
        final int n11 = n6 * n9 + n7 * n10;
        int n12;
        if (n8 == 0)
        {
            n12 = 0;
        }
        else
        {
            n12 = n11 / n8;
        }
        // A point counts as reached 10 units before its end, except on the last segment, which
        // uses a margin of 4 and slows the missile by 7/8 each tick instead of advancing.
        if (n12 >= n8 - 10 && this.pathIndex < this.pathLength - 1)
        {
            ++this.pathIndex;
            return;
        }
        if (n12 >= n8 - 4 && this.pathIndex == this.pathLength - 1)
        {
            if (Math.abs(super.dirX) > 0)
            {
                super.dirX = super.dirX * 7 / 8;
            }
            if (Math.abs(super.dirY) > 0)
            {
                super.dirY = super.dirY * 7 / 8;
            }
            return;
        }
        // Speed may grow by at most baseTurn per tick over last tick's value, and never exceeds
        // the curve-limited speed.
        final int min = Math.min(n5, this.targetDist + this.baseTurn);
        super.dirX = GameState.dxTable[super.fixedY >> 16] * min;
        super.dirY = GameState.dyTable[super.fixedY >> 16] * min;
        if (this.boostTicks > 0)
        {
            --this.boostTicks;
        }
        if (this.boostTicks > 0)
        {
            super.dirX >>= 1;
            super.dirY >>= 1;
        }
        this.targetDist = min;
        // Moving less than 5 tiles on each axis from the last saved position, with the same angle,
        // counts as one stuck tick; the saved position is only updated when the missile has moved,
        // so slow drift still adds up. isStuck reports true after more than 20 such ticks.
        if (Math.abs((super.originX >> 16) - (this.lastPosX >> 16)) < 5 && Math.abs((super.originY >> 16) - (this.lastPosY >> 16)) < 5 && super.angleIndex == this.lastScale)
        {
            ++this.stuckCount;
            return;
        }
        this.lastPosX = super.originX;
        this.lastPosY = super.originY;
        this.lastScale = super.angleIndex;
        this.stuckCount = 0;
    }
}
