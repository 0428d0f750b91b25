/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.form.events;

public class HyperLinkClickEvent {
    private final int rowIndex;

    public HyperLinkClickEvent(String fieldName, int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
