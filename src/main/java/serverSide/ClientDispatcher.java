/*
 * Decides which kind of session serves each accepted connection. A LoginReader thread reads the
 * first line as the client type and interrupts a waiting thread, while run sleeps for up to two
 * seconds. An interrupt hands the socket and the same reader to a ClientSession or a
 * HelpDeskSession, chosen by type. Running out the sleep, or an unknown type, drops the connection
 * from the server and closes the socket. The type is shared through setClientType, so the reader
 * must set it before it interrupts.
 */
package serverSide;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;

final class ClientDispatcher implements Runnable
{
	private Socket socket;
	private ChatServer server;
	private Thread loginThread;
	private BufferedReader reader;
	private String clientType = "";
	
	ClientDispatcher(ChatServer server, Socket socket, BufferedReader reader)
	{
		this.server = server;
		this.socket = socket;
		this.reader = reader;
	}
	
	public final void run()
	{
		try
		{
			LoginReader loginReader = new LoginReader(loginThread,this,reader,server);
			Thread thread = new Thread(loginReader);
			thread.start();	
			// Waits for the login line. The sleep ends early with InterruptedException only when
			// this thread is interrupted, which LoginReader does to the thread it was given.
			Thread.sleep(2000);
			// On timeout, any type that arrives late is discarded before the connection is
			// removed.
			clientType = "";
			String remoteAddress = this.socket.getRemoteSocketAddress().toString();
			// Keeps the part before the first colon and drops its first character, so a remote
			// address printed as "/host:port" becomes "host", the key passed to removeConnection.
			String address = remoteAddress.split(":", 2)[0].toString();
			address = address.substring(1);
			server.removeConnection(address, socket);
			socket.close();
			
		}
		catch(InterruptedException exception)
		{
			String remoteAddress = this.socket.getRemoteSocketAddress().toString();
			String address = remoteAddress.split(":", 2)[0].toString();
			address = address.substring(1);
			server.removeConnection(address, socket);
			// Types must match exactly. A null type, which the reader stores at end of stream,
			// falls through to the closing branch.
			if("anonymous".equals(clientType))
			{
				ClientSession clientSession = new ClientSession(server,socket, reader);
				Thread thread = new Thread (clientSession);
				thread.start();
			}
			else if("help-desk".equals(clientType))
			{
				   HelpDeskSession helpDeskSession = new HelpDeskSession(server,socket, reader);
				   Thread thread = new Thread(helpDeskSession);
				   thread.start();
			}
			else
			{
				// the client left or announced no known type
				try
				{
					socket.close();
				}
				catch (IOException closeException) {}
			}
		}
		catch (IOException exception)
		{
			System.out.println("IO exception");
		}
		catch (Exception exception)
		{
			System.out.println("Something got weird");
			exception.printStackTrace();
		}
	}

	public final void setClientType(String clientType) 
	{
		this.clientType = clientType;
	}

	public final void setLoginThread(Thread loginThread) 
	{
		this.loginThread = loginThread;
	}
}
