package com.brisabex.android.net.sip;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SIP peer of the tests: baresip on a free loopback port with its echo module, which answers
 * sip:echo@127.0.0.1:PORT at once and sends the call's audio back. start() returns once baresip
 * is ready; stop() ends it by its pid.
 */
public class EchoPeer {
	public final int port;
	public final String uri;
	private final File dir;
	private final Process process;
	private final StringBuffer output = new StringBuffer();
	private Thread reader;

	private EchoPeer(int port) throws Exception {
		this.port = port;
		uri = "sip:echo@127.0.0.1:" + port;
		dir = Files.createTempDirectory("baresip").toFile();
		Files.write(new File(dir, "config").toPath(), ("sip_listen 127.0.0.1:" + port + "\nnet_interface 127.0.0.1\n"
				+ "audio_player aubridge,nil\naudio_source aubridge,nil\nmodule_path /usr/lib/baresip/modules\n"
				+ "module g711.so\nmodule aubridge.so\nmodule_app account.so\nmodule_app echo.so\n").getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(dir, "accounts").toPath(),
				("<" + uri + ">;regint=0;answermode=auto\n").getBytes(StandardCharsets.US_ASCII));
		process = new ProcessBuilder("baresip", "-f", dir.getPath()).redirectErrorStream(true).start();
	}

	/** Starts baresip on the given port (0 = a free one) and waits until it is ready. */
	public static EchoPeer start(int port) throws Exception {
		if (port == 0)
			port = freePort();
		final EchoPeer peer = new EchoPeer(port);
		final CountDownLatch ready = new CountDownLatch(1);
		peer.reader = new Thread() {
			@Override
			public void run() {
				try (BufferedReader out = new BufferedReader(new InputStreamReader(peer.process.getInputStream()))) {
					for (String line; (line = out.readLine()) != null;) {
						peer.output.append(line).append('\n');
						if (line.contains("baresip is ready"))
							ready.countDown();
					}
				} catch (Exception e) {
					// process ended
				}
			}
		};
		peer.reader.setDaemon(true);
		peer.reader.start();
		if (!ready.await(10, TimeUnit.SECONDS)) {
			peer.stop();
			throw new IllegalStateException("baresip did not start");
		}
		return peer;
	}

	/** A port free for both UDP and TCP on loopback (baresip listens on both). */
	private static int freePort() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		while (true) {
			try (DatagramSocket udp = new DatagramSocket(0, loopback)) {
				try (ServerSocket tcp = new ServerSocket(udp.getLocalPort(), 1, loopback)) {
					return udp.getLocalPort();
				} catch (Exception e) {
					// taken for TCP; try another
				}
			}
		}
	}

	/** What baresip printed; complete once stop() has returned (it buffers its output). */
	public String output() {
		return output.toString();
	}

	public void stop() throws Exception {
		new ProcessBuilder("kill", Long.toString(process.pid())).start().waitFor();
		process.waitFor(5, TimeUnit.SECONDS);
		reader.join(5000);
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}
}
