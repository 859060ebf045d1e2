package clientSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import support.ChildProcess;
import support.Peer;

/* What the client does: its real windows against the real server in a child process. */
public class ClientGUITest {
	private ChildProcess server;
	private ChildProcess client;

	@After
	public void closeAll() throws Exception {
		// killed, so that no shutdown notice ends this JVM through a client in it
		for (ChildProcess child : new ChildProcess[] { server, client })
			if (child != null)
				child.stop();
		// Disposed on the event thread, so that pane() and start() in the next test find no
		// leftover windows.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	/**
	 * An agent must already be logged in, or the server answers with a dialog and the chat window
	 * never opens.
	 */
	private ClientGUI anonymous() throws Exception {
		ClientGUI gui = Gui.start();
		Gui.type(gui, "Port Number", "" + server.port);
		Gui.click(gui, "Anonymous user");
		ChildProcess.await("chat window", gui.core::isShowing);
		return gui;
	}

	@Test(timeout = 60000)
	public void startWindowDefaultsToLocalhostAndReportsAnUnreachableServer() throws Exception {
		ClientGUI gui = Gui.start();
		assertEquals("localhost", Gui.field(gui, "Server Name/IP").getText());
		assertEquals("51000", Gui.field(gui, "Port Number").getText());
		// The port is taken from a free socket and then released, so nothing listens on it when
		// the client connects.
		try (ServerSocket free = new ServerSocket(0)) {
			Gui.type(gui, "Port Number", "" + free.getLocalPort());
		}
		Gui.click(gui, "Anonymous user");
		assertEquals("Unable to connect, please check server information again", Gui.dialog());
	}

	@Test(timeout = 60000)
	public void anonymousUserChatsInATabNamedAfterItsAgent() throws Exception {
		server = ChildProcess.server(null);
		Peer alice = Peer.agent(server.port, "alice", "alice123");
		ClientGUI gui = anonymous();
		assertEquals(Arrays.asList("alice"), Gui.tabs(gui));
		Gui.send(gui, "alice", "hello");
		assertEquals("Anonymous0: hello", alice.readUntil("Anonymous0:"));
		alice.send("Anonymous0:hi there");
		// The client shows incoming lines as "<sender>: text".
		ChildProcess.await("alice's answer", () -> Gui.chat(gui, "alice").contains("<alice>: hi there\n"));
	}

	@Test(timeout = 60000)
	public void anonymousUserIsToldWhenNoAgentIsOnline() throws Exception {
		server = ChildProcess.server(null);
		ClientGUI gui = Gui.start();
		Gui.type(gui, "Port Number", "" + server.port);
		Gui.click(gui, "Anonymous user");
		assertEquals("Unable to locate any Help-Desk users to chat with", Gui.dialog());
	}

	@Test(timeout = 60000)
	public void loginWindowGoesBackIgnoresEmptyFieldsAndLogsIn() throws Exception {
		server = ChildProcess.server(null);
		ClientGUI first = Gui.start();
		Gui.click(first, "Help-Desk user");
		assertTrue(first.login.isShowing());
		Gui.click(first.login, "Back");
		assertFalse(first.login.isShowing());
		assertTrue(ClientGUI.frame.isShowing());

		ClientGUI gui = (ClientGUI) ClientGUI.frame.getContentPane();
		Gui.type(gui, "Port Number", "" + server.port);
		Gui.click(gui, "Help-Desk user");
		Gui.click(gui.login, "Login");
		assertNull(Gui.pane());
		assertTrue(gui.login.isShowing());
		Gui.type(gui.login, "Username", "alice");
		Gui.type(gui.login, "Password", "alice123");
		Gui.click(gui.login, "Login");
		ChildProcess.await("chat window", gui.core::isShowing);
		assertEquals(Arrays.asList("Main"), Gui.tabs(gui));
		ChildProcess.await("the agents' list", () -> gui.chats.get("Main").getListModel().contains("alice"));
	}

	@Test(timeout = 60000)
	public void failedAndLockedLoginsAreShownInADialog() throws Exception {
		// With AuthenticationAttempts at 1, the first two tries get the wrong-password dialog and
		// the third is locked out.
		server = ChildProcess.server("AuthenticationAttempts: 1\n");
		ClientGUI gui = Gui.start();
		Gui.type(gui, "Port Number", "" + server.port);
		Gui.click(gui, "Help-Desk user");
		Gui.type(gui.login, "Username", "alice");
		Gui.type(gui.login, "Password", "wrong");
		for (int i = 0; i < 2; i++) {
			Gui.click(gui.login, "Login");
			// The client shows its own wording for the server's "Incorrect username or password".
			assertEquals("Invalid username or password, please try again", Gui.dialog());
		}
		Gui.click(gui.login, "Login");
		// The lockout notice is shown as the server wrote it, prefix included. No lockout time is
		// set here, and it reads 5 minutes.
		assertEquals("Server:Too many login attempts, account has been locked for 5 minutes.", Gui.dialog());
	}

	@Test(timeout = 60000)
	public void agentGetsATabForEachAssignedUserAndEachAgentWhoWrites() throws Exception {
		server = ChildProcess.server(null);
		ClientGUI gui = Gui.login(server.port, "alice", "alice123");
		new Peer(server.port, "anonymous");
		// The assigned user's tab replaces the Main tab.
		ChildProcess.await("only Anonymous0's tab", () -> Gui.tabs(gui).equals(Arrays.asList("Anonymous0")));
		Peer bob = Peer.agent(server.port, "bob", "bob123");
		bob.send("alice:hey");
		ChildProcess.await("bob's tab", () -> Gui.chat(gui, "bob").contains("<bob>: hey\n"));
	}

	@Test(timeout = 60000)
	public void agentListOpensAgentTabsAndTransferDisablesTheUsersTab() throws Exception {
		server = ChildProcess.server(null);
		ClientGUI gui = Gui.login(server.port, "alice", "alice123");
		new Peer(server.port, "anonymous");
		ChildProcess.await("Anonymous0's tab", () -> gui.chats.get("Anonymous0") != null);
		Peer bob = Peer.agent(server.port, "bob", "bob123");
		JList list = gui.chats.get("Anonymous0").list;
		ChildProcess.await("bob in the list", () -> ((DefaultListModel) list.getModel()).contains("bob"));
		SwingUtilities.invokeAndWait(() -> {
			int bobAt = ((DefaultListModel) list.getModel()).indexOf("bob");
			Rectangle cell = list.getCellBounds(bobAt, bobAt);
			// A click count of 2 makes this a double-click on bob's cell, sent on the event
			// thread.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 1, cell.y + 1, 2, false));
		});
		assertEquals("bob", gui.tab.getTitleAt(gui.tab.getSelectedIndex()));

		// Transfers are typed as "agent-transfer:user".
		Gui.send(gui, "Anonymous0", "bob-transfer:Anonymous0");
		assertEquals("Server:User 'Anonymous0' has been transferred to you.", bob.readUntil("Server:User"));
		ChildProcess.await("Anonymous0's tab disabled", () -> !gui.chats.get("Anonymous0").getMessageBox().isEnabled());
	}

	@Test(timeout = 60000)
	public void clearEmptiesTheChatBox() throws Exception {
		server = ChildProcess.server(null);
		Peer.agent(server.port, "alice", "alice123");
		ClientGUI gui = anonymous();
		Gui.send(gui, "alice", ".clear");
		assertEquals("Cleared all messages\n", Gui.chat(gui, "alice"));
	}

	@Test(timeout = 60000)
	public void closingTheChatWindowLogsOut() throws Exception {
		server = ChildProcess.server(null);
		Peer bob = Peer.agent(server.port, "bob", "bob123");
		// Runs Gui.main in its own process; the "close" argument closes the chat window after
		// login.
		client = new ChildProcess(server.dir, 0, "clientSide.Gui", "" + server.port, "alice", "alice123", "close");
		// The first list still names alice. The next one, sent after her window closes, names only
		// bob.
		bob.readUntil("Server:List:");
		assertEquals("Server:List:bob", bob.read());
		assertEquals(0, client.awaitExit());
	}

	@Test(timeout = 60000)
	public void serverShutdownNoticeIsShownThenTheClientEnds() throws Exception {
		server = ChildProcess.server(null);
		client = new ChildProcess(server.dir, 0, "clientSide.Gui", "" + server.port, "alice", "alice123");
		client.awaitOutput("Logged in");
		// destroy asks for a normal end rather than a forced kill, so the server can still tell
		// its clients.
		server.process.toHandle().destroy();
		assertEquals(0, client.awaitExit());
		// The client's output includes the Main tab text, printed by the shutdown hook in
		// Gui.main.
		assertTrue(client.output(), client.output().contains("<Server>: Server is shutting down, program will now exit"));
	}

	@Test(timeout = 60000)
	public void lostConnectionIsShownAndStopsTheChat() throws Exception {
		server = ChildProcess.server(null);
		ClientGUI gui = Gui.login(server.port, "alice", "alice123");
		// The server is killed, so no shutdown notice arrives and the client sees a lost
		// connection instead.
		server.stop();
		ChildProcess.await("the notice", () -> Gui.chat(gui, "Main").contains("<Server>: Connection to the server has been lost\n"));
		assertFalse(gui.chats.get("Main").getMessageBox().isEnabled());
	}
}
