/*
 * The result most services of this module return: a success flag, the data, error messages, tip
 * messages and a warning and a success message. Adding an error message, even an empty one, marks
 * the result failed; error(...) builds a failed result and success(...) a successful one.
 */
package kd.tmc.fpm.business.domain.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务操作结果：成功标识、数据、错误信息、提示信息及警告信息
 */
public class FpmOperateResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as success; only addErrMessage, error(...) and setSuccess change it, so an empty
     * messageList on its own does not mean the result succeeded.
     */
    private boolean success = true;
    private T data;
    /**
     * Initial capacity 2; setMessageList swaps in the caller's list, after which addErrMessage
     * appends to that list.
     */
    private List<String> messageList = new ArrayList<>(2);
    private List<String> tipsMessageList = new ArrayList<>(2);
    private String warnMessage;
    private String successMessage;

    public FpmOperateResult() {
    }

    public static <T> FpmOperateResult<T> success() {
        return new FpmOperateResult<>();
    }

    public static <T> FpmOperateResult<T> success(T data) {
        FpmOperateResult<T> result = new FpmOperateResult<>();
        result.setData(data);
        return result;
    }

    /**
     * Goes through addErrMessage, so a null or empty message still gives a failed result whose
     * messageList is empty.
     */
    public static <T> FpmOperateResult<T> error(String message) {
        FpmOperateResult<T> result = new FpmOperateResult<>();
        result.addErrMessage(message);
        return result;
    }

    /**
     * Copies the elements of the given list rather than keeping the list itself; a null list gives
     * a failed result with no messages, and unlike addErrMessage, empty strings are kept.
     */
    public static <T> FpmOperateResult<T> error(List<String> messageList) {
        FpmOperateResult<T> result = new FpmOperateResult<>();
        result.setSuccess(false);
        if (messageList != null) {
            result.messageList.addAll(messageList);
        }
        return result;
    }

    /**
     * 追加错误信息，结果随之转为失败
     */
    public void addErrMessage(String message) {
        // The flag is cleared before the emptiness check, so addErrMessage("") fails the result
        // without recording any text.
        this.success = false;
        if (message != null && !message.isEmpty()) {
            messageList.add(message);
        }
    }

    /**
     * Tips never touch the success flag, and null is added as is.
     */
    public void addTipsMessage(String message) {
        tipsMessageList.add(message);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Returns the live list, so changes made by callers change this result.
     */
    public List<String> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<String> messageList) {
        this.messageList = messageList;
    }

    public List<String> getTipsMessageList() {
        return tipsMessageList;
    }

    public String getWarnMessage() {
        return warnMessage;
    }

    public void setWarnMessage(String warnMessage) {
        this.warnMessage = warnMessage;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }

    @Override
    public String toString() {
        // Leaves out the tips, warning and success messages.
        return "FpmOperateResult{success=" + success + ", messageList=" + messageList + ", data=" + data + "}";
    }
}

