/**
 * Contract between a lane or junction and the vehicles it holds.
 */
public interface Shooter {
	public int progressLimit(Vehicle vehicle);

	public boolean handOver(Vehicle vehicle);

	public boolean isInView();

	public void release(Vehicle vehicle);

}
