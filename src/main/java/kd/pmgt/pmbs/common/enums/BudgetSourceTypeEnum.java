package kd.pmgt.pmbs.common.enums;

/**
 * Where a budget comes from; OUT is the outside-sourced (expenditure) budget.
 */
public enum BudgetSourceTypeEnum {
    OUT("0");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
