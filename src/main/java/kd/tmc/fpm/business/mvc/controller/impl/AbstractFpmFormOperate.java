/*
 * One form operation run by a controller: doOperate calls the services and returns their result,
 * and the controller then calls onOperateSuccess or onOperateError so the view can be updated.
 * The default error handling shows the result's messages, or its warn message, in the view.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.view.IFpmFormView;

public abstract class AbstractFpmFormOperate<T> {

    protected final IFpmFormView view;

    /** 操作名称 */
    protected final String operateName;

    protected AbstractFpmFormOperate(IFpmFormView view, String operateName) {
        this.view = view;
        this.operateName = operateName;
    }

    public abstract FpmOperateResult<T> doOperate();

    public abstract void onOperateSuccess(FpmOperateResult<T> result);

    public void onOperateError(FpmOperateResult<T> result) {
        if (view == null || result == null) {
            return;
        }
        if (EmptyUtil.isNoEmpty(result.getMessageList())) {
            view.showErrorMessage(String.join("\n", result.getMessageList()));
        } else if (EmptyUtil.isNoEmpty(result.getWarnMessage())) {
            view.showWarnMessage(result.getWarnMessage());
        }
    }

    public IFpmFormView getView() {
        return view;
    }

    public String getOperateName() {
        return operateName;
    }
}
