/*
 * Hands the module's startup to native code when the Kroll runtime bootstraps it.
 */
package com.quanetia.quiztrainer.module;

import org.appcelerator.kroll.KrollExternalModule;

public class QuiznativeBootstrap implements KrollExternalModule
{
	
	@Override
	public void bootstrap()
	{
		nativeBootstrap();
	}
	
	private native void nativeBootstrap();
}
