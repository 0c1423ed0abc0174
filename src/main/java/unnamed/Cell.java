package unnamed;

public final class Cell {
    public int row;
    public int column;

    public Cell() {
        row = 0;
        column = 0;
    }

    public Cell(int newRow, int newColumn) {
        row = newRow;
        column = newColumn;
    }
}
