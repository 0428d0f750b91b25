/*
 * Exercises BudgetDataInitHelper on a saved project whose valid outside budget is a five-item
 * tree, with controls holding non-zero amounts. Each test starts from a fresh project and an
 * unsaved bill form. Shared steps enter leaf amounts, roll them up and total them, and the
 * assertions trace those amounts into the header, the controls and the execution records.
 */
package kd.pmgt.pmco.business.helper;

import static kd.pmgt.pmco.business.helper.TestData.addRow;
import static kd.pmgt.pmco.business.helper.TestData.assertAmount;
import static kd.pmgt.pmco.business.helper.TestData.create;
import static kd.pmgt.pmco.business.helper.TestData.date;
import static kd.pmgt.pmco.business.helper.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BudgetDataInitHelperTest {
    /**
     * Order of the columns in the leaf amounts: occupation, earlier use, this year's use.
     */
    private static final String[] AMOUNTS = {"entryinitoccupyamt", "entryinituseamt", "entryinityearuseamt"};

    /**
     * items[i] is the budget item of row i, both in the budget and in the loaded bill.
     */
    private final DynamicObject[] items = new DynamicObject[5];
    private DynamicObject project;
    private DynamicObject budget;
    private DynamicObject totalCtrl;
    private DynamicObject yearCtrl;
    private FormView view;
    private IDataModel model;

    /** A project whose valid OUT budget is a tree: 1 > 2 > (3, 4) and 1 > 5. */
    @BeforeEach
    void saveProjectUnderNewControl() {
        project = saved("bd_project");
        budget = create("pmas_budget", "project", project, "isvalid", true, "sourcetype", "0", "year", date(2026, 1, 1),
                "budgetstage", "final", "totalyearamt", new BigDecimal("400"), "totalamount", new BigDecimal("1000"));
        // Control amounts start non-zero so the tests can see booking add to them and withdrawal
        // restore them exactly.
        totalCtrl = create("pmas_totalbudgetctrl", "tproject", project, "proappamt", new BigDecimal("1200"),
                "tbudgetamt", new BigDecimal("1000"), "toccupyamt", new BigDecimal("10"), "tusageamt", new BigDecimal("20"));
        // The yearly control's date differs from the budget's but shares its year, and loading
        // succeeds.
        yearCtrl = create("pmas_ybudgetctrl", "yproject", project, "yyear", date(2026, 6, 30), "ybudgettype", "0",
                "yusageamt", new BigDecimal("30"));
        // Parent ids: row 1 is the root, rows 2 and 5 sit under it and rows 3 and 4 under row 2,
        // so rows 3, 4 and 5 (indices 2 to 4) are the leaves.
        long[] pids = {0L, 1L, 2L, 2L, 1L};
        for (int i = 0; i < items.length; i++) {
            items[i] = saved("pmas_projectbudget", "name", "item" + (i + 1));
            // Row i has item total 100(i+1) and budget amount 10(i+1), so each amount shows which
            // row it came from.
            addRow(budget, "treeentryentity", "id", i + 1L, "seq", i + 1, "pid", pids[i], "projectbudgetitem", items[i],
                    "itemtotalamount", new BigDecimal(100 * (i + 1)), "budgetamount", new BigDecimal(10 * (i + 1)));
            // Each total detail starts at occupation 1 and use 2, and each yearly detail at use 3.
            addRow(totalCtrl, "tbudgetctrldetail", "budget", items[i], "occupyamt", BigDecimal.ONE, "usageamt", new BigDecimal("2"));
            addRow(yearCtrl, "ybudgetctrldetail", "budget", items[i], "usageamt", new BigDecimal("3"));
        }
        SaveServiceHelper.save(budget, totalCtrl, yearCtrl);
        view = newBill();
    }

    private FormView newBill() {
        FormView bill = new FormView("budget_data_init");
        model = bill.getModel();
        model.setValue("project", project);
        model.setValue("billno", "BDI-" + project.getPkValue());
        return bill;
    }

    /** Loads the tree, enters the leaves' amounts, rolls them up from both leaf branches and totals them. */
    private DynamicObject enterAndSaveBill() {
        BudgetDataInitHelper.loadDataByProject(project, view);
        // One line per leaf, entered at indices 2 to 4 through leaf + 2.
        String[][] leafAmounts = {{"30", "20", "50"}, {"10", "5", "15"}, {"5", "1", "2"}};
        for (int leaf = 0; leaf < 3; leaf++) {
            for (int a = 0; a < AMOUNTS.length; a++) {
                model.setValue(AMOUNTS[a], new BigDecimal(leafAmounts[leaf][a]), leaf + 2);
            }
        }
        // Row 2 rolls up to its parent at index 1 and on to the root, and row 4 reaches the root
        // directly; each parent sums all its children, so the root ends at 40 + 5 = 45 occupied.
        for (int row : new int[]{2, 4}) {
            ((EntryGrid) view.getControl("treeentryentity")).selectRows(row);
            for (String amount : AMOUNTS) {
                BudgetDataInitHelper.collectInitAmt(amount, view);
            }
        }
        // Leaf totals: 30 + 10 + 5 = 45 occupied, 20 + 5 + 1 = 26 earlier use, 50 + 15 + 2 = 67
        // this year's use.
        BudgetDataInitHelper.autoSumInitAmount(view);
        DynamicObject bill = model.getDataEntity();
        // Saved so the bill has the key that its execution records carry as billid.
        SaveServiceHelper.save(bill);
        return bill;
    }

    private DynamicObject[] records(DynamicObject bill) {
        DynamicObject[] records = BusinessDataServiceHelper.load("pmas_budgetexerecord", "",
                new QFilter[]{new QFilter("billid", "=", bill.getPkValue())});
        // Sorting by id gives a fixed order; the booking test reads three records per row from it,
        // in row order.
        Arrays.sort(records, Comparator.comparingLong(record -> record.getLong("id")));
        return records;
    }

    @Test
    void checkProjectPassesProjectUnderNewControlWithValidOutBudget() {
        assertTrue(BudgetDataInitHelper.checkProject(project, view));
        assertTrue(view.getTipNotifications().isEmpty());
    }

    @Test
    void checkProjectRefusesWithTip() {
        // A null project passes without refusal.
        assertTrue(BudgetDataInitHelper.checkProject(null, view));

        // Once a bill for the project is saved, a second bill for it is refused with a tip.
        SaveServiceHelper.save(model.getDataEntity());
        FormView second = newBill();
        assertFalse(BudgetDataInitHelper.checkProject(project, second));
        assertEquals(List.of("项目已编制初始化录入单据，请在原单据上修改。"), second.getTipNotifications());

        // Neither a project with no total control nor one whose only valid budget has source type
        // "1" passes, and both get the same tip.
        DynamicObject withoutControl = saved("bd_project");
        saved("pmas_budget", "project", withoutControl, "isvalid", true, "sourcetype", "0");
        DynamicObject withoutOutBudget = saved("bd_project");
        saved("pmas_budget", "project", withoutOutBudget, "isvalid", true, "sourcetype", "1");
        saved("pmas_totalbudgetctrl", "tproject", withoutOutBudget);
        for (DynamicObject refused : new DynamicObject[]{withoutControl, withoutOutBudget}) {
            FormView bill = new FormView("budget_data_init");
            assertFalse(BudgetDataInitHelper.checkProject(refused, bill));
            assertEquals(List.of("项目尚未编制预算或未预算升级，无法初始化。"), bill.getTipNotifications());
        }
    }

    @Test
    void loadDataByProjectCopiesTreeWithNewIdsAndRelinkedParents() {
        BudgetDataInitHelper.loadDataByProject(project, view);

        DynamicObjectCollection rows = model.getEntryEntity("treeentryentity");
        assertEquals(5, rows.size());
        List<Long> ids = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        // The new row ids repeat none of the budget's ids 1 to 5, and pid is relinked: ids.get(0)
        // is the new root id.
        assertTrue(ids.stream().noneMatch(id -> id <= 5L), ids::toString);
        long[] expectedPids = {0L, ids.get(0), ids.get(1), ids.get(1), ids.get(0)};
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            assertEquals(expectedPids[i], row.getLong("pid"));
            assertEquals(items[i].getPkValue(), row.getDynamicObject("probudgetitem").getPkValue());
            // budgetamt is filled from itemtotalamount, 100(i+1), not from the budget amount.
            assertAmount(String.valueOf(100 * (i + 1)), row.get("budgetamt"));
            boolean leaf = i >= 2;
            assertEquals(leaf, row.getBoolean("leaf"));
            assertEquals(leaf, view.getEnable("entryinitoccupyamt", i));
            assertEquals(leaf, view.getEnable("entryinituseamt", i));
        }
        // Header: 1200 from proappamt, 1000 from tbudgetamt, 400 from totalyearamt and 1000 from
        // totalamount.
        assertAmount("1200", model.getValue("projcetbugamt"));
        assertAmount("1000", model.getValue("prooutbudgetsumamt"));
        assertAmount("400", model.getValue("proyearbudgetamt"));
        assertAmount("1000", model.getValue("outamount"));
        assertEquals(date(2026, 1, 1), model.getValue("year"));
        assertEquals("final", model.getValue("budgetstage"));
    }

    @Test
    void loadDataByProjectClearsBillWithoutYearlyControlOrProject() {
        BudgetDataInitHelper.loadDataByProject(project, view);
        // After the budget moves to a later year no yearly control matches, so the reload empties
        // the rows and the outside amount and shows a tip, while the total control's 1200 stays.
        budget.set("year", date(2027, 1, 1));
        SaveServiceHelper.update(budget);

        BudgetDataInitHelper.loadDataByProject(project, view);
        assertEquals(0, model.getEntryRowCount("treeentryentity"));
        assertAmount("0", model.getValue("outamount"));
        assertAmount("1200", model.getValue("projcetbugamt"));
        assertEquals(List.of("项目尚未编制预算或未预算升级，无法初始化。"), view.getTipNotifications());

        budget.set("year", date(2026, 1, 1));
        SaveServiceHelper.update(budget);
        BudgetDataInitHelper.loadDataByProject(project, view);
        // A null project clears the bill, including the amounts from the total control and the
        // year.
        BudgetDataInitHelper.loadDataByProject(null, view);
        assertEquals(0, model.getEntryRowCount("treeentryentity"));
        assertAmount("0", model.getValue("projcetbugamt"));
        assertNull(model.getValue("year"));
    }

    @Test
    void collectInitAmtRollsSelectedRowUpToEveryAncestor() {
        BudgetDataInitHelper.loadDataByProject(project, view);
        model.setValue("entryinitoccupyamt", new BigDecimal("30"), 2);
        model.setValue("entryinitoccupyamt", new BigDecimal("10"), 3);
        model.setValue("entryinitoccupyamt", new BigDecimal("5"), 4);
        ((EntryGrid) view.getControl("treeentryentity")).selectRows(3);

        // Only row 3 is selected; its parent at index 1 becomes 30 + 10 = 40 and the root 40 + 5 =
        // 45, summing all children, not just the selected one.
        BudgetDataInitHelper.collectInitAmt("entryinitoccupyamt", view);

        assertAmount("40", model.getValue("entryinitoccupyamt", 1));
        assertAmount("45", model.getValue("entryinitoccupyamt", 0));
    }

    @Test
    void autoSumInitAmountTotalsLeafRowsOnly() {
        enterAndSaveBill();

        // Leaf totals only; the rolled-up parents (40 and 45 occupied) are left out.
        assertAmount("45", model.getValue("initoccupyamt"));
        assertAmount("26", model.getValue("inituseamt"));
        assertAmount("67", model.getValue("inityearuseamt"));
    }

    @Test
    void updateBudgetCtrlBooksBillOnControlsAndWritesRecords() {
        DynamicObject bill = enterAndSaveBill();

        BudgetDataInitHelper.updateBudgetCtrl(bill, true);

        DynamicObject total = BusinessDataServiceHelper.loadSingle(totalCtrl.getPkValue(), "pmas_totalbudgetctrl");
        // 10 + 45 = 55 occupied and 20 + 26 + 67 = 113 used: earlier use and this year's use both
        // add to total use.
        assertAmount("55", total.get("toccupyamt"));
        assertAmount("113", total.get("tusageamt"));
        DynamicObject leafDetail = total.getDynamicObjectCollection("tbudgetctrldetail").get(2);
        // Row index 2's item: occupation 1 + 30 = 31 and use 2 + 20 + 50 = 72.
        assertAmount("31", leafDetail.get("occupyamt"));
        assertAmount("72", leafDetail.get("usageamt"));
        DynamicObject year = BusinessDataServiceHelper.loadSingle(yearCtrl.getPkValue(), "pmas_ybudgetctrl");
        // Only this year's use reaches the yearly control: 30 + 67 = 97, and 3 + 50 = 53 on the
        // item.
        assertAmount("97", year.get("yusageamt"));
        assertAmount("53", year.getDynamicObjectCollection("ybudgetctrldetail").get(2).get("usageamt"));

        DynamicObject[] records = records(bill);
        // Three records for each of the five rows, parents included, give 15.
        assertEquals(15, records.length);
        // Records 6 to 8 belong to row index 2, in the order occupation, this year's use, earlier
        // use.
        DynamicObject occupy = records[6];
        DynamicObject yearUse = records[7];
        DynamicObject earlierUse = records[8];
        assertEquals(items[2].getPkValue(), occupy.getDynamicObject("probudget").getPkValue());
        assertEquals("occupy", occupy.get("optype"));
        assertAmount("30", occupy.get("amount"));
        // The occupation carries no year; this year's use carries the budget's year, and earlier
        // use carries the year before as both its year and its business date.
        assertNull(occupy.get("year"));
        assertEquals("use", yearUse.get("optype"));
        assertAmount("50", yearUse.get("amount"));
        assertEquals(date(2026, 1, 1), yearUse.get("year"));
        assertAmount("20", earlierUse.get("amount"));
        assertEquals(date(2025, 1, 1), earlierUse.get("year"));
        assertEquals(date(2025, 1, 1), earlierUse.get("bizdate"));
        assertEquals("预算数据初始化", occupy.get("bizbillname").toString());
        assertTrue(Arrays.stream(records).allMatch(record -> record.getBoolean("iseffect")));
    }

    @Test
    void updateBudgetCtrlWithdrawalRestoresControlsAndStopsRecords() {
        DynamicObject bill = enterAndSaveBill();
        BudgetDataInitHelper.updateBudgetCtrl(bill, true);

        BudgetDataInitHelper.updateBudgetCtrl(bill, false);

        DynamicObject total = BusinessDataServiceHelper.loadSingle(totalCtrl.getPkValue(), "pmas_totalbudgetctrl");
        assertAmount("10", total.get("toccupyamt"));
        assertAmount("20", total.get("tusageamt"));
        for (DynamicObject detail : total.getDynamicObjectCollection("tbudgetctrldetail")) {
            assertAmount("1", detail.get("occupyamt"));
            assertAmount("2", detail.get("usageamt"));
        }
        DynamicObject year = BusinessDataServiceHelper.loadSingle(yearCtrl.getPkValue(), "pmas_ybudgetctrl");
        assertAmount("30", year.get("yusageamt"));
        assertAmount("3", year.getDynamicObjectCollection("ybudgetctrldetail").get(2).get("usageamt"));
        DynamicObject[] records = records(bill);
        // All 15 records are kept, but none stays in effect.
        assertEquals(15, records.length);
        assertTrue(Arrays.stream(records).noneMatch(record -> record.getBoolean("iseffect")));
    }
}
