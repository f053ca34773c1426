/*
 * Drives the livestreamer library. show is expected to play a VideoView with a black cover and a
 * "Please wait ..." dialog until the stream is prepared; show_jw plays the stream in a WebView
 * page. The tests fire the VideoView's prepared and error listeners by hand, idle the looper for
 * fades and the timeout, and check the events the player sends when it stops.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class LivestreamerTest extends LuaAppTest
{
	private static final String URL = "https://stream.example/live/playlist.m3u8";

	/**
	 * The container holds the player at index 0 and the title bar at index 1.
	 */
	private ViewGroup container() {
		return (ViewGroup) overlay().getChildAt(0);
	}

	private VideoView showStream() {
		lua("livestreamer.show('" + URL + "')");
		return (VideoView) container().getChildAt(0);
	}

	@Test
	public void requireReturnsTheLibrary() {
		assertEquals("init,kill,show,show_jw", names("livestreamer"));
	}

	@Test
	public void showPlaysTheStreamAndTapsToggleTheBar() {
		VideoView video = showStream();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(URL, shadowOf(video).getVideoURIString());
		assertEquals(Color.BLACK, ((ColorDrawable) container().getBackground()).getColor());
		// A second black overlay child covers the screen until the stream is prepared.
		assertEquals(Color.BLACK, ((ColorDrawable) overlay().getChildAt(1).getBackground()).getColor());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Please wait ...", shadowOf(dialog).getTitle().toString());
		View bar = container().getChildAt(1);
		assertTitleBar(bar, "Live Broadcast");

		// Firing the prepared callback by hand with a null player must dismiss the dialog and
		// remove the black cover, leaving one overlay child.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertEquals(1, overlay().getChildCount());
		assertFalse(dialog.isShowing());
		idle();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		// Each tap ends at y=200. The first tap shows the faded bar, and the second hides it again
		// once the fade runs.
		touch(video, MotionEvent.ACTION_UP, 200);
		assertEquals(View.VISIBLE, bar.getVisibility());
		touch(video, MotionEvent.ACTION_UP, 200);
		idle();
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void aTimeoutAnErrorACancelOrTheCloseButtonStopsThePlayer() {
		int top = L.getTop();
		showStream();
		// Without a prepared callback, 30 s of idling is expected to time out and send error
		// before video_stopped.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertClosed("error,video_stopped");

		VideoView video = showStream();
		// Error code 1 with extra 0 is expected to close the player the same way as the timeout.
		shadowOf(video).getOnErrorListener().onError(null, 1, 0);
		idle();
		assertClosed("error,video_stopped,error,video_stopped");

		showStream();
		// Cancelling the wait dialog is expected to close the player with no error event.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertClosed("error,video_stopped,error,video_stopped,video_stopped");

		showStream();
		touch(closeButton(container().getChildAt(1)), MotionEvent.ACTION_UP, 0);
		idle();
		assertClosed("error,video_stopped,error,video_stopped,video_stopped,video_stopped");
		// The four closes must leave the Lua stack as high as before the first show.
		assertEquals(top, L.getTop());
	}

	@Test
	public void killStopsThePlayerWhilePlaying() {
		lua("livestreamer.kill()");
		assertEquals("", events());

		showStream();
		lua("livestreamer.kill()");
		idle();
		assertClosed("video_stopped");
	}

	@Test
	public void showJwPlaysTheStreamInAWebPageUntilKilled() {
		// The long string passes the quotes unescaped, and the page's single-quoted file value
		// must hold them as \'.
		lua("livestreamer.show_jw([[" + URL + "?t='1']])");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		WebView page = (WebView) container().getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("file: '" + URL + "?t=\\'1\\''"));
		assertTitleBar(container().getChildAt(1), "Live Broadcast");

		lua("livestreamer.kill()");
		idle();
		assertClosed("video_stopped");
	}

	@Test
	public void aSecondShowWhilePlayingReusesThePlayer() {
		showStream();
		showStream();
		// A second show reuses the player, so the counts stay at two: the container plus the black
		// cover, and the video plus the bar.
		assertEquals(2, overlay().getChildCount());
		assertEquals(2, container().getChildCount());
		lua("livestreamer.kill()");
		idle();
		assertClosed("video_stopped");

		lua("livestreamer.show_jw('" + URL + "')\nlivestreamer.show_jw('" + URL + "')");
		// The show_jw page has no black cover, so the overlay has one child even after a second
		// show.
		assertEquals(1, overlay().getChildCount());
		assertEquals(2, container().getChildCount());
	}

	@Test
	public void aListenerThatAlwaysFailsGetsOneErrorEvent() {
		// As in the bongoplayer test, the error event's own failure must not produce a second
		// error event.
		lua("Runtime:addEventListener('livestreamer_event', function() error('boom') end)");
		int top = L.getTop();
		showStream();
		lua("livestreamer.kill()");
		idle();
		assertClosed("video_stopped,error");
		assertEquals(top, L.getTop());
	}
}
