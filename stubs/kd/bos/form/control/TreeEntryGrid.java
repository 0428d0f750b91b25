/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid(String key) {
        super(key);
    }

    public void setCollapse(boolean collapse) {
    }
}
