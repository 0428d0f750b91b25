package kd.pmgt.pmbs.common.enums;

/**
 * What a budget execution record books on a budget: an occupation or a use.
 */
public enum BudgetControlTargetEnum {
    BUDGETOCCUPY("occupy"),
    BUDGETUSE("use");

    private final String value;

    BudgetControlTargetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
