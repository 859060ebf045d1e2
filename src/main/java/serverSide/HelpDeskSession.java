package serverSide;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.PublicKey;

/*
 * Class: HelpDeskSession 
 * Description: This class is in charge of handling a
 * 		user's connection, Login, and eventual disconnect
 */
final class HelpDeskSession implements Runnable {
	private Socket socket;
	private ChatServer server;
	private DataOutputStream outputStream;
	private BufferedReader reader;

	private String incomingMessage;
	private String username;

	private PublicKey clientKey;
	// set once the login has succeeded
	private boolean authenticated = false;
	
	/**
	 * The output stream is only opened in run, so nothing can be sent to the client before then.
	 */
	HelpDeskSession(ChatServer server, Socket socket, BufferedReader reader) {
		this.username = "";
		this.incomingMessage = "";
		this.server = server;
		this.socket = socket;
		this.reader = reader;
	}
	
	@Override
	public final void run() {
		try {
			this.outputStream = new DataOutputStream(this.socket.getOutputStream());
			// The keys are swapped before any login line is read, because every later message is
			// encrypted with clientKey.
			clientKey = ChatServer.readClientKey(reader, this.socket);
			server.sendPublicKey(outputStream);
			
			this.handleAuthentication();
			// only an authenticated user may go on to the message loop
			if (!this.authenticated) {
				this.socket.close();
				return;
			}
			// The first chat line is read here; the loop below reads each one after it.
			this.incomingMessage = server.readEncryptedMessage(this.reader, this.socket);

			boolean loggedIn = true;

			while (loggedIn) {

				// a connection that ends without a logout is logged out too
				if (this.incomingMessage == null || this.incomingMessage.equals("\\LOGOUT")) {
					handleLogout();
					loggedIn = false;
				}
				
				if (loggedIn) {
					handleLoggedIn();
					
					this.incomingMessage = this.server.readEncryptedMessage(this.reader,this.socket);
				}

			}
			this.socket.close();

		} catch (Exception ex) {
		}
	}
	
	/**
	 * Reads a username line and then a password line. A name already online, a wrong password and
	 * a locked-out address all fail. Each failure records a failed login for the address, sends a
	 * notice, and calls this method again, so every retry adds a stack frame. A failed send ends
	 * the retries, and authenticated stays false.
	 */
	private void handleAuthentication() {
		try {
			this.username = server.readEncryptedMessage(reader, this.socket);
			String password = server.readEncryptedMessage(reader, this.socket);
			String stringIP = this.socket.getRemoteSocketAddress()
					.toString();
			// The remote address prints as "/host:port". Keeping the text before the first colon
			// and dropping the slash gives "host".
			String IP = stringIP.split(":", 2)[0].toString()
					.substring(1);
			if ((this.server.isOnline(this.username))
					|| (!this.server.authenticate(this.username, password))
					|| (this.server
							.isLockedOut(IP))) {
				if (!this.server.isLockedOut(IP)) {
					this.server.recordFailedLogin(IP);
					try {
						server.sendEncrypted(this.outputStream, 
								"Server:Incorrect username or password", clientKey);
						this.handleAuthentication();
					} catch (Exception e) {
						return;
					}
				} else {
					if (!this.server.isLockedOut(IP)) {
						return;
					}

						this.server
								.recordFailedLogin(IP);

					try {
						server.sendEncrypted(
									this.outputStream,
									"Server:Too many login attempts, "
											+ "account has been locked for "
											+ this.server.lockoutTime
											+ " minutes.", clientKey);
							this.handleAuthentication();
					} catch (Exception e) {
						return;
					}
				}
			} else {
				this.server.addUser(this.username,
						this.outputStream, 1, clientKey);
				this.authenticated = true;
				try {
					server.sendEncrypted(
								this.outputStream,
								"Server:SUCCESSFUL REGISTRATION", clientKey);
						// The list goes out after the success notice, so the new user gets its
						// confirmation first.
						this.server.broadcastUserList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
	}

	
	private void handleLogout() {
		try {
			server.sendEncrypted(this.outputStream,
					"Server:Good Bye", clientKey);
		} catch (Exception e) {
		}
		// Checked first so that removeUser and the broadcast only happen for a name still in the
		// table.
		if (this.server.isOnline(this.username)) {
			this.server.removeUser(this.username);
			this.server.broadcastUserList();
		}
	}
	

	/**
	 * Lines are "target:text", split at the first colon only, so the text may hold colons. Rooms
	 * take priority. Next comes a target known only to getLoggedInUser, which gets a "ServerCmd:"
	 * line naming this user before the text. A line with no colon throws and is only printed.
	 */
	private void handleLoggedIn() {
		try {
			String[] address = this.incomingMessage.split(":", 2);
			HelpDeskAgent sender = this.server.getConnectedUser(address[0]);

			if ((this.server.isInRoom(sender))
					&& (this.server.getPartner(sender).getName()
							.equals(this.username))) {
				// e.g. "bob:hi" from alice reaches bob as "alice: hi".
				String outgoingMessage = this.username + ": " + address[1];
				DataOutputStream destStream = sender.getOutputStream();
				this.server.sendEncrypted(destStream, outgoingMessage,
						sender.getPublicKey());
			} else if ((sender == null)
					&& (this.server.getLoggedInUser(address[0]) != null)) {
				HelpDeskAgent destinationUser = this.server
						.getLoggedInUser(address[0]);
				String outgoingMessage = this.username + ": " + address[1];
				DataOutputStream destStream = destinationUser
						.getOutputStream();
				// The "ServerCmd:" line must go before the text itself.
				this.server.sendEncrypted(destStream, "ServerCmd:"
						+ this.username, destinationUser
						.getPublicKey());
				this.server.sendEncrypted(destStream, outgoingMessage,
						destinationUser.getPublicKey());
			} else if ((this.server.getLoggedInUser(address[0]
					.split("-", 2)[0]) != null)
					&& (address[0].split("-", 2)[1]
							.equals("transfer"))
					&& (this.server
							.isInRoom(this.server
									.getConnectedUser(address[1])))
					&& (!this.server
							.getLoggedInUser(
									address[0].split("-",
											2)[0]).getName()
							.equals(this.username))
					&& (this.server
							.getPartner(
									this.server
											.getConnectedUser(address[1]))
							.getName().equals(this.username)))
				this.server.transferUser(
						this.server.getConnectedUser(address[1]),
						this.server.getLoggedInUser(
								address[0].split("-",
										2)[0]));
		} catch (Exception e) {
			System.out.println(e);
		}
	}
}
