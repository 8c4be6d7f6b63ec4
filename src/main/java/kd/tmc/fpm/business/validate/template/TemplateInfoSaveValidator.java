/*
 * Validates a planning template before it is saved and reports problems as error messages on the
 * save operation. validate first requires a template use, then rejects a name already used in the
 * same model within the same use group. For analysis, statistic and planning uses it walks the
 * dimension setting entries, sorts them into row, column and page lists, and passes them to the
 * detail or fixed-layout checks according to the template type. Enabled main-table templates for
 * planning or summary use are also compared with the other enabled main tables of the same model
 * and use. Many checks return after their first error; a few keep going and can add several
 * messages.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.common.enums.DimLevelEnum;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.common.helper.TemplateHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 模板信息保存校验器，校验模板保存数据合法性
 */
public class TemplateInfoSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Extends the parent's field list with template header fields and dimension-entry fields,
		// so they are loaded on the entities passed to validate.
		List<String> selector = super.getSelector();
		selector.add("ismaintable");
		selector.add("id");
		selector.add("name");
		selector.add("model");
		selector.add("user");
		selector.add("reporttype");
		selector.add("subjectmember");
		selector.add("currencymember");
		selector.add("subject");
		selector.add("templateuses");
		selector.add("dimbd");
		selector.add("templatetype");
		selector.add("dfquerytpl");
		selector.add("enable");
		selector.add("dimsettingentry.dim");
		selector.add("dimsettingentry.plantemplatemember");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

		// Each entity in the array is checked in turn, so every later rule works on a single
		// template.
		for (ExtendedDataEntity dataEntity : extendedDataEntities) {
			DynamicObject dO = dataEntity.getDataEntity();

			String templateUses = dO.getString("templateuses");
			// Without a use no later rule can choose its branch, so this template's checks stop here.
			if (EmptyUtil.isEmpty(templateUses)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请选择模板用途。", "TemplateInfoSaveValidator_0", "tmc-fpm-business", new Object[0]));
				continue;
			}

			//校验模板名称+体系重复 开始
			String templateName = dO.getString("name");
			DynamicObject bodySystem = dO.getDynamicObject("model");

			// The duplicate-name check is skipped when either the name or the model is empty.
			if (EmptyUtil.isNoEmpty(templateName) && EmptyUtil.isNoEmpty(bodySystem)) {
				QFilter qFilter = new QFilter("name", "=", templateName);
				qFilter.and("model", "=", bodySystem.getLong("id"));
				List<String> templateUseList = new ArrayList<>(2);

				// Names must be unique only within a use group. Analysis and statistic templates are
				// compared with each other, and every other use is compared against planning and
				// summary templates.
				if (TemplateUsesEnum.isAnalysisTpl(templateUses)) {
					Collections.addAll(templateUseList, TemplateUsesEnum.ANALYSIS.getValue(), TemplateUsesEnum.STATISTIC.getValue());
					qFilter.and("templateuses", "in", templateUseList);
				} else {
					Collections.addAll(templateUseList, TemplateUsesEnum.PLANING.getValue(), TemplateUsesEnum.SUMMARY.getValue());
					qFilter.and("templateuses", "in", templateUseList);
				}

				// Fetches only primary keys, with no ordering and no row limit, because only whether a
				// match exists matters here.
				List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_template",
						qFilter.toArray(), "", -1);

				if (EmptyUtil.isNoEmpty(ids)) {
					// Drops the template's own key from the result, so re-saving an existing template
					// does not count as a clash with itself.
					ids.remove(dO.getLong("id"));
					if (EmptyUtil.isNoEmpty(ids)) {
						// Raised as a fatal error, and this template's remaining checks are skipped so
						// that no dimension checks run for a template with a clashing name.
						addFatalErrorMessage(dataEntity, ResManager.loadKDString("“模板名称”、“体系” 的组合值重复，请至少修改一项。", "TemplateInfoSaveValidator_30", "tmc-fpm-business", new Object[0]));
						continue;
					}
				}
			}
			//校验模板名称+体系重复 结束

			if (TemplateUsesEnum.isAnalysis(templateUses)
					|| TemplateUsesEnum.isStatistic(templateUses)
					|| TemplateUsesEnum.isPlaning(templateUses)) {
				// Summary templates skip the dimension layout checks; only analysis, statistic and
				// planning uses reach them.
				checkAnalysisTemplate(dataEntity, dO);
			}

			// 同业务场景（预算/报表）、同一体系、同组织、同币种下，只能有一个主表模板
			// 只有计划、汇总用途下才校验主表唯一性
			if (Boolean.TRUE.equals(dO.getBoolean("ismaintable")) &&
					(TemplateUsesEnum.isPlaning(templateUses)
							|| TemplateUsesEnum.isSummary(templateUses))) {
				// Main-table uniqueness is enforced only for planning and summary uses, and only when
				// the main-table flag is set.
				checkMainTableUniqueness(dataEntity, dO);
			}
		}

	}

	/**
	 * 校验规则：
	 * 1.检查维度设置是否合法
	 * 2.检查每个维度设置中：
	 * 2.1) 当维度成员范围为“固定成员”时，该维度的成员不能为空
	 * 2.2) 当模板为固定模板时，科目维度不允许作为页面过滤条件
	 * 2.3) 当维度布局为行维时，级别不可为三级
	 * 2.4) 当维度布局为行维时，期间维不能为行维
	 * 2.5) 统计表在选中时间、组织、科目、币种的时候要判断以上维度是否有勾选页面过滤条件，没有则报错返回
	 *
	 * @param dataEntity 数据实体
	 * @param dO         模板数据实体
	 */
	private void checkAnalysisTemplate(ExtendedDataEntity dataEntity, DynamicObject dO) {

		// 预算统计表的默认复选框校验
		checkDefaultTemplate(dataEntity, dO);
		//检测可查询的计划状态与编制单据状态
		checkBaseInfo(dataEntity, dO);
		// The row, column and page lists are filled in the second loop and then passed to the
		// detail or fixed-layout checks.
		DynamicObjectCollection dimSets = dO.getDynamicObjectCollection("dimsettingentry");
		List<DynamicObject> rowList = new ArrayList<>(2);
		List<DynamicObject> colList = new ArrayList<>(2);
		List<DynamicObject> pageList = new ArrayList<>(2);
		String templateType = dO.getString("templatetype");
		String templateUses = dO.getString("templateuses");
		boolean hasCol = false;
		boolean hasRow = false;
		// The first pass only records whether any row or column entry exists. Entries with an
		// unknown layout code are ignored.
		for (DynamicObject entry : dimSets) {
			DimLocation dimLocation = DimLocation.getByNumber(entry.getString("type"));
			if (Objects.isNull(dimLocation)) {
				continue;
			}
			if (DimLocation.COL == dimLocation) {
				hasCol = true;
				continue;
			}
			if (DimLocation.ROW == dimLocation) {
				hasRow = true;
			}
		}
		// 固定模板，行列维均不能为空
		if ((!hasRow && TemplateTypeEnum.FIXED.getValue().equals(templateType)) || !hasCol) {
			String name;
			if (hasCol) {
				name = ResManager.loadKDString("行维", "TemplateInfoSaveValidator_1", "tmc-fpm-business", new Object[0]);
			} else {
				name = ResManager.loadKDString("列维", "TemplateInfoSaveValidator_2", "tmc-fpm-business", new Object[0]);
			}
			addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度布局“%1$s”最少需设置1个维度成员。", "TemplateInfoSaveValidator_3", "tmc-fpm-business", new Object[0]), name));
			return;
		}

		// The second pass checks each entry. Most failures return immediately, but an empty
		// fixed-member scope only adds a message and lets the loop continue.
		for (DynamicObject dimSet : dimSets) {
			String memberScope = dimSet.getString("dimmemberscope");
			DynamicObjectCollection templateMembers = dimSet.getDynamicObjectCollection("plantemplatemember");
			String dimType = dimSet.getString("type");

			if (EmptyUtil.isEmpty(dimType)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，“维度布局”不允许为空。", "TemplateInfoSaveValidator_4", "tmc-fpm-business", new Object[0]));
				return;
			}

			// A fixed-member scope with no members chosen is reported with the dimension name, and
			// later entries are still checked.
			if (DimensionMemberScopeEnum.FIXED_MEMBER.getValue().equals(memberScope) && CollectionUtils.isEmpty(
					templateMembers)) {
				String dimName = dimSet.getString("dimbd.name");
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，“%1$s”维度成员范围选项不允许为空。", "TemplateInfoSaveValidator_5", "tmc-fpm-business", new Object[0]), dimName));
			}

			String number = dimSet.getString("dimnumber");
			// 固定模板的科目维度不允许作为页面过滤条件
			if (TemplateTypeEnum.FIXED.getValue().equals(templateType) && number.equals(DimensionType.SUBJECTS.getNumber()) &&
					dimType.equals(DimLocation.PAGE.getNumber())) {
				addErrorMessage(dataEntity, ResManager.loadKDString("当模板为固定模板时，科目维度不允许作为页面过滤条件。", "TemplateInfoSaveValidator_6", "tmc-fpm-business", new Object[0]));
				return;
			}
			// Row dimensions may not use level three. Because of this, validateRowDim only ever
			// sees levels one and two besides zero.
			if (dimType.equals(DimLocation.ROW.getNumber()) && DimLevelEnum.THREE.getValue().equals(dimSet.getInt(
					"level"))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，行维级别不可设置为三级，请确认。", "TemplateInfoSaveValidator_7", "tmc-fpm-business", new Object[0]));
				return;
			}
			// 期间维不能为行维
			if (dimType.equals(DimLocation.ROW.getNumber()) && number.equals(DimensionType.PERIOD.getNumber())) {
				addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，期间不允许作为行维。", "TemplateInfoSaveValidator_8", "tmc-fpm-business", new Object[0]));
				return;
			}

			//综合统计查询模板，编报主体、货币、期间、科目维度必须设置为过滤条件
			if (TemplateUsesEnum.isStatistic(templateUses)
					&& Arrays.asList(DimensionType.SUBJECTS.getNumber(),
					DimensionType.ORG.getNumber(),
					DimensionType.PERIOD.getNumber(),
					DimensionType.CURRENCY.getNumber()).contains(number)
					&& !dimSet.getBoolean("dimfilterdim")) {
				addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，综合统计查询模板中的“编报主体、币种、期间、计划科目”应设置作为过滤条件，请确认。", "TemplateInfoSaveValidator_9", "tmc-fpm-business", new Object[0]));
				return;
			}

			// Entries whose layout code has no DimLocation passed the checks above but are left
			// out of every list.
			DimLocation dimLocation = DimLocation.getByNumber(dimSet.getString("type"));
			if (Objects.isNull(dimLocation)) {
				continue;
			}
			switch (dimLocation) {
				case ROW:
					rowList.add(dimSet);
					break;
				case COL:
					colList.add(dimSet);
					break;
				case PAGE:
					pageList.add(dimSet);
					break;
				default:
					// nothing to do
			}

		}
		// Detail and fixed types each get their own layout checks. Any other template type ends
		// after the per-entry checks.
		if (TemplateTypeEnum.isDetail(templateType)) {
			detailValidator(dataEntity, colList, dO.getString("templateuses"));
			return;
		}

		if (TemplateTypeEnum.isFixed(templateType)) {
			fixValidator(dataEntity, colList, rowList, pageList);
			return;
		}
	}

	/**
	 * 校验综合统计查询模板的可查询计划状态与计划编制单据状态
	 */
	private void checkBaseInfo(ExtendedDataEntity dataEntity, DynamicObject dO) {
		String templateUses = dO.getString("templateuses");
		//综合统计查询模板至少要设置一个选择的计划状态与计划编制单据状态
		if (TemplateUsesEnum.isStatistic(templateUses)) {
			String queryableReportStatus = dO.getString("queryablerpts");
			if (EmptyUtil.isEmpty(queryableReportStatus)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请选择可查询的计划状态。", "TemplateInfoSaveValidator_10", "tmc-fpm-business", new Object[0]));
			}
			String billStatus = dO.getString("queryablebs");
			if (EmptyUtil.isEmpty(billStatus)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请选择可查询的计划编制单据状态。", "TemplateInfoSaveValidator_11", "tmc-fpm-business", new Object[0]));
			}
		}
	}

	/**
	 * 检测预算统计表的默认复选框
	 */
	private void checkDefaultTemplate(ExtendedDataEntity dataEntity, DynamicObject dO) {
		String templateUses = dO.getString("templateuses");
		// Only one default query template may exist per model. The template found for the model is
		// accepted only when it is the one being saved, compared by id against the bill's primary
		// key.
		if (TemplateUsesEnum.isStatistic(templateUses)) {
			boolean isDefaultQueryTpl = dO.getBoolean("dfquerytpl");
			if (isDefaultQueryTpl) {
				DynamicObject bodySystem = dO.getDynamicObject("model");
				// Reads the model without a null check, so this path relies on the model being set
				// whenever the default flag is on.
				DynamicObject defaultTemplateExist = TemplateHelper.getDefaultTemplateExist(bodySystem.getPkValue());
				if (defaultTemplateExist != null
						&& !Objects.equals(defaultTemplateExist.getLong("id"), dataEntity.getBillPkId())) {
					String number = defaultTemplateExist.getString("number");
					String name = defaultTemplateExist.getString("name");
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，体系下的可用状态模板“%1$s”已开启作为默认查询模板，不允许有多个默认模板，请确认。", "TemplateInfoSaveValidator_12", "tmc-fpm-business", new Object[0]), number + " " + name));
				}
			}
		}
	}

	/**
	 * 明细表校验
	 */
	private void detailValidator(ExtendedDataEntity dataEntity, List<DynamicObject> colList, String templateUses) {

		// 明细表：列维（有且只有一个维度支持成员平铺展开，并配置默认排序项）
		List<DynamicObject> isOpenList = colList.stream().filter(col -> col.getBoolean("isopen")).collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(isOpenList)) {
			if (isOpenList.size() > 1) {
				addErrorMessage(dataEntity, ResManager.loadKDString("有且仅有一个维度支持成员平铺展开。", "TemplateInfoSaveValidator_13", "tmc-fpm-business", new Object[0]));
				return;
			}

			DynamicObject openDim = isOpenList.get(0);

			String dimName = openDim.getString("dimbd.name");
			DynamicObjectCollection memberList = openDim.getDynamicObjectCollection("plantemplatemember");
			String baseData = openDim.getString("dimbd.basedata");
			// The member count is checked only when the dimension has base data that is not the
			// period type. For example, 150 members gives the over-100 error and 0 members gives
			// the empty error.
			if (EmptyUtil.isNoEmpty(baseData) && !DimsionEnums.PERIOD.getNumber().equals(baseData)) {
				if (memberList.size() == 0) {
					addErrorMessage(dataEntity, ResManager.loadKDString("成员平铺展开时，展开的成员不能为空。", "TemplateInfoSaveValidator_14", "tmc-fpm-business", new Object[0]));
				} else if (memberList.size() > 100) {
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存预览失败，列维“%1$s”成员数量不可超过100个，请确认成员范围。", "TemplateInfoSaveValidator_15", "tmc-fpm-business", new Object[0]), dimName));
				}
			}
		}

		//综合统计查询模板列维度需要设置默认排序项
		if (TemplateUsesEnum.isStatistic(templateUses)) {
			// Statistic detail templates need at least one column marked as the default sort item,
			// whether or not any column is expanded.
			List<DynamicObject> defaultSortItemList = colList.stream().filter(col -> col.getBoolean("isdfsortitem")).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(defaultSortItemList)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请选择默认排序项。", "TemplateInfoSaveValidator_16", "tmc-fpm-business", new Object[0]));
			}
		}
	}


	/**
	 * 固定表校验
	 * 先校验列维，再行维
	 */
	private void fixValidator(ExtendedDataEntity dataEntity, List<DynamicObject> colList, List<DynamicObject> rowList, List<DynamicObject> pageList) {
		// Rows are validated only when the column checks pass, so at most one group of layout
		// errors is reported at a time.
		if (!validateColDim(dataEntity, colList)) {
			return;
		}
		validateRowDim(dataEntity, rowList, pageList);
	}

	/**
	 * 校验列维
	 *
	 * @param dataEntity 实体
	 * @param colList    列维
	 */
	private boolean validateColDim(ExtendedDataEntity dataEntity,
								   List<DynamicObject> colList) {
		// An empty column list counts as valid here. checkAnalysisTemplate has already required at
		// least one column before this method is reached.
		if (CollectionUtils.isEmpty(colList)) {
			return true;
		}
		//所有的列维，都需要设置行列级别
		if (colList.stream().anyMatch(item -> item.getInt("level") == 0)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("维度布局为行维或列维时行列维级别必填。", "TemplateInfoSaveValidator_17", "tmc-fpm-business", new Object[0]));
			return false;
		}

		if (colList.size() > 3) {
			addErrorMessage(dataEntity, ResManager.loadKDString("维度布局保存失败，列维数量不可超过3个，请确认后再操作。", "TemplateInfoSaveValidator_18", "tmc-fpm-business", new Object[0]));
			return false;
		}

		// With two or three columns, every pair must have different levels, and the set of levels
		// must include both 1 and 2. For example, levels {1,3} pass the pairwise check but fail
		// because level 2 is missing.
		if (colList.size() > 1) {
			Map<Integer, Integer> levelMap = new HashMap<>(2);
			for (int j = 0; j < colList.size(); j++) {
				DynamicObject jObj = colList.get(j);
				int jLevel = jObj.getInt("level");
				for (int i = j + 1; i < colList.size(); i++) {
					DynamicObject iObj = colList.get(i);
					int iLevel = iObj.getInt("level");
					if (jLevel == iLevel) {
						String errorMsg = ResManager.loadKDString("请确认“%1$s”和“%2$s”行列维级别，不可相同。", "TemplateInfoSaveValidator_19", "tmc-fpm-business", new Object[0]);
						addErrorMessage(dataEntity, String.format(errorMsg, jObj.get("dimbd.name"), iObj.get("dimbd.name")));
						return false;
					}
				}
				// The last column is recorded as well, because the outer loop runs over every
				// index even though the inner loop is empty for it.
				levelMap.put(jLevel, 1);
			}
			if (!levelMap.containsKey(1)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级或者三级。", "TemplateInfoSaveValidator_20", "tmc-fpm-business", new Object[0]));
				return false;
			}
			if (!levelMap.containsKey(2)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度或二级维度的情况下维度级别不能选择三级。", "TemplateInfoSaveValidator_21", "tmc-fpm-business", new Object[0]));
				return false;
			}
			// The per-column member limit is only checked when there are two or three column
			// dimensions. Each oversized column adds its own message.
			colList.forEach((dynamicObject) -> checkColMemberCount(dataEntity, dynamicObject));

		} else {
			// Reaching this branch means exactly one column, since empty lists returned earlier.
			// It may then only use level 1, because levels 2 and 3 assume a higher level exists.
			DynamicObject theOnlyOne = colList.get(0);
			int level = theOnlyOne.getInt("level");
			// 只有一个列维时，级别不能为二级或三级
			if (DimLevelEnum.TWO.getValue().equals(level)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级。", "TemplateInfoSaveValidator_22", "tmc-fpm-business", new Object[0]));
				return false;
			}
			if (DimLevelEnum.THREE.getValue().equals(level)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度或二级维度的情况下维度级别不能选择三级。", "TemplateInfoSaveValidator_23", "tmc-fpm-business", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验行维
	 *
	 * @param dataEntity 实体
	 * @param rowList    行维
	 * @param pageList   页面维
	 */
	private void validateRowDim(ExtendedDataEntity dataEntity,
								List<DynamicObject> rowList,
								List<DynamicObject> pageList) {
		if (CollectionUtils.isEmpty(rowList)) {
			return;
		}
		//所有的行维，都需要设置行列级别
		if (rowList.stream().anyMatch(item -> item.getInt("level") == 0)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("维度布局为行维或列维时行列维级别必填。", "TemplateInfoSaveValidator_24", "tmc-fpm-business", new Object[0]));
			return;
		}

		DynamicObject oneObj = rowList.get(0);
		// More than two rows adds an error without returning, so the member-product limit below
		// can add a second message.
		if (rowList.size() > 2) {
			addErrorMessage(dataEntity, ResManager.loadKDString("维度布局保存失败，行维数量不可超过2个，请确认后再操作。", "TemplateInfoSaveValidator_25", "tmc-fpm-business", new Object[0]));
		} else if (rowList.size() == 2) {
			DynamicObject twoObj = rowList.get(1);
			//行维：行维级别不可相同
			if (oneObj.get("level").equals(twoObj.get("level"))) {
				String errorMsg = ResManager.loadKDString("请确认“%1$s”和“%2$s”行列维级别，不可相同。", "TemplateInfoSaveValidator_26", "tmc-fpm-business", new Object[0]);
				addErrorMessage(dataEntity, String.format(errorMsg, oneObj.get("dimbd.name"), twoObj.get("dimbd.name")));
				return;
			}
		} else {
			// 只有一个行维度时，行维度级别不能为二级
			if (DimLevelEnum.TWO.getValue().equals(oneObj.getInt("level"))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级。", "TemplateInfoSaveValidator_28", "tmc-fpm-business", new Object[0]));
				return;
			}
		}


		// Multiplies the member counts of all row dimensions and of all page dimensions and
		// compares the product with a configured limit that defaults to 10000. For example, rows
		// with 20 and 30 members give 600, a page with 25 members gives 25, and 600 × 25 = 15000
		// exceeds the default.
		Integer rowCount = getCount(rowList);
		Integer pageCount = getCount(pageList);
		String loadConfig = (String) FpmGlobalConfigHelper.loadConfig("reportrowpagemaxsize", "10000");
		int maxRowPageSize = Integer.parseInt(loadConfig);
		if (rowCount * pageCount > maxRowPageSize) {
			String errorMsg = ResManager.loadKDString("行维与页面维成员总数乘积不能超过%1$d，请调整。", "TemplateInfoSaveValidator_27", "tmc-fpm-business", new Object[0]);
			addErrorMessage(dataEntity, String.format(errorMsg, maxRowPageSize));
		}
	}

	private Integer getCount(List<DynamicObject> rowList) {
		// Dimensions with no members are skipped so they cannot turn the product into zero. A list
		// with no members at all yields 1, which leaves the other factor unchanged.
		return rowList.stream().map(p -> {
			DynamicObjectCollection dys = p.getDynamicObjectCollection("plantemplatemember");
			return dys.size();
		}).filter(p -> p > 0).reduce((a,b) -> a * b).orElse(1);
	}

	/**
	 * 校验列维成员平铺数量
	 *
	 * @param dataEntity    实体
	 * @param dynamicObject 列维
	 */
	private void checkColMemberCount(ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
		DynamicObjectCollection dys = dynamicObject.getDynamicObjectCollection("plantemplatemember");
		int count = dys.size();
		if (count > 100) {
			// Falls back to an empty name when the dimension reference is not a loaded
			// DynamicObject, so the message can still be formatted.
			String dimName = "";
			Object dimObject = dynamicObject.get("dimbd");
			if (dimObject instanceof DynamicObject) {
				dimName = ((DynamicObject) dimObject).getString("name");
			}
			String errorMsg = ResManager.loadKDString("保存预览失败，列维“%1$s”成员数量不可超过100个，请确认成员范围。","TemplateInfoSaveValidator_29", "tmc-fpm-business", new Object[0]);
			addErrorMessage(dataEntity, String.format(errorMsg, dimName));
		}
	}

	/**
	 * 校验“同业务场景（预算/报表）、同一体系、同组织、同币种下，只能有一个主表模板”
	 *
	 * @param dataEntity 数据实体
	 * @param dO         模板数据实体
	 */
	private void checkMainTableUniqueness(ExtendedDataEntity dataEntity, DynamicObject dO) {

		boolean enable = dO.getBoolean("enable");
		// Disabled templates and templates without a model are never compared, so they can share a
		// scope with an enabled main table.
		if (!enable) {
			return;// 模板停用，不校验
		}
		DynamicObject bodySystem = dO.getDynamicObject("model");
		if (EmptyUtil.isEmpty(bodySystem)) {
			return;// 体系为空，不校验
		}
		Object modelId = bodySystem.getPkValue();
		String templateUses = dO.getString("templateuses");

		String selectFields = String.join(",",
				"id"
				, "number"
				, "ismaintable"
				, "model"
				, "user"
				, "reporttype"
				, "subjectmember"
				, "currencymember"
				, "dimsettingentry.dim"
				, "dimsettingentry.plantemplatemember");
		//查询相同体系、相同用途下除当前模板外所有已启用的主表模板
		Map<Object, DynamicObject> templateCacheMap = BusinessDataServiceHelper.loadFromCache("fpm_template", selectFields, new QFilter[]{
				new QFilter("enable", "=", "1")
				, new QFilter("model.id", "=", modelId)
				, new QFilter("ismaintable", "=", "1")
				, new QFilter("templateuses", "=", templateUses)
				, new QFilter("id", "!=", dO.getLong("id"))
		});
		if (templateCacheMap == null || templateCacheMap.isEmpty()) {
			return;//暂无其他主表模板，不需要校验唯一性，直接返回
		}

		// 唯一性校验
		List<DynamicObject> sameModelTemplates = new ArrayList<>(templateCacheMap.values());
		Pair<Boolean, DynamicObject> validateResult = TemplateInfoHelper.uniqueValidator(dO, sameModelTemplates);
		// A false left value means the check failed. The right value is the conflicting template,
		// whose number and shared organisation members go into the message.
		if (!validateResult.getLeft()) {
			DynamicObject conflictTemplate = validateResult.getRight();
			String conflictTemplateNumber = conflictTemplate.getString("number");
			String conflictOrgNames = getConflictOrgMemberNames(dO, conflictTemplate); // 冲突的组织成员名称
			addErrorMessage(dataEntity,
					String.format(ResManager.loadKDString(
							"当前模板与%1$s模板的唯一性校验冲突，“组织+模板适用编报类型+币种范围+可选维度的成员范围+模板使用状态”在唯一性校验上不通过，存在分配相同的编报主体维度成员“%2$s”，请确认后再次操作。",
							"TemplateInfoSaveValidator_31",
							"tmc-fpm-business",
							new Object[0]),
							conflictTemplateNumber,
							conflictOrgNames));
		}
	}

	/***
	 * 获取冲突的编报主体维度成员
	 * 根据唯一性校验逻辑，只有当组织交集时，模板才会冲突
	 * @param currentTemplate 当前模板
	 * @param conflictTemplate 冲突模板
	 * @return 逗号分隔的组织成员名称
	 */
	private String getConflictOrgMemberNames(DynamicObject currentTemplate, DynamicObject conflictTemplate) {
		// step1: 获取当前模板的编报主体维度成员id集合
		List<Object> currUserIds = currentTemplate.getDynamicObjectCollection("user").stream()
				.map(e -> e.get("fbasedataid.id")).collect(Collectors.toList());

		// step2: 获取冲突模板的编报主体维度成员id集合
		Set<Object> conflictUserIds = conflictTemplate.getDynamicObjectCollection("user").stream()
				.map(e -> e.get("fbasedataid.id")).collect(Collectors.toSet());

		// step3: 两个组织成员id集合取交集，得到冲突的组织成员id集合
		List<Object> intersectIds = currUserIds.stream().filter(conflictUserIds::contains).collect(Collectors.toList());

		// An empty intersection gives an empty string, so the message is still formatted but names
		// no member.
		if (intersectIds.isEmpty()) {
			return "";// 交集为空，不冲突
		}

		// step4：根据冲突的组织成员id集合，查询组织成员名称
		Map<Object, DynamicObject> orgMemberMap = BusinessDataServiceHelper.loadFromCache("fpm_member",
				"id,name",
				new QFilter[]{new QFilter("id", "in", intersectIds)});
		// If none of the shared ids resolve to a member record, the message names no organisation
		// instead of failing.
		if (orgMemberMap == null || orgMemberMap.isEmpty()) {
			return "";// 组织成员不存在
		}
		else {
			// Joins the loaded member names with commas, in the order the returned map yields
			// them.
			return orgMemberMap.values().stream().map(dy -> dy.getString("name")).collect(Collectors.joining(","));// 返回逗号分隔的组织成员名称
		}
	}
}
