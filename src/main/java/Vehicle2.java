/**
 * Car physics kept in fixed point: speeds and positions carry 16 fractional bits, and the heading
 * fixedAngle spans 0..0x100000, which is 16 steps of 0x10000 each.
 */
public class Vehicle2 extends Missile {
    /**
     * Added to `speed` per update while it rises toward `targetSpeed`, and also how far
     * accelerating raises `targetSpeed` each update.
     */
    private int acceleration;
    private int turnRate;
    private int traction;
    private int maxSpeed;
    private int steerDirection;
    private boolean accelerating;
    private boolean braking;
    private boolean handbrake;
    private int deceleration;
    /**
     * Speed along the heading. It is recomputed from `dirX` and `dirY` at the start of every
     * update, so changing those two fields is what stops or pushes the car.
     */
    private int speed;
    private int targetSpeed;
    /**
     * Sideways speed in the car's frame, damped on every update.
     */
    private int lateralSpeed;
    /**
     * Counts consecutive steering updates; it resets to 0 on any update without steering.
     */
    private int steerFrames;
    /**
     * One-unit push set by `checkCollision` toward the open side of a blocked tile.
     */
    private int bumpX;
    private int bumpY;
    public boolean drifting;
    private boolean sliding;
    /**
     * Indexed by `fixedAngle >> 14`, so each table needs 64 entries, four per heading step.
     */
    public static int[] cosTable;
    public static int[] sinTable;

    /**
     * Until `configure` runs, `maxSpeed` is 0, so `targetSpeed` is clamped to 0 and the car cannot
     * gain speed.
     */
    public Vehicle2(int width, int height) {
        super(width, height);
        drifting = false;
        sliding = false;
        angleIndex = 0;
        dirX = 0;
        dirY = 0;
        // 655360 is 10.0 with 16 fractional bits. It is both the speed lost per update when
        // slowing down and the handbrake's bleed rate.
        deceleration = 655360;
        accelerating = false;
        braking = false;
        steerDirection = 0;
        targetSpeed = 0;
    }

    /**
     * Zeroing `dirX` and `dirY` is enough to stop the car, since `update` derives `speed` from
     * them.
     */
    public void reset() {
        pathStep = 0;
        checkpointCount = 0;
        dirX = 0;
        dirY = 0;
        targetSpeed = 0;
        drifting = false;
    }

    public boolean isDrifting() {
        return drifting;
    }

    public void configure(int maxSpeed, int acceleration, int turnRate, int traction) {
        this.maxSpeed = maxSpeed;
        this.acceleration = acceleration;
        this.turnRate = turnRate;
        this.traction = traction;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public int getSpeed() {
        return speed;
    }

    public void update(TileMap tileMap, int delta) {
        toLocalVelocity();
        // Lateral speed keeps (128 + `turnRate` / 2) / 256 of itself; a `turnRate` of 128 keeps
        // three quarters.
        lateralSpeed = (lateralSpeed >> 8) * (128 + (turnRate >> 1));
        if (steerDirection != 0) {
            steerFrames++;
            int absSpeed = Math.abs(speed);
            // The car turns around a pivot point offset along its heading
            int pivot = handbrake ? scaledHeight * 6 / 8 >> 16 : -scaledHeight >> 17;
            int pivotX = originX + (pivot * cosTable[fixedAngle >> 14] << 8);
            int pivotY = originY - (pivot * sinTable[fixedAngle >> 14] << 8);
            int turnSpeed;
            // Turn speed depends on the speed band. Above half of `maxSpeed`, or above a quarter
            // while already sliding, the higher rates apply, and the handbrake picks the largest
            // one and starts sliding. Below a tenth, turn speed scales with speed.
            if (absSpeed > maxSpeed / 2 || sliding && absSpeed > maxSpeed / 4) {
                if (handbrake) {
                    sliding = true;
                    turnSpeed = 0xb0000;
                } else if (steerFrames <= 3) {
                    turnSpeed = 0x3aaaa;
                } else {
                    turnSpeed = 0x58000;
                }
            } else if (absSpeed < maxSpeed / 10) {
                sliding = false;
                // For example, `maxSpeed` 1000000 and speed 50000 give 50000 * 5 / 100000 = 2, so
                // `turnSpeed` is 0x20000.
                turnSpeed = Math.abs(speed) * 5 / (maxSpeed / 10) << 16;
            } else {
                sliding = false;
                turnSpeed = 0x3aaaa;
            }
            int oldAngle = fixedAngle;
            int oldX = originX;
            int oldY = originY;
            int newAngle;
            // The first steering update turns exactly half a heading step (0x8000); later updates
            // turn by `delta * turnSpeed >> 10`.
            if (steerFrames == 1) {
                newAngle = fixedAngle + (steerDirection << 15);
            } else {
                newAngle = fixedAngle + steerDirection * (delta * turnSpeed >> 10);
            }
            // A single wrap keeps the angle in 0..0xFFFFF, which holds as long as one step is less
            // than a full turn.
            if (newAngle >= 0x100000) {
                newAngle -= 0x100000;
            } else if (newAngle < 0) {
                newAngle += 0x100000;
            }
            // Rounds to the nearest of the 16 heading steps: 0xF9000 plus 0x8000 gives 0x101000,
            // which is frame 0.
            int frame = newAngle + 0x8000 >> 16 & 0xf;
            fixedAngle = newAngle;
            // Putting the origin back at the pivot minus the offset at the new angle rotates the
            // car around the pivot rather than around its origin.
            originX = pivotX - (pivot * cosTable[fixedAngle >> 14] << 8);
            originY = pivotY + (pivot * sinTable[fixedAngle >> 14] << 8);
            // On a wall hit, position is restored with a one-unit push away from the blocked side;
            // in races with traffic, being close to a bot restores the position.
            if (checkCollision(tileMap, frame)) {
                originX = oldX + bumpX;
                originY = oldY + bumpY;
                fixedAngle = oldAngle;
            } else if (RaceGame.trafficOn && nearTrafficCar()) {
                originX = oldX;
                originY = oldY;
                angleIndex = oldAngle;
            }
        } else {
            steerFrames = 0;
            sliding = false;
            // Not steering snaps fixedAngle to the centre of the current 16-step heading.
            fixedAngle = (angleIndex << 16) + 0x8000;
        }
        // `angleIndex` is the whole-step heading, 0 to 15, which indexes the 16-entry direction
        // tables.
        angleIndex = fixedAngle >> 16;
        if (accelerating) {
            // Below -10000 the car is reversing, so scaledHeight first cuts that speed toward zero
            // instead of adding to it.
            if (targetSpeed >= -10000) {
                targetSpeed = Math.max(speed + acceleration, targetSpeed);
            } else {
                targetSpeed = Math.min(speed + deceleration, 0);
            }
        } else if (braking) {
            // Braking while moving forward slows the car to 0 first; from 0 or below it builds
            // reverse speed at half the acceleration.
            if (targetSpeed > 0) {
                targetSpeed = Math.max(speed - deceleration, 0);
            } else {
                targetSpeed = Math.min(speed - acceleration / 2, targetSpeed);
            }
        }
        if (targetSpeed > maxSpeed) {
            targetSpeed = maxSpeed;
        } else if (targetSpeed < -maxSpeed >> 1) {
            targetSpeed = -maxSpeed >> 1;
        } else if (Math.abs(targetSpeed) < 10000) {
            targetSpeed = 0;
        }
        // The handbrake bleeds speed toward 0 by `deceleration` each update and ignores
        // `targetSpeed`.
        if (handbrake) {
            if (speed > 0) {
                speed = Math.max(0, speed - deceleration);
            } else {
                speed = Math.min(0, speed + deceleration);
            }
        } else if (speed < targetSpeed) {
            speed = Math.min(speed + acceleration, targetSpeed);
        } else {
            speed = Math.max(speed - deceleration, targetSpeed);
        }
        if (Math.abs(lateralSpeed) < 10000) {
            lateralSpeed = 0;
        }
        int oldVelX = dirX;
        int oldVelY = dirY;
        toWorldVelocity();
        int grip;
        // Grip is the share, out of 256, of the newly computed velocity that is kept while
        // steering. With `traction` 128 it is 170 at normal speed, 192 below a quarter of
        // `maxSpeed` and 128 with the handbrake; lower grip keeps more of the old direction.
        if (handbrake) {
            grip = traction;
        } else if (Math.abs(speed) < maxSpeed / 4) {
            grip = 256 + traction >> 1;
        } else {
            grip = (256 + traction * 2) / 3;
        }
        if (steerDirection != 0) {
            // Blends the old world velocity with the new one; without steering the new velocity is
            // taken whole.
            dirX = (255 - grip) * (oldVelX >> 8) + grip * (dirX >> 8);
            dirY = (255 - grip) * (oldVelY >> 8) + grip * (dirY >> 8);
            steerDirection = 0;
        }
        // Drifting needs the handbrake plus a combined speed of more than 1600000 across both
        // axes.
        drifting = handbrake && Math.abs(dirX) + Math.abs(dirY) > 1600000;
        // All inputs are cleared here, so the control methods must be called again before every
        // update.
        accelerating = false;
        braking = false;
        handbrake = false;
        steerDirection = 0;
    }

    public void accelerate() {
        accelerating = true;
        braking = false;
    }

    public void brake() {
        accelerating = false;
        braking = true;
    }

    public void applyHandbrake() {
        handbrake = true;
    }

    public void steerLeft() {
        steerDirection = 1;
    }

    public void steerRight() {
        steerDirection = -1;
    }

    /**
     * `toWorldVelocity` and `toLocalVelocity` use transposed forms of the same table pair, so each
     * undoes the other when the tables form a unit rotation.
     */
    private void toWorldVelocity() {
        // Turn speed and lateralSpeed into world axes using the 16-entry direction tables.
        dirX = (speed >> 8) * GameState.dxTable[fixedAngle >> 16] + (lateralSpeed >> 8) * GameState.dyTable[fixedAngle >> 16];
        dirY = -(speed >> 8) * GameState.dyTable[fixedAngle >> 16] + (lateralSpeed >> 8) * GameState.dxTable[fixedAngle >> 16];
    }

    private void toLocalVelocity() {
        speed = (dirX >> 8) * GameState.dxTable[fixedAngle >> 16] - (dirY >> 8) * GameState.dyTable[fixedAngle >> 16];
        lateralSpeed = (dirX >> 8) * GameState.dyTable[fixedAngle >> 16] + (dirY >> 8) * GameState.dxTable[fixedAngle >> 16];
    }

    /**
     * Probes one corner, then the opposite corner only if the first is clear. Steering left tests
     * one diagonal pair of corners, and any other input tests the other pair.
     */
    private final boolean checkCollision(TileMap tileMap, int angle) {
        int direction;
        if (steerDirection == 1) {
            direction = tileMap.getTileDirection(originX + cosTableX[angle] - cosTableScaledX[angle], originY + sinTableY[angle] - sinTableScaledY[angle]);
            if (direction == 0) {
                direction = tileMap.getTileDirection(originX - cosTableX[angle] + cosTableScaledX[angle], originY - sinTableY[angle] + sinTableScaledY[angle]);
            }
        } else {
            direction = tileMap.getTileDirection(originX + cosTableX[angle] + cosTableScaledX[angle], originY + sinTableY[angle] + sinTableScaledY[angle]);
            if (direction == 0) {
                direction = tileMap.getTileDirection(originX - cosTableX[angle] - cosTableScaledX[angle], originY - sinTableY[angle] - sinTableScaledY[angle]);
            }
        }
        if (direction != 0) {
            // Push back away from the blocked side
            bumpX = 0;
            bumpY = 0;
            // Tile direction 1 pushes toward negative Y, 2 toward positive X, 4 toward positive Y
            // and 8 toward negative X, while 16, 32, 64 and 128 push diagonally. Any other nonzero
            // code still reports a hit, but with no push.
            switch (direction) {
                default:
                    break;
                case 1:
                    bumpX = 0;
                    bumpY = -65536;
                    break;
                case 2:
                    bumpX = 65536;
                    bumpY = 0;
                    break;
                case 4:
                    bumpX = 0;
                    bumpY = 65536;
                    break;
                case 8:
                    bumpX = -65536;
                    bumpY = 0;
                    break;
                case 128:
                    bumpX = 65536;
                    bumpY = -65536;
                    break;
                case 32:
                    bumpX = -65536;
                    bumpY = 65536;
                    break;
                case 64:
                    bumpX = -65536;
                    bumpY = -65536;
                    break;
                case 16:
                    bumpX = 65536;
                    bumpY = 65536;
                    break;
            }
        } else {
            bumpX = 0;
            bumpY = 0;
        }
        return direction != 0;
    }

    private boolean nearTrafficCar() {
        for (int i = 0; i < BotManager.count; i++) {
            Vehicle bot = BotManager.bots[i];
            // `fineX` and `fineY` carry 8 fractional bits, so the shifts compare whole units. The
            // check is true as soon as any of the first `count` bots is within 18 units on either
            // axis.
            if (Math.abs(bot.fineX - (originX >> 8)) >> 8 < 18 || Math.abs(bot.fineY - (originY >> 8)) >> 8 < 18) {
                return true;
            }
        }

        return false;
    }

}
