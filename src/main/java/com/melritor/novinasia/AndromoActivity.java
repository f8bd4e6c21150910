package com.melritor.novinasia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it sets the screen's content through the setContentView() hook, gives it an
 * action bar with its title and Up navigation to its parent screen, and tells the screen the
 * action bar's colours once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's parent screen exists in this app, so Up can lead to it.
	 */
	public static class ParentChecker
	{
		public boolean isReachable(Activity activity, String design)
		{
			return parentClass((AndromoActivity)activity) != null;
		}
	}

	/**
	 * The first of the screen's parent classes that this app holds, or null.
	 */
	private static Class<?> parentClass(AndromoActivity activity)
	{
		for (String name : activity.getParentClassNamesArray())
		{
			try
			{
				return Class.forName(name);
			}
			catch (ClassNotFoundException e)
			{
				// Not part of this app; try the next one.
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * Once the screen has built its views, it gets the action bar's colour and its title colour.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled())
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			int titleColor = toolbarTheme != 0 ? ThemeUtils.resolveActiveColor(ThemeUtils.themedContext(this, toolbarTheme)) : -1;
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), titleColor);
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * The action bar's colour and its title colour; -1 stands for none.
	 */
	protected void onToolbarSwatchReady(int selectedColor, int titleColor)
	{
	}

	/** The moment to load ads that were put off. */
	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * Completes the screen's options menu, which the screen has inflated.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean detail)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			startActivity(new Intent(this, parentClass(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
