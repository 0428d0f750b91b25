package kd.pmgt.pmbs.common.enums;

/**
 * How a budget's real amounts are split; TOTALAMTSPLIT splits by the total executed amount.
 */
public enum SplitTypeEnum {
    TOTALAMTSPLIT("totalamtsplit");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
