package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tells how a project's budget is controlled.
 */
public class ProBudgetControlHelper {

    /**
     * A project is under the new budget control when it has a total control record
     * (pmas_totalbudgetctrl), the record that the budget data initialization books against.
     */
    public static boolean checkIsNewProBudgetCtrl(Long projectId) {
        return QueryServiceHelper.exists("pmas_totalbudgetctrl", new QFilter[]{new QFilter("tproject", QCP.equals, projectId)});
    }

    /**
     * Whether the project's costs are controlled against its budget: its costcontrol flag.
     */
    public static boolean checkIsProCostControl(DynamicObject project) {
        return project.getBoolean("costcontrol");
    }
}
