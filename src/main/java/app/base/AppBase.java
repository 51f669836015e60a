/*
 * Base for an application: start and stop call the subclass hooks, and properties are read lazily
 * from a bundled resource.
 */
package app.base;

import android.content.Intent;
import android.net.Uri;

import com.solsaria.piup.AndroidActivityNimbus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class AppBase {

	private String propertiesFile;

	private Properties properties;

	protected AppBase() {
		this.propertiesFile = "app.jad";
	}

	public final String getProperty(String key) {
		// Loaded on the first call only; the Properties object is kept even if reading fails, so a
		// failed load is not retried and later lookups return null.
		if(this.properties == null) {
			this.properties = new Properties();

			InputStream stream = null;
			try {
				stream = com.solsaria.piup.GameRenderer.class.getResourceAsStream(this.propertiesFile);
				this.properties.load(stream);
			} catch (IOException e) {
				// Skip exception
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						// Skip exception
					}
				}
			}
		}

		return this.properties.getProperty(key);
	}

	protected abstract void onStart();

	public void start() {
		this.onStart();
	}

	public final boolean openMarket(String url) {
		if(url.startsWith("market")) {
			url = "http" + url.substring(6);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			AndroidActivityNimbus.instance.startActivity(intent);
		}
		return false;
	}

	protected abstract void onStop();

	public void stop() {
		this.onStop();
	}

	public final void exit() {
		System.exit(0);
	}

}
