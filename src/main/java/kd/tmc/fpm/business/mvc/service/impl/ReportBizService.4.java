/*
 * Loads a plan report for display and submits batches of reports for saving. Loading fetches the
 * report and its fund plan system, then mutates the report's data list in place: it may add
 * roll-over data from the previous reporting period (clearing and recomputing auto-valued
 * subjects), add reference-period data, merge detail-input data and split it. Submitting loads all
 * reports with their dimensions and uses the first report's system for the whole batch.
 * Detail-template reports are handled first, then fixed-template reports, and each is saved
 * through the save service.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;
import kd.tmc.fpm.business.service.innertrade.IReportInnerTradeCheckService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ReportBizService implements IReportBizService {

	private static Log logger = LogFactory.getLog(ReportBizService.class);

	private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);

	private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);

	private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);

	private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

	private IReportDataSaveService reportDataSaveService;
	
	private ReportCalculateService scopeCalculateService;
	
	private IReportInnerTradeCheckService iReportInnerTradeCheckService;

	@Override
	public FpmOperateResult<Report> loadReportByParam(ReportQueryParamDTO queryParamDTO) {

		// Both checks run before any repository access, so a load never starts without a report
		// id.
		FpmAssertUtil.isNotNull(queryParamDTO, "param dto is null");
		FpmAssertUtil.isNotNull(queryParamDTO.getReportId(), "param report id is null");

		Long reportId = queryParamDTO.getReportId();
		Boolean queryRefData = queryParamDTO.getQueryRefData();
		Boolean queryRollData = queryParamDTO.getQueryRollData();

		Report report = reportRepo.loadReport(reportId);

		FundPlanSystem system = queryParamDTO.getSystem();
		// A caller may pass an already loaded system to avoid a second load; otherwise the
		// report's own system id is used.
		if (system == null) {
			system = dimRepo.loadSystem(report.getSystemId());
		}

		//加载滚动编制数据及自动取值数据
		if (queryRollData) {
			// Roll data is appended into the report's own data list; a failure aborts the whole
			// load and passes the messages on.
			FpmOperateResult<Report> rollDataResult = loadRollDataAndAutoPlanAmt(report, system);
			if (!rollDataResult.isSuccess()) {
				return FpmOperateResult.error(rollDataResult.getMessageList());
			}
		}

		//查询参照期间数据
		PeriodMember referencePeriodMember = report.getReferencePeriodMember();
		// Reference data is added only when the flag is set and the report actually has a
		// reference period; it joins the same list, so the merge and split steps below also see
		// it.
		if (queryRefData && Objects.nonNull(referencePeriodMember)) {
			List<ReportData> reportData = loadReferencePeriodReportData(system, report);
			report.getReportDataList().addAll(reportData);
		}

		//合并明细录入主子表数据
		mergeDetailInputReportData(system, report);

		//拆分编报数据
		trySplitReportData(report, queryRefData);
		
		//明细表模板按需增加科目资金流向列
		TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(report.getTemplate(), system);
		// The result wraps the same report instance that the previous steps modified.
		return FpmOperateResult.success(report);
	}

	/**
	 * 加载滚动编报数据、自动取期初、期转发生、本期发生、期末
	 */
	private FpmOperateResult<Report> loadRollDataAndAutoPlanAmt(Report report, FundPlanSystem system) {

		// An initialized report already holds its saved data, so no roll-over data is added and
		// nothing is recalculated.
		if (report.getInitFlag()) {	//已初始化的查询数据
			return FpmOperateResult.success();
		}

		//滚动编报数据
		FpmOperateResult<List<ReportData>> rollDataResult = loadRollReportData(report, system, false);
		if (!rollDataResult.isSuccess()) {
			return FpmOperateResult.error(rollDataResult.getMessageList());
		}
		// Roll data is appended before the clearing step, so roll rows of auto-valued subjects in
		// the first period are cleared too.
		report.getReportDataList().addAll(rollDataResult.getData());
		
		//开启自动取值时，自动取值数据清0后再取值
		if(!EmptyUtil.isEmpty(report.getReportDataList())){
			//清空首期间中开启自动取值科目的数据
			PeriodMember firstPeriod = ReportHelper.getFirstPeriod(report);
			Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
			// Key presence in this map is what marks a subject as auto-valued in the filter below;
			// both keys and values form the calculation scope.
			Map<Long, Long> beginEndSubjectMap = DimensionInfoHelper.getBeginEndSubjectMap(system, false);
			List<ReportData> reportDataList = report.getReportDataList();
			//滚动数据处理
			reportDataList.stream()
					.filter(item -> {
						Object dimVal = item.getDimValByDimensionId(subjectDim.getId());
						if (!(dimVal instanceof Long)) {//非科目维度
							return false;
						}
						boolean offAutoPlanAmt = !beginEndSubjectMap.containsKey((Long) dimVal);
						if (offAutoPlanAmt) {			//未开启自动取值
							return false;
						}
						Object periodId = item.getDimValByDimType(DimensionType.PERIOD);
						if (!(periodId instanceof Long)) {//非期间维度
							return false;
						}
						return Objects.equals(periodId, firstPeriod.getId());
					})
					.forEach(ReportData::clearAmt);
			
			//查询自动取值科目id列表，添加期初/期转发生等科目
			Set<Long> beginEndSet = new HashSet<>(16);
			beginEndSubjectMap.forEach((k,v)->{
				beginEndSet.add(k);
				beginEndSet.add(v);
			});
			List<ReportData> beginEndData = reportDataList.stream().filter(item -> {
				Object dimVal = item.getDimValByDimensionId(subjectDim.getId());
				return beginEndSet.contains((Long) dimVal);
			}).collect(Collectors.toList());
			// The calculation runs only when scope rows exist; it receives the whole report plus
			// this subset as the scope.
			if(!EmptyUtil.isEmpty(beginEndData)){
				ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
				reportCalculateDTO.setReport(report);
				reportCalculateDTO.setSystem(system);
				reportCalculateDTO.setScopeData(beginEndData);
				scopeCalculateService.calculateReport(reportCalculateDTO);
			}
		}
		return FpmOperateResult.success();
	}

	@Override
	public FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem system) {
		// Delegates with isSplit false.
		return loadRollReportData(report, system, false);
	}

	@Override
	public FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem system,
			boolean isSplit) {
		// The result stays empty, and is still returned as success, unless the period type rolls
		// and the template is used for planning.
		List<ReportData> reportDataList = new ArrayList<>(16);

		ReportPeriodType reportPeriodType = report.getReportPeriodType();
		ReportTemplate template = report.getTemplate();
		logger.info("计划编制滚动编报-是否滚动数据查询，{}|{}", reportPeriodType.isRoll(), template.getTemplateUse() == TemplateUseType.PLANING);
		if (reportPeriodType.isRoll() && template.getTemplateUse() == TemplateUseType.PLANING) {
			List<PeriodMember> periodMemberList = report.getPeriodMemberList();
			Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
			Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

			// The report's first period member is treated as the current period, so the report
			// needs at least one period member.
			PeriodMember currPeriod = periodMemberList.get(0);

			List<PeriodMember> periodDimMemberList = periodDim.getMemberList(PeriodMember.class);
			PeriodType periodType = reportPeriodType.getPeriodType();
			List<PeriodMember> reportPeriodMemList = new ArrayList<>(8);
			// Collects every period member of the report's period type under each root member; for
			// month-week reports, year-week members are also candidates.
			for (PeriodMember periodMember : periodDimMemberList) {
				reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
				if (PeriodType.MONTH_WEEK == periodType) {
					reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
				}
			}

			// The previous period is the candidate with the latest start date strictly before the
			// current one. E.g. with candidates starting Jan 1, Feb 1 and Mar 1 and a current
			// period starting Mar 1, Feb 1 is chosen. If there is none, nothing is queried.
			Optional<PeriodMember> prePeriodOp = reportPeriodMemList.stream()
					.filter(item -> item.getStartDate().compareTo(currPeriod.getStartDate()) < 0)
					.max(Comparator.comparing(PeriodMember::getStartDate));
			logger.info("存在上一期间，则需要查询滚动数据，{}", prePeriodOp.isPresent());

			if (prePeriodOp.isPresent()) {
				boolean isFixed = template.getTemplateType().isFixed();
				DimensionIndexTree indexTree = null;
				// The index tree is built only for fixed templates, where it is used to skip rows
				// the report already holds.
				if (isFixed) {
					indexTree = report.getIndexTree(system, false);
				}

				// The query targets effective data of the template's copy, the first company
				// member's org and the previous period, honouring the split flag.
				ReportDataQueryObject queryDTO = new ReportDataQueryObject();
				queryDTO.setEffectFlag(true);
				PeriodMember prePeriodMember = prePeriodOp.get();
				queryDTO.setOrgTemplateId(template.getCopyId());
				queryDTO.setReportOrgId(((OrgMember) report.getCompanyMemberList().get(0)).getId());
				queryDTO.setReportPeriodId(prePeriodMember.getId());
				queryDTO.setSplit(isSplit);

				//指标维度
				TemplateDim metricTplDim = template.getMetricTplDim();
				if (EmptyUtil.isNoEmpty(metricTplDim)) {
					queryDTO.setMetricMemberScope(metricTplDim.getMemberScope());
				}

				List<Dimension> dimIdList = new ArrayList<>(1);
				// The period dimension is always first, so the first value list added to
				// dimValList must be the period ids.
				dimIdList.add(periodDim);
				if (template.getTemplateType() == TemplateType.FIXED) {
					dimIdList.add(subjectDim);
				}
				queryDTO.setDimIdList(dimIdList);
				List<List<Object>> dimValList = new ArrayList<>(1);

				ReportPeriodType reportType = report.getReportPeriodType();
				List<Object> periDimValList;
				// With a detail period type and no detail in the roll, the first period is dropped
				// (periods [P1, P2, P3] give [P2, P3]); with detail in the roll, all child members
				// of every period are used; without a detail period type, all period ids are used.
				if (Objects.nonNull(reportType.getDetailPeriodType())) {
					if (!report.isRollContainsDetail()) {
						//去除第一个核算期间后续的期间列表
						 periDimValList = periodMemberList.subList(1,periodMemberList.size())
								.stream().map(DimMember::getId).collect(Collectors.toList());
					}
					else {
						periDimValList = periodMemberList.stream().map(DimMember::getAllChildMember)
								.flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
					}
				}
				else {
					periDimValList = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
				}
				dimValList.add(periDimValList);
				if (isFixed) {
					// Fixed templates also filter by the template's configured account ids, added
					// after the period list to match the dimension order.
					List<Object> accountIdList = template.getAccountSettings().stream()
							.map(item -> (Object) item.getAccountMemId()).collect(Collectors.toList());
					dimValList.add(accountIdList);
				}
				queryDTO.setDimValList(dimValList);
				List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);

				//过滤为零的数据
				resultList = resultList.stream()
						.filter(item -> !NumberUtils.equals(item.getPlanAmt(), BigDecimal.ZERO))
						.collect(Collectors.toList());

				List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
				//获取明细录入科目
				List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
				Set<Long> detailInputSubjectIds = accountSettings.stream()
						.filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
						.map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());

				// For a main table with detail-input subjects, any row carrying one of those
				// subject ids among its non-null dimension values is dropped.
				if (template.isMainTable() && !EmptyUtil.isEmpty(detailInputSubjectIds)) {
					resultList = resultList.stream()
							.filter(item -> item.getDimValList().stream().filter(Objects::nonNull).noneMatch(detailInputSubjectIds::contains))
							.collect(Collectors.toList());
				}

				for (ReportDataQueryResult reportDataQueryResult : resultList) {

					List<Object> currDimValList = reportDataQueryResult.getDimValList();

					if (EmptyUtil.isNoEmpty(metricTplDim)) {
						allTemplateDim.add(metricTplDim);
					}
					// Each dimension id of the result is mapped to its template dimension, in the
					// same order as the values.
					List<TemplateDim> dimList = new ArrayList<>(reportDataQueryResult.getDimIdList().size());
					for (Long dimId : reportDataQueryResult.getDimIdList()) {
						TemplateDim templateDim = allTemplateDim.stream().filter(item -> dimId.equals(item.getDimensionId())).findFirst().get();
						dimList.add(templateDim);
					}

					//判断当前数据在树中是否存在，存在则不覆盖
					if (isFixed) {
						TreeNode treeNode = indexTree.find(DimensionInfoHelper.getDimensionInfoBean(dimList, currDimValList,
								t -> isSplit || t.getDimType() != DimensionType.METRIC));
						if (Objects.nonNull(treeNode) && !EmptyUtil.isEmpty(treeNode.getDataList())) {
							//数据已存在则不覆盖
							continue;
						}
					}

					ReportData reportData = new ReportData();
					reportData.setActAmt(reportDataQueryResult.getActAmt());
					reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
					reportData.setLockAmt(reportDataQueryResult.getLockAmt());
					reportData.setOriginalPlanAmt(reportDataQueryResult.getOriginalPlanAmt());
					reportData.setOffsetAmt(reportDataQueryResult.getOffsetAmt());
					reportData.setReportPlanAmt(reportDataQueryResult.getReportPlanAmt());
					// The new row's version is one higher than the source row's version.
					reportData.setVersion(reportDataQueryResult.getVersion() + 1);
					reportData.setBigDecimalValueOrDefault(reportDataQueryResult.getBigDecimalValue());
					reportData.setDimValList(currDimValList);
					// Rows are attached to the current report's first period rather than to the
					// previous period they came from.
					reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
					reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
					reportData.setMainTable(template.isMainTable());
					reportData.setCol(reportDataQueryResult.getCol());
					reportData.setRow(reportDataQueryResult.getRow());
					reportData.setSourceIdList(reportDataQueryResult.getSourceIdList());
					reportData.setDimList(dimList);
					reportData.putAllMetricVal(reportDataQueryResult.getMetricValMap());
					reportData.setAuxiliaryValMap(reportDataQueryResult.getAuxiliaryValMap());
					reportData.setAuxiliaryInfo(!EmptyUtil.isEmpty(reportDataQueryResult.getAuxiliaryValMap()));

					reportDataList.add(reportData);
				}

				//清空树索引
				report.clearIndexTree();
			}

			// Only detail templates have their rolled rows renumbered.
			if (template.getTemplateType().isDetail()) {
				rollDataResetPosition(reportDataList, template, reportPeriodType.getDetailPeriodType() != null);
			}
		}

		return FpmOperateResult.success(reportDataList);
	}

	/**
	 * 明细滚动数据重置行号
	 */
	private void rollDataResetPosition(List<ReportData> reportDataList, ReportTemplate template,
			boolean hasDetailPeriod) {
		//重置滚动数据行号
		Report tempReport = new Report();
		tempReport.setReportDataList(reportDataList);
		// Renumbering starts after the header rows and the total rows.
		int dataStartRow = template.getDataStartRow(hasDetailPeriod);
		dataStartRow += template.getTotalRow();
		Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();
		List<Long> pageDimList = pageDimAndValGroup.getLeft();
		List<List<Long>> right = pageDimAndValGroup.getRight();
		for (List<Long> pageDimIdList : right) {
			List<Object> pageDimValList = pageDimIdList.stream().map(item -> (Object) item).collect(Collectors.toList());
			List<ReportData> currPageDataList = tempReport.getReportDataByDimInfo(pageDimList, pageDimValList);
			int currPageMinRow = dataStartRow;
			// A TreeMap keeps rows in ascending order. Each distinct row takes the next free slot
			// if it lies below it. E.g. with start 5 and rows {7, 7, 9}, both row-7 entries become
			// 5 and 9 becomes 6; a row 3 stays 3 but still uses up slot 5.
			Map<Integer, List<ReportData>> rowAndDataMap = currPageDataList.stream()
					.collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toList()));
			for (Iterator<Map.Entry<Integer, List<ReportData>>> iterator = rowAndDataMap.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<Integer, List<ReportData>> next = iterator.next();
				Integer row = next.getKey();
				List<ReportData> currRowDataList = next.getValue();
				if (row > currPageMinRow) {
					for (ReportData reportData : currRowDataList) {
						reportData.setRow(currPageMinRow);
					}
				}
				currPageMinRow++;
			}
		}
	}

	/**
	 * 批量提交编报表
	 */
	@Override
	public void batchSubmitReport(Set<Long> reportIds) {
		// An empty id set is rejected; if no reports load, nothing is submitted.
		FpmAssertUtil.isNotEmpty(reportIds, "reportIds is empty");
		List<Report> reports = reportRepo.loadReportWithAllDimension(reportIds);
		if (EmptyUtil.isEmpty(reports)) {
			return;
		}

		//取第一个报表的体系
		FundPlanSystem system = dimRepo.loadSystem(reports.get(0).getSystemId());

		//明细提交处理
		handleDetailReports(reports, system);

		//处理固定表提交
		handleFixedReport(reports, system);
	}

	private void handleFixedReport(List<Report> reports, FundPlanSystem system) {

		// Only non-detail templates are handled here; detail ones were handled before.
		List<Report> reportList = reports.stream().filter(item -> !item.getTemplate().getTemplateType().isDetail()).collect(Collectors.toList());
		if (EmptyUtil.isEmpty(reportList)) {
			return;
		}

		for (Report report : reportList) {
			// An initialized sub-table only has its zero-report flag recomputed and stored; its
			// data is not saved again.
			if (!report.getTemplate().isMainTable() && report.getInitFlag()) {
				//非主子表主子结构子表处理，将子表的零报告数据更新至数据库
				setZeroReport(report);
				updateZeroReport(report.getId(), report.isZeroReport());
				continue;
			}

			// An initialized main table gets its empty data regenerated, is recalculated, and is
			// saved.
			if (report.getTemplate().isMainTable() && report.getInitFlag()) {
				//根据配置，生成空数据
				reportService.genEmptyReportData(report, system, false);

				//公式反算，先根据映射配置，生成反算映射的目标值
				reportService.calculateReport(report, system);

				//计算调整值、参考值、源表公式等
				calculatePreAmount(report, system);

				//反算和公式计算出的数据中是否有映射配置的数据，有则覆盖
				reportService.reBuildReportData(report, system);

				//零报告标记
				setZeroReport(report);

				//保存
				reportDataSaveService.saveReportData(report);
				continue;
			}

			//非已创建数据时，复制下级数据
			createReportData(report, system);
			//1.公式反算，先根据映射配置，生成反算映射的目标值
			reportService.calculateReport(report, system);

			//2.计算调整值、参考值、源表公式
			calculatePreAmount(report, system);

			//3.反算和公式计算出的数据中是否有映射配置的数据，有则覆盖
			reportService.reBuildReportData(report, system);

			//4.父级表更新
			sumDataToParent(report, system);

			// The current user becomes the informant only when none is recorded yet.
			if (EmptyUtil.isEmpty(report.getInformantErId())) {
				report.setInformantErId(RequestContext.get().getCurrUserId());
				report.setInformanStr(RequestContext.get().getUserName());
			}
			report.setInitFlag(true);
			setZeroReport(report);
			//保存数据
			reportDataSaveService.saveReportData(report);
		}
	}

	private void handleDetailReports(List<Report> reports, FundPlanSystem system) {

		List<Report> detailReport = reports.stream().filter(item -> item.getTemplate().getTemplateType().isDetail()).collect(Collectors.toList());
		if(EmptyUtil.isEmpty(detailReport)){
			return;
		}

		//没有初始化过，则查询滚动数据
		detailReport.forEach(item -> {
			// An initialized detail report only has its zero flag recomputed, its data checked,
			// and the flag stored.
			if(item.getInitFlag()) {
				setZeroReport(item);
				ReportHelper.checkReportData(item, system);
				updateZeroReport(item.getId(), item.isZeroReport());
				return;
			}
			// Roll-over amounts are cleared before summing to the parent, so only the row
			// structure is propagated.
			FpmOperateResult<List<ReportData>> operateResult = loadRollReportData(item, system);
			List<ReportData> dataList = operateResult.getData();
			if (!EmptyUtil.isEmpty(dataList)) {
				//清空滚动数据金额
				dataList.forEach(ReportData::clearAmt);
				item.setReportDataList(dataList);
				sumDataToParent(item, system);
			}

			ReportHelper.checkReportData(item, system);
			item.setInitFlag(true);
			item.setInformantErId(RequestContext.get().getCurrUserId());
			item.setInformanStr(RequestContext.get().getUserName());
			// The data list is emptied and the zero flag forced before saving, so a newly
			// initialized detail report is stored as a zero report.
			item.setReportDataList(new ArrayList<>(0));
			item.setZeroReport(true);
			//保存数据
			reportDataSaveService.saveReportData(item);
		});

		// Inner trade pool data is generated for every detail report in the batch, whether
		// initialized or not.
		List<Long> reportIds = detailReport.stream().map(Report::getId).collect(Collectors.toList());
		iReportInnerTradeCheckService.generateInnerTradePoolData(reportIds);
	}

	/**
	 * 设置零报告标记
	 */
	private void setZeroReport(Report report) {
		// A report counts as zero when it has no data rows or when every row's plan amount equals
		// zero.
		List<ReportData> reportDataList = report.getReportDataList();
		if (EmptyUtil.isEmpty(reportDataList)) {
			report.setZeroReport(true);
			return;
		}
		Optional<ReportData> any = reportDataList.stream()
				.filter(rd -> !NumberUtils.equalsZero(rd.getPlanAmt())).findAny();
		report.setZeroReport(!any.isPresent());
	}
}
