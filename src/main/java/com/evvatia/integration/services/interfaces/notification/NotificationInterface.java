/*
 * Declares one send operation: a notification built from a map of named values for a transaction
 * goes to a target address, answered by a ResponseBean; javax.mail errors propagate.
 */
package com.evvatia.integration.services.interfaces.notification;

import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import com.evvatia.integration.services.interfaces.ResponseBean;

import net.treetechnologies.common.exception.ApplicationException;

/**
 * Business interface of the notification beans (e-mail, SMS).
 */
public interface NotificationInterface {

	ResponseBean processRequest(Map<String, Object> notificationMap, Long transactionId, String targetAddress)
			throws ApplicationException, AddressException, MessagingException;
}
