/*
 * Loads a project's valid outside-sourced budget into an initialization bill and books the bill's
 * opening amounts against the project's budget controls. On the form, checkProject gates the
 * project choice and loadDataByProject copies the budget tree into the bill's entry rows, giving
 * each row a new id and relinking parents. collectInitAmt with updateParentAmt roll an edited
 * amount up the tree, and autoSumInitAmount totals the leaf rows into the header. When the bill is
 * committed or withdrawn, updateBudgetCtrl adds or subtracts its amounts on the total and yearly
 * control records, then writes or invalidates the execution records.
 */
package kd.pmgt.pmco.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;

public class BudgetDataInitHelper {

    /**
     * 检查项目的合法性
     *
     * @param project 项目
     * @param view    视图
     * @return 校验结果 true为合法
     */
    public static boolean checkProject(DynamicObject project, IFormView view) {
        // A missing project counts as valid, so clearing the project field is never blocked here.
        if (project == null) {
            return true;
        }
        QFilter projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
        DynamicObject budgetDataInit = BusinessDataServiceHelper.loadSingle("budget_data_init", new QFilter[]{projectFilter});
        // Only one initialization bill may exist per project; any existing one, whatever its
        // state, blocks a new bill.
        if (budgetDataInit != null) {
            view.showTipNotification(ResManager.loadKDString("项目已编制初始化录入单据，请在原单据上修改。", "BudgetDataInitHelper_0", "pmgt-pmco-business"));
            return false;
        }
        boolean hasProBudgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(project.getLong("id"));
        QFilter isValidFilter = new QFilter("isvalid", QCP.equals, "1");
        QFilter budgetProjectFilter = new QFilter("project", QCP.equals, project.getPkValue());
        QFilter outBudgetItemFilter = new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject validBudget = BusinessDataServiceHelper.loadSingle("pmas_budget", new QFilter[]{isValidFilter, budgetProjectFilter, outBudgetItemFilter});
        // Both conditions must hold: the project must use the newer budget control and have a
        // valid budget with the OUT source type.
        if (!hasProBudgetCtrl || validBudget == null) {
            view.showTipNotification(ResManager.loadKDString("项目尚未编制预算或未预算升级，无法初始化。", "BudgetDataInitHelper_1", "pmgt-pmco-business"));
            return false;
        }
        return true;
    }

    /**
     * 加载项目的预算数据
     *
     * @param project 项目
     * @param view    视图
     */
    public static void loadDataByProject(DynamicObject project, IFormView view) {
        IDataModel model = view.getModel();
        // With no project, every header amount, the stage and the year are reset and all entry
        // rows are removed, leaving an empty bill.
        if (project == null) {
            model.setValue("projcetbugamt", BigDecimal.ZERO);
            model.setValue("prooutbudgetsumamt", BigDecimal.ZERO);
            model.setValue("proyearbudgetamt", BigDecimal.ZERO);
            model.setValue("outamount", BigDecimal.ZERO);
            model.setValue("initoccupyamt", BigDecimal.ZERO);
            model.setValue("inituseamt", BigDecimal.ZERO);
            model.setValue("budgetstage", null);
            model.setValue("year", null);
            model.deleteEntryData("treeentryentity");
        } else {
            QFilter tProjectFilter = new QFilter("tproject", QCP.equals, project.getPkValue());
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{tProjectFilter});
            // Without a total control record the method returns silently and leaves the form's
            // previous values in place.
            if (totalBudgetCtrl == null) {
                return;
            }
            model.setValue("projcetbugamt", totalBudgetCtrl.getBigDecimal("proappamt"));
            model.setValue("prooutbudgetsumamt", totalBudgetCtrl.getBigDecimal("tbudgetamt"));
            QFilter isValidFilter = new QFilter("isvalid", QCP.equals, "1");
            QFilter projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
            QFilter outBudgetItemFilter = new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject validBudget = BusinessDataServiceHelper.loadSingle("pmas_budget", new QFilter[]{isValidFilter, projectFilter, outBudgetItemFilter});
            if (validBudget == null) {
                view.showTipNotification(ResManager.loadKDString("项目尚未编制预算或未预算升级，无法初始化。", "BudgetDataInitHelper_1", "pmgt-pmco-business"));
                clearDataWithProjectYear(view);
                return;
            }
            // The budget year is converted in the JVM's default time zone, so the year number
            // follows the server clock's zone.
            Date budgetYear = validBudget.getDate("year");
            int budgetYearInt = budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            // The yearly control must exist for the same calendar year as the budget; YEAR(yyear)
            // compares only the year part of the stored date.
            QFilter yearFilter = new QFilter("YEAR(yyear)", QCP.equals, budgetYearInt);
            QFilter ctrlProFilter = new QFilter("yproject", QCP.equals, project.getPkValue());
            boolean exists = QueryServiceHelper.exists("pmas_ybudgetctrl", new QFilter[]{ctrlProFilter, yearFilter});
            if (!exists) {
                view.showTipNotification(ResManager.loadKDString("项目尚未编制预算或未预算升级，无法初始化。", "BudgetDataInitHelper_1", "pmgt-pmco-business"));
                clearDataWithProjectYear(view);
                return;
            }
            model.setValue("year", validBudget.get("year"));
            // Existing rows are removed before the copy, so reloading the same project does not
            // duplicate rows.
            model.deleteEntryData("treeentryentity");
            model.setValue("budgetstage", validBudget.get("budgetstage"));
            model.setValue("proyearbudgetamt", validBudget.get("totalyearamt"));
            model.setValue("outamount", validBudget.get("totalamount"));
            DynamicObjectCollection budgetEntry = validBudget.getDynamicObjectCollection("treeentryentity");
            DynamicObjectCollection budgetInitEntry = model.getEntryEntity("treeentryentity");
            // Maps each budget entry id to the new initialization entry id, so the parent links
            // can be rewritten after all rows exist.
            HashMap<Long, Long> idMaps = new HashMap<>(16);
            int i = 0;
            // Ids are allocated in one batch, one per budget row, and handed out in iteration
            // order by the counter i.
            long[] ids = DB.genLongIds("t_pmco_budget_init_entry", budgetEntry.size());
            for (DynamicObject budget : budgetEntry) {
                DynamicObject initEntry = new DynamicObject(budgetInitEntry.getDynamicObjectType());
                Long pkValue = (Long) budget.getPkValue();
                idMaps.put(pkValue, ids[i]);
                // The new id is set as the row's primary key directly, so the mapping in idMaps
                // and the row's own id always match.
                model.getDataEntityType().getPrimaryKey().setValueFast(initEntry, ids[i]);
                ++i;
                initEntry.set("seq", budget.get("seq"));
                // The pid copied here still points at budget entry ids; the loop below rewrites
                // it.
                initEntry.set("pid", budget.get("pid"));
                initEntry.set("probudgetitem", budget.get("projectbudgetitem"));
                initEntry.set("budgetamt", budget.get("itemtotalamount"));
                initEntry.set("yearbudgetamt", budget.get("budgetamount"));
                budgetInitEntry.add(initEntry);
            }
            // 将上级行标识从预算分录ID映射为新生成的初始化分录ID
            for (DynamicObject initEntry : budgetInitEntry) {
                Long newPid = idMaps.get(initEntry.getLong("pid"));
                initEntry.set("pid", newPid == null ? 0L : newPid);
            }
            TreeEntryGrid entryTree = (TreeEntryGrid) view.getControl("treeentryentity");
            // The tree is shown expanded so that every row, including deep leaf rows, is visible
            // for entry.
            entryTree.setCollapse(false);
            // The entry cache is refreshed after the pid rewrite so the model and the grid see the
            // final parent links before the view redraws.
            model.updateEntryCache(budgetInitEntry);
            view.updateView("treeentryentity");
            // Any id that appears as some row's pid is a parent. Rows outside this set are leaves.
            Set<Long> parentSet = budgetInitEntry.stream().map(dyn -> dyn.getLong("pid")).collect(Collectors.toSet());

            for (int index = 0; index < budgetInitEntry.size(); ++index) {
                DynamicObject initEntry = budgetInitEntry.get(index);
                long id = initEntry.getLong("id");
                // Parent rows are locked for the occupy and use amounts because their values come
                // from rolling up their children. Only leaf rows take input.
                if (parentSet.contains(id)) {
                    model.setValue("leaf", false, index);
                    view.setEnable(Boolean.FALSE, index, new String[]{"entryinitoccupyamt", "entryinituseamt"});
                } else {
                    model.setValue("leaf", true, index);
                    view.setEnable(Boolean.TRUE, index, new String[]{"entryinitoccupyamt", "entryinituseamt"});
                }
            }
        }

    }

    /**
     * 清除年度预算相关数据
     *
     * @param view 视图
     */
    public static void clearDataWithProjectYear(IFormView view) {
        // Unlike the no-project branch, year and the header totals from the total control are
        // kept; only year-budget values, the init amounts and the rows are reset.
        IDataModel model = view.getModel();
        model.setValue("outamount", BigDecimal.ZERO);
        model.setValue("budgetstage", null);
        model.setValue("proyearbudgetamt", BigDecimal.ZERO);
        model.setValue("initoccupyamt", BigDecimal.ZERO);
        model.setValue("inituseamt", BigDecimal.ZERO);
        model.deleteEntryData("treeentryentity");
    }

    /**
     * 将选中行的金额汇总到上级行
     *
     * @param key  字段标识
     * @param view 视图
     */
    public static void collectInitAmt(String key, IFormView view) {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) view.getControl("treeentryentity");
        // Only the first selected row is rolled up; with no selection nothing happens.
        int[] selectRows = treeEntryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        if (selectRows.length > 0) {
            updateParentAmt(entryEntity.get(selectRows[0]), entryEntity, key, view);
        }
    }

    /**
     * 逐级更新上级行金额为其下级行金额合计
     *
     * @param row             行信息
     * @param treeEntryEntity 预算初始化分录
     * @param amtName         字段标识
     * @param view            视图
     */
    public static void updateParentAmt(DynamicObject row, DynamicObjectCollection treeEntryEntity, String amtName, IFormView view) {
        IDataModel model = view.getModel();
        // A pid of 0 marks a top row, where the recursion ends and the grid is redrawn once with
        // all updated parents.
        long pid = row.getLong("pid");
        if (pid == 0L) {
            view.updateView("treeentryentity");
        } else {
            // The parent is found by a linear scan of the rows, so each level costs one pass over
            // the entry.
            Optional<DynamicObject> optional = treeEntryEntity.stream().filter(dyn -> dyn.getLong("id") == pid).findFirst();
            // If no row carries the pid, the recursion stops without calling updateView, so
            // earlier parent updates are not redrawn here.
            if (optional.isPresent()) {
                DynamicObject parent = optional.get();
                // The parent's new value is the sum over all of its direct children, not just the
                // changed one; for example children of 120 and 50 give the parent 170. A child
                // with a null amount here would fail in BigDecimal::add.
                BigDecimal childSummary = treeEntryEntity.stream().filter(dyn -> dyn.getLong("pid") == parent.getLong("id"))
                        .map(dyn -> dyn.getBigDecimal(amtName)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The parent is written directly on the row object inside beginInit/endInit, so
                // the change is made in the model's init mode rather than through setValue.
                model.beginInit();
                parent.set(amtName, childSummary);
                model.endInit();
                // Recurses with the parent so that each ancestor up to the top row is recomputed
                // from its updated children.
                updateParentAmt(parent, treeEntryEntity, amtName, view);
            }
        }
    }

    /**
     * 汇总叶子行的初始化金额到表头
     *
     * @param view 视图
     */
    public static void autoSumInitAmount(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
        // Only leaf rows are summed because parents already hold their children's totals; a parent
        // of 170 over leaves 120 and 50 gives 170, not 340.
        BigDecimal initOccupyAmt = entryEntity.stream().filter(dyn -> dyn.getBoolean("leaf"))
                .map(dyn -> dyn.getBigDecimal("entryinitoccupyamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal initUseAmt = entryEntity.stream().filter(dyn -> dyn.getBoolean("leaf"))
                .map(dyn -> dyn.getBigDecimal("entryinituseamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The current-year usage is totalled separately from the earlier usage, and the two are
        // booked differently in updateBudgetCtrl and logBudgetRecord.
        BigDecimal initYearUseAmt = entryEntity.stream().filter(dyn -> dyn.getBoolean("leaf"))
                .map(dyn -> dyn.getBigDecimal("entryinityearuseamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("initoccupyamt", initOccupyAmt);
        model.setValue("inituseamt", initUseAmt);
        model.setValue("inityearuseamt", initYearUseAmt);
    }

    /**
     * 更新预算控制
     *
     * @param data  单据数据
     * @param isAdd true: 新增  false：撤销
     */
    public static void updateBudgetCtrl(DynamicObject data, boolean isAdd) {
        // The bill must have a project; its total control record is looked up by that project.
        DynamicObject project = data.getDynamicObject("project");
        QFilter tProjectFilter = new QFilter("tproject", QCP.equals, project.getPkValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{tProjectFilter});
        // Without a total control record nothing is changed and no execution records are written
        // or invalidated.
        if (totalBudgetCtrl == null) {
            return;
        }
        BigDecimal initOccupyAmt = data.getBigDecimal("initoccupyamt");
        BigDecimal tOccupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
        BigDecimal initUseAmt = data.getBigDecimal("inituseamt");
        BigDecimal initYearUseAmt = data.getBigDecimal("inityearuseamt");
        BigDecimal tUseAmt = totalBudgetCtrl.getBigDecimal("tusageamt");
        // Adding and withdrawing use the same amounts with opposite signs, so a withdrawal
        // reverses an earlier addition only if the bill's amounts have not changed in between.
        if (isAdd) {
            totalBudgetCtrl.set("toccupyamt", tOccupyAmt.add(initOccupyAmt));
            // Total usage includes both earlier usage and current-year usage; for example
            // inituseamt 300 and inityearuseamt 200 raise tusageamt by 500.
            totalBudgetCtrl.set("tusageamt", tUseAmt.add(initUseAmt).add(initYearUseAmt));
        } else {
            totalBudgetCtrl.set("toccupyamt", tOccupyAmt.subtract(initOccupyAmt));
            totalBudgetCtrl.set("tusageamt", tUseAmt.subtract(initUseAmt).subtract(initYearUseAmt));
        }
        DynamicObjectCollection initEntry = data.getDynamicObjectCollection("treeentryentity");
        // Rows are keyed by budget item id; if two rows share an item, the merge function keeps
        // the first row, so the later row's amounts are not applied to the details.
        Map<Long, DynamicObject> budgetItemMap = initEntry.stream().collect(Collectors.toMap(
                dyn -> dyn.getDynamicObject("probudgetitem").getLong("id"), dyn -> dyn, (existing, replacement) -> existing));
        DynamicObjectCollection details = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
        for (DynamicObject detail : details) {
            DynamicObject budget = detail.getDynamicObject("budget");
            Long budgetId = budget.getLong("id");
            // Detail lines whose budget item has no row in the bill are left unchanged.
            if (budgetItemMap.containsKey(budgetId)) {
                DynamicObject initData = budgetItemMap.get(budgetId);
                BigDecimal entryInitOccupyAmt = initData.getBigDecimal("entryinitoccupyamt");
                BigDecimal occupyAmt = detail.getBigDecimal("occupyamt");
                BigDecimal entryInitUseAmt = initData.getBigDecimal("entryinituseamt");
                BigDecimal entryInitYearUseAmt = initData.getBigDecimal("entryinityearuseamt");
                BigDecimal useAmt = detail.getBigDecimal("usageamt");
                if (isAdd) {
                    detail.set("occupyamt", occupyAmt.add(entryInitOccupyAmt));
                    // As on the header, a detail's usage takes both the earlier and the
                    // current-year use of the matching row.
                    detail.set("usageamt", useAmt.add(entryInitUseAmt).add(entryInitYearUseAmt));
                } else {
                    detail.set("occupyamt", occupyAmt.subtract(entryInitOccupyAmt));
                    detail.set("usageamt", useAmt.subtract(entryInitUseAmt).subtract(entryInitYearUseAmt));
                }
            }
        }
        // The total control is saved before the yearly one is loaded, so a missing yearly record
        // still leaves the total control changes saved.
        SaveServiceHelper.update(totalBudgetCtrl);
        QFilter projectFilter = new QFilter("yproject", QCP.equals, project.getPkValue());
        // The yearly control is limited to the OUT budget type, matching the source type used when
        // the budget was loaded.
        QFilter budgetTypeFilter = new QFilter("ybudgettype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        Date billYear = data.getDate("year");
        // The year number is taken from the bill's year date formatted as four digits, for example
        // a date in the bill year 2023 gives 2023.
        int year = Integer.parseInt(sdf.format(billYear));
        QFilter yearFilter = new QFilter("YEAR(yyear)", QCP.equals, year);
        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{budgetTypeFilter, projectFilter, yearFilter});
        // When no yearly control exists, the method returns here, so the execution records below
        // are neither written nor invalidated.
        if (yearBudgetCtrl == null) {
            return;
        }
        BigDecimal yUseAmt = yearBudgetCtrl.getBigDecimal("yusageamt");
        if (isAdd) {
            // The yearly control only takes the current-year use; earlier usage belongs to
            // previous years and is left out here.
            yearBudgetCtrl.set("yusageamt", yUseAmt.add(initYearUseAmt));
        } else {
            yearBudgetCtrl.set("yusageamt", yUseAmt.subtract(initYearUseAmt));
        }
        DynamicObjectCollection yearDetails = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
        for (DynamicObject detail : yearDetails) {
            DynamicObject budget = detail.getDynamicObject("budget");
            Long budgetId = budget.getLong("id");
            if (budgetItemMap.containsKey(budgetId)) {
                DynamicObject initData = budgetItemMap.get(budgetId);
                // The yearly detail is moved by the row's current-year use only, not by
                // entryinituseamt.
                BigDecimal entryInitUseAmt = initData.getBigDecimal("entryinityearuseamt");
                BigDecimal useAmt = detail.getBigDecimal("usageamt");
                if (isAdd) {
                    detail.set("usageamt", useAmt.add(entryInitUseAmt));
                } else {
                    detail.set("usageamt", useAmt.subtract(entryInitUseAmt));
                }
            }
        }
        SaveServiceHelper.update(yearBudgetCtrl);
        // Execution records are written on addition and invalidated on withdrawal, after both
        // control records have been saved.
        if (isAdd) {
            logBudgetRecord(data);
        } else {
            invalidBudgetRecord(data);
        }
    }

    /**
     * 预算执行记录写入
     *
     * @param data 单据数据
     */
    public static void logBudgetRecord(DynamicObject data) {
        Date year = data.getDate("year");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("budget_data_init");
        DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("treeentryentity");
        List<DynamicObject> budgetExeRecordList = new ArrayList<>();
        // All records from one call share this business date for occupy and current-year use;
        // optime is taken again for each record.
        Date currentDate = new Date();
        for (DynamicObject entity : entryEntity) {
            BigDecimal occupyAmt = entity.getBigDecimal("entryinitoccupyamt");
            BigDecimal useAmt = entity.getBigDecimal("entryinituseamt");
            BigDecimal yearUseAmt = entity.getBigDecimal("entryinityearuseamt");
            // A row yields up to three records, one for each positive amount; zero or negative
            // amounts are skipped, so a row with all amounts zero writes nothing.
            if (occupyAmt.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject occupyBudgetExeRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
                // An occupy record uses the take control type and carries no year.
                occupyBudgetExeRecord.set("optype", BudgetControlTargetEnum.BUDGETOCCUPY.getValue());
                occupyBudgetExeRecord.set("opaction", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
                occupyBudgetExeRecord.set("budgettype", BudgetSourceTypeEnum.OUT.getValue());
                occupyBudgetExeRecord.set("project", data.get("project"));
                occupyBudgetExeRecord.set("probudget", entity.get("probudgetitem"));
                occupyBudgetExeRecord.set("controltype", BudgetControlTypeEnum.TAKEOPERATION.getValue());
                occupyBudgetExeRecord.set("bizdate", currentDate);
                occupyBudgetExeRecord.set("bizbillmark", "budget_data_init");
                occupyBudgetExeRecord.set("bizbillname", entityType.getDisplayName());
                occupyBudgetExeRecord.set("billid", data.getPkValue());
                occupyBudgetExeRecord.set("billno", data.get("billno"));
                occupyBudgetExeRecord.set("currency", data.get("currency"));
                occupyBudgetExeRecord.set("amount", entity.getBigDecimal("entryinitoccupyamt"));
                occupyBudgetExeRecord.set("oricurrency", data.get("currency"));
                occupyBudgetExeRecord.set("oriamount", entity.getBigDecimal("entryinitoccupyamt"));
                occupyBudgetExeRecord.set("org", data.get("org"));
                occupyBudgetExeRecord.set("bizuser", data.get("creator"));
                occupyBudgetExeRecord.set("optime", new Date());
                occupyBudgetExeRecord.set("iseffect", true);
                budgetExeRecordList.add(occupyBudgetExeRecord);
            }
            // Current-year usage is recorded with the bill's year as the year value.
            if (yearUseAmt.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject useBudgetExeRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
                useBudgetExeRecord.set("optype", BudgetControlTargetEnum.BUDGETUSE.getValue());
                useBudgetExeRecord.set("opaction", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
                useBudgetExeRecord.set("budgettype", BudgetSourceTypeEnum.OUT.getValue());
                useBudgetExeRecord.set("project", data.get("project"));
                useBudgetExeRecord.set("probudget", entity.get("probudgetitem"));
                useBudgetExeRecord.set("controltype", BudgetControlTypeEnum.EXECOPERATION.getValue());
                useBudgetExeRecord.set("year", year);
                useBudgetExeRecord.set("bizdate", currentDate);
                useBudgetExeRecord.set("bizbillmark", "budget_data_init");
                useBudgetExeRecord.set("bizbillname", entityType.getDisplayName());
                useBudgetExeRecord.set("billid", data.getPkValue());
                useBudgetExeRecord.set("billno", data.get("billno"));
                useBudgetExeRecord.set("currency", data.get("currency"));
                useBudgetExeRecord.set("amount", entity.getBigDecimal("entryinityearuseamt"));
                useBudgetExeRecord.set("oricurrency", data.get("currency"));
                useBudgetExeRecord.set("oriamount", entity.getBigDecimal("entryinityearuseamt"));
                useBudgetExeRecord.set("org", data.get("org"));
                useBudgetExeRecord.set("bizuser", data.get("creator"));
                useBudgetExeRecord.set("optime", new Date());
                useBudgetExeRecord.set("iseffect", true);
                budgetExeRecordList.add(useBudgetExeRecord);
            }
            // Earlier usage is booked to the year before the bill's year, with the business date
            // set to that same shifted date.
            if (useAmt.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject useBudgetExeRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
                useBudgetExeRecord.set("optype", BudgetControlTargetEnum.BUDGETUSE.getValue());
                useBudgetExeRecord.set("opaction", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
                useBudgetExeRecord.set("budgettype", BudgetSourceTypeEnum.OUT.getValue());
                useBudgetExeRecord.set("project", data.get("project"));
                useBudgetExeRecord.set("probudget", entity.get("probudgetitem"));
                useBudgetExeRecord.set("controltype", BudgetControlTypeEnum.EXECOPERATION.getValue());
                Calendar instance = Calendar.getInstance();
                instance.setTime(year);
                // Moves the bill's year date back by one year, for example from the bill year 2023
                // to 2022.
                instance.add(Calendar.YEAR, -1);
                Date lastYearDate = instance.getTime();
                useBudgetExeRecord.set("year", lastYearDate);
                useBudgetExeRecord.set("bizdate", lastYearDate);
                useBudgetExeRecord.set("bizbillmark", "budget_data_init");
                useBudgetExeRecord.set("bizbillname", entityType.getDisplayName());
                useBudgetExeRecord.set("billid", data.getPkValue());
                useBudgetExeRecord.set("billno", data.get("billno"));
                useBudgetExeRecord.set("currency", data.get("currency"));
                useBudgetExeRecord.set("amount", entity.getBigDecimal("entryinituseamt"));
                useBudgetExeRecord.set("oricurrency", data.get("currency"));
                useBudgetExeRecord.set("oriamount", entity.getBigDecimal("entryinituseamt"));
                useBudgetExeRecord.set("org", data.get("org"));
                useBudgetExeRecord.set("bizuser", data.get("creator"));
                useBudgetExeRecord.set("optime", new Date());
                useBudgetExeRecord.set("iseffect", true);
                budgetExeRecordList.add(useBudgetExeRecord);
            }
        }
        // All records of the bill are saved in one call, after every row has been processed.
        SaveServiceHelper.save(budgetExeRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * 将预算执行数据置为无效
     *
     * @param data 单据数据
     */
    public static void invalidBudgetRecord(DynamicObject data) {
        // Records are matched by the bill's key in string form and only those still in effect are
        // loaded, so a second withdrawal finds nothing to change.
        QFilter billIdFilter = new QFilter("billid", QCP.equals, data.getPkValue().toString());
        QFilter effectFilter = new QFilter("iseffect", QCP.equals, true);
        // Only the iseffect field is loaded, which is the only field changed before the update.
        DynamicObject[] recordList = BusinessDataServiceHelper.load("pmas_budgetexerecord", "iseffect", new QFilter[]{billIdFilter, effectFilter});
        for (DynamicObject record : recordList) {
            // Records are kept and marked not in effect rather than deleted.
            record.set("iseffect", false);
        }

        // All matched records are updated together in one call; an empty result leaves nothing to
        // update.
        SaveServiceHelper.update(recordList);
    }
}
