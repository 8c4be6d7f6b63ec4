/*
 * One step of a fund-system copy. The steps share a BaseDataCopyContext and run in order (system,
 * dimensions, members, ..., check rules), each reading the id pairs that earlier steps put in the
 * context and adding its own.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.List;

import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;

public abstract class BaseDataCopyHandler {

    protected BaseDataCopyContext context;

    /**
     * 执行本步骤的复制
     */
    public abstract void handler();

    public void setContext(BaseDataCopyContext context) {
        this.context = context;
    }

    protected String getAppId() {
        return context.getAppId();
    }

    /**
     * 按顺序执行各复制步骤，返回共享的上下文
     */
    public static BaseDataCopyContext execute(BaseDataCopyContext context, List<BaseDataCopyHandler> handlers) {
        for (BaseDataCopyHandler handler : handlers) {
            handler.setContext(context);
            handler.handler();
        }
        return context;
    }
}
