/*
 * Keeps one handle per AppBase in a static table, created on the first request and returned for
 * later requests with an equal key.
 */
package app.graphics;

import app.base.AppBase;

import java.util.Hashtable;

public class ActivityHandle {

	private static Hashtable handles = new Hashtable();

	private ActivityHandle(AppBase activity) {

	}

	public static ActivityHandle of(AppBase activity) {
		ActivityHandle handle = (ActivityHandle)handles.get(activity);
		if (handle == null) {
			handle = new ActivityHandle(activity);
			handles.put(activity, handle);
		}
		return handle;
	}

	public void handle(Object event) {

	}

}
