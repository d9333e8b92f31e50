package com.evvatia.integration.services.camel;

import com.evvatia.integration.services.ContainerTestBase;

import java.util.ArrayList;
import java.util.List;

/** Seeding helper of the Camel/Spring job tests: interface rows and attributes. */
public abstract class CamelTestSupport extends ContainerTestBase {

	/** Replaces interface id (module id, and its file summaries) with a fresh row holding the given attributes. */
	protected static void seedInterface(long id, String[][] attributes) throws Exception {
		// Flattens the pairs into name, value, name, value for the varargs overload; each entry
		// needs at least two elements, and any extra ones are ignored.
		List<String> nameValues = new ArrayList<String>();
		for (String[] attribute : attributes) {
			nameValues.add(attribute[0]);
			nameValues.add(attribute[1]);
		}
		seedInterface(id, id, false, nameValues.toArray(new String[0]));
	}
}
