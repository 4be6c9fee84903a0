package com.lannefen.haemonitor;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Points the app at the replacement server (stubs/server) and starts that server once per test JVM
 * when nothing answers on 127.0.0.1:80. Call {@link #start()} at the start of a test, before
 * anything loads server.AddressConstants. Surefire's argLine carries -Djdk.net.hosts.file, which
 * maps the test hosts to 127.0.0.1.
 */
public final class TestServer {

	private TestServer() {
	}

	public static synchronized void start() {
		try {
			HAEMonitor.TEST = true;
			String url = com.lannefen.haemonitor.server.AddressConstants.SERVER_URL;
			if (!url.startsWith("http://test.")) {
				throw new IllegalStateException("AddressConstants was loaded before TestServer.start(): " + url);
			}
			if (answers()) {
				return;
			}
			String gson = com.google.gson.Gson.class.getClassLoader().getResource("com/google/gson/Gson.class").getPath();
			gson = new File(new java.net.URI(gson.substring(0, gson.indexOf('!'))).getPath()).getPath();
			final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", gson, "stubs/server/ReplacementServer.java")
					.redirectErrorStream(true).redirectOutput(new File("target/replacement-server.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			for (int i = 0; i < 300 && !answers(); i++) {
				if (!server.isAlive()) {
					throw new IllegalStateException("The replacement server stopped; see target/replacement-server.log");
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean answers() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 80), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
