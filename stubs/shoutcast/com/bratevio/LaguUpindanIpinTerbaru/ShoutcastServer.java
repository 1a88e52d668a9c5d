package com.bratevio.LaguUpindanIpinTerbaru;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small working replacement for a Shoutcast server, which is outside this program. On
 * 127.0.0.1 it serves a live stream, its audio bytes looped at the stream's bitrate, and the
 * status page "7.html" with the real counts of the listeners connected to the stream. As a
 * Shoutcast server does, it gives the status page only to a browser's User-Agent and the stream
 * on every other request. The tests, or a run that needs a live stream, start it.
 */
public final class ShoutcastServer implements AutoCloseable {
	private final HttpServer server;
	private final ExecutorService listenerThreads= Executors.newCachedThreadPool();
	private final byte[] audio;
	private final int bitrate;
	private final int maxListeners;
	private final String songTitle;
	private final Set<String> uniqueAddresses= new HashSet<>();
	private int listeners;
	private int peakListeners;

	/**
	 * Starts serving on a free port; bitrate is in kbit/s.
	 */
	public ShoutcastServer(byte[] audio, int bitrate, int maxListeners, String songTitle) throws IOException {
		this.audio= audio;
		this.bitrate= bitrate;
		this.maxListeners= maxListeners;
		this.songTitle= songTitle;
		server= HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(listenerThreads);
		server.start();
	}

	/**
	 * The stream's URL, in the "/;" form that Shoutcast streams are given to players.
	 */
	public String streamUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
	}

	@Override
	public void close() {
		server.stop(0);
		listenerThreads.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String agent= exchange.getRequestHeaders().getFirst("User-Agent");
		if("/7.html".equals(exchange.getRequestURI().getPath()) && agent != null && agent.contains("Mozilla"))
			sendStatus(exchange);
		else
			sendStream(exchange);
	}

	private void sendStatus(HttpExchange exchange) throws IOException {
		String body;
		synchronized(this) {
			// The stream status field is always 1 here, while a Shoutcast server reports 0 when no
			// source is connected.
			body= listeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueAddresses.size() + "," + bitrate + "," + songTitle;
		}
		byte[] page= ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, page.length);
		try(OutputStream out= exchange.getResponseBody()) {
			out.write(page);
		}
	}

	/**
	 * A listener counts from its connection until its connection ends or the server closes.
	 */
	private void sendStream(HttpExchange exchange) {
		synchronized(this) {
			// No limit applies here: listeners beyond maxListeners are still served, while a
			// Shoutcast server turns them away.
			++listeners;
			peakListeners= Math.max(peakListeners, listeners);
			uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		byte[] tenth= new byte[bitrate * 1000 / 8 / 10];
		try(OutputStream out= exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			// The reply uses an HTTP status line, where a Shoutcast v1 server answers ICY 200 OK.
			exchange.sendResponseHeaders(200, 0);
			for(int at= 0; ; ) {
				for(int i= 0; i < tenth.length; ++i, at= (at + 1) % audio.length)
					tenth[i]= audio[at];
				out.write(tenth);
				out.flush();
				Thread.sleep(100);
			}
		} catch(IOException | InterruptedException e) {
			// The listener left, or the server closed.
		} finally {
			synchronized(this) {
				--listeners;
			}
		}
	}
}
