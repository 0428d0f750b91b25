package kd.pmgt.pmbs.common.utils.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;

/**
 * Books a bill's amounts per project budget (keys are pmas_projectbudget ids) as budget
 * execution records (pmas_budgetexerecord), the ledger that budget checks read. Submit occupies,
 * audit turns the occupation into use, and unsubmit and unaudit take those steps back. Records are
 * never deleted: a step back marks them not in effect.
 */
public class ProjectBudgetUpdateHelper {
    static final String BUDGET_EXE_RECORD = "pmas_budgetexerecord";

    /**
     * One effective occupy record per budget, made by the bill's creator on its create date.
     */
    public static void updateBudgetOnSubmit(Map<String, BigDecimal> amountMap, Map<String, BigDecimal> oriAmountMap, PerformBillInfo billInfo) {
        logBudgetRecord(amountMap, oriAmountMap, billInfo, BudgetControlTargetEnum.BUDGETOCCUPY,
                BudgetControlTypeEnum.TAKEOPERATION, billInfo.getCreator(), billInfo.getCreateDate());
    }

    /**
     * The bill's effective occupy records stop being in effect.
     */
    public static void updateBudgetOnUnsubmit(Map<String, BigDecimal> amountMap, Map<String, BigDecimal> oriAmountMap, PerformBillInfo billInfo) {
        setEffect(billRecordFilter(billInfo.getFormBillId(), billInfo.getId(), billInfo.getAmountType(),
                BudgetControlTargetEnum.BUDGETOCCUPY, true), false);
    }

    /**
     * The bill's occupy records stop, and one effective use record per budget is made by the
     * auditor on the audit date.
     */
    public static void updateBudgetOnAudit(Map<String, BigDecimal> amountMap, Map<String, BigDecimal> oriAmountMap, PerformBillInfo billInfo) {
        updateBudgetOnUnsubmit(amountMap, oriAmountMap, billInfo);
        logBudgetRecord(amountMap, oriAmountMap, billInfo, BudgetControlTargetEnum.BUDGETUSE,
                BudgetControlTypeEnum.EXECOPERATION, billInfo.getAuditor(), billInfo.getAuditDate());
    }

    /**
     * The bill's use records stop and it is back to submitted: on each budget its latest occupy
     * record is in effect again.
     *
     * @param billInfo the bill's info when the caller has it: its creator and create date become
     *                 the business user and date of the occupy records put back in effect; null
     *                 means none, and those records keep their own
     */
    public static void updateBudgetOnUnaudit(Map<String, BigDecimal> amountMap, Map<String, BigDecimal> oriAmountMap, String formBillId,
                                             long billId, PerformBillInfo billInfo, PerformAmountTypeEnum amountType) {
        setEffect(billRecordFilter(formBillId, billId, amountType, BudgetControlTargetEnum.BUDGETUSE, true), false);
        for (String budgetId : amountMap.keySet()) {
            QFilter occupyFilter = billRecordFilter(formBillId, billId, amountType, BudgetControlTargetEnum.BUDGETOCCUPY, false)
                    .and("probudget", QCP.equals, budgetId);
            DynamicObject[] occupyRecords = BusinessDataServiceHelper.load(BUDGET_EXE_RECORD, "iseffect", new QFilter[]{occupyFilter});
            Arrays.stream(occupyRecords).max(Comparator.comparingLong(record -> record.getLong("id"))).ifPresent(record -> {
                record.set("iseffect", true);
                if (billInfo != null) {
                    record.set("bizuser", billInfo.getCreator());
                    record.set("bizdate", billInfo.getCreateDate());
                }
                SaveServiceHelper.update(record);
            });
        }
    }

    /**
     * Selects one bill's records of one kind, in effect or not.
     */
    static QFilter billRecordFilter(String formBillId, long billId, PerformAmountTypeEnum amountType,
                                    BudgetControlTargetEnum target, boolean isEffect) {
        return new QFilter("bizbillmark", QCP.equals, formBillId).and("billid", QCP.equals, billId)
                .and("amounttype", QCP.equals, amountType.getValue()).and("optype", QCP.equals, target.getValue())
                .and("iseffect", QCP.equals, isEffect);
    }

    private static void setEffect(QFilter filter, boolean isEffect) {
        DynamicObject[] records = BusinessDataServiceHelper.load(BUDGET_EXE_RECORD, "iseffect", new QFilter[]{filter});
        for (DynamicObject record : records) {
            record.set("iseffect", isEffect);
        }
        SaveServiceHelper.update(records);
    }

    private static void logBudgetRecord(Map<String, BigDecimal> amountMap, Map<String, BigDecimal> oriAmountMap, PerformBillInfo billInfo,
                                        BudgetControlTargetEnum target, BudgetControlTypeEnum controlType, DynamicObject bizUser, Date bizDate) {
        List<DynamicObject> records = new ArrayList<>(amountMap.size());
        for (Map.Entry<String, BigDecimal> amount : amountMap.entrySet()) {
            DynamicObject budget = BusinessDataServiceHelper.loadSingle(amount.getKey(), "pmas_projectbudget");
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(BUDGET_EXE_RECORD));
            record.set("optype", target.getValue());
            record.set("controltype", controlType.getValue());
            record.set("opaction", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
            record.set("budgettype", budget.getString("sourcetype"));
            record.set("project", budget.get("project"));
            record.set("probudget", budget);
            record.set("amount", amount.getValue());
            record.set("oriamount", oriAmountMap.get(amount.getKey()));
            record.set("currency", billInfo.getContractCurrency());
            record.set("oricurrency", billInfo.getContractCurrency());
            record.set("bizbillmark", billInfo.getFormBillId());
            record.set("billid", billInfo.getId());
            record.set("billno", billInfo.getBillNo());
            record.set("bizbillname", billInfo.getBillName());
            record.set("bizuser", bizUser);
            record.set("bizdate", bizDate);
            record.set("optime", new Date());
            record.set("iseffect", true);
            record.set("amounttype", billInfo.getAmountType().getValue());
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
