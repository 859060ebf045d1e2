package serverSide;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.PublicKey;

// class for creating a thread that a client can run on
class NewThread implements Runnable {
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
	/**
	 * True only once registration has put this client in the table. run checks it before the chat
	 * loop.
	 */
	boolean logged = false;
	// set by a failed or blocked login, so that the client may try again
	private boolean retry = false;
	private String name = "";
	private PublicKey pubKey;
	
	// NewThread is a Runnable class and to create thread in constructor Server supplies it with an open Socket connection and server object reference
	NewThread(ChatServer server, Socket connectionSocket, BufferedReader inFromClient) {
		this.server = server;
		this.connectionSocket = connectionSocket;
		this.inFromClient = inFromClient;
	}
	
	public void run() {
		try {
			outToClient = new DataOutputStream(connectionSocket.getOutputStream());
			// The client's key is read before the server's is sent. Every later message uses
			// pubKey.
			pubKey = server.getClientKey(inFromClient, connectionSocket);
			server.sendPublicKey(outToClient);
			// Server waits for registration attempts
			do {
				// Reset before each attempt, so only a new failure repeats the loop. An exception
				// leaves it false, the loop ends, and the socket is closed.
				retry = false;
				registration();
			} while (retry);
			// only registered clients may go on to the chat loop
			if (!logged) {
				connectionSocket.close();
				return;
			}
			// and sits in loop receiving chat messages or logout requests
			clientSentence = server.readIncoming(inFromClient, connectionSocket);
			boolean loop = true;
			
			while (loop) {
				// a connection that ends without a logout is logged out too
				if (clientSentence == null || clientSentence.equals("\\LOGOUT")) {
					logOut();
					loop = false;
				}
				if (loop) {
					sendChat(clientSentence);
					clientSentence = server.readIncoming(inFromClient, connectionSocket);
				}
			}
			connectionSocket.close();
			
		} catch (Exception e) {

		}
	}
	
	// Server handles registration attempts
	private void registration() {
		// Reads a name line and then a password line, in that order.
		try {
			name = server.readIncoming(inFromClient, connectionSocket);
			String passwd = server.readIncoming(inFromClient, connectionSocket);
			
			//get IP address of the client
			String ipAddress = connectionSocket.getRemoteSocketAddress().toString();
			// remove port number from the string.
			ipAddress = ipAddress.split(":",2)[0].toString();
			// remove leading "/" from string.
			ipAddress = (ipAddress).substring(1);	
			
			// An existing name, a wrong password or a blocked address all fail. Every failure
			// raises the block count for the address, whether it is already blocked or not.
			if (server.checkExist(name) || !server.validate(name, passwd) || server.blocked(ipAddress)) {
				if (!server.blocked(ipAddress)) {
					server.incrementBlock(ipAddress);
					failedLogin();
				} else if (server.blocked(ipAddress)) {
					server.incrementBlock(ipAddress);
					blockedLogin();
				}
			} else {
				server.putInTable(name, outToClient, inFromClient, 1, pubKey);
				logged = true;
				successful();	
			}
		} catch (Exception e) {
			
		}
	}
	
	private void successful() {
		try {
			server.sendEncrypt(outToClient, "Server:SUCCESSFUL REGISTRATION", pubKey);
			// send HDAgent the list of available users and user count
			server.updateHDUList();
			logged = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void failedLogin() {
		try {
			server.sendEncrypt(outToClient, "Server:Incorrect username or password", pubKey);
			// Set only after the notice is sent. If sending fails, no retry follows and the
			// connection closes.
			retry = true;
		} catch (Exception e) {
			
		}
	}
	
	private void blockedLogin() {
		try {
			server.sendEncrypt(outToClient,"Server:Too many login attempts, account has been locked for " + server.lockOutTime + " minutes.",pubKey);
			retry = true;
		} catch (Exception e) {
			
		}
	}
	
	private void sendChat(String text) {
		// Lines are "target:text", split at the first colon, so a line without a colon throws here
		// and is only printed. A room partner is tried first. Next is a target found only by
		// returnHDU, which gets a "ServerCmd:" line naming this user before the text.
		try {
			String[] temp = text.split(":", 2);
			Node sendingNode = server.returnNode(temp[0]);
			
			if (server.checkChat(sendingNode) && (server.chatCompanion(sendingNode)).getName().equals(name)) {
					String tempStr = name + ": " + temp[1];
					DataOutputStream tempOut = sendingNode.getOutput();
					server.sendEncrypt(tempOut, tempStr, sendingNode.getPubKey());		
			} else if (sendingNode == null && server.returnHDU(temp[0]) != null) {
				sendingNode = server.returnHDU(temp[0]);
				String tempStr = name + ": " + temp[1];
				DataOutputStream tempOut = sendingNode.getOutput();
				server.sendEncrypt(tempOut, "ServerCmd:" + name, sendingNode.getPubKey());
				server.sendEncrypt(tempOut, tempStr, sendingNode.getPubKey());
			} else if (server.returnHDU((temp[0].split("-",2))[0]) != null && (temp[0].split("-",2))[1].equals("transfer") && (server.checkChat(server.returnNode(temp[1])) && ((server.chatCompanion(server.returnNode(temp[1])).getName().equals(name) && !server.returnHDU((temp[0].split("-",2))[0]).getName().equals(name)) ))) {
				// Reached for "agent-transfer:user" when this user is user's partner and agent is
				// someone else. e.g. "bob-transfer:Anonymous0" moves Anonymous0 to bob.
				server.transfer(server.returnNode(temp[1]), server.returnHDU((temp[0].split("-",2))[0]));
			} 
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	// Server logs out requesting Client
	private void logOut() {
		try {
			server.sendEncrypt(outToClient, "Server:Good Bye", pubKey);
		} catch (Exception e) {

		}	
		// if client that requested log out is still active, remove from table and update HD agent of new available user list
		if(server.checkExist(name)) {
			server.takeOut(name);
			// send HDAgent the list of available users and user count
			server.updateHDUList();
		}
	}
}
