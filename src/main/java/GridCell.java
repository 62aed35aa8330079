/**
 * A cell holds the index ranges of its objects, junctions, traffic lights and checkpoints, and its
 * walker starts.
 */
public class GridCell {
    public int objectStart, objectCount;
    public int junctionStart, junctionCount, lightStart, lightCount;
    public int[] walkerX, walkerY;
    public int walkerCount, checkpointStart, checkpointCount;

    public GridCell() {
        walkerX = new int[10];
        walkerY = new int[10];
    }
}
