package kd.pmgt.pmbs.common.enums;

/**
 * The kind of amount a bill books against a project budget.
 */
public enum PerformAmountTypeEnum {
    OTHER("other");

    private final String value;

    PerformAmountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
