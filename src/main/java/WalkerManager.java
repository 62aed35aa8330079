import java.io.DataInputStream;

public class WalkerManager {
	/**
	 * A fixed pool of 15 walkers. parity alternates 0, 1 from the index.
	 */
	public static Walker[] walkers = new Walker[15];
	public static byte count;

	static {
		for (byte i = 0; i < walkers.length; i++) {
			walkers[i] = new Walker();
			walkers[i].parity = (byte) (i % 2);
		}
		count = 0;
	}

	// 초기 위치벡터를 구한다.
	public static void loadStarts(DataInputStream dis, TileMap map)
			throws Exception {
		short count = dis.readShort();
		for (int i = 0; i < count; i++) {
			// The coordinates are signed bytes times 16, so values of 128 or more come out
			// negative.
			int x = dis.readByte() << 4;
			int y = dis.readByte() << 4;
			int posX = x / GameState.cellSize;
			int posY = y / GameState.cellSize;
			GridCell node = map.cells[posX + posY * GameState.gridSize];
			node.walkerX[node.walkerCount] = x;
			node.walkerY[node.walkerCount] = y;
			node.walkerCount++;
		}
	}

	public static void resetWalkers() {
		for (byte i = 0; i < walkers.length; i++) {
			// A far-off sentinel so every walker counts as out of range and respawns on the first
			// update.
			walkers[i].drawX = -2147483647;
			walkers[i].drawY = -2147483647;
			walkers[i].lastX = -2147483647;
			walkers[i].lastY = -2147483647;
		}
		count = 15;
	}

	public static void updateWalkers(TileMap map, int elapsed,
			int playerX, int playerY) {
		int maxX = GameState.viewX + (GameState.cellSize << 1);
		int maxY = GameState.viewY + (GameState.cellSize << 1);
		for (byte i = 0; i < count; i++) {
			boolean located = false;
			for (int j = 0; !located && j < GameState.opponents.length; j++) {
				PathFollower opponent = GameState.opponents[j];
				int dx = Math.abs((opponent.originX >> 16) - walkers[i].lastX);
				int dy = Math.abs((opponent.originY >> 16) - walkers[i].lastY);
				located = (dx < 16) && (dy < 16);
			}
			int tdx = Math.abs(playerX - walkers[i].lastX);
			int tdy = Math.abs(playerY - walkers[i].lastY);
			// A walker starts sliding when it is within 16 pixels of an opponent or of the player, and
			// goes back to state 0 otherwise.
			boolean locate = (located || (tdx < 16 && tdy < 16));
			if (locate)
				walkers[i].flee(map);
			else
				walkers[i].state = 0;
			// Walkers more than one cell from the player are moved to a random start in pools B or
			// C. Empty cells are skipped for this frame, including the update.
			if (tdx > GameState.cellSize || tdy > GameState.cellSize) {
				GridCell node;
				if ((GameState.nextNoise() & 0x1) != 0)
					node = GameState.spawnPoolB[GameState.nextNoise() % 3];
				else
					node = GameState.spawnPoolC[GameState.nextNoise()
							% GameState.spawnCount];
				if (node.walkerCount == 0)
					continue;
				byte index = (byte) ((GameState.nextNoise() & 255) % node.walkerCount);
				try {
					walkers[i].spawnAt(map, node.walkerX[index], node.walkerY[index]);
				} catch (Exception ex) {
				}
				walkers[i].state = 0;
				walkers[i].slideStep = 0;
			}
			walkers[i].update(map, elapsed);
		}
	}
}
