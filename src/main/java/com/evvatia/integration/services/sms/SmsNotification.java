/*
 * Sends a text message taken from a request map as a single SMS through the shared SingletonSms
 * instance and reports the outcome as a ResponseBean. The stateless bean reads the recipient and
 * body from the map and sends only when the body fits within IntegrationConstants.CHUNK_SMS_SIZE.
 * A longer body returns an error response without sending. No exception escapes the method body:
 * every failure, including a missing message, becomes an Error response with
 * INTERNAL_SERVER_ERROR.
 */
package com.evvatia.integration.services.sms;

import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.notification.NotificationInterface;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;

import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(NotificationInterface.class)
public class SmsNotification implements NotificationInterface {

    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;

    @EJB
    IntegrationManagementLocal integrationManagement;

    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;

    /**
     * Expects the map to hold String values under "to" (the recipient number) and "message"; a
     * value of another type fails the cast and ends in the catch below.
     */
    public ResponseBean processRequest(Map<String, Object> notificationMap, Long transactionId,
                                           String targetAddress) throws ApplicationException, AddressException,
            MessagingException {
        ResponseBean responseBean = null;
        String msisdn = null;
       
        String messageText = null;
        try {
        	msisdn = (String) notificationMap.get("to");
			messageText = (String) notificationMap.get("message");
			TLogger.debug("Message Length ::::::::::" + messageText.length());
			// The limit is inclusive: a body exactly CHUNK_SMS_SIZE characters long is sent, and
			// one character longer is rejected. A null message has already thrown at length()
			// above, so it is reported as an Unknown Error instead.
			if (messageText.length() <= IntegrationConstants.CHUNK_SMS_SIZE) {
				// The same singleton supplies both the sender and the session passed to it, so
				// every call uses one shared session object.
				SingletonSms.getInstance().sendTextMessage(msisdn, messageText,
						SingletonSms.getInstance().getSession());
				responseBean = new ResponseBean();
				responseBean.setStatus("SUCCESS");
				TLogger.debug("SMS sent!");
			} else {
				TLogger.debug("Message exceeds the limit 140 characters.Cant send...");
				responseBean = new ResponseBean();
				responseBean
						.setErrorMessage("Message exceeds the limit 140 characters.");
				responseBean.setStatus("Error");
				responseBean
						.setErrorCode(IntegrationConstants.INTERNAL_SERVER_ERROR);
			}
        } catch (Exception e) {
            e.printStackTrace();
            responseBean = new ResponseBean();
            responseBean.setErrorMessage("Unknown Error : " + e.getMessage());
            responseBean.setStatus("Error");
            responseBean.setErrorCode(IntegrationConstants.INTERNAL_SERVER_ERROR);
        } finally {
            msisdn = null;
            messageText = null;
        }
        return responseBean;
    }
}
