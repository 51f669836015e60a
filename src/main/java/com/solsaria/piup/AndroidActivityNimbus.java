/*
 * Runs the game engine in a full-screen activity without a title bar, with the volume keys set to
 * the music stream. Other code, such as the record store, reads the application context from the
 * static instance set at creation.
 */
package com.solsaria.piup;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import app.base.AppBase;

public class AndroidActivityNimbus extends Activity
{
	public static Activity instance;
	private AppBase engine;

	public AppBase getEngine() {
		return engine;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		win.setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		setContentView(R.layout.nimbus_layout);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// An engine kept through a configuration change is reused; otherwise a new Game is built.
		// Either way it is started.
		engine = (AppBase) getLastNonConfigurationInstance();
		if (engine == null) {
			engine = new Game();
		}
		engine.start();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return getEngine();
	}
}
