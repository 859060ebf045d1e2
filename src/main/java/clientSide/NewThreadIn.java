package clientSide;

import java.io.BufferedReader;
import java.net.Socket;
import java.security.PrivateKey;

//This class runs in a dedicated thread for reading incoming messages from server

class NewThreadIn implements Runnable{
	private BufferedReader dataIn;
	private Socket clientSocket;
	private ClientGUI frame;
	
	NewThreadIn(ClientGUI clientGUI, Socket clientSocket, BufferedReader dataIn, PrivateKey privKey){
		this.frame = clientGUI;
		this.clientSocket = clientSocket;
		this.dataIn = dataIn;
	}
		
	/**
	 * Reads until the server says Good Bye. Any failure, including a null from readIncoming
	 * reaching trim(), ends in the catch below.
	 */
	public void run() {
		try{
			String message ="";
			String[] temp = null;
			Boolean loop = true;
			Boolean skip = false;
		
			while(loop){				
				message = frame.readIncoming(dataIn, clientSocket).trim();
				
				
				//For use only by HDU (refreshing the list of HDUs)
				if(message.split(":",3).length == 3){
					temp = message.split(":",3);
					if(temp[0].equals("Server") && temp[1].equals("List")){
						frame.refreshList(temp[2].split(":"));
						skip = true;
					}
				}

				//For use only by HDU (when anon request for chat):
				if(message.startsWith("Server:User '")){
					// The quoted part is the name: "Server:User 'Anonymous3' has been assigned to
					// you." gives "Anonymous3".
					temp = message.split("'",3);
					if(!frame.tabExists(temp[1])){//if tab does not exist:
						frame.makeTab(temp[1]);//make new tab
					}else{//else if tab exists:
						frame.enableMsg(temp[1]);
					}
					
					if(frame.tabExists("Main")) {//Check if tab is Main:
						frame.removeTab("Main");
					}
				}				
				//For use only by Anon (when connecting to HDU):
				else if(message.startsWith("Server:Help-Desk Agent ")){
					temp = message.split(" ",4);
					//Listening to HDU for connection
					if(!frame.tabExists(temp[2])){//if tab does not exist:
						frame.makeTab(temp[2]);//make a new tab with HDU name
					}
					
					if(frame.tabExists("Main")) {//Check if tab is Main:
						frame.removeTab("Main");
					}					
				}
				//Checking for disconnected user in order to disable chat
				else if(message.endsWith(" has left the chat.") || message.endsWith(" has been successfully transferred.")){
					// substring(7) drops "Server:", so "Server:bob has left the chat." gives
					// "bob". That name must be in chats.
					String name = message.split(" ",2)[0].substring(7);
					frame.disableMsg(name);
				}
				//Checking if transferred:
				else if(message.startsWith("Server:You have been transferred to: ")){
					String name = message.split("'",3)[1];
					
					//disable everyone's message text box before adding new tab
					frame.disableAllMsg();
					
					if(!(frame.tabExists(name))){//if tab does not exist:
						frame.makeTab(name);//make new tab
					}else{
						frame.enableMsg(name);
					}
				}
				
				else if(message.startsWith("ServerCmd:")){
					if(!frame.tabExists(message.split(":",2)[1])){
						frame.makeTab(message.split(":",2)[1]);
					}
				}				
				
				//Send ONLY non-command messages to GUI.
				if(!message.split(":")[0].equals("ServerCmd") && !skip){
					frame.showTxt(message);
				}
				
				//Breaking out of Loop when successfully disconnected
				if(message.equals("Server:Good Bye") || message.endsWith("\nServer:Good Bye")){
					clientSocket.close();
					System.out.println();
					System.out.println("Please wait as socket is properly closed...");
					while(!clientSocket.isClosed());
					System.out.println("Thank you for waiting, program will now exit");
					System.exit(0);
				}
				
				
				// skip applies to the current message only.
				skip = false;
			}			
		}catch(Exception e){
			// the connection is gone or a message could not be read: say so and stop the chat
			e.printStackTrace();
			frame.showTxt("Server:Connection to the server has been lost");
			frame.disableAllMsg();
		}
	}
}
