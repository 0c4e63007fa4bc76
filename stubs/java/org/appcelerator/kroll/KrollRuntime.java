/*
 * Stand-in for the part of Titanium's Kroll runtime that starts a native module: it loads the
 * module's library, calls its bootstrap, keeps what the native code registers, and creates a
 * module by its id as a script's require() would.
 */
package org.appcelerator.kroll;

import java.util.HashMap;
import java.util.Map;

public class KrollRuntime {
	private static final Map<String, String> modules = new HashMap<String, String>();

	public static void loadExternalModule(String libraryName, String bootstrapClassName) throws Exception {
		System.loadLibrary(libraryName);
		((KrollExternalModule) Class.forName(bootstrapClassName).getDeclaredConstructor().newInstance()).bootstrap();
	}

	/** Called from the module's native bootstrap. */
	public static void registerModule(String moduleId, String className) {
		modules.put(moduleId, className);
	}

	public static KrollModule createModule(String moduleId) throws Exception {
		String className = modules.get(moduleId);
		if (className == null) {
			throw new IllegalStateException("No module registered as " + moduleId);
		}
		return (KrollModule) Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
