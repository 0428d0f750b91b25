/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A form's type as read from metadata/&lt;name&gt;.properties: header fields and entry fields with captions. */
public class MainEntityType extends DynamicObjectType {
    private final LocaleString displayName;
    private final String dbRouteKey;
    private final String treeEntryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, Map<String, String>> entryFields = new LinkedHashMap<>();

    public MainEntityType(String name, String displayName, String dbRouteKey, String treeEntryKey) {
        super(name);
        this.displayName = new LocaleString(displayName);
        this.dbRouteKey = dbRouteKey;
        this.treeEntryKey = treeEntryKey;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public String getTreeEntryKey() {
        return treeEntryKey;
    }

    /** Entry key to its declared fields, each field to its caption. */
    public Map<String, Map<String, String>> getEntryFields() {
        return entryFields;
    }

    void addField(String entryKey, String field, String caption) {
        if (entryKey == null) {
            properties.add(new DynamicProperty(field, caption));
        } else {
            entryFields.computeIfAbsent(entryKey, key -> new LinkedHashMap<>()).put(field, caption);
        }
    }
}
