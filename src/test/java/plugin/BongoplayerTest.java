/*
 * Drives the bongoplayer library through Lua calls and through simulated page console lines and
 * touches, then checks the overlay's views, the requested orientation and the events list that
 * LuaAppTest fills. The player is the overlay's first child, a WebView whose own first child is
 * the title bar. page() reads the HTML last loaded into that WebView. console() delivers lines the
 * way the page's console.log would. Tests run idle() after an action that fades or posts work,
 * before they assert that the player has closed.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;

public class BongoplayerTest extends LuaAppTest
{
	/**
	 * The cast fails if the overlay's first child is not a WebView, for example when nothing is
	 * showing.
	 */
	private WebView player() {
		return (WebView) overlay().getChildAt(0);
	}

	private String page() {
		return shadowOf(player()).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Passes message as a LOG console line to the WebChromeClient the player installed, which is
	 * how the page reports "doPlay", "doPause" and "playbackComplete".
	 */
	private void console(String message) {
		WebChromeClient page = shadowOf(player()).getWebChromeClient();
		page.onConsoleMessage(new ConsoleMessage(message, "", 0, ConsoleMessage.MessageLevel.LOG));
	}

	/**
	 * Sends a down at y=200, a move halfway and an up at toY, 20 ms apart. For example, toY 280
	 * moves 200, 240, 280, a drag of 80 px down.
	 */
	private void fling(float toY) {
		long t = SystemClock.uptimeMillis();
		player().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		player().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, (200 + toY) / 2, 0));
		player().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void requireReturnsTheLibrary() {
		assertEquals("close,init,show,show_yt", names("bongoplayer"));
	}

	@Test
	public void showPlaysTheKalturaEntryUnderATitleBar() {
		// The [[...]] literal delivers the quote unescaped, and the page is then expected to hold
		// it as \' inside its single-quoted entry_id.
		lua("bongoplayer.show([[0_a'b]], 'My film')");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(page().contains("'entry_id' : '0_a\\'b'"));
		assertTitleBar(player().getChildAt(0), "My film");
	}

	@Test
	public void showYtPlaysTheYouTubeVideo() {
		lua("bongoplayer.show_yt('M7lc1UVf-VE', 'My clip')");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(page().contains("youtube.com/iframe_api"));
		assertTrue(page().contains("videoId: 'M7lc1UVf-VE'"));
		assertTitleBar(player().getChildAt(0), "My clip");
	}

	@Test
	public void theEndOfAYouTubeVideoClosesThePlayer() {
		lua("bongoplayer.show_yt('M7lc1UVf-VE', 'My clip')");
		// The page itself has to log playbackComplete on YouTube's ENDED state; console() then
		// imitates that log.
		assertTrue(page().contains("YT.PlayerState.ENDED) {console.log( \"playbackComplete\" );"));
		console("playbackComplete");
		idle();
		assertClosed("video_stopped");
	}

	@Test
	public void closeFadesThePlayerOutAndTellsLua() {
		// Closing with nothing shown is expected to send no event.
		lua("bongoplayer.close()");
		idle();
		assertEquals("", events());

		lua("bongoplayer.show('0_ab', 'My film')");
		// Saving the stack height lets the check below confirm that closing and the event dispatch
		// leave nothing on the Lua stack.
		int top = L.getTop();
		lua("bongoplayer.close()");
		// The player stays until the looper idles, because removal waits for the fade.
		assertEquals(1, overlay().getChildCount());
		idle();
		assertClosed("video_stopped");
		assertEquals(top, L.getTop());
	}

	@Test
	public void thePageFadesTheBarAndClosesThePlayerAtTheEnd() {
		lua("bongoplayer.show('0_ab', 'My film')");
		View bar = player().getChildAt(0);
		console("doPlay");
		idle();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		console("doPause");
		assertEquals(View.VISIBLE, bar.getVisibility());
		console("playbackComplete");
		idle();
		assertClosed("video_stopped");
	}

	@Test
	public void theCloseButtonAndADownwardFlingClose() {
		lua("bongoplayer.show('0_ab', 'My film')");
		touch(closeButton(player().getChildAt(0)), MotionEvent.ACTION_DOWN, 0);
		touch(closeButton(player().getChildAt(0)), MotionEvent.ACTION_UP, 0);
		idle();
		assertClosed("video_stopped");

		lua("bongoplayer.show('0_ab', 'My film')");
		// An 80 px drag leaves the player open, while the 150 px drag below closes it, so the
		// closing distance lies between the two.
		fling(280);
		idle();
		assertEquals(1, overlay().getChildCount());
		fling(350);
		idle();
		// Events accumulate across the test: the close button and the fling each add one
		// video_stopped.
		assertClosed("video_stopped,video_stopped");
	}

	@Test
	public void aSecondShowWhilePlayingReplacesTheVideo() {
		// Both calls run in one chunk with no idle between, so the second replaces a player that
		// is still showing.
		lua("bongoplayer.show('0_ab', 'My film')\nbongoplayer.show_yt('M7lc1UVf-VE', 'My clip')");
		assertEquals(1, overlay().getChildCount());
		assertTrue(page().contains("videoId: 'M7lc1UVf-VE'"));
		assertEquals(1, player().getChildCount());
		assertTitleBar(player().getChildAt(0), "My clip");
	}

	@Test
	public void aListenerErrorIsReportedToLuaAsAnErrorEventOnce() {
		// This listener fails on every event. The record listener, added first in startApp, logs
		// video_stopped and then the error event, and the error event's own failure must not raise
		// a second one.
		lua("Runtime:addEventListener('bongoplayer_event', function() error('boom') end)");
		int top = L.getTop();
		lua("bongoplayer.show('0_ab', 'My film')\n"
				+ "bongoplayer.close()");
		idle();
		assertEquals("video_stopped,error", events());
		assertEquals(top, L.getTop());
	}
}
