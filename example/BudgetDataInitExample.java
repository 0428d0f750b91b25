/*
 * Runs one budget data initialization end to end without a user. It saves a project with a valid
 * outside-sourced budget (one parent item over two leaves) and zeroed total and yearly controls.
 * It then opens a new bill, checks and loads the project, types leaf amounts, rolls them up,
 * totals them, saves and books the bill, and prints the rows, header, controls and execution
 * records. The controls must exist before checking and loading, since both read them.
 */
import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmco.business.helper.BudgetDataInitHelper;

/**
 * The library's start: plays the platform's part for a budget data initialization bill. It saves
 * a project with a valid outside budget (one parent, two leaves) and its controls, opens a new
 * bill, loads the budget, enters opening amounts on the leaves, rolls them up, totals them, books
 * the bill and prints what changed.
 */
public class BudgetDataInitExample {
    public static void main(String[] args) {
        DynamicObject project = saved("bd_project", "name", "Metro Line 3");
        DynamicObject parentBudget = saved("pmas_projectbudget", "name", "Civil works");
        DynamicObject earthBudget = saved("pmas_projectbudget", "name", "Earthworks");
        DynamicObject concreteBudget = saved("pmas_projectbudget", "name", "Concrete");
        // Months count from zero, so 0 is January; the yearly control reuses this value, as
        // loading needs its year to match the budget's.
        Date budgetYear = new GregorianCalendar(2026, 0, 1).getTime();

        // Source type "0" is the outside-sourced kind that checkProject accepts; loading copies
        // totalamount and totalyearamt to the bill's header.
        DynamicObject budget = create("pmas_budget", "project", project, "isvalid", true, "sourcetype", "0", "year", budgetYear,
                "totalyearamt", new BigDecimal("400000"), "totalamount", new BigDecimal("1000000"));
        DynamicObjectCollection budgetRows = budget.getDynamicObjectCollection("treeentryentity");
        // pid 0 marks the root and both later rows name id 1 as parent, whose amounts are their
        // sums: 600000 + 400000 = 1000000. Loading gives the rows new ids and relinks pid to them.
        budgetRows.add(row(budgetRows.getDynamicObjectType(), "id", 1L, "seq", 1, "pid", 0L, "projectbudgetitem", parentBudget,
                "itemtotalamount", new BigDecimal("1000000"), "budgetamount", new BigDecimal("400000")));
        budgetRows.add(row(budgetRows.getDynamicObjectType(), "id", 2L, "seq", 2, "pid", 1L, "projectbudgetitem", earthBudget,
                "itemtotalamount", new BigDecimal("600000"), "budgetamount", new BigDecimal("250000")));
        budgetRows.add(row(budgetRows.getDynamicObjectType(), "id", 3L, "seq", 3, "pid", 1L, "projectbudgetitem", concreteBudget,
                "itemtotalamount", new BigDecimal("400000"), "budgetamount", new BigDecimal("150000")));
        SaveServiceHelper.save(budget);

        // Zero start amounts make the printed control amounts equal what this bill adds.
        DynamicObject totalCtrl = create("pmas_totalbudgetctrl", "tproject", project, "proappamt", new BigDecimal("1200000"),
                "tbudgetamt", new BigDecimal("1000000"), "toccupyamt", BigDecimal.ZERO, "tusageamt", BigDecimal.ZERO);
        DynamicObject yearCtrl = create("pmas_ybudgetctrl", "yproject", project, "yyear", budgetYear, "ybudgettype", "0",
                "yusageamt", BigDecimal.ZERO);
        for (DynamicObject item : new DynamicObject[]{parentBudget, earthBudget, concreteBudget}) {
            DynamicObjectCollection details = totalCtrl.getDynamicObjectCollection("tbudgetctrldetail");
            details.add(row(details.getDynamicObjectType(), "budget", item, "occupyamt", BigDecimal.ZERO, "usageamt", BigDecimal.ZERO));
            DynamicObjectCollection yearDetails = yearCtrl.getDynamicObjectCollection("ybudgetctrldetail");
            yearDetails.add(row(yearDetails.getDynamicObjectType(), "budget", item, "usageamt", BigDecimal.ZERO));
        }
        SaveServiceHelper.save(totalCtrl, yearCtrl);

        FormView view = new FormView("budget_data_init");
        IDataModel model = view.getModel();
        model.setValue("billno", "BDI-0001");
        model.setValue("project", project);
        // Prints true: the project has a total control, a valid outside budget and no saved bill.
        System.out.println("checkProject: " + BudgetDataInitHelper.checkProject(project, view));
        // Copies the budget rows, flags childless rows as leaves, enables input only on them and
        // fills the header amounts.
        BudgetDataInitHelper.loadDataByProject(project, view);

        DynamicObjectCollection rows = model.getEntryEntity("treeentryentity");
        // One line per leaf in row order: occupation, earlier use, this year's use.
        String[][] leafAmounts = {{"30000", "20000", "50000"}, {"10000", "5000", "15000"}};
        int leaf = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getBoolean("leaf")) {
                model.setValue("entryinitoccupyamt", new BigDecimal(leafAmounts[leaf][0]), i);
                model.setValue("entryinituseamt", new BigDecimal(leafAmounts[leaf][1]), i);
                model.setValue("entryinityearuseamt", new BigDecimal(leafAmounts[leaf][2]), i);
                ((EntryGrid) view.getControl("treeentryentity")).selectRows(i);
                leaf++;
            }
        }
        // Both leaves share one parent and each rollup sums all of a parent's children, so
        // whichever leaf stays selected fills the parent: 30000 + 10000 = 40000 occupied.
        for (String amount : new String[]{"entryinitoccupyamt", "entryinituseamt", "entryinityearuseamt"}) {
            BudgetDataInitHelper.collectInitAmt(amount, view);
        }
        // Totals leaf rows only, so the parent's rolled-up amounts are not counted twice: 40000,
        // 25000 and 65000 here.
        BudgetDataInitHelper.autoSumInitAmount(view);

        DynamicObject bill = model.getDataEntity();
        // Saving first gives the bill the primary key that its execution records carry as billid.
        SaveServiceHelper.save(bill);
        // true adds the bill's totals to the controls and writes execution records; false takes
        // them back. Here tusageamt becomes 25000 + 65000 = 90000.
        BudgetDataInitHelper.updateBudgetCtrl(bill, true);

        System.out.println("Rows (budget, leaf, occupy, earlier use, this year's use):");
        for (DynamicObject row : rows) {
            System.out.printf("  %-12s %-5s %8s %8s %8s%n", row.getDynamicObject("probudgetitem").getString("name"), row.getBoolean("leaf"),
                    row.getBigDecimal("entryinitoccupyamt"), row.getBigDecimal("entryinituseamt"), row.getBigDecimal("entryinityearuseamt"));
        }
        System.out.printf("Header: initoccupyamt %s, inituseamt %s, inityearuseamt %s%n", model.getValue("initoccupyamt"),
                model.getValue("inituseamt"), model.getValue("inityearuseamt"));
        // Reloads from storage to show what was saved, not the in-memory copies.
        DynamicObject total = BusinessDataServiceHelper.loadSingle(totalCtrl.getPkValue(), "pmas_totalbudgetctrl");
        DynamicObject year = BusinessDataServiceHelper.loadSingle(yearCtrl.getPkValue(), "pmas_ybudgetctrl");
        System.out.printf("Total control: toccupyamt %s, tusageamt %s; yearly control: yusageamt %s%n",
                total.getBigDecimal("toccupyamt"), total.getBigDecimal("tusageamt"), year.getBigDecimal("yusageamt"));
        for (DynamicObject detail : total.getDynamicObjectCollection("tbudgetctrldetail")) {
            System.out.printf("  detail %-12s occupyamt %s, usageamt %s%n", detail.getDynamicObject("budget").getString("name"),
                    detail.getBigDecimal("occupyamt"), detail.getBigDecimal("usageamt"));
        }
        System.out.println("Execution records (type, budget, amount, year, in effect):");
        // Each row gets three records: occupation, this year's use and earlier use.
        for (DynamicObject record : BusinessDataServiceHelper.load("pmas_budgetexerecord", "optype,probudget,amount,year,iseffect",
                new QFilter[]{new QFilter("billid", "=", bill.getPkValue())})) {
            // Occupation records have no year, hence the "-".
            Date recordYear = record.getDate("year");
            System.out.printf("  %-6s %-12s %8s %-4s %s%n", record.getString("optype"), record.getDynamicObject("probudget").getString("name"),
                    record.getBigDecimal("amount"), recordYear == null ? "-" : String.format("%tY", recordYear), record.getBoolean("iseffect"));
        }
    }

    private static DynamicObject create(String entity, Object... values) {
        return row(EntityMetadataCache.getDataEntityType(entity), values);
    }

    /**
     * Saves at once so the object has a primary key before other objects reference it.
     */
    private static DynamicObject saved(String entity, Object... values) {
        DynamicObject object = create(entity, values);
        SaveServiceHelper.save(object);
        return object;
    }

    /**
     * Values alternate field name and value; an odd count fails on the last name's missing value.
     */
    private static DynamicObject row(DynamicObjectType type, Object... values) {
        DynamicObject row = new DynamicObject(type);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }
}
