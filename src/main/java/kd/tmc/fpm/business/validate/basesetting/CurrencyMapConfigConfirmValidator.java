/*
 * Checks currency conversion mapping schemes on confirm. The name and number must be at most 50
 * characters, and there must be at least one entry. Each entry needs a summary currency member and
 * at least one subordinate reporting currency. Errors are attached to each data entity separately,
 * so one failing scheme does not stop the others from being checked.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @note 币种折算映射方案确认校验
 */
public class CurrencyMapConfigConfirmValidator  extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            // The header checks run in order, and each failure skips the rest of this scheme
            // through continue. A scheme with a 51-character name therefore reports only the name
            // error, even if its number is also too long.
            if (dynamicObject.getString("name").length() > 50) {
                addErrorMessage(entity, ResManager.loadKDString("方案名称长度应小于50个字符。",
                        "CurrencyMapConfigConfirmValidator_0", "tmc-fpm-business", new Object[0]));
                continue;
            }
            if (dynamicObject.getString("number").length() > 50) {
                addErrorMessage(entity, ResManager.loadKDString("方案编码长度不能超过50个字符。",
                        "CurrencyMapConfigConfirmValidator_1", "tmc-fpm-business", new Object[0]));
                continue;
            }
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            //分录不为空
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                addErrorMessage(entity, ResManager.loadKDString("请至少设置一条币种折算映射方案。",
                        "CurrencyMapConfigConfirmValidator_2", "tmc-fpm-business", new Object[0]));
                continue;
            }
            // Every entry row is checked. Row numbers in messages are 1-based, so i = 0 is
            // reported as row 1.
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject dy = dynamicObjectCollection.get(i);
                DynamicObject currencyMember = dy.getDynamicObject("sumcurrencymemberid");
                if (Objects.isNull(currencyMember)) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("第%1$s行分录“汇总的币种成员”不能为空。",
                            "CurrencyMapConfigConfirmValidator_3", "tmc-fpm-business", new Object[0]), i + 1));
                    // A missing currency member skips only this row's reporting-currency check;
                    // later rows are still checked, so one scheme can collect several row errors.
                    continue;
                }
                DynamicObjectCollection objectCollection = dy.getDynamicObjectCollection("submainreportcurrencyid");
                //下级报送币种不为空
                if (CollectionUtils.isEmpty(objectCollection)) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("第%1$s行分录“下级主体的报送币种”不能为空。",
                                    "CurrencyMapConfigConfirmValidator_4", "tmc-fpm-business", new Object[0]), i + 1));
                }
            }

        }
    }
}
