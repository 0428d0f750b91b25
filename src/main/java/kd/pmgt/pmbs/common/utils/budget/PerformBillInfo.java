/*
 * Carries the bill fields that ProjectBudgetUpdateHelper copies onto each execution record. The
 * fields are package-private so the builder in this package sets them, and unset ones stay null or
 * 0.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * The bill that books amounts on project budgets, as its execution records name it. Made by
 * {@link PerformBillInfoBuilder}.
 */
public class PerformBillInfo {
    /**
     * With id and amountType it selects this bill's records when they are stopped or put back in
     * effect.
     */
    String formBillId;
    long id;
    String billNo;
    String billName;
    DynamicObject creator;
    Date createDate;
    DynamicObject auditor;
    Date auditDate;
    DynamicObject contractCurrency;
    /**
     * Must be set before records are logged, which reads its value.
     */
    PerformAmountTypeEnum amountType;

    PerformBillInfo() {
    }

    public String getFormBillId() {
        return formBillId;
    }

    public long getId() {
        return id;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillName() {
        return billName;
    }

    public DynamicObject getCreator() {
        return creator;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public DynamicObject getAuditor() {
        return auditor;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public DynamicObject getContractCurrency() {
        return contractCurrency;
    }

    public PerformAmountTypeEnum getAmountType() {
        return amountType;
    }
}
