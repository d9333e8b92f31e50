package com.evvatia.integration.services.util;

import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.ResponseBean;
import com.evvatia.integration.services.interfaces.publisher.DataPublisher;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.treetechnologies.common.logger.TLogger;

import org.bson.BasicBSONObject;

public class FossUtility {

	private MongoUtil mongoUtil = new MongoUtil();

	private static final Long ACTIVE_STATUS = 174L;

	private static final String ORG_ID = "org_id";

	private static final String _ID = "_id";

	private static final String NODE_ID = "node_id";
	private static final String PRD_ID = "prd_id";
	private static String S_S_NOC = "snoc";
	private static String STATUS = "status";

	//for Voucher
	public void updatePaymentDetailsForVoucher (String soId, String allocId, String paymentDate, Long fileId, Interfaces interfaces, Connection connection, DataPublisher dataPublisher, String updatePaymentDtUrl, Boolean additionalFieldsFile) throws Exception{

		ResponseBean responseBean = null;
		PreparedStatement statement = null;
		BasicDBObject orderObj = null;
		BasicDBObject payloadObj = null;
		BasicDBObject headerObj = null;
		BasicDBObject envelopeObj = null;
		SimpleDateFormat fossFormat = null;
		SimpleDateFormat tnmFormat = null;
		SimpleDateFormat paymentDateFormat = null;
		BasicDBObject updatePaymentReqObj = null;
		String paymentDtUpdateRequest = null;
		BasicDBObject responseObj = null;
		
		try{
			TLogger.debug("Entry updatePaymentDetailsForVoucher..");

			updatePaymentReqObj = new BasicDBObject();
			envelopeObj = new BasicDBObject();
			headerObj = new BasicDBObject();
			payloadObj = new BasicDBObject();
			orderObj = new BasicDBObject();
			fossFormat = new SimpleDateFormat("dd-MMM-yy");
			tnmFormat =  new SimpleDateFormat("yyyyMMdd");
			paymentDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			if(fossFormat.parse(paymentDate).before(new Date())){

				orderObj.put("trans_ref_id", soId + "~" + allocId);
				orderObj.put("payment_date", ((additionalFieldsFile)?paymentDateFormat.format(tnmFormat.parse(paymentDate)) : paymentDateFormat.format(fossFormat.parse(paymentDate))));

				payloadObj.put("order", orderObj);
				envelopeObj.put("payload", payloadObj);

				headerObj = mongoUtil.createHeaderObject(IntegrationConstants.FOSS_USER_ID, IntegrationConstants.FOSS_SYSTEM, IntegrationConstants.INTERFACE_CHANNEL);

				envelopeObj.put("header", headerObj);
				updatePaymentReqObj.put("envelope", envelopeObj);

				paymentDtUpdateRequest = JSON.serialize(updatePaymentReqObj);

				TLogger.debug("Invoking Update Payment date webservice..");

				responseBean = dataPublisher.processRequest(null, paymentDtUpdateRequest, updatePaymentDtUrl, interfaces.getInterfaceId());

				statement = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_no = ? and file_id_n = ? and status = ?");

				if("Error".equalsIgnoreCase(responseBean.getStatus())){

					TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
					TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
					statement.setString(2, (responseBean.getErrorCode() != null)?responseBean.getErrorCode().toString():"212");
					statement.setString(3, (responseBean.getErrorMessage() != null)?Utility.getMessage(responseBean.getErrorMessage().toString()):"Internal Server Error...");	
					statement.setLong(1, IntegrationConstants.ERROR_STATUS);
					statement.setString(4, soId);
					statement.setString(5, allocId);
					statement.setLong(6, fileId);
					statement.setLong(7, IntegrationConstants.PROCESSED_STATUS);

					statement.executeUpdate();

				}else{
					responseObj = (BasicDBObject) JSON.parse(responseBean.getResponseData());

					statement.setString(2, (responseObj.get("res_code").toString() != null)?responseObj.get("res_code").toString():"212");
					statement.setString(3, (responseObj.get("res_msg") != null)?Utility.getMessage(responseObj.get("res_msg").toString()):"Internal Server Error...");	

					if(responseObj.get("res_code").toString().equalsIgnoreCase("100")){
						statement.setLong(1, IntegrationConstants.COMPLETED_STATUS);
						statement.setString(4, soId);
						statement.setString(5, allocId);
						statement.setLong(6, fileId);
						statement.setLong(7, IntegrationConstants.PROCESSED_STATUS);

						statement.executeUpdate();
						statement = connection.prepareStatement("update interface.tr_interface_summary set status_n = ?, ref_data3_n = ?  where interface_id_n = ? and ref_data1_v = ? and status_n = ? ");
						statement.setLong(1, IntegrationConstants.COMPLETED_STATUS);
						statement.setLong(2, fileId);
						statement.setLong(3, interfaces.getInterfaceId());
						statement.setString(4, soId + "~" + allocId);
						statement.setLong(5, IntegrationConstants.INTERMEDIATE_STATUS);
						statement.executeUpdate();
						statement.close();

					}else{
						statement.setLong(1, IntegrationConstants.ERROR_STATUS);
						statement.setString(4, soId);
						statement.setString(5, allocId);
						statement.setLong(6, fileId);
						statement.setLong(7, IntegrationConstants.PROCESSED_STATUS);

						statement.executeUpdate();
					}
				}
			}else{
				statement = connection.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_no = ? and file_id_n = ? and status = ?");
				statement.setLong(1, IntegrationConstants.ERROR_STATUS);
				statement.setString(2, IntegrationConstants.INVALID_PAYMENT_DT_ERR_CODE.toString());
				statement.setString(3, IntegrationConstants.INVALID_PAYMENT_DT_ERR_MSG);
				statement.setString(4, soId);
				statement.setString(5, allocId);
				statement.setLong(6, fileId);
				statement.setLong(7, IntegrationConstants.PROCESSED_STATUS);

				statement.executeUpdate();
				statement.close();
			}
		}catch(Exception e){
			TLogger.error("Error Occured in updatePaymentDetailsForVoucher : ", e);
			throw e;
		}finally{
			TLogger.debug("Exit updatePaymentDetailsForVoucher..");
			dataPublisher = null;
			responseBean = null;
			statement = null;
			orderObj = null;
			payloadObj = null;
			headerObj = null;
			envelopeObj = null;
			fossFormat = null;
			tnmFormat = null;
			paymentDateFormat = null;
			updatePaymentReqObj = null;
			paymentDtUpdateRequest = null;
			responseObj = null;
		}
	}

	//for starter pack
	public void updatePaymentDetailsForStarterPack (String soId, String allocId, String paymentDate, Long fileId, Interfaces interfaces, Connection connection, DataPublisher dataPublisher, String updatePaymentDtUrl, Boolean additionalFieldsFile) throws Exception{

		ResponseBean responseBean = null;
		PreparedStatement statement = null;
		BasicDBObject orderObj = null;
		BasicDBObject payloadObj = null;
		BasicDBObject headerObj = null;
		BasicDBObject envelopeObj = null;
		SimpleDateFormat fossFormat = null;
		SimpleDateFormat tnmFormat = null;
		SimpleDateFormat paymentDateFormat = null;
		BasicDBObject updatePaymentReqObj = null;
		String paymentDtUpdateRequest = null;
		BasicDBObject responseObj = null;
		
		try{
			TLogger.debug("Entry updatePaymentDetailsForStarterPack..");

			updatePaymentReqObj = new BasicDBObject();
			envelopeObj = new BasicDBObject();
			headerObj = new BasicDBObject();
			payloadObj = new BasicDBObject();
			orderObj = new BasicDBObject();
			fossFormat = new SimpleDateFormat("dd-MMM-yy");
			tnmFormat =  new SimpleDateFormat("yyyyMMdd");
			paymentDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			if((additionalFieldsFile) ? tnmFormat.parse(paymentDate).before(new Date()) :fossFormat.parse(paymentDate).before(new Date())){

				orderObj.put("trans_ref_id", soId + "~" + allocId);
				orderObj.put("payment_date", ((additionalFieldsFile)?paymentDateFormat.format(tnmFormat.parse(paymentDate)) : paymentDateFormat.format(fossFormat.parse(paymentDate))));

				payloadObj.put("order", orderObj);
				envelopeObj.put("payload", payloadObj);

				headerObj = mongoUtil.createHeaderObject(IntegrationConstants.FOSS_USER_ID, IntegrationConstants.FOSS_SYSTEM, IntegrationConstants.INTERFACE_CHANNEL);

				envelopeObj.put("header", headerObj);
				updatePaymentReqObj.put("envelope", envelopeObj);

				paymentDtUpdateRequest = JSON.serialize(updatePaymentReqObj);

				TLogger.debug("updatePaymentDtUrl :: " + updatePaymentDtUrl);
				TLogger.debug("dataPublisher :: " + dataPublisher);
				TLogger.debug("Invoking Update Payment date webservice..");

				responseBean = dataPublisher.processRequest(null, paymentDtUpdateRequest, updatePaymentDtUrl, interfaces.getInterfaceId());

				TLogger.debug("responseBean :: " + responseBean);
				TLogger.debug("responseBean.getStatus() :: " + responseBean.getStatus());

				statement = connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_id = ? and file_id = ? and status = ?");

				if("Error".equalsIgnoreCase(responseBean.getStatus())){

					TLogger.debug("responseBean : ErrorCode : " + responseBean.getErrorCode());
					TLogger.debug("responseBean : ErrorMessage : " + responseBean.getErrorMessage());
					statement.setString(2, (responseBean.getErrorCode() != null)?responseBean.getErrorCode().toString():"212");
					statement.setString(3, (responseBean.getErrorMessage() != null)?Utility.getMessage(responseBean.getErrorMessage().toString()):"Internal Server Error...");	
					statement.setLong(1, IntegrationConstants.ERROR_STATUS);
					statement.setString(4, soId);
					statement.setString(5, allocId);
					statement.setString(6, fileId.toString());
					statement.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());

					statement.executeUpdate();

				}else{
					responseObj = (BasicDBObject) JSON.parse(responseBean.getResponseData());

					TLogger.debug("responseObj :: " + responseObj);
					statement.setString(2, (responseObj.get("res_code").toString() != null)?responseObj.get("res_code").toString():"212");
					statement.setString(3, (responseObj.get("res_msg") != null)?Utility.getMessage(responseObj.get("res_msg").toString()):"Internal Server Error...");	

					if(responseObj.get("res_code").toString().equalsIgnoreCase("100")){
						statement.setString(1, IntegrationConstants.COMPLETED_STATUS.toString());
						statement.setString(4, soId);
						statement.setString(5, allocId);
						statement.setString(6, fileId.toString());
						statement.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());

						statement.executeUpdate();
						statement = connection.prepareStatement("update interface.tr_interface_summary set status_n = ?, ref_data3_n = ? where interface_id_n = ? and ref_data1_v = ? and status_n = ? ");
						statement.setLong(1, IntegrationConstants.COMPLETED_STATUS);
						statement.setLong(2, fileId);
						statement.setLong(3, interfaces.getInterfaceId());
						statement.setString(4, soId + "~" + allocId);
						statement.setLong(5, IntegrationConstants.INTERMEDIATE_STATUS);
						statement.executeUpdate();


					}else{
						statement.setString(1, IntegrationConstants.ERROR_STATUS.toString());
						statement.setString(4, soId);
						statement.setString(5, allocId);
						statement.setString(6, fileId.toString());
						statement.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());

						statement.executeUpdate();
					}
				}
			}else{
				statement = connection.prepareStatement("update interface.sp_alloc_dump set status = ?, error_code = ?, error_message = ? where so_id = ? and alloc_id = ? and file_id = ? and status = ?");
				statement.setString(1, IntegrationConstants.ERROR_STATUS.toString());
				statement.setString(2, IntegrationConstants.INVALID_PAYMENT_DT_ERR_CODE.toString());
				statement.setString(3, IntegrationConstants.INVALID_PAYMENT_DT_ERR_MSG);
				statement.setString(4, soId);
				statement.setString(5, allocId);
				statement.setString(6, fileId.toString());
				statement.setString(7, IntegrationConstants.PROCESSED_STATUS.toString());

				statement.executeUpdate();
			}
		}catch(Exception e){
			TLogger.error("Error Occured in updatePaymentDetailsForStarterPack : ", e);
			throw e;
		}finally{
			TLogger.debug("Exit updatePaymentDetailsForStarterPack..");
			dataPublisher = null;
			responseBean = null;
			statement = null;
			orderObj = null;
			payloadObj = null;
			headerObj = null;
			envelopeObj = null;
			fossFormat = null;
			tnmFormat = null;
			paymentDateFormat = null;
			updatePaymentReqObj = null;
			paymentDtUpdateRequest = null;
			responseObj = null;
		}
	}

	public void validateSerialsExistOrNot(List<DBObject> serialInfoList, Long orgId) {
		
		TLogger.debug("Entering validateSerialsExistOrNot method ...");
		
		BasicDBList statusList = null;
		String prdSerialNo = null;
		
		BasicDBObject queryObj = null;
		BasicDBObject serialInfoObj = null;
		BasicDBList prdSlnosList = null;
		BasicDBObject prdSlNoObj = null;
		
		BasicDBObject numericSerialDBObj = null;
		
		Long start = null;
		Long end = null;
	
		try {
			statusList = new BasicDBList();
			
			statusList.add(773L);
			statusList.add(775L);
			statusList.add(ACTIVE_STATUS);
			statusList.add(983L);
			
			//STARTED Validation
			for(Object serialInfoObject : serialInfoList){
				serialInfoObj = (BasicDBObject) serialInfoObject;
				prdSlnosList = (BasicDBList) serialInfoObj.get("prd_slnos");

				for(Object prdSlNoObject : prdSlnosList){

					prdSlNoObj = (BasicDBObject) prdSlNoObject;
					start = Long.valueOf(((BasicBSONObject)prdSlNoObj).getString("start").substring(4, 19));
					end = Long.valueOf(((BasicBSONObject)prdSlNoObj).getString("end").substring(4, 19));

					while(start <= end){
						prdSerialNo = serialInfoObj.get(PRD_ID).toString() + "~" + start++;

						queryObj = new BasicDBObject();
						queryObj.append(_ID, prdSerialNo).append("prd_sl_status", new BasicDBObject("$in", statusList));
						numericSerialDBObj = mongoUtil.findOne("inventory", "nml_serial_ledger", queryObj);
						
						if (numericSerialDBObj != null) {
							TLogger.debug("Serial Number :: " + numericSerialDBObj.get("prd_ptsl_no") + ", Existing Org Id :: " + numericSerialDBObj.get(ORG_ID) + ", New Org Id in File :: " + orgId);
						}
					}
				}
			}
			//ENDED Validation
			TLogger.debug("Exiting from the validateSerialsExistOrNot method...");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			statusList = null;
			queryObj = null;
			serialInfoObj = null;
			prdSlnosList = null;
			prdSlNoObj = null;
			
			numericSerialDBObj = null;
			
			start = null;
			end = null;
		}
	}
	public static final String C_ORG_LINKS = "org_links";
}
