/*
 * Declares one shared NotifyEvent per kind of phone-call or Bluetooth audio change. Each is a
 * final static created when the class loads, so every class naming the same constant refers to the
 * same instance.
 */
package module.bt;

import util.NotifyEvent;

public class EventBt {
	/**
	 * Each field is its own instance, so close names such as NE_PHONE_NUMBER and
	 * NE_PHONE_NUMBERNAME do not share one event.
	 */
	public static final NotifyEvent NE_PHONE_STATE = new NotifyEvent();
	public static final NotifyEvent NE_PHONE_WORK = new NotifyEvent();
	public static final NotifyEvent NE_PHONE_NUMBER = new NotifyEvent();
	public static final NotifyEvent NE_PHONE_TALK_TIME= new NotifyEvent();
	public static final NotifyEvent NE_PHONE_NAME= new NotifyEvent();
	public static final NotifyEvent NE_PHONE_BATTERY= new NotifyEvent();
	public static final NotifyEvent NE_PHONE_OPERATOR= new NotifyEvent();
	public static final NotifyEvent NE_PHONE_SIGNAL= new NotifyEvent();
	public static final NotifyEvent NE_PHONE_MAC= new NotifyEvent();
	public static final NotifyEvent NE_PHONE_VOICE = new NotifyEvent();
	public static final NotifyEvent NE_PHONE_RECORD = new NotifyEvent();
	public static final NotifyEvent NE_PHONE_NUMBERNAME = new NotifyEvent();
	public static final NotifyEvent NE_BTAV_PLAY_STATE = new NotifyEvent();
	public static final NotifyEvent NE_BTAV_TITLE = new NotifyEvent();

}
