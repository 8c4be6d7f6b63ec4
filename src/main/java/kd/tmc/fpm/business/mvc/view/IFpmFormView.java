/*
 * What a controller may ask of the form that hosts it. The form plug-in implements it and hands
 * itself to the controller; messages are shown in that form.
 */
package kd.tmc.fpm.business.mvc.view;

public interface IFpmFormView {

    /** 显示警告信息 */
    void showWarnMessage(String message);

    /** 显示错误信息 */
    void showErrorMessage(String message);
}
