package serverSide;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;

/**
 * Gives a new connection up to 2000 ms to announce its type. It then hands the connection to
 * NewThreadAnon or NewThread, or closes it.
 */
class NewThreadIncoming implements Runnable {
    private ChatServer server;
    private Socket connectionSocket;
    private BufferedReader inFromClient;
    private String type = "";
    private Thread thread;
    


    NewThreadIncoming(ChatServer server, Socket connectionSocket, BufferedReader inFromClient) {
        this.server = server;
        this.connectionSocket = connectionSocket;
        this.inFromClient = inFromClient;
    }

    public void run() {

        try {
            // waits for the client to announce its type; the timeout thread interrupts this one when it arrives
            NewThreadTimeout time = new NewThreadTimeout(this.thread,this,inFromClient,server);
            // setThread must be called before run, because the field is passed to the timeout
            // thread only once, here.
            Thread ack = new Thread(time);
            ack.start();
            // Getting past the sleep means no interrupt came within 2000 ms, so the connection is
            // dropped.
            Thread.sleep(2000);
            type = "";
            
            

            // get IP address of the client
            String ipAddress = connectionSocket.getRemoteSocketAddress().toString();
            // remove port number from the string.
            ipAddress = ipAddress.split(":", 2)[0].toString();
            // remove leading "/" from string.
            ipAddress = (ipAddress).substring(1);

            // remove connected socket from the unknownConnList
            server.removeUnknown(ipAddress, connectionSocket);
            // close the connection, as the client did not announce its type in time
            connectionSocket.close();

        	} catch (InterruptedException e){
        		           	
        		String ipAddress = connectionSocket.getRemoteSocketAddress().toString();
        		// remove port number from the string.
        		ipAddress = ipAddress.split(":", 2)[0].toString();
        		// remove leading "/" from string.
        		ipAddress = (ipAddress).substring(1);
        		// Leaves the unknown list in every outcome, before the socket is handed on or
        		// closed.
        		server.removeUnknown(ipAddress, connectionSocket);
           
                // equals is called on the literal, so a null type falls to the close branch.
                if("anonymous".equals(type)) {
                    NewThreadAnon anon = new NewThreadAnon(server, connectionSocket, inFromClient);
                    Thread anonThread = new Thread(anon);
                    anonThread.start();
                }
                else if("help-desk".equals(type)) {
                    // set up per client thread for receiving future messages
                    NewThread system = new NewThread(server, connectionSocket, inFromClient);
                    Thread client = new Thread(system);
                    client.start();
                }
                else {
                    // close the connection, as the client left or announced no known type
                    try {
                        connectionSocket.close();
                    } catch (IOException closeException) {
                    }
                }
        	} catch (IOException e) {
            System.out.println("IO exception");
        } catch (Exception e) {
            // catch all exception
            System.out.println("Something got weird");
            e.printStackTrace();
        } 


    }

    
    public Socket getConnectionSocket() {
        return connectionSocket;
    }

    /**
     * Must be set before this thread is interrupted, because the catch reads type right after the
     * interrupt.
     */
    public void setType(String type) {
		this.type = type;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}
}
