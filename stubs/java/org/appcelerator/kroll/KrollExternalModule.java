/*
 * Stand-in for Titanium's KrollExternalModule: a native module's bootstrap, called by the runtime
 * after it has loaded the module's library.
 */
package org.appcelerator.kroll;

public interface KrollExternalModule {
	void bootstrap();
}
