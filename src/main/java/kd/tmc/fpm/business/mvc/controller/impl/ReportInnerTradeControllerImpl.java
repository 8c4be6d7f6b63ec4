/*
 * Connects the inner-trade reconciliation view to the check service. Each public method passes an
 * anonymous AbstractFpmFormOperate to the base class's doFormOperate or
 * doFormOperateAndReturnResult: doOperate calls the service and returns an FpmOperateResult, and
 * the success and error callbacks update the view. loadRule returns rules and handles an empty
 * rule set differently for commit and non-commit calls. matchInnerAuditPoolData and ruleCheck both
 * open the pool dialog, passing a use type and JSON-serialized match data. generateReportDataCell
 * rebuilds the report data manager from JSON so the service receives the plan system and template.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IReportInnerTradeController;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeGenerateDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckResultDTO;
import kd.tmc.fpm.business.mvc.view.IReportInnerTradeView;
import kd.tmc.fpm.business.service.innertrade.IReportInnerTradeCheckService;
import kd.tmc.fpm.business.service.innertrade.impl.ReportInnerTradeCheckServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.InnerTradePoolUseTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 内部往来勾稽控制层
 */
public class ReportInnerTradeControllerImpl extends BaseManageController implements IReportInnerTradeController {
	private static final Log logger = LogFactory.getLog(ReportInnerTradeControllerImpl.class);
	private IReportInnerTradeView innerTradeView;
	private IDimensionRepository iDimensionRepository;

	/**
	 * Created directly in the constructor, so each controller has its own check service instance.
	 */
	private final IReportInnerTradeCheckService iReportInnerTradeCheckService;

	public ReportInnerTradeControllerImpl(IReportInnerTradeView innerAuditView) {
		this.innerTradeView = innerAuditView;
		this.iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
		this.iReportInnerTradeCheckService = new ReportInnerTradeCheckServiceImpl();
	}

	/**
	 * 加载内部往来勾稽规则.
	 *
	 * @param checkParam 规则检查参数
	 * @return 规则检查列表
	 */
	@Override
	public List<ReportInnerTradeRuleCheckDTO> loadRule(ReportInnerTradeRuleCheckParamDTO checkParam) {
		FpmOperateResult<List<ReportInnerTradeRuleCheckDTO>> fpmOperateResult = this
				.doFormOperateAndReturnResult(new AbstractFpmFormOperate<List<ReportInnerTradeRuleCheckDTO>>(innerTradeView, ResManager.loadKDString("内部往来勾稽校验规则获取", "ReportInnerAuditControllerImpl_0", "tmc-fpm-business"
						, new Object[0])) {
					@Override
					public FpmOperateResult<List<ReportInnerTradeRuleCheckDTO>> doOperate() {
						FpmOperateResult<List<ReportInnerTradeRuleCheckDTO>> result = FpmOperateResult.success();
						// Preset to an empty list so that the empty-rule path, which returns this
						// same result object, carries an empty list rather than null.
						result.setData(new ArrayList<>(0));
						List<ReportInnerTradeRuleCheckDTO> ruleChecks = iReportInnerTradeCheckService.initRuleCheck(checkParam);
						if (EmptyUtil.isEmpty(ruleChecks)) {
							// With no rules, commit calls succeed silently, while non-commit calls
							// fail; see getEmptyRuleResult.
							return getEmptyRuleResult(result, checkParam);
						}
						result.setData(ruleChecks);
						return result;
					}

					@Override
					public void onOperateSuccess(FpmOperateResult<List<ReportInnerTradeRuleCheckDTO>> result) {

					}

					@Override
					public void onOperateError(FpmOperateResult<List<ReportInnerTradeRuleCheckDTO>> result) {
						// The joined message list, one message per line, takes precedence, and the
						// single warn message is shown only when that list is empty.
						if (EmptyUtil.isNoEmpty(result.getMessageList())) {
							innerTradeView.showWarnMessage(String.join("\n", result.getMessageList()));
						} else if (EmptyUtil.isNoEmpty(result.getWarnMessage())) {
							innerTradeView.showWarnMessage(result.getWarnMessage());
						}
					}
				});
		return fpmOperateResult.getData();
	}

	/**
	 * 内部往来勾稽数据匹配操作.
	 *
	 * @param checkDTO 规则检查DTO
	 */
	@Override
	public void matchInnerAuditPoolData(ReportInnerTradeRuleCheckDTO checkDTO) {
		this.doFormOperate(new AbstractFpmFormOperate<List<ReportInnerTradePoolMatchDataDTO>>(innerTradeView, ResManager.loadKDString("内部往来勾稽数据匹配", "ReportInnerAuditControllerImpl_2", "tmc-fpm-business", new Object[0])) {

			@Override
			public FpmOperateResult<List<ReportInnerTradePoolMatchDataDTO>> doOperate() {
				FpmOperateResult<List<ReportInnerTradePoolMatchDataDTO>> result = FpmOperateResult.success();
				// A null DTO yields an empty match list without calling the service.
				if (Objects.isNull(checkDTO)) {
					result.setData(new ArrayList<>(0));
					return result;
				}
				logger.info("ReportInnerAudit matchInnerAuditPoolData {}", checkDTO.getReportId());
				List<ReportInnerTradePoolMatchDataDTO> allMatchDataList = iReportInnerTradeCheckService.matchInnerAuditPoolData(checkDTO);
				result.setData(allMatchDataList);
				return result;
			}

			@Override
			public void onOperateSuccess(FpmOperateResult<List<ReportInnerTradePoolMatchDataDTO>> result) {
				List<ReportInnerTradePoolMatchDataDTO> allMatchDataList = result.getData();
				// Initial capacity 2 with load factor 1 holds the two entries without resizing.
				Map<String, Object> customParamsMap = new HashMap<>(2, 1);
				customParamsMap.put("useType", Objects.isNull(checkDTO) ? null : checkDTO.getInnerTradePoolUseType());
				// The match list is passed to the dialog as a JSON string under matchDataResult,
				// together with the DTO's own pool use type.
				customParamsMap.put("matchDataResult", FpmSerializeUtil.serializeJson(allMatchDataList));
				innerTradeView.showInnerAuditPoolDialog(customParamsMap);
			}

			@Override
			public void onOperateError(FpmOperateResult<List<ReportInnerTradePoolMatchDataDTO>> result) {
			}
		});
	}

	/**
	 * 生成明细表数据.
	 *
	 * @param generateParam 生成数据参数
	 */
	@Override
	public void generateReportDataCell(ReportInnerTradeGenerateDataParamDTO generateParam) {
		this.doFormOperate(new AbstractFpmFormOperate<List<Cell>>(innerTradeView,
				ResManager.loadKDString("内部往来勾稽生成明细表数据", "ReportInnerAuditControllerImpl_3", "tmc-fpm-business", new Object[0])) {
			@Override
			public FpmOperateResult<List<Cell>> doOperate() {
				// The report manager travels as JSON on the parameter; the system and template
				// taken from it are set on the parameter before the service call, so the service
				// gets them without rebuilding the manager.
				IReportDataManagerV2 managerV2 = getManagerV2FromCache(generateParam.getReportManagerJson());
				FundPlanSystem fundPlanSystem = managerV2.getSystem();
				generateParam.setFundPlanSystem(fundPlanSystem);
				generateParam.setReportTemplate(managerV2.getReportTemplate());
				logger.info("内部往来勾稽生成明细表数据-{}", generateParam.getReportId());
				return iReportInnerTradeCheckService.generateReportDataCell(generateParam);
			}

			@Override
			public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
				// The view receives the service's cell list exactly as returned.
				innerTradeView.generateData(result.getData());
			}
		});
	}

	@Override
	public void ruleCheck(List<ReportInnerTradeRuleCheckDTO> checkDTOList, BeforeDoOperationEventArgs args) {
		this.doFormOperate(new AbstractFpmFormOperate<ReportInnerTradeRuleCheckResultDTO>(innerTradeView,
				ResManager.loadKDString("报表提交内部往来勾稽校验", "ReportInnerAuditControllerImpl_4", "tmc-fpm-business", new Object[0])) {
			@Override
			public FpmOperateResult<ReportInnerTradeRuleCheckResultDTO> doOperate() {
				// An empty or null rule list passes with nothing checked.
				if (EmptyUtil.isEmpty(checkDTOList)) {
					return FpmOperateResult.success();
				}
				// Overwrites the pool use type on the caller's DTOs with VERIFY_DATA, so the
				// service and the dialog both treat this as a verification run.
				checkDTOList.stream().forEach(item -> item.setInnerTradePoolUseType(InnerTradePoolUseTypeEnum.VERIFY_DATA.getNumber()));
				return iReportInnerTradeCheckService.ruleCheck(checkDTOList);
			}

			@Override
			public void onOperateSuccess(FpmOperateResult<ReportInnerTradeRuleCheckResultDTO> operateResult) {
			}

			@Override
			public void onOperateError(FpmOperateResult<ReportInnerTradeRuleCheckResultDTO> operateResult) {
				// The error callback expects the result data to hold the unmatched pool records
				// and the force-control flag.
				ReportInnerTradeRuleCheckResultDTO checkResult = operateResult.getData();
				List<ReportInnerTradePoolMatchDataDTO> allNotMatchDataList = checkResult.getMatchResultList();
				// Cancels the triggering operation; for example, a report submission stops here
				// and the unmatched records are shown instead.
				args.setCancel(true);
				// Capacity 4 with load factor 1 holds the three entries without resizing.
				Map<String, Object> customParamsMap = new HashMap<>(4, 1);
				customParamsMap.put("useType", InnerTradePoolUseTypeEnum.VERIFY_DATA.getNumber());
				customParamsMap.put("forceControlAmt", checkResult.isForceControlAmt());
				customParamsMap.put("matchDataResult", FpmSerializeUtil.serializeJson(allNotMatchDataList));
				innerTradeView.showInnerAuditPoolDialog(customParamsMap);
			}
		});
	}

	/**
	 * 从序列化数据恢复数据管理器.
	 *
	 * @param cache 序列化格式的数据管理
	 * @return 返回模型 {@link IReportDataManagerV2}
	 */
	private IReportDataManagerV2 getManagerV2FromCache(String cache) {
		// Deserializes into the concrete ReportDataManagerV2 class, then exposes it through its
		// interface.
		return (IReportDataManagerV2) FpmSerializeUtil.deserialize(cache, ReportDataManagerV2.class);
	}


	/**
	 * Decides the outcome when no rules apply. A commit succeeds with the preset empty list. Any
	 * other call fails, and a message is added only when the call comes from the form and at least
	 * one verify report is in STAGE status. For example, a non-commit form call with one STAGE
	 * report fails with the "no usable rule" message, while the same call with no STAGE report
	 * fails with an empty message list, leaving onOperateError only the warn message to show.
	 */
	private FpmOperateResult<List<ReportInnerTradeRuleCheckDTO>> getEmptyRuleResult(FpmOperateResult<List<ReportInnerTradeRuleCheckDTO>> result, ReportInnerTradeRuleCheckParamDTO checkParam) {
		if (checkParam.isCommit()) {
			result.setSuccess(true);
			return result;
		}
		result.setSuccess(false);
		boolean existSaveSts = checkParam.getVerifyReports().stream()
				.anyMatch(verifyReport -> verifyReport.getBillStatusEnum() == BillStatusEnum.STAGE);
		if (checkParam.isFromForm() && existSaveSts) {
			String msg = ResManager.loadKDString("无可用状态下的内部往来勾稽规则，请检查。", "ReportInnerAuditControllerImpl_1", "tmc-fpm-business", new Object[0]);
			result.getMessageList().add(msg);
		}
		return result;
	}
}
