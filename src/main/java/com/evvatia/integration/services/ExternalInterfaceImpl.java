/*
 * Takes a sales order status update, validates it, records it as an interface transaction, turns
 * it into a JSON order envelope and forwards it to a target system, then maps the reply into an
 * UpdateSOResponseBean. The request is first marshalled to XML by convertBeanToXml and stored in a
 * new InterfaceSummary in intermediate status. Then the order document is built, wrapped by
 * MongoUtil and sent through a DataPublisher found by JNDI name. The summary is reloaded and
 * marked as error (with an InterfaceFailure row) or completed, and the changes are flushed before
 * returning.
 */
package com.evvatia.integration.services;

import com.evvatia.entities.integration.InterfaceFailure;
import com.evvatia.entities.integration.InterfaceSummary;
import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.CreateOrUpdateSOBean;
import com.evvatia.integration.services.interfaces.ExternalInterface;
import com.evvatia.integration.services.interfaces.ExternalInterfaceLocal;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.IntegrationManagementLocal;
import com.evvatia.integration.services.interfaces.ItemBean;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.UpdateSOResponseBean;
import com.evvatia.integration.services.interfaces.converter.LookupMappingLocal;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;
import com.evvatia.integration.services.interfaces.util.IntegrationUtilManagementLocal;
import com.evvatia.integration.services.util.MongoUtil;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.io.StringWriter;
import java.util.Date;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jws.WebService;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;
import net.treetechnologies.entities.masters.Status;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stateless bean with container-managed transactions; REQUIRED at class level means each business
 * method joins the caller's transaction or starts a new one. It is exposed at once as a remote and
 * local EJB and as a SOAP endpoint.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@WebService(endpointInterface = "com.evvatia.integration.services.interfaces.ExternalInterface", name = "ExternalInterface")
@Remote(ExternalInterface.class)
@Local(ExternalInterfaceLocal.class)
public class ExternalInterfaceImpl implements ExternalInterface, ExternalInterfaceLocal {

    /**
     * Loads Status rows by id and reloads the saved InterfaceSummary so later changes are made on
     * a managed entity.
     */
    @PersistenceContext(unitName = "com.evvatia.dev")
    EntityManager entityManager;
    @EJB
    IntegrationUtilManagementLocal integrationUtilManagementLocal;
    /**
     * Supplies the interface configuration and attributes, and persists the summary and failure
     * records.
     */
    @EJB
    IntegrationManagementLocal integrationManagementLocal;
    /**
     * Maps the external SO status text to an internal entity id for the outgoing order.
     */
    @EJB
    LookupMappingLocal lookupMappingLocal;

    /**
     * Callable only by the "default" role. Returns status "1" when the target accepted the order
     * and "0" otherwise; invalid input and failures are thrown as exceptions instead.
     */
    @RolesAllowed({"default"})
    public UpdateSOResponseBean updateSOStatus(CreateOrUpdateSOBean updateSOStatus) throws ApplicationException {
        if (TLogger.debugIsEnabled()) {
            TLogger.debug("Entry updateSOStatus..");
        }
        Interfaces interfaces = null;
        InterfaceSummary interfaceSummary = null;
        InterfaceFailure interfaceFail = null;
        InterfaceSummary savedSummary = null;
        UpdateSOResponseBean updateSOResponse = null;
        BasicDBObject order = null;
        ResponseBean responseBean = null;
        Context context = null;
        DataPublisher dataPublisher = null;
        String remoteWsUrl = null;
        String requestJson = null;
        BasicDBObject product = null;
        BasicDBList products = null;
        JSONObject resJSONObj = null;
        String orgnlReqData = null;
        Long statusOld = null;
        try {

            // Required fields are checked one at a time in this order, and the first missing one
            // raises UpdateSOStatusException. Because of trim, a value of only spaces counts as
            // missing. Reference number, sold-to party and unit price are not checked here.
            if (updateSOStatus == null) {
                TLogger.debug("UpdateSOStatus bean should not be empty..");
                throw new ExternalInterface.UpdateSOStatusException("UpdateSOStatus bean should not be empty..", null);
            }
            if (updateSOStatus.getSoNumber() == null || updateSOStatus.getSoNumber().trim().isEmpty()) {
                TLogger.debug("SO Number is mandatory and it should not be empty..");
                throw new ExternalInterface.UpdateSOStatusException("SO Number is mandatory and it should not be empty..", null);
            }
            if (updateSOStatus.getSourceChannel() == null || updateSOStatus.getSourceChannel().trim().isEmpty()) {
                TLogger.debug("Source Channel is mandatory and it should not be empty..");
                throw new ExternalInterface.UpdateSOStatusException("Source Channel is mandatory and it should not be empty..", null);
            }
            if (updateSOStatus.getSoStatus() == null || updateSOStatus.getSoStatus().trim().isEmpty()) {
                TLogger.debug("SO Status is mandatory and it should not be empty..");
                throw new ExternalInterface.UpdateSOStatusException("SO Status is mandatory and it should not be empty..", null);
            }
            if (updateSOStatus.getSoAmount() == null || updateSOStatus.getSoAmount().trim().isEmpty()) {
                TLogger.debug("SO Amount is mandatory and it should not be empty..");
                throw new ExternalInterface.UpdateSOStatusException("SO Amount is mandatory and it should not be empty..", null);
            }
            if (updateSOStatus.getOrderType() == null || updateSOStatus.getOrderType().trim().isEmpty()) {
                TLogger.debug("Order Type is mandatory and it should not be empty..");
                throw new ExternalInterface.UpdateSOStatusException("Order Type is mandatory and it should not be empty..", null);
            }
            if (updateSOStatus.getDistributionChannel() == null || updateSOStatus.getDistributionChannel().trim().isEmpty()) {
                TLogger.debug("Distribution Channel is mandatory and it should not be empty..");
                throw new ExternalInterface.UpdateSOStatusException("Distribution Channel is mandatory and it should not be empty..", null);
            }
            if (updateSOStatus.getDivision() == null || updateSOStatus.getDivision().trim().isEmpty()) {
                TLogger.debug("Division is is mandatory and it should not be empty..");
                throw new ExternalInterface.UpdateSOStatusException("Division is mandatory and it should not be empty..", null);
            }
            if (updateSOStatus.getShipToParty() == null || updateSOStatus.getShipToParty().trim().isEmpty()) {
                TLogger.debug("Ship to party is mandatory and it should not be empty..");
                throw new ExternalInterface.UpdateSOStatusException("Ship to party is mandatory and it should not be empty..", null);
            }
            if (updateSOStatus.getPoDate() == null || updateSOStatus.getPoDate().trim().isEmpty()) {
                TLogger.debug("PO Date is mandatory and it should not be empty..");
                throw new ExternalInterface.UpdateSOStatusException("PO Date is mandatory and it should not be empty..", null);
            }
            if (updateSOStatus.getRequestDeliveryDate() == null || updateSOStatus.getRequestDeliveryDate().trim().isEmpty()) {
                TLogger.debug("Request Deliv Date is mandatory and it should not be empty..");
                throw new ExternalInterface.UpdateSOStatusException("Request Deliv Date is mandatory and it should not be empty..", null);
            }
            // A null or empty item list is rejected before the per-item loop, so the loop and the
            // product loop below always see at least one item.
            if (updateSOStatus.getItems() == null || updateSOStatus.getItems().isEmpty()) {
                TLogger.debug("Item is mandatory and it should not be empty..");
                throw new ExternalInterface.UpdateSOStatusException("Item is mandatory and it should not be empty..", null);
            }
            // Every item needs a material code and a quantity; the first item missing either stops
            // the whole request.
            for (ItemBean item : updateSOStatus.getItems()) {
                if (item.getMaterialCode() == null || item.getMaterialCode().trim().isEmpty()) {
                    TLogger.debug("Material Code is mandatory and it should not be empty..");
                    throw new ExternalInterface.UpdateSOStatusException("Material Code is mandatory and it should not be empty..", null);
                }
                if (item.getQuantity() == null || item.getQuantity().trim().isEmpty()) {
                    TLogger.debug("Quantity is mandatory and it should not be empty..");
                    throw new ExternalInterface.UpdateSOStatusException("Quantity is mandatory and it should not be empty..", null);
                }
            }
            TLogger.debug("getSoNumber : " + updateSOStatus.getSoNumber());

            // The inbound bean is kept as formatted XML and stored as both original and request
            // data. The request data is later overwritten with the JSON actually sent, while the
            // original data keeps this XML.
            orgnlReqData = convertBeanToXml(CreateOrUpdateSOBean.class, updateSOStatus);
            // This configuration row provides the publisher JNDI name and the interface id used
            // for the attribute lookup and the publish call.
            interfaces = integrationManagementLocal.getInterfaceById(IntegrationConstants.UPDATE_SO_STATUS_INTERFACE_ID);
            updateSOResponse = new UpdateSOResponseBean();
            interfaceSummary = new InterfaceSummary();
            interfaceSummary.setInterfaces(interfaces);
            interfaceSummary.setOriginalRequestData(orgnlReqData.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
            interfaceSummary.setRequestData(orgnlReqData.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
            interfaceSummary.setRequestTime(new Date());
            // The summary starts in intermediate status with retry count zero and is persisted
            // before any remote call.
            interfaceSummary.setStatus((Status) entityManager.find(Status.class, IntegrationConstants.INTERMEDIATE_STATUS));
            interfaceSummary.setRetryCount(0l);

            // The SO number and the raw SO status go into reference fields so the transaction can
            // be found by them.
            interfaceSummary.setReferenceData1(updateSOStatus.getSoNumber());
            interfaceSummary.setReferenceData5(updateSOStatus.getSoStatus());
            savedSummary = integrationManagementLocal.createInterfaceSummary(interfaceSummary);
            /**
             * Handle the Interface Transaction * 
             */
            order = new BasicDBObject();
            //lookup

            Long statusNew = lookupMappingLocal.getLookupEntityId(IntegrationConstants.SO_STATUS_ENTITY_TYPE, updateSOStatus.getSoStatus(), IntegrationConstants.INTERFACE_APPLICATION_ID);
            // If the status text has no mapping, the fixed code "771" is sent in place of a mapped
            // id, so the request still proceeds.
            if (statusNew == null) {
                order.append("status", "771");
            } else {
                order.append("status", statusNew.toString());
            }

            order.append("so_number", updateSOStatus.getSoNumber());
            order.append("src_chnl", updateSOStatus.getSourceChannel());
            order.append("src_ref_no", updateSOStatus.getReferenceNumber());
            order.append("amount", updateSOStatus.getSoAmount());
            order.append("po_ord_type", updateSOStatus.getOrderType());
            order.append("dist_chnl", updateSOStatus.getDistributionChannel());
            order.append("division", updateSOStatus.getDivision());
            // An empty sold-to party falls back to the ship-to party, which validation has already
            // made non-empty. Example: soldToParty " ", shipToParty "C100" gives sold_to_party
            // "C100".
            order.append("sold_to_party", updateSOStatus.getSoldToParty() != null && !updateSOStatus.getSoldToParty().trim().isEmpty() ? updateSOStatus.getSoldToParty() : updateSOStatus.getShipToParty());
            order.append("ship_to_party", updateSOStatus.getShipToParty());
            //dates
            order.append("po_ord_dt", updateSOStatus.getPoDate());
            order.append("req_deliv_dt", updateSOStatus.getRequestDeliveryDate());

            /**
             * * products list
             */
            products = new BasicDBList();
            // Each item becomes one product document, and a blank unit price becomes "0". Example:
            // material "M1", quantity "2", no price gives {matrl_code: "M1", qty: "2", unit_prc:
            // "0"}.
            for (ItemBean item : updateSOStatus.getItems()) {
                product = new BasicDBObject();
                product.append("matrl_code", item.getMaterialCode());
                product.append("qty", item.getQuantity());
                product.append("unit_prc", item.getUnitPrice() != null && !item.getUnitPrice().trim().isEmpty() ? item.getUnitPrice() : "0");
                products.add(product);
            }
            order.append("products", products);
            // The order is nested under key "order" and wrapped by the envelope helper with the
            // SAP user id and the source channel. The result replaces the order and is the JSON
            // that gets published.
            order = mongoUtil.createEnvelopObject(new BasicDBObject("order", order), IntegrationConstants.SAP_USER_ID, updateSOStatus.getSourceChannel());
            requestJson = JSON.serialize(order);
            /**
             * Initial the Data Publisher *
             */
            context = new InitialContext();
            // A new InitialContext is created on every call and the publisher is resolved from the
            // JNDI name stored on the interface.
            dataPublisher = (DataPublisher) context.lookup(interfaces.getPublisher());
            remoteWsUrl = integrationManagementLocal.getInterfaceAttributeValue(interfaces.getInterfaceId(), IntegrationConstants.REMOTE_WS_URL_ATTR);
            // The target URL comes from an interface attribute; the first argument to the
            // publisher is passed as null.
            responseBean = dataPublisher.processRequest(null, requestJson, remoteWsUrl, interfaces.getInterfaceId());

            // The summary is re-read by its transaction id so the status, response and request
            // changes below are tracked and written by the flush.
            InterfaceSummary interfaceSum = entityManager.find(InterfaceSummary.class, savedSummary.getTransactionId());
            // The publisher's status is compared case-insensitively. On error a failure row is
            // stored with the returned code, or 212 when none is given, and the summary is set to
            // error status. No response data is stored in this branch.
            if ("Error".equalsIgnoreCase(responseBean.getStatus())) {
                TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode() + " :: responseBean : ErrorMessage : " + responseBean.getErrorMessage());
                interfaceFail = new InterfaceFailure();
                interfaceFail.setInterfaceSummary(interfaceSum);
                interfaceFail.setErrorCode(responseBean.getErrorCode() != null ? responseBean.getErrorCode().longValue() : 212l);
                interfaceFail.setErrorMessage(responseBean.getErrorMessage());
                integrationManagementLocal.createInterfaceFailure(interfaceFail);
                interfaceSum.setStatus((Status) entityManager.find(Status.class, IntegrationConstants.ERROR_STATUS));
                updateSOResponse.setRejectionNote(responseBean.getErrorMessage());
                // A missing error code or the internal-server-error code replaces the target's
                // message with a generic rejection note.
                if (responseBean.getErrorCode() == null || IntegrationConstants.INTERNAL_SERVER_ERR_CODE.longValue() == responseBean.getErrorCode().longValue()) {
                    updateSOResponse.setRejectionNote("Unexpected rejection from target system..");
                }
                updateSOResponse.setStatus("0");//Sync response for internal error either 0 or 1
            } else {
                TLogger.debug("Response Data :: " + responseBean.getResponseData());
                // A non-error reply must be JSON with "res_code"; if that key is absent, toString
                // throws NullPointerException, which the first catch below wraps.
                resJSONObj = (JSONObject) new JSONParser().parse(responseBean.getResponseData());
                if ("100".equals(resJSONObj.get("res_code").toString())) {
                    // The order id is taken from the payload only when both payload and
                    // ord_master_id are present; otherwise the success response carries no PO
                    // number.
                    if (resJSONObj.get("payload") != null && ((JSONObject) resJSONObj.get("payload")).get("ord_master_id") != null) {
                        updateSOResponse.setMobiiPONumber(((JSONObject) resJSONObj.get("payload")).get("ord_master_id").toString());
                    }
                    updateSOResponse.setStatus("1");
                } else {
                    updateSOResponse.setStatus("0");
                    // A code other than "100" is a business rejection: the target's res_msg is
                    // used if present, else a default note.
                    updateSOResponse.setRejectionNote(resJSONObj.get("res_msg") != null ? resJSONObj.get("res_msg").toString() : "Request Process failed..");
                }
                // The reply is stored and the summary marked completed whenever a reply was
                // parsed, even when res_code was not "100".
                interfaceSum.setOriginalResponseData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                interfaceSum.setResponseData(responseBean.getResponseData().getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
                interfaceSum.setResponseTime(new Date());
                interfaceSum.setStatus((Status) entityManager.find(Status.class, IntegrationConstants.COMPLETED_STATUS));
            }
            // Both branches echo the caller's SO number back.
            updateSOResponse.setSapSONumber(updateSOStatus.getSoNumber());
            interfaceSum.setRequestData(requestJson.getBytes(IntegrationConstants.FILE_ENCODE_FORMAT));
            // Flushing here makes pending entity changes hit the database inside the try, so a
            // write failure is caught as PersistenceException rather than surfacing after return.
            entityManager.flush();
            return updateSOResponse;
        } catch (NullPointerException ex) {
            TLogger.error("Error in initialising entity manager", ex);
            throw new ExternalInterface.UpdateSOStatusException("Error in initialising entity manager", ex);
        } catch (PersistenceException npe) {
            TLogger.error("Persistence Exception " + npe.getMessage(), npe);
            throw new ExternalInterface.UpdateSOStatusException("Persistence Exception " + npe.getMessage(), npe);
        } catch (ApplicationException npe) {
            TLogger.error(npe.getMessage(), npe);
            throw npe;
        } catch (Exception npe) {
            TLogger.error("Unhandled Exception :: " + npe.getMessage(), npe);
            throw new ExternalInterface.UpdateSOStatusException("Unhandled Exception :: " + npe.getMessage(), npe);
        } finally {
            // Clearing locals has no effect on the returned value, which was already taken before
            // the finally block ran.
            interfaces = null;
            interfaceSummary = null;
            interfaceFail = null;
            savedSummary = null;
            updateSOResponse = null;
            order = null;
            responseBean = null;
            context = null;
            dataPublisher = null;
            remoteWsUrl = null;
            requestJson = null;
            product = null;
            products = null;
            resJSONObj = null;
            orgnlReqData = null;
            statusOld = null;
            if (TLogger.debugIsEnabled()) {
                TLogger.debug("Exit updateSOStatus..");
            }
        }
    }
    /**
     * One helper instance per bean instance, used only to build the outgoing envelope.
     */
    private MongoUtil mongoUtil = new MongoUtil();

    /**
     * Builds a new JAXBContext for the given class on each call and marshals the object with
     * indented output into a string. Any marshalling exception is rethrown unchanged to the
     * caller, where the generic handler wraps it.
     */
    private String convertBeanToXml(Class className, Object jaxbObj) throws Exception {
        JAXBContext jaxbContext = null;
        Marshaller jaxbMarshaller = null;
        StringWriter write = null;
        try {
            jaxbContext = JAXBContext.newInstance(className);
            jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            write = new StringWriter();
            jaxbMarshaller.marshal(jaxbObj, write);
            return write.toString();
        } catch (Exception ex) {
            throw ex;
        } finally {
            jaxbContext = null;
            jaxbMarshaller = null;
            write = null;
        }
    }
}
