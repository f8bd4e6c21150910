package com.melritor.novinasia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second until stopped, to make a view blink.
 */
public class BlinkTimer
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable task)
	{
		tick = new Runnable()
		{
			public void run()
			{
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/**
	 * Starting a running timer changes nothing.
	 */
	public void start()
	{
		if (!running)
		{
			running = true;
			handler.post(tick);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
