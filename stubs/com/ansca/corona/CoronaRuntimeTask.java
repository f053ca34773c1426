// Stand-in for the Corona engine's CoronaRuntimeTask; the engine is served by no registry.
package com.ansca.corona;

/**
 * Work that a CoronaRuntimeTaskDispatcher runs on the thread that runs Lua.
 */
public interface CoronaRuntimeTask
{
	void executeUsing(CoronaRuntime runtime);
}
