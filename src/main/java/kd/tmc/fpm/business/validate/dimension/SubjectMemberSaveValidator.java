/*
 * Validates a batch save of subject-dimension members and does nothing unless every entity is a
 * subject member. Entities whose number, then name, repeats within the batch are dropped with an
 * error. The system's subject dimension is loaded and its stored members, minus those being
 * edited, are merged with the in-form entities into one mixed list of DynamicObject and
 * AccountMember. That list gives an id map and a parent-to-children map. Each remaining entity is
 * then checked for a name clash with stored members, a shared link to an opening subject, and a
 * flow opposite to any ancestor or descendant.
 */
package kd.tmc.fpm.business.validate.dimension;

import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 科目成员保存校验器
 */
public class SubjectMemberSaveValidator extends AbstractTmcBizOppValidator {

	/**
	 * Obtained once per validator instance; used only to load the system's main subject dimension.
	 */
	private IDimensionRepository iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);

	/**
	 * 查询字段
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("name");
		selector.add("number");
		selector.add("dimtype");
		selector.add("formulavalue");
		selector.add("model");//是否模版值
		selector.add("parent.id");//父成员
		selector.add("flow");//流向
		selector.add("ways");//计量关系
		selector.add("linksubject.id");
		selector.add("linksubject.number");//关联期初成员编码
		selector.add("linksubject.name");//关联期初成员名称

		return selector;
	}

	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// allMatch is true for an empty array; such a batch then falls through to the empty check
		// after the duplicate filters and returns.
		boolean isSubjectSave = Arrays.stream(extendedDataEntities)
				.map(ExtendedDataEntity::getDataEntity)
				.map(dy -> dy.getString("dimtype"))
				.allMatch(dimType -> DimensionType.SUBJECTS.getNumber().equals(dimType));

		if (!isSubjectSave) {
			return;
		}

		// 校验本次批量保存编码是否重复
		List<ExtendedDataEntity> extendedDataEntityList = validateCurBatchRepeatNumberOrName(Arrays.stream(extendedDataEntities).collect(Collectors.toList()), "number");
		// Names are counted only among entities that passed the number check, so an entity with a
		// duplicate number receives only the number error.
		extendedDataEntityList = validateCurBatchRepeatNumberOrName(extendedDataEntityList, "name");

		if (EmptyUtil.isEmpty(extendedDataEntityList)) {
			return;
		}

		// The system id comes from the first surviving entity, and every later query and the
		// dimension lookup use it for the whole batch.
		long systemId = extendedDataEntityList.get(0).getDataEntity().getLong("bodysystem.id");
		//科目维度，一个体系就一个科目维度
		Dimension subjectDim = iDimensionRepository.loadMainDimensionBySystemId(systemId, DimensionType.SUBJECTS).get(0);

		//维度全科目成员包含内存成员（科目真实表中不存在，表单编辑中存在）
		List<AccountMember> accountMemberList = subjectDim.getAllDimMemberList(AccountMember.class);
		// The batch's DynamicObjects go first, so they take precedence when the maps below resolve
		// duplicate ids.
		List<Object> subjectObjList = extendedDataEntityList.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
		Set<Long> cacheSubjectIdSet = extendedDataEntityList.stream().map(ExtendedDataEntity::getDataEntity)
				.map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toSet());
		// Stored members whose ids are being saved are dropped so that the edited in-form values,
		// not the stored ones, drive the flow checks.
		List<AccountMember> dbAccountMemberList = accountMemberList.stream()
				.filter(accountMember -> !cacheSubjectIdSet.contains(accountMember.getId())).collect(Collectors.toList());
		subjectObjList.addAll(dbAccountMemberList);

		//key:id  value:subject
		Map<Long, Object> accountMemberMap = subjectObjList.stream()
				.collect(Collectors.toMap(key -> {
							// The merge function keeps the first value for an id, which is the
							// batch entity, because the batch entities were added first.
							if (key instanceof DynamicObject) {
								return ((DynamicObject) key).getLong("id");
							} else
								return ((AccountMember) key).getId();
						},
						Function.identity(),
						(a, b) -> a));

		//key:parentId value:subject
		Map<Long, List<Object>> parent2AccountMemberMap = subjectObjList.stream()
				.filter(subject -> {
					// Members with no parent id are left out, so root subjects never appear as
					// anyone's child.
					if (subject instanceof DynamicObject) {
						Long parentId = ((DynamicObject) subject).getLong("parent.id");
						return EmptyUtil.isNoEmpty(parentId);
					} else {
						Long parentId = ((AccountMember) subject).getParentId();
						return EmptyUtil.isNoEmpty(parentId);
					}
				})
				.collect(Collectors.groupingBy(
						key -> {
							if (key instanceof DynamicObject) {
								return ((DynamicObject) key).getLong("parent.id");
							} else {
								return ((AccountMember) key).getParentId();
							}
						}));


		// These linked opening-subject ids feed the "in" filter of the query below.
		Set<Long> linkSubjectSet = extendedDataEntityList.stream().map(ExtendedDataEntity::getDataEntity)
				.map(i -> i.getLong("linksubject.id")).collect(Collectors.toSet());

		// This map stays empty when the query finds nothing, so the lookup in the loop then
		// returns null and the link check is skipped.
		Map<Long, List<DynamicObject>> linkSubjectMap = new HashMap<>(1);
		String prop = String.join(",", "id", "name", "number", "linksubject.id", "linksubject.number", "linksubject.name");
		// Finds stored members of this system that link to any of the batch's opening subjects,
		// grouped by the linked subject id.
		DynamicObjectCollection query = QueryServiceHelper.query("fpm_member", prop,
				new QFilter[]{new QFilter("bodysysmanage", "=", systemId),
						new QFilter("linksubject", "in", linkSubjectSet)});
		if (!CollectionUtils.isEmpty(query)) {
			linkSubjectMap = query.stream().collect(Collectors.groupingBy(k -> k.getLong("linksubject.id")));
		}

		for (ExtendedDataEntity dt : extendedDataEntityList) {
			DynamicObject dataEntity = dt.getDataEntity();
			String number = dataEntity.getString("number");
			String name = dataEntity.getString("name");
			Long bodySystemId = dataEntity.getLong("bodysystem.id");

			// Runs one query per entity for stored subject members in the same system with the
			// same name.
			DynamicObjectCollection queryNumberResult = QueryServiceHelper.query("fpm_member", "number",
					new QFilter[]{new QFilter("name", "=", name),
							new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()),
							new QFilter("bodysystem", "=", bodySystemId)});

			// Only entities not loaded from the database are checked. An existing member being
			// edited would otherwise match its own stored name.
			boolean isNew = !dataEntity.getDataEntityState().getFromDatabase();
			if (isNew && CollectionUtils.isNotEmpty(queryNumberResult)) {
				addErrorMessage(dt, String.format(ResManager.loadKDString("本次新增的“%1$s”科目成员与系统已存在编码为“%2$s”科目成员名称一致，请确认后再次操作。",
						"SubjectMemberSaveValidator_1", "tmc-fpm-business", new Object[0]), name, queryNumberResult.get(0).getString("number")));
				// After this error the link and flow checks are skipped for this entity.
				continue;
			}

			// 校验期初科目是否已被其他期末科目关联，若已关联则提示
			long linkSubjectId = dataEntity.getLong("linksubject.id");
			boolean hasLinkSubject = !EmptyUtil.isEmpty(linkSubjectId);
			if (hasLinkSubject) {
				long selfId = dataEntity.getLong("id");
				List<DynamicObject> dynamicObjects = linkSubjectMap.get(linkSubjectId);
				DynamicObject dynamicObject = dynamicObjects == null ? null : dynamicObjects.stream()
						.filter(o -> o.getLong("id") != selfId).findFirst().orElse(null);
				if (dynamicObject != null) {
					String repeatNumber = dynamicObject.getString("number");
					// The entity's own stored row is skipped by id, and a stored link with the
					// entity's own number is the entity itself. Example: entity A01 links opening
					// subject 5 and stored member B02 also links 5, so a fatal error names both.
					// Only the first other stored match is inspected.
					if (!EmptyUtil.equals(repeatNumber, number)) {
						String msg = ResManager.loadKDString("保存失败，期初科目“%1$s”已被“%2$s”关联，系统限制同一个期初科目仅允许被一个期末计划科目关联，请确认相关配置。",
								"SubjectMemberSaveValidator_4", "tmc-fpm-business", new Object[]{});
						String beginName = dynamicObject.getString("linksubject.number") + dynamicObject.getString("linksubject.name");
						String endName = repeatNumber + dynamicObject.getString("name");
						String format = String.format(msg, beginName, endName);
						addFatalErrorMessage(dt,format);
						continue;
					}
				}
			}

			//先校验与父科目的流向关系，若与父科目流向相反，记录错误
			boolean isInvalidFlowType = isInvalidFlowTypeByParentSubject(dataEntity, accountMemberMap);

			//通过循环遍历子科目的流向，校验子科目流向是否与当前科目相反，若相反记录错误
			isInvalidFlowType = isInvalidFlowType || isInvalidFlowTypeBySubSubject(dataEntity, parent2AccountMemberMap);
			// The descendant walk runs only when no ancestor conflicts; either direction yields
			// the same single message.
			if (isInvalidFlowType) {
				addErrorMessage(dt, ResManager.loadKDString("上下级科目的流向不能相反，请修改。", "SubjectMemberSaveValidator_2", "tmc-fpm-business", new Object[0]));
			}
		}

	}

	/**
	 * 根据父科目判断是否与当前科目流向冲突
	 *
	 * @param subjectMember       当前科目
	 * @param accountMemberMap    科目map key：id  value：subject
	 */
	private boolean isInvalidFlowTypeByParentSubject(DynamicObject subjectMember, Map<Long, Object> accountMemberMap) {
		// Walks up the parent chain through accountMemberMap and returns true at the first
		// ancestor with the opposite flow. The walk ends at an empty parent id, a revisited id, or
		// a parent not in the map.
		String flow = subjectMember.getString("flow");
		Set<Long> checkedSubjectIdSet = Sets.newHashSetWithExpectedSize(8);
		// 从下级科目开始，一直循环遍历到顶级节点
		Long currParentId = subjectMember.getLong("parent.id");
		while (EmptyUtil.isNoEmpty(currParentId)
				&& !checkedSubjectIdSet.contains(currParentId)) {
			// Stays null when the parent is unknown, which ends the walk on the next loop test.
			Long nextParentId = null;
			if (accountMemberMap.containsKey(currParentId)) {
				String parentFlow;
				Object parentSubjectObj = accountMemberMap.get(currParentId);
				if (parentSubjectObj instanceof DynamicObject) {
					parentFlow = ((DynamicObject) parentSubjectObj).getString("flow");
					nextParentId = ((DynamicObject) parentSubjectObj).getLong("parent.id");
				} else {
					parentFlow = ((AccountMember) parentSubjectObj).getFlowType().getNumber();
					nextParentId = ((AccountMember) parentSubjectObj).getParentId();
				}
				if (FlowType.isOppositeFlowType(flow, parentFlow)) {
					return true;
				}
				// Recording visited ancestors stops an endless loop if parent links form a cycle.
				checkedSubjectIdSet.add(currParentId);
			}
			currParentId = nextParentId;
		}
		return false;
	}


	/**
	 * 根据子科目判断是否与当前科目流向冲突
	 *
	 * @param subjectMember          当前科目
	 * @param parent2AccountMemberMap key：parentId  value：subject
	 */
	private boolean isInvalidFlowTypeBySubSubject(DynamicObject subjectMember,
												  Map<Long, List<Object>> parent2AccountMemberMap) {
		// Depth-first walk over all descendants using an explicit stack and the parent-to-children
		// map. It returns true as soon as any descendant's flow is opposite to this subject's
		// flow.
		String flow = subjectMember.getString("flow");
		Long subjectId = subjectMember.getLong("id");
		Set<Long> checkedSubjectIdSet = Sets.newHashSetWithExpectedSize(8);
		// 从当前科目开始，向下遍历所有子科目
		Deque<Long> stack = new ArrayDeque<>(10);
		stack.push(subjectId);
		while (!stack.isEmpty()) {
			Long currSubjectId = stack.pop();
			// A revisited id ends the whole traversal, not just this branch, and the method
			// returns false.
			if (checkedSubjectIdSet.contains(currSubjectId)) {
				break;
			}
			checkedSubjectIdSet.add(currSubjectId);
			// Ids with no children are leaves and need no further work.
			if (!parent2AccountMemberMap.containsKey(currSubjectId)) {
				continue;
			}
			List<Object> subSubjectList = parent2AccountMemberMap.get(currSubjectId);
			for (Object subSubject : subSubjectList) {
				Long subSubjectId;
				String subSubjectFlow ;
				if(subSubject instanceof DynamicObject){
					subSubjectId = ((DynamicObject) subSubject).getLong("id");
					subSubjectFlow = ((DynamicObject) subSubject).getString("flow");
				}else {
					subSubjectId = ((AccountMember) subSubject).getId();
					subSubjectFlow = ((AccountMember) subSubject).getFlowType().getNumber();
				}
				if (FlowType.isOppositeFlowType(flow, subSubjectFlow)) {
					return true;
				}
				// Pushed only after passing the check, so its own children are examined later.
				stack.push(subSubjectId);
			}
		}
		return false;
	}

	/**
	* @Description 校验本次批量保存的科目成员是否有重复编码或者名称
	* @param extendedDataEntities : 本次操作成员数据实体
	* @param prop: 需要校验的字段属性,目前有：名称、编码，可以扩展
	* @return java.util.List<kd.bos.entity.ExtendedDataEntity>: 编码或者名称无重复的成员数据实体
	*/
	private List<ExtendedDataEntity> validateCurBatchRepeatNumberOrName(List<ExtendedDataEntity> extendedDataEntities, String prop) {
		// Counts how often each value occurs. Example: numbers A, B, A give A:2 and B:1, so both A
		// entities get an error and only B is kept.
		Map<String, Long> propCountMap = extendedDataEntities.stream()
				.map(ExtendedDataEntity::getDataEntity)
				.map(dataEntity -> dataEntity.getString(prop))
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

		List<ExtendedDataEntity> result = new ArrayList<>(extendedDataEntities.size());
		for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String propVal = dataEntity.getString(prop);
			// Every occurrence of a repeated value is rejected, not only the later ones.
			if(propCountMap.containsKey(propVal) && propCountMap.get(propVal) > 1) {
				if(Objects.equals("number", prop)) {
					addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("导入失败，本次新增“%1$s”科目成员编码存在重复，请确认后再次操作。", "SubjectMemberSaveValidator_5", "tmc-fpm-business", new Object[0]), propVal));
				}else {
					addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("导入失败，本次新增“%1$s”科目成员名称存在重复，请确认后再次操作。", "SubjectMemberSaveValidator_6", "tmc-fpm-business", new Object[0]), propVal));
				}
				continue;
			}
			result.add(extendedDataEntity);
		}
		// Survivors keep their original order, so the first survivor still decides the system id
		// in validate.
		return result;
	}

}
