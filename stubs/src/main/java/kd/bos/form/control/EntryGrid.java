package kd.bos.form.control;

/**
 * Stand-in of the host platform: the grid of an entry, remembering which rows are selected.
 */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Host: selects rows, as a user's click would. */
    public void selectRows(int... rows) {
        selectRows = rows;
    }
}
