package serverSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;

import support.ChildProcess;
import support.Peer;

/* What the server does, each part against a server of its own in a child process. */
public class ChatServerTest {
	private ChildProcess server;

	@After
	public void stopServer() throws Exception {
		// Still null when a test fails before its server starts.
		if (server != null)
			server.stop();
	}

	/**
	 * Checks the welcome that names the anonymous user, then returns the message after it, which
	 * is the assignment notice.
	 */
	private String assigned(Peer anonymous, String name) throws Exception {
		assertEquals("Server:Welcome to the Panda Chat server lobby " + name + "!", anonymous.read());
		return anonymous.read();
	}

	/**
	 * The list carries names joined by ':' after "Server:List:", and a set ignores their order;
	 * "Server:List:alice:bob" gives {alice, bob}.
	 */
	private static HashSet<String> names(String list) {
		return new HashSet<>(Arrays.asList(list.substring("Server:List:".length()).split(":")));
	}

	@Test(timeout = 60000)
	public void startNeedsAPortAndItsFiles() throws Exception {
		// Null keeps the shipped Config.txt.
		server = ChildProcess.server(null);
		server.awaitOutput("Server started on port: " + server.port);
		new Peer(server.port, "help-desk").socket.close();

		// The server runs here with no res/ folder, so every file it needs is missing.
		File empty = Files.createTempDirectory("panda").toFile();
		// With no argument and with a non-numeric one, the server must print its usage; port 0 is
		// passed only because the constructor needs a port.
		for (ChildProcess usage : new ChildProcess[] { new ChildProcess(empty, 0, "serverSide.ChatServer"),
				new ChildProcess(empty, 0, "serverSide.ChatServer", "abc") }) {
			usage.awaitExit();
			assertTrue(usage.output(), usage.output().contains("Proper usage is:\njava -jar <Path to jar> <port number>"));
		}
		// "0" passes the argument check, so the server goes on to report each missing file.
		ChildProcess missing = new ChildProcess(empty, 0, "serverSide.ChatServer", "0");
		missing.awaitExit();
		assertTrue(missing.output().contains("Config file missing!"));
		assertTrue(missing.output().contains("Authorization file missing!"));
		assertTrue(missing.output().contains("keystore not located"));
	}

	@Test(timeout = 60000)
	public void connectionThatDoesNotAnnounceItsTypeIsClosedAfterTwoSeconds() throws Exception {
		server = ChildProcess.server(null);
		SSLSocket silent = Peer.silent(server.port);
		long start = System.currentTimeMillis();
		assertTrue(Peer.closed(silent));
		// Only a lower bound: closing after more than a second shows the server waited rather than
		// dropping the connection at once.
		assertTrue(System.currentTimeMillis() - start > 1000);
	}

	@Test(timeout = 60000)
	public void oldestUnannouncedConnectionIsDroppedPastTheLimit() throws Exception {
		server = ChildProcess.server("MaxConcurrentUnknown: 2\n");
		SSLSocket first = Peer.silent(server.port);
		SSLSocket second = Peer.silent(server.port);
		// This third unannounced connection goes past the limit of two; only its effect on the
		// first one is checked.
		SSLSocketFactory.getDefault().createSocket("localhost", server.port);
		long start = System.currentTimeMillis();
		assertTrue(Peer.closed(first));
		// Under a second, so the first connection fell to the limit and not to the two-second
		// timeout.
		assertTrue(System.currentTimeMillis() - start < 1000);
		// A read timeout counts as open in Peer.closed, so after 200 ms a live second connection
		// reads as not closed.
		second.setSoTimeout(200);
		assertFalse(Peer.closed(second));
	}

	@Test(timeout = 60000)
	public void helpDeskLoginChecksPasswordAndNamesAlreadyLoggedIn() throws Exception {
		server = ChildProcess.server(null);
		Peer alice = new Peer(server.port, "help-desk");
		assertEquals(Peer.SUCCESS, alice.login("alice", "alice123"));
		assertEquals("Server:List:alice", alice.read());

		Peer bob = new Peer(server.port, "help-desk");
		assertEquals(Peer.INCORRECT, bob.login("bob", "alice123"));
		// Refused with the same message although the password is right, because alice is already
		// logged in.
		assertEquals(Peer.INCORRECT, bob.login("alice", "alice123"));
		assertEquals(Peer.SUCCESS, bob.login("bob", "bob123"));
		HashSet<String> both = new HashSet<>(Arrays.asList("alice", "bob"));
		// Both agents get the updated list.
		assertEquals(both, names(bob.read()));
		assertEquals(both, names(alice.read()));
	}

	@Test(timeout = 60000)
	public void lockoutFollowsTheConfiguredAttemptsAndTime() throws Exception {
		server = ChildProcess.server("AuthenticationAttempts: 2\nLockoutTime: 1\n");
		Peer agent = new Peer(server.port, "help-desk");
		// With AuthenticationAttempts at 2, three wrong tries still answer INCORRECT; the next try
		// gets the lockout message even with the right password.
		for (int i = 0; i < 3; i++)
			assertEquals(Peer.INCORRECT, agent.login("alice", "wrong"));
		// The message says minutes, yet the retry after 1.5 seconds is expected to succeed, so one
		// configured unit locks for about a second.
		assertEquals("Server:Too many login attempts, account has been locked for 1 minutes.", agent.login("alice", "alice123"));
		Thread.sleep(1500);
		assertEquals(Peer.SUCCESS, agent.login("alice", "alice123"));
	}

	@Test(timeout = 60000)
	public void unreadableConfigFallsBackToDefaults() throws Exception {
		server = ChildProcess.server("AuthenticationAttempts: 2\nLockoutTime: soon\n");
		Peer agent = new Peer(server.port, "help-desk");
		// Five failures with no lockout show that AuthenticationAttempts 2 was dropped too: one
		// bad value sends the whole file back to defaults.
		for (int i = 0; i < 5; i++)
			assertEquals(Peer.INCORRECT, agent.login("alice", "wrong"));
	}

	@Test(timeout = 60000)
	public void anonymousUserIsAssignedAnAgentWhenOneIsOnline() throws Exception {
		server = ChildProcess.server(null);
		Peer nobody = new Peer(server.port, "anonymous");
		assertEquals("Server:Unable to locate any Help-Desk users to chat with", nobody.read());

		Peer alice = Peer.agent(server.port, "alice", "alice123");
		Peer anonymous = new Peer(server.port, "anonymous");
		// Anonymous users are numbered from 0 in the order they connect.
		assertEquals("Server:Help-Desk Agent alice has been assigned to you.", assigned(anonymous, "Anonymous0"));
		assertEquals("Server:User 'Anonymous0' has been assigned to you.", alice.read());
	}

	@Test(timeout = 60000)
	public void anonymousUsersGoToTheLeastBusyAgent() throws Exception {
		server = ChildProcess.server(null);
		Peer.agent(server.port, "alice", "alice123");
		Peer.agent(server.port, "bob", "bob123");
		String first = assigned(new Peer(server.port, "anonymous"), "Anonymous0");
		String second = assigned(new Peer(server.port, "anonymous"), "Anonymous1");
		// With two idle agents, the second user must go to the agent the first did not get.
		assertNotEquals(first, second);
	}

	@Test(timeout = 60000)
	public void chatReachesTheAssignedAgentAndOtherAgents() throws Exception {
		server = ChildProcess.server(null);
		Peer alice = Peer.agent(server.port, "alice", "alice123");
		Peer anonymous = new Peer(server.port, "anonymous");
		assigned(anonymous, "Anonymous0");
		anonymous.send("alice:hi");
		// Skips any server notices queued for alice before the chat line.
		assertEquals("Anonymous0: hi", alice.readUntil("Anonymous0:"));
		alice.send("Anonymous0:hello");
		assertEquals("alice: hello", anonymous.read());
		// 240 characters, more than one 1024-bit RSA block can hold; the text must still arrive
		// whole.
		String longer = "more than one RSA block ".repeat(10);
		anonymous.send("alice:" + longer);
		assertEquals("Anonymous0: " + longer, alice.read());

		Peer bob = Peer.agent(server.port, "bob", "bob123");
		alice.send("bob:yo");
		// A chat between agents is preceded by a ServerCmd naming the sender.
		assertEquals("ServerCmd:alice", bob.read());
		assertEquals("alice: yo", bob.read());
	}

	@Test(timeout = 60000)
	public void onlyTheUsersAgentTransfersItAndNotToItself() throws Exception {
		server = ChildProcess.server(null);
		Peer alice = Peer.agent(server.port, "alice", "alice123");
		Peer anonymous = new Peer(server.port, "anonymous");
		assigned(anonymous, "Anonymous0");
		Peer bob = Peer.agent(server.port, "bob", "bob123");

		// bob is not this user's agent, so this transfer must have no effect.
		bob.send("alice-transfer:Anonymous0");
		bob.send("alice:done");
		assertEquals("bob: done", alice.readUntil("bob:"));
		// A transfer to oneself is refused as well; the user's next message must be the move to
		// bob, so neither attempt sent it anything.
		alice.send("alice-transfer:Anonymous0");
		alice.send("bob-transfer:Anonymous0");
		assertEquals("Server:You have been transferred to: 'bob'.", anonymous.read());
		assertEquals("Server:User 'Anonymous0' has been transferred to you.", bob.read());
		assertEquals("Server:Anonymous0 has been successfully transferred.", alice.read());
		anonymous.send("bob:hi");
		assertEquals("Anonymous0: hi", bob.read());
	}

	@Test(timeout = 60000)
	public void logoutSaysGoodByeAndTellsThePartners() throws Exception {
		server = ChildProcess.server(null);
		Peer alice = Peer.agent(server.port, "alice", "alice123");
		Peer leaving = new Peer(server.port, "anonymous");
		assigned(leaving, "Anonymous0");
		Peer staying = new Peer(server.port, "anonymous");
		assigned(staying, "Anonymous1");
		leaving.send("\\LOGOUT");
		assertEquals("Server:Good Bye", leaving.read());
		// Reads past earlier notices to the one about the departure.
		assertEquals("Server:Anonymous0 has left the chat.", alice.readUntil("Server:Anonymous0 has"));

		Peer bob = Peer.agent(server.port, "bob", "bob123");
		alice.send("\\LOGOUT");
		assertEquals("Server:Good Bye", alice.readUntil("Server:Good"));
		assertEquals("Server:alice has left the chat.", staying.read());
		// Once alice is gone, bob's list holds only bob.
		assertEquals("Server:List:bob", bob.read());
	}

	@Test(timeout = 60000)
	public void connectionThatEndsWithoutLogoutIsLoggedOut() throws Exception {
		server = ChildProcess.server(null);
		Peer alice = Peer.agent(server.port, "alice", "alice123");
		Peer anonymous = new Peer(server.port, "anonymous");
		assigned(anonymous, "Anonymous0");
		// Closed without \LOGOUT; the server must log the user out all the same.
		anonymous.socket.close();
		assertEquals("Server:Anonymous0 has left the chat.", alice.readUntil("Server:Anonymous0 has"));

		Peer bob = Peer.agent(server.port, "bob", "bob123");
		alice.socket.close();
		assertEquals("Server:List:bob", bob.read());
		// The login succeeds only if the dropped connection freed the name.
		Peer.agent(server.port, "alice", "alice123");
	}

	@Test(timeout = 60000)
	public void shutdownTellsLoggedInAgents() throws Exception {
		server = ChildProcess.server(null);
		Peer alice = Peer.agent(server.port, "alice", "alice123");
		// destroy() asks for normal termination, so the server's shutdown handling runs, unlike
		// destroyForcibly.
		server.process.toHandle().destroy();
		// Both notices arrive as one decrypted message, the first starting with a newline.
		assertEquals("\nServer:Server is shutting down, program will now exit\nServer:Good Bye", alice.read());
		server.awaitOutput("Server is no longer active and listening.");
	}
}
