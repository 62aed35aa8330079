/**
 * A vehicle moves on a straight segment from start to target, with progress from 0 to
 * 255.
 */
public class Vehicle extends Camera {
    /**
     * Segment endpoints are in whole units, while fineX and fineY carry 8 fractional bits: init
     * sets them to start << 8.
     */
    public int startX = 0;
    public int startY = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int fineX = 0;
    public int fineY = 0;
    public int targetAngle = 0;
    /**
     * update moves the vehicle along its segment only while this is 0.
     */
    public byte laneState = 0;
    public int progress;
    public int progressStep;
    public Shooter lane;
    public int spinRate;
    public int spinAngle;
    public Missile blockingRacer;
    public Vehicle blockingCar;

    public Vehicle() {
        // Builds the half-axes of a 10 by 16 box for this vehicle.
        super(10, 16);
    }

    public boolean update(int playerX, int playerY, int playerAngle, int viewWidth, int viewHeight) {
        if (blockingRacer != null) {
            // While the racer stays within 2048 fine units (8 whole units) on each axis of a point
            // ahead of this vehicle along its heading, update returns false and does not move.
            // Once the racer leaves that box, the reference is cleared.
            if (Math.abs((blockingRacer.originX >> 8) - (fineX + 2 * (cosTableX[angleIndex] >> 8))) <= 2048 && Math.abs((blockingRacer.originY >> 8) - (fineY + 2 * (sinTableY[angleIndex] >> 8) - 1024)) <= 2048) {
                return false;
            }

            blockingRacer = null;
        }

        if (blockingCar != null) {
            if (Math.abs(blockingCar.fineX - (fineX + 2 * (cosTableX[angleIndex] >> 8))) <= 2048 && Math.abs(blockingCar.fineY - (fineY + 2 * (sinTableY[angleIndex] >> 8) - 1024)) <= 2048) {
                return false;
            }

            blockingCar = null;
        }

        if (!lane.isInView()) {
            int offX = (fineX >> 8) - MapRenderer.cameraX;
            int offY = (fineY >> 8) - MapRenderer.cameraY;
            if (offX < 0 || offX > viewWidth || offY < 0 || offY > viewHeight) {
                // Example of the heading test: a sector of 14 and a playerAngle of 3 give 11,
                // folded to 16 - 11 = 5, which is more than 4 of the 16 steps. Progress then jumps
                // straight to the lane's limit.
                int offset = GameState.angleSector(fineX - (playerX >> 8), (playerY >> 8) - fineY) - playerAngle;
                if (offset < 0) {
                    offset += 16;
                }

                if (offset > 8) {
                    offset = 16 - offset;
                }

                if (offset > 4) {
                    this.progress = Math.min(256, lane.progressLimit(this));
                }
            }
        }

        // The vehicle turns one step per update, the short way round. Example: from angle 1 to
        // target 14 the difference is 13, so angle becomes 17, then steps down to 0; next update
        // it goes 16, then 15; next update 14.
        if (angleIndex != this.targetAngle) {
            if (Math.abs(angleIndex - this.targetAngle) > 8) {
                if (angleIndex < 8) {
                    angleIndex += 16;
                } else {
                    this.targetAngle += 16;
                }
            }

            if (angleIndex > this.targetAngle) {
                angleIndex = angleIndex - 1 & 15;
            } else {
                angleIndex = angleIndex + 1 & 15;
            }

            // The target is masked back into 0..15 after 16 may have been added to it.
            this.targetAngle &= 15;
        }

        if (this.laneState == 0) {
            int i = this.progressStep;
            // The step eases in and out near both ends. With a step of 10, progress 0 advances by
            // (0 + 10) / 5 + 1 = 3, progress 100 by the full 10, and progress 250 by (6 + 10) / 5
            // + 1 = 4.
            if (this.progress < this.progressStep * 4) {
                i = (this.progress + this.progressStep) / 5 + 1;
            } else if (this.progress > 256 - this.progressStep * 4) {
                i = (256 - this.progress + this.progressStep) / 5 + 1;
            }

            // Progress never passes lane.progressLimit, which keeps it behind whatever is ahead.
            this.progress = Math.min(this.progress + i, lane.progressLimit(this));
            // Reaching the end hands the vehicle to lane.handOver; if that accepts it, update
            // returns false.
            if (this.progress > 255) {
                if (lane.handOver(this)) {
                    return false;
                }

                // If the hand-over is refused, the vehicle waits at the end of its segment.
                this.progress = 255;
            }

            // Position is start plus progress times the delta, with 8 fractional bits; progress 128
            // gives the midpoint.
            this.fineX = (this.targetX - this.startX) * this.progress + (this.startX << 8);
            this.fineY = (this.targetY - this.startY) * this.progress + (this.startY << 8);
        }

        return true;
    }

    public void init(Shooter lane) {
        this.lane = lane;
        this.laneState = 0;
        int dx = this.targetX - this.startX;
        int dy = this.targetY - this.startY;
        if (dx == 0 && dy == 0) {
            // A zero-length segment is placed at its end at once, and its facing is left
            // unchanged.
            this.progressStep = 250;
            this.progress = 255;
        } else {
            this.progress = 0;
            // The noise term is used only for axis-aligned and near-diagonal segments. Example
            // with zero noise: dx = dy = 4 gives 131072 / 1448 = 90, and dx = 8, dy = 0 gives
            // (131072 / 8) >> 8 = 64.
            int decay = 131072 + GameState.nextNoise() * 128;
            if (dx != 0 && dy != 0) {
                if (Math.abs(Math.abs(dx) - Math.abs(dy)) <= 2) {
                    this.progressStep = decay / (Math.abs(dx) * 362);
                } else {
                    // Example: dx = 3 and dy = 8 give (131072 / 11) >> 8 = 46.
                    this.progressStep = (131072 / (Math.abs(dx) + Math.abs(dy))) >> 8;
                }
            } else {
                this.progressStep = (decay / Math.abs(dx + dy)) >> 8;
            }

            this.setFacing(dx, dy);
        }

        // The fine position is reset to the start in both branches.
        this.fineX = this.startX << 8;
        this.fineY = this.startY << 8;
    }

    private void setFacing(int dx, int dy) {
        // Axis-aligned moves have fixed headings: +x is 0, -y is 4, -x is 8 and +y is 12. Any
        // other direction uses (16 - sector) % 16.
        if (dx == 0) {
            this.targetAngle = dy > 0 ? 12 : 4;
        } else if (dy == 0) {
            this.targetAngle = dx > 0 ? 0 : 8;
        } else {
            this.targetAngle = (16 - GameState.angleSector(dx, dy)) % 16;
        }

    }
}
