/*
 * Runs one anonymous client's chat. After the public keys are swapped, it registers the first free
 * "AnonymousN" name, asks the server for the least busy help-desk agent and pairs the two. Each
 * encrypted line read afterwards goes to handleClientRequests, which encrypts the text under the
 * agent's key and writes it to the agent's stream. The loop stops at end of input or on a
 * "\LOGOUT" line, and the user is then removed from the server. Any exception in run ends the
 * session silently.
 */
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
			// The client's key is read first and the server's key sent second, which fixes the
			// handshake order the client must follow. Both steps must finish before
			// assignAnonymousName, which registers out and publicKey.
			publicKey = ChatServer.readClientKey(reader, socket);
			server.sendPublicKey(out);
			assignAnonymousName();
			HelpDeskAgent agent = server.getLeastBusyUser();
			
			if (agent != null)
			{
				message = "Server:Welcome to the Panda Chat server lobby "+  userName + "!";
				server.sendEncrypted(out, message, publicKey);
			    server.sendEncrypted(out, "Server:Help-Desk Agent " + agent.getName() + " has been assigned to you.", publicKey);
			    server.pairUser(userName, agent);
			    
		    	line = server.readEncryptedMessage(reader,socket);
				// a connection that ends without a logout ends the chat too
				while(line != null && !line.equals("\\LOGOUT"))
				{
					handleClientRequests(line);
					line = server.readEncryptedMessage(reader,socket);
				}
			    
			    try
			    {
			    	// The good-bye is best effort, since the client may already be gone.
			    	server.sendEncrypted(out, "Server:Good Bye", publicKey);
			    }
			    catch(Exception exception) {}
				
				if (server.isOnline(userName))
					server.removeUser(userName);
			    return;
			}
			else
			{
				server.sendEncrypted(out, "Server:Unable to locate any Help-Desk users to chat with",publicKey);
			    // The name was registered before the agent lookup, so it is removed again when no
			    // agent is found.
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
			// Forwards only while the user sits in a room, and only if the text before the first
			// colon equals the partner agent's name. Example: from Anonymous2, "Desk1:hello"
			// reaches agent Desk1 as "Anonymous2: hello". Other lines are dropped.
			if (server.isInRoom(server.getConnectedUser(userName)))
			{
				HelpDeskAgent agent = server.getPartner(server.getConnectedUser(userName));
				if (line.split(":", 2)[0].equals(agent.getName()))
				{
					String text = userName + ": " + line.split(":", 2)[1];
					DataOutputStream stream = agent.getOutputStream();
					server.sendEncrypted(stream, text, server.getPartner(server.getConnectedUser(userName)).getPublicKey());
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
		// Probes names from 0 upward. With Anonymous0 and Anonymous1 online, the loop stops at 2.
		int count = 0;
		while (server.isOnline("Anonymous" + count))
			count++;
		
		userName = "Anonymous" + count;
		// Registers the name with the stream and key set earlier in run, and 0 as the third value.
		server.addUser(userName, out, 0,publicKey);
	}

}
