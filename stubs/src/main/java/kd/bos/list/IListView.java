/* Stand-in for the platform's IListView: a list form, which also names the bill form it lists. */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();
}
