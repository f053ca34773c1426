// Stand-in for JNLua's NamedJavaFunction, the Lua bridge of the Corona engine, which no registry serves.
package com.naef.jnlua;

/**
 * A Java function with the name under which LuaState.register puts it into a library table.
 */
public interface NamedJavaFunction extends JavaFunction
{
	String getName();
}
