/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.form.events;

public class ClosedCallBackEvent {
    private final Object returnData;

    public ClosedCallBackEvent(String actionId, Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }
}
