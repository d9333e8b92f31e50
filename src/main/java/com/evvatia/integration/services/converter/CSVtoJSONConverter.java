/*
 * Turns a delimited text payload into a JSON string by filling in a JSON template taken from
 * TemplateLoader.templateMap. processRequest picks the template name, either from the argument or
 * from the interface's ms_interface_attr row, and hands the template to createJson. createJson
 * walks the template recursively: nested objects recurse, arrays repeat their element templates
 * over split pieces of the data, and string values are parsed as field rules by extractAsString,
 * which may call getMapping to translate a value through chained Mongo queries or lookup entities.
 * Each level reports through a "STATUS" key, and a non-SUCCESS result is passed upward unchanged.
 * Errors become FAIL objects with ErrorCode and ErrorMessage rather than thrown exceptions.
 */
package com.evvatia.integration.services.converter;

import com.evvatia.common.configuration.PropertiesLoader;
import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.converter.DataConverter;
import com.evvatia.integration.services.interfaces.converter.LookupMappingLocal;
import com.evvatia.integration.services.util.TemplateLoader;

import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import net.treetechnologies.common.exception.ApplicationException;
import net.treetechnologies.common.logger.TLogger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(DataConverter.class)
public class CSVtoJSONConverter implements DataConverter{

	
    /**
     * Used only by processRequest, to read the template name when none is passed in.
     */
    @PersistenceContext(unitName = "com.evvatia.dev") 
    EntityManager entityManager;
    @EJB
    LookupMappingLocal lookupMapping;
    /**
     * These names are compared with getClass().getName() of each template value in createJson, so
     * only these exact classes pick a branch; any other value type is copied into the output as
     * is.
     */
    String jsonObjectClsName = "org.json.simple.JSONObject";
    String jsonArrayClsName = "org.json.simple.JSONArray";
    String stringClsName = "java.lang.String";
    
   
	/**
	 * The result is a JSON string without a STATUS key on success, or a FAIL object on any error.
	 * interfaceId is required even when templateName is given, because the null check runs first.
	 */
	public String processRequest(Long interfaceId, String csvData, String templateName ) throws ApplicationException {

		JSONObject jsonObject = null;
		List<String> resultValues = null;
		Query query = null;
		String templateFileName = null;
		Integer counter = 0;
		FileReader reader = null;
		Long startTime = null;
		String originalCSVData = null; 
		try{
			if(interfaceId == null || csvData == null){
				TLogger.error("InterfaceId or OrderXML should not be null");
				throw new Exception("InterfaceId or OrderXML should not be null");
			}
			if(templateName != null){
				templateFileName = templateName;
			}else{
				// If several rows match, only the first value_v is used; no rows ends in a FAIL
				// result.
				query = entityManager.createNativeQuery("select value_v from "+IntegrationConstants.INTERFACE_SCHEMA_NAME+".ms_interface_attr where interface_id_n = :interfaceId and name_v = :parameter");
				query.setParameter("interfaceId", interfaceId);
				query.setParameter("parameter", IntegrationConstants.TEMPLATE_NAME_ATTR);
				resultValues = query.getResultList();
				if(resultValues.size() == 0){
					TLogger.error("Template file does not configure");
					throw new Exception("Template file does not configure");
				}
				templateFileName = resultValues.get(0);
			}
			startTime = System.currentTimeMillis();
			// Kept apart from csvData and passed down through every recursion level, so field
			// rules marked rootData can read the whole input even while an array element works on
			// one split piece.
			originalCSVData = new String(csvData);			
			// An unknown template name makes the map lookup return null; createJson then fails
			// inside its own try and returns a FAIL object, which is returned here as is.
			jsonObject = createJson((JSONObject)TemplateLoader.templateMap.get(templateFileName), csvData, counter , originalCSVData );
			if(!"SUCCESS".equalsIgnoreCase((String)jsonObject.get("STATUS"))){
				return jsonObject.toJSONString();
			}
			jsonObject.remove("STATUS");
			return jsonObject.toJSONString();
		}catch(NullPointerException nullPointerException){
			TLogger.error("NullPointer Exception "+nullPointerException.getMessage(), nullPointerException);
			jsonObject = new JSONObject();
			jsonObject.put("STATUS", "FAIL");
			jsonObject.put("ErrorCode", IntegrationConstants.INTERNAL_SERVER_ERROR);
			jsonObject.put("ErrorMessage", nullPointerException.getMessage());
			return jsonObject.toJSONString();
		}catch(ApplicationException applicationException){
			TLogger.error(applicationException.getMessage(), applicationException);
			jsonObject = new JSONObject();
			jsonObject.put("STATUS", "FAIL");
			jsonObject.put("ErrorCode", IntegrationConstants.INTERNAL_SERVER_ERROR);
			jsonObject.put("ErrorMessage", applicationException.getMessage());
			return jsonObject.toJSONString();
		}catch(Exception e){
			TLogger.error("Unhandled Exception :: "+e.getMessage(), e);
			jsonObject = new JSONObject();
			jsonObject.put("STATUS", "FAIL");
			jsonObject.put("ErrorCode", IntegrationConstants.INTERNAL_SERVER_ERROR);
			jsonObject.put("ErrorMessage", e.getMessage());
			return jsonObject.toJSONString();
		}finally{
			try {
				if ( reader != null ){
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Timing is logged only after a template name was resolved, since startTime is set
			// only at that point.
			if(TLogger.debugIsEnabled() && startTime != null){
			    TLogger.debug("Total time per request : "+(System.currentTimeMillis()-startTime));
			}
			jsonObject = null;
			resultValues = null;
			query =null;
			templateFileName =null;
			counter = 0;
			reader = null;
			startTime = null;
			originalCSVData =null;
			
		}
	}
	
	/**
	 * counter is a boxed Integer, so increments made in a nested call are not seen by the caller;
	 * each nested object gets the caller's value plus one. Keys come from the template's HashMap
	 * order, so the numbers handed out follow that order, not the template's text order.
	 */
	public JSONObject createJson(JSONObject jsonTemplate, String data, Integer counter , String originalData){
		JSONObject jsonObject =null;
		JSONObject json = null;
		JSONObject destJsonObject = null;
		JSONArray jsonArray = null;
		JSONArray templateJsonArray = null;
		Iterator<JSONObject> itr = null;
		JSONObject jsonMapObject = null;
		int rep = 0;
		String repeat = null;
		String[] pos = null;
		String[] pos1 = null;
		String data1 = null;
		String[] dat = null;
		JSONObject finalJson = null;
		try{
			Set<String> keys = jsonTemplate.keySet();
			jsonObject = new JSONObject();
			for(String key: keys) {
				 if(jsonObjectClsName.equals(jsonTemplate.get(key).getClass().getName())){
					json = createJson((JSONObject)jsonTemplate.get(key),data , ++counter , originalData);
					if(!"SUCCESS".equalsIgnoreCase((String)json.get("STATUS"))){
						return json;
					}
					json.remove("STATUS");
					jsonObject.put(key, json);
				}else{
					if(jsonArrayClsName.equals(jsonTemplate.get(key).getClass().getName())){
						jsonArray = new JSONArray();
						templateJsonArray = (JSONArray)jsonTemplate.get(key);
						// Element 0 of a template array is a descriptor holding "repeat"; the
						// templates for the output elements start at index 1 (see listIterator(1)
						// below).
						jsonMapObject = (JSONObject)templateJsonArray.get(0);
						rep = 1;
						// "none" hands the whole data to each element template once. Otherwise
						// repeat is a comma-separated list of "splitterId;index" steps, each
						// splitting the current text with the regex in property
						// CSV_SPLITTER_<splitterId>. If that property is ",", data "a,b,c" with
						// "1;*" gives rep 3, with pieces a, b and c; "1;1" narrows to "b" and
						// gives rep 1.
						if("none".equalsIgnoreCase((String)jsonMapObject.get("repeat"))){
							rep = 1;
							dat = new String[]{data};
						}else{
							repeat = (String) jsonMapObject.get("repeat");
							pos = repeat.split(",");
							data1 = data;
							for(int pos_t=0;pos_t<pos.length;pos_t++){
								pos1 = pos[pos_t].split(";");
								dat = data1.split(PropertiesLoader.getValueFor("CSV_SPLITTER_"+pos1[0]));
								if("*".equals(pos1[1])){
									rep =dat.length;
								}else{
									// An index past the last piece ends the steps, puts an empty
									// array under the key and leaves rep at 0, so no elements are
									// built.
									if(Integer.parseInt(pos1[1]) >= dat.length){
										rep = 0;
										jsonObject.put(key, new JSONArray());
										break;
									}else{
										data1 = dat[Integer.parseInt(pos1[1])];
										if(pos_t == pos.length-1){
											dat = new String[]{data1};
											rep = 1;
										}
									}
								}
							}
						}
						// Every element template (index 1 onward) is applied to the same piece
						// before moving on, so 2 element templates and rep 3 yield 6 entries,
						// grouped by piece.
						for(int pos_t1=0;pos_t1<rep;pos_t1++){
							itr = templateJsonArray.listIterator(1);
							while (itr.hasNext()){
								counter++;
								destJsonObject = itr.next();
								json = createJson(destJsonObject, dat[pos_t1], counter , originalData);
								if(!"SUCCESS".equalsIgnoreCase((String)json.get("STATUS"))){
									return json;
								}
								json.remove("STATUS");
								jsonArray.add(json);
							}
							jsonObject.put(key, jsonArray);
						}
					}else {
						// extractAsString writes the field straight into jsonObject and returns
						// only a status object.
						if(stringClsName.equals(jsonTemplate.get(key).getClass().getName())){
							json = extractAsString(jsonTemplate, data, key, counter , originalData, jsonObject);
							if(!"SUCCESS".equalsIgnoreCase((String)json.get("STATUS"))){
								return json;
							}
						}else{
							jsonObject.put(key, jsonTemplate.get(key));
						}
					}
				}
			}
			// STATUS is added only after every key succeeded; callers strip it before nesting the
			// result.
			jsonObject.put("STATUS", "SUCCESS");
			finalJson = jsonObject;
		}catch(Exception e){
			 TLogger.error("Error occured in createJson", e);
			 finalJson = new JSONObject();
			 finalJson.put("STATUS", "FAIL");
			 finalJson.put("ErrorCode", IntegrationConstants.INTERNAL_SERVER_ERROR);
			 finalJson.put("ErrorMessage", e.getMessage());
		}finally{
			jsonObject =null;
			json = null;
			destJsonObject = null;
			jsonArray = null;
			templateJsonArray = null;
			itr = null;
			jsonMapObject = null;
			rep = 0;
			repeat = null;
			pos = null;
			pos1 = null;
			data1 = null;
			dat = null;
		}
		return finalJson;
	}

    /**
     * The template's string value is itself a JSON rule. The first key found among default,
     * counter and Source decides the output; a rule with none of them writes nothing and still
     * reports SUCCESS.
     */
    public JSONObject extractAsString(JSONObject map,String data , String key , Integer counter , String originalData, JSONObject destJsonObject){
    	String[] pos = null;
		String[] pos1 = null;
		String data1 = null;
		String[] dat = null;
		JSONParser jsonParser = null;
		JSONObject jsonObject = null;
		String subString = null;
		String[] subString1 = null;
		String conf = null;
		Map<String, Object> resultMap = null;
		try{
			jsonParser = new JSONParser();
			conf = (String)map.get(key);
			jsonObject =(JSONObject)jsonParser.parse(conf);
			if(jsonObject.containsKey("default")){
				destJsonObject.put(key, jsonObject.get("default"));
			}else if(jsonObject.containsKey("counter")){
				destJsonObject.put(key, String.valueOf(counter));
			}else if(jsonObject.containsKey("Source")){
				// rootData makes the Source path start from the whole original input instead of
				// the piece given to this element.
				if(jsonObject.containsKey("rootData")){
					data = originalData;
				}
				// Each "splitterId;index" step splits the result of the step before. With
				// CSV_SPLITTER_1 "," and CSV_SPLITTER_2 ":", Source "1;2,2;0" on "a,b,c:d" gives
				// "c:d" and then "c". An index past the end yields "", and later steps then split
				// "".
				pos = ((String)jsonObject.get("Source")).split(",");
				data1 = data;
				for(int pos_t=0;pos_t<pos.length;pos_t++){
					pos1 = pos[pos_t].split(";");
					dat = data1.split(PropertiesLoader.getValueFor("CSV_SPLITTER_"+pos1[0]));
					// The "!" form reads a range such as "(0-2)" from the third part and joins the
					// non-empty pieces in that range with commas: pieces a, "", c give "a,c". If
					// the upper bound is past the last piece, or every piece is empty, the result
					// is "".
					if("!".equals(pos1[1])){
						subString = pos1[2].substring(pos1[2].indexOf("(")+1, pos1[2].indexOf(")"));
						subString1 = subString.split("-");
						if(Integer.parseInt(subString1[1]) <= dat.length-1){
							data1 = null;
							for(int pos_t2=Integer.parseInt(subString1[0]);pos_t2<Integer.parseInt(subString1[1])+1;pos_t2++){
								if(null == data1 && !dat[pos_t2].matches("")){
									data1 = dat[pos_t2];
								}else{
									if(!dat[pos_t2].matches("") && null != dat[pos_t2] && !dat[pos_t2].matches(" ")){
										data1 = data1+ ","+dat[pos_t2];
									}
								}
							}
							if(null == data1){
								data1="";
							}
						}else{
							data1 = "";
						}
					}else{
						if(Integer.parseInt(pos1[1]) < dat.length){
							data1 = dat[Integer.parseInt(pos1[1])];
						}else{
							data1 = "";
						}
					}
				}
				// A failed mapping is returned as this field's status, which makes createJson stop
				// and pass the FAIL upward.
				if(jsonObject.containsKey("MappingType")){
					resultMap = getMapping(data1, jsonObject);
					if(! "SUCCESS".equalsIgnoreCase((String)resultMap.get("STATUS"))){
						JSONObject jsonObjectTemp = new JSONObject();
						jsonObjectTemp.putAll(resultMap);
						return jsonObjectTemp;
					}
					// A null mapped value becomes the text "null" here.
					data1 = String.valueOf(resultMap.get("value"));
				}
				// Attach is appended after any mapping, so the suffix is never looked up.
				if(jsonObject.containsKey("Attach")){
					data1 = data1+(String)jsonObject.get("Attach");
				}
				// Number output uses Long.valueOf, so an empty or non-numeric value throws and is
				// turned into a FAIL result.
				if(jsonObject.containsKey("DataType") && "Number".equalsIgnoreCase((String)jsonObject.get("DataType"))){
					destJsonObject.put(key, Long.valueOf(data1));
				}else{
					destJsonObject.put(key, data1);
				}
				
			}
			
			jsonObject  = new JSONObject();
			jsonObject.put("STATUS", "SUCCESS");
			return jsonObject;
		}catch(NullPointerException nullPointerException){
			nullPointerException.printStackTrace();
			TLogger.error("NullPointer Exception "+nullPointerException.getMessage(), nullPointerException);
			jsonObject = new JSONObject();
			jsonObject.put("STATUS", "FAIL");
			jsonObject.put("ErrorCode", IntegrationConstants.INTERNAL_SERVER_ERROR);
			jsonObject.put("ErrorMessage", nullPointerException.getMessage());
			return jsonObject;
		}catch(ApplicationException applicationException){
			applicationException.printStackTrace();
			TLogger.error(applicationException.getMessage(), applicationException);
			jsonObject = new JSONObject();
			jsonObject.put("STATUS", "FAIL");
			jsonObject.put("ErrorCode", IntegrationConstants.INTERNAL_SERVER_ERROR);
			jsonObject.put("ErrorMessage", applicationException.getMessage());
			return jsonObject;
		}catch(Exception e){
			e.printStackTrace();
			TLogger.error("Unhandled Exception :: "+e.getMessage(), e);
			jsonObject = new JSONObject();
			jsonObject.put("STATUS", "FAIL");
			jsonObject.put("ErrorCode", IntegrationConstants.INTERNAL_SERVER_ERROR);
			jsonObject.put("ErrorMessage", e.getMessage());
			return jsonObject;
		}finally{
			pos  = null;
			pos1  = null;
			data1  = null;
			dat  = null;
			jsonParser  = null;
			jsonObject  = null;
			subString  = null;
			subString1  = null;
			conf  = null;
			resultMap  = null;
		}
    }
    
    
    
    /**
     * Translates one extracted value according to the rule's MappingType and returns a map with
     * STATUS plus either value or ErrorCode and ErrorMessage. A MappingType it does not recognise
     * returns the value unchanged.
     */
    private Map<String, Object> getMapping(String data1, JSONObject jsonObject) throws ApplicationException{
    	
    	Map<String, Object> resultMap = null;
    	String input = null;
    	List<String> inputList = null;
    	Object outputData = null;
    	Long data = null;
    	String dataa = null;
    	
    	try{
    		if("query".equalsIgnoreCase(String.valueOf(jsonObject.get("MappingType")))){
    			input = String.valueOf(jsonObject.get("input"));
    			// The input holds one or more queries separated by "#". The first takes the
    			// JSON-escaped source value in place of INPUT_FROM_SOURCE, and each later query
    			// takes the previous query's value in place of INPUT_FROM_QUERY. The chain stops
    			// at the first non-SUCCESS result.
    			input = input.replace("INPUT_FROM_SOURCE", JSONObject.escape(data1));
    			String[] inputQuerys = input.split("#");
				for (String inputData : inputQuerys) {
					if(null != outputData){
						inputData = inputData.replace("INPUT_FROM_QUERY", outputData.toString());
					}
					resultMap = QueryRefDataFromMongo.getRefDataFromMongo(inputData);
					if(! "SUCCESS".equalsIgnoreCase((String)resultMap.get("STATUS"))){
						return resultMap;
					}else{
						outputData = resultMap.get("value");
					}
				}
				resultMap = new HashMap<>();
				resultMap.put("STATUS", "SUCCESS");
				resultMap.put("value", outputData);
			
    		}else if("entity".equalsIgnoreCase(String.valueOf(jsonObject.get("MappingType")))){
    			// input must be two comma-separated numbers that are passed around the source
    			// value to getLookupEntityId; a null result becomes MAPPING_DATA_NOT_FOUND_ERROR.
    			inputList = Arrays.asList(String.valueOf(jsonObject.get("input")).split(","));
    			data = lookupMapping.getLookupEntityId(Long.valueOf(inputList.get(0)),data1,Long.valueOf(inputList.get(1)));
    			resultMap = new HashMap<String,Object>();
    			if(null == data || "".equals(data)){
    				resultMap.put("STATUS", "FAIL");
    				resultMap.put("ErrorCode", IntegrationConstants.MAPPING_DATA_NOT_FOUND_ERROR);
    				resultMap.put("ErrorMessage", "STS data is not available for given value::"+data1);
    			}else{
    				resultMap.put("STATUS", "SUCCESS");
    				resultMap.put("value", String.valueOf(data));
    			}
    		}else if("entityId1".equalsIgnoreCase(String.valueOf(jsonObject.get("MappingType"))) && (null != data1 && !"".equals(data1.trim()))){
    			inputList = Arrays.asList(String.valueOf(jsonObject.get("input")).split(","));
    			dataa = (lookupMapping.getLookupEntity(Long.valueOf(inputList.get(0)),Long.valueOf(data1),Long.valueOf(inputList.get(1))));
    			resultMap = new HashMap<String,Object>();
    			if(null == dataa || "".equals(dataa)){
    				resultMap.put("STATUS", "FAIL");
    				resultMap.put("ErrorCode", IntegrationConstants.MAPPING_DATA_NOT_FOUND_ERROR);
    				resultMap.put("ErrorMessage", "STS data is not available for given value::"+data1);
    			}else{
    				resultMap.put("STATUS", "SUCCESS");
    				resultMap.put("value", dataa);
    			}
    		}else if("default".equalsIgnoreCase(String.valueOf(jsonObject.get("MappingType")))){
    			if(null != data1 && !"".equals(data1.trim())){
    				dataa = data1;
    			}else{
    				dataa = String.valueOf(jsonObject.get("input"));
    			}
				resultMap = new HashMap<String,Object>();
    			resultMap.put("STATUS", "SUCCESS");
    			resultMap.put("value", dataa);
    		}else{
    			resultMap = new HashMap<String,Object>();
    			resultMap.put("STATUS", "SUCCESS");
    			resultMap.put("value", data1);
    		}
    		return resultMap;
    		
    	}catch(NullPointerException nullPointerException){
			TLogger.error("NullPointer Exception "+nullPointerException.getMessage(), nullPointerException);
			resultMap = new HashMap<String,Object>();
			resultMap.put("STATUS", "FAIL");
			resultMap.put("ErrorCode", IntegrationConstants.INTERNAL_SERVER_ERROR);
			resultMap.put("ErrorMessage", nullPointerException.getMessage());
			return resultMap;
		}catch(ApplicationException applicationException){
			TLogger.error(applicationException.getMessage(), applicationException);
			resultMap = new HashMap<String,Object>();
			resultMap.put("STATUS", "FAIL");
			resultMap.put("ErrorCode", IntegrationConstants.INTERNAL_SERVER_ERROR);
			resultMap.put("ErrorMessage", applicationException.getMessage());
			return resultMap;
		}catch(Exception e){
			TLogger.error("Unhandled Exception :: "+e.getMessage(), e);
			resultMap = new HashMap<String,Object>();
			resultMap.put("STATUS", "FAIL");
			resultMap.put("ErrorCode", IntegrationConstants.INTERNAL_SERVER_ERROR);
			resultMap.put("ErrorMessage", e.getMessage());
			return resultMap;
		}finally{
			// Clearing resultMap here does not change what is returned, because the return value
			// was already taken before finally ran.
			resultMap = null;
	    	input = null;
	    	inputList = null;
	    	outputData = null;
	    	data = null;
	    	dataa = null;
		}
    }
}
