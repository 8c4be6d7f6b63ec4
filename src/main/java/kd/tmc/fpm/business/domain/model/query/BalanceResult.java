/*
 * The answer to a plan balance query of control: a success flag, an error message on failure and
 * the BalanceResultInfo rows found. success() and fail(errMsg) build the two kinds.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 余额查询结果
 */
public class BalanceResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String errMsg;
    /**
     * Starts as an empty list, so results from success() and fail() return an empty list rather
     * than null; only the setter can replace it, null included.
     */
    private List<BalanceResultInfo> balanceResultInfoList = new ArrayList<>(0);

    public static BalanceResult success() {
        BalanceResult result = new BalanceResult();
        result.setSuccess(true);
        return result;
    }

    /**
     * Copies the given rows into the result's own list with addAll, so later changes to infoList
     * do not reach the result; a null list gives a success with no rows. The wildcard accepts
     * lists of BalanceResultInfo subtypes.
     */
    public static BalanceResult success(List<? extends BalanceResultInfo> infoList) {
        BalanceResult result = success();
        if (infoList != null) {
            result.balanceResultInfoList.addAll(infoList);
        }
        return result;
    }

    /**
     * errMsg is stored exactly as given, null included, and the info list stays empty.
     */
    public static BalanceResult fail(String errMsg) {
        BalanceResult result = new BalanceResult();
        result.setSuccess(false);
        result.setErrMsg(errMsg);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * Returns the live list, so a caller adding rows changes this result.
     */
    public List<BalanceResultInfo> getBalanceResultInfoList() {
        return balanceResultInfoList;
    }

    public void setBalanceResultInfoList(List<BalanceResultInfo> balanceResultInfoList) {
        this.balanceResultInfoList = balanceResultInfoList;
    }
}

