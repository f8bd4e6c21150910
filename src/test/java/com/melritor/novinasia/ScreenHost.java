package com.melritor.novinasia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs one of the app's screens the way a device would: it opens the screen through its launcher
 * entry and plays the system's part for the services (ServiceHost), the device's part for storage
 * and media decoding, and the media server's part on this machine (MediaServer). The screen's
 * own code does the rest; the helpers below only touch the screen as a user does.
 */
public class ScreenHost
{
	public final Application app = RuntimeEnvironment.getApplication();
	public final ServiceHost services = new ServiceHost();
	public MediaServer server;
	public ActivityController<? extends Activity> controller;
	public AndromoActivity activity;
	private MenuBuilder menu;

	public static ScreenHost launch(String screen) throws Exception
	{
		return launch(screen, true);
	}

	/** Opens the screen, with the media server up or down. */
	public static ScreenHost launch(String screen, boolean serving) throws Exception
	{
		ScreenHost host = new ScreenHost();
		host.start(screen, serving);
		return host;
	}

	private void start(String screen, boolean serving) throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		server = serving ? MediaServer.start() : null;
		services.bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class), AudioService.class);
		services.bindable(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), AudioService.class);
		services.bindable(new Intent("com.example.app.AudioCache.action.START", null, app, AudioCacheService.class), AudioCacheService.class);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0))
		{
			if (entry.activityInfo.name.endsWith("." + screen))
			{
				launcher.setClassName(app, entry.activityInfo.name);
				controller = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launcher).setup();
				activity = (AndromoActivity)controller.get();
				await(() -> rows() > 0);
				return;
			}
		}
		throw new IllegalArgumentException("No launcher entry for " + screen);
	}

	public void close()
	{
		controller.pause().stop().destroy();
		if (server != null)
		{
			server.stop();
		}
	}

	public boolean await(BooleanSupplier condition) throws Exception
	{
		return services.await(() -> {
			layout();
			return condition.getAsBoolean();
		});
	}

	/** Lays the window out at a phone's size, as the device's screen would. */
	public void layout()
	{
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
	}

	public RecyclerView list()
	{
		return (RecyclerView)activity.findViewById(R.id.recycler);
	}

	public int rows()
	{
		return list().getAdapter() != null ? list().getAdapter().getItemCount() : 0;
	}

	public View row(int index)
	{
		layout();
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	public String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	public void click(int id)
	{
		activity.findViewById(id).performClick();
	}

	/** Runs what the screen has posted to the main thread. */
	public void idle()
	{
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The row's context menu item of the group, or null when the menu does not offer it. */
	public MenuItem contextItem(int row, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				return menu.getItem(i);
			}
		}
		return null;
	}

	public boolean chooseFromContextMenu(int row, int group)
	{
		return activity.onContextItemSelected(contextItem(row, group));
	}

	/**
	 * The options menu item, or null when the menu does not offer it. The menu is created once and
	 * prepared each time it opens, as on a device.
	 */
	public MenuItem optionsItem(int id)
	{
		if (menu == null)
		{
			menu = new MenuBuilder(activity);
			activity.onCreateOptionsMenu(menu);
		}
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	public boolean chooseOption(int id)
	{
		return activity.onOptionsItemSelected(optionsItem(id));
	}

	/** The texts of the views a user sees, one per line; an image button shows its description. */
	public String visibleText()
	{
		layout();
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
		{
			text.append(((TextView)view).getText()).append('\n');
		}
		else if (view.getContentDescription() != null && !(view instanceof ViewGroup))
		{
			text.append('[').append(view.getContentDescription()).append("]\n");
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				collect(((ViewGroup)view).getChildAt(i), text);
			}
		}
	}
}
