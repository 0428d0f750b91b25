/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    Control getControl(String key);

    Map<String, String> getPageCache();

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void download(String url);
}
