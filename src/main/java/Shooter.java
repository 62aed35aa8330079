/**
 * Contract between a shooter and the vehicles it holds.
 */
public interface Shooter {
	public int distanceTo(Vehicle vehicle);

	public boolean fire(Vehicle vehicle);

	public boolean isInView();

	public void release(Vehicle vehicle);

}
