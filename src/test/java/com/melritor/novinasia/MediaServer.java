package com.melritor.novinasia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

/**
 * Serves src/test/resources/server on the port that the app's media_server_url setting names,
 * as the media server of this machine: recordings, a playlist, a live stream and its status page.
 */
public class MediaServer
{
	private final HttpServer server;
	/** How long a recording takes to start arriving, as on a slow network. */
	public volatile long delayMillis;

	private MediaServer(HttpServer server)
	{
		this.server = server;
	}

	public static MediaServer start() throws IOException
	{
		return start(new File("src/test/resources/server"));
	}

	public static MediaServer start(final File root) throws IOException
	{
		URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.media_server_url));
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		MediaServer media = new MediaServer(server);
		server.createContext("/", exchange -> media.serve(root, exchange));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return media;
	}

	private void serve(File root, HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path);
		if (path.contains("..") || !file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m3u") ? "audio/x-mpegurl" : name.endsWith(".html") ? "text/html" : "audio/mpeg";
		byte[] data = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean live = path.startsWith("/live/") && !name.contains(".");
		if (name.endsWith(".wav"))
		{
			sleep(delayMillis);
		}
		exchange.sendResponseHeaders(200, live ? 0 : data.length);
		OutputStream out = exchange.getResponseBody();
		try
		{
			// A live stream goes on until the listener hangs up.
			do
			{
				out.write(data);
				out.flush();
				sleep(live ? 100 : 0);
			}
			while (live);
		}
		finally
		{
			exchange.close();
		}
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	public void stop()
	{
		server.stop(0);
	}
}
