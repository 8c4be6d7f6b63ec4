package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeGenerateDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckParamDTO;

/**
 * 内部往来勾稽控制接口
 */
public interface IReportInnerTradeController {

	/**
	 * 加载规则
	 *
	 * @param param 参数
	 * @return 明细表的规则结果
	 */
	List<ReportInnerTradeRuleCheckDTO> loadRule(ReportInnerTradeRuleCheckParamDTO param);

	/**
	 * 匹配内部往来勾稽数据
	 *
	 * @param param 参数
	 */
	void matchInnerAuditPoolData(ReportInnerTradeRuleCheckDTO param);

	/**
	 * 生成明细表数据
	 *
	 * @param param 参数
	 */
	void generateReportDataCell(ReportInnerTradeGenerateDataParamDTO param);

	/**
	 * 报表提交内部往来勾稽校验
	 *
	 * @param subjectCombosList 规则检查列表
	 * @param args 操作事件参数，校验不通过时取消操作
	 */
	void ruleCheck(List<ReportInnerTradeRuleCheckDTO> subjectCombosList, BeforeDoOperationEventArgs args);
}
