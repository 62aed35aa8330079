/**
 * A vehicle moves on a straight segment from start to target, with speed as progress from 0 to
 * 255.
 */
public class Vehicle extends Camera {
    public int startX = 0;
    public int startY = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int posX2 = 0;
    public int posY = 0;
    public int facing = 0;
    public byte moving = 0;
    public int speed;
    public int turnRate;
    public Shooter level;
    public int stepCounter;
    public int frameIndex;
    public Missile blockingTarget;
    public Vehicle followTarget;

    public Vehicle() {
        // Vehicles use a footprint 10 wide and 16 long.
        super(10, 16);
    }

    public boolean update(int clipL, int clipT, int clipR, int clipB, int radius) {
        if (blockingTarget != null) {
            // Stays stopped while the blocker lies within 2048 of a point two half-lengths ahead
            // of the nose.
            if (Math.abs((blockingTarget.originX >> 8) - (posX2 + 2 * (cosTableX[angleIndex] >> 8))) <= 2048 && Math.abs((blockingTarget.originY >> 8) - (posY + 2 * (sinTableY[angleIndex] >> 8) - 1024)) <= 2048) {
                return false;
            }

            blockingTarget = null;
        }

        if (followTarget != null) {
            if (Math.abs(followTarget.posX2 - (posX2 + 2 * (cosTableX[angleIndex] >> 8))) <= 2048 && Math.abs(followTarget.posY - (posY + 2 * (sinTableY[angleIndex] >> 8) - 1024)) <= 2048) {
                return false;
            }

            followTarget = null;
        }

        if (!level.isInView()) {
            int offX = (posX2 >> 8) - MapRenderer.cameraX;
            int offY = (posY >> 8) - MapRenderer.cameraY;
            // Only when the vehicle is off the visible area does it yield to the view direction.
            if (offX < 0 || offX > clipB || offY < 0 || offY > radius) {
                // The sector difference is folded into 0..8 so 4 or more means roughly side-on or
                // behind.
                int offset = GameState.angleSector(posX2 - (clipL >> 8), (clipT >> 8) - posY) - clipR;
                if (offset < 0) {
                    offset += 16;
                }

                if (offset > 8) {
                    offset = 16 - offset;
                }

                if (offset > 4) {
                    this.speed = Math.min(256, level.distanceTo(this));
                }
            }
        }

        if (angleIndex != this.facing) {
            // Adds 16 to one side when the gap exceeds half a turn, so it turns the short way
            // round.
            if (Math.abs(angleIndex - this.facing) > 8) {
                if (angleIndex < 8) {
                    angleIndex += 16;
                } else {
                    this.facing += 16;
                }
            }

            if (angleIndex > this.facing) {
                // Turns one sector per update, wrapped into 0..15.
                angleIndex = (byte) (angleIndex - 1 & 15);
            } else {
                angleIndex = (byte) (angleIndex + 1 & 15);
            }

            this.facing &= 15;
        }

        if (this.moving == 0) {
            int i = this.turnRate;
            // Acceleration ramps up near the start and eases near the end of the segment, each
            // step at least 1.
            if (this.speed < this.turnRate * 4) {
                i = (this.speed + this.turnRate) / 5 + 1;
            } else if (this.speed > 256 - this.turnRate * 4) {
                i = (256 - this.speed + this.turnRate) / 5 + 1;
            }

            // Progress never passes level.distanceTo, which keeps it behind whatever is ahead.
            this.speed = Math.min(this.speed + i, level.distanceTo(this));
            // Reaching the end hands the vehicle to level.fire; if that accepts it, update returns
            // false.
            if (this.speed > 255) {
                if (level.fire(this)) {
                    return false;
                }

                this.speed = 255;
            }

            // Position is start plus progress times the delta, with 8 fractional bits; speed 128
            // gives the midpoint.
            this.posX2 = (this.targetX - this.startX) * this.speed + (this.startX << 8);
            this.posY = (this.targetY - this.startY) * this.speed + (this.startY << 8);
        }

        return true;
    }

    public void init(Shooter level) {
        this.level = level;
        this.moving = 0;
        int dx = this.targetX - this.startX;
        int dy = this.targetY - this.startY;
        // A zero-length segment is treated as already finished.
        if (dx == 0 && dy == 0) {
            this.turnRate = 250;
            this.speed = 255;
        } else {
            this.speed = 0;
            // Adds noise to the base rate so vehicles on equal segments differ slightly.
            int decay = 131072 + GameState.nextNoise() * 128;
            if (dx != 0 && dy != 0) {
                if (Math.abs(Math.abs(dx) - Math.abs(dy)) <= 2) {
                    // Near-diagonal segments divide by 362, about 256 times the square root of
                    // two, to cover the longer diagonal.
                    this.turnRate = decay / (Math.abs(dx) * 362);
                } else {
                    this.turnRate = (131072 / (Math.abs(dx) + Math.abs(dy))) >> 8;
                }
            } else {
                this.turnRate = (decay / Math.abs(dx + dy)) >> 8;
            }

            this.setFacing(dx, dy);
        }

        this.posX2 = this.startX << 8;
        this.posY = this.startY << 8;
    }

    private void setFacing(int dx, int dy) {
        if (dx == 0) {
            // Straight segments map directly to sectors 0, 4, 8 and 12 without the angle lookup.
            this.facing = dy > 0 ? 12 : 4;
        } else if (dy == 0) {
            this.facing = dx > 0 ? 0 : 8;
        } else {
            this.facing = (byte) ((16 - GameState.angleSector(dx, dy)) % 16);
        }

    }
}
