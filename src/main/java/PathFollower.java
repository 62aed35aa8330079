/**
 * Steers a racer along a polyline of tile-map nodes, held as parallel short arrays of up to 40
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
    private int lastAngle;
    private int stuckCount;

    public boolean waypointAdded;
    private int boostTicks;
    private short[] pathX;
    private short[] pathY;
    private short[] segmentCost;
    private int pathLength;
    private int pathIndex;
    private int targetDist;
    public int startDelay;
    private int angleHist;
    private int angleHistPrev;

    static
    {
        callCount = 0;
    }

    public PathFollower(final int width, final int height)
    {
        super(width, height);
        // Forty slots bound every path; recordPath does not check nodeCount against this, so
        // callers must keep the node count plus the optional start point within 40.
        this.pathX = new short[40];
        this.pathY = new short[40];
        this.segmentCost = new short[40];
        this.pathLength = 0;
        this.targetDist = 0;
        this.setSpeedLevel(0);
    }

    public void setSpeedLevel(final int level)
    {
        final int carType = GameState.selectedCar;
        int speedLevel = level;
        if (carType == 0 && speedLevel == 3)
        {
            speedLevel = 2;
        }
        // For car 0 level 3 falls back to level 2, so speedTable and turnTable are never read at
        // index 3 there.
        this.baseSpeed = PathFollower.speedTable[speedLevel];
        // Scales the base values by the ratio of this car's stat to car 2's stat, so car
        // 2 uses the table values unchanged; integer division truncates toward zero.
        this.baseSpeed *= GameState.carStats[carType][0];
        this.baseSpeed /= GameState.carStats[2][0];
        this.baseTurn = PathFollower.turnTable[speedLevel];
        this.baseTurn *= GameState.carStats[carType][1];
        this.baseTurn /= GameState.carStats[2][1];
    }

    @Override
    public void place(final int x, final int y, final int angle)
    {
        super.place(x, y, angle);
        // fixedAngle holds the heading as 16.16 fixed point over 16 sectors, stored reversed: an
        // input of 4 gives 12 << 16, and an input of 0 stays 0 instead of 16.
        super.fixedAngle = (angle == 0 ? 0 : 16 - angle) << 16;
        // Both history slots start at the placed angle so the anti-flicker check in steer has
        // nothing to undo on the first frame.
        this.angleHist = super.angleIndex;
        this.angleHistPrev = super.angleIndex;
    }

    public synchronized void recordPath(final TileMap tileMap, final short[] nodes, final int nodeCount, final boolean prependStart)
    {
        PathFollower.callCount++;
        boolean prepend = prependStart;
        // When the first node already lies under the racer's tile position, prepending the
        // current position would create a zero-length first segment, so that step is skipped.
        if (prepend)
        {
            final short node = nodes[0];
            if (tileMap.nodeX[node] == (short)(super.originX >> 16) && tileMap.nodeY[node] == (short)(super.originY >> 16))
            {
                prepend = false;
            }
        }
        int first = 0;
        if (prepend)
        {
            first = 1;
        }
        if (first != 0)
        {
            this.pathX[0] = (short)(super.originX >> 16);
            this.pathY[0] = (short)(super.originY >> 16);
        }
        for (int i = 0; i < nodeCount; ++i)
        {
            final short node = nodes[i];
            this.pathX[first + i] = tileMap.nodeX[node];
            this.pathY[first + i] = tileMap.nodeY[node];
        }
        // The prepended start segment has no map link, so its length is the straight distance to
        // the first node; for example dx 3 and dy 4 give 5.
        if (first != 0)
        {
            final int dx = this.pathX[1] - this.pathX[0];
            final int dy = this.pathY[1] - this.pathY[0];
            this.segmentCost[0] = (short)GameState.isqrt(dx * dx + dy * dy);
        }
        for (int j = 0; j < nodeCount - 1; ++j)
        {
            this.segmentCost[first + j] = tileMap.findLink(nodes[j], nodes[j + 1]);
        }
        // pathLength is the index of the last point, not the point count; nodeCount nodes plus a
        // prepended start give nodeCount + 1 points and pathLength nodeCount.
        this.pathLength = nodeCount - 1 + first;
        this.pathIndex = 0;
        this.boostTicks = 0;
        this.stuckCount = 0;
        this.waypointAdded = false;
    }

    public void setDirection(int dx, int dy)
    {
        // targetDist keeps the full magnitude even while boostTicks halves the stored direction.
        this.targetDist = GameState.isqrt(dx * dx + dy * dy);
        if (this.boostTicks > 0)
        {
            dx >>= 1;
            dy >>= 1;
        }
        super.dirX = dx;
        super.dirY = dy;
    }

    public boolean isStuck()
    {
        return this.stuckCount > 20;
    }

    /**
     * Pushes the current position into the path so the racer re-aims from where it is; called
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
            final int dx = this.pathX[this.pathIndex - 1] - this.pathX[this.pathIndex];
            final int dy = this.pathY[this.pathIndex - 1] - this.pathY[this.pathIndex];
            final short segmentCost = (short)GameState.isqrt(dx * dx + dy * dy);
            short length;
            // A zero length would make steer skip the projection and step forward at once, so it
            // is raised to 1.
            if (segmentCost == 0)
            {
                length = 1;
            }
            else
            {
                length = segmentCost;
            }
            this.segmentCost[this.pathIndex - 1] = length;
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
            final int dx = this.pathX[1] - this.pathX[0];
            final int dy = this.pathY[1] - this.pathY[0];
            this.segmentCost[0] = (short)GameState.isqrt(dx * dx + dy * dy);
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
        final short fromX = this.pathX[this.pathIndex];
        final short fromY = this.pathY[this.pathIndex];
        // At the last point the target is that point itself, so the direction vector is zero.
        final short toX = (short)((this.pathIndex < this.pathLength) ? this.pathX[this.pathIndex + 1] : fromX);
        final short toY = (short)((this.pathIndex < this.pathLength) ? this.pathY[this.pathIndex + 1] : fromY);
        // The sector difference is wrapped into -8..8 so the racer turns the shorter way round
        // the 16-sector circle.
        int turn = GameState.angleSector(toX - (super.originX >> 16), toY - (super.originY >> 16)) - (super.fixedAngle >> 16);
        if (turn < -8)
        {
            turn += 16;
        }
        else if (turn > 8)
        {
            turn -= 16;
        }
        if (turn < 0)
        {
            // Each tick turns the heading by 32000/65536, about half a sector, so a full turn
            // takes about 33 ticks.
            super.fixedAngle -= 32000;
        }
        else if (turn > 0)
        {
            super.fixedAngle += 32000;
        }
        // Wraps the fixed-point heading back into 0..16 sectors; 1048576 is 16 << 16.
        if (super.fixedAngle >> 16 < 0)
        {
            super.fixedAngle += 1048576;
        }
        else if (super.fixedAngle >> 16 >= 16)
        {
            super.fixedAngle -= 1048576;
        }
        super.angleIndex = 16 - (super.fixedAngle >> 16);
        if (super.angleIndex == 16)
        {
            super.angleIndex = 0;
        }
        // If the angle returns to the one seen two ticks back, the previous angle is kept instead,
        // which stops the drawn sprite flickering between two angles.
        if (super.angleIndex == this.angleHistPrev && super.angleIndex != this.angleHist)
        {
            super.angleIndex = this.angleHist;
        }
        this.angleHistPrev = this.angleHist;
        this.angleHist = super.angleIndex;
        // curveTable is indexed by the turn size 0..8, so speed drops on sharp turns; the table
        // value is a 1/256 factor applied to baseSpeed.
        final int curveSpeed = PathFollower.curveTable[Math.abs(turn)] * this.baseSpeed >> 8;
        final int segmentX = toX - fromX;
        final int segmentY = toY - fromY;
        final short length = this.segmentCost[this.pathIndex];
        final int offsetX = (super.originX >> 16) - fromX;
        final int offsetY = (super.originY >> 16) - fromY;
        // Dot product of the segment vector with the offset from its start; dividing by the
        // segment length gives the distance travelled along the segment.
        final int dot = segmentX * offsetX + segmentY * offsetY;
        int along;
        if (length == 0)
        {
            along = 0;
        }
        else
        {
            along = dot / length;
        }
        // A point counts as reached 10 units before its end, except on the last segment, which
        // uses a margin of 4 and slows the racer by 7/8 each tick instead of advancing.
        if (along >= length - 10 && this.pathIndex < this.pathLength - 1)
        {
            ++this.pathIndex;
            return;
        }
        if (along >= length - 4 && this.pathIndex == this.pathLength - 1)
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
        final int speed = Math.min(curveSpeed, this.targetDist + this.baseTurn);
        super.dirX = GameState.dxTable[super.fixedAngle >> 16] * speed;
        super.dirY = GameState.dyTable[super.fixedAngle >> 16] * speed;
        if (this.boostTicks > 0)
        {
            --this.boostTicks;
        }
        if (this.boostTicks > 0)
        {
            super.dirX >>= 1;
            super.dirY >>= 1;
        }
        this.targetDist = speed;
        // Moving less than 5 tiles on each axis from the last saved position, with the same angle,
        // counts as one stuck tick; the saved position is only updated when the racer has moved,
        // so slow drift still adds up. isStuck reports true after more than 20 such ticks.
        if (Math.abs((super.originX >> 16) - (this.lastPosX >> 16)) < 5 && Math.abs((super.originY >> 16) - (this.lastPosY >> 16)) < 5 && super.angleIndex == this.lastAngle)
        {
            ++this.stuckCount;
            return;
        }
        this.lastPosX = super.originX;
        this.lastPosY = super.originY;
        this.lastAngle = super.angleIndex;
        this.stuckCount = 0;
    }
}
