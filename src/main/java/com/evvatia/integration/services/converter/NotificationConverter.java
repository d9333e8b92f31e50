/*
 * Turns a JSON batch of notification requests into a JSON list of rendered messages.
 * processRequest reads the "notifications" array, builds a .tm template file name for each entry,
 * checks with isInsideTemplateFolder that the file resolves inside the template directory, reads
 * it, and has updateText fill <<key>> placeholders from the entry's "data" map. Entries whose
 * media is "email" or "sms" (case ignored) become ordered maps in the result; other media are
 * rendered but not returned. Any exception is logged and rethrown unchanged.
 */
package com.evvatia.integration.services.converter;

import com.evvatia.integration.services.interfaces.IntegrationConstants;
import com.evvatia.integration.services.interfaces.converter.DataConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.treetechnologies.common.logger.TLogger;

import org.codehaus.jackson.map.ObjectMapper;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@TransactionManagement(TransactionManagementType.CONTAINER)
@Local(DataConverter.class)
public class NotificationConverter implements DataConverter {

	@SuppressWarnings({ "unchecked"})
	@PersistenceContext(unitName = "com.evvatia.dev")
	EntityManager entityManager;
	
	public String processRequest(Long interfaceId, String requestData, @SuppressWarnings("unchecked") String templateName) throws Exception {
		
		Map<String, Object> inputListMap = null;
		List<Map<String, Object>> inputList = null;
		List<Map<String, Object>> messageList = null;
		Map<String, Object> messageMap = null;
		ObjectMapper objMapper = null;
		StringBuilder stringBuilder = null;
		Map<String, Object> mapData = null;
		String line = null;
		String separator = null;
		BufferedReader reader = null;
		String message = null;
		File file = null;
		try {
			objMapper = new ObjectMapper();
			// The request must be a JSON object whose "notifications" value is an array of
			// objects, or the casts and loop below fail.
			inputListMap = (Map<String, Object>) objMapper.readValue(requestData, Map.class);
			inputList = (List<Map<String, Object>>) inputListMap.get("notifications");
			messageList = new ArrayList<Map<String, Object>>();
			for(Map<String, Object> inputMap : inputList){
				// Null or empty entries are skipped and add nothing to the result.
				if(inputMap != null && !inputMap.isEmpty()){
					try {
						// With a language, media "email", templateName "welcome" and language "en"
						// give "email_welcome_en.tm" after the template path; without one, only
						// "welcome.tm" is appended.
						if(inputMap.get("language") != null){
							file = new File(IntegrationConstants.NOTIFICATION_TEMPLATE_PATH+inputMap.get("media")
									+"_"+inputMap.get("templateName")+"_"+inputMap.get("language")+".tm");
						}else{
							file = new File(IntegrationConstants.NOTIFICATION_TEMPLATE_PATH+inputMap.get("templateName")+".tm");	
						}
					} catch (Exception e) {
						e.printStackTrace();
						TLogger.debug("Template is not configured for "+inputMap.get("media"));
					}
			         // Blocks template names that escape the template directory, such as a
			         // templateName of "../x", by throwing before any file is opened.
			         if (file != null && !isInsideTemplateFolder(file)) {
			        	 throw new IOException("Template is not configured for "+inputMap.get("media"));
			         }
			         stringBuilder = new StringBuilder();
			         mapData = (Map<String, Object>) inputMap.get("data");
			         reader = new BufferedReader(new FileReader(file));
			         // Each line is rejoined with the platform separator, so the template text
			         // always ends with one trailing separator.
			         separator = System.getProperty("line.separator");
			         try {
				         while((line = reader.readLine()) != null) {
					         stringBuilder.append(line);
					         stringBuilder.append(separator);
				         }
			         } finally {
				         reader.close();
			         }
			         message = updateText(stringBuilder.toString(), mapData);
			         // The email map carries the rendered text under both "data" and "message";
			         // the sms map below has only "message".
			         if("email".equalsIgnoreCase(inputMap.get("media").toString())){
			        	 messageMap = new LinkedHashMap<String, Object>();
			        	 messageMap.put("data", message);
			        	 messageMap.put("to", inputMap.get("to"));
			        	 messageMap.put("cc", inputMap.get("cc"));
			        	 messageMap.put("bcc", inputMap.get("bcc"));
			        	 messageMap.put("subject", inputMap.get("subject"));
			        	 messageMap.put("message", message);
			        	 messageMap.put("media", inputMap.get("media"));
			        	 messageMap.put("language", inputMap.get("language"));
		        		 messageList.add(messageMap);
			         }
			         if("sms".equalsIgnoreCase(inputMap.get("media").toString())){
			        	 messageMap = new LinkedHashMap<String, Object>();
			        	 messageMap.put("to", inputMap.get("to"));
			        	 messageMap.put("subject", inputMap.get("subject"));
			        	 messageMap.put("message", message);
			        	 messageMap.put("media", inputMap.get("media"));
			        	 messageMap.put("language", inputMap.get("language"));
		        		 messageList.add(messageMap);
			         }
				}
			}
			// Result order follows the input order of the email and sms entries.
			return objMapper.writeValueAsString(messageList);	
		} catch (Exception e) {
			TLogger.error("Unhandled Exception "+e.getMessage(), e);
			throw e;
		} finally {
			file = null;
			inputListMap = null;
			inputList = null;
			messageList = null;
			stringBuilder = null;
			mapData = null;
			line = null;
			separator = null;
			reader = null;
			message = null;
			objMapper = null;
			messageMap = null;
			if (TLogger.debugIsEnabled())
				TLogger.debug("Exit processRequest..");
		}
	}

	/**
	 * Works out the template base directory. An empty path means the current directory; a path
	 * ending in a separator is the directory itself; any other path is taken as a file-name
	 * prefix, so "/opt/tpl/notif_" gives "/opt/tpl".
	 */
	private static boolean isInsideTemplateFolder(File file) throws IOException {
		String basePath = String.valueOf(IntegrationConstants.NOTIFICATION_TEMPLATE_PATH);
		File baseDir;
		if (basePath.isEmpty()) {
			baseDir = new File(".");
		} else if (basePath.endsWith("/") || basePath.endsWith(File.separator)) {
			baseDir = new File(basePath);
		} else {
			baseDir = new File(basePath).getAbsoluteFile().getParentFile();
		}
		// Canonical paths resolve "." and ".." segments, so "/opt/tpl/../etc/a.tm" no longer
		// starts with the base.
		String base = baseDir.getCanonicalPath();
		// The trailing separator stops "/opt/tpl" from matching a sibling such as
		// "/opt/tplx/a.tm".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Replaces every <<key>> in the text with that key's value: null removes the placeholder, a
	 * collection becomes a newline followed by each element on its own line ([a, b] gives
	 * "\na\nb\n"), and anything else uses toString(). Placeholders with no matching key stay as
	 * they are, and null text returns "".
	 */
	@SuppressWarnings("unchecked")
	private static String updateText(String text, Map<String, Object> mapdata)
			throws Exception {
		Object value = null;
		AbstractCollection<Object> collectionData = null;
		StringBuilder builder = null;
		try {
			if (text != null) {
				if (mapdata != null && !mapdata.isEmpty()) {
					// Keys are applied in map order, so a value that contains another key's
					// placeholder is also replaced if that key comes later.
					for (String key : mapdata.keySet()) {
						value = mapdata.get(key);
						if (value == null) {
							text = text.replace("<<" + key + ">>", "");
						} else {
							if (value instanceof AbstractCollection) {
								collectionData = (AbstractCollection<Object>) value;
								builder = new StringBuilder();
								builder.append("\n");
								for (Object object : collectionData) {
									builder.append(object);
									builder.append("\n");
								}
								text = text.replace("<<" + key + ">>",
										builder.toString());
							} else {
								text = text.replace("<<" + key + ">>",
										value.toString());
							}
						}
					}
				}
			} else {
				text = "";
			}
			return text;
		} catch (Exception e) {
			throw e;
		} finally {
			value = null;
			collectionData = null;
			builder = null;
		}
	}
}
