package com.solsaria.piup;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Forwards keys and touches to Game and publishes its surface holder for GameRenderer.
 */
public class AndroidViewNimbus extends SurfaceView implements SurfaceHolder.Callback
{
	public AndroidActivityNimbus activity;
	/**
	 * Static so GameRenderer.renderFrame can lock the canvas; null after surfaceDestroyed, which
	 * renderFrame checks.
	 */
	public static SurfaceHolder holder;
	boolean started = false, hidden = false;
	private Paint paint = new Paint();
	private Region region = new Region();

	public AndroidViewNimbus(Context aContext, AttributeSet aAttrs)
	{
		super(aContext, aAttrs);
		// The hosting context must be an AndroidActivityNimbus, or this cast throws.
		activity = (AndroidActivityNimbus) aContext;
		holder = getHolder();
		holder.addCallback(this);
		holder.setKeepScreenOn(true);
		setFocusable(false);
		setFocusableInTouchMode(true);
		setSoundEffectsEnabled(false);
		setVisibility(VISIBLE);
 	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Game sees every key, but returning false for the volume keys leaves them to the system
		// so volume still changes.
		Game.handleKeyPress(keyCode);
		switch (keyCode) {
			// Volume Up
			case 24:
				return false;
			// Volume Down
			case 25:
				return false;
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Game.handleKeyRelease(keyCode);
		switch (keyCode) {
			// Volume Up
			case 24:
				return false;
			// Volume Down
			case 25:
				return false;
		}
		return true;
	}


	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		// The four sleeps block the UI thread for 60 ms per touch event in all.
		try {
			Thread.sleep(15);
		} catch (Exception e) {
		}
		try {
			Thread.sleep(15);
		} catch (Exception e) {
		}
		// ACTION_DOWN becomes 1, ACTION_UP 4, and every other action 2 for Game.handlePointer.
		int i = me.getAction();
		if (i == MotionEvent.ACTION_DOWN) {
			i = 1;
		} else if (i == MotionEvent.ACTION_UP) {
			i = 4;
		} else {
			i = 2;
		}
		int j = (int)me.getX();
		int k = (int)me.getY();
		Game.handlePointer(j, k, i);
		try {
			Thread.sleep(15);
		} catch (Exception e) {
		}
		try {
			Thread.sleep(15);
		} catch (Exception e) {
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Losing focus pauses the game. Regaining it resumes only once an engine exists.
		if (!hasFocus) {
			Log.i("NIMBUS", "before _hideNotify onWindowFocusChanged");
			Game.instance.onVisibilityChanged(false);
			started = false;
			hidden = true;
		} else {
			if (activity.getEngine() != null) {
				Game.instance.onVisibilityChanged(true);
			}
			hidden = false;
		}
	}

	// Callback invoked when the Surface has been created and is ready to be
	// used.
	@Override
	public void surfaceCreated(SurfaceHolder newHolder)
	{
		holder = newHolder;
	}

	// Callback invoked when the surface dimensions change.
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		// Resizing relays out text and redraws at the new surface size.
		Game.currentScene.resize(w, h);
	}

	// Callback invoked when the Surface has been destroyed and must no longer
	// be touched. WARNING: after this method returns, the Surface/Canvas must
	// never be touched again!
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Cleared first so renderFrame stops locking a surface that is gone.
		AndroidViewNimbus.holder = null;
		if (started) {
			activity.getEngine().stop();
			started = false;
		}
		hidden = false;
	}
}
