package kd.pmgt.pmbs.business.budget;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Evaluates the fetch formula configured for a source bill type against one bill.
 * <p>
 * The formula is a JSON array of conditions, all of which must hold:
 * <pre>
 * [{"field": "billstatus", "op": "=", "value": "C"},
 *  {"field": "amount", "op": "&gt;=", "value": 100}]
 * </pre>
 * field names a header field of the bill; op is one of =, !=, &gt;, &gt;=, &lt;, &lt;=; value is
 * text or a number. A reference field compares by its primary key. When both sides read as
 * numbers they compare as numbers, otherwise as text. An unset field equals only a null value and
 * satisfies only != otherwise.
 */
public class ProjectCloudFunctionHelper {

    /**
     * @return TRUE when every condition holds, FALSE when one does not, null for a blank formula
     */
    public Boolean checkFunctionCondition(String formulaJson, DynamicObject bill) {
        if (formulaJson == null || formulaJson.trim().isEmpty()) {
            return null;
        }
        JSONArray conditions = JSON.parseArray(formulaJson);
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            Object actual = bill.get(condition.getString("field"));
            if (actual instanceof DynamicObject) {
                actual = ((DynamicObject) actual).getPkValue();
            }
            if (!holds(actual, condition.getString("op"), condition.get("value"))) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    private static boolean holds(Object actual, String op, Object expected) {
        if (actual == null || expected == null) {
            boolean same = actual == expected;
            return "=".equals(op) ? same : "!=".equals(op) && !same;
        }
        int result;
        try {
            result = new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
        } catch (NumberFormatException e) {
            result = actual.toString().compareTo(expected.toString());
        }
        switch (op) {
            case "=":
                return result == 0;
            case "!=":
                return result != 0;
            case ">":
                return result > 0;
            case ">=":
                return result >= 0;
            case "<":
                return result < 0;
            case "<=":
                return result <= 0;
            default:
                throw new IllegalArgumentException("Unknown formula operator: " + op);
        }
    }
}
