/**
 * A Camera with a racer's checkpoint, car and hit fields.
 */
public class Missile extends Camera {
	public int checkpointCount;
	public int pathStep;
	public int lastSegment;
	public boolean lastSide;
	public int racerIndex;
	public int carType;
	public boolean hitEffect;
	public int hitX;
	public int hitY;
	protected int fixedAngle;

	public Missile(int angle, int wallDistance) {
		super(angle, wallDistance);
	}

	public void place(int x, int y, int angle) {
		originX = x;
		originY = y;
		angleIndex = angle;
		// z is also kept as 16.16 fixed point.
		fixedAngle = (angle << 16);
		dirX = 0;
		dirY = 0;
	}

	public void setDirection(int dirX, int dirY) {
		this.dirX = dirX;
		this.dirY = dirY;
	}

	/**
	 * A Missile is always a racer.
	 */
	public boolean isRacer() {
		return true;
	}
}
