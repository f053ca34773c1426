import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

/**
 * Does the engine's part for a Lua app under Robolectric: creates the CoronaActivity, runs the
 * script (example/main.lua, or the file that -Dscript names) in its runtime, lets the main looper
 * run for 40 s, then pauses and destroys the activity. Not a test: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws Exception {
		String script = System.getProperty("script", "example/main.lua");
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		LuaState L = controller.get().getRuntime().getLuaState();
		L.load(new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8), "=" + script);
		L.call(0, 0);
		ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
		controller.pause().stop().destroy();
	}
}
