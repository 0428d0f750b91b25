/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    void deleteEntryData(String entryKey);

    int insertEntryRow(String entryKey, int rowIndex);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void updateEntryCache(DynamicObjectCollection rows);

    void updateCache();

    void beginInit();

    void endInit();
}
