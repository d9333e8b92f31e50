/*
 * At container startup, parses every regular ".json" file in the configured template folder into a
 * static map keyed by file name, which any code can read. Shutdown clears the map only when debug
 * logging is on. A separate helper parses comma-separated longs.
 */
package com.evvatia.integration.services.util;

import com.evvatia.integration.services.interfaces.IntegrationConstants;

import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import net.treetechnologies.common.logger.TLogger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@Singleton @Startup @LocalBean
public class TemplateLoader implements Serializable {
	public static Map<String, JSONObject> templateMap = null;

	
    @PostConstruct
    public void initialize() throws Exception{
    	File folder=null;
    	File[] listOfFiles = null;
    	FileReader reader = null;
    	JSONParser jsonParser = null;
    	
    	try {
    		// The map is replaced before scanning, so after a failure it holds only the templates
    		// parsed before the error.
    		templateMap = new HashMap<String, JSONObject>();
    		folder= new File(IntegrationConstants.INTEGRATION_CSV_TO_JSON_TEMPLATE_PATH);
        	// listFiles returns null when the path is missing or not a directory, and the loop
        	// then throws, which the catch below only logs.
        	listOfFiles = folder.listFiles();
        	
        	for(int i=0;i<listOfFiles.length;i++){
        		if(listOfFiles[i].isFile() && listOfFiles[i].getName().endsWith(".json")){
        			TLogger.debug("File "+listOfFiles[i]+" is loading to template loader");
        			reader = new FileReader(listOfFiles[i].getAbsolutePath());
        			jsonParser = new JSONParser();
        			// Keys keep the extension, so a file orders.json is stored under
        			// "orders.json".
        			templateMap.put(listOfFiles[i].getName(), (JSONObject) jsonParser.parse(reader));
        		}
        	}
        	
    	} catch (Exception exception) {
    		TLogger.error("Exception while loading templates-->",exception);
		}finally{
			folder=null;listOfFiles=null;reader=null;jsonParser=null;
		}
    	
    }

    @PreDestroy
    public void terminate() {
    	if( TLogger.debugIsEnabled() ) {
    		TLogger.debug( "Shutting down TemplateLoader" );
    		templateMap=null;
    	}
    }
    
	public static List<Long> getLongLists(String key) {
		List<Long> returnList = new ArrayList<Long>();

		// Null or blank input gives an empty list; values are not trimmed, so "1,2" yields [1, 2]
		// while "1, 2" throws NumberFormatException.
		if (key == null || "".equals(key.trim())) {
			return returnList;
		}
		String[] valArr = key.split(",");
		for (String val : valArr)
			returnList.add(Long.valueOf(val));

		return returnList;
	}
}
