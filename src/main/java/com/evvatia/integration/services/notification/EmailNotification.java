package com.evvatia.integration.services.notification;

import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagement;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.notification.NotificationInterface;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@Local(value = NotificationInterface.class)
public class EmailNotification implements NotificationInterface {

	@PersistenceContext(unitName = "com.evvatia.dev")
	EntityManager entityManager;

	@EJB
	IntegrationManagementLocal integrationManagement;

	@EJB
	IntegrationUtilManagementLocal integrationUtilManagementLocal;

	public ResponseBean processRequest(Map<String, Object> notificationMap, Long transactionId, String targetAddress) throws ApplicationException,
			AddressException, MessagingException{

		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled())
			TLogger.debug("Entry EmailNotification.. Started at --> " + new Date());

		// Declare local filed
		ResponseBean responseBean = null;
		String port = null;
		Properties props = null;
		Session session = null;
		MimeMessage msg = null;
		String toAddress = null;
		String ccAddress = null;
		String bccAddress = null;
		List<String> toAddressList = null;
		List<String> ccAddressList = null;
		List<String> bccAddressList = null;
		Transport transport = null;
		FileReader reader = null;
		JSONParser jsonParser = null;
		Context context = null;
		DataPublisher dataPublisher = null;
		ObjectMapper objectMapper = null;
		Long length = 0l;
		MimeBodyPart messageBodyPart = null;
		Multipart multipart = null;
		JSONObject jsonRequest = null;
		String request = null;
		JSONObject jsonObject = null;
		JSONArray payload = null;
		JSONObject payloadObj = null;
		byte[] decodedBytes = null;
		File attFile = null;
		FileDataSource fileSource = null;
		List<String> bounceEmailList = null;

		try {

			ObjectMapper om = new ObjectMapper();

			// Email Host Information

			final String PORT = IntegrationConstants.PORT_FOR_EMAIL;
			Properties sprops = System.getProperties();
			sprops.put("mail.transport.protocol", "smtp");
			sprops.put("mail.smtp.port", PORT);
			sprops.put("mail.smtp.auth", "true");
			sprops.put("mail.smtp.starttls.enable", "true");
			sprops.put("mail.smtp.starttls.required", "true");

			// Define email

			Session ssession = Session.getDefaultInstance(sprops);
			MimeMessage smessage = new MimeMessage(ssession);

			smessage.setFrom(new InternetAddress(IntegrationConstants.SMTP_FROM_USER_NAME.trim()));
			String cc = null;
			String bcc = null;
			String to1 = notificationMap.get("to").toString();
			List<String> emailList = new ArrayList<String>();

			if (notificationMap.get("cc") != null) {
				cc = notificationMap.get("cc").toString();
			}

			if (notificationMap.get("bcc") != null) {
				bcc = notificationMap.get("bcc").toString();
			}

			if (to1 != null && !"".equals(to1.trim()) && !to1.isEmpty()) {
				String[] values = to1.split(IntegrationConstants.COMMA_DELIMITER);
				List<String> toamilList = Arrays.asList(values);
				for (String to2 : toamilList) {
					boolean status = checkMailExists(to2);
					if (status == false) {

						smessage.addRecipient(Message.RecipientType.TO, new InternetAddress(to2));
					} else {
						emailList.add(to2);
					}
				}
			}

			if (cc != null && !cc.isEmpty() && !"".equals(cc.trim())) {
				String[] values = cc.split(IntegrationConstants.COMMA_DELIMITER);
				List<String> ccamilList = Arrays.asList(values);
				for (String cc1 : ccamilList) {
					boolean status = checkMailExists(cc1);
					if (status == false) {

						smessage.addRecipient(Message.RecipientType.CC, new InternetAddress(cc1));
					} else {
						emailList.add(cc1);
					}
				}
			}

			if (bcc != null && !bcc.isEmpty() && !"".equals(bcc.trim())) {
				String[] values = bcc.split(IntegrationConstants.COMMA_DELIMITER);
				List<String> bccamilList = Arrays.asList(values);
				for (String bcc1 : bccamilList) {
					boolean status = checkMailExists(bcc1);
					if (status == false) {
						smessage.addRecipient(Message.RecipientType.BCC, new InternetAddress(bcc1));
					} else {
						emailList.add(bcc1);
					}
				}
			}

			smessage.setSubject(notificationMap.get("subject").toString());

			messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(notificationMap.get("message").toString(), "text/html;charset=utf-8");

			// using this message bodypart as the first part in the Multipart
			multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);

			Object path = notificationMap.get("attachementPath");
			if (!"".equals(path) && path != null) {
				// Attach the file

				FileReader file=new FileReader(IntegrationConstants.INTEGRATION_ATTACHMENT_API_REQUEST_FILE);
				JSONParser parser=new JSONParser();
				JSONObject obj=(JSONObject) parser.parse(file);
				String requestBean = obj.toJSONString().replaceAll("100000001",om.writeValueAsString(notificationMap.get("attachementPath")));
				context = new InitialContext();
				DataPublisher wsPublisher = (DataPublisher) context.lookup("java:global/EvvatiaManagement/IntegrationPublishers/WebServicePublisher!com.evvatia.integration.services.interfaces.publisher.DataPublisher");
				responseBean = wsPublisher.processRequest(transactionId, requestBean, null, null);
				if("Error".equalsIgnoreCase(responseBean.getStatus())){
					responseBean.setStatusId(IntegrationConstants.ERROR_STATUS);
					responseBean.setTransactionId(transactionId);
					integrationUtilManagementLocal.updateInterfaceFailerStatus(responseBean);
				}else{
				JSONObject json2 = (JSONObject) JSONValue.parse(responseBean.getResponseData());
				JSONArray jArray2 = (JSONArray) json2.get("payload");
				for(int i=0;i < jArray2.size(); i++){
					JSONObject jj = (JSONObject) jArray2.get(i);
					decodedBytes = Base64.decodeBase64(((String)jj.get("file_data")).getBytes());
				
					attFile = new File(new File((String)jj.get("file_name")+"."+(String)jj.get("file_type")).getName());
					FileOutputStream fos = new FileOutputStream(attFile);
					fos.write(decodedBytes);
					fos.close();
					length = length + (attFile.length() / 1024);
					FileDataSource source = new FileDataSource(attFile.getAbsolutePath());
					messageBodyPart = new MimeBodyPart();
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName(source.getName());
					multipart.addBodyPart(messageBodyPart);}}
			}
			if(length > IntegrationConstants.EMAIL_ATTACHMENT_LIMIT_IN_KB){
				
				responseBean.setErrorMessage("Attchment size is exeeded then allowed max limit (" + IntegrationConstants.EMAIL_ATTACHMENT_LIMIT_IN_KB + " KB) :" + length);
				responseBean.setStatus("Error");
				responseBean.setErrorCode(IntegrationConstants.INTERNAL_SERVER_ERROR);
				return responseBean;
			}
			

			smessage.setContent(multipart);

			Transport transport2 = ssession.getTransport();

			try {
				// Attempt a connection to the SMTP server.
				TLogger.debug("Attempting to send an email ...");
				String host = IntegrationConstants.HOST_FOR_EMAIL;

				transport2.connect(host, IntegrationConstants.SMTP_USER_NAME,
						IntegrationConstants.SMTP_PASSWORD);

				// Try to send the message.
				ResponseBean res = new ResponseBean();
				if (smessage.getAllRecipients() != null) {
					transport2.sendMessage(smessage, smessage.getAllRecipients());
					res.setStatus("SUCCESS");
					TLogger.debug("Email sent!");
					return res;
				} else {

					res.setErrorMessage("Atleast one recipient must be there");
					res.setStatus("Error");
					res.setErrorCode(IntegrationConstants.INTERNAL_SERVER_ERROR);

					return res;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				TLogger.info("The email was not sent.");
				TLogger.error("Error message: " + ex.getMessage());
				ResponseBean res = new ResponseBean();
				res.setErrorMessage("Unknown Error : " + ex.getMessage());
				res.setStatus("Error");
				res.setErrorCode(IntegrationConstants.INTERNAL_SERVER_ERROR);

				return res;

			} finally {
				transport2.close();
			}

		} catch (Exception exception) {
			exception.printStackTrace();
			TLogger.info("The email was not sent.");
			TLogger.error("Error message: " + exception.getMessage());
			ResponseBean res = new ResponseBean();
			res.setErrorMessage("Unknown Error : " + exception.getMessage());
			res.setStatus("Error");
			res.setErrorCode(IntegrationConstants.INTERNAL_SERVER_ERROR);

			return res;
		} finally {
			// Release any handles.
			responseBean = null;
			port = null;
			props = null;
			session = null;
			msg = null;
			toAddress = null;
			ccAddress = null;
			bccAddress = null;
			toAddressList = null;
			ccAddressList = null;
			bccAddressList = null;
			transport = null;
			reader = null;
			jsonParser = null;
			context = null;
			dataPublisher = null;
			objectMapper = null;
			length = null;
			messageBodyPart = null;
			multipart = null;
			jsonRequest = null;
			request = null;
			jsonObject = null;
			payload = null;
			payloadObj = null;
			decodedBytes = null;
			// Delete attachment from server.
			if (attFile != null && attFile.exists()) {
				attFile.delete();
			}
			fileSource = null;
			bounceEmailList = null;

			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit EmailNotification service at -->" + new Date() + " --- and took "
						+ (System.currentTimeMillis() - startTime) + " milliseconds");
			}
			startTime = null;

		}

	}

	public boolean checkMailExists(String name) throws ApplicationException {

		Long startTime = System.currentTimeMillis();
		if (TLogger.debugIsEnabled())
			TLogger.debug("Entry checkMailExists.. Started at --> " + new Date());

		Query query = null;
		List<Object> list = null;

		try {

			TLogger.debug("checkMailExists service received Mail Address->" + name);
			if (name == null || "".equalsIgnoreCase(name.trim())) {
				TLogger.error("email should not be empty..");
				throw new IntegrationManagement.GetModuleByNameException("email name should not be empty..", null);
			}
			query = entityManager.createNativeQuery("select * from " + IntegrationConstants.INTERFACE_SCHEMA_NAME
					+ ".ms_bounced_email where  bounce_mail_id_v =:name");
			query.setParameter("name", name);
			list = query.getResultList();

			if (list.isEmpty()) {
				return false; // Address is not in the bounced list
			}

			return true;

		} catch (NullPointerException exception) {

			TLogger.error("Error in initialising entity manager", exception);
			throw new IntegrationManagement.GetModuleByNameException("Error in initialising entity manager", exception);
		} catch (PersistenceException exception) {

			TLogger.error("Persistence Exception " + exception.getMessage(), exception);
			throw new IntegrationManagement.GetModuleByNameException("Persistence Exception " + exception.getMessage(),
					exception);
		} catch (ApplicationException exception) {
			TLogger.error(exception.getMessage(), exception);
			throw exception;
		} catch (Exception exception) {

			TLogger.error("Unhandled Exception :: " + exception.getMessage(), exception);
			throw new IntegrationManagement.GetModuleByNameException("Unhandled Exception :: " + exception.getMessage(),
					exception);
		} finally {

			query = null;
			list = null;

			if (TLogger.debugIsEnabled()) {
				TLogger.debug("Exit checkMailExists service at -->" + new Date() + " --- and took "
						+ (System.currentTimeMillis() - startTime) + " milliseconds");
			}
			startTime = null;

		}
	}

}
