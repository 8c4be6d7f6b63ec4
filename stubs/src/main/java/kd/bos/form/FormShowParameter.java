/* Stand-in for the platform's FormShowParameter: how a form was opened; here the app that serves it. */
package kd.bos.form;

public class FormShowParameter {

    private String serviceAppId;

    public String getServiceAppId() {
        return serviceAppId;
    }
}
