/*
 * Checks enabling of members. The batch is first sorted by level so that parents come before their
 * children. For period-dimension members, a member fails when its parent is disabled and was not
 * itself accepted earlier in the same batch. The ids of accepted members collect in a list that
 * later children are checked against, so a parent and child enabled together both pass.
 */
package kd.tmc.fpm.business.validate.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * @Description 明细期间成员的启用校验
 */
public class MemberEnableValidator extends AbstractTmcBizOppValidator {

	/**
	  * 查询字段
	*/
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("name");
		selector.add("parent");
		selector.add("bodysystem");
		selector.add("dimtype");
		selector.add("parent");
		selector.add("enable");
		selector.add("level");//级次
		selector.add("enddate");//期间止日

		return selector;
	}

	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		if(extendedDataEntities.length == 0) {
			return;
		}
		// The dimension type is read only from the first entity, and the whole batch is judged by
		// that type.
		String dimType = extendedDataEntities[0].getDataEntity().getString("dimtype");
		// Ids of members that passed so far; a child looks up its parent id here.
		List<Long> enableList = new ArrayList<>(extendedDataEntities.length);

		// 按级次升序排列，保证上级节点先于下级节点处理
		Arrays.sort(extendedDataEntities, (o1, o2) -> {
			Long level1 = o1.getDataEntity().getLong("level");
			Long level2 = o2.getDataEntity().getLong("level");
			// Levels are compared as Long. Example: entities at levels 3, 1, 2 are processed in
			// the order 1, 2, 3.
			return level1.compareTo(level2);
		});

		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			Boolean validate = true;
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			Long memberId = dataEntity.getLong("id");
			if(DimensionType.PERIOD.getNumber().equals(dimType)) {
				DynamicObject parent = dataEntity.getDynamicObject("parent");
				// Example: disabled parent 10 at level 1 and its child at level 2 in one batch: 10
				// passes first and enters enableList, so the child passes too.
				if(parent != null && !parent.getBoolean("enable") && !enableList.contains(parent.getLong("id"))) {
					String errorInfo = ResManager.loadKDString("启用失败，若需更新明细期间成员使用状态，请针对其上级节点进行“启用”处理。", "MemberEnableValidator_0", "tmc-fpm-business", new Object[0]);
					addFatalErrorMessage(extendedDataEntity, errorInfo);
					validate = false;
				}
			}
			// Members of non-period types skip the parent check and are always recorded as passed.
			if(validate) {
				enableList.add(memberId);
			}
		}
	}
}
