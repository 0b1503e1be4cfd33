package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import org.joml.Matrix4f;

/**
 * A target of width x height pixels cut into square cells of cellSize pixels, counted from the bottom-left
 * (GL window rows), the last column and row cut off by the target's edge. projection is the camera's projection
 * over the whole target.
 */
public record ProjectedGrid(Matrix4f projection, int width, int height, int cellSize) {
    public record Cell(int column, int row) {
    }

    public int columns() { return (width + cellSize - 1) / cellSize; }

    public int rows() { return (height + cellSize - 1) / cellSize; }

    /** A new projection whose -1..1 square is the whole cell (partly past the target's edge for the last ones). */
    public Matrix4f tileProjection(Cell cell) {
        float scaleX = width / (float) cellSize;
        float scaleY = height / (float) cellSize;
        // The cell's centre, in the target's -1..1 range, moves to 0 and its width of 2 cellSize / width to 2.
        float centreX = -1F + (2F * cell.column() + 1F) * cellSize / width;
        float centreY = -1F + (2F * cell.row() + 1F) * cellSize / height;
        return new Matrix4f().scaling(scaleX, scaleY, 1F).translate(-centreX, -centreY, 0F).mul(projection);
    }

    /** The cell's pixels inside the target: x, y, width, height. */
    public int[] pixels(Cell cell) {
        int x = cell.column() * cellSize;
        int y = cell.row() * cellSize;
        return new int[] {x, y, Math.min(cellSize, width - x), Math.min(cellSize, height - y)};
    }
}
