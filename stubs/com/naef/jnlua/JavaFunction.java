// Stand-in for JNLua's JavaFunction, the Lua bridge of the Corona engine, which no registry serves.
package com.naef.jnlua;

/**
 * A Java function that Lua can call. It sees its arguments at index 1 and up, and the count it
 * returns are the values on top of the stack that go back to Lua.
 */
public interface JavaFunction
{
	int invoke(LuaState L);
}
