package kd.pmgt.pmbs.common.enums;

/**
 * Bill statuses; CHECKED is the audited status "C".
 */
public enum StatusEnum {
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
