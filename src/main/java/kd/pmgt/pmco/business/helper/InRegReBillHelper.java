/*
 * Lets a user fill the "inrevrbillentry" grid with source bills and open them from a link.
 * clickBill takes the form type chosen on the current row and loads every bill of that type. It
 * keeps the bills that pass the formula set for that type on the linked "inrevrecognition" record,
 * drops those already in the grid, and opens a multi-select list under the callback key
 * ENTRY_BILL_NO_SELECT. selectBill takes the returned selection and writes each bill's key,
 * number, name, summed amount, currency and previously recognized amount into grid rows. While it
 * writes, it keeps a page-cache marker set. linkClickBill opens a row's bill read-only.
 */
package kd.pmgt.pmco.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.budget.ProjectCloudFunctionHelper;

public class InRegReBillHelper {
    /**
     * Action id of the list's close callback. The plugin's close handler must compare against this
     * same value to recognise the bill selection result.
     */
    private static final String ENTRY_BILL_NO_SELECT = "entry_bill_no_select";
    /**
     * Put into the page cache just before selectBill writes row values and removed at its end. Its
     * presence marks that field changes are coming from this bulk fill.
     */
    private static final String BILL_NO_CLOSE_CALL_BACK = "bill_no_close_call_back";

    /**
     * Builds the candidate set in memory: it loads all bills of the row's type, evaluates the
     * configured formula against each one, then removes the keys already present in the grid. Only
     * the remaining ids go into the list filter. Returns quietly when the row has no form type or
     * no fetch entry matches it.
     */
    public static void clickBill(IFormView view, IFormPlugin plugin){
        IDataModel model = view.getModel();
        // Uses the first selected grid row, or row 0 when nothing is selected.
        int currentRow = getCurrentRow(view);
        DynamicObject formMeta = (DynamicObject)model.getValue("formmeta", currentRow);
        if (formMeta == null){
            return;
        }
        String billType = formMeta.getString("number");
        // Requires "inrevrecognition" to be set, because its fetch entries are read straight away.
        DynamicObject inRevRecognition = (DynamicObject)model.getValue("inrevrecognition");
        DynamicObjectCollection fetchEntries = inRevRecognition.getDynamicObjectCollection("inrevfetchentry");
        Map<String, List<String>> formIdToFormJsonList = new HashMap<>();
        for (DynamicObject entry : fetchEntries){
            String formId = entry.getString("structnumber");
            String formJson = entry.getString("formulajson");
            // Groups formula JSON by structnumber. Several fetch entries for the same structure
            // keep their grid order within the list.
            formIdToFormJsonList.computeIfAbsent(formId, k -> new ArrayList<>()).add(formJson);
        }
        if (!formIdToFormJsonList.containsKey(billType)){
            return;
        }
        // Only the first formula for the bill type is applied. With two fetch entries for the same
        // structnumber, the second formula is ignored here.
        String formulaJson = formIdToFormJsonList.get(billType).get(0);
        //查询所有单据
        DynamicObjectCollection idList = QueryServiceHelper.query(billType,"id",new QFilter[0]);
        Object[] pks = idList.stream().map(dyn -> dyn.get("id")).toArray();
        // 批量加载
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks,EntityMetadataCache.getDataEntityType(billType));
        ProjectCloudFunctionHelper projectCloudFunctionHelper = new ProjectCloudFunctionHelper();
        List<DynamicObject> billList = Arrays.stream(bills).collect(Collectors.toList());
        Iterator<DynamicObject> iterator = billList.iterator();
        while (iterator.hasNext()){
            DynamicObject entity = iterator.next();
            // Only an explicit FALSE drops a bill; a null result keeps it.
            Boolean result = projectCloudFunctionHelper.checkFunctionCondition(formulaJson, entity);
            if (Boolean.FALSE.equals(result)){
                iterator.remove();
            }
        }
        List<Long> allowPks = billList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection entryEntity = model.getEntryEntity("inrevrbillentry");
        List<Long> existPkList = entryEntity.stream().map(dyn -> dyn.getLong("entrybillpk")).collect(Collectors.toList());
        //去除已经存在的单据
        allowPks.removeAll(existPkList);
        QFilter idFilter = new QFilter("id","in",allowPks);
        ListShowParameter lsp = ShowFormHelper.createShowListForm(billType,false, 2);
        lsp.setCustomParam("entity",billType);
        lsp.setMultiSelect(true);
        lsp.getListFilterParameter().getQFilters().add(idFilter);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, ENTRY_BILL_NO_SELECT);
		lsp.setCloseCallBack(closeCallBack);
		view.showForm(lsp);

    }

    /**
     * Handles the list's returned selection. The first selected bill fills the current row, and
     * each further bill gets a new row inserted directly below it. Amount, currency and name are
     * read from freshly loaded bills. The historical amount is totalled from existing recognition
     * bills.
     */
    public static void selectBill(ClosedCallBackEvent event, IFormView view){
        IDataModel model = view.getModel();
        int currentRowIndex = getCurrentRow(view);
        ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
        // A cancelled or empty selection returns null or nothing, and the grid stays unchanged.
        if (list == null || list.isEmpty()) {
			return;
		}
        DynamicObject formMeta = (DynamicObject)model.getValue("formmeta", currentRowIndex);
        if (formMeta == null){
            return;
        }
        view.getPageCache().put(BILL_NO_CLOSE_CALL_BACK,
        			BILL_NO_CLOSE_CALL_BACK);
        // Key and number are written before the fetch-entry check, so a type with no fetch entry
        // still gets these two values on the current row.
        model.setValue("entrybillpk", list.get(0).getPrimaryKeyValue(), currentRowIndex);
		model.setValue("entrybillno", list.get(0).getBillNo(),currentRowIndex);
        String billType = formMeta.getString("number");
        DynamicObject inRevRecognition = (DynamicObject)model.getValue("inrevrecognition");
        DynamicObjectCollection fetchEntries = inRevRecognition.getDynamicObjectCollection("inrevfetchentry");
        Map<String, List<String>> formIdToAmtFieldKeyList = new HashMap<>();
        Map<String, String> formIdToAmtFieldKey = new HashMap<>();
        Map<String, String> formIdToCurrencyFieldKey = new HashMap<>();
        for (DynamicObject entry : fetchEntries){
            String formId = entry.getString("structnumber");
            String amtFieldKey = entry.getString("amtsourcefieldnumber");
            String currencyFieldKey = entry.getString("currencyfieldnumber");
            // This map is only used for the containsKey check below.
            formIdToAmtFieldKeyList.computeIfAbsent(formId, k -> new ArrayList<>()).add(amtFieldKey);
            // put overwrites, so the last fetch entry for a structure decides the amount and
            // currency keys, while clickBill uses the first formula.
            formIdToAmtFieldKey.put(formId, amtFieldKey);
            formIdToCurrencyFieldKey.put(formId, currencyFieldKey);
        }
        if (!formIdToAmtFieldKeyList.containsKey(billType)){
            return;
        }
        String amtFieldKey = formIdToAmtFieldKey.get(billType);
        String currencyFieldKey = formIdToCurrencyFieldKey.get(billType);
        Object primaryKeyValue = list.get(0).getPrimaryKeyValue();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(billType);
        Object[] billPks = list.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        // 加载已经生成入账单金额
        QFilter statusFilter = new QFilter("billstatus","in",new String[]{StatusEnum.Checked.toString(),StatusEnum.UnChecked.toString()});
        QFilter billFilter = new QFilter("inrevrbillentry.entrybillpk","in", billPks);
        DynamicObject[] reBills = BusinessDataServiceHelper.load("pmco_inrevrecognbill", "inrevrbillentry.entrybillpk,inrevrbillentry.thisrevamt",
                new QFilter[]{billFilter,statusFilter});
        Map<String, BigDecimal> billToHasAmtMap = new HashMap<>();
        // Totals thisrevamt per source bill key, kept as a string. Example: bill A has an entry of
        // 100 for key 7 and bill B has 50 for key 7, giving "7" → 150.
        for (DynamicObject bill : reBills){
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("inrevrbillentry");
            for (DynamicObject entry : billEntry){
                String billPk = entry.getString("entrybillpk");
                BigDecimal thisAmt = entry.getBigDecimal("thisrevamt");
                if (billToHasAmtMap.containsKey(billPk)){
                    BigDecimal amtSum = billToHasAmtMap.get(billPk);
                    billToHasAmtMap.put(billPk, amtSum.add(thisAmt));
                }else {
                    billToHasAmtMap.put(billPk, thisAmt);
                }
            }
        }

        // 批量加载
        DynamicObject[] billArray = BusinessDataServiceHelper.load(billPks, dt);
        // Keyed by String.valueOf of the primary key, so lookups with the selected rows' keys
        // match whatever numeric type either side uses.
        Map<String, DynamicObject> billIdToBillDO = new HashMap<>(billArray.length);
        for (DynamicObject billDo : billArray){
            billIdToBillDO.put(String.valueOf(billDo.getPkValue()), billDo);
        }

        String firstPk = String.valueOf(primaryKeyValue);
        if (billIdToBillDO.containsKey(firstPk)){
            DynamicObject bill = billIdToBillDO.get(firstPk);
            List<Object> amtObjectList = new ArrayList<>();
            // A field type other than "ENTRYID" makes getCollectionValue collect field values
            // rather than entry ids.
            getCollectionValue(amtFieldKey,amtObjectList,bill,"amt");
            List<Object> currencyObjectList = new ArrayList<>();
            getCollectionValue(currencyFieldKey,currencyObjectList,bill,"currency");

            String billNameField = getBillNameField(billType);
            if (billNameField != null){
                model.setValue("entrybillname", bill.getString(billNameField), currentRowIndex);
            }else {
                model.setValue("entrybillname", list.get(0).getBillNo(),currentRowIndex);
            }
            BigDecimal sum = BigDecimal.ZERO;
            // Sums only BigDecimal values; nulls and other types are skipped. Example: amounts
            // 100, null and 20.5 across entry rows give revamt 120.5.
            for (Object amtObject : amtObjectList){
                if (amtObject instanceof BigDecimal){
                    sum = sum.add((BigDecimal)amtObject);
                }
            }
            model.setValue("revamt", sum, currentRowIndex);
            // Currency comes from the first collected value, which is the first entry row when the
            // key points into an entry.
            if (currencyObjectList.size() > 0){
                model.setValue("entrycurrency", currencyObjectList.get(0), currentRowIndex);
            }
            if (billToHasAmtMap.containsKey(firstPk)){
                BigDecimal amtSum = billToHasAmtMap.get(firstPk);
                model.setValue("hisrevamt", amtSum, currentRowIndex);
            }else {
                // A bill never recognized before gets zero rather than an empty value.
                model.setValue("hisrevamt", BigDecimal.ZERO, currentRowIndex);
            }
        }
        // Inserting at currentRowIndex + i keeps the extra bills together in selection order. With
        // the current row at 3 and three bills selected, the others land at rows 4 and 5.
        if (list.size() > 1){
            for (int i = 1;i < list.size(); i++){
                primaryKeyValue = list.get(i).getPrimaryKeyValue();
                String billPk = String.valueOf(primaryKeyValue);
                int insertIndex = model.insertEntryRow("inrevrbillentry", currentRowIndex + i);
                // Form type is copied so that linkClickBill and a later selection work on the new
                // row.
                model.setValue("formmeta",  formMeta, insertIndex);
                model.setValue("entrybillpk",  primaryKeyValue, insertIndex);
                model.setValue("entrybillno",  list.get(i).getBillNo(), insertIndex);
                // A selected bill that did not load keeps only its key, number and form type on
                // the row.
                if (billIdToBillDO.containsKey(billPk)){
                    DynamicObject bill = billIdToBillDO.get(billPk);
                    List<Object> amtObjectList = new ArrayList<>();
                    getCollectionValue(amtFieldKey,amtObjectList,bill,"amt");
                    List<Object> currencyObjectList = new ArrayList<>();
                    getCollectionValue(currencyFieldKey,currencyObjectList,bill,"currency");
                    String billNameField = getBillNameField(billType);
                    if (billNameField != null){
                        model.setValue("entrybillname", bill.getString(billNameField), insertIndex);
                    }else {
                        model.setValue("entrybillname", list.get(i).getBillNo(), insertIndex);
                    }
                    BigDecimal sum = BigDecimal.ZERO;
                    for (Object amtObject : amtObjectList){
                        if (amtObject instanceof BigDecimal){
                            sum = sum.add((BigDecimal)amtObject);
                        }
                    }
                    model.setValue("revamt", sum, insertIndex);
                    if (currencyObjectList.size() > 0){
                        model.setValue("entrycurrency", currencyObjectList.get(0), insertIndex);
                    }
                    if (billToHasAmtMap.containsKey(billPk)){
                        BigDecimal amtSum = billToHasAmtMap.get(billPk);
                        model.setValue("hisrevamt", amtSum, insertIndex);
                    }else {
                        model.setValue("hisrevamt", BigDecimal.ZERO, insertIndex);
                    }
                }
            }
        }
        view.getPageCache().remove(BILL_NO_CLOSE_CALL_BACK);
    }

    /**
     * Returns the first selected row of the grid, or 0 when none is selected. Both the picker and
     * the callback use it to find the target row.
     */
    public static int getCurrentRow(IFormView view) {
		EntryGrid grid = (EntryGrid) view.getControl("inrevrbillentry");
		int[] selectRows = grid.getSelectRows();
		if (selectRows.length > 0) {
			return selectRows[0];
		} else {
			return 0;
		}
	}

    /**
     * Resolves a dot-separated path into values. One segment reads a header field, two segments
     * read that field from every entry row, and three read it from every sub-entry row of every
     * entry. For "ENTRYID", row primary keys are added instead, or 0L at header level. An empty
     * key and paths with more than three segments add nothing.
     */
    private static void getCollectionValue(String fieldKey, List<Object> result, DynamicObject data, String fieldType){
        String[] splits = fieldKey.split("\\.");
        if (splits.length == 1){
            if (StringUtils.equals(fieldType, "ENTRYID")){
                result.add(0L);
            }else{
                if (StringUtils.isNotEmpty(splits[0])) {
                    result.add(data.get(splits[0]));
                }
            }
        }else if (splits.length == 2){
            DynamicObjectCollection entries = data.getDynamicObjectCollection(splits[0]);
            for (DynamicObject entry : entries){
                if (StringUtils.equals(fieldType, "ENTRYID")){
                    result.add(entry.getPkValue());
                }else {
                    result.add(entry.get(splits[1]));
                }
            }
        }else if(splits.length == 3){
            // 分录-子分录-具体字段 0-1-2
			DynamicObjectCollection entries = data.getDynamicObjectCollection(splits[0]);
			for (DynamicObject entry : entries) {
				DynamicObjectCollection subEntries = entry.getDynamicObjectCollection(splits[1]);
				for (DynamicObject subEntry : subEntries){
                    if (StringUtils.equals(fieldType, "ENTRYID")){
                        result.add(subEntry.getPkValue());
                    }else {
                        result.add(subEntry.get(splits[2]));
                    }
                }
			}
        }
    }

    /**
     * Returns the first top-level property named "billname" or "name" in the entity's metadata
     * order, or null when neither exists.
     */
    public static String getBillNameField(String formId) {
		String billNameField = null;
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		for (IDataEntityProperty property : properties) {
			if (Arrays.asList("billname", "name").contains(property.getName())) {
				billNameField = property.getName();
				break;
			}
		}
		return billNameField;
	}

    /**
     * Opens the bill linked on the clicked row in a new main tab, in view status. The form id
     * comes from the row's formmeta and the key from entrybillpk.
     */
    public static void linkClickBill(HyperLinkClickEvent event, IFormView view){
        int rowIndex = event.getRowIndex();
        DynamicObject collectEntryObj = view.getModel().getEntryRowEntity("inrevrbillentry", rowIndex);
        DynamicObject formMeta = (DynamicObject)view.getModel().getValue("formmeta", rowIndex);
        if (formMeta == null){
            // Rows with no form type are ignored, since no form id is available to open.
            return;
        }
        String billType = formMeta.getString("number");
        // 获取单据主键
        Long billId = collectEntryObj.getLong("entrybillpk");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(billId);
        showParameter.setFormId(billType);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        view.showForm(showParameter);

    }

}
