package com.melritor.novinasia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see the README): opens the screen named by -Dscreen (Audio581283 by default)
 * through its launcher entry under Robolectric, writes target/SCREEN.png and prints the screen's
 * visible text. Not a test: the build runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		String screen = System.getProperty("screen", "Audio581283");
		ScreenHost host = ScreenHost.launch(screen);
		try
		{
			host.layout();
			View decor = host.activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target", screen + ".png");
			OutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen " + screen + " drawn to " + png + "; its text:");
			System.out.println(host.visibleText());
		}
		finally
		{
			host.close();
		}
	}
}
