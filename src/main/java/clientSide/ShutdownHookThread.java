/*
 * Logs the client out when this thread runs while the socket is still open. It sends an encrypted
 * logout command through the GUI, then shuts socket input and closes the output stream and the
 * socket. The setters can swap in a new socket, stream or GUI before it runs.
 */
package clientSide;

import java.io.DataOutputStream;
import java.net.Socket;

class ShutdownHookThread extends Thread{

	Socket clientSocket;
	ClientGUI parent;
	DataOutputStream outToServer;

	public void setClientSocket(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}


	public void setOutToServer(DataOutputStream outToServer) {
		this.outToServer = outToServer;
	}


	ShutdownHookThread(ClientGUI clientGUI, Socket clientSocket, DataOutputStream out){
		this.parent = clientGUI;
		this.clientSocket = clientSocket;
		this.outToServer = out;
	}

	public void run(){

		try {
			// An already closed socket, as after the normal goodbye path, means nothing is sent or
			// closed.
			if(!this.clientSocket.isClosed()){
				System.out.println();
				System.out.println("A little rude to exit like that, but thats okay......");
				parent.sendEncrypted("\\LOGOUT");
				System.out.println("I will proceed to clean up your mess");

				// Logout is sent before closing so it can still reach the server, and any
				// exception is only printed.
				this.clientSocket.shutdownInput();
				this.outToServer.close();
				this.clientSocket.close();
			}


		} catch (Exception e) {
			System.out.println(e);
		}

	}

	public void setClientGUI(ClientGUI clientGUI) {
		this.parent = clientGUI;

	}
}
