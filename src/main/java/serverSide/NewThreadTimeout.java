/*
 * Blocks reading the client's first line and stores it as the parent's type. It then interrupts
 * the thread the parent got through setThread, cutting short its sleep.
 */
package serverSide;

import java.io.BufferedReader;
import java.io.IOException;

public class NewThreadTimeout implements Runnable {
	BufferedReader inFromClient = null;
	NewThreadIncoming parent = null;
	Thread thread = null;
	private ChatServer server;


	public NewThreadTimeout(Thread thread,NewThreadIncoming newThreadIncoming, BufferedReader inFromClient, ChatServer server) {
		this.thread = thread;
		parent = newThreadIncoming;
		this.inFromClient = inFromClient;
		this.server = server;
	}


	public void run() {
			try {
				String temp = inFromClient.readLine();
				parent.setType(temp);
				thread.interrupt();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	

}
