package com.melritor.novinasia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the system's part for the app's services under Robolectric, which only records starts and
 * binds: it keeps one real instance of each service, runs the started intents through it and hands
 * its binder to the screens that bind it.
 */
public class ServiceHost
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<String, Service> services = new HashMap<String, Service>();
	private int startId;

	/**
	 * A new process: no cache maps are registered yet.
	 */
	public ServiceHost()
	{
		for (String cache : new String[] { "audio_cache.dat", "Audio580789_cache.dat", "Audio580830_cache.dat", "Audio580833_cache.dat", "Audio581283_cache.dat" })
		{
			AudioCacheService.putCacheMap(cache, null);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T get(Class<T> type)
	{
		Service service = services.get(type.getName());
		if (service == null)
		{
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return (T)service;
	}

	/**
	 * Answers binds of the intent with the service's binder.
	 */
	public void bindable(Intent intent, Class<? extends Service> type)
	{
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), get(type).onBind(intent));
	}

	/**
	 * Runs the intents started since the last call through their services.
	 */
	public void runStarted() throws ClassNotFoundException
	{
		for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; )
		{
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			get(type).onStartCommand(intent, 0, ++startId);
		}
	}

	/**
	 * Records the app's local broadcasts of the actions, in the order they are sent.
	 */
	public static List<Intent> record(String... actions)
	{
		final List<Intent> broadcasts = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		return broadcasts;
	}

	/**
	 * Runs the main looper and the started services until the condition holds, for up to ten
	 * seconds.
	 */
	public boolean await(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			runStarted();
			if (condition.getAsBoolean())
			{
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}
}
