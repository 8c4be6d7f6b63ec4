package kd.tmc.fpm.business.mvc.view;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @Description 内部交易报表视图接口
 */
public interface IReportInnerTradeView extends IFpmFormView {

    /**
     * 显示内部内容到审核池对话框
     * @param params 参数
     */
    void showInnerAuditPoolDialog(Map<String, Object> params);

    /**
     * 设置生成的单元格内容
     * @param cells 单元格集合
     */
    void generateData(List<Cell> cells);

}
