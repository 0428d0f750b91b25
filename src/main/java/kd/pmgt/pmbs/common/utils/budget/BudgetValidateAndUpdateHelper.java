/*
 * Each public check hands validate a function that gives one budget's limit, and validate compares
 * every amount with it. The limits are sums of execution record amounts chosen by QFilter, so they
 * move as other bills book, and the same amounts can pass one call and fail the next.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * Checks a bill's amounts per project budget (keys are pmas_projectbudget ids) against the
 * ledger of budget execution records that {@link ProjectBudgetUpdateHelper} keeps. A budget's
 * available amount is its budgetamount less its effective occupy and use records of the given
 * budget source type.
 */
public class BudgetValidateAndUpdateHelper {

    /**
     * Each amount must be within the budget's available amount.
     */
    public static BudgetValidateInfo validateBudgetAmountOnSubmit(Map<String, BigDecimal> amountMap, String budgetSourceType,
                                                                  PerformAmountTypeEnum amountType) {
        // The limit is budgetamount less effective occupations and uses, e.g. 100 − 30 − 50 = 20,
        // so 25 fails and 20 passes.
        return validate(amountMap, budgetId -> getAvailableAmount(budgetId, budgetSourceType));
    }

    /**
     * Each amount must be within what is occupied on the budget.
     */
    public static BudgetValidateInfo validateBudgetAmountOnUnSubmit(Map<String, BigDecimal> amountMap, String budgetSourceType,
                                                                    PerformAmountTypeEnum amountType) {
        // The limit counts the effective occupations of every bill on the budget, not only this
        // one.
        return validate(amountMap, budgetId -> sumBudgetRecord(budgetId, budgetSourceType, BudgetControlTargetEnum.BUDGETOCCUPY));
    }

    /**
     * On audit each amount must be within the available amount plus this bill's own occupation;
     * on unaudit within this bill's own use.
     */
    public static BudgetValidateInfo validateBudgetAmountOnAuditAndUnaudit(Map<String, BigDecimal> amountMap, String budgetSourceType,
                                                                           long billId, String formBillId, PerformAmountTypeEnum amountType,
                                                                           boolean isUnaudit) {
        return validate(amountMap, budgetId -> {
            if (isUnaudit) {
                // On unaudit the bill can only give back what it used itself.
                return sumBillRecord(budgetId, formBillId, billId, amountType, BudgetControlTargetEnum.BUDGETUSE);
            }
            // The bill's own occupation is added back because audit turns it into use, so it must
            // not count against the bill twice: 20 + 25 = 45.
            return getAvailableAmount(budgetId, budgetSourceType)
                    .add(sumBillRecord(budgetId, formBillId, billId, amountType, BudgetControlTargetEnum.BUDGETOCCUPY));
        });
    }

    /**
     * Only an amount strictly above its limit fails; an equal amount passes. An empty map gives a
     * passing result, and errors keep the map's iteration order.
     */
    private static BudgetValidateInfo validate(Map<String, BigDecimal> amountMap, Function<String, BigDecimal> limitOfBudget) {
        BudgetValidateInfo validateInfo = new BudgetValidateInfo();
        for (Map.Entry<String, BigDecimal> amount : amountMap.entrySet()) {
            BigDecimal limit = limitOfBudget.apply(amount.getKey());
            if (amount.getValue().compareTo(limit) > 0) {
                // The budget is loaded only on failure, to name it in the message.
                DynamicObject budget = BusinessDataServiceHelper.loadSingle(amount.getKey(), "pmas_projectbudget");
                // toPlainString keeps the amounts out of exponent notation in the message.
                validateInfo.getErrorMessages().put(amount.getKey(), String.format(
                        ResManager.loadKDString("项目预算【%1$s】本次金额%2$s超出可控金额%3$s。", "BudgetValidateAndUpdateHelper_0", "pmgt-pmbs-common"),
                        budget.getString("name"), amount.getValue().toPlainString(), limit.toPlainString()));
            }
        }
        return validateInfo;
    }

    private static BigDecimal getAvailableAmount(String budgetId, String budgetSourceType) {
        DynamicObject budget = BusinessDataServiceHelper.loadSingle(budgetId, "pmas_projectbudget");
        return budget.getBigDecimal("budgetamount")
                .subtract(sumBudgetRecord(budgetId, budgetSourceType, BudgetControlTargetEnum.BUDGETOCCUPY))
                .subtract(sumBudgetRecord(budgetId, budgetSourceType, BudgetControlTargetEnum.BUDGETUSE));
    }

    /**
     * Only records in effect count, so occupations and uses that a step back marked not in effect
     * drop out.
     */
    private static BigDecimal sumBudgetRecord(String budgetId, String budgetSourceType, BudgetControlTargetEnum target) {
        return sumAmount(new QFilter("probudget", QCP.equals, budgetId).and("budgettype", QCP.equals, budgetSourceType)
                .and("optype", QCP.equals, target.getValue()).and("iseffect", QCP.equals, true));
    }

    private static BigDecimal sumBillRecord(String budgetId, String formBillId, long billId, PerformAmountTypeEnum amountType,
                                            BudgetControlTargetEnum target) {
        // Narrows the bill's in-effect records of that kind to the one budget.
        return sumAmount(ProjectBudgetUpdateHelper.billRecordFilter(formBillId, billId, amountType, target, true)
                .and("probudget", QCP.equals, budgetId));
    }

    private static BigDecimal sumAmount(QFilter filter) {
        DynamicObject[] records = BusinessDataServiceHelper.load(ProjectBudgetUpdateHelper.BUDGET_EXE_RECORD, "amount", new QFilter[]{filter});
        // Sums from zero, so a budget with no matching records gives 0.
        return Arrays.stream(records).map(record -> record.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
