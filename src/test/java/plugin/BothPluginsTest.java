/*
 * Checks behaviour the two plug-ins share: how long the listeners given to init stay in the Lua
 * registry across pause and destroy, the two listener forms init accepts, and the rejection of a
 * show call without arguments.
 */
package plugin;

import static org.junit.Assert.assertEquals;

import com.naef.jnlua.LuaState;

import org.junit.Test;

public class BothPluginsTest extends LuaAppTest
{
	/**
	 * Passes the LuaState registry as the chunk's vararg and counts its entries with pairs. The
	 * count comes back as a string because toString converts numbers.
	 */
	private String registrySize() {
		L.load("local n = 0 for _ in pairs(...) do n = n + 1 end return n", "=test");
		L.pushValue(LuaState.REGISTRYINDEX);
		L.call(1, 1);
		String size = L.toString(-1);
		L.pop(1);
		return size;
	}

	@Test
	public void suspendingClosesThePlayersQuietlyAndExitingReleasesTheListeners() {
		lua("bongoplayer.init(function() end)\n"
				+ "livestreamer.init(function() end)\n"
				+ "bongoplayer.show('0_ab', 'My film')\n"
				+ "livestreamer.show('https://stream.example/live/playlist.m3u8')");
		// Two entries are expected, one for each listener kept by init.
		assertEquals("2", registrySize());

		// Pause reaches the plug-ins as onSuspended; both players must leave the overlay without
		// recording any event.
		controller.pause();
		assertEquals(0, overlay().getChildCount());
		assertEquals("", events());

		// Destroy reaches them as onExiting, after which every registry entry must be released.
		controller.stop().destroy();
		assertEquals("0", registrySize());
	}

	@Test
	public void theListenerGivenToInitGetsThePluginsEvents() {
		// One listener is a function and the other is a table with a method named after the event,
		// the two forms CoronaLua.isListener accepts.
		lua("got = {}\n"
				+ "bongoplayer.init(function(event) table.insert(got, event.name) end)\n"
				+ "livestreamer.init({ livestreamer_event = function(self, event) table.insert(got, event.name) end })\n"
				+ "bongoplayer.show('0_ab', 'My film')\n"
				+ "bongoplayer.close()");
		idle();
		lua("livestreamer.show('https://stream.example/live/playlist.m3u8')\n"
				+ "livestreamer.kill()");
		idle();
		assertEquals("bongoplayer_event,livestreamer_event", eval("table.concat(got, ',')"));
	}

	@Test
	public void aMissingArgumentRaisesALuaErrorAndShowsNothing() {
		// tostring receives both of pcall's results but uses only the first, false.
		assertEquals("false", eval("tostring(pcall(bongoplayer.show))"));
		assertEquals("false", eval("tostring(pcall(livestreamer.show))"));
		assertEquals(0, overlay().getChildCount());
	}
}
