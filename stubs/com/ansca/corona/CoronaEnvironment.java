// Stand-in for the Corona engine's CoronaEnvironment; the engine is served by no registry.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

/**
 * The running CoronaActivity, null when there is none, and the runtime listeners that it tells.
 */
public final class CoronaEnvironment
{
	static CoronaActivity activity;
	static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

	private CoronaEnvironment() {}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}
}
