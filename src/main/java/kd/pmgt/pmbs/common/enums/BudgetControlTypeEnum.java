package kd.pmgt.pmbs.common.enums;

/**
 * The operation kind of a budget execution record: taking (occupying) or executing (using).
 */
public enum BudgetControlTypeEnum {
    TAKEOPERATION("take"),
    EXECOPERATION("exec");

    private final String value;

    BudgetControlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
