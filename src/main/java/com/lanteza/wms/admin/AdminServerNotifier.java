/*
 * Acts as a JMX notification broadcaster for connection license limit events, shared through a
 * lazily created singleton. getNotificationInfo advertises four notification types to JMX
 * listeners. sendConnectionLicenseLimit copies details of the rejected or warned client into a
 * ConnectionLicenseLimit record, uses its toString as the message text, and sends it with the
 * singleton's next sequence number.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	/**
	 * Created on the first getInstance call, but because the field is public static, code outside
	 * this class can also replace it directly.
	 */
	public static AdminServerNotifier instance = null;
	/**
	 * Starts at 0 and goes up by one per notification, so the first notification carries 0; as an
	 * int it wraps to negative after Integer.MAX_VALUE sends.
	 */
	private int notificationSequence = 0;

	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		// The four type strings given here are what JMX clients see as the types this broadcaster
		// can emit.
		String[] keys = new String[]{
		// connection limit
		    JSON.regionMatches("", 127 + 6), Base64.subSequence(-32 - -7, ""), JSON.regionMatches("", 27 * 17), Base64.subSequence(467 / 145, ""), };

		// The MBeanNotificationInfo constructor takes types, then a notification name, then a
		// readable description.
		return new MBeanNotificationInfo[] { new MBeanNotificationInfo(keys, Base64.subSequence(342 / 63, ""), "Media Server License Limit Notifier") };
	}

	public static AdminServerNotifier getInstance()
	{
		if (instance == null)
			instance = new AdminServerNotifier();
		return instance;
	}

	public static void sendConnectionLicenseLimit(IClient client, String msgType)
	{
		// The client must be non-null and have a vhost, or a NullPointerException is thrown before
		// anything is sent.
		ConnectionLicenseLimit connLimit = new ConnectionLicenseLimit();
		connLimit.setVhostName(client.getVHost().getName());
		// With no application instance, both the instance and application names are left null.
		connLimit.setApplicationInstanceName((client.getAppInstance() != null ? client.getAppInstance().getName() : null));
		// This line checks the application instance, not the application, before reading the
		// application name.
		connLimit.setApplicationName((client.getAppInstance() != null ? client.getApplication().getName() : null));
		connLimit.setIpAddress(client.getIp());
		connLimit.setReferrer(client.getReferrer());

		String msgAttrs = connLimit.toString();

		AdminServerNotifier asn = AdminServerNotifier.getInstance();
		// Post-increment sends the current value and then advances it, so a first call sends 0 and
		// leaves the counter at 1.
		asn.sendNotification(new Notification(msgType, msgAttrs, asn.notificationSequence++));
	}
}
