/*
 * Reads a client's first line on its own thread and stores it as the dispatcher's client type. It
 * then interrupts the thread it was constructed with, waking the dispatcher's two-second wait.
 */
package serverSide;

import java.io.BufferedReader;
import java.io.IOException;

public final class LoginReader implements Runnable
{
	private BufferedReader reader = null;
	private ClientDispatcher dispatcher = null;
	private Thread loginThread = null;
	
	public LoginReader(Thread loginThread, ClientDispatcher dispatcher, BufferedReader reader, ChatServer server)
	{
		this.loginThread = loginThread;
		this.dispatcher = dispatcher;
		this.reader = reader;
	}
	
	public final void run()
	{
		try
		{
			// Blocks until a line arrives. At end of stream the line is null, which the dispatcher
			// treats as an unknown type.
			String line = reader.readLine();
			dispatcher.setClientType(line);
			// Must follow setClientType so the woken thread already sees the type.
			loginThread.interrupt();
		}
		catch(IOException exception)
		{
			exception.printStackTrace();
		}
	}
}
