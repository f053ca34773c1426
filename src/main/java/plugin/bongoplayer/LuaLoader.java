/*
 * Lets Lua play a video in a WebView laid over the Corona view and hear back through Runtime
 * events. invoke registers init, show, show_yt and close and keeps the Lua state, and init adds
 * the Lua listener to Runtime. On the UI thread, show and show_yt switch to landscape, build or
 * reuse one WebView with a title bar and close button, and load an inline page. That page's script
 * logs the player state to the console, where a WebChromeClient reacts to it. The close button,
 * close(), a downward fling and playbackComplete all lead to kill_player, which nulls the shared
 * view fields and sends video_stopped.
 */
package plugin.bongoplayer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * Acts both as the require() entry point and as a runtime listener. Its view fields hold at most
 * one player, which show and show_yt reuse while it exists.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Used for the Runtime listener added in init and for the error events sent from
	 * sendRuntimeEvent. kill_player passes the same text as a literal, so the two must stay equal
	 * if either changes.
	 */
	private static final String EVENT_NAME = "bongoplayer_event";
	/**
	 * Set on the UI thread when a show starts and cleared by either teardown. close and
	 * onSuspended act only while it is true.
	 */
	private boolean isPlaying = false;
	/**
	 * Captured in invoke and used by kill_player to dispatch video_stopped. It stays null until
	 * the library has been required.
	 */
	private LuaState luaState = null;
	/**
	 * Lua registry reference to the listener passed to init, -1 while none is held.
	 */
	private int fListener = -1;

	/**
	 * The title bar and the square holder for the close button. Both are created once and reused
	 * until a teardown nulls them.
	 */
	private RelativeLayout title_frame, btn_frame;
	private WebView webview;
	private ImageButton btn_close;
	/**
	 * Normal and pressed images for the close button. Either one is null if its asset can't be
	 * opened.
	 */
	private Bitmap img_up, img_down;
	private TextView m_title;

	/**
	 * Creates a new Lua interface to this plugin.
	 */
	public LuaLoader()
	{
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke( LuaState L )
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new InitWrapper(),
				new ShowWrapper(),
				new ShowYTWrapper(),
				new CloseWrapper()
		};
		// require() passes the module name as argument 1, so the function table is registered
		// under whatever name the plugin was required by.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);
		
		// keep the state for dispatching events
		luaState = L;

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	// Corona Runtime events
	@Override
	public void onLoaded(CoronaRuntime runtime) {}
	public void onStarted(CoronaRuntime runtime) {}
	public void onResumed(CoronaRuntime runtime) {}
	/**
	 * Tears the player down when the app goes to the background. Unlike kill_player it plays no
	 * fade and sends no video_stopped event, and it requests portrait before the UI work is
	 * queued.
	 */
	public void onSuspended(CoronaRuntime runtime) {
	 	if ( this.isPlaying ){
	 		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
	 		if ( activity != null ) {
	 			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				activity.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						// Loading a blank page stops the video first. Then each view is detached
						// from its parent, ending with the WebView in the overlay.
						webview.loadUrl("about:blank");
						title_frame.removeView(btn_frame);
						title_frame.removeView(m_title);
						btn_frame.removeView(btn_close);
						webview.removeView(title_frame);
						CoronaEnvironment.getCoronaActivity().getOverlayView().removeView( webview );
						// Nulling the fields makes the next show build a fresh WebView and title
						// bar rather than reuse the detached ones.
						m_title = null;
		        		webview = null;
		        		title_frame = null;
	    		        btn_frame = null;
	    		        btn_close = null;
	    		        img_up = null;
	    		        img_down = null;
		        		isPlaying = false;
	    		    }
				});
	 		}
	 		
	 	}
	}
	/**
	 * Releases the listener's registry reference when the runtime exits and marks that none is
	 * held.
	 */
	public void onExiting(CoronaRuntime runtime) {
		// Remove the Lua listener reference.
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = -1;
	}

	/**
	 * Dispatches an event through the Lua Runtime object.
	 * @param luaState The Lua state that a Corona plugin function was called from.
	 * @param eventName The name to assign to the event. The Lua listener will receive this name via the event.name field.
	 * @param data Extra string fields to set on the event table, may be null.
	 */
	public static void sendRuntimeEvent( final LuaState luaState, final String eventName, final Map<String, String> data ) {
		// Validate.
		if ( luaState == null || eventName == null )
		{
			return;
		}

		// The Lua stack is touched only on the runtime's own thread, where its task dispatcher
		// runs the dispatch after the Lua work already queued.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// Without an activity nothing is queued, and the event is dropped without notice.
		if ( activity != null )
		{
			new CoronaRuntimeTaskDispatcher( luaState ).send( new CoronaRuntimeTask()
			{
				@Override
				public void executeUsing( CoronaRuntime runtime )
				{
					// Stack after the steps below: Runtime, dispatchEvent, Runtime (self), event
					// table. call(2, 0) pops the function and its two arguments and keeps no
					// results, and pop(1) then drops the first Runtime copy.
					int top = luaState.getTop();
					// The try covers the Lua calls, so an error raised inside a Lua listener
					// arrives here as a RuntimeException.
					try {
						// Fetch the "Runtime" global.
						luaState.getGlobal("Runtime");

						// Fetch the field "dispatchEvent" as the function to call.
						luaState.getField(-1, "dispatchEvent");

						// Push the Runtime object as function parameter 1 (self).
						luaState.pushValue(-2);

						// Create the event table as function parameter 2.
						luaState.newTable();
						
						// The table's absolute index stays valid while keys and values are pushed
						// and popped above it, which a relative -1 would not.
						int index = luaState.getTop();    // index of the table

			            // setting a string value
			            luaState.pushString(eventName);
			            luaState.setField(index, "name");

				        // copy the extra fields into the event table
						if ( data != null ) {
							 // Each map entry becomes a string field of the event table. For
							 // example, kill_player's {data=video_stopped} yields
							 // {name="bongoplayer_event", data="video_stopped"}. Because these
							 // fields are set after name, a key called name would replace the
							 // event name.
							 for (Map.Entry<String, String> entry : data.entrySet()) {
						         luaState.pushString(entry.getValue());
			            		 luaState.setField(index, entry.getKey());
						     }	
						}

						// Trigger the event.
						luaState.call( 2, 0 );
						luaState.pop( 1 );
					} catch ( RuntimeException ex ) {
						// Print the error, leave the stack as it was, and report the error to Lua
						// as an error event, unless the failed event was that error event.
						System.out.println( "There was a problem sending data to lua: " + ex );
						luaState.pop( luaState.getTop() - top );
						// A failed video_stopped event, which has no channel field, triggers one
						// error event. If that error event fails too, it stops here, so at most
						// one extra attempt follows a failure.
						if ( data != null && "error".equals( data.get( "channel" ) ) ) return;
						Map<String, String> errordata = new HashMap<String, String>();
						errordata.put("channel", "error");
						errordata.put("data", "error");
						// The error event is queued as a new task on the dispatcher rather than
						// run inline.
						sendRuntimeEvent(luaState, EVENT_NAME, errordata);
					}
				}
			});
		}
	}

    // fade out top bar
	private void hide_topbar(final View view) {
		// The view is made invisible only when the fade ends, so it stays visible while fading.
		// Without this listener it would reappear once the animation finished.
		Animation anim = AnimationUtils.loadAnimation(CoronaEnvironment.getCoronaActivity(), android.R.anim.fade_out);
		anim.setAnimationListener(new AnimationListener() {
	        @Override
	        public void onAnimationStart(final Animation arg0) {}
	        @Override
	        public void onAnimationRepeat(final Animation arg0) {}
	        @Override
	        public void onAnimationEnd(final Animation arg0) {
				view.setVisibility(View.INVISIBLE);
	        }
	    });
		view.startAnimation(anim);
	}
	
	/* show top bar */
	private void show_topbar(final View view) {
		// Visibility is set right after the fade-in starts, so the bar is drawn from the first
		// animated frame.
		Animation anim = AnimationUtils.loadAnimation(CoronaEnvironment.getCoronaActivity(), android.R.anim.fade_in);
		view.startAnimation(anim);
		view.setVisibility(View.VISIBLE);
	}
	
	
	/* animate on load */
	private void animate(final WebView view) {
		// Fades the WebView in each time a page is loaded into it.
		Animation anim = AnimationUtils.loadAnimation(CoronaEnvironment.getCoronaActivity(), android.R.anim.fade_in);
		view.startAnimation(anim);
	}
		
	
	/* fade out and tear down the player */
	private void kill_player(final WebView view) {
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// Portrait is requested at once, while the teardown waits for the fade-out to end.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Animation anim = AnimationUtils.loadAnimation(CoronaEnvironment.getCoronaActivity(), android.R.anim.fade_out);
		anim.setAnimationListener(new AnimationListener() {
	        @Override
	        public void onAnimationStart(final Animation arg0) {}
	        @Override
	        public void onAnimationRepeat(final Animation arg0) {}
	        @Override
	        public void onAnimationEnd(final Animation arg0) {
				// Tell Lua that the video playback has ended.
				final Map<String, String> data = new HashMap<String, String>();
		        data.put("data", "video_stopped");
	        	// The event reaches Lua on the runtime's thread, after the views below are removed.
	        	sendRuntimeEvent( luaState, "bongoplayer_event", data );
        		// Runs on the UI thread from the animation callback. It reads the fields rather
        		// than the view argument, and nulls the same fields the show runnables check
        		// before reusing views.
        		webview.loadUrl("about:blank");
        		title_frame.removeView(btn_frame);
        		title_frame.removeView(m_title);
    		    btn_frame.removeView(btn_close);
        		webview.removeView(title_frame);
                CoronaEnvironment.getCoronaActivity().getOverlayView().removeView( webview );
                m_title = null;
        		webview = null;
        		title_frame = null;
			    btn_frame = null;
			    btn_close = null;
			    img_up = null;
			    img_down = null;
        		isPlaying = false;
	        }
	    });
		view.startAnimation(anim);
	}
	
	// load image asset
	public Bitmap getBitmapFromAsset(Context context, String filePath) {
		// Opens the file by its path inside the app's assets and decodes it. The result is null
		// when the file can't be opened or BitmapFactory can't decode it.
		AssetManager assetManager = context.getAssets();
		InputStream istr;
		Bitmap bitmap = null;
		try {
		// If open fails, the decode and close are skipped and null is returned.
		istr = assetManager.open(filePath);
		bitmap = BitmapFactory.decodeStream(istr);
		istr.close();
		} catch (IOException e) {
			// a missing asset yields null
		}
		
		return bitmap;
	}

	// escape a value for use inside a single-quoted JavaScript string in an inline script
	private static String escapeJs(String value) {
		// Backslashes are doubled first so the escapes added after them are not doubled again. For
		// example a'b becomes a\'b, and </script> becomes \x3C/script>, which can't end the inline
		// script block.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3C");
	}


	/**
	 * Called from the Lua init() function; stores the listener passed by Lua and adds it to Runtime
	 * for this plugin's events.
	 * @param L Reference to the Lua state that the Corona Lua function was called from.
	 * @return Returns the number of values that the Lua function will return.
	 *         <p>
	 *         Expected to return 0 since we are not returning any values back to Lua.
	 */
	public int init(LuaState L) {
		// Argument 1 must be a listener that CoronaLua accepts for EVENT_NAME. Anything else
		// leaves both the stored reference and Runtime unchanged.
		int listenerIndex = 1;
		if ( CoronaLua.isListener( L, listenerIndex, EVENT_NAME ) )
		{ // we have the listener.
			// The previous reference is released before a new one is taken, so repeated init calls
			// keep only the latest listener in fListener.
			CoronaLua.deleteRef( L, fListener );
			fListener = CoronaLua.newRef( L, listenerIndex );
			// Runtime:addEventListener( EVENT_NAME, listener ), as the events go through Runtime.
			L.getGlobal( "Runtime" );
			L.getField( -1, "addEventListener" );
			L.pushValue( -2 );
			L.pushString( EVENT_NAME );
			L.pushValue( listenerIndex );
			L.call( 3, 0 );
			// The stack holds Runtime, addEventListener, Runtime, name and listener. call(3, 0)
			// consumes the last four, and pop(1) removes the first Runtime, leaving the stack as
			// the caller passed it.
			L.pop( 1 );
		}
		return 0;
	}

	/**
	 * checkString raises a Lua error for a missing or non-string argument before any UI work is
	 * queued. The method returns 0 at once, and the player is built later on the UI thread.
	 */
	public int show_yt(LuaState L) {
	 	final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity != null) {
			final String the_id = L.checkString(1);
			// Argument 2 is the title for the bar; it goes to a TextView, so it is not escaped.
			final String movie_title = L.checkString(2);
			if (activity != null) {
                // The id is escaped because it is spliced into a single-quoted JavaScript string
                // in the page below.
                final String video_id = escapeJs(the_id);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
						if (activity != null) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							// Set as soon as the UI-thread work starts, before the page loads, so
							// close can tear down a player whose video has not begun yet.
							isPlaying = true;
							
							if ( webview == null ) {
								webview = new WebView(activity);
    							WebSettings webSettings = webview.getSettings();
    							webSettings.setSupportZoom(false);
    							// JavaScript must be on for the page script to run and log its
    							// state. Letting autoplay run without a tap uses a setting that
    							// exists only from API 17, hence the check for versions above
    							// JELLY_BEAN.
    							webSettings.setJavaScriptEnabled(true);
    							webSettings.setSupportMultipleWindows(false);
    							webSettings.setDomStorageEnabled(true);
    							webSettings.setAppCacheEnabled(true);
    							webview.setVerticalScrollBarEnabled(false);
    							webview.setHorizontalScrollBarEnabled(false);
                                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    webSettings.setMediaPlaybackRequiresUserGesture(false);
                                }	
							}

							//Force links to be opened inside WebView and not in Default Browser
							webview.setWebViewClient(new WebViewClient(){
								// Every navigation is loaded back into this same WebView, and
								// returning true tells it the app has handled the URL.
								@Override
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									view.loadUrl(url);
									return true;
								}
							});
														
							// A second show while the player is attached reuses the WebView
							// without adding it to the overlay twice, which addView would reject
							// with an exception.
							if ( webview.getParent() == null ) {
								CoronaEnvironment.getCoronaActivity().getOverlayView().addView( webview );
							}

    		                DisplayMetrics displaymetrics = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                            // 44 dp converted to pixels. On a screen with density 2.0, both the
                            // bar and the square close button are 88 px tall.
                            final int bar_height = Math.round(44*displaymetrics.density);
                            // The bar spans its parent's width, which is the landscape width once
                            // the switch requested above applies.
                            final int bar_width = RelativeLayout.LayoutParams.MATCH_PARENT;
   							// The bar, button and title are built together, so this one null check
   							// stands for all of them. After the first show, only the title text
   							// and button image are refreshed.
   							if ( title_frame == null ) {
                                // title bar at the top
    			        	    title_frame = new RelativeLayout(activity);
    							title_frame.setBackgroundColor(Color.BLACK);
    							RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams(bar_width, bar_height);
    							title_frame.setLayoutParams(title_params);

    			        	    // close_button
                                btn_frame = new RelativeLayout(activity);
                                btn_frame.setPadding(0,0,0,0);
    			        	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bar_height, bar_height);
    			        	    // Pins the square holder to the bar's right edge. FIT_XY below
    			        	    // stretches the image to fill the holder, whatever the bitmap's
    			        	    // size.
    			        	    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    			        	    btn_frame.setBackgroundColor(Color.BLACK);
    			        	    btn_frame.setLayoutParams(params);
    
    			        	    btn_close = new ImageButton(activity);
    			        	    btn_close.setPadding(0,0,0,0);
       							btn_close.setScaleType(ScaleType.FIT_XY);
    							btn_close.setBackground(null);

                                // load button images
                                img_up = getBitmapFromAsset(activity, "img/btn/btn_close_up.png");
                                img_down = getBitmapFromAsset(activity, "img/btn/btn_close_down.png");
    			        	    
                                // let's attach it all
    			        	    title_frame.addView(btn_frame);
    			        	    btn_frame.addView(btn_close);
    			        	    
    			        	    // now the title_text
    			        	    Typeface type = Typeface.createFromAsset(CoronaEnvironment.getCoronaActivity().getAssets(), "Roboto-Medium.ttf");
                                m_title = new TextView (activity);
                                m_title.setText(movie_title);
                                m_title.setTypeface(type);
                                // The size is given in sp, so the text follows the user's font
                                // scale.
                                m_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                m_title.setTextColor(Color.WHITE);
                                m_title.setGravity(Gravity.LEFT);
    							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    			        	    // measure(0, 0) passes unspecified specs, which gives the text's
    			        	    // natural height before any layout has run.
    			        	    m_title.measure(0, 0);
    			        	    // The top margin centres the text. With an 88 px bar and 30 px of
    			        	    // text it is 44 - 15 = 29 px, and the left margin is 10 dp.
    			        	    Double top_v_center = (0.5*bar_height) - (m_title.getMeasuredHeight() * (0.5));
                                layoutParams.setMargins (Math.round(10*displaymetrics.density),top_v_center.intValue(), 0, 0);
                                m_title.setLayoutParams(layoutParams);
                                title_frame.addView(m_title);

   							}
						    // Runs on every show, so a reused bar gets the new title and the
						    // unpressed image.
						    btn_close.setImageBitmap(img_up);
						    m_title.setText(movie_title);
						    
						    // WebView is a ViewGroup, so the title bar is drawn as its child on
						    // top of the page. A show while playing finds it there already.
						    if ( title_frame.getParent() == null ) {
						        webview.addView(title_frame);
						    }
						    
    						// close button action
    						btn_close.setOnTouchListener(new OnTouchListener() {
    						    @Override
    						    public boolean onTouch(View v, MotionEvent event) {
    						        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                                        btn_close.setImageBitmap(img_down);
    						        }
		
    						        if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                                        btn_close.setImageBitmap(img_up);
                                        kill_player(webview);
		
    						        }
						            return false;
    						    }
    						});

							// CONSOLE MESSAGES FOR PLAY STOP PAUSE ENDED !!!
							webview.setWebChromeClient(new WebChromeClient() {
							    @Override
							    public boolean onConsoleMessage (ConsoleMessage consoleMessage) {
							        if (consoleMessage.message().equalsIgnoreCase("doPlay")) {
										hide_topbar(title_frame);
							        }
							        if (consoleMessage.message().equalsIgnoreCase("doPause")) {
						 				show_topbar(title_frame);
							        }
							        if (consoleMessage.message().equalsIgnoreCase("doStop")) {
							        }
							        if (consoleMessage.message().equalsIgnoreCase("playbackComplete")) {
										kill_player(webview);
							        }
							        return true;
							    }
							});
							
				        // The page inserts a script tag for the iframe API. The API then calls
				        // onYouTubeIframeAPIReady, which builds the player in #player, and
				        // onPlayerReady starts playback.
				        String yt_data = "";
				        yt_data += "<!DOCTYPE html>";
				        yt_data += "<html>";
				        yt_data += "<head>";
				        yt_data += "<title>Hello World</title>";
				        yt_data += "<style>";
				        yt_data += "html, body {";
				        yt_data += " width: 100%;";
				        yt_data += "height: 100%;";
				        yt_data += "margin: 0;";
				        yt_data += "padding: 0;";
                        yt_data += "background-color: black;";
				        yt_data += "}";
				        yt_data += "#player {";
				        yt_data += "width: inherit;";
				        yt_data += "height: inherit;";
				        yt_data += "margin: 0;";
				        yt_data += "padding: 0;";
        		        yt_data += "z-index:: 1;";
                        yt_data += "background-color: black;";
				        yt_data += "}";
				        yt_data += "#over {";
				        yt_data += "width: 100%;";
				        yt_data += "height: 100%;";
				        yt_data += "left: 0px;";
				        yt_data += "top: 0px;";
				        yt_data += "position: absolute;";
        		        yt_data += "z-index: 2;";
				        yt_data += "}";
				        yt_data += "</style>";
				        yt_data += "</head>";
				        yt_data += "<body>";
				        yt_data += "<div id=\"player\"></div>";
						// #over is a full-page layer above the player (z-index 2). A tap on it
						// runs klik, which pauses or plays according to the isplaying flag that
						// the state callbacks keep.
						yt_data += "<div id=\"over\" onclick=\"klik();\">&nbsp</div>";
				        yt_data += "<script>";	
				        yt_data += "var tag = document.createElement('script');"; 
				        yt_data += "tag.src = \"https://www.youtube.com/iframe_api\";";
				        yt_data += "var firstScriptTag = document.getElementsByTagName('script')[0];";
				        yt_data += "firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);";	  		
				        yt_data += "var player;";
				        yt_data += "var isplaying = false;";
				        yt_data += "function onYouTubeIframeAPIReady() {";
				        yt_data += "player = new YT.Player('player', {";
				        yt_data += "videoId: '" + video_id + "',";
				        yt_data += "playerVars: {";
				        yt_data += "'showinfo': 0,";
				        yt_data += "'fs': 0,";
				        yt_data += "'rel': 0,";
				        yt_data += "'autohide' :1,";
				        yt_data += "},";
				        yt_data += "events: {";
				        yt_data += "'onReady': onPlayerReady,";
				        yt_data += "'onStateChange': onPlayerStateChange";
				        yt_data += "}";
				        yt_data += "});";
				        yt_data += "}";
				        yt_data += "function onPlayerReady(event) {";
				        yt_data += "isplaying = true;";
				        yt_data += "event.target.playVideo();";
				        yt_data += "}";
				        yt_data += "var done = false;";
				        yt_data += "function onPlayerStateChange(event) {";
				        // Each state change is logged as a console message that the
				        // WebChromeClient above matches by its exact text.
				        yt_data += "if (event.data == YT.PlayerState.PLAYING) {";
				        yt_data += "console.log( \"doPlay\" );";
                                        yt_data += "isplaying = true;";
				        yt_data += "}";
				        yt_data += "if (event.data == YT.PlayerState.PAUSED) {";
				        yt_data += "console.log( \"doPause\" );";
                                        yt_data += "isplaying = false;";
				        yt_data += "}";
				        // The end is reported as the Kaltura page reports it, and
				        // playbackComplete closes the player.
				        yt_data += "if (event.data == YT.PlayerState.ENDED) {";
				        yt_data += "console.log( \"playbackComplete\" );";
                                        yt_data += "isplaying = false;";
				        yt_data += "}";
				        yt_data += "}";
				        yt_data += "function klik() {";
				        yt_data += "if (isplaying == true) {";
						yt_data += "player.pauseVideo();";
				        yt_data += "} else {";
						yt_data += "player.playVideo();";
				        yt_data += "}";
				        yt_data += "}";
				        yt_data += "</script>";
				        yt_data += "</body>";
				        yt_data += "</html>";
					    
                        // init on webclient
					    webview.loadDataWithBaseURL("http://video.example/", yt_data, "text/html", "UTF-8", null);
                        animate(webview);
                        webview.setVisibility(View.VISIBLE);
                        
                        // a downward swipe closes the player
                        final GestureDetector gestureDetector = new GestureDetector( activity, new CustomeGestureDetector() );
                        webview.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, final MotionEvent e) {
								return gestureDetector.onTouchEvent(e);
							}
						});
						}
					}
				});
			}
		}
		return 0;
	}

	/**
	 * Classifies a fling by the axis that moved more than 100 px at over 800 px/s along it. The
	 * directions are checked left, right, up, then down. Only a downward fling tears the player
	 * down, and the others are simply reported as handled. For example, a fling from y 200 to y
	 * 500 at 1200 px/s vertical, with x nearly unchanged, closes the player.
	 */
	private class CustomeGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
			boolean result = false;

            // Flings that lack either event, or that use more than one pointer, are ignored.
            if (e1 == null || e2 == null) return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;

		    try {
				// The branches are checked in order, so a diagonal fling that passes a horizontal
				// test never reaches the downward check.
				if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
				    result = true;
				}
				else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {
					result = true;
				}
				else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800) {
					result = true;
				}
				else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800) {
					kill_player(webview);
					result = true;
				}
		    }
		    catch (Exception e) {
		    }
		    return result;
		}
	}

	/**
	 * Follows the same flow as show_yt, but embeds the Kaltura player, with argument 1 as the
	 * entry id.
	 */
	public int show(LuaState L) {
	 	final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity != null) {
			final String the_id = L.checkString(1);
			String the_title = L.checkString(2);
			if (the_title == null) {
				the_title = "title";
			}
			
			if (activity != null) {
                // Only the entry id is escaped, because it goes into a single-quoted string in the
                // embed call.
                final String entry_id = escapeJs(the_id);
                final String movie_title = the_title;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
						if (activity != null) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							isPlaying = true;
							
							if ( webview == null ) {
								webview = new WebView(activity);
    							WebSettings webSettings = webview.getSettings();
    							webSettings.setSupportZoom(false);
    							webSettings.setJavaScriptEnabled(true);
    							webSettings.setSupportMultipleWindows(false);
    							webSettings.setDomStorageEnabled(true);
    							webSettings.setAppCacheEnabled(true);
    							webview.setVerticalScrollBarEnabled(false);
    							webview.setHorizontalScrollBarEnabled(false);
                                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    webSettings.setMediaPlaybackRequiresUserGesture(false);
                                }	
							}

							//Force links to be opened inside WebView and not in Default Browser
							webview.setWebViewClient(new WebViewClient(){
								@Override
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									view.loadUrl(url);
									return true;
								}
							});
														
							// As in show_yt, the parent check keeps the WebView from being added
							// to the overlay twice.
							if ( webview.getParent() == null ) {
								CoronaEnvironment.getCoronaActivity().getOverlayView().addView( webview );
							}

    		                DisplayMetrics displaymetrics = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                            final int bar_height = Math.round(44*displaymetrics.density);
                            final int bar_width = RelativeLayout.LayoutParams.MATCH_PARENT;
   							// As in show_yt, this check builds the bar, button and title all at
   							// once.
   							if ( title_frame == null ) {
                                // title bar at the top
    			        	    title_frame = new RelativeLayout(activity);
    							title_frame.setBackgroundColor(Color.BLACK);
    							RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams(bar_width, bar_height);
    							title_frame.setLayoutParams(title_params);

    			        	    // close_button
                                btn_frame = new RelativeLayout(activity);
                                btn_frame.setPadding(0,0,0,0);
    			        	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bar_height, bar_height);
    			        	    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    			        	    btn_frame.setBackgroundColor(Color.BLACK);
    			        	    btn_frame.setLayoutParams(params);
    
    			        	    btn_close = new ImageButton(activity);
    			        	    btn_close.setPadding(0,0,0,0);
       							btn_close.setScaleType(ScaleType.FIT_XY);
    							btn_close.setBackground(null);

                                // load button images
                                img_up = getBitmapFromAsset(activity, "img/btn/btn_close_up.png");
                                img_down = getBitmapFromAsset(activity, "img/btn/btn_close_down.png");
    			        	    
                                // let's attach it all
    			        	    title_frame.addView(btn_frame);
    			        	    btn_frame.addView(btn_close);
    			        	    
    			        	    // now the title_text
    			        	    Typeface type = Typeface.createFromAsset(CoronaEnvironment.getCoronaActivity().getAssets(), "Roboto-Medium.ttf");
                                m_title = new TextView (activity);
                                m_title.setText(movie_title);
                                m_title.setTypeface(type);
                                m_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                m_title.setTextColor(Color.WHITE);
                                m_title.setGravity(Gravity.LEFT);
    							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    			        	    m_title.measure(0, 0);
    			        	    Double top_v_center = (0.5*bar_height) - (m_title.getMeasuredHeight() * (0.5));
                                layoutParams.setMargins (Math.round(10*displaymetrics.density),top_v_center.intValue(), 0, 0);
                                m_title.setLayoutParams(layoutParams);
                                title_frame.addView(m_title);

   							}
						    btn_close.setImageBitmap(img_up);
						    m_title.setText(movie_title);
						    
						    // A show while a player is already up finds the bar attached and only
						    // updates its text.
						    if ( title_frame.getParent() == null ) {
						        webview.addView(title_frame);
						    }
						    
    						// close button action
    						btn_close.setOnTouchListener(new OnTouchListener() {
    						    @Override
    						    public boolean onTouch(View v, MotionEvent event) {
    						        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                                        btn_close.setImageBitmap(img_down);
    						        }
		
    						        if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                                        btn_close.setImageBitmap(img_up);
                                        kill_player(webview);
		
    						        }
						            return false;
    						    }
    						});

							// CONSOLE MESSAGES FOR PLAY STOP PAUSE ENDED !!!
							webview.setWebChromeClient(new WebChromeClient() {
							    @Override
							    public boolean onConsoleMessage (ConsoleMessage consoleMessage) {
							        if (consoleMessage.message().equalsIgnoreCase("doPlay")) {
										hide_topbar(title_frame);
							        }
							        if (consoleMessage.message().equalsIgnoreCase("doPause")) {
						 				show_topbar(title_frame);
							        }
							        if (consoleMessage.message().equalsIgnoreCase("doStop")) {
							        }
							        if (consoleMessage.message().equalsIgnoreCase("playbackComplete")) {
										kill_player(webview);
							        }
							        return true;
							    }
							});
							
            			    // These two ids are spliced into both the loader script URL and the
            			    // embed options. With partner id 123, for example, the path becomes
            			    // /p/123/sp/12300/.
            			    String partner_id = "YOUR_PARTNER_ID";
	                		String ui_id = "YOUR_UICONF_ID";
				
				        String kaltura_data = "";
				        kaltura_data += "<!DOCTYPE html>";
				        kaltura_data += "<html>";
				        kaltura_data += "<head>";
				        kaltura_data += "<title>Hello World</title>";
				        kaltura_data += "<style>";
				        kaltura_data += "html, body {";
				        kaltura_data += " width: 100%;";
				        kaltura_data += "height: 100%;";
				        kaltura_data += "margin: 0;";
				        kaltura_data += "padding: 0;";
                        kaltura_data += "background-color: black;";
				        kaltura_data += "}";
				        kaltura_data += "#bongobd_container {";
				        kaltura_data += "width: inherit;";
				        kaltura_data += "height: inherit;";
				        kaltura_data += "margin: 0;";
				        kaltura_data += "padding: 0;";
                        kaltura_data += "background-color: black;";
				        kaltura_data += "}";
				        kaltura_data += "h1 {";
				        kaltura_data += "margin: 0;";
				        kaltura_data += "padding: 0;";
				        kaltura_data += "}";
				        kaltura_data += "</style>";
				        kaltura_data += "</head>";
				        kaltura_data += "<body>";
				        kaltura_data += "<div id=\"bongobd_container\"></div>";
				        kaltura_data += "<script src=\"https://cdnbakmi.kaltura.com/p/" + partner_id + "/sp/" + partner_id + "00/embedIframeJs/uiconf_id/" + ui_id + "/partner_id/" + partner_id + "\"></script>";
				        kaltura_data += "<script>";
				        kaltura_data += "kWidget.embed({";
				        kaltura_data += "'targetId': 'bongobd_container',";
				        kaltura_data += "'wid': '_" + partner_id + "',";
				        kaltura_data += "'uiconf_id' : '" + ui_id + "',";
				        // The escaped entry id selects the media that the embed plays, and
				        // autoPlay starts it without a tap.
				        kaltura_data += "'entry_id' : '" + entry_id + "',";
				        kaltura_data += "'flashvars':{ 'autoPlay': true },";
				        kaltura_data += "});";
				        // Once the player is ready, mediaReady triggers doPlay. Each bound
				        // notification is logged so the WebChromeClient can react to it.
				        kaltura_data += "kWidget.addReadyCallback( function( playerId ){";
				        kaltura_data += "var kdp = document.getElementById( playerId );";
				        kaltura_data += "kdp.kBind( 'mediaReady', function(){";
				        kaltura_data += "kdp.sendNotification(\"doPlay\");";
				        kaltura_data += "});";
				        kaltura_data += "kdp.kBind( 'doPlay', function(){";
				        kaltura_data += "console.log( \"doPlay\" );";
				        kaltura_data += "});";
				        kaltura_data += "kdp.kBind( 'doStop', function(){";
				        kaltura_data += "console.log( \"doStop\" );";
				        kaltura_data += "});";
				        kaltura_data += "kdp.kBind( 'doPause', function(){";
				        kaltura_data += "console.log( \"doPause\" );";
				        kaltura_data += "});";
				        kaltura_data += "kdp.kBind( 'playbackComplete', function(){";
				        kaltura_data += "console.log( \"playbackComplete\" );";
				        kaltura_data += "});";
				        kaltura_data += "});";
				        kaltura_data += "mw.setConfig('EmbedPlayer.EnableFullscreen', false);";
				        kaltura_data += "</script>";
				        kaltura_data += "</body>";
				        kaltura_data += "</html>";
					    
                        // init on webclient
					    webview.loadDataWithBaseURL("https://cdnbakmi.kaltura.com", kaltura_data, "text/html", "UTF-8", null);
                        animate(webview);
                        webview.setVisibility(View.VISIBLE);
                        
                        // a downward swipe closes the player
                        final GestureDetector gestureDetector = new GestureDetector( activity, new CustomeGestureDetector() );
                        webview.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, final MotionEvent e) {
								return gestureDetector.onTouchEvent(e);
							}
						});
						}
					}
				});
			}
		}
		return 0;
	}

	/**
	 * Queues the teardown on the UI thread, where isPlaying is read, and does nothing when no
	 * player is showing. Lua hears video_stopped once the fade ends, just as with the other paths
	 * into kill_player.
	 */
	public int close(LuaState L) {
	 	final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if ( activity != null )
		{
			if (activity != null) {
				activity.runOnUiThread( new Runnable() {
				    @Override
					public void run() {
				    	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				    	if ( activity != null ) {
							if ( isPlaying ) {
								kill_player(webview);
					 		}
				    	}
					}
				});
			}
		}
		return 0;
	}
        

	// [Lua] bongoplayer.close()
	private class CloseWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "close";
		}			
		@Override
		public int invoke(LuaState L) {
			return close( L );
		}
	}
	// [Lua] bongoplayer.show_yt(id, title)
	private class ShowYTWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "show_yt";
		}			
		@Override
		public int invoke(LuaState L) {
			return show_yt( L );
		}
	}
	// [Lua] bongoplayer.show(id, title)
	private class ShowWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "show";
		}			
		@Override
		public int invoke(LuaState L) {
			return show( L );
		}
	}

	// [Lua] bongoplayer.init(listener)
	private class InitWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}
		@Override
		public int invoke(LuaState L) {
			return init( L );
		}
	}
}
