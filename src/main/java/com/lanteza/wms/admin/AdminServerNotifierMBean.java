package com.lanteza.wms.admin;

/**
 * The management interface of the server notifier: it has no attributes or operations, it only
 * broadcasts notifications (licence limit warnings and errors).
 */
public interface AdminServerNotifierMBean
{
}
