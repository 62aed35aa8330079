/**
 * Models an oriented box for 16 headings: the constructor turns a width and height into 16.16
 * fixed-point sizes and fills four per-heading tables from GameState.dxTable and dyTable, so
 * Midtown.loadStatics must have read those first. For each heading, cosTableX/sinTableY is the
 * half-height axis and the two scaled tables are the half-width axis. updateVectors combines both
 * axes for the current angleIndex into resultX and resultY. isInCone uses the same tables to test
 * whether a point lies inside the box centred on originX and originY. angleIndex must stay in
 * 0..15, since every table has 16 entries.
 */
public class Camera {
    /**
     * Sizes in 16.16 fixed point: 655360 is 10 << 16 and 1048576 is 16 << 16, the same values
     * Vehicle passes to the constructor, which overwrites them anyway.
     */
    public int scaledWidth = 655360;
    public int scaledHeight = 1048576;
    public int imageSlot;
    public int originX;
    public int originY;
    public int angleIndex;
    public int dirX;
    public int dirY;
    public int resultX;
    public int resultY;
    public final int[] cosTableX = new int[16];
    public final int[] sinTableY = new int[16];
    public final int[] cosTableScaledX = new int[16];
    public final int[] sinTableScaledY = new int[16];

    public Camera(int width, int height) {
        scaledWidth = width << 16;
        scaledHeight = height << 16;

        for(int i = 0; i < 16; ++i) {
            // The multiply happens before the shift, so a table entry of 256 yields exactly half
            // the scaled size.
            cosTableX[i] = scaledHeight / 2 * GameState.dxTable[i] >> 8;
            sinTableY[i] = -(scaledHeight / 2 * GameState.dyTable[i] >> 8);
            cosTableScaledX[i] = scaledWidth / 2 * GameState.dyTable[i] >> 8;
            sinTableScaledY[i] = scaledWidth / 2 * GameState.dxTable[i] >> 8;
        }

    }

    public void setDirection(int dirX, int dirY) {
        this.dirX = dirX;
        this.dirY = dirY;
    }

    public void updateVectors() {
        // The quadrant of angleIndex (0-3, 4-7, 8-11, 12-15) chooses the signs with which the two
        // half-axes are added, giving one corner offset of the box for that heading.
        if (angleIndex < 4) {
            resultX = cosTableX[angleIndex] + cosTableScaledX[angleIndex];
            resultY = -sinTableY[angleIndex] + sinTableScaledY[angleIndex];
        } else if (angleIndex < 8) {
            resultX = -cosTableX[angleIndex] + cosTableScaledX[angleIndex];
            resultY = -sinTableY[angleIndex] - sinTableScaledY[angleIndex];
        } else if (angleIndex < 12) {
            resultX = -cosTableX[angleIndex] - cosTableScaledX[angleIndex];
            resultY = sinTableY[angleIndex] - sinTableScaledY[angleIndex];
        } else {
            resultX = cosTableX[angleIndex] - cosTableScaledX[angleIndex];
            resultY = sinTableY[angleIndex] + sinTableScaledY[angleIndex];
        }

    }

    // Projects the point onto both half-axes of the current orientation and checks it stays within their lengths.
    public boolean isInCone(int x, int y) {
        // Eight low bits are dropped from the offsets and axes before multiplying, so the dot
        // products are formed from smaller numbers.
        int dx = x - originX >> 8;
        int dy = y - originY >> 8;
        int along = (cosTableX[angleIndex] >> 8) * dx + (sinTableY[angleIndex] >> 8) * dy;
        // The limit is the squared axis length with 1 added to each component, which widens it
        // slightly so points on the edge still pass after truncation.
        int alongLimit = ((cosTableX[angleIndex] >> 8) + 1) * ((cosTableX[angleIndex] >> 8) + 1) + ((sinTableY[angleIndex] >> 8) + 1) * ((sinTableY[angleIndex] >> 8) + 1);
        if (along >= -alongLimit && along <= alongLimit) {
            int across = (cosTableScaledX[angleIndex] >> 8) * dx + (sinTableScaledY[angleIndex] >> 8) * dy;
            int acrossLimit = ((cosTableScaledX[angleIndex] >> 8) + 1) * ((cosTableScaledX[angleIndex] >> 8) + 1) + ((sinTableScaledY[angleIndex] >> 8) + 1) * ((sinTableScaledY[angleIndex] >> 8) + 1);
            return across >= -acrossLimit && across <= acrossLimit;
        } else {
            return false;
        }
    }

    public boolean isRacer() {
        return false;
    }
}
