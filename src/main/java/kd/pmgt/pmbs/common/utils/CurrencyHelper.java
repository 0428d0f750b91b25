package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CurrencyHelper {

    /**
     * The currency of an org: the currency reference of its bos_org record.
     */
    public static DynamicObject getCurrency(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("currency");
    }
}
