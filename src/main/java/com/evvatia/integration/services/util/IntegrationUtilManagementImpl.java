/*
 * Records failures of integration transactions and publishes notification requests as JSON text
 * messages to a JMS queue. updateInterfaceFailerStatus loads the InterfaceSummary for a
 * transaction id, copies the status and any non-null reference data from the ResponseBean, saves
 * it through IntegrationManagementLocal, and then stores an InterfaceFailure linked to that
 * summary. prepareNotificationJsonData gathers the active notification settings for an interface
 * and scenario into one payload and passes it to SendActiveMqMsg. SendActiveMqMsg builds a fresh
 * JNDI context, connection, session and producer on every call and closes them afterwards.
 */
package com.evvatia.integration.services.util;

import com.evvatia.entities.integration.InterfaceFailure;
import com.evvatia.entities.integration.InterfaceNotification;
import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stateless EJB with container-managed REQUIRED transactions, so the summary update and the
 * failure insert in updateInterfaceFailerStatus run in the same container transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(IntegrationUtilManagementLocal.class)
public class IntegrationUtilManagementImpl implements IntegrationUtilManagementLocal{
	
	@PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager  entityManager;
	
	@EJB
	IntegrationManagementLocal integrationManagementLocal;
    
    /**
     * Passed to createSession, so the JMS session is non-transacted and each send is acknowledged
     * automatically instead of waiting for a session commit.
     */
    private boolean transacted = false;
    /**
     * Throws if no summary exists for the bean's transaction id. Reference data 1, reference data
     * 5 and the retry count are only overwritten when the bean carries a non-null value, so a null
     * leaves the stored value as it is.
     */
    public void updateInterfaceFailerStatus(ResponseBean responseBean) throws Exception{
		Long startTime = System.currentTimeMillis();
		InterfaceSummary interfaceSummary = null;
		InterfaceFailure interfaceFailure = null;
	    try {
	    	// Looks up by primary key, and find returns null when no row matches; the check below
	    	// depends on that.
	    	interfaceSummary = (InterfaceSummary) entityManager.find(InterfaceSummary.class, responseBean.getTransactionId());
			
	    	if(interfaceSummary == null){
				TLogger.debug("InterfaceSummary does not exist for the transaction id " + responseBean.getTransactionId());
				throw new Exception("InterfaceSummary does not exist for the transaction id " + responseBean.getTransactionId());
			}
	    	
	    	TLogger.debug("Failed Transaction id --->"+interfaceSummary.getTransactionId());
	    	// The status is always replaced, and an unknown status id makes find return null,
	    	// which is then set as the status.
	    	interfaceSummary.setStatus(entityManager.find(Status.class, responseBean.getStatusId()));
	    	
	    	if(responseBean.getRefData1()!=null){
				interfaceSummary.setReferenceData1(responseBean.getRefData1());
			
			}
			
			if(responseBean.getRefData5()!=null){
				interfaceSummary.setReferenceData5(responseBean.getRefData5());
			
			}
			
			if(responseBean.getRetryCount()!=null){
				interfaceSummary.setRetryCount(responseBean.getRetryCount());
			
			}
	    	
	    	// Saved before the failure row is built, because the failure points at this summary.
	    	integrationManagementLocal.updateInterfaceSummary(interfaceSummary);
			
			interfaceFailure = new InterfaceFailure();
			interfaceFailure.setInterfaceSummary(interfaceSummary);
			
			if(responseBean.getAckData() !=null){
				// Converted with the platform default charset. The acknowledgement time is only
				// recorded when acknowledgement data is present, and the same holds for the
				// response time below.
				interfaceFailure.setAckData(responseBean.getAckData().getBytes());
				interfaceFailure.setAckTime(responseBean.getAckTime());
			}
			
			if(responseBean.getResponseData() !=null){
				interfaceFailure.setResponseData(responseBean.getResponseData().getBytes());
				interfaceFailure.setResponseTime(responseBean.getResponseTime());
			}
			
			// The file id is taken from the summary's reference data 3, not from the bean.
			interfaceFailure.setFileId(interfaceSummary.getReferenceData3());
			interfaceFailure.setErrorCode(responseBean.getErrorCode());
			interfaceFailure.setErrorMessage(responseBean.getErrorMessage());
			integrationManagementLocal.createInterfaceFailure(interfaceFailure);
						
        } catch (Exception exception) {
            // Logged here and rethrown unchanged, so the caller still receives the original
            // exception.
            TLogger.error(exception.getMessage(), exception);
            throw exception;
        }finally {
			interfaceSummary = null;interfaceFailure = null; 
			if(TLogger.debugIsEnabled()){
				TLogger.debug("Exit updateInterfaceFailerStatus service at -->"+new Date()+ " --- and took "+(System.currentTimeMillis()- startTime)+" milliseconds");
			}
			startTime = null;
		}
		
	}
    
    /**
     * For interfaceId 7 and scenario "FAILED", the payload has source "Interface_FAILED",
     * sourceRefId 7 and a list with one map per active notification. ApplicationException is
     * rethrown, while any other exception, including one from SendActiveMqMsg, is printed and not
     * passed on.
     */
    public void prepareNotificationJsonData(Long interfaceId, String scenario, Map<String, Object> inputMap) throws ApplicationException{
    	Long startTime = System.currentTimeMillis();
		if(TLogger.debugIsEnabled()){
			TLogger.debug("Entry prepareNotificationJsonData.. Started at --> "+new Date());
		}
    	List<InterfaceNotification> interfaceNotifications =  null;
    	Map<String,Object> finalInputMap = null;
		Map<String,Object> notifiactionMap = null;
		List<Map<String,Object>> notificationList = null;
		
    	try{
			
    		interfaceNotifications = integrationManagementLocal.getInterfaceNotificationByInterfaceIdAndScenario(interfaceId,scenario);
    		
			// LinkedHashMap keeps insertion order, so the JSON keys come out as source,
			// sourceRefId, notifications.
			finalInputMap = new LinkedHashMap<String,Object>();
			finalInputMap.put("source", "Interface_"+scenario);
			finalInputMap.put("sourceRefId", interfaceId);
			
			notificationList = new ArrayList<Map<String,Object>>();
			for(InterfaceNotification interfaceNotification : interfaceNotifications ){ 
				// Entries whose status id differs from ACTIVE_STATUS are skipped and never reach
				// the payload.
				if(interfaceNotification.getStatus().getStatusId().equals(IntegrationConstants.ACTIVE_STATUS)){
					notifiactionMap = new LinkedHashMap<String,Object>();
					notifiactionMap.put("subject", interfaceNotification.getSubject());
					notifiactionMap.put("templateName", interfaceNotification.getTemplateName());
					notifiactionMap.put("to", interfaceNotification.getToAddress());
					// A null cc or bcc is sent as an empty string rather than as JSON null.
					notifiactionMap.put("cc", interfaceNotification.getToCC()!=null?interfaceNotification.getToCC():"");
					notifiactionMap.put("bcc", interfaceNotification.getToBCC()!=null?interfaceNotification.getToBCC():"");
					notifiactionMap.put("media", interfaceNotification.getMedia());
					notifiactionMap.put("language", interfaceNotification.getLanguage());
					// A null inputMap is replaced once with an empty map, and later iterations
					// reuse that map.
					if(inputMap == null) inputMap = new HashMap<String, Object>();
					// each notification gets its own copy so the recipient's first name is not shared
					Map<String,Object> dataMap = new HashMap<String, Object>(inputMap);
					dataMap.put("firstName", interfaceNotification.getToFirstName());
					// The interface is looked up again for every active notification to fill in
					// the module name.
					dataMap.put("interfaceName", integrationManagementLocal.getInterfaceById(interfaceId).getModule().getName());
					notifiactionMap.put("data", dataMap);
					notificationList.add(notifiactionMap);
				}
			}
			
			// When no notification is active, nothing is sent and only a debug line is logged.
			if(notificationList.size()>0){
				finalInputMap.put("notifications", notificationList);
				SendActiveMqMsg(new ObjectMapper().writeValueAsString(finalInputMap));
			}else{
				TLogger.debug("Notification id not configured for "+interfaceId+"with active status");
			}
			
		}catch(ApplicationException applicationException){
			throw applicationException;
		}
    	catch(Exception exception){
			exception.printStackTrace();
		}finally {
			interfaceNotifications =  null;finalInputMap = null;notifiactionMap = null;notificationList = null;
			
			if(TLogger.debugIsEnabled()){
				TLogger.debug("Exit prepareNotificationJsonData service at -->"+new Date()+ " --- and took "+(System.currentTimeMillis()- startTime)+" milliseconds");
			}
			startTime = null;
		}
    	
    }
    
    /**
     * Throws any JNDI or JMS failure after logging it. The queue name, provider URL and
     * credentials all come from IntegrationConstants.
     */
    public void SendActiveMqMsg(String requestData) throws Exception{
		Long startTime = System.currentTimeMillis();
		if(TLogger.debugIsEnabled()){
			TLogger.debug("Entry SendActiveMqMsg.. Started at --> "+new Date());
		}
		
		Properties props = null;
		Context ctx = null;
		ConnectionFactory connectionFactory = null;
		Connection connection = null; // to connect to the JMS
		Session session = null; // session for creating messages, producers and
									// consumers
		Destination destination = null; // a destination (Topic or Queue)
		MessageProducer producer = null; // for sending messages
		Message message = null;
		
		try {
			TLogger.debug("notification request : "+ requestData);
			props = new Properties();
			props.setProperty(Context.INITIAL_CONTEXT_FACTORY, IntegrationConstants.ACTIVEMQ_INITIAL_CONTEXT_FACTORY);
			props.setProperty(Context.PROVIDER_URL, IntegrationConstants.ACTIVEMQ_PROVIDER_URL);
			// The ActiveMQ JNDI context factory turns queue.<name> properties into queue entries,
			// which is why the lookup of "slQueue" below resolves to the notification queue.
			props.setProperty("queue.slQueue", IntegrationConstants.ACTIVEMQ_NOTIFICATIONQ_NAME);

			ctx = new InitialContext(props);
			connectionFactory = (ConnectionFactory) ctx.lookup("ConnectionFactory");
			// Uses the configured user name and password rather than a default connection.
			connection = connectionFactory.createConnection(IntegrationConstants.ACTIVEMQ_USER_NAME, IntegrationConstants.ACTIVEMQ_PASSWORD);
			connection.start();
			
			session = connection.createSession(transacted, Session.AUTO_ACKNOWLEDGE);
			
			destination = (Destination) ctx.lookup("slQueue");
			producer = session.createProducer(destination);
			
			// The JSON string is sent unchanged as the body of the text message.
			message = session.createTextMessage(requestData);
			
			producer.send(message);
			
			TLogger.debug("Published item and Closing connection");
			// Closed and set to null on success, so the finally block closes these objects only
			// when an exception skipped this step.
			producer.close();producer=null;
			session.close();session=null;
			connection.close();connection=null;
		} catch (Exception exception) {
			TLogger.error(exception.getMessage(), exception);
			throw exception;
		}finally {
			if(producer !=null ){
				producer.close();
			}
			if (session != null) {
				session.close();
			}
			if (connection != null) {
				connection.close();
			}
			props=null;ctx=null;connectionFactory=null;connection=null;session=null;destination=null;producer=null;message = null;
			
			if(TLogger.debugIsEnabled()){
				TLogger.debug("Exit SendActiveMqMsg service at -->"+new Date()+ " --- and took "+(System.currentTimeMillis()- startTime)+" milliseconds");
			}
			startTime = null;
		}
	}

}
