package kd.pmgt.pmbs.common.enums.budgetreg;

/**
 * Field types of a bill's budget registration; EXEC_OPERATION marks an execution operation.
 */
public enum BillFieldTypeEnum {
    EXEC_OPERATION("execoperation");

    private final String number;

    BillFieldTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
