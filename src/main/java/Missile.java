/**
 * A Camera with flight and ammo fields.
 */
public class Missile extends Camera {
	public int speed;
	public int delay;
	public int ttl;
	public boolean alive;
	public int hitCount;
	public int ammo;
	public boolean active;
	public int kind;
	public int index;
	protected int fixedY;

	public Missile(int angle, int wallDistance) {
		super(angle, wallDistance);
	}

	public void place(int x, int y, int z) {
		originX = x;
		originY = y;
		angleIndex = z;
		// z is also kept as 16.16 fixed point.
		fixedY = (z << 16);
		dirX = 0;
		dirY = 0;
	}

	public void setDirection(int dirX, int dirY) {
		this.dirX = dirX;
		this.dirY = dirY;
	}

	/**
	 * Never blocked.
	 */
	public boolean canPass() {
		return true;
	}
}
