/*
 * When run, this thread prints shutdown notices, calls the server's listUsersOrShutdown with 0 and
 * then closes the listening socket.
 */
package serverSide;

import java.net.ServerSocket;

final class ShutdownThread extends Thread
{
	private ServerSocket serverSocket;
	private ChatServer server;
	
	ShutdownThread(ChatServer server, ServerSocket serverSocket)
	{
		this.server = server;
		this.serverSocket = serverSocket;
	}
	
	public final void run()
	{
		try
		{
			System.out.println();
			System.out.println("Server shutting down.......");
			System.out.println("Informing all connected users.......");
			server.listUsersOrShutdown(0);
			serverSocket.close();
			// Spins until isClosed reports true before printing the final notice. Any exception
			// skips that notice silently.
			while(!serverSocket.isClosed()){}
			System.out.println("Server is no longer active and listening.");
		}
		catch(Exception exception){}
		return;
	}
}
