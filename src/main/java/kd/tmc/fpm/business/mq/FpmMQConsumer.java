/*
 * Routes incoming queue messages to the first registered IMessageConsumer whose canApply accepts
 * the message's business type, and discards the message when no consumer takes it. A Map message
 * carries its business type in its own header entry, while a TMCMQMessage is checked against its
 * row in tmc_mq_record, whose status and business type decide whether it is dispatched,
 * acknowledged unprocessed or discarded. Once a consumer is chosen, acknowledging the message is
 * left to that consumer.
 */
package kd.tmc.fpm.business.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

public class FpmMQConsumer implements MessageConsumer {

	private final static Log logger = LogFactory.getLog(FpmMQConsumer.class);

	/**
	 * Checked in insertion order and the first match wins, so the order set in the constructor
	 * decides which consumer handles a business type that two of them accept.
	 */
	private List<IMessageConsumer> consumerList;

	public FpmMQConsumer(){
		consumerList = new ArrayList<>();
		consumerList.add(new ReportSummaryConsumer());
		consumerList.add(new GenReportConsumer());
		consumerList.add(new SumPlanOffSetAmtConsumer());
		consumerList.add(new LocalSequentTaskConsumer());
		consumerList.add(new GenFixedFreqReportConsumer());
		consumerList.add(new SmartCollectSyncDataMQConsumer());
	}

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
		// 处理通用队列的消息
		if (message instanceof Map) {
			Map<String, Object> messageMap = (Map<String, Object>)message;
			String businessType = (String)messageMap.get(TMCMQRecordProp.HEAD_BUSINESSTYPE);
			// Returns right after the first accepting consumer; a Map with no accepting consumer
			// falls through to the TMCMQMessage check and then to the discard below.
			for (IMessageConsumer consumer : this.consumerList) {
				if (consumer.canApply(businessType)) {
					consumer.onMessage(message, messageId, resend, messageAcker);
					return;
				}
			}
		}
		// 处理TMC通用的mq消息平台
		if (message instanceof TMCMQMessage) {
			boolean consumer = tmcMqMessageConsumer(message, messageId, resend, messageAcker);
			if (consumer) {
				return;
			}
		}
		// Reached when neither path handled the message: an unknown business type, a missing mq
		// record, or any other message type.
		logger.info("[FpmMQConsumer] >>> 找不到消费者类型，丢弃消息：messageId: " + messageId + ", message: " + message);
		messageAcker.discard(messageId);
	}

	/**
	 * Returns true when the message was dispatched or acknowledged here, and false so that the
	 * caller discards it.
	 */
	private boolean tmcMqMessageConsumer(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
		TMCMQMessage tmcmqMessage = (TMCMQMessage)message;
		Long mqRecordId = tmcmqMessage.getMqRecordId();
		logger.info("[FpmMQConsumer] >>> 开始消费 messageId: " + messageId + ", message: " + message);
		boolean exists = TmcDataServiceHelper.exists(mqRecordId, "tmc_mq_record");
		if (!exists) {
			logger.info("[FpmMQConsumer] >>> mq表中不存在此消息，messageId: " + messageId + ", message: " + message);
			return false;
		}
		String prop = String.join(",", TMCMQRecordProp.HEAD_MSGSTATUS, TMCMQRecordProp.HEAD_BUSINESSTYPE);
		DynamicObject record = QueryServiceHelper.queryOne("tmc_mq_record", prop, new QFilter[] {new QFilter("id", "=", mqRecordId)});
		String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);
		// Only messages whose record status is SEND or REP are dispatched; any other status is
		// acknowledged without processing, so it is not delivered again.
		if (MQMsgStatusEnum.SEND.getValue().equals(msgStatus) || MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
			String type = record.getString(TMCMQRecordProp.HEAD_BUSINESSTYPE);
			for (IMessageConsumer consumer : this.consumerList) {
				if (consumer.canApply(type)) {
					consumer.onMessage(message, messageId, resend, messageAcker);
					return true;
				}
			}
		} else {
			messageAcker.ack(messageId);
			return true;
		}
		// The status allowed dispatch but no consumer accepted the record's business type.
		return false;
	}
}
