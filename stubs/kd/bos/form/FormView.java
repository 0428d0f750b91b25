/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;

/** A new bill of one form. What the view is told (tips, forms, downloads, enable states) can be read back. */
public class FormView implements IFormView {
    private final MainEntityType type;
    private final IDataModel model;
    private final FormShowParameter showParameter = new FormShowParameter();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> enables = new HashMap<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();

    public FormView(String formId) {
        type = EntityMetadataCache.getDataEntityType(formId);
        model = new DataModel(new DynamicObject(type));
        showParameter.setFormId(formId);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public Control getControl(String key) {
        // Any key yields an EntryGrid, or a TreeEntryGrid for the tree entry key, even a key that
        // names no entry; the platform returns the form's actual control for the key.
        return controls.computeIfAbsent(key, k -> {
            EntryGrid grid = k.equals(type.getTreeEntryKey()) ? new TreeEntryGrid(k) : new EntryGrid(k);
            type.getEntryFields().getOrDefault(k, Map.of()).forEach(grid::addField);
            return grid;
        });
    }

    @Override
    public Map<String, String> getPageCache() {
        return pageCache;
    }

    @Override
    public void showTipNotification(String message) {
        // The message is only recorded here and is never shown to a user.
        tipNotifications.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /**
     * Does nothing here, while the platform sends the control's data to the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enables.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    /** What setEnable last said of the field on that row, null when it said nothing. */
    public Boolean getEnable(String key, int rowIndex) {
        return enables.get(key + "#" + rowIndex);
    }
}
