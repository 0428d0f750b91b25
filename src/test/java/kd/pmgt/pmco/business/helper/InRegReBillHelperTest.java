/*
 * Exercises InRegReBillHelper on a revenue recognition bill view whose grid, inrevrbillentry,
 * lists source bills. Each test builds the view with recognitionBill, which ties grid row 0 to a
 * fetch entry through the form meta number. It then calls clickBill, selectBill or linkClickBill
 * and checks what the view shows or what the model holds. clickBill's list filter is checked by
 * running it again through BusinessDataServiceHelper in listedIds, so the expected ids come from
 * saved data rather than from the shape of the filter.
 */
package kd.pmgt.pmco.business.helper;

import static kd.pmgt.pmco.business.helper.TestData.addRow;
import static kd.pmgt.pmco.business.helper.TestData.assertAmount;
import static kd.pmgt.pmco.business.helper.TestData.create;
import static kd.pmgt.pmco.business.helper.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InRegReBillHelperTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own currency. sourceBill puts
     * this same object on every entry row, which lets selectBill's currency be checked by
     * identity.
     */
    private final DynamicObject currency = saved("bd_currency");

    /** A recognition bill whose fetch entry for the type has the formula; row 0 holds the type. */
    private static FormView recognitionBill(String billType, String formulaJson) {
        FormView view = new FormView("pmco_inrevrecognbill");
        IDataModel model = view.getModel();
        DynamicObject recognition = create("pmco_inrevrecognition");
        // The amount and currency paths name fields of the source bill's entryentity rows, which
        // is where sourceBill writes amounts; the selectBill test expects revamt to be their
        // total.
        addRow(recognition, "inrevfetchentry", "structnumber", billType, "formulajson", formulaJson,
                "amtsourcefieldnumber", "entryentity.amount", "currencyfieldnumber", "entryentity.currency");
        model.setValue("inrevrecognition", recognition);
        model.batchCreateNewEntryRow("inrevrbillentry", 1);
        // Row 0's form meta number equals the fetch entry's structnumber, and the tests rely on
        // this link for the helper to pick the formula and bill type of the row.
        model.setValue("formmeta", create("bos_formmeta", "number", billType), 0);
        return view;
    }

    private static List<Object> listedIds(FormView view) {
        // Takes the first form the helper showed and reloads its entity with the list's own
        // QFilters, so the returned pks are exactly the bills the list would offer, in load order.
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        DynamicObject[] listed = BusinessDataServiceHelper.load(list.getFormId(), "id",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        return Arrays.stream(listed).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private DynamicObject sourceBill(String billType, String billNo, String... amounts) {
        DynamicObject bill = create(billType, "billno", billNo, "billname", "name of " + billNo);
        for (String amount : amounts) {
            // A null amount leaves that row's amount empty; the selectBill test uses it to show
            // such a row adds nothing to the total.
            addRow(bill, "entryentity", "amount", amount == null ? null : new BigDecimal(amount), "currency", currency);
        }
        SaveServiceHelper.save(bill);
        return bill;
    }

    private static ListSelectedRowCollection selection(DynamicObject... bills) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject bill : bills) {
            // Each selected row carries the bill's pk and its number, the two values a list
            // selection returns.
            rows.add(new ListSelectedRow(bill.getPkValue(), bill.getString("billno")));
        }
        return rows;
    }

    @Test
    void clickBillListsBillsPassingFormulaAndNotInGrid() {
        String billType = "pmct_incomeapply";
        DynamicObject passing = saved(billType, "billstatus", "C");
        DynamicObject inGrid = saved(billType, "billstatus", "C");
        // Its status A fails the formula, so it must not be listed.
        saved(billType, "billstatus", "A");
        FormView view = recognitionBill(billType, "[{\"field\": \"billstatus\", \"op\": \"=\", \"value\": \"C\"}]");
        // A second grid row already holds inGrid while row 0 stays empty, so inGrid is excluded
        // although it passes the formula.
        view.getModel().batchCreateNewEntryRow("inrevrbillentry", 1);
        view.getModel().setValue("entrybillpk", inGrid.getPkValue(), 1);

        InRegReBillHelper.clickBill(view, new IFormPlugin() {
        });

        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals(billType, list.getFormId());
        assertTrue(list.isMultiSelect());
        assertEquals(billType, list.getCustomParam("entity"));
        // selectBill's tests pass this same action id in their ClosedCallBackEvent.
        assertEquals("entry_bill_no_select", list.getCloseCallBack().getActionId());
        assertEquals(List.of(passing.getPkValue()), listedIds(view));
    }

    @Test
    void clickBillFormulaComparesNumbersByValueAndReferencesByPk() {
        String billType = "pmct_incomeinvoice";
        DynamicObject customer = saved("bd_customer");
        // 100.00 and the formula value 100 differ only in scale, so this bill is kept only if
        // numbers compare by value; 99.5 falls under and 250 belongs to another customer.
        DynamicObject kept = saved(billType, "amount", new BigDecimal("100.00"), "customer", customer);
        DynamicObject under = saved(billType, "amount", new BigDecimal("99.5"), "customer", customer);
        DynamicObject otherCustomer = saved(billType, "amount", new BigDecimal("250"), "customer", saved("bd_customer"));
        // The customer condition gives a bare pk, so a reference field is matched on its pk; both
        // conditions must hold.
        FormView view = recognitionBill(billType, "[{\"field\": \"amount\", \"op\": \">=\", \"value\": 100},"
                + " {\"field\": \"customer\", \"op\": \"=\", \"value\": " + customer.getPkValue() + "}]");

        // The helper is expected to accept a null plugin.
        InRegReBillHelper.clickBill(view, null);
        assertEquals(List.of(kept.getPkValue()), listedIds(view));

        // A whitespace-only formula applies no condition, so all three bills come back in the
        // order they were saved.
        FormView blank = recognitionBill(billType, " ");
        InRegReBillHelper.clickBill(blank, null);
        assertEquals(List.of(kept.getPkValue(), under.getPkValue(), otherCustomer.getPkValue()), listedIds(blank));
    }

    @Test
    void selectBillFillsCurrentRowAndInsertsRowsBelow() {
        String billType = "pmct_incomecontract";
        // IC-1's amounts 100, empty and 20.5 give revamt 120.5; IC-3 has no entry rows and gives
        // 0.
        DynamicObject first = sourceBill(billType, "IC-1", "100", null, "20.5");
        DynamicObject second = sourceBill(billType, "IC-2", "7");
        DynamicObject third = sourceBill(billType, "IC-3");
        // History sums thisrevamt from earlier recognition bills in status C or B: IC-1 gets 100 +
        // 50 = 150 and IC-2 gets 30, while the draft's 1000 in status A is left out.
        DynamicObject checked = saved("pmco_inrevrecognbill", "billstatus", "C");
        addRow(checked, "inrevrbillentry", "entrybillpk", first.getPkValue(), "thisrevamt", new BigDecimal("100"));
        DynamicObject submitted = create("pmco_inrevrecognbill", "billstatus", "B");
        addRow(submitted, "inrevrbillentry", "entrybillpk", first.getPkValue(), "thisrevamt", new BigDecimal("50"));
        addRow(submitted, "inrevrbillentry", "entrybillpk", second.getPkValue(), "thisrevamt", new BigDecimal("30"));
        DynamicObject draft = create("pmco_inrevrecognbill", "billstatus", "A");
        addRow(draft, "inrevrbillentry", "entrybillpk", first.getPkValue(), "thisrevamt", new BigDecimal("1000"));
        SaveServiceHelper.save(checked, submitted, draft);
        FormView view = recognitionBill(billType, "");
        IDataModel model = view.getModel();
        // Row 1 holds KEPT so the test can see that the second and third picks are inserted above
        // it rather than written over it.
        model.batchCreateNewEntryRow("inrevrbillentry", 1);
        model.setValue("entrybillno", "KEPT", 1);

        InRegReBillHelper.selectBill(new ClosedCallBackEvent("entry_bill_no_select", selection(first, second, third)), view);

        // Row 0 took the first pick, two rows were inserted after it, and KEPT moved from row 1 to
        // row 3.
        assertEquals(4, model.getEntryRowCount("inrevrbillentry"));
        DynamicObject[] bills = {first, second, third};
        String[] revAmounts = {"120.5", "7", "0"};
        String[] hisAmounts = {"150", "30", "0"};
        for (int row = 0; row < 3; row++) {
            assertEquals(bills[row].getPkValue(), model.getValue("entrybillpk", row));
            assertEquals(bills[row].getString("billno"), model.getValue("entrybillno", row));
            assertEquals("name of " + bills[row].getString("billno"), model.getValue("entrybillname", row));
            // Inserted rows get the same form meta as row 0.
            assertEquals(billType, ((DynamicObject) model.getValue("formmeta", row)).getString("number"));
            assertAmount(revAmounts[row], model.getValue("revamt", row));
            assertAmount(hisAmounts[row], model.getValue("hisrevamt", row));
        }
        assertSame(currency, model.getValue("entrycurrency", 0));
        assertEquals("KEPT", model.getValue("entrybillno", 3));
        // selectBill is expected to leave nothing in the page cache.
        assertTrue(view.getPageCache().isEmpty());
    }

    @Test
    void selectBillNamesBillByNumberWithoutNameFieldAndIgnoresEmptySelection() {
        // For this bill type the test expects entrybillname to hold the bill number instead of the
        // billname value.
        String billType = "pmct_incomebare";
        DynamicObject bill = sourceBill(billType, "BARE-1", "5");
        FormView view = recognitionBill(billType, "");
        IDataModel model = view.getModel();

        // An empty selection changes nothing, so row 0 stays unfilled.
        InRegReBillHelper.selectBill(new ClosedCallBackEvent("entry_bill_no_select", new ListSelectedRowCollection()), view);
        assertNull(model.getValue("entrybillpk", 0));

        InRegReBillHelper.selectBill(new ClosedCallBackEvent("entry_bill_no_select", selection(bill)), view);
        assertEquals("BARE-1", model.getValue("entrybillname", 0));
        // A single pick fills row 0 and inserts no row.
        assertEquals(1, model.getEntryRowCount("inrevrbillentry"));
    }

    @Test
    void linkClickBillOpensRowBillReadOnlyInNewTab() {
        FormView view = recognitionBill("pmct_incomecontract", "");
        // The helper takes the pk from the clicked row and the form id from that row's form meta,
        // which recognitionBill set.
        view.getModel().setValue("entrybillpk", 42L, 0);

        InRegReBillHelper.linkClickBill(new HyperLinkClickEvent("entrybillno", 0), view);

        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("pmct_incomecontract", shown.getFormId());
        assertEquals(42L, shown.getPkId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }
}
