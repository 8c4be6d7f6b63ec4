/*
 * Status of a queued message record (the msgstatus field of tmc_mq_record): sent once, or sent
 * again; the consumer handles a message only in these states.
 */
package kd.tmc.fpm.common.enums;

public enum MQMsgStatusEnum {

    /** 已发送 */
    SEND("A"),
    /** 重发 */
    REP("B"),
    /** 消费成功 */
    SUCCESS("C"),
    /** 消费失败 */
    FAIL("D");

    private final String value;

    MQMsgStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
