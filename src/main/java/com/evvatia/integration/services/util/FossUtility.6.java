package com.evvatia.integration.services.util;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;

import net.treetechnologies.common.logger.TLogger;

public class FossUtility {

  public void validateOrgNodeProductDataForStockEntryUpload(Connection connection, Long fileId, Map<String, BasicDBObject> nodeIdMap, Map<String, BasicDBObject> prdIdMap, Set<String> rejectedBillNoSet) throws Exception {
    TLogger.debug("Entry validateOrgNodeProductDataForStockEntryUpload...");

    PreparedStatement queryPS  = null;
    PreparedStatement updatePS = null;
    ResultSet SE_ServiceResultsSet = null;

    String toNode = null;
    String fromNode = null;
    String programId = null;

    BasicDBObject prdObj = null;
    Long prdSerialLength = null;
    Long prdSerialType = null;

    SimpleDateFormat sdf = null;
    Long startSerial = null;
    Long endSerial = null;
    Long rangeQty = null;
    Long quantity = null;

    BasicDBList addnlSerialList = null;
    BasicDBObject addnlSrlObj = null;
    Integer addnlSrlLength = null;

    try {

      queryPS = connection.prepareStatement("select stock_id_n, from_node, to_node, bill_no, product_id, quantity, expiry_date, start_serial, end_serial, iccid_adnl_sn_1, msisdn_adnl_sn_2, imsi_adnl_sn_3, adnl_sn_4  from interface.stock_entry_upload where file_id_n = ? and status_n = ?");
      queryPS.setLong(1, fileId);
      queryPS.setLong(2, IntegrationConstants.PROCESSED_STATUS);
      SE_ServiceResultsSet = queryPS.executeQuery();

      while(SE_ServiceResultsSet.next()) {

        toNode = SE_ServiceResultsSet.getString("to_node");
        fromNode = ((SE_ServiceResultsSet.getString("from_node").trim().isEmpty()) ? IntegrationConstants.DEFAULT_PRIMARY_NODE_ID.toString() : SE_ServiceResultsSet.getString("from_node"));
        programId = SE_ServiceResultsSet.getString("product_id");

        updatePS = connection.prepareStatement("update interface.stock_entry_upload set status_n = ?, error_code_v = ?, error_message_v = ? where stock_id_n = ?");
        updatePS.setLong(1, IntegrationConstants.ERROR_STATUS);
        updatePS.setLong(4, SE_ServiceResultsSet.getLong("stock_id_n"));

        //If fromNode/toNode is missing/inactive
        if(nodeIdMap.get(fromNode) == null) {
          updatePS.setString(2,  IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE.toString());
          updatePS.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + "FROM_NODE = " + fromNode);
          updatePS.executeUpdate();
          //Clear old parameters
          updatePS.clearParameters();

          rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
          continue;
        } else if(nodeIdMap.get(toNode) == null) {
          updatePS.setString(2,  IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_CODE.toString());
          updatePS.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_NODE_ERR_MSG + "TO_NODE = " + toNode);
          updatePS.executeUpdate();
          //Clear old parameters
          updatePS.clearParameters();

          rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
          continue;
        }

        //If fromNode/toNode's account id is inactive/null
        if(nodeIdMap.get(fromNode).get("acc_id") == null) {
          updatePS.setString(2,  IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE.toString());
          updatePS.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + "FROM_NODE = " + fromNode);
          updatePS.executeUpdate();
          //Clear old parameters
          updatePS.clearParameters();

          rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
          continue;
        } else if(nodeIdMap.get(toNode).get("acc_id") == null) {
          updatePS.setString(2,  IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_CODE.toString());
          updatePS.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_ACC_ERR_MSG + "TO_NODE = " + toNode);
          updatePS.executeUpdate();
          //Clear old parameters
          updatePS.clearParameters();

          rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
          continue;
        }

        //If program Id is missing/inactive
        if(prdIdMap.get(programId) == null) {
          updatePS.setString(2,  IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_CODE.toString());
          updatePS.setString(3, IntegrationConstants.INACTIVE_OR_INVALID_PRD_ERR_MSG + "PROGRAM_ID = " + programId);
          updatePS.executeUpdate();
          //Clear old parameters
          updatePS.clearParameters();

          rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
          continue;
        }
        prdObj = prdIdMap.get(programId);

        //If program's product category is null
        if(prdObj.get("prd_ctgr") == null) {
          updatePS.setString(2, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_CODE.toString());
          updatePS.setString(3, IntegrationConstants.INVALID_OR_INACTIVE_PRD_CAT_ERR_MSG + "PROGRAM_ID = " + programId);
          updatePS.executeUpdate();
          //Clear old parameters
          updatePS.clearParameters();

          rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
          continue;
        }

        if(prdObj.getLong("prd_sl") == 1) {

          if(SE_ServiceResultsSet.getString("expiry_date").trim().isEmpty()) {
            updatePS.setString(2, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE.toString());
            updatePS.setString(3, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_MSG + "EXPIRY_DATE");
            updatePS.executeUpdate();
            //Clear old parameters
            updatePS.clearParameters();

            rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
            continue;
          } else if(!SE_ServiceResultsSet.getString("expiry_date").matches("[0-9]{2}-[0-9]{2}-[0-9]{4}")) {
            updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
            updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "EXPIRY_DATE = " + SE_ServiceResultsSet.getString("expiry_date"));
            updatePS.executeUpdate();
            //Clear old parameters
            updatePS.clearParameters();

            rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
            continue;
          } else {
            sdf = new SimpleDateFormat("dd-MM-yyyy");
            sdf.setLenient(false);
            try {
              sdf.parse(SE_ServiceResultsSet.getString("expiry_date"));
            } catch (Exception e) {
              updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
              updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "EXPIRY_DATE = " + SE_ServiceResultsSet.getString("expiry_date"));
              updatePS.executeUpdate();
              //Clear old parameters
              updatePS.clearParameters();

              rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
              continue;
            }
          }

          prdSerialLength = prdObj.getLong("serial_length");
          prdSerialType = prdObj.getLong("prd_sl_type");

          if ((SE_ServiceResultsSet.getString("start_serial") == null || SE_ServiceResultsSet.getString("start_serial").trim().isEmpty())
            || (SE_ServiceResultsSet.getString("end_serial") == null || SE_ServiceResultsSet.getString("end_serial").trim().isEmpty())
          ) {

            updatePS.setString(2, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE.toString());
            updatePS.setString(3, "START_SERIAL and END_SERIAL are mandatory for "  + "PRODUCT_ID : " + programId);
            updatePS.executeUpdate();
            //Clear old parameters
            updatePS.clearParameters();

            rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
            continue;
          } else if(SE_ServiceResultsSet.getString("start_serial").length() > prdSerialLength || SE_ServiceResultsSet.getString("end_serial").length() > prdSerialLength) {

            updatePS.setString(2, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_CODE.toString());
            updatePS.setString(3, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_MSG + prdSerialLength);
            updatePS.executeUpdate();
            //Clear old parameters
            updatePS.clearParameters();

            rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
            continue;
          } else if((prdSerialType == 2) && (SE_ServiceResultsSet.getString("start_serial").length() != prdSerialLength || SE_ServiceResultsSet.getString("end_serial").length() != prdSerialLength)) {
            updatePS.setString(2, IntegrationConstants.INVALID_SERIAL_LENGTH_ERR_CODE.toString());
            updatePS.setString(3, "START_SERIAL and END_SERIAl length should be equal to " + prdSerialLength);
            updatePS.executeUpdate();
            //Clear old parameters
            updatePS.clearParameters();

            rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
            continue;
          } else {

            if (prdSerialType == 0) {
    
              if(!SE_ServiceResultsSet.getString("start_serial").equals(SE_ServiceResultsSet.getString("end_serial"))) {
                updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                updatePS.setString(3, "START_SERIAL and END_SERIAL should be equal for character serialized PRODUCT_ID : " + programId);
                updatePS.executeUpdate();
                //Clear old parameters
                updatePS.clearParameters();

                rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                continue;
              }
            } else if (prdSerialType == 1) {
    
              if(!SE_ServiceResultsSet.getString("start_serial").matches("[0-9]+")) {
                updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "START_SERIAL = " + SE_ServiceResultsSet.getString("start_serial"));
                updatePS.executeUpdate();
                //Clear old parameters
                updatePS.clearParameters();

                rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                continue;
              } else if(!SE_ServiceResultsSet.getString("end_serial").matches("[0-9]+")) {
                updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "END_SERIAL = " + SE_ServiceResultsSet.getString("end_serial"));
                updatePS.executeUpdate();
                //Clear old parameters
                updatePS.clearParameters();

                rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                continue;
              } else {

                startSerial = Long.parseLong(SE_ServiceResultsSet.getString("start_serial"));
                endSerial = Long.parseLong(SE_ServiceResultsSet.getString("end_serial"));
                rangeQty = (endSerial - startSerial) + 1;
                quantity = Long.parseLong(SE_ServiceResultsSet.getString("quantity"));

                if(rangeQty.longValue() != quantity.longValue()) {
                  updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                  updatePS.setString(3, "START_SERIAL-END_SERIAL range and QUANTITY doesn't match");
                  updatePS.executeUpdate();
                  //Clear old parameters
                  updatePS.clearParameters();

                  rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                  continue;
                }

              }
            } else if (prdSerialType == 2) {
    
              if(!SE_ServiceResultsSet.getString("start_serial").matches("[0-9]+")) {
                updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "START_SERIAL = " + SE_ServiceResultsSet.getString("start_serial"));
                updatePS.executeUpdate();
                //Clear old parameters
                updatePS.clearParameters();

                rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                continue;
              } else if(!SE_ServiceResultsSet.getString("end_serial").matches("[0-9]+")) {
                updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "END_SERIAL = " + SE_ServiceResultsSet.getString("end_serial"));
                updatePS.executeUpdate();
                //Clear old parameters
                updatePS.clearParameters();

                rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                continue;
              } else {
                /*
                 * Comparing the part of the serial from the 5th to the 19th character (15 characters)
                 */

                startSerial = Long.parseLong(SE_ServiceResultsSet.getString("start_serial").substring(4, 19));
                endSerial = Long.parseLong(SE_ServiceResultsSet.getString("end_serial").substring(4, 19));
                rangeQty = (endSerial - startSerial) + 1;
                quantity = Long.parseLong(SE_ServiceResultsSet.getString("quantity"));

                if(rangeQty.longValue() != quantity.longValue()) {
                  updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                  updatePS.setString(3, "START_SERIAL-END_SERIAL range and QUANTITY doesn't match");
                  updatePS.executeUpdate();
                  //Clear old parameters
                  updatePS.clearParameters();

                  rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                  continue;
                }

              }
            }

            if(prdObj.get("addnl_sls") != null) {
              addnlSerialList = (BasicDBList) prdObj.get("addnl_sls");
              if(addnlSerialList.size() > 4) {
                updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                updatePS.setString(3, "Invalid Product Definition for the PRODUCT_ID : " + programId);
                updatePS.executeUpdate();
                //Clear old parameters
                updatePS.clearParameters();

                rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                continue;
              } else {

                for(Object addnlSrl: addnlSerialList) {
                  addnlSrlObj = (BasicDBObject)addnlSrl;
                  boolean isMandatory = (addnlSrlObj.getLong("is_mandatory") == 1) ? true: false;
                  addnlSrlLength = (int) addnlSrlObj.getLong("addnl_sl_length");

                  if(addnlSrlObj.getString("description").equalsIgnoreCase("ICCID")) {
                    if(isMandatory && SE_ServiceResultsSet.getString("iccid_adnl_sn_1").trim().isEmpty()) {
                      updatePS.setString(2, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_MSG + "ICCID_ADNL_SN_1");
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    } else if(SE_ServiceResultsSet.getString("iccid_adnl_sn_1").length() > addnlSrlLength && !SE_ServiceResultsSet.getString("iccid_adnl_sn_1").matches("[0-9]+")) {
                      updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "ICCID_ADNL_SN_1 = " + SE_ServiceResultsSet.getString("iccid_adnl_sn_1"));
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    }
                  } else if(addnlSrlObj.getString("description").equalsIgnoreCase("MSISDN")) {
                    if(isMandatory && SE_ServiceResultsSet.getString("msisdn_adnl_sn_2").trim().isEmpty()) {
                      updatePS.setString(2, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_MSG + "MSISDN_ADNL_SN_2");
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    } else if(SE_ServiceResultsSet.getString("msisdn_adnl_sn_2").length() > addnlSrlLength && !SE_ServiceResultsSet.getString("msisdn_adnl_sn_2").matches("[0-9]+")) {
                      updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "msisdn_adnl_sn_2 = " + SE_ServiceResultsSet.getString("msisdn_adnl_sn_2"));
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    }
                  } else if(addnlSrlObj.getString("description").equalsIgnoreCase("IMSI")) {
                    if(isMandatory && SE_ServiceResultsSet.getString("imsi_adnl_sn_3").trim().isEmpty()) {
                      updatePS.setString(2, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_MSG + "IMSI_ADNL_SN_3");
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    } else if(SE_ServiceResultsSet.getString("imsi_adnl_sn_3").length() > addnlSrlLength && !SE_ServiceResultsSet.getString("imsi_adnl_sn_3").matches("[0-9]+")) {
                      updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "imsi_adnl_sn_3 = " + SE_ServiceResultsSet.getString("imsi_adnl_sn_3"));
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    }
                  } else {
                    if(isMandatory && SE_ServiceResultsSet.getString("adnl_sn_4").trim().isEmpty()) {
                      updatePS.setString(2, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.MANDATE_FIELD_MISSING_ERR_MSG + "ADNL_SN_4");
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    } else if(SE_ServiceResultsSet.getString("adnl_sn_4").length() > addnlSrlLength && !SE_ServiceResultsSet.getString("adnl_sn_4").matches("[0-9]+")) {
                      updatePS.setString(2, IntegrationConstants.INVALID_DATA_ERR_CODE.toString());
                      updatePS.setString(3, IntegrationConstants.INVALID_DATA_ERR_MSG + "adnl_sn_4 = " + SE_ServiceResultsSet.getString("adnl_sn_4"));
                      updatePS.executeUpdate();
                      //Clear old parameters
                      updatePS.clearParameters();

                      rejectedBillNoSet.add(SE_ServiceResultsSet.getString("bill_no"));
                      break;
                    }
                  }

                }
              }
            }

          }
        }
      }

      if(updatePS != null) {
        updatePS.close();
      }
      if(SE_ServiceResultsSet != null) {
        SE_ServiceResultsSet.close();
      }

    } catch (SQLException sqle) {
      TLogger.error("SQL Exception in validateOrgNodeProductDataForStockEntryUpload :: "+ sqle);
      sqle.printStackTrace();
      throw sqle;
    } catch (Exception e) {
      TLogger.error("Exception in validateOrgNodeProductDataForStockEntryUpload :: "+ e);
      e.printStackTrace();
      throw e;
    } finally {
      queryPS  = null;
      updatePS = null;
      SE_ServiceResultsSet = null;

      toNode = null;
      fromNode = null;
      programId = null;

      prdObj = null;
      prdSerialLength = null;
      prdSerialType = null;

      sdf = null;
      startSerial = null;
      endSerial = null;
      rangeQty = null;
      quantity = null;

      addnlSerialList = null;
      addnlSrlObj = null;
      addnlSrlLength = null;
      TLogger.debug("Exit validateOrgNodeProductDataForStockEntryUpload...");
    }
  }
}
