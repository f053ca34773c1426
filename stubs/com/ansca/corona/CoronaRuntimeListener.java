// Stand-in for the Corona engine's CoronaRuntimeListener; the engine is served by no registry.
package com.ansca.corona;

/**
 * Told by CoronaActivity when the runtime is loaded and started, suspended with the activity's
 * pause, resumed, and exiting with the activity's end.
 */
public interface CoronaRuntimeListener
{
	void onLoaded(CoronaRuntime runtime);
	void onStarted(CoronaRuntime runtime);
	void onSuspended(CoronaRuntime runtime);
	void onResumed(CoronaRuntime runtime);
	void onExiting(CoronaRuntime runtime);
}
