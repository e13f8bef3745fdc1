package unnamed;

/** Runs once per listed row. */
public interface RowAction {
    void onRow();
}
