package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

/**
 * Runs Lua in a CoronaActivity's runtime as the example does, with both plug-ins required and the
 * data of each event that Runtime gets kept in the Lua list events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LuaAppTest
{
	protected ActivityController<CoronaActivity> controller;
	protected CoronaActivity activity;
	protected LuaState L;

	@Before
	public void startApp() {
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		activity = controller.get();
		L = activity.getRuntime().getLuaState();
		lua("events = {}\n"
				+ "local function record(event) table.insert(events, event.data) end\n"
				+ "Runtime:addEventListener('bongoplayer_event', record)\n"
				+ "Runtime:addEventListener('livestreamer_event', record)\n"
				+ "bongoplayer = require 'plugin.bongoplayer'\n"
				+ "livestreamer = require 'plugin.livestreamer'");
	}

	@After
	public void endApp() {
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	protected void lua(String chunk) {
		L.load(chunk, "=test");
		L.call(0, 0);
	}

	protected String eval(String expression) {
		L.load("return " + expression, "=test");
		L.call(0, 1);
		String result = L.toString(-1);
		L.pop(1);
		return result;
	}

	protected String events() {
		return eval("table.concat(events, ',')");
	}

	/** The sorted names in a library table. */
	protected String names(String library) {
		return eval("(function() local names = {} for name in pairs(" + library + ") do table.insert(names, name) end "
				+ "table.sort(names) return table.concat(names, ',') end)()");
	}

	/** Runs the fades and other posted work. */
	protected static void idle() {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	protected ViewGroup overlay() {
		return activity.getOverlayView();
	}

	protected static void touch(View view, int action, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0));
	}

	/** The player has left the overlay, portrait is requested and Lua got these events' data. */
	protected void assertClosed(String events) {
		assertEquals(0, overlay().getChildCount());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(events, events());
	}

	/** A black bar holding the close button and the title. */
	protected static void assertTitleBar(View view, String title) {
		ViewGroup bar = (ViewGroup) view;
		assertEquals(Color.BLACK, ((ColorDrawable) bar.getBackground()).getColor());
		assertTrue(((ViewGroup) bar.getChildAt(0)).getChildAt(0) instanceof ImageButton);
		assertEquals(title, ((TextView) bar.getChildAt(1)).getText().toString());
	}

	protected static ImageButton closeButton(View bar) {
		return (ImageButton) ((ViewGroup) ((ViewGroup) bar).getChildAt(0)).getChildAt(0);
	}
}
