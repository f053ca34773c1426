/*
 * Exposes a Lua library whose functions init, show, show_jw and kill play a live stream over the
 * Corona activity, either in a native VideoView or in a JW Player web page inside a WebView, and
 * report outcomes back to Lua. invoke registers the four wrappers, and each wrapper passes its
 * call to the matching method. show and show_jw switch to landscape and build views into shared
 * fields on the UI thread. kill_player tears them down, restores portrait and sends a
 * "video_stopped" event; the close button, dialog cancel, playback errors, the buffering timeout
 * and kill all lead to it. Events go out through sendRuntimeEvent as livestreamer_event on the
 * global Runtime, where init subscribes the Lua listener. onSuspended runs the same teardown but
 * sends no event.
 */
package plugin.livestreamer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * One instance holds all player state; the view fields are read and written on the UI thread by
 * the show, teardown and touch paths.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Used both as the dispatched event name and as the name init checks the listener against.
	 */
	private static final String EVENT_NAME = "livestreamer_event";
	
	private VideoView videoView;
	private FrameLayout videoContainer;
	/**
	 * video_back is a screen-sized black backdrop used only by show until the stream is prepared;
	 * title_frame holds m_title and btn_frame, which holds btn_close.
	 */
	private RelativeLayout video_back, title_frame,btn_frame;
	private TextView m_title;
	private ImageButton btn_close;
	/**
	 * Set by show and show_jw and cleared by teardown; kill and onSuspended act only while it is
	 * true.
	 */
	private boolean isPlaying = false;
	/**
	 * True from the progress dialog's creation until onPrepared or teardown; the 30-second timeout
	 * in show reads it.
	 */
	private boolean isBuffering = false;
	/**
	 * The state given to invoke, kept so UI-thread callbacks can send events later.
	 */
	private LuaState luaState = null;
	/**
	 * Registry reference to the Lua listener, with -1 meaning none has been stored.
	 */
	private int fListener;
	private Bitmap img_up,img_down;
	private ProgressDialog progDailog;
	/**
	 * Created once and never nulled by teardown, so show_jw reuses the same WebView and its
	 * settings after a close.
	 */
	private WebView webview;
	/**
	 * Tracks whether the title bar is shown; taps on the video toggle it.
	 */
	private boolean top_visible = false;
	/**
	 * Records which mode started last, so the teardown code knows whether VideoView and the
	 * progress dialog exist.
	 */
	private boolean jw_active = false;


	@SuppressWarnings("unused")
	public LuaLoader()
	{
		// Starts at -1 so init and onExiting have a value to pass to deleteRef before any listener
		// is stored.
		fListener = -1;
		// Registration makes onSuspended and onExiting run for this instance.
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke(LuaState L)
	{
		// Kept for the events sent later from UI callbacks.
		luaState = L;
			NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new InitWrapper(),
				new ShowWrapper(),
				new ShowJWWrapper(),
				new KillWrapper()
			};
		// Argument 1 is the library name; register leaves the new library table on the stack, and
		// returning 1 hands that table back to the caller.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime)
	{
	}

	@Override
	public void onStarted(CoronaRuntime runtime)
	{
	}

	@Override
	public void onSuspended(CoronaRuntime runtime)
	{
		// With nothing playing, suspension changes nothing.
		if( isPlaying )
		{
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			if (activity != null) {
				// View changes are posted to the UI thread, where the views were created.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// In JW mode there is no VideoView or progress dialog to stop.
						if( !jw_active){
							videoView.stopPlayback();
							try{
								progDailog.dismiss();
							}
							catch (Exception e) {
							}
						}
						// Matches kill_player's teardown, except that no "video_stopped" event is
						// sent and isBuffering is left unchanged.
						videoContainer.removeAllViews();
						CoronaEnvironment.getCoronaActivity().getOverlayView().removeView(videoContainer);
						CoronaEnvironment.getCoronaActivity().getOverlayView().removeView(video_back);
						title_frame.removeAllViews();
						videoContainer.removeView(title_frame);
						
						progDailog = null;
						video_back = null;
						videoView = null;
						videoContainer = null;
						m_title = null;
						title_frame = null;
						btn_frame = null;
						btn_close = null;
						img_up = null;
						img_down = null;
						isPlaying = false;
						top_visible = false;
					}
				});   
			}
		}


	}

	@Override
	public void onResumed(CoronaRuntime runtime)
	{
	}

	@Override
	public void onExiting(CoronaRuntime runtime)
	{
		// Releases the listener reference when the runtime exits and marks it as none.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = -1;
	}

	/**
	 * Stores a registry reference only if argument 1 is a listener for EVENT_NAME, and adds the
	 * listener to the global Runtime, through which the events go; otherwise fListener keeps its
	 * value.
	 */
	public int init( LuaState L )
	{
		int listenerIndex = 1;

		if ( CoronaLua.isListener( L, listenerIndex, EVENT_NAME ) )
		{
			// The old reference is released first, so repeated init calls hold only one reference.
			CoronaLua.deleteRef( L, fListener );
			fListener = CoronaLua.newRef( L, listenerIndex );
			// Runtime:addEventListener( EVENT_NAME, listener )
			L.getGlobal( "Runtime" );
			L.getField( -1, "addEventListener" );
			// Stack after these pushes: Runtime, addEventListener, Runtime as self, the name, the
			// listener; call(3, 0) consumes the function and its three arguments, leaving Runtime
			// for the pop.
			L.pushValue( -2 );
			L.pushString( EVENT_NAME );
			L.pushValue( listenerIndex );
			L.call( 3, 0 );
			L.pop( 1 );
		}

		return 0;
	}

	/**
	 * Exposes init to Lua under the name "init".
	 */
	private class InitWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "init";
		}

		@Override
		public int invoke(LuaState L)
		{
			return init(L);
		}
	}

	/**
	 * Dispatches {name = eventName, plus the data pairs} through the global Runtime on the runtime's
	 * own thread. It does nothing if luaState or eventName is null or there is no activity.
	 */
	public static void sendRuntimeEvent( final LuaState luaState , final String eventName, final Map<String, String> data) {
		if (luaState == null) {
			return;
		}
		if (eventName == null) {
			return;
		}

		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

		if (activity != null) {
			// The task runs on the runtime's thread, so callers such as MediaPlayer callbacks on
			// the UI thread can use this method.
			new CoronaRuntimeTaskDispatcher( luaState ).send(new CoronaRuntimeTask() {

				public void executeUsing(CoronaRuntime runtime) {

					// Saved so the catch block can drop whatever this attempt pushed.
					int top = luaState.getTop();
					try {

						// Get Runtime
						luaState.getGlobal( "Runtime" );
						luaState.getField( -1, "dispatchEvent" );
						// With top at 0, Runtime is at 1, dispatchEvent at 2 and Runtime as self
						// at 3; the table below lands at 4.
						luaState.pushValue( -2 );

						// Create table
						luaState.newTable();
						final int tindex = luaState.getTop();

						// Add key -> value to table
						luaState.pushString( eventName );
						luaState.setField(tindex, "name");

						// Gather data
						if (data != null)
						{
							for (Entry<String, String> entry : data.entrySet())
							{

								luaState.pushString( entry.getValue() );
								// Entries are written after "name", so a data key called "name"
								// replaces the event name.
								luaState.setField(tindex, entry.getKey());
							}
						}
						// Consumes dispatchEvent, self and the table, leaving the first Runtime
						// for the pop below.
						luaState.call( 2, 0 );
						luaState.pop( 1 );

					} catch (RuntimeException ex) {

						// Error
						System.out.println( "There was a problem sending data to lua: " + ex );
						// The stack is left as it was. A Lua error during dispatch is reported as a
						// second event with channel and data both "error", sent through this same
						// method, unless the failed event was that error event.
						luaState.pop( luaState.getTop() - top );
						if ( data != null && "error".equals( data.get( "channel" ) ) ) return;
						Map<String, String> errordata = new HashMap<String, String>();
						errordata.put( "channel", "error" );
						errordata.put( "data", "error" );
						sendRuntimeEvent( luaState, EVENT_NAME, errordata );

					}
				}
			});   
		}
	}

	/**
	 * top_visible stays true until the fade ends, so a tap during the fade-out starts another
	 * fade-out instead of showing the bar.
	 */
	private void hide_topbar(final View view) {
		Animation anim = AnimationUtils.loadAnimation(CoronaEnvironment.getCoronaActivity(),android.R.anim.fade_out);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override       
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				top_visible = false;
				view.setVisibility(View.INVISIBLE);
			}
		});
		view.startAnimation(anim);
	}

	/**
	 * Unlike hide_topbar, the view and flag change at once, before the fade-in finishes.
	 */
	private void show_topbar(final View view) {
		Animation anim = AnimationUtils.loadAnimation(CoronaEnvironment.getCoronaActivity(),android.R.anim.fade_in);
		view.startAnimation(anim);
		view.setVisibility(View.VISIBLE);
		top_visible = true;
	}

	/**
	 * Reached on the UI thread from the close button, dialog cancel, playback errors, the timeout
	 * and kill. A null videoContainer makes it do nothing, so a second call after teardown sends
	 * no second event.
	 */
	private void kill_player(){
		if ( videoContainer != null) {
			CoronaEnvironment.getCoronaActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ); 
			// JW mode skips the VideoView and dialog, and any exception from dismiss is ignored.
			if( !jw_active){
				videoView.stopPlayback();
				try{
					progDailog.dismiss();
				}
				catch (Exception e) {
				}
			}

			videoContainer.removeAllViews();
			CoronaEnvironment.getCoronaActivity().getOverlayView().removeView(videoContainer);
			CoronaEnvironment.getCoronaActivity().getOverlayView().removeView(video_back);
			title_frame.removeAllViews();
			videoContainer.removeView(title_frame);

			// Clearing these makes the next show or show_jw rebuild every view; webview and
			// jw_active keep their values.
			progDailog = null;
			video_back = null;
			videoView = null;
			videoContainer = null;
			m_title = null;
			title_frame = null;
			btn_frame = null;
			btn_close = null;
			img_up = null;
			img_down = null;
			isPlaying = false;
			top_visible = false;
			isBuffering = false;

			// Lua learns of every teardown done here through this event.
			Map<String, String> data = new HashMap<String, String>();
			data.put( "data", "video_stopped" );
			sendRuntimeEvent( luaState, EVENT_NAME, data );
		}
	}

	/**
	 * Returns null when the asset cannot be opened, because the IOException is caught and bitmap
	 * keeps its initial null.
	 */
	public Bitmap getBitmapFromAsset(Context c,String strName)
	{
		AssetManager assetManager = c.getAssets();

		InputStream istr = null;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
		}

		return bitmap;
	}

	/**
	 * Builds the "Live Broadcast" title bar with its close button when title_frame is null, and adds
	 * it to videoContainer. The close button tears the player down. Called on the UI thread by show
	 * and show_jw.
	 */
	private void add_title_bar( CoronaActivity activity )
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// The title bar is 44 dp tall and spans its parent's width, the landscape
		// width once the switch applies. For example, at density 2.0 it is 88 px high.
		int balk_height = Math.round( 44.0f * displaymetrics.density );
		int balk_width = RelativeLayout.LayoutParams.MATCH_PARENT;

		if(title_frame == null){

			title_frame = new RelativeLayout( activity );
			title_frame.setBackgroundColor( Color.BLACK );
			RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams( balk_width, balk_height );
			title_frame.setLayoutParams( title_params );

			btn_frame = new RelativeLayout( activity );
			btn_frame.setPadding(0, 0, 0, 0);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( balk_height, balk_height );
			// The close button frame is pinned to the right edge.
			params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
			btn_frame.setBackgroundColor( Color.BLACK );
			btn_frame.setLayoutParams( params );

			btn_close = new ImageButton( activity );
			btn_close.setPadding(0, 0, 0, 0);
			btn_close.setScaleType(ScaleType.FIT_XY);
			btn_close.setBackground( null );

			img_up = getBitmapFromAsset(activity, "img/btn/btn_close_up.png");
			img_down = getBitmapFromAsset(activity, "img/btn/btn_close_down.png");

			title_frame.addView( btn_frame );
			btn_frame.addView( btn_close );

			Typeface type = Typeface.createFromAsset(CoronaEnvironment.getCoronaActivity().getAssets(),"Roboto-Medium.ttf");

			m_title = new TextView( activity );
			m_title.setText("Live Broadcast");
			m_title.setTypeface(type);
			m_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			m_title.setTextColor( Color.WHITE );
			m_title.setGravity(Gravity.LEFT);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// measure(0, 0) uses unspecified specs, giving the text's natural height before any
			// layout pass.
			m_title.measure(0, 0); 

			// Centers the text vertically: with balk_height 88 and a measured height of 32, the
			// top margin is 44 - 16 = 28 px.
			Double top_v_center = ( (0.5) * balk_height ) - (m_title.getMeasuredHeight() * (0.5) );

			// Left inset of 10 dp, for example 20 px at density 2.0.
			layoutParams.setMargins(Math.round( 10.0f * displaymetrics.density ), top_v_center.intValue(), 0, 0);
			m_title.setLayoutParams(layoutParams);
			title_frame.addView( m_title );
		}

		// Resets the image on every show, so a button left pressed does not keep the down image.
		btn_close.setImageBitmap( img_up );

		// title_frame is attached to the container on every show, unless a show while
		// playing finds it there.
		if( title_frame.getParent() == null ){
			videoContainer.addView(title_frame);
		}

		// Replaced on every call; returning false leaves the event for the button's own handling.
		btn_close.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent  event)
			{
				 if (event.getAction() == MotionEvent.ACTION_DOWN)
				 {
					 btn_close.setImageBitmap( img_down );
				 }

				 // ACTION_UP closes the player wherever the finger is lifted, even outside the
				 // button.
				 if (event.getAction() == MotionEvent.ACTION_UP)
				 {
					 btn_close.setImageBitmap( img_up );
					 kill_player();
				 }
				 return false;
			}
		});
	}

	// escape a value for use inside a single-quoted JavaScript string in an inline script
	private static String escapeJs(String value) {
		// Backslashes are doubled first so the backslashes added by the later replaces are not
		// doubled again. Turning < into \x3C stops a value such as </script> from closing the
		// inline script block, and the JavaScript string still reads <.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3C");
	}

	private class ShowJWWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "show_jw";
		}

		@Override
		public int invoke(LuaState L)
		{
			return show_jw(L);
		}
	}

	/**
	 * Argument 1 must be the stream URL string; checkString raises a Lua error otherwise. On the UI
	 * thread, the stream plays in a JW Player web page in a full-screen WebView in videoContainer,
	 * under the same title bar as show. jw_active makes kill_player and onSuspended skip the
	 * VideoView steps. The call returns no values.
	 */
	public int show_jw( LuaState L )
	{
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

		if (activity != null) {

			// Escaped here because the value is placed inside the single-quoted file string of the
			// inline script.
			final String live_url = escapeJs( L.checkString( 1 ) );

			activity.runOnUiThread(new Runnable() {

				public void run() {

					CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

					if( activity != null){

						// The screen stays landscape until teardown requests portrait again.
						activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

						isPlaying = true;
						jw_active = true;

						// An existing container is reused, so calling show_jw while playing keeps
						// the same views.
						if( videoContainer == null ){
							videoContainer = new FrameLayout( activity );
							videoContainer.setBackgroundColor( Color.BLACK );
							videoContainer.setLayoutParams( new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT ) );
						}

						if( webview == null ){
							webview = new WebView( activity );
							WebSettings webSettings = webview.getSettings();
							// The player page needs JavaScript, and DOM storage is enabled for it
							// as well.
							webSettings.setJavaScriptEnabled(true);
							webSettings.setDomStorageEnabled(true);
							// setMediaPlaybackRequiresUserGesture exists only above JELLY_BEAN;
							// turning it off lets autostart play without a tap.
							if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
								webSettings.setMediaPlaybackRequiresUserGesture(false);
							}
						}
						// The check stops the WebView from being added twice when show_jw is
						// called again.
						if( webview.getParent() == null ){
							videoContainer.addView( webview );
						}

						// Added after the WebView, so the FrameLayout draws the title bar above
						// the page.
						add_title_bar( activity );

						if( videoContainer.getParent() == null ){
							CoronaEnvironment.getCoronaActivity().getOverlayView().addView(videoContainer);
						}

						// YOUR_PLAYER_ID stands for the account's player id in the library's address.
						String jw_data = "<!DOCTYPE html>";
						jw_data += "<html>";
						jw_data += "<head>";
						jw_data += "<style>";
						jw_data += "html, body { width: 100%; height: 100%; margin: 0; padding: 0; background-color: black; }";
						jw_data += "</style>";
						jw_data += "<script src=\"https://cdn.jwplayer.com/libraries/YOUR_PLAYER_ID.js\"></script>";
						jw_data += "</head>";
						jw_data += "<body>";
						jw_data += "<div id=\"player\"></div>";
						jw_data += "<script>";
						jw_data += "jwplayer('player').setup({";
						jw_data += "file: '" + live_url + "',";
						jw_data += "width: '100%',";
						jw_data += "height: '100%',";
						jw_data += "autostart: true";
						jw_data += "});";
						jw_data += "</script>";
						jw_data += "</body>";
						jw_data += "</html>";

						// The base URL gives the inline page the CDN's origin; no history URL is
						// set.
						webview.loadDataWithBaseURL("https://cdn.jwplayer.com", jw_data, "text/html", "UTF-8", null);
					}
				}
			});
		}

		return 0;
	}

	private class ShowWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "show";
		}

		@Override
		public int invoke(LuaState L)
		{
			return show(L);
		}
	}

	/**
	 * Argument 1 must be the stream URL string, which checkString enforces. On the UI thread, the
	 * stream plays in a VideoView behind a progress dialog, with a 30-second limit on buffering,
	 * and the call returns no values.
	 */
	public int show( LuaState L )
	{   
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

		if (activity != null) {

			final String live_url = L.checkString( 1 );

			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					public void run() {

						CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

						if( activity != null){

							activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ); 

							isPlaying = true;
							jw_active = false;
							// video_back is sized to the display at creation time and keeps that
							// size while it exists.
							Display display = activity.getWindowManager().getDefaultDisplay();

							Point size = new Point();
							display.getSize(size);
							int width = size.x;
							int height = size.y;

							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT );

							if( videoContainer == null ){
								videoContainer = new FrameLayout( activity );
								videoContainer.setBackgroundColor( Color.BLACK );
								videoContainer.setLayoutParams( lp );
							}

							// The black backdrop covers the screen while buffering and is removed
							// in onPrepared.
							if( video_back == null ){
								video_back = new RelativeLayout( activity );
								video_back.setBackgroundColor( Color.BLACK );
								RelativeLayout.LayoutParams back_params = new RelativeLayout.LayoutParams(width, height);
								video_back.setLayoutParams(back_params);
							}

							if( videoView == null ){
								videoView = new VideoView( activity );

								try {
									// A copy of the match-parent params with centered gravity, so
									// lp stays unchanged for the container.
									FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(lp);
									lp1.gravity = Gravity.CENTER;
									videoView.setLayoutParams(lp1);               
								} catch (Exception e) {

								}

								videoContainer.addView( videoView );
							}

							if( progDailog == null ){
								isBuffering = true;
								// The dialog is indeterminate and cancelable; a cancel, such as
								// the back key, tears the player down, while touches outside it do
								// not.
								progDailog =  ProgressDialog.show(activity, "Please wait ...", "Live broadcast loading", true,true,new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface arg0) {
										kill_player();
									}
								});
								
								progDailog.setCanceledOnTouchOutside(false);
								
								
							}

							// Puts the video surface above the window so it shows over the Corona
							// view.
							videoView.setZOrderOnTop(true);
							videoView.setZOrderMediaOverlay(true); 

							if( videoContainer.getParent() == null ){
								CoronaEnvironment.getCoronaActivity().getOverlayView().addView(videoContainer);
							}

							videoView.setVideoURI(Uri.parse(live_url));
							videoView.requestFocus();
							// start is called before preparation, and VideoView begins playback
							// once the stream is prepared.
							videoView.start();

							videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

								// Removes the backdrop, clears isBuffering so the timeout does
								// nothing, dismisses the dialog and fades the title bar out.
								@Override
								public void onPrepared(MediaPlayer mp) {   
									CoronaEnvironment.getCoronaActivity().getOverlayView().removeView(video_back);
									isBuffering = false;
									progDailog.dismiss(); 
									hide_topbar( title_frame );
								}
							});
							
							videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						          @Override
						          public boolean onError(MediaPlayer mp, int what, int extra) {
						        	  Map<String, String> event_data = new HashMap<String, String>();
						        	  event_data.put( "data", "error" );
						        	  sendRuntimeEvent( luaState, EVENT_NAME, event_data );
						        	  kill_player();
						              return true;
						          }
						      });

							// Give up on the stream if this player is still buffering after 30 seconds
							final VideoView session = videoView;
							// Created on the UI thread, so the delayed check also runs there.
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
							    @Override
							    public void run() {
							        if(isBuffering && session == videoView){
							        	System.out.println("Stream still buffering.. closing now..");
							        	Map<String, String> event_data = new HashMap<String, String>();
							        	event_data.put( "data", "error" );
							        	sendRuntimeEvent( luaState, EVENT_NAME, event_data );
							        	kill_player();
							        }else{
							        	System.out.println("No worries, stream playing");
							        }
							    }
							}, 30000);

							// Added only when the backdrop is not already attached.
							if( video_back.getParent() == null ){
								CoronaEnvironment.getCoronaActivity().getOverlayView().addView(video_back);
							}

							add_title_bar( activity );

							// Each tap lift toggles the title bar, and returning true consumes
							// every touch on the video.
							videoView.setOnTouchListener(new OnTouchListener()
							{
								public boolean onTouch(View v, MotionEvent  event)
								{
									if (event.getAction() == MotionEvent.ACTION_DOWN)
									{	
									}

									if (event.getAction() == MotionEvent.ACTION_UP)
									{	
										if(top_visible == false)
										{
											show_topbar(title_frame);
										}else
										{
											hide_topbar(title_frame);
										}
									}

									return true;
								}
							});
						}
					}
				});   
			}
		}

		return 0;
	}

	private class KillWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "kill";
		}

		@Override
		public int invoke(LuaState L)
		{
			return kill(L);
		}
	}

	/**
	 * Queues the teardown on the UI thread and returns no values; isPlaying is read when the task
	 * runs, so nothing happens if no player is active by then.
	 */
	public int kill( LuaState L )
	{    
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

		if (activity != null)
		{
			if (activity != null)
			{
				activity.runOnUiThread( new Runnable() {
					public void run() {

						CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

						if( activity != null){
							if( isPlaying ){
								kill_player();
							}
						}
					}
				});
			}
		}

		return 0;
	}
}
