package jp.co.vellato.android.spcms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * Starts stubs/spcms-server once per test JVM on a free port, points the SDK at it and clears the
 * billing stand-in, so every test starts from an unpaid store.
 */
final class SpcmsTestSupport {
	static final String KEY = "test-key";
	private static String sHost;

	static synchronized void useServer() throws Exception {
		if (sHost == null) {
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/spcms-server/Server.java", String.valueOf(port), "stubs/spcms-server/data", KEY)
					.redirectErrorStream(true)
					.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "spcms-server-test.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			long end = System.currentTimeMillis() + 60000;
			while (true) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					if (!p.isAlive() || System.currentTimeMillis() > end) {
						throw e;
					}
					Thread.sleep(200);
				}
			}
			sHost = "http://127.0.0.1:" + port;
		}
		SpCmsConfig.HOST = sHost;
		SpCmsConfig.AUTH_KEY = KEY;
		MarketBillingService.reset();
	}

	/** A host where nothing listens: every request fails to connect. */
	static void useDeadServer() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			SpCmsConfig.HOST = "http://127.0.0.1:" + s.getLocalPort();
		}
	}

	/** Runs the main looper until cond holds; worker threads and AsyncTasks go on meanwhile. */
	static void waitUntil(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}
}
