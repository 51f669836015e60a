package com.solsaria.piup;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import app.base.AppBase;

public class AndroidActivityNimbus extends Activity
{
	/**
	 * RecordStore reads the application context through this, so it must be set before any store
	 * opens.
	 */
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

		// Window features must be requested before setContentView.
		requestWindowFeature(1);

		Window win = getWindow();
		win.setFlags(1024, 1024);

		win.setFlags(1, 1);
		setContentView(R.layout.nimbus_layout);
		setVolumeControlStream(3);

		// Reuses the engine retained across a configuration change, so game state survives it.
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
