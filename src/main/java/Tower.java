/**
 * Holds up to three vehicles in queue order. spacing is the progress each new vehicle needs.
 */
public class Tower implements Shooter {
	
	/**
	 * Lane held, as an index into the TileLoader arrays; -1 once the last vehicle leaves, which
	 * acquire rejects.
	 */
	public int laneIndex;
	public int spacing = 0;
	public Vehicle[] cars = new Vehicle[3];
	public int count = 0;

	@Override
	public int progressLimit(Vehicle vehicle) {
		// The front vehicle may run to the lane's end, and each follower stops spacing short of
		// the one ahead; a vehicle not held here also gets 256.
		if (vehicle == cars[0])
			return 256;
		for (int i = 1; i < 3; i++)
			if (vehicle == cars[i])
				return cars[i - 1].progress - spacing;
		return 256;
	}

	@Override
	public boolean handOver(Vehicle vehicle) {
		int junction = TileLoader.endJunction[laneIndex];
		// The car is removed only if the junction accepts it.
		if (!BotManager.findJunction(junction).tryAssign(junction, laneIndex,
				vehicle))
			return false;
		removeCar(vehicle);
		return true;
	}

	@Override
	public void release(Vehicle vehicle) {
		removeCar(vehicle);
	}
	
	private void removeCar(Vehicle vehicle) {
        int i;
        // Finds the vehicle's slot, shifts the later ones forward and clears the last slot,
        // keeping the queue packed from index 0.
        for (i = 0; i < 3 && this.cars[i] != vehicle; ++i) {}
        for (int j = i; j < 2; ++j) {
            this.cars[j] = this.cars[j + 1];
        }
        this.cars[2] = null;
        --this.count;
        if (this.count == 0) {
            this.laneIndex = -1;
        }
        else if (this.cars[0].progress >= 250 - 2 * this.spacing) {
            this.cars[0].progressStep = this.cars[0].progressStep / 2 + 1;
        }
	}
	
	public boolean acquire(final int lane, final Vehicle vehicle) {
        if (lane == -1 || !this.hasRoom()) {
            return false;
        }
        // The vehicle takes the lane's start and end before init, which receives this tower.
        this.laneIndex = lane;
        vehicle.startX = TileLoader.startX[lane];
        vehicle.startY = TileLoader.startY[lane];
        vehicle.targetX = TileLoader.endX[lane];
        vehicle.targetY = TileLoader.endY[lane];
        vehicle.init(this);
        // Only the first vehicle on an empty tower sets spacing, so spacing stays fixed while any
        // vehicle remains.
        if (this.count == 0) {
            final int abs = Math.abs(vehicle.startX - vehicle.targetX);
            final int abs2 = Math.abs(vehicle.startY - vehicle.targetY);
            if (abs == 0 || abs2 == 0) {
                // On a straight path spacing is inversely tied to the path length. For example, a
                // length of 60 gives 102.
                this.spacing = 6120 / Math.max(1, abs + abs2);
            }
            else {
                // On a diagonal only the x extent counts: an x extent of 48 gives 181.
                this.spacing = 8688 / Math.abs(abs);
            }
        }
        this.cars[this.count] = vehicle;
        ++this.count;
        return true;
    }

    public boolean hasRoom() {
        // Full at three vehicles. Otherwise the last one must have reached spacing before another
        // joins.
        return this.count != 3 && (this.count <= 0 || this.cars[this.count - 1].progress >= this.spacing);
    }
	
	@Override
	public boolean isInView() {
        // Overlap of the lane's bounding box with the camera rectangle, using strict comparisons,
        // so a lane that only touches an edge counts as out of view.
        final int min = Math.min(TileLoader.endX[this.laneIndex], TileLoader.startX[this.laneIndex]);
        final int max = Math.max(TileLoader.endX[this.laneIndex], TileLoader.startX[this.laneIndex]);
        final int min2 = Math.min(TileLoader.endY[this.laneIndex], TileLoader.startY[this.laneIndex]);
        final int max2 = Math.max(TileLoader.endY[this.laneIndex], TileLoader.startY[this.laneIndex]);
        return min < MapRenderer.cameraX + MapRenderer.viewWidth && max > MapRenderer.cameraX && min2 < MapRenderer.cameraY + MapRenderer.viewHeight && max2 > MapRenderer.cameraY;
    }

}
