package kd.tmc.fpm.business.validate.basesetting;

/**
 * @note 控制方式过程配置  启用校验
 */
public class ControlWayConfigEnableValidator {
}
