/*
 * Field names of a queued message record (tmc_mq_record); a message sent as a map carries its
 * business type under the same key.
 */
package kd.tmc.fpm.common.property;

public class TMCMQRecordProp {

    public static final String HEAD_BUSINESSTYPE = "businesstype";

    public static final String HEAD_MSGSTATUS = "msgstatus";

    public static final String HEAD_APPID = "appid";

    public static final String HEAD_TOPIC = "topic";

    public static final String HEAD_MSGCONTENT = "msgcontent";

    public static final String HEAD_SENDTIME = "sendtime";

    public static final String HEAD_ERRORMSG = "errormsg";

    private TMCMQRecordProp() {
    }
}
