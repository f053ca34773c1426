// Stand-in for the Corona engine's CoronaRuntime; the engine is served by no registry.
// It does the engine's part that the plug-ins rely on: the Runtime global, require finding
// plugin.<name>.LuaLoader, and timer.performWithDelay for the example.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

public class CoronaRuntime
{
	// Runtime:addEventListener(name, listener) and Runtime:dispatchEvent(event), which calls each
	// listener added for event.name: a function with the event, or a table's method of that name.
	private static final String ENGINE =
			"local searcher, performWithDelay = ...\n"
			+ "table.insert(package.searchers, searcher)\n"
			+ "timer = { performWithDelay = performWithDelay }\n"
			+ "local listeners = {}\n"
			+ "Runtime = {}\n"
			+ "function Runtime:addEventListener(name, listener)\n"
			+ "	listeners[name] = listeners[name] or {}\n"
			+ "	table.insert(listeners[name], listener)\n"
			+ "end\n"
			+ "function Runtime:dispatchEvent(event)\n"
			+ "	for _, listener in ipairs(listeners[event.name] or {}) do\n"
			+ "		if type(listener) == 'table' then listener[event.name](listener, event) else listener(event) end\n"
			+ "	end\n"
			+ "end\n";

	private final LuaState luaState = new LuaState();

	CoronaRuntime() {
		luaState.load(ENGINE, "=engine");
		// require "plugin.<name>" creates plugin.<name>.LuaLoader, which require then invokes with
		// the module name as argument 1.
		luaState.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String name = L.checkString(1) + ".LuaLoader";
				try {
					L.pushJavaFunction((JavaFunction) Class.forName(name).getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					L.pushString("\n\tno class '" + name + "'");
				}
				return 1;
			}
		});
		// timer.performWithDelay(delay, listener) calls listener once, delay ms later, on the main
		// looper.
		luaState.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				int delay = L.checkInteger(1);
				L.pushValue(2);
				final int ref = L.ref(LuaState.REGISTRYINDEX);
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						luaState.rawGet(LuaState.REGISTRYINDEX, ref);
						luaState.unref(LuaState.REGISTRYINDEX, ref);
						luaState.call(0, 0);
					}
				}, delay);
				return 0;
			}
		});
		luaState.call(2, 0);
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
