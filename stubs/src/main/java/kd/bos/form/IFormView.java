/* Stand-in for the platform's IFormView: the form a plug-in works on (its entity, show parameters and data model). */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();
}
