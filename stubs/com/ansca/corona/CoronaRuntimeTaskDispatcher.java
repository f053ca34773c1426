// Stand-in for the Corona engine's CoronaRuntimeTaskDispatcher; the engine is served by no
// registry. Lua runs on the main looper here, so that is where the tasks run.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher
{
	private final LuaState luaState;

	public CoronaRuntimeTaskDispatcher(LuaState luaState) {
		this.luaState = luaState;
	}

	/**
	 * Queues the task behind the work already queued for Lua. It is dropped if the runtime that
	 * owns the Lua state has ended by then.
	 */
	public void send(final CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				if (activity != null && activity.getRuntime().getLuaState() == luaState) {
					task.executeUsing(activity.getRuntime());
				}
			}
		});
	}
}
