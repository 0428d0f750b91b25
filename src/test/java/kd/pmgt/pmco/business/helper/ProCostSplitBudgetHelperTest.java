/*
 * Drives ProCostSplitBudgetHelper through budget checks, budget execution records, payment cost
 * details, Excel export, real budget rows and cost source rows, on data each test builds. A
 * cost-controlled project and two budgets, Civil at 1000 and Fitting at 500, are created anew for
 * every test and shared by costSplit and adjustedBill. Budget tests chain updateProBudget calls so
 * that validateBudget sees the records an earlier operation left, and effectiveRecords reads those
 * records back, summed per operation and budget. The export tests read the written workbook back
 * with Apache POI, and the cost source tests combine saved bills with rows inserted by raw SQL.
 */
package kd.pmgt.pmco.business.helper;

import static kd.pmgt.pmco.business.helper.TestData.addRow;
import static kd.pmgt.pmco.business.helper.TestData.assertAmount;
import static kd.pmgt.pmco.business.helper.TestData.create;
import static kd.pmgt.pmco.business.helper.TestData.date;
import static kd.pmgt.pmco.business.helper.TestData.saved;
import static kd.pmgt.pmco.business.helper.TestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

class ProCostSplitBudgetHelperTest {
    /**
     * Declared before the budgets because field initializers run in order and budget() reads this
     * field; placed below them, the budgets would get a null project.
     */
    private final DynamicObject project = saved("bd_project", "costcontrol", true);
    private final DynamicObject civil = budget("Civil", "1000");
    private final DynamicObject fitting = budget("Fitting", "500");

    private DynamicObject budget(String name, String budgetAmount) {
        return saved("pmas_projectbudget", "name", name, "budgetamount", new BigDecimal(budgetAmount), "sourcetype", "0",
                "project", project);
    }

    /** A saved single-project cost split bill with one entry per budget/amount pair, all updating the budget. */
    private DynamicObject costSplit(Object... budgetAmounts) {
        // Every bill built here has the number CS-<project pk>, which the audit test checks on the
        // use record.
        DynamicObject bill = create("pmco_procostsplit", "project", project, "billno", "CS-" + project.getPkValue(),
                "billname", "split", "creator", saved("bos_user"), "createtime", date(2026, 3, 1), "currency", saved("bd_currency"));
        // Arguments come in budget and amount-string pairs; an odd count throws
        // ArrayIndexOutOfBoundsException, and a null budget gives an entry without a budget item.
        for (int i = 0; i < budgetAmounts.length; i += 2) {
            addRow(bill, "procostsplitentry", "budgetitem", budgetAmounts[i], "costamt", new BigDecimal((String) budgetAmounts[i + 1]),
                    "needupdatebudget", true);
        }
        SaveServiceHelper.save(bill);
        return bill;
    }

    /** The bill's effective execution records: "optype budget" to amount. */
    private static Map<String, BigDecimal> effectiveRecords(DynamicObject bill) {
        Map<String, BigDecimal> effective = new TreeMap<>();
        // Only effective records are read, so records that a later operation replaces drop out of
        // the map.
        QFilter filter = new QFilter("billid", "=", bill.getPkValue()).and("iseffect", "=", true);
        for (DynamicObject record : BusinessDataServiceHelper.load("pmas_budgetexerecord", "", new QFilter[]{filter})) {
            // Amounts under one key are summed. Map.equals compares the BigDecimal values with
            // equals, so scale matters: 300 + 200 gives 500 with scale 0, which matches new
            // BigDecimal("500").
            effective.merge(record.getString("optype") + " " + record.getDynamicObject("probudget").getString("name"),
                    record.getBigDecimal("amount"), BigDecimal::add);
        }
        return effective;
    }

    private static BudgetValidateInfo validate(DynamicObject bill, String operation) {
        return ProCostSplitBudgetHelper.validateBudget(new ExtendedDataEntity(bill), operation);
    }

    @Test
    void validateBudgetPassesSubmitWithinAvailable() {
        // Civil needs 300 + 200 = 500 of 1000 and Fitting needs 100 of 500, so both fit.
        BudgetValidateInfo info = validate(costSplit(civil, "300", civil, "200", fitting, "100"), "submit");

        assertTrue(info.isSuccess());
        assertTrue(info.getErrorMessages().isEmpty());
    }

    @Test
    void validateBudgetFailsSubmitBeyondAvailableNamingBudget() {
        // A first bill occupies 600 of Civil, leaving 400.
        ProCostSplitBudgetHelper.updateProBudget(costSplit(civil, "600"), "submit");

        // Each Civil entry alone, 300 or 200, fits in 400, but their sum 500 does not, so the
        // check must total all entries per budget; Fitting's 100 of 500 still fits.
        BudgetValidateInfo info = validate(costSplit(civil, "300", civil, "200", fitting, "100"), "submit");

        assertFalse(info.isSuccess());
        // Errors are keyed by the budget pk as a string, only Civil appears, and its message names
        // the budget.
        assertEquals(List.of(civil.getPkValue().toString()), new ArrayList<>(info.getErrorMessages().keySet()));
        assertTrue(info.getErrorMessages().get(civil.getPkValue().toString()).contains("Civil"));
    }

    @Test
    void validateBudgetChecksEachOperationAgainstBillsOwnRecords() {
        DynamicObject bill = costSplit(civil, "600");
        ProCostSplitBudgetHelper.updateProBudget(bill, "submit");
        // After submit the bill occupies 600. Audit passing means the bill's own occupation is not
        // charged a second time, since 600 + 600 = 1200 would exceed 1000.
        assertTrue(validate(bill, "unsubmit").isSuccess());
        assertTrue(validate(bill, "audit").isSuccess());
        // unaudit fails while the bill has only occupy records.
        assertFalse(validate(bill, "unaudit").isSuccess());

        ProCostSplitBudgetHelper.updateProBudget(bill, "audit");
        assertTrue(validate(bill, "unaudit").isSuccess());
        // After audit the records are use records, so unaudit passes and unsubmit fails.
        assertFalse(validate(bill, "unsubmit").isSuccess());
        // For save the result is null, not a success.
        assertNull(validate(bill, "save"));
    }

    @Test
    void validateBudgetSkipsEntriesThatDoNotUpdateBudget() {
        DynamicObject newControlProject = saved("bd_project", "costcontrol", true);
        // This project is cost-controlled and also has a total budget control record; the
        // multi-project entry below uses it.
        saved("pmas_totalbudgetctrl", "tproject", newControlProject);
        // The first entry has no budget item, and the second is switched off in memory after
        // saving, so neither is checked.
        DynamicObject bill = costSplit(null, "100", civil, "100");
        bill.getDynamicObjectCollection("procostsplitentry").get(1).set("needupdatebudget", false);
        DynamicObject multiProject = create("pmco_procostsplit", "enablemultipro", true);
        addRow(multiProject, "procostsplitentry", "entryproject", newControlProject, "budgetitem", civil, "costamt", BigDecimal.TEN,
                "needupdatebudget", true);
        // A null result, not a failure, means there was nothing to check.
        assertNull(validate(bill, "submit"));
        // A multi-project entry whose project has a total budget control record is also left
        // unchecked.
        assertNull(validate(multiProject, "submit"));

        // Changed only in memory on the shared project object, which the next bill references.
        project.set("costcontrol", false);
        DynamicObject withoutCostControl = costSplit(civil, "5000");
        // 5000 is far over Civil's 1000, yet without cost control the check returns null, while
        // updateProBudget still writes an occupy record for the full 5000.
        assertNull(validate(withoutCostControl, "submit"));
        ProCostSplitBudgetHelper.updateProBudget(withoutCostControl, "submit");
        assertEquals(Map.of("occupy Civil", new BigDecimal("5000")), effectiveRecords(withoutCostControl));
    }

    @Test
    void updateProBudgetMovesRecordsThroughSubmitAuditUnauditUnsubmit() {
        DynamicObject auditor = saved("bos_user");
        // The use record's bizuser must be this current user, not the bill's creator, who is
        // another saved user.
        RequestContext.get().setCurrUserId(auditor.getLong("id"));
        DynamicObject bill = costSplit(civil, "300", civil, "200", fitting, "100");

        ProCostSplitBudgetHelper.updateProBudget(bill, "submit");
        // Submit occupies each budget: Civil 300 + 200 = 500 and Fitting 100.
        assertEquals(Map.of("occupy Civil", new BigDecimal("500"), "occupy Fitting", new BigDecimal("100")), effectiveRecords(bill));

        ProCostSplitBudgetHelper.updateProBudget(bill, "audit");
        // Audit turns occupation into use: the occupy records stop being effective and use records
        // carry the same amounts.
        assertEquals(Map.of("use Civil", new BigDecimal("500"), "use Fitting", new BigDecimal("100")), effectiveRecords(bill));
        DynamicObject use = BusinessDataServiceHelper.loadSingle("pmas_budgetexerecord", new QFilter[]{
                new QFilter("billid", "=", bill.getPkValue()).and("optype", "=", "use")});
        assertEquals(auditor.getPkValue(), use.getDynamicObject("bizuser").getPkValue());
        assertEquals("CS-" + project.getPkValue(), use.get("billno"));

        // Unaudit brings back the occupy amounts; unsubmit then leaves no effective record.
        ProCostSplitBudgetHelper.updateProBudget(bill, "unaudit");
        assertEquals(Map.of("occupy Civil", new BigDecimal("500"), "occupy Fitting", new BigDecimal("100")), effectiveRecords(bill));

        ProCostSplitBudgetHelper.updateProBudget(bill, "unsubmit");
        assertTrue(effectiveRecords(bill).isEmpty());
    }

    @Test
    void updateCostDetailsMakesOneRowPerPaidContractInCost() {
        DynamicObject currency = saved("bd_currency");
        DynamicObject dimension = saved("pmbs_costdimension");
        // Of the budget item's two cost items only inDimension belongs to the bill's dimension, so
        // only it gets a sub-row.
        DynamicObject inDimension = saved("pmbs_costitem", "costdimension", dimension);
        DynamicObject budgetItem = create("pmbs_budgetitem");
        addRow(budgetItem, "costitem", "fbasedataid", inDimension);
        addRow(budgetItem, "costitem", "fbasedataid", saved("pmbs_costitem", "costdimension", saved("pmbs_costdimension")));
        SaveServiceHelper.save(budgetItem);
        DynamicObject proBudget = saved("pmas_projectbudget", "budgetitem", budgetItem);
        // The one contract expected in the result: in cost, under payment control, with budget
        // proBudget.
        DynamicObject contract = saved("pmct_outcontract", "isincost", true, "contractpaycontrol", "paycontrol",
                "totalamount", new BigDecimal("10000"), "budgetitem", proBudget);
        // notInCost is not in cost and settleControl is under settlement control; both still get
        // payment rows below so that their exclusion is tested.
        DynamicObject notInCost = saved("pmct_outcontract", "isincost", false);
        DynamicObject settleControl = saved("pmct_outcontract", "isincost", true, "contractpaycontrol", "settlecontrol");
        // Checked payment application for the project: progress 3000 and prepayment 1000 on the
        // contract.
        DynamicObject paymentApply = create("pmct_paymentapply", "billstatus", "C", "project", project);
        addRow(paymentApply, "entryentity", "entrycontract", contract, "paymenttype", "progress", "applyamount",
                new BigDecimal("3000"), "contcurrency", currency);
        addRow(paymentApply, "entryentity", "entrycontract", contract, "paymenttype", "prepayment", "applyamount", new BigDecimal("1000"));
        addRow(paymentApply, "entryentity", "entrycontract", notInCost, "paymenttype", "progress", "applyamount", BigDecimal.ONE);
        addRow(paymentApply, "entryentity", "entrycontract", settleControl, "paymenttype", "progress", "applyamount", BigDecimal.ONE);
        // Checked payment on the contract: progress 2000 and prepayment 500.
        DynamicObject applyPay = create("pmct_applymentpay", "billstatus", "C", "project", project, "contract", contract);
        addRow(applyPay, "paydetailentry", "paytype", "progress", "curpayamt", new BigDecimal("2000"));
        addRow(applyPay, "paydetailentry", "paytype", "prepayment", "curpayamt", new BigDecimal("500"));
        // Earlier checked split in the same dimension: 1500 on the contract and 800 on notInCost.
        DynamicObject earlierSplit = create("pmco_payapplycostsplit", "billstatus", "C", "costdimension", dimension);
        addRow(earlierSplit, "costdetails", "contract", contract, "cursplitamt", new BigDecimal("1500"));
        addRow(earlierSplit, "costdetails", "contract", notInCost, "cursplitamt", new BigDecimal("800"));
        SaveServiceHelper.save(paymentApply, applyPay, earlierSplit);
        IDataModel model = new FormView("pmco_payapplycostsplit").getModel();
        DynamicObject orgCurrency = saved("bd_currency");
        // The org's currency, not the payment's contract currency, is expected on the detail row.
        model.setValue("org", saved("bos_org", "currency", orgCurrency));
        model.setValue("costdimension", dimension);
        model.setValue("project", project);
        DynamicObjectCollection costDetails = model.getEntryEntity("costdetails");

        ProCostSplitBudgetHelper.updateCostDetails(costDetails, null, model);

        assertEquals(1, costDetails.size());
        DynamicObject detail = costDetails.get(0);
        assertEquals(contract.getPkValue(), detail.getDynamicObject("contract").getPkValue());
        assertSame(orgCurrency, detail.get("costcurrency"));
        assertAmount("10000", detail.get("conamount"));
        // Only progress payments count: 3000 + 2000 = 5000, leaving out the 1000 and 500
        // prepayments.
        assertAmount("5000", detail.get("sumpayappamt"));
        assertAmount("1500", detail.get("hissplitamt"));
        // The current split is the paid amount not yet split, 5000 - 1500 = 3500, and all of it
        // goes to the single sub-row.
        assertAmount("3500", detail.get("cursplitamt"));
        DynamicObjectCollection subRows = detail.getDynamicObjectCollection("costsplitdetails");
        assertEquals(1, subRows.size());
        assertEquals(proBudget.getPkValue(), subRows.get(0).getDynamicObject("probudget").getPkValue());
        assertEquals(inDimension.getPkValue(), subRows.get(0).getDynamicObject("costitem").getPkValue());
        assertAmount("3500", subRows.get(0).get("splitamount"));
        // The sub-row holds the model's dimension object itself.
        assertSame(dimension, subRows.get(0).get("subcostdimension"));

        // An empty contract list filters nothing in either pass, as null does.
        costDetails.clear();
        ProCostSplitBudgetHelper.updateCostDetails(costDetails, new ArrayList<>(), model);
        assertAmount("5000", costDetails.get(0).get("sumpayappamt"));
    }

    private static List<List<String>> exportedRows(boolean multiProject) throws Exception {
        FormView view = new FormView("pmco_procostsplit");
        IDataModel model = view.getModel();
        model.setValue("billno", "CS-EXP");
        model.setValue("enablemultipro", multiProject);
        model.batchCreateNewEntryRow("procostsplitentry", 1);
        // The org name is a LocaleString and the project name a plain string; both are exported as
        // their text.
        model.setValue("entryorg", create("bos_org", "name", new LocaleString("Org")), 0);
        model.setValue("entryproject", create("bd_project", "name", "Metro"), 0);
        model.setValue("budgetitem", create("pmas_projectbudget", "name", "Civil"), 0);
        // Exported as 12.35: two decimals with halves rounded up, where half-even rounding would
        // give 12.34.
        model.setValue("costamt", new BigDecimal("12.345"), 0);
        model.setValue("needupdatebudget", true, 0);

        ProCostSplitBudgetHelper.exportDetail(view);

        // The view's downloads hold the file as a URI, which the test opens as a local path.
        Path file = Path.of(URI.create(view.getDownloads().get(0)));
        // The title depends on the multi-project flag and is used both in the file name, after the
        // bill number, and as the sheet name.
        String title = multiProject ? "多项目综合成本分摊明细。" : "项目综合成本分摊明细";
        assertEquals("CS-EXP" + title + ".xlsx", file.getFileName().toString());
        List<List<String>> rows = new ArrayList<>();
        try (InputStream in = Files.newInputStream(file); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals(title, sheet.getSheetName());
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                // getStringCellValue throws on numeric cells, so every exported cell, amounts
                // included, has to be written as text.
                row.forEach(cell -> cells.add(cell.getStringCellValue()));
                rows.add(cells);
            }
        }
        return rows;
    }

    @Test
    void exportDetailWritesGridToWorkbookForDownload() throws Exception {
        // A single-project bill exports only the budget and amount columns; needupdatebudget is
        // not exported.
        assertEquals(List.of(List.of("项目预算", "成本金额"), List.of("Civil", "12.35")), exportedRows(false));
    }

    @Test
    void exportDetailShowsOrgAndProjectOnlyOnMultiProjectBill() throws Exception {
        // A multi-project bill adds org and project columns in front of them.
        assertEquals(List.of(List.of("组织", "项目", "项目预算", "成本金额"), List.of("Org", "Metro", "Civil", "12.35")),
                exportedRows(true));
    }

    /** A cost split bill of the project with two adjustment rows: 1000 to 1200 and 600 to 0. */
    private IDataModel adjustedBill(DynamicObject billProject) {
        IDataModel model = new FormView("pmco_procostsplit").getModel();
        model.setValue("project", billProject);
        // An empty leftover row; the row counts in the tests show setRealBudgetEntry removes it.
        model.batchCreateNewEntryRow("realbudgetentry", 1);
        // Each triple is before, current and difference: 1000 to 1200 is +200, and 600 to 0 is
        // -600.
        String[][] amounts = {{"1000", "1200", "200"}, {"600", "0", "-600"}};
        for (String[] amount : amounts) {
            // The realproname values the tests expect come from entryproname here.
            addRow(model.getDataEntity(), "adjustdetailentry", "adjustbudgetitem", civil, "adjustbudgetitemname", "Civil",
                    "entryproname", "Metro", "beforeamt", new BigDecimal(amount[0]), "currentamt", new BigDecimal(amount[1]),
                    "differenceamt", new BigDecimal(amount[2]));
        }
        return model;
    }

    private DynamicObject performItem(DynamicObject itemProject, String name, String performAmount, Object... more) {
        DynamicObject item = create("pmas_projectbudgetperform", "project", itemProject, "sourcetype", "0", "name", name,
                "budgetitem", saved("pmbs_budgetitem"), "performamt", new BigDecimal(performAmount));
        // Extra key and value pairs set or override fields, such as parent or sourcetype.
        for (int i = 0; i < more.length; i += 2) {
            item.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(item);
        return item;
    }

    @Test
    void setRealBudgetEntrySplitsAdjustmentsInProportionToTopItems() {
        DynamicObject first = performItem(project, "Top 1", "300");
        performItem(project, "Top 2", "600");
        performItem(project, "Top 3", "300");
        // Child has a parent and Inside has sourcetype 1, so neither is a top item and the shares
        // stay 300 : 600 : 300 of 1200, that is 1/4, 1/2 and 1/4; counting them would change the
        // shares.
        performItem(project, "Child", "900", "parent", first);
        performItem(project, "Inside", "900", "sourcetype", "1");
        IDataModel model = adjustedBill(project);

        assertTrue(ProCostSplitBudgetHelper.setRealBudgetEntry(model, create("pmas_budget", "splittype", "totalamtsplit")));

        assertEquals(6, model.getEntryRowCount("realbudgetentry"));
        // Each top item gets one row per adjustment. Before 1000 splits 250/500/250, current 1200
        // splits 300/600/300 and difference 200 splits 50/100/50; the second adjustment gives
        // 150/300/150, 0 and -150/-300/-150.
        String[][] expected = {{"Top 1", "250", "300", "50"}, {"Top 1", "150", "0", "-150"}, {"Top 2", "500", "600", "100"},
                {"Top 2", "300", "0", "-300"}, {"Top 3", "250", "300", "50"}, {"Top 3", "150", "0", "-150"}};
        for (int row = 0; row < expected.length; row++) {
            assertEquals(expected[row][0], model.getValue("realprobudgetname", row));
            assertEquals("Metro", model.getValue("realproname", row));
            assertAmount(expected[row][1], model.getValue("realbeforeamt", row));
            assertAmount(expected[row][2], model.getValue("realundertakeamt", row));
            assertAmount(expected[row][3], model.getValue("realdifferenceamt", row));
        }
        // Real rows take the perform item's budget item.
        assertEquals(first.get("budgetitem"), model.getValue("realbudgetitem", 0));
    }

    @Test
    void setRealBudgetEntryWithoutProportionOrTotalSplit() {
        DynamicObject zeroProject = saved("bd_project");
        // The only top item has 0 performed, so no share can be computed.
        performItem(zeroProject, "Idle", "0");
        IDataModel zero = adjustedBill(zeroProject);
        assertTrue(ProCostSplitBudgetHelper.setRealBudgetEntry(zero, create("pmas_budget", "splittype", "totalamtsplit")));
        assertEquals(2, zero.getEntryRowCount("realbudgetentry"));
        assertEquals("Idle", zero.getValue("realprobudgetname", 0));
        // Rows are still made, one per adjustment, but their amounts stay empty.
        assertNull(zero.getValue("realbeforeamt", 0));
        assertNull(zero.getValue("realundertakeamt", 1));

        IDataModel noItems = adjustedBill(saved("bd_project"));
        // A project with no perform items gives false and an empty grid, and the leftover row from
        // adjustedBill is gone.
        assertFalse(ProCostSplitBudgetHelper.setRealBudgetEntry(noItems, create("pmas_budget", "splittype", "totalamtsplit")));
        assertEquals(0, noItems.getEntryRowCount("realbudgetentry"));

        // With itemsplit the adjustment rows are copied one to one without perform items: row 1 is
        // Civil with 600, 0 and -600.
        assertTrue(ProCostSplitBudgetHelper.setRealBudgetEntry(noItems, create("pmas_budget", "splittype", "itemsplit")));
        assertEquals(2, noItems.getEntryRowCount("realbudgetentry"));
        assertSame(civil, noItems.getValue("realbudgetitem", 1));
        assertEquals("Civil", noItems.getValue("realprobudgetname", 1));
        assertAmount("600", noItems.getValue("realbeforeamt", 1));
        assertAmount("0", noItems.getValue("realundertakeamt", 1));
        assertAmount("-600", noItems.getValue("realdifferenceamt", 1));
    }

    private DynamicObject checkedSplitOf(DynamicObject source, String splitCost) {
        // A status C bill whose Civil entry has a cost source sub-row recording splitCost as
        // already split from the source.
        DynamicObject bill = create("pmco_procostsplit", "billstatus", "C");
        DynamicObject entry = addRow(bill, "procostsplitentry", "budgetitem", civil);
        addRow(entry, "costsourceentity", "sourceid", source.getPkValue(), "sourcesplitcost", new BigDecimal(splitCost));
        SaveServiceHelper.save(bill);
        return bill;
    }

    @Test
    void buildSubCostSourceEntityProposesWhatIsLeftOfSource() {
        DynamicObject source = saved("pmco_costsource", "billno", "FEE-1", "billname", "Survey", "billamt", new BigDecimal("500"));
        // 200 of the source's 500 is already split by a checked bill.
        checkedSplitOf(source, "200");
        DynamicObject row = create("pmco_costsourceentity");

        new ProCostSplitBudgetHelper().buildSubCostSourceEntity(civil, source, row, 1L);

        assertEquals(source.getPkValue(), row.get("sourceid"));
        assertEquals("FEE-1", row.get("sourcenumber"));
        assertEquals("Survey", row.get("sourcename"));
        assertSame(civil, row.get("sourcebudget"));
        assertAmount("500", row.get("sourceamount"));
        assertAmount("200", row.get("sourcesplitedcost"));
        // The proposal is what is left, 500 - 200 = 300, which leaves 500 - 200 - 300 = 0
        // remaining.
        assertAmount("300", row.get("sourcesplitcost"));
        assertAmount("0", row.get("sourceremindcost"));
    }

    @Test
    void buildSubCostSourceEntityRefusesSourceInLiveBillAndLeavesFullySplitSource() throws Exception {
        DynamicObject source = saved("pmco_costsource", "billno", "FEE-2", "billamt", new BigDecimal("500"));
        long sourceId = source.getLong("id");
        // Raw rows, with sourceId and sourceId + 1 as ids, give the source a bill CS-LIVE in
        // status B and a bill CS-DONE in status C.
        sql("insert into t_pmco_procostsplit values (?, ?, ?), (?, ?, ?)", sourceId, "CS-LIVE", "B", sourceId + 1, "CS-DONE", "C");
        sql("insert into t_pmco_procostsplitentry values (?, ?), (?, ?)", sourceId, sourceId, sourceId + 1, sourceId + 1);
        sql("insert into t_pmco_costsplitsubentry values (?, ?), (?, ?)", sourceId, sourceId, sourceId + 1, sourceId);
        ProCostSplitBudgetHelper helper = new ProCostSplitBudgetHelper();

        // The source is held by CS-LIVE, still in status B, so the call is refused with a message
        // naming the source number and that bill.
        KDBizException refused = assertThrows(KDBizException.class,
                () -> helper.buildSubCostSourceEntity(civil, source, create("pmco_costsourceentity"), 1L));
        assertEquals("费用明细【FEE-2】，正在单据：CS-LIVE的分摊流转中，本次不自动导入费用来源明细。", refused.getMessage());

        // Checked splits of 200 and 300 use up the full 500.
        checkedSplitOf(source, "200");
        checkedSplitOf(source, "300");
        DynamicObject row = create("pmco_costsourceentity");
        // Passing sourceId, which is CS-LIVE's own id, the call no longer throws; with nothing
        // left to split, the amount and split cost stay unset.
        helper.buildSubCostSourceEntity(civil, source, row, sourceId);
        assertEquals(sourceId, row.get("sourceid"));
        assertNull(row.get("sourceamount"));
        assertNull(row.get("sourcesplitcost"));
    }
}
