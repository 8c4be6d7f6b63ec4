/* Stand-in for the platform's AppCustomParam: which application's custom parameters to read. */
package kd.bos.entity.param;

public class AppCustomParam {

    private String appId;

    public AppCustomParam() {
    }

    public AppCustomParam(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
