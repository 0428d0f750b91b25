package kd.pmgt.pmbs.common.param;

/**
 * What the permission check of a file download needs: the file's url, the form and app it was
 * made from, and the permission item the user must hold.
 */
public class PermCheckParam {
    private final String url;
    private final String entityId;
    private final String appId;
    private final String permItemId;

    public PermCheckParam(String url, String entityId, String appId, String permItemId) {
        this.url = url;
        this.entityId = entityId;
        this.appId = appId;
        this.permItemId = permItemId;
    }

    public String getUrl() {
        return url;
    }
}
