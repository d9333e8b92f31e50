/*
 * Checks that the container, on startup, loads every .json file in the folder named by the
 * INTEGRATION_CSV_TO_JSON_TEMPLATE_PATH property into TemplateLoader.templateMap, keyed by file
 * name.
 */
package com.evvatia.integration.services.util;

import static org.junit.Assert.assertEquals;

import com.evvatia.integration.services.ContainerTestBase;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class TemplateLoaderTest extends ContainerTestBase {

	@BeforeClass
	public static void startContainer() throws Exception {
		File folder = Files.createTempDirectory("templates").toFile();
		try (FileWriter writer = new FileWriter(new File(folder, "ACTIVATION_FEED.json"))) {
			writer.write("{\"msisdn\":\"#1#\",\"header\":{\"src_system\":\"DWH\"}}");
		}
		// A non-JSON file sits beside the template so that the size of 1 proves it is skipped.
		new File(folder, "notes.txt").createNewFile();
		// The property must be set before the container starts, since loading happens at startup;
		// this method then starts the base container itself.
		System.setProperty("INTEGRATION_CSV_TO_JSON_TEMPLATE_PATH", folder.getAbsolutePath());
		ContainerTestBase.startContainer();
	}

	@Test
	public void loadsTheJsonTemplatesOfTheFolderAtStartup() {
		assertEquals(1, TemplateLoader.templateMap.size());
		assertEquals("#1#", TemplateLoader.templateMap.get("ACTIVATION_FEED.json").get("msisdn"));
	}
}
