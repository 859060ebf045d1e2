package serverSide;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.PublicKey;

final class ClientSession implements Runnable
{
	private PublicKey publicKey;
	private ChatServer server;
	private BufferedReader reader;
	private DataOutputStream out;
	private String line = "";
	private String message = "";
	private String userName = "";
	private Socket socket;
	
	ClientSession(ChatServer server,Socket socket, BufferedReader reader)
	{
		this.server = server;
		this.socket = socket;
		this.reader = reader;
	}
	
	public final void run()
	{
		try
		{
			out = new DataOutputStream(socket.getOutputStream());
			publicKey = ChatServer.exchangeKeys(reader, socket);
			server.sendPublicKey(out);
			assignAnonymousName();
			HelpDeskAgent agent = server.findAvailableAgent();
			
			if (agent != null)
			{
				message = "Server:Welcome to the Panda Chat server lobby "+  userName + "!";
				server.sendMessage(out, message, publicKey);
			    server.sendMessage(out, "Server:Help-Desk Agent " + agent.getName() + " has been assigned to you.", publicKey);
			    server.assignUser(userName, agent);
			    
		    	line = server.readMessage(reader,socket);
				while(!line.equals("\\LOGOUT"))
				{
					handleClientRequests(line);
					line = server.readMessage(reader,socket);
				}
			    
			    try
			    {
			    	server.sendMessage(out, "Server:Good Bye", publicKey);
			    }
			    catch(Exception exception) {}
				
				if (server.hasUser(userName))
					server.disconnectUser(userName);
			    return;
			}
			else
			{
				server.sendMessage(out, "Server:Unable to locate any Help-Desk users to chat with",publicKey);
			    server.removeUser(userName);
			}
		}
		catch (Exception exception){}
		return;
	}
	
	// Forwards a "agentName:text" line to the assigned agent if the name matches
	private void handleClientRequests(String line)
	{
		try
		{
			if (server.isAgentConnected(server.getAssignedAgent(userName)))
			{
				HelpDeskAgent agent = server.getAgent(server.getAssignedAgent(userName));
				if (line.split(":", 2)[0].equals(agent.getName()))
				{
					String text = userName + ": " + line.split(":", 2)[1];
					DataOutputStream stream = agent.getOutputStream();
					server.sendMessage(stream, text, server.getAgent(server.getAssignedAgent(userName)).getPublicKey());
				}
			}
		}
		catch (Exception exception)
		{
			System.out.println(exception);
		}
	}
	
	private void assignAnonymousName()
	{
		int count = 0;
		while (server.hasUser("Anonymous" + count))
			count++;
		
		userName = "Anonymous" + count;
		server.addUser(userName, out, 0,publicKey);
	}

}
