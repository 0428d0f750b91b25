/*
 * Fills one PerformBillInfo through chained calls, each setting one field and returning this
 * builder. build returns that same instance rather than a copy, so setter calls made after build
 * change infos already handed out, and repeated build calls return the same object.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

public class PerformBillInfoBuilder {
    /**
     * Made once per builder, so a builder yields a single info.
     */
    private final PerformBillInfo info = new PerformBillInfo();

    public PerformBillInfoBuilder formBillId(String formBillId) {
        info.formBillId = formBillId;
        return this;
    }

    public PerformBillInfoBuilder id(long id) {
        info.id = id;
        return this;
    }

    public PerformBillInfoBuilder billNo(String billNo) {
        info.billNo = billNo;
        return this;
    }

    public PerformBillInfoBuilder billName(String billName) {
        info.billName = billName;
        return this;
    }

    public PerformBillInfoBuilder creator(DynamicObject creator) {
        info.creator = creator;
        return this;
    }

    public PerformBillInfoBuilder createDate(Date createDate) {
        info.createDate = createDate;
        return this;
    }

    public PerformBillInfoBuilder auditor(DynamicObject auditor) {
        info.auditor = auditor;
        return this;
    }

    public PerformBillInfoBuilder auditDate(Date auditDate) {
        info.auditDate = auditDate;
        return this;
    }

    public PerformBillInfoBuilder contractCurrency(DynamicObject contractCurrency) {
        info.contractCurrency = contractCurrency;
        return this;
    }

    /**
     * Needs a non-null value before the info is used to log records, which read its string value.
     */
    public PerformBillInfoBuilder amountType(PerformAmountTypeEnum amountType) {
        info.amountType = amountType;
        return this;
    }

    public PerformBillInfo build() {
        return info;
    }
}
