/* Stand-in for the platform's BeforeDoOperationEventArgs: lets a form plug-in cancel the operation about to run. */
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
