// Stand-in for the Corona engine's CoronaLua helpers; the engine is served by no registry.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public final class CoronaLua
{
	private CoronaLua() {}

	/**
	 * True for a function at index, or a table holding a function under eventName.
	 */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.isFunction(index)) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, eventName);
		boolean result = L.isFunction(-1);
		L.pop(1);
		return result;
	}

	/**
	 * Keeps the value at index in the registry and returns the reference to it.
	 */
	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	/**
	 * Releases a reference from newRef; -1 is no reference.
	 */
	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}
}
