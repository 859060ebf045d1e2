package support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/* A java child process (the server, or the client's driver) whose output is collected. */
public class ChildProcess {
	public final Process process;
	public final File dir;
	public final int port;
	/**
	 * StringBuffer because the reader thread appends while test threads read.
	 */
	private final StringBuffer output = new StringBuffer();

	public ChildProcess(File dir, int port, String... args) throws IOException {
		this.dir = dir;
		this.port = port;
		String[] command = new String[args.length + 3];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		// Absolute paths, since the child runs in another folder and relative ones would resolve
		// from there.
		command[2] = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
		System.arraycopy(args, 0, command, 3, args.length);
		process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				// Each byte becomes one char, so the text is exact only for ASCII output.
				for (int b; (b = in.read()) != -1;)
					output.append((char) b);
			} catch (IOException e) {
			}
		});
		// Daemon, so a reader blocked on a running child cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/* Starts the server on a free port in a folder holding the shipped res/, with another Config.txt if given. */
	public static ChildProcess server(String config) throws Exception {
		Path res = Files.createDirectories(Files.createTempDirectory("panda").resolve("res"));
		for (String name : new String[] { "Config.txt", "passwd", "mySrvKeystore" })
			Files.copy(Path.of("res", name), res.resolve(name));
		if (config != null)
			Files.writeString(res.resolve("Config.txt"), config);
		int port;
		// The free port is released before the server binds it, so another process could take it
		// in between.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ChildProcess server = new ChildProcess(res.getParent().toFile(), port, "serverSide.ChatServer", "" + port);
		// Matches a Linux /proc/net entry whose local port is this one in four hex digits, whose
		// remote port is 0 and whose state is 0A, meaning LISTEN; port 5000 appears as ":1388".
		Pattern listening = Pattern.compile(String.format(":%04X [0-9A-F]+:0000 0A ", port));
		// Both tables are read because the server may bind IPv6 or IPv4.
		await("server listening on " + port, () -> listening.matcher(Files.readString(Path.of("/proc/net/tcp6"))
				+ Files.readString(Path.of("/proc/net/tcp"))).find());
		return server;
	}

	public String output() {
		return output.toString();
	}

	public void awaitOutput(String text) {
		await("output " + text + " in:\n" + output, () -> output.indexOf(text) >= 0);
	}

	public int awaitExit() throws InterruptedException {
		if (!process.waitFor(20, TimeUnit.SECONDS))
			throw new AssertionError("still running, output:\n" + output);
		return process.exitValue();
	}

	public void stop() throws InterruptedException {
		// Forcible, so a server that ignores a normal termination request still ends; waits at
		// most 20 seconds.
		process.destroyForcibly().waitFor(20, TimeUnit.SECONDS);
	}

	/* Polls the condition for up to 20 seconds. */
	public static void await(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for " + what);
				Thread.sleep(50);
			}
		} catch (AssertionError e) {
			// Rethrown as is, so the timeout message is not wrapped.
			throw e;
		} catch (Exception e) {
			// Any other failure of the condition, such as an unreadable /proc file, fails the
			// test.
			throw new AssertionError(e);
		}
	}
}
