/*
 * Copies a fund body system for the body system list of another module, which calls it by its
 * registered name with the selected system's id and its app id. The copy steps run in order in one
 * transaction: the system, its dimensions, its members, its templates and its enabled check rules.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;

public class FundSystemCopyService {

    /**
     * 复制体系，返回新体系 id
     */
    public Long copy(Long systemId, String appId) {
        BaseDataCopyContext context = new BaseDataCopyContext(systemId, appId);
        try (TXHandle tx = TX.required()) {
            try {
                BaseDataCopyHandler.execute(context, Arrays.asList(new FundSystemCopyHandler(), new DimCopyHandler(),
                        new DimMemberCopyHandler(), new TemplateCopyHandler(), new CheckRuleCopyHandler()));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return context.getCopyBDInfoS(BaseDataCopyContext.FUND_SYSTEM).get(0).getNewId();
    }
}
