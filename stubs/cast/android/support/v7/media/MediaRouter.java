// Stand-in for a Cast device and Google Play services: the support library's MediaRouter, offline.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows two routes: the default one (this device, selected at first) and one video-capable
 * stand-in Cast device, whose route extras carry its CastDevice. Discovery for a selector with
 * the Cast control category reports the Cast route through onRouteAdded. Selecting a route
 * reports onRouteUnselected for the previous route, then onRouteSelected for the new one. All
 * callbacks come on the main looper. One router per application context.
 */
public final class MediaRouter
{
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1;

	private static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";

	private static MediaRouter instance;

	public abstract static class Callback
	{
		public void onRouteAdded(MediaRouter router, RouteInfo route) {}
		public void onRouteRemoved(MediaRouter router, RouteInfo route) {}
		public void onRouteSelected(MediaRouter router, RouteInfo route) {}
		public void onRouteUnselected(MediaRouter router, RouteInfo route) {}
	}

	public static final class RouteInfo
	{
		private final MediaRouter router;
		private final String name;
		private final String description;
		private final Bundle extras;

		private RouteInfo(MediaRouter router, String name, String description, Bundle extras)
		{
			this.router = router;
			this.name = name;
			this.description = description;
			this.extras = extras;
		}

		public String getName()
		{
			return name;
		}

		public String getDescription()
		{
			return description;
		}

		/** Null for the default route. */
		public Bundle getExtras()
		{
			return extras;
		}

		public void select()
		{
			router.selectRoute(this);
		}
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Callback> callbacks = new ArrayList<Callback>();
	private final RouteInfo defaultRoute;
	private final RouteInfo castRoute;
	private RouteInfo selectedRoute;

	private MediaRouter(Context context)
	{
		this.context = context;
		defaultRoute = new RouteInfo(this, "Phone", null, null);
		Bundle extras = new Bundle();
		new CastDevice("Living Room TV", "Cast stand-in", CastDevice.CAPABILITY_VIDEO_OUT).putInBundle(extras);
		castRoute = new RouteInfo(this, "Living Room TV", "Cast stand-in", extras);
		selectedRoute = defaultRoute;
	}

	public static MediaRouter getInstance(Context context)
	{
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != appContext)
			instance = new MediaRouter(appContext);
		return instance;
	}

	public void addCallback(MediaRouteSelector selector, final Callback callback, int flags)
	{
		if (!callbacks.contains(callback))
			callbacks.add(callback);
		if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0 && selector.controlCategories.contains(CAST_CATEGORY))
			handler.post(() -> callback.onRouteAdded(this, castRoute));
	}

	public RouteInfo getDefaultRoute()
	{
		return defaultRoute;
	}

	public void selectRoute(final RouteInfo route)
	{
		if (route == null || route == selectedRoute)
			return;
		final RouteInfo previous = selectedRoute;
		selectedRoute = route;
		final List<Callback> targets = new ArrayList<Callback>(callbacks);
		handler.post(() -> {
			for (Callback callback : targets)
				callback.onRouteUnselected(this, previous);
			for (Callback callback : targets)
				callback.onRouteSelected(this, route);
		});
	}
}
