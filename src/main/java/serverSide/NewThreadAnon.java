package serverSide;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.PublicKey;

// class for creating a thread that an anonymous client can run on
class NewThreadAnon implements Runnable {
	// connectionSocket and inFromClient provide reference to open connection
	private Socket connectionSocket;
	// server is used to reference ChatServer methods and data
	private ChatServer server;
	// outToClient is DataOutputStream for Per Client thread which Server can use to write to Client socket.
	private DataOutputStream outToClient;
	// inFromClient is BufferedReader which Server can use to read from Client socket
	private BufferedReader inFromClient;
	// other variables to be used in Server functionality - not static as they differ between threads
	private String outSentence = "";
	private String clientSentence = "";
	private String name = "";
	private PublicKey pubKey;
	
	// NewThreadAnon is a Runnable class and to create thread in constructor Server supplies it with an open Socket connection and server object reference
	NewThreadAnon(ChatServer server, Socket connectionSocket, BufferedReader inFromClient) {
		this.server = server;
		this.connectionSocket = connectionSocket;
		this.inFromClient = inFromClient;
	}
	
	public void run() {
		try {
			outToClient = new DataOutputStream(connectionSocket.getOutputStream());
			pubKey = server.getClientKey(inFromClient,connectionSocket);
			server.sendPublicKey(outToClient);
			// anonymous user is registered "anonymously" (creates a lobby member entry for anonymous)
			setAnonymous();
			// locates an available live chat agent
			Node deskNode = server.seekChat();
			// available live chat user has been located and chat set up
			if (deskNode != null) {
				// The lobby entry must already exist here, since name is set by setAnonymous.
				outSentence = "Server:Welcome to the Panda Chat server lobby " + name + "!";
				server.sendEncrypt(outToClient, outSentence, pubKey);
				server.sendEncrypt(outToClient, "Server:Help-Desk Agent " + deskNode.getName() + " has been assigned to you.", pubKey);
				// The pairing is made only after both notices are sent.
				server.setChat(name, deskNode);
				clientSentence = server.readIncoming(inFromClient, connectionSocket);
				// loop for chat messages and termination; a connection that ends without a logout ends it too
				while (clientSentence != null && !clientSentence.equals("\\LOGOUT")) {
					sendChat(clientSentence);
					clientSentence = server.readIncoming(inFromClient, connectionSocket);
				}
				// Reached for both a logout line and a closed connection.
				logOut();
			} else {
				// there were no available live chat agents
				server.sendEncrypt(outToClient, "Server:Unable to locate any Help-Desk users to chat with", pubKey);
				// Frees the name taken by setAnonymous when no agent was found.
				removeAnonymous();
			}
			
		} catch (Exception e) {
		}
	}
	
	// adds anonymous user to Server lobby list
	private void setAnonymous() {
		// creates a unique name for anonymous agent
		int i = 0;
		
		// one anonymous user at a time, so that two never take the same name
		synchronized (server) {
			// Names run Anonymous0, Anonymous1, and so on. The lowest free number is taken, so a
			// freed name is reused. The check and putInTable must stay in one block.
			while (server.checkExist("Anonymous" + i)) {
				i++;
			}
			
			name = "Anonymous" + i;
			server.putInTable(name, outToClient, inFromClient, 0, pubKey);
		}
	}
	
	// handles anyone who started with anonymous role
	private void removeAnonymous() {
		server.removeAnon(name);
	}
	
	// method for sending chat between two users
	private void sendChat(String text) {
		// A line is dropped unless this user has a partner and the line is addressed to that
		// partner.
		try {
			// checks to make sure this anonymous user has a live chat agent accredited to them
			if ( server.checkChat(server.returnNode(name)) ) {
				// stores the live chat agent as the returning node
				Node sendingNode = server.chatCompanion(server.returnNode(name));
				// checks that the message is addressed to the live chat agent assigned to this user
				if (text.split(":",2)[0].equals(sendingNode.getName())) {
					// e.g. "alice:hello" from Anonymous0 reaches alice as "Anonymous0: hello".
					String tempStr = name + ": " + text.split(":",2)[1];
					DataOutputStream tempOut = sendingNode.getOutput();
					server.sendEncrypt(tempOut, tempStr, server.chatCompanion(server.returnNode(name)).getPubKey());
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	// allows anonymous users to log out - clears table entry
	private void logOut() {
		try {
			server.sendEncrypt(outToClient, "Server:Good Bye", pubKey);
		} catch (Exception e) {

		}	
		// Checked first so a name already gone is not taken out again.
		if (server.checkExist(name)) {
			server.takeOut(name);
		}
	}
}
