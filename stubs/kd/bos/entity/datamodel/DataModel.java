/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * The model over one data object. Without a row, values are the header's; with a row, they are
 * that row's of the entry whose metadata declares the field. There is no second cache, so the
 * cache and init calls do nothing.
 */
public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDynamicObjectType();
    }

    /**
     * This always reads the header. For an entry field with no row index, the platform's model
     * reads that entry's focused row instead.
     */
    @Override
    public Object getValue(String name) {
        if (name.endsWith("_id") && dataEntity.get(name) == null) {
            DynamicObject reference = dataEntity.getDynamicObject(name.substring(0, name.length() - 3));
            return reference == null ? Long.valueOf(0L) : reference.getPkValue();
        }
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject row = getEntryRowEntity(entryOf(name), rowIndex);
        return row == null ? null : row.get(name);
    }

    /**
     * This only stores the value. Unlike the platform's model, it raises no property-changed event
     * for form plugins to handle.
     */
    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject row = getEntryRowEntity(entryOf(name), rowIndex);
        if (row != null) {
            row.set(name, value);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.min(rowIndex, rows.size());
        rows.add(index, new DynamicObject(rows.getDynamicObjectType()));
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = rows.size();
            rows.add(new DynamicObject(rows.getDynamicObjectType()));
        }
        return indexes;
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    private String entryOf(String field) {
        for (Map.Entry<String, Map<String, String>> entry : getDataEntityType().getEntryFields().entrySet()) {
            if (entry.getValue().containsKey(field)) {
                return entry.getKey();
            }
        }
        throw new IllegalArgumentException("no entry of " + getDataEntityType().getName() + " declares " + field);
    }
}
