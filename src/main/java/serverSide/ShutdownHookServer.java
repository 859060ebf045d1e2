package serverSide;

import java.net.ServerSocket;

// This shuts down the running servers.
class ShutdownHookServer extends Thread {

    // reference to the server socket that needs to be closed
    ServerSocket serverSocket;

    // reference to the server class.
    ChatServer server;

    ShutdownHookServer(ChatServer server, ServerSocket socket) {

        this.server = server;
        this.serverSocket = socket;
    }

    /**
     * Users are informed before the server socket is closed.
     */
    public void run() {

        try {

            System.out.println();
            System.out.println("Server shutting down.......");
            System.out.println("Informing all connected users.......");
            // broadcast the server shut down message to all connected users
            server.list(null, 0);

            // close the server socket
            serverSocket.close();

            // wait for the server socket to be closed.
            while (!serverSocket.isClosed()) {
            }

            // Reached only if the broadcast and the close both finished without an exception;
            // otherwise nothing is printed.
            System.out.println("Server is no longer active and listening.");

        } catch (Exception e) {

        }

    }

}
