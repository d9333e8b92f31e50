package com.evvatia.integration.services.util;

import com.evvatia.entities.integration.Interfaces;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.mongodb.BasicDBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import net.treetechnologies.common.logger.TLogger;

public class FossUtility {

	/**
	 * Check if a transaction with the given reference data is already pending, intermediate or completed
	 * @param conn database connection
	 * @param interfaces interface the transaction belongs to
	 * @param refData reference data of the transaction
	 * @return true if such a transaction exists, false otherwise or on error
	 */
	public Boolean checkDuplicateTransaction(Connection conn, Interfaces interfaces, String refData){
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Boolean isDup = Boolean.FALSE;
		try{
			pstmt = conn.prepareStatement("select status_n from interface.tr_interface_summary where interface_id_n = ? and ref_data1_v = ? and status_n in (statusIds)".replace("statusIds", IntegrationConstants.PENDING_FOR_RES_UPDATE_STATUS 
					+ "," + IntegrationConstants.INTERMEDIATE_STATUS + "," + IntegrationConstants.COMPLETED_STATUS));
			pstmt.setLong(1, interfaces.getInterfaceId());
			pstmt.setString(2, refData);
			rs = pstmt.executeQuery();
			if(rs.next()){
				isDup = Boolean.TRUE;
			}
			pstmt.close();
			rs.close();
		}catch(Exception ex){
			TLogger.debug("Exception occured while verifying the transaction");
			ex.printStackTrace();
		}
		return isDup;
	}
	
	/**
	 * Validate org, node, account and product data of the voucher stock dump lines of a file.
	 * Invalid lines are marked as errored and their SO ids are added to the given set.
	 * @param conn database connection
	 * @param fileMstrId id of the file
	 */
	public void validateOrgNodeProductDataForVoucherStockDump(Connection conn, Long fileMstrId, Map<String, BasicDBObject> orgDetailsMap,
			Map<String, BasicDBObject> prdCdMap, Map<Long, BasicDBObject> prdCtgryMap, Set<String> existingProcessedPoIdForFileSet){
		PreparedStatement updatePrepStmt = null;
		PreparedStatement selectPrepStmt = null;
		ResultSet rs = null;
		String toCode = null;
		String fmCode = null;
		String prdCd = null;
		Long fmNodeId = null;
		Long toNodeId = null;
		Long fmAccId = null;
		Long toAccId = null;
		Long prdCtgry = null;
		Long prdSlLength = null;
		Long prdSlType = null;
		try{
			selectPrepStmt = conn.prepareStatement("select stock_dump_id,dealer_id,source_dealer_id,program_code,so_id,serial_number from interface.stock_dump_voucher where file_id_n = ? and status = ?");
			selectPrepStmt.setLong(1, fileMstrId);
			selectPrepStmt.setLong(2, IntegrationConstants.PROCESSED_STATUS);
			rs = selectPrepStmt.executeQuery();
			while(rs.next()){
				// check for each line item in the file, if the product IDs, product category, SKU for each line item is valid, then this line is processed, otherwise it's errored out.
				toCode = rs.getString("dealer_id");
				fmCode = rs.getString("source_dealer_id");
				prdCd = rs.getString("program_code");
				fmNodeId = null;
				toNodeId = null;
				fmAccId = null;
				toAccId = null;
				updatePrepStmt = conn.prepareStatement("update interface.stock_dump_voucher set status = ?, error_code = ?, error_message = ? where stock_dump_id = ?");
				updatePrepStmt.setLong(1, IntegrationConstants.ERROR_STATUS);
				updatePrepStmt.setLong(4, rs.getLong("stock_dump_id"));
				if(null == orgDetailsMap.get(fmCode)){ // Invalid/Inactive Org
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_MSG + "Source Dealer Id = " + fmCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}else if(null == orgDetailsMap.get(toCode)){ // Invalid/Inactive Org
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_MSG + "Dealer Id = " + toCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}else{
					if(orgDetailsMap.get(fmCode).containsField("node_id") && null != orgDetailsMap.get(fmCode).get("node_id"))
						fmNodeId = orgDetailsMap.get(fmCode).getLong("node_id");
					if(orgDetailsMap.get(toCode).containsField("node_id") && null != orgDetailsMap.get(toCode).get("node_id"))
						toNodeId = orgDetailsMap.get(toCode).getLong("node_id");
					if(orgDetailsMap.get(fmCode).containsField("acc_id") && null != orgDetailsMap.get(fmCode).get("acc_id"))
						fmAccId = orgDetailsMap.get(fmCode).getLong("acc_id");
					if(orgDetailsMap.get(toCode).containsField("acc_id") && null != orgDetailsMap.get(toCode).get("acc_id"))
						toAccId = orgDetailsMap.get(toCode).getLong("acc_id");
				}
				if(null == fmNodeId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + "Source Dealer Id = " + fmCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(null == toNodeId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + "Dealer Id = " + toCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(null == fmAccId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + "Source Dealer Id = " + fmCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(null == toAccId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + "Dealer Id = " + toCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(null == prdCdMap.get(prdCd)){
					updatePrepStmt.setString(2, IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_MSG + "Program Code = " + prdCd);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else
					prdCtgry = prdCdMap.get(prdCd).getLong("prd_ctgr");
				
				prdSlLength = prdCdMap.get(prdCd).getLong("serial_length");
				prdSlType = prdCdMap.get(prdCd).getLong("prd_sl_type");
				if(null == prdCtgryMap.get(prdCtgry)){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_MSG + "Program Code = " + prdCd);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(prdCtgry.longValue() != IntegrationConstants.VOUCHER_CATEGORY_ID.longValue()){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_PRD_CAT_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_PRD_CAT_ERR_MSG);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(prdSlType == 2){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_PRD_CODE_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_PRD_CODE_ERR_MSG);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
					continue;
				}
				else if(prdSlType == 1 || prdSlType == 0){
					if(prdSlLength < rs.getString("serial_number").length()){
						updatePrepStmt.setString(2, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_CODE.toString());
						updatePrepStmt.setString(3, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_MSG + prdSlLength);
						updatePrepStmt.executeUpdate();
						updatePrepStmt.clearParameters();
						existingProcessedPoIdForFileSet.add(rs.getString("so_id"));
						continue;
					}
				}
			}
			if(null != updatePrepStmt)
				updatePrepStmt.close();
			if(null != rs)
				rs.close();
		}catch(SQLException e){
			TLogger.error("SQL Exception in validateOrgNodeProductDataForVoucherStockDump :: " + e);
			e.printStackTrace();
		}catch(Exception e){
			TLogger.error("Exception in validateOrgNodeProductDataForVoucherStockDump :: " + e);
			e.printStackTrace();
		}finally{
			updatePrepStmt = null;
			selectPrepStmt = null;
			rs = null;
			toCode = null;
			fmCode = null;
			prdCd = null;
			fmNodeId = null;
			toNodeId = null;
			fmAccId = null;
			toAccId = null;
			prdCtgry = null;
			prdSlLength = null;
			prdSlType = null;
		}
	}
	
	/**
	 * Validate org, node, account and product data of the voucher allocation dump lines of a file.
	 * Invalid lines are marked as errored and their "soId~allocNo" keys are added to the given set.
	 * @param conn database connection
	 * @param fileMstrId id of the file
	 */
	public void validateOrgNodeProductDataForVoucherAllocDump(Connection conn, Long fileMstrId, Map<String, BasicDBObject> orgDetailsMap,
			Map<String, BasicDBObject> prdCdMap, Map<Long, BasicDBObject> prdCtgryMap, Set<String> existingProcessedAllocIdForFileSet){
		PreparedStatement updatePrepStmt = null;
		PreparedStatement selectPrepStmt = null;
		ResultSet rs = null;
		String toCode = null;
		String fmCode = null;
		String prdCd = null;
		Long fmNodeId = null;
		Long toNodeId = null;
		Long fmAccId = null;
		Long toAccId = null;
		Long prdCtgry = null;
		Long prdSlLength = null;
		Long prdSlType = null;
		try{
			selectPrepStmt = conn.prepareStatement("select alloc_dump_id,dealer_id,program_code,so_id,alloc_no,serial_number from interface.alloc_dump_voucher where file_id_n = ? and status = ?");
			selectPrepStmt.setLong(1, fileMstrId);
			selectPrepStmt.setLong(2, IntegrationConstants.PROCESSED_STATUS);
			rs = selectPrepStmt.executeQuery();
			while(rs.next()){
				// check for each line item in the file, if the product IDs, product category, SKU for each line item is valid, then this line is processed, otherwise it's errored out.
				toCode = rs.getString("dealer_id");
				fmCode = IntegrationConstants.DWH_USER_CODE;
				prdCd = rs.getString("program_code");
				fmNodeId = null;
				toNodeId = null;
				fmAccId = null;
				toAccId = null;
				updatePrepStmt = conn.prepareStatement("update interface.alloc_dump_voucher set status = ?, error_code = ?,error_message = ? where alloc_dump_id = ?");
				updatePrepStmt.setLong(1, IntegrationConstants.ERROR_STATUS);
				updatePrepStmt.setLong(4, rs.getLong("alloc_dump_id"));
				if(null == orgDetailsMap.get(fmCode)){ // Invalid/Inactive Org
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_MSG + "Source Dealer Id = " + fmCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}else if(null == orgDetailsMap.get(toCode)){ // Invalid/Inactive Org
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ORG_ERR_MSG + "Dealer Id = " + toCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}else{
					if(orgDetailsMap.get(fmCode).containsField("node_id") && null != orgDetailsMap.get(fmCode).get("node_id"))
						fmNodeId = orgDetailsMap.get(fmCode).getLong("node_id");
					if(orgDetailsMap.get(toCode).containsField("node_id") && null != orgDetailsMap.get(toCode).get("node_id"))
						toNodeId = orgDetailsMap.get(toCode).getLong("node_id");
					if(orgDetailsMap.get(fmCode).containsField("acc_id") && null != orgDetailsMap.get(fmCode).get("acc_id"))
						fmAccId = orgDetailsMap.get(fmCode).getLong("acc_id");
					if(orgDetailsMap.get(toCode).containsField("acc_id") && null != orgDetailsMap.get(toCode).get("acc_id"))
						toAccId = orgDetailsMap.get(toCode).getLong("acc_id");
				}
				if(null == fmNodeId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + "Source Dealer Id = " + fmCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(null == toNodeId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + "Dealer Id = " + toCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(null == fmAccId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + "Source Dealer Id = " + fmCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(null == toAccId){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + "Dealer Id = " + toCode);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(null == prdCdMap.get(prdCd)){
					updatePrepStmt.setString(2, IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_MSG + "Program Code = " + prdCd);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else
					prdCtgry = prdCdMap.get(prdCd).getLong("prd_ctgr");
				
				prdSlLength = prdCdMap.get(prdCd).getLong("serial_length");
				prdSlType = prdCdMap.get(prdCd).getLong("prd_sl_type");
				if(null == prdCtgryMap.get(prdCtgry)){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_MSG + "Program Code = " + prdCd);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(prdCtgry.longValue() != IntegrationConstants.VOUCHER_CATEGORY_ID.longValue()){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_PRD_CAT_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_PRD_CAT_ERR_MSG);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(prdSlType == 2){
					updatePrepStmt.setString(2, IntegrationConstants.INVALID_PRD_CODE_ERR_CODE.toString());
					updatePrepStmt.setString(3, IntegrationConstants.INVALID_PRD_CODE_ERR_MSG);
					updatePrepStmt.executeUpdate();
					updatePrepStmt.clearParameters();
					existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
					continue;
				}
				else if(prdSlType == 1 || prdSlType == 0){
					if(prdSlLength < rs.getString("serial_number").length()){
						updatePrepStmt.setString(2, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_CODE.toString());
						updatePrepStmt.setString(3, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_MSG + prdSlLength);
						updatePrepStmt.executeUpdate();
						updatePrepStmt.clearParameters();
						existingProcessedAllocIdForFileSet.add(rs.getString("so_id") + "~" + rs.getString("alloc_no"));
						continue;
					}
				}
			}
			if(null != updatePrepStmt)
				updatePrepStmt.close();
			if(null != rs)
				rs.close();
		}catch(SQLException e){
			TLogger.error("SQL Exception in validateOrgNodeProductDataForVoucherAllocDump :: " + e);
			e.printStackTrace();
		}catch(Exception e){
			TLogger.error("Exception in validateOrgNodeProductDataForVoucherAllocDump :: " + e);
			e.printStackTrace();
		}finally{
			updatePrepStmt = null;
			selectPrepStmt = null;
			rs = null;
			toCode = null;
			fmCode = null;
			prdCd = null;
			fmNodeId = null;
			toNodeId = null;
			fmAccId = null;
			toAccId = null;
			prdCtgry = null;
			prdSlLength = null;
			prdSlType = null;
		}
	}
	
}
