/*
 * Message entity holding type, direction, status, digest and time; a new instance starts with
 * RECEIVE direction and SUCCESS status.
 */
package cl.solrezo.net.bean;

/**
 * 消息实体
 */
public class MsgModel {
	public enum MsgType {
		LOCATION, IMAGE, VOICE, VIDEO, TXT, FILE
	}

	public enum Direct {
		RECEIVE
	}

	public enum Status {
		SUCCESS, RECEIVE, FAIL
	}

	public Status status = null;
	public MsgType msgType;

	public Direct direct = null;

	public String messageDigest;

	public String msgTime;

	public MsgModel() {
		direct = Direct.RECEIVE;
		status = Status.SUCCESS;
	}

	/**
	 * 消息摘要
	 */
	public String getMessageDigest() {
		return messageDigest;
	}

	public void setMessageDigest(String messageDigest) {
		this.messageDigest = messageDigest;
	}

	/**
	 * 消息产生时间
	 */
	public String getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}

	/**
	 * 消息类型
	 * 
	 * @see MsgType
	 */
	public MsgType getType() {
		// msgType has no setter here and is assigned only through its public field.
		return msgType;
	}

	/**
	 * 消息发送者
	 */
	public String getFrom() {
		// Returns "" whatever the instance holds.
		return "";
	}
}
