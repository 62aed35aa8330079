/**
 * A cell holds the index ranges of its sprites (start, count) and its segments (firstIndex, size).
 */
public class GridCell {
    public int start, count;
    public int gridX, gridY, lastIndex, baseIndex;
    public int[] xs, ys;
    public int depth, firstIndex, size;

    public GridCell() {
        xs = new int[10];
        ys = new int[10];
    }
}
