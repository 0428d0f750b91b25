package kd.pmgt.pmbs.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.pmgt.pmbs.common.param.PermCheckParam;

public class CheckPermissionHelper {
    private static final Map<String, PermCheckParam> FILE_URL_PERM_CHECK_PARAMS = new ConcurrentHashMap<>();

    /**
     * Keeps the permission check of a file under its url, for the check made when it is downloaded.
     */
    public static void setFileUrlPermCheckParam(PermCheckParam param) {
        FILE_URL_PERM_CHECK_PARAMS.put(param.getUrl(), param);
    }
}
