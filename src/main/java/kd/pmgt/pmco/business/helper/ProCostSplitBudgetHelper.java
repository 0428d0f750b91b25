/*
 * Keeps project budgets in step with cost-split bills and builds the data those bills show and
 * export. For submit, unsubmit, audit and unaudit, it totals each bill's entry cost amounts per
 * budget item and passes the totals to the shared budget helpers, first to validate them and then
 * to update them. It also works out per-contract payment totals, historical split amounts and the
 * project budget and cost item tree that fill the cost detail entries. Other parts write the entry
 * grid to an Excel download, expand the real-budget entry from adjustment rows, and prepare a
 * source-detail row after checking for duplicates and amounts already split.
 */
package kd.pmgt.pmco.business.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.param.PermCheckParam;
import kd.pmgt.pmbs.common.utils.CheckPermissionHelper;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmbs.common.utils.budget.ProjectBudgetUpdateHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 综合成本分摊单预算控制辅助类
 */
public class ProCostSplitBudgetHelper {
    private static final Log logger = LogFactory.getLog(ProCostSplitBudgetHelper.class);

    /**
     * Returns null when no entry qualifies or when the operation key is not one of submit,
     * unsubmit, audit or unaudit, so callers must treat null as "nothing to check". The amount map
     * is built in validation mode, which also drops projects that are not under cost control. The
     * audit and unaudit branches share one helper, and only the final boolean tells them apart:
     * false for audit, true for unaudit. These two branches also need the bill's primary key to
     * parse as a long.
     */
    public static BudgetValidateInfo validateBudget(ExtendedDataEntity dataEntity, String operateKey) {
        BudgetValidateInfo validateInfo = null;
        DynamicObject data = dataEntity.getDataEntity();
        // 获取要校验预算的数据集合
        Map<String, BigDecimal> proBudgetAmountMap = getProBudgetAmount(dataEntity.getDataEntity(), true);
        logger.info("ProCostSplitBudgetHelper#updateBudget#validateBudget: {}", proBudgetAmountMap);
        if (proBudgetAmountMap.isEmpty()) {
            return null;
        }
        switch (operateKey) {
            case "submit":
                validateInfo =
                        BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(proBudgetAmountMap, "0", PerformAmountTypeEnum.OTHER);
                break;
            case "unsubmit":
                validateInfo =
                        BudgetValidateAndUpdateHelper.validateBudgetAmountOnUnSubmit(proBudgetAmountMap, "0", PerformAmountTypeEnum.OTHER);
                break;
            case "audit":
                validateInfo = BudgetValidateAndUpdateHelper
                        .validateBudgetAmountOnAuditAndUnaudit(proBudgetAmountMap, "0", Long.parseLong(data.getPkValue().toString()),
                                "pmco_procostsplit", PerformAmountTypeEnum.OTHER, false);
                break;
            case "unaudit":
                validateInfo = BudgetValidateAndUpdateHelper
                        .validateBudgetAmountOnAuditAndUnaudit(proBudgetAmountMap, "0", Long.parseLong(data.getPkValue().toString()),
                                "pmco_procostsplit", PerformAmountTypeEnum.OTHER, true);
                break;
            default:
                break;
        }
        return validateInfo;
    }

    /**
     * Works in update mode, so projects that are not under cost control still count here, unlike
     * in validateBudget. The same map goes in as both amount arguments of every update call.
     * Submit and audit record the bill's number, name, creator, creation time and currency.
     * Unsubmit sends only the form id, the bill id and the amount type. Unaudit sends no bill info
     * at all.
     */
    public static void updateProBudget(DynamicObject dataEntity, String operateKey) {
        // 获取要更新的数据集合
        Map<String, BigDecimal> proBudgetAmountMap = getProBudgetAmount(dataEntity, false);
        logger.info("ProCostSplitBudgetHelper#updateBudget#updateProBudget: {}", proBudgetAmountMap);
        if (proBudgetAmountMap.isEmpty()) {
            return;
        }
        long billId = Long.parseLong(dataEntity.getPkValue().toString());
        String billNo = dataEntity.getString("billno");
        String billName = dataEntity.getString("billname");
        DynamicObject creator = dataEntity.getDynamicObject("creator");
        Date createTime = dataEntity.getDate("createtime");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        switch (operateKey) {
            case "submit": {
                PerformBillInfo billInfo =
                        new PerformBillInfoBuilder().formBillId("pmco_procostsplit").id(billId).billNo(billNo).billName(billName)
                                .creator(creator).createDate(createTime).contractCurrency(currency).amountType(PerformAmountTypeEnum.OTHER)
                                .build();
                ProjectBudgetUpdateHelper.updateBudgetOnSubmit(proBudgetAmountMap, proBudgetAmountMap, billInfo);
                break;
            }
            case "unsubmit": {
                PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmco_procostsplit").id(billId)
                        .amountType(PerformAmountTypeEnum.OTHER).build();
                ProjectBudgetUpdateHelper.updateBudgetOnUnsubmit(proBudgetAmountMap, proBudgetAmountMap, billInfo);
                break;
            }
            case "audit": {
                // The auditor is the user who runs this request, loaded as a user record, and the
                // audit date is the current server time, not a value stored on the bill.
                DynamicObject auditor =
                        BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
                PerformBillInfo billInfo =
                        new PerformBillInfoBuilder().formBillId("pmco_procostsplit").id(billId).billNo(billNo).billName(billName)
                                .creator(creator).createDate(createTime).auditor(auditor).auditDate(new Date()).contractCurrency(currency)
                                .amountType(PerformAmountTypeEnum.OTHER).build();
                ProjectBudgetUpdateHelper.updateBudgetOnAudit(proBudgetAmountMap, proBudgetAmountMap, billInfo);
                break;
            }
            case "unaudit":
                ProjectBudgetUpdateHelper.updateBudgetOnUnaudit(proBudgetAmountMap, proBudgetAmountMap, "pmco_procostsplit", billId, null,
                        PerformAmountTypeEnum.OTHER);
                break;
            default:
                break;
        }
    }

    /**
     * Adds up the cost amount of each qualifying entry, keyed by the budget item's primary key as
     * a string. For example, two entries on the same budget item with costamt 100 and 50 give one
     * key mapped to 150. An entry is skipped when it has no project, its project is under the new
     * budget control, it is validation mode and the project is not under cost control, it has no
     * budget item, or its update-budget flag is off. If nothing qualifies, the map is empty.
     */
    private static Map<String, BigDecimal> getProBudgetAmount(DynamicObject data, boolean isValidator) {
        Map<String, BigDecimal> proBudgetAmountMap = new HashMap<>(16);
        boolean enableMultiPro = data.getBoolean("enablemultipro");
        DynamicObjectCollection entries = data.getDynamicObjectCollection("procostsplitentry");
        for (DynamicObject entry : entries) {
            // 多项目获取实体项目
            DynamicObject project;
            // On a single-project bill every entry uses the header project. On a multi-project
            // bill each entry uses its own project, so one bill can mix projects with different
            // control settings.
            if (!enableMultiPro) {
                project = data.getDynamicObject("project");
            } else {
                project = entry.getDynamicObject("entryproject");
            }
            if (project == null) {
                continue;
            }
            // 校验新预算控制项目不更新预算
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (budgetCtrl) {
                continue;
            }
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            if (isValidator && !isProCostControl) {
                continue;
            }
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget == null) {
                continue;
            }
            // 判断是否更新预算
            boolean needUpdate = entry.getBoolean("needupdatebudget");
            if (!needUpdate) {
                continue;
            }
            // The key is the string form of the primary key, so the same budget item reached from
            // different entries always adds into one total instead of making two keys.
            BigDecimal proBudgetAmount = proBudgetAmountMap.get(budget.getPkValue().toString());
            if (proBudgetAmount == null) {
                proBudgetAmount = BigDecimal.ZERO;
            }
            proBudgetAmountMap.put(budget.getPkValue().toString(), entry.getBigDecimal("costamt").add(proBudgetAmount));
        }
        return proBudgetAmountMap;
    }

    /**
     * 更新综合成本分单明细中的成本明细
     * 
     * @param costDetails 成本明细
     * @param contracts 清单合同id
     * @param model 视图模型
     */
    public static void updateCostDetails(DynamicObjectCollection costDetails, List<Long> contracts, IDataModel model) {
        // The org currency is looked up once here and is then put on every generated row and
        // sub-row. The cost dimension is copied to the sub-rows as it stands, so a null dimension
        // is stored as null.
        DynamicObject org = (DynamicObject)model.getValue("org");
        DynamicObject currency = CurrencyHelper.getCurrency(Long.parseLong(org.getPkValue().toString()));
        DynamicObject costDimension = (DynamicObject)model.getValue("costdimension");
        DynamicObjectType dt = costDetails.getDynamicObjectType();
        // 获取合同对应的付款金额
        Map<Long, Map<String, Object>> conPayData = getConPayData(contracts, model);
        // Makes one cost detail row for each contract that getConPayData returns. If the list of
        // contracts filters out everything, costDetails is left exactly as it was.
        if (!conPayData.isEmpty()) {
            Set<Map.Entry<Long, Map<String, Object>>> conPays = conPayData.entrySet();
            for (Map.Entry<Long, Map<String, Object>> conPay : conPays) {
                DynamicObject conPayDetail = new DynamicObject(dt);
                // Loads the full contract for each map entry, so the number of database loads
                // grows with the number of contracts.
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(conPay.getKey(), "pmct_outcontract");
                conPayDetail.set("contract", contract);
                Map<String, Object> payData = conPay.getValue();
                Object contCurrency = payData.get("contCurrency");
                if (contCurrency != null) {
                    // The presence of a contract currency in the payment data decides whether a
                    // currency is set at all, but the value stored is the org currency from above,
                    // not the contract's own currency id.
                    conPayDetail.set("costcurrency", currency);
                }
                Object contAmt = payData.get("contAmt");
                if (contAmt != null) {
                    conPayDetail.set("conamount", contAmt);
                }
                Object applyAmt = payData.get("applyAmt");
                if (applyAmt != null) {
                    conPayDetail.set("sumpayappamt", applyAmt);
                }
                // 计算该成本维度下的历史已分摊和本次分摊
                BigDecimal conHisSplitAmt = getConHisSplitAmtByDimension(conPay.getKey(), model);
                conPayDetail.set("hissplitamt", conHisSplitAmt);
                // 付款申请累计审批金额-历史分摊的值
                BigDecimal curSplitAmt =
                    conPayDetail.getBigDecimal("sumpayappamt").subtract(conPayDetail.getBigDecimal("hissplitamt"));
                conPayDetail.set("cursplitamt", curSplitAmt);
                DynamicObjectCollection costSplits = conPayDetail.getDynamicObjectCollection("costsplitdetails");
                DynamicObjectType subDt = costSplits.getDynamicObjectType();
                // 查询该合同所关联的项目预算
                Map<Long, Set<Long>> proBudgets = getProBudgetByContract(conPay.getKey(), model);
                if (!proBudgets.isEmpty()) {
                    for (Map.Entry<Long, Set<Long>> proBudget : proBudgets.entrySet()) {
                        // 查询项目预算下的成本项
                        Set<Long> costItems = proBudget.getValue();
                        // A project budget with no cost items still gets one sub-row that carries
                        // only the budget, currency and dimension. A null budget key gives no
                        // sub-row at all.
                        if (costItems == null || costItems.size() == 0) {
                            DynamicObject subDetail = new DynamicObject(subDt);
                            // 项目预算
                            if (proBudget.getKey() != null) {
                                DynamicObject proBudgetObj =
                                        BusinessDataServiceHelper.loadSingle(proBudget.getKey(), "pmas_projectbudget");
                                subDetail.set("probudget", proBudgetObj);
                                subDetail.set("subcurrency", currency);
                                subDetail.set("subcostdimension", costDimension);
                                costSplits.add(subDetail);
                            }
                            continue;
                        }
                        // Makes one sub-row for each cost item. The same project budget is loaded
                        // again for every item, and each cost item is loaded on its own.
                        for (Long costItem : costItems) {
                            DynamicObject subDetail = new DynamicObject(subDt);
                            // 项目预算
                            if (proBudget.getKey() != null) {
                                DynamicObject proBudgetObj =
                                        BusinessDataServiceHelper.loadSingle(proBudget.getKey(), "pmas_projectbudget");
                                subDetail.set("probudget", proBudgetObj);
                            }
                            // 成本项
                            DynamicObject costItemObj = BusinessDataServiceHelper.loadSingle(costItem, "pmbs_costitem");
                            subDetail.set("costitem", costItemObj);
                            subDetail.set("subcurrency", currency);
                            subDetail.set("subcostdimension", costDimension);
                            costSplits.add(subDetail);
                        }
                    }
                    // 本次分摊金额记在第一行
                    if (costSplits.size() > 0) {
                        DynamicObject dy = costSplits.get(0);
                        dy.set("splitamount", curSplitAmt);
                    }
                }
                costDetails.add(conPayDetail);
            }
        }

    }

    /**
     * 根据合同id获取其关联的项目预算<br>
     * 根据项目预算找到其下所有的成本项
     * 
     * @param contractId 合同id
     * @param model 视图模型
     * @return 合同关联的项目预算对应的所有成本项
     */
    private static Map<Long, Set<Long>> getProBudgetByContract(Long contractId, IDataModel model) {
        // Collects the project budgets linked to a contract: the one on the contract header, plus
        // any on its listing rows. Each budget id maps to the cost items returned by
        // getCostItemsByProBudget. Because the result is a map, a budget that appears on several
        // listing rows is stored once, and the last lookup wins.
        Map<Long, Set<Long>> proBudgetMap = new HashMap<>(16);
        // 查询该合同所关联的项目预算
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "pmct_outcontract");
        // 合同关联的项目预算
        DynamicObject budgetItem = contract.getDynamicObject("budgetitem");
        if (budgetItem != null) {
            long budgetItemId = Long.parseLong(budgetItem.getPkValue().toString());
            // 该项目预算对应的成本项
            proBudgetMap.put(budgetItemId, getCostItemsByProBudget(budgetItemId, model));
        }
        // 查询清单合同上的其他预算
        QFilter qFilter = new QFilter("contractid", "=", String.valueOf(contractId));
        if (budgetItem != null) {
            qFilter.and("listingbudgetitem", "!=", Long.parseLong(budgetItem.getPkValue().toString()));
        }
        DynamicObject[] contractList = BusinessDataServiceHelper.load("pmct_contractlist",
            "listingbudgetitem", new QFilter[] {qFilter});
        if (contractList.length > 0) {
            for (DynamicObject list : contractList) {
                DynamicObject listBudgetItem = list.getDynamicObject("listingbudgetitem");
                if (listBudgetItem != null) {
                    long budgetItemId = Long.parseLong(listBudgetItem.getPkValue().toString());
                    proBudgetMap.put(budgetItemId, getCostItemsByProBudget(budgetItemId, model));
                }
            }
        }
        return proBudgetMap;
    }

    /**
     * 获取项目预算对应的成本项
     * 
     * @param proBudgetId 项目预算id
     * @param model 视图模型
     * @return 项目预算下对应的成本项
     */
    private static Set<Long> getCostItemsByProBudget(Long proBudgetId, IDataModel model) {
        // Picks the cost items for one project budget in three steps. First it takes the items
        // mapped to this budget in the checked budget-to-cost mapping bill of the current project.
        // If there are none and the budget exists, it falls back to every cost item on the
        // budget's budget item. Finally it narrows the result to the form's cost dimension, but
        // only when at least one item matches. Example: items {A,B,C} where only B is in the
        // dimension gives {B}; if none match, {A,B,C} is returned unchanged.
        Set<Long> costItems = new HashSet<>();
        QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // 添加项目字段作为过滤
        Object projectObj = model.getValue("project");
        // With no project on the form, the mapping query is not filtered by project, and
        // loadSingle then takes whichever checked mapping bill comes back.
        if (projectObj != null) {
            DynamicObject project = (DynamicObject)projectObj;
            qFilter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
        }
        DynamicObject budgetMappingCost =
                BusinessDataServiceHelper.loadSingle("pmco_budgetmapcost", "id", new QFilter[] {qFilter});
        if (budgetMappingCost != null) {
            // The first load only fetched the id, so the full mapping bill is loaded again here to
            // reach its costsplitdetails entries.
            budgetMappingCost = BusinessDataServiceHelper.loadSingle(budgetMappingCost.getPkValue(), "pmco_budgetmapcost");
            DynamicObjectCollection costDetails = budgetMappingCost.getDynamicObjectCollection("costsplitdetails");
            if (costDetails.size() > 0) {
                // Every mapping row must have both probudget and costitem set, or the primary key
                // parsing here fails.
                costItems = costDetails.stream()
                    .filter(o -> Long.parseLong(o.getDynamicObject("probudget").getPkValue().toString()) == proBudgetId.longValue())
                    .map(o -> Long.parseLong(o.getDynamicObject("costitem").getPkValue().toString()))
                    .collect(Collectors.toSet());
            }
        }
        if (costItems.size() == 0 && QueryServiceHelper.exists("pmas_projectbudget", proBudgetId)) {
            DynamicObject proBudget = BusinessDataServiceHelper.loadSingle(proBudgetId, "pmas_projectbudget");
            DynamicObject budgetItem = proBudget.getDynamicObject("budgetitem");
            if (budgetItem != null) {
                budgetItem = BusinessDataServiceHelper.loadSingle(budgetItem.getPkValue(), "pmbs_budgetitem");
                DynamicObjectCollection costItemCol =
                    budgetItem.getDynamicObjectCollection("costitem");
                costItems = costItemCol.stream()
                    .map(o -> Long.parseLong(o.getDynamicObject("fbasedataid").getPkValue().toString()))
                    .collect(Collectors.toSet());
            }
        }
        Object costDimensionObj = model.getValue("costdimension");
        if (costDimensionObj != null && costItems.size() > 0) {
            DynamicObject costDimension = (DynamicObject)costDimensionObj;
            qFilter = new QFilter("id", "in", costItems);
            qFilter.and("costdimension", "=", Long.parseLong(costDimension.getPkValue().toString()));
            DynamicObject[] costItemObj =
                BusinessDataServiceHelper.load("pmbs_costitem", "id", new QFilter[] {qFilter});
            // If no item belongs to the dimension, the unfiltered set is kept rather than an empty
            // set being returned.
            if (costItemObj.length > 0) {
                costItems =
                    Arrays.stream(costItemObj).map(o -> Long.parseLong(o.getPkValue().toString())).collect(Collectors.toSet());
            }
        }
        return costItems;
    }

    /**
     * 获取某合同的历史已分摊金额
     * 
     * @param contractId 合同id
     * @param model 视图模型
     * @return 历史合同成本分单分摊的金额
     */
    private static BigDecimal getConHisSplitAmtByDimension(Long contractId, IDataModel model) {
        // Adds up the current-split amounts already recorded for this contract on checked
        // pay-apply cost split bills in the form's cost dimension. The form must have a cost
        // dimension set, because its primary key is read without a null check. A bill can list
        // several contracts, so only the detail rows whose contract matches are summed. Example:
        // one bill with rows 100 and 50 for this contract and 80 for another contract adds 150.
        BigDecimal conHisSplitAmt = BigDecimal.ZERO;
        DynamicObject costDimension = (DynamicObject)model.getValue("costdimension");
        QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        qFilter.and("costdimension", "=", Long.parseLong(costDimension.getPkValue().toString()));
        qFilter.and("costdetails.contract", "=", contractId);
        DynamicObject[] payApplyCostSplits = BusinessDataServiceHelper.load("pmco_payapplycostsplit",
            String.join(",", "cursplitamt", "contract"), new QFilter[] {qFilter});
        if (payApplyCostSplits.length > 0) {
            for (DynamicObject payApplyCostSplit : payApplyCostSplits) {
                DynamicObjectCollection costDetails = payApplyCostSplit.getDynamicObjectCollection("costdetails");
                if (costDetails.size() > 0) {
                    BigDecimal curSplitAmt = costDetails.stream()
                        .filter(o -> Long.parseLong(o.getDynamicObject("contract").getPkValue().toString()) == contractId.longValue())
                        .map(o -> o.getBigDecimal("cursplitamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    conHisSplitAmt = conHisSplitAmt.add(curSplitAmt);
                }
            }
        }
        return conHisSplitAmt;
    }

    /**
     * 获取相关合同对应的付款金额，循环合同，累计付款申请累计审批金额，需要审批的付款申请和申请付款中审批状态的申请付款
     * 
     * @param contractIds 合同id，为空时不按合同过滤
     * @param model 视图模型
     * @return 所有的合同及其对应的付款金额数据
     */
    public static Map<Long, Map<String, Object>> getConPayData(List<Long> contractIds, IDataModel model) {
        // Builds a map from contract id to its contract currency id string (contCurrency), total
        // amount (contAmt) and summed approved payment amount (applyAmt). It reads checked payment
        // applications and checked application-for-payment bills of the form's project, and of its
        // period when one is set. It keeps only contracts marked as in cost whose pay control is
        // not settlecontrol, and leaves out prepayment rows. Both passes add into the same
        // applyAmt, so a contract found in both sums both totals. The project on the form must be
        // set.
        Map<Long, Map<String, Object>> contractMap = new HashMap<>(16);
        DynamicObject project = (DynamicObject)model.getValue("project");
        QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // 单据期间
        DynamicObject period = (DynamicObject)model.getValue("period");
        if (period != null) {
            qFilter.and("period", "=", Long.parseLong(period.getPkValue().toString()));
        }
        qFilter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
        DynamicObject[] paymentApplies = BusinessDataServiceHelper.load("pmct_paymentapply", String.join(",",
            "paymenttype", "contcurrency", "entrycontract", "totaloftaxamount", "applyamount"), new QFilter[] {qFilter});
        if (paymentApplies.length > 0) {
            for (DynamicObject paymentApply : paymentApplies) {
                DynamicObjectCollection entryEntity = paymentApply.getDynamicObjectCollection("entryentity");
                if (entryEntity.size() > 0) {
                    // 筛选非预付款的付款申请
                    List<DynamicObject> conPayments =
                        entryEntity.stream().filter(o -> o.getDynamicObject("entrycontract") != null)
                            .filter(o -> !StringUtils.equals(o.getString("paymenttype"),
                                ContractPayTypeEnum.PREPAYMENT.getValue()))
                            .collect(Collectors.toList());
                    for (DynamicObject conPayment : conPayments) {
                        DynamicObject contract = conPayment.getDynamicObject("entrycontract");
                        Long contractId = Long.parseLong(contract.getPkValue().toString());
                        // Here the contract list is applied in memory after loading; a null or
                        // empty list keeps every contract.
                        if (CollectionUtils.isNotEmpty(contractIds) && !contractIds.contains(contractId)) {
                            continue;
                        }
                        // Reloads the contract so its cost flag, pay control and total amount are
                        // available. This is done once for every qualifying row, even for a
                        // contract seen before.
                        contract = BusinessDataServiceHelper.loadSingle(contractId, "pmct_outcontract");
                        if (contract.getBoolean("isincost")
                            && !"settlecontrol".equals(contract.getString("contractpaycontrol"))) {
                            Map<String, Object> conDataMap = contractMap.get(contractId);
                            if (conDataMap == null) {
                                conDataMap = new HashMap<>(16);
                            }
                            if (conPayment.getDynamicObject("contcurrency") != null) {
                                // The last qualifying row wins for the currency. contAmt is reset
                                // to the same contract total each time.
                                conDataMap.put("contCurrency",
                                    conPayment.getDynamicObject("contcurrency").getPkValue().toString());
                            }
                            conDataMap.put("contAmt", contract.getBigDecimal("totalamount"));
                            BigDecimal sumApplyAmt = BigDecimal.ZERO;
                            // The instanceof test doubles as a null check: on a contract's first
                            // row the amount starts from zero, and on later rows it keeps adding.
                            Object applyAmtObj = conDataMap.get("applyAmt");
                            if (applyAmtObj instanceof BigDecimal) {
                                sumApplyAmt = (BigDecimal)applyAmtObj;
                            }
                            sumApplyAmt = sumApplyAmt.add(conPayment.getBigDecimal("applyamount"));
                            conDataMap.put("applyAmt", sumApplyAmt);
                            contractMap.put(contractId, conDataMap);
                        }
                    }
                }
            }
        }

        qFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        qFilter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
        // Unlike the first pass, this query applies the contract list in the database, and only
        // when the list is non-empty. So an empty list adds no contract filter here either.
        if (contractIds != null && contractIds.size() > 0) {
            qFilter.and("contract", "in", contractIds);
        }
        if (period != null) {
            qFilter.and("period", "=", Long.parseLong(period.getPkValue().toString()));
        }
        DynamicObject[] applyPays = BusinessDataServiceHelper.load("pmct_applymentpay", String.join(",",
            "contractcurrency", "contractamount", "contract", "paytype", "curpayamt"), new QFilter[] {qFilter});
        if (applyPays.length > 0) {
            List<DynamicObject> applyPayList =
                Arrays.stream(applyPays).filter(o -> o.getDynamicObject("contract") != null).collect(Collectors.toList());
            for (DynamicObject applyPay : applyPayList) {
                DynamicObject contract = applyPay.getDynamicObject("contract");
                long contractId = Long.parseLong(contract.getPkValue().toString());
                // 仅统计计入成本且合同付款管控不为结算控制的合同
                contract = BusinessDataServiceHelper.loadSingle(contractId, "pmct_outcontract");
                if (contract.getBoolean("isincost")
                    && !"settlecontrol".equals(contract.getString("contractpaycontrol"))) {
                    Map<String, Object> conDataMap = contractMap.get(contractId);
                    if (conDataMap == null) {
                        conDataMap = new HashMap<>(16);
                    }
                    if (applyPay.getDynamicObject("contractcurrency") != null) {
                        conDataMap.put("contCurrency",
                            applyPay.getDynamicObject("contractcurrency").getPkValue().toString());
                    }
                    conDataMap.put("contAmt", contract.getBigDecimal("totalamount"));
                    BigDecimal sumApplyAmt = BigDecimal.ZERO;
                    Object applyAmtObj = conDataMap.get("applyAmt");
                    if (applyAmtObj instanceof BigDecimal) {
                        sumApplyAmt = (BigDecimal)applyAmtObj;
                    }
                    DynamicObjectCollection payDetails = applyPay.getDynamicObjectCollection("paydetailentry");
                    if (payDetails.size() > 0) {
                        // Adds the non-prepayment curpayamt values from the bill's pay detail
                        // rows. A bill with no detail rows adds nothing, but still records the
                        // contract's total and currency.
                        BigDecimal curPayAmt = payDetails.stream()
                            .filter(o -> !StringUtils.equals(o.getString("paytype"),
                                ContractPayTypeEnum.PREPAYMENT.getValue()))
                            .map(o -> o.getBigDecimal("curpayamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        sumApplyAmt = sumApplyAmt.add(curPayAmt);
                    }
                    conDataMap.put("applyAmt", sumApplyAmt);
                    contractMap.put(contractId, conDataMap);
                }
            }
        }
        return contractMap;
    }

    public static void exportDetail(IFormView view) {
        // Writes the procostsplitentry grid, as the form currently shows it, to a single-sheet
        // workbook and sends it to the browser. It uses one header row of column captions, then
        // one row per entry row with every value written as text. The file is saved in the temp
        // file cache under a URL, and that URL is registered for a permission check before
        // download is called.
        XSSFWorkbook wb = new XSSFWorkbook();
        EntryGrid grid = (EntryGrid)view.getControl("procostsplitentry");
        List<Control> items = grid.getItems();
        // 非多项目时不导出组织和项目列
        boolean enableMultiPro = view.getModel().getDataEntity().getBoolean("enablemultipro");
        if (!enableMultiPro) {
            // Every grid item is cast to FieldEdit, so the grid must contain only field columns.
            // The needupdatebudget column is never exported, and the org and project columns are
            // exported only on multi-project bills.
            items = items.stream().filter(item -> {
                FieldEdit column = (FieldEdit)item;
                String propertyName = column.getProperty().getName();
                return !StringUtils.equals(propertyName, "entryorg")
                    && !StringUtils.equals(propertyName, "entryproject");
            }).filter(item -> !StringUtils.equals(item.getKey(), "needupdatebudget")).collect(Collectors.toList());
        } else {
            items = items.stream().filter(item -> !StringUtils.equals(item.getKey(), "needupdatebudget"))
                .collect(Collectors.toList());
        }
        int size = items.size();
        String title[] = new String[size];
        String numbers[] = new String[size];
        int index = 0;
        for (Control item : items) {
            FieldEdit column = (FieldEdit)item;
            // numbers and title run in parallel: position n holds the field key and the caption of
            // column n, and numbers later drives which model value goes in each cell.
            numbers[index] = column.getKey();
            String titleStr = column.getProperty().getDisplayName().getLocaleValue();
            if (titleStr == null) {
                titleStr = "";
            }
            title[index] = titleStr;
            index++;
        }
        String titleName = getTitleName(view);
        XSSFSheet sheet = wb.createSheet(titleName);
        XSSFCellStyle style = wb.createCellStyle();
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        style.setAlignment(HorizontalAlignment.CENTER_SELECTION);
        // 金额类型单元格样式
        XSSFCellStyle dataStyle = wb.createCellStyle();
        dataStyle.setAlignment(HorizontalAlignment.RIGHT);
        XSSFRow row = sheet.createRow(0);
        for (int i = 0; i < size; i++) {
            XSSFCell cell = row.createCell(i);
            cell.setCellValue(title[i]);
            cell.setCellStyle(style);
            // POI column widths are in 1/256ths of a character, so 4024 makes each column about
            // 15.7 characters wide.
            sheet.setColumnWidth(i, 4024);
        }
        // 填内容
        int rowCount = view.getModel().getEntryRowCount("procostsplitentry");
        for (int i = 0; i < rowCount; i++) {
            XSSFRow cur = sheet.createRow(i + 1);
            int count = 0;
            while (count < numbers.length) {
                String number = numbers[count];
                XSSFCell dataCell = cur.createCell(count++);
                // Reads the model value for each field key and row index. Basedata shows its name
                // in the current locale, decimals show with two places and are right-aligned, and
                // anything else uses toString.
                Object value = view.getModel().getValue(number, i);
                String cellValue;
                if (value != null) {
                    if (value instanceof DynamicObject) {
                        Object name = ((DynamicObject)value).get("name");
                        if (name instanceof LocaleString) {
                            cellValue = ((LocaleString)name).getLocaleValue();
                            if (cellValue == null) {
                                cellValue = "";
                            }
                        } else {
                            // A basedata value whose name is not a LocaleString is printed with
                            // toString, so a null name would fail here.
                            cellValue = name.toString();
                        }
                    } else if (value instanceof BigDecimal) {
                        // Rounded half up to two places, so 12.345 is shown as "12.35".
                        cellValue = ((BigDecimal)value).setScale(2, RoundingMode.HALF_UP).toPlainString();
                        // 避免出现科学计数法
                        if ("0E-10".equals(cellValue)) {
                            cellValue = "0.00";
                        }
                        dataCell.setCellStyle(dataStyle);
                    } else {
                        cellValue = value.toString();
                    }
                } else {
                    cellValue = "";
                }
                dataCell.setCellValue(cellValue);
            }
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // A write failure is only logged. The empty or partial byte array is still cached and
            // offered for download.
            wb.write(os);
        } catch (IOException e) {
            logger.error(e);
        }
        byte[] content = os.toByteArray();
        InputStream in = new ByteArrayInputStream(content);
        // The file name starts with the bill number when there is one. The last argument of
        // saveAsUrl sets how long the cached file stays available.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(getFileName(view, titleName), in, 5000);
        PermCheckParam permCheckParam = new PermCheckParam(url, view.getEntityId(), view.getFormShowParameter().getAppId(), "47150e89000000ac");
        CheckPermissionHelper.setFileUrlPermCheckParam(permCheckParam);
        view.download(url);
        try {
            wb.close();
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * The sheet title, and so the base of the file name, depends on the multi-project flag. Both
     * texts come from the resource manager, so they follow the user's language.
     */
    private static String getTitleName(IFormView view) {
        // 根据是否多项目决定sheet名称
        boolean enableMultiPro = view.getModel().getDataEntity().getBoolean("enablemultipro");
        String titleName;
        if (!enableMultiPro) {
            titleName = ResManager.loadKDString("项目综合成本分摊明细", "ProCostSplitBudgetHelper_0", "pmgt-pmco-business");
        } else {
            titleName = ResManager.loadKDString("多项目综合成本分摊明细。", "ProCostSplitBudgetHelper_1", "pmgt-pmco-business");
        }
        return titleName;
    }

    private static String getFileName(IFormView view, String titleName) {
        Object billNumber = view.getModel().getValue("billno");
        if (billNumber != null) {
            return billNumber.toString() + titleName + ".xlsx";
        } else {
            return titleName + ".xlsx";
        }
    }

    /**
     * Rebuilds realbudgetentry from scratch out of adjustdetailentry according to the split type.
     * Any existing rows are deleted and the cache is refreshed before new rows are created.
     * Returns false only in the total-amount split when there are no top-level outside budget
     * items or no adjustment rows. Otherwise it returns true, even if no rows were made.
     */
    public static boolean setRealBudgetEntry(IDataModel model, DynamicObject validBudget) {
        model.deleteEntryData("realbudgetentry");
        model.updateCache();

        String splitType = validBudget.getString("splittype");
        Object projectId = model.getValue("project_id");
        DynamicObject[] validProBudgetItemArr = getValidProBudgetItemArr(projectId);
        DynamicObjectCollection adjustDetailEntryCol =
            model.getEntryEntity("adjustdetailentry");

        // This runs the same budget item query a second time to get the project's total executed
        // amount, which is the denominator of the proportional split below.
        Map<String, BigDecimal> projectTotalAmtMap = getProjectTotalAmtMap(projectId);
        BigDecimal proTotalPerformAmt = projectTotalAmtMap.get("performAmt");
        // The total-amount split makes a cross product: each top-level outside budget item is
        // paired with each adjustment row. For example, 3 budget items and 2 adjustment rows give
        // 6 rows, filled with the budget item as the outer loop.
        if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
            int parentBudgetEntrySize = validProBudgetItemArr.length;
            int controlInfoSize = adjustDetailEntryCol.size();
            int totalRowSize = parentBudgetEntrySize * controlInfoSize;
            if (totalRowSize <= 0) {
                return false;
            }

            // Rows are created in one batch, and filling assumes their indexes are consecutive
            // from the first one returned.
            int[] newEntryRowIndexArr = model.batchCreateNewEntryRow("realbudgetentry", totalRowSize);

            int beginRowIndex = newEntryRowIndexArr[0];
            for (DynamicObject validProBudgetItem : validProBudgetItemArr) {
                BigDecimal performAmt = validProBudgetItem.getBigDecimal("performamt");
                for (DynamicObject adjustDetail : adjustDetailEntryCol) {
                    DynamicObject undertakeOrg = adjustDetail.getDynamicObject("undertakeorg");
                    Date undertakePeriod = adjustDetail.getDate("undertakeperiod");

                    model.setValue("realundertakeorg", undertakeOrg, beginRowIndex);
                    model.setValue("realundertakeperiod", undertakePeriod, beginRowIndex);
                    model.setValue("realbudgetitem", validProBudgetItem.get("budgetitem"), beginRowIndex);
                    model.setValue("realprobudgetname", validProBudgetItem.getString("name"), beginRowIndex);
                    model.setValue("realproname", adjustDetail.get("entryproname"), beginRowIndex);
                    model.setValue("realpronumber", adjustDetail.get("entrypronumber"), beginRowIndex);
                    model.setValue("realproid", adjustDetail.get("entryproid"), beginRowIndex);

                    // 按预算项执行金额占项目总执行金额的比例分摊
                    BigDecimal beforeAmt = adjustDetail.getBigDecimal("beforeamt");
                    BigDecimal currentAmt = adjustDetail.getBigDecimal("currentamt");
                    // When the project's total executed amount is zero, the before, current and
                    // difference amounts stay unset and only the descriptive columns are filled.
                    if (proTotalPerformAmt.compareTo(BigDecimal.ZERO) != 0) {
                        // Example: a before amount of 1000, an item executed amount of 300 and a
                        // project total of 1200 give 1000 × 300 / 1200 = 250, kept to 10 decimal
                        // places with half-up rounding. The amounts across all items of one
                        // adjustment row add back up to the original, apart from rounding.
                        BigDecimal afterBeforeAmt = beforeAmt.multiply(performAmt).divide(proTotalPerformAmt, 10, RoundingMode.HALF_UP);
                        BigDecimal afterCurrentAmt = currentAmt.multiply(performAmt).divide(proTotalPerformAmt, 10, RoundingMode.HALF_UP);

                        model.setValue("realbeforeamt", afterBeforeAmt, beginRowIndex);
                        model.setValue("realundertakeamt", afterCurrentAmt, beginRowIndex);
                        model.setValue("realdifferenceamt", afterCurrentAmt.subtract(afterBeforeAmt), beginRowIndex);
                    }

                    beginRowIndex++;
                }
            }

        } else {
            // Any other split type copies each adjustment row one-for-one, using its own budget
            // item, name and amounts without recalculating them. Row j of the new entry is paired
            // with the adjustment row at the same position.
            int size = adjustDetailEntryCol.size();
            int[] entryRowIndexArr = model.batchCreateNewEntryRow("realbudgetentry", size);
            int i = 0;

            for (int j : entryRowIndexArr) {
                DynamicObject adjustDetailEntry = adjustDetailEntryCol.get(i++);

                DynamicObject undertakeOrg = adjustDetailEntry.getDynamicObject("undertakeorg");
                Date undertakePeriod = adjustDetailEntry.getDate("undertakeperiod");
                model.setValue("realundertakeorg", undertakeOrg, j);
                model.setValue("realundertakeperiod", undertakePeriod, j);
                model.setValue("realbudgetitem", adjustDetailEntry.get("adjustbudgetitem"), j);
                model.setValue("realproname", adjustDetailEntry.get("entryproname"), j);
                model.setValue("realpronumber", adjustDetailEntry.get("entrypronumber"), j);
                model.setValue("realproid", adjustDetailEntry.get("entryproid"), j);
                model.setValue("realprobudgetname", adjustDetailEntry.get("adjustbudgetitemname"), j);
                model.setValue("realbeforeamt", adjustDetailEntry.get("beforeamt"), j);
                model.setValue("realundertakeamt", adjustDetailEntry.get("currentamt"), j);
                model.setValue("realdifferenceamt", adjustDetailEntry.get("differenceamt"), j);

            }
        }
        return true;
    }

    /**
     * Returns the project's budget execution rows that come from outside sources and have no
     * parent, meaning only the top-level budget items, with the fields needed to allocate and
     * total. Both setRealBudgetEntry and getProjectTotalAmtMap depend on this exact filter.
     */
    public static DynamicObject[] getValidProBudgetItemArr(Object projectId) {
        // 只可以分摊到父级（没有上级项目预算）
        QFilter notLeafFilter = new QFilter("parent", "=", 0);
        QFilter outBudgetItemFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        QFilter projectFilter = new QFilter("project", "=", projectId);
        DynamicObject[] outBudgetItemArr = BusinessDataServiceHelper.load("pmas_projectbudgetperform",
            "parent,budgetitem,name,budgetamount,performamt,remainamt,remainrate", new QFilter[] {projectFilter, outBudgetItemFilter, notLeafFilter});
        return outBudgetItemArr;
    }

    /**
     * Adds up performamt and budgetamount over the same top-level outside budget items and returns
     * them under the keys "performAmt" and "budgetAmt". A project with no such items gives zero
     * for both.
     */
    public static Map<String, BigDecimal> getProjectTotalAmtMap(Object projectId) {
        Map<String, BigDecimal> projectTotalAmtMap = new HashMap<>(16);
        DynamicObject[] outBudgetItemArr = getValidProBudgetItemArr(projectId);
        BigDecimal proTotalPerformAmt = BigDecimal.ZERO;
        BigDecimal proTotalBudgetAmt = BigDecimal.ZERO;
        for (DynamicObject outBudgetItem : outBudgetItemArr) {
            proTotalPerformAmt = proTotalPerformAmt.add(outBudgetItem.getBigDecimal("performamt"));
            proTotalBudgetAmt = proTotalBudgetAmt.add(outBudgetItem.getBigDecimal("budgetamount"));
        }
        projectTotalAmtMap.put("performAmt", proTotalPerformAmt);
        projectTotalAmtMap.put("budgetAmt", proTotalBudgetAmt);
        return projectTotalAmtMap;
    }

    /**
     * 构建来源明细行数据。
     */
    public void buildSubCostSourceEntity(DynamicObject projectBudget, DynamicObject performEntry, DynamicObject subCostSourceEntity,
                                         Long currentBillId) {
        // 校验完全相同重复来源明细：一条来源明细只录入一次
        long sourceBillId = Long.parseLong(performEntry.getPkValue().toString());
        // The query joins bills to entries to sub-entries and finds other bills that already use
        // this source id, skipping bills whose status is 'C'.
        String sql = "select tpp.fbillno billno from t_pmco_procostsplit tpp, t_pmco_procostsplitentry tppe, "
                + "t_pmco_costsplitsubentry sub where tpp.fid = tppe.fid and tppe.fentryid = sub.fentryid "
                + "and sub.fsourceid = " + sourceBillId
                + " and tpp.fid != " + currentBillId
                + " and tpp.fbillstatus != 'C'";
        // The query runs on the database route of the pmco_procostsplit entity, so it reads the
        // same store as that form.
        List<String> referenceBillNoList =
                DB.query(new DBRoute(EntityMetadataCache.getDataEntityType("pmco_procostsplit").getDBRouteKey()), sql, rs -> {
                    List<String> result = new ArrayList<>(16);
                    while (rs.next()) {
                        result.add(rs.getObject("billno").toString());
                    }
                    return result;
                });
        StringBuilder tipMessageBuilder = new StringBuilder();
        if (!CollectionUtils.isEmpty(referenceBillNoList)) {
            // Each conflicting bill number goes on its own line in the message, and the source's
            // own bill number is inserted as the first placeholder.
            String referenceBillNos = String.join("\n", referenceBillNoList);
            tipMessageBuilder.append(String.format(
                    ResManager.loadKDString("费用明细【%1$s】，正在单据：%2$s的分摊流转中，本次不自动导入费用来源明细。",
                            "ProCostSplitBudgetHelper_2", "pmgt-pmco-business"),
                    performEntry.getString("billno"), referenceBillNos));
        }
        if (StringUtils.isNotEmpty(tipMessageBuilder.toString())) {
            throw new KDBizException(tipMessageBuilder.toString());
        }

        // 校验费用明细已分摊完：费用明细被分摊完毕，则不自动导入来源费用明细
        subCostSourceEntity.set("sourceid", sourceBillId);
        subCostSourceEntity.set("sourcenumber", performEntry.getString("billno"));
        subCostSourceEntity.set("sourcename", performEntry.getString("billname"));
        subCostSourceEntity.set("sourcebudget", projectBudget);
        BigDecimal amount = performEntry.getBigDecimal("billamt");
        QFilter budgetItemFilter =
                new QFilter("procostsplitentry.budgetitem", "=", projectBudget.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        String selectedProperties = "id";
        DynamicObject[] splitedCostArray = BusinessDataServiceHelper.load("pmco_procostsplit",
                selectedProperties, new QFilter[] {budgetItemFilter, billStatusFilter});
        // Adds up sourcesplitcost from the cost source rows of every checked cost split bill that
        // references this budget and has a row with the same source id. Each bill is loaded in
        // full, one at a time, because the first load fetched only the id.
        BigDecimal splitedAmt = Arrays.stream(splitedCostArray)
                .map(it -> BusinessDataServiceHelper.loadSingle(it.getPkValue(),
                        "pmco_procostsplit"))
                .map(it -> it.getDynamicObjectCollection("procostsplitentry"))
                .flatMap(Collection::stream)
                .map(it -> it.getDynamicObjectCollection("costsourceentity"))
                .flatMap(Collection::stream)
                .filter(it -> it.getLong("sourceid") == sourceBillId)
                .map(it -> it.getBigDecimal("sourcesplitcost"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Returns early when the source is already fully split, for example a billamt of 500 with
        // 500 already split. The amount fields on the row are then left as they were.
        if (splitedAmt.compareTo(amount) >= 0) {
            return;
        }
        subCostSourceEntity.set("sourceamount", amount);
        subCostSourceEntity.set("sourcesplitedcost", splitedAmt);
        // The whole remainder is proposed as this split. Example: a billamt of 500 with 200
        // already split gives sourcesplitcost 300. The remaining cost is then 500 - 200 - 300,
        // which is always zero at this point.
        BigDecimal sourceRemindCost = amount.subtract(splitedAmt);
        subCostSourceEntity.set("sourcesplitcost", sourceRemindCost);
        subCostSourceEntity.set("sourceremindcost", amount.subtract(splitedAmt).subtract(sourceRemindCost));
    }
}
