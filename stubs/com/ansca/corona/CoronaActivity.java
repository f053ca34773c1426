// Stand-in for the Corona engine's CoronaActivity; the engine is served by no registry.
// A plain view stands for the engine's rendered content, with the overlay view laid over it.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.function.Consumer;

/**
 * The activity that hosts a Corona runtime. It tells the runtime listeners of its life: created
 * (onLoaded), started, paused (onSuspended), resumed, and destroyed (onExiting), after which the
 * listeners are dropped.
 */
public class CoronaActivity extends Activity
{
	private FrameLayout overlay;
	private CoronaRuntime runtime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new View(this));
		overlay = new FrameLayout(this);
		addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		runtime = new CoronaRuntime();
		CoronaEnvironment.activity = this;
		tell(listener -> listener.onLoaded(runtime));
	}

	@Override
	protected void onStart() {
		super.onStart();
		tell(listener -> listener.onStarted(runtime));
	}

	@Override
	protected void onPause() {
		super.onPause();
		tell(listener -> listener.onSuspended(runtime));
	}

	@Override
	protected void onResume() {
		super.onResume();
		tell(listener -> listener.onResumed(runtime));
	}

	@Override
	protected void onDestroy() {
		tell(listener -> listener.onExiting(runtime));
		CoronaEnvironment.listeners.clear();
		CoronaEnvironment.activity = null;
		super.onDestroy();
	}

	private void tell(Consumer<CoronaRuntimeListener> event) {
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			event.accept(listener);
		}
	}

	public ViewGroup getOverlayView() {
		return overlay;
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}
}
