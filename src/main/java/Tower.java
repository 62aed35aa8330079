/**
 * Holds up to three vehicles in queue order. range is the spacing each new vehicle needs.
 */
public class Tower implements Shooter {
	
	public int typeIndex;
	public int range = 0;
	public Vehicle[] targets = new Vehicle[3];
	public int count = 0;

	@Override
	public int distanceTo(Vehicle vehicle) {
		// The front vehicle, or one not held, gets the default value 256.
		if (vehicle == targets[0])
			return 256;
		for (int i = 1; i < 3; i++)
			if (vehicle == targets[i])
				return targets[i - 1].speed - range;
		return 256;
	}

	@Override
	public boolean fire(Vehicle vehicle) {
		int vehicleKind = TileLoader.extra[typeIndex];
		// The target is removed only if the item accepts the vehicle.
		if (!BotManager.findItem(vehicleKind).tryAssign(vehicleKind, typeIndex,
				vehicle))
			return false;
		removeTarget(vehicle);
		return true;
	}

	@Override
	public void release(Vehicle vehicle) {
		removeTarget(vehicle);
	}
	
	private void removeTarget(Vehicle vehicle) {
        int i;
        // If the vehicle is not held, i ends at 3 and nothing shifts, but count still drops.
        for (i = 0; i < 3 && this.targets[i] != vehicle; ++i) {}
        for (int j = i; j < 2; ++j) {
            this.targets[j] = this.targets[j + 1];
        }
        this.targets[2] = null;
        --this.count;
        if (this.count == 0) {
            this.typeIndex = -1;
        }
        else if (this.targets[0].speed >= 250 - 2 * this.range) {
            final Vehicle vehicle2 = this.targets[0];
            vehicle2.turnRate = vehicle2.turnRate / 2 + 1;
        }
	}
	
	public boolean acquire(final int n, final Vehicle vehicle) {
        if (n == -1 || !this.hasRoom()) {
            return false;
        }
        this.typeIndex = n;
        vehicle.startX = TileLoader.xs[n];
        vehicle.startY = TileLoader.ys[n];
        vehicle.targetX = TileLoader.ox[n];
        vehicle.targetY = TileLoader.oy[n];
        vehicle.init(this);
        if (this.count == 0) {
            final int abs = Math.abs(vehicle.startX - vehicle.targetX);
            final int abs2 = Math.abs(vehicle.startY - vehicle.targetY);
            if (abs == 0 || abs2 == 0) {
                // On a straight path range is inversely tied to the path length. For example, a
                // length of 60 gives 102.
                this.range = 6120 / Math.max(1, abs + abs2);
            }
            else {
                this.range = 8688 / Math.abs(abs);
            }
        }
        this.targets[this.count] = vehicle;
        ++this.count;
        return true;
    }

    public boolean hasRoom() {
        // Full at three vehicles. Otherwise the last one must have reached range before another
        // joins.
        return this.count != 3 && (this.count <= 0 || this.targets[this.count - 1].speed >= this.range);
    }
	
	@Override
	public boolean isInView() {
        final int min = Math.min(TileLoader.ox[this.typeIndex], TileLoader.xs[this.typeIndex]);
        final int max = Math.max(TileLoader.ox[this.typeIndex], TileLoader.xs[this.typeIndex]);
        final int min2 = Math.min(TileLoader.oy[this.typeIndex], TileLoader.ys[this.typeIndex]);
        final int max2 = Math.max(TileLoader.oy[this.typeIndex], TileLoader.ys[this.typeIndex]);
        // Tests whether the bounding box of the path overlaps the camera rectangle.
        return min < MapRenderer.cameraX + MapRenderer.viewWidth && max > MapRenderer.cameraX && min2 < MapRenderer.cameraY + MapRenderer.viewHeight && max2 > MapRenderer.cameraY;
    }

}
