// Stand-in for JNLua's LuaState, the Lua bridge of the Corona engine, which no registry serves.
// It keeps a Lua stack over a LuaJ state, with only the members that the plug-ins and the other
// stand-ins call.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * A Lua state and its stack. Positive indices count from the bottom of the current frame, which
 * is a called Java function's first argument; negative ones from the top. REGISTRYINDEX names the
 * registry, where ref() keeps values for Java.
 */
public class LuaState
{
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final List<LuaValue> stack = new ArrayList<LuaValue>();
	// the stack size below the current Java function's frame
	private int base = 0;

	private LuaValue value(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = index > 0 ? base + index - 1 : stack.size() + index;
		return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	public int getTop() {
		return stack.size() - base;
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			popValue();
		}
	}

	public void pushValue(int index) {
		stack.add(value(index));
	}

	public void pushString(String s) {
		stack.add(LuaValue.valueOf(s));
	}

	public void newTable() {
		stack.add(new LuaTable());
	}

	/**
	 * Pushes a Lua function that calls f with a frame of its own holding the arguments.
	 */
	public void pushJavaFunction(final JavaFunction f) {
		stack.add(new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int outer = base;
				base = stack.size();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						stack.add(args.arg(i));
					}
					int n = f.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
				} finally {
					stack.subList(base, stack.size()).clear();
					base = outer;
				}
			}
		});
	}

	public boolean isFunction(int index) {
		return value(index).isfunction();
	}

	public boolean isTable(int index) {
		return value(index).istable();
	}

	/**
	 * Returns the string or number at index as a string, else null.
	 */
	public String toString(int index) {
		LuaValue v = value(index);
		return v.isstring() ? v.tojstring() : null;
	}

	/**
	 * Returns argument index as a string, and raises a Lua error when it is missing or not a string.
	 */
	public String checkString(int index) {
		LuaValue v = value(index);
		if (!v.isstring()) {
			throw new LuaError("bad argument #" + index + " (string expected, got " + v.typename() + ")");
		}
		return v.tojstring();
	}

	public int checkInteger(int index) {
		LuaValue v = value(index);
		if (!v.isnumber()) {
			throw new LuaError("bad argument #" + index + " (number expected, got " + v.typename() + ")");
		}
		return v.toint();
	}

	public void getGlobal(String name) {
		stack.add(globals.get(name));
	}

	public void getField(int index, String key) {
		stack.add(value(index).get(key));
	}

	/**
	 * Pops the value on top into the table at index under key.
	 */
	public void setField(int index, String key) {
		LuaValue table = value(index);
		table.set(key, popValue());
	}

	public void rawGet(int index, int key) {
		stack.add(value(index).rawget(key));
	}

	/**
	 * Pops the value on top into the table at index under a free integer key, and returns the key;
	 * -1 for nil, which is not stored.
	 */
	public int ref(int index) {
		LuaValue table = value(index);
		LuaValue v = popValue();
		if (v.isnil()) {
			return -1;
		}
		int key = 1;
		while (!table.rawget(key).isnil()) {
			key++;
		}
		table.rawset(key, v);
		return key;
	}

	public void unref(int index, int reference) {
		if (reference > 0) {
			value(index).rawset(reference, LuaValue.NIL);
		}
	}

	/**
	 * Builds the library table of the functions under moduleName in package.loaded, and leaves it
	 * on the stack.
	 */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction f : functions) {
			pushJavaFunction(f);
			module.set(f.getName(), popValue());
		}
		globals.get("package").get("loaded").set(moduleName, module);
		stack.add(module);
	}

	/**
	 * Compiles the chunk and pushes it as a function; raises a Lua error on a syntax error.
	 */
	public void load(String chunk, String chunkName) {
		stack.add(globals.load(chunk, chunkName));
	}

	/**
	 * Calls the function below the nargs arguments on top, popping both, and pushes nresults of its
	 * results. A Lua error in the call is thrown as a LuaError, a RuntimeException.
	 */
	public void call(int nargs, int nresults) {
		LuaValue[] args = stack.subList(stack.size() - nargs, stack.size()).toArray(new LuaValue[nargs]);
		pop(nargs);
		Varargs results = popValue().invoke(args);
		for (int i = 1; i <= nresults; i++) {
			stack.add(results.arg(i));
		}
	}
}
