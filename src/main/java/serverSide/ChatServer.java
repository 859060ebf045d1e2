package serverSide;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/*
 * Class: ChatServer
 * Description: This class is in charge of setting up a Server socket that listens for
 * 	client Socket connections  
 */
public class ChatServer{
    /**
     * Anonymous users by name (type 0 in putInTable) and help-desk users by name. chats maps each
     * anonymous Node to its help-desk Node, and a help-desk Node's count is the number of users
     * mapped to it.
     */
    private Hashtable<String, Node> clientNames = new Hashtable<String,Node>();
    private Hashtable<String, Node> helperNames = new Hashtable<String,Node>();
    /**
     * Per IP: connections not yet authenticated, with their sockets in arrival order.
     */
    private Hashtable<String, Node> unknownNames = new Hashtable<String,Node>();
    private Hashtable<Node, Node> chats = new Hashtable<Node,Node>();
    /**
     * Per IP: failed login attempts and when the lock began.
     */
    private Hashtable<String, Node> blockList = new Hashtable<String,Node>();

    private String configFile = "res/Config.txt";
    private String authFile = "res/passwd";
    private PrivateKey privKey;
    private PublicKey pubKey;
    private CipherHelperS ch;
    
    //Public variable values obtained from config file
    public int connectionTimeout = 2000;
    public int maxConcurrentUnknown = 5;
    public int maxConnectionAttempts = 5;
    public int lockOutTime = 5;
    public int singleIPConnections = 50;

	/**
	 * The same bookkeeping for HelpDeskAgent: connectedUsers holds anonymous users (type 0 in
	 * addUser), loggedInUsers help-desk users, chatRooms each user's agent, and loginAttempts
	 * failures by IP.
	 */
	private Hashtable<String, HelpDeskAgent> connectedUsers = new Hashtable<String, HelpDeskAgent>();
	private Hashtable<String, HelpDeskAgent> loggedInUsers = new Hashtable<String, HelpDeskAgent>();
	private Hashtable<String, HelpDeskAgent> connectionsByHost = new Hashtable<String, HelpDeskAgent>();
	private Hashtable<HelpDeskAgent, HelpDeskAgent> chatRooms = new Hashtable<HelpDeskAgent, HelpDeskAgent>();
	private Hashtable<String, HelpDeskAgent> loginAttempts = new Hashtable<String, HelpDeskAgent>();
	private String configFilePath = "res/Config.txt";
	private String passwordFilePath = "res/passwd";

	private PrivateKey privateKey;
	private PublicKey publicKey;
	private RsaCipherHolder rsaHolder;
	private int authenticationAttempts = 5;

	public int lockoutTime = 5;

	//****************	Main Server Body and Setup *****************
    public ChatServer(int port) throws Exception{

    	//Exiting if support files do not exist
    	if(!checkAllFiles()) {
    		System.exit(0);
    	}

    	//Reading in configuration settings
    	readConfig();
    	
    	//Generating and transferring keys
		pubKey = generateRSA();
		ch = new CipherHelperS();
		ch.setPrivKey(privKey);

    	// Must be set before SSLServerSocketFactory.getDefault(), since the default context reads
    	// these once per JVM.
    	System.setProperty("javax.net.ssl.keyStore", "res/mySrvKeystore");
		System.setProperty("javax.net.ssl.keyStorePassword", "123456");

		SSLServerSocketFactory sslserversocketfactory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
		SSLServerSocket welcomeSocket = (SSLServerSocket)sslserversocketfactory.createServerSocket(port);
		
		//Creating Shutdown Thread for SSL Server Socket
		Thread t = new ShutdownHookServer(this,welcomeSocket);
		Runtime.getRuntime().addShutdownHook(t);
    	
        // Never ends normally; only an exception from accept leaves it.
        while(true){
        	SSLSocket connectionSocket = (SSLSocket)welcomeSocket.accept();			
				DataOutputStream out = new DataOutputStream(connectionSocket.getOutputStream());
				//One char a byte, so that the bytes of a message are read from the same buffer as its length line
				BufferedReader inFromClient = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream(), "ISO-8859-1"));				
				String ipAddress = connectionSocket.getRemoteSocketAddress().toString();
				ipAddress = ipAddress.split(":",2)[0].toString().substring(1);
				
				//Tracking unauthenticated connections per IP, dropping the oldest when over the limit
				if(!unknownNames.containsKey(ipAddress)){
					Node n = new Node();
					n.setName(connectionSocket.getRemoteSocketAddress().toString());
					n.setIpAddress(ipAddress);
					n.setUnknown(1);
					n.getConnectList().add(connectionSocket);
					unknownNames.put(ipAddress,  n);
				}else if(unknownNames.containsKey(ipAddress) && unknownNames.get(ipAddress).getUnknown() < maxConcurrentUnknown){
					unknownNames.get(ipAddress).setUnknown(unknownNames.get(ipAddress).getUnknown()+1);
					unknownNames.get(ipAddress).getConnectList().add(connectionSocket);
				}else{
					// Over the limit the new socket is still served. With a maximum of 5, a sixth
					// connection from one IP closes that IP's oldest, and the count stays at 5.
					SSLSocket oldest = unknownNames.get(ipAddress).getConnectList().remove(0);
					unknownNames.get(ipAddress).getConnectList().add(connectionSocket);
					oldest.getInputStream().close();
					oldest.close();
				}
					
				NewThreadIncoming w = new NewThreadIncoming(this, connectionSocket, inFromClient );
				Thread m  = new Thread(w);
				// The worker gets its own thread object before it starts.
				w.setThread(m);
				m.start();				
        	}	
    }
    
	public PrivateKey getPrivKey() {
		return privKey;
	}
	

	    
    //*********************	Config and Authorization Functionality and Getters *****************
	private PublicKey generateRSA() {
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
			keyPairGenerator.initialize(1024);
			KeyPair keyPair = keyPairGenerator.genKeyPair();
			privKey = keyPair.getPrivate();
			return keyPair.getPublic();
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Problems with generating RSA keys.");
			System.out.println("Cannot continue operation without generating keys.");
			System.exit(0);
		}
		return null;
	}
    
	private boolean checkAllFiles() {

		boolean check = true;

		if(!(new File(configFile)).isFile()){
			System.out.println("Config file missing! Supposed to be in .\\res\\Config.txt");
			check = false;
		}
		if(!(new File(authFile)).isFile()){
			System.out.println("Authorization file missing! Supposed to be in .\\res\\passwd");
			check = false;
		}
		
		if(!(new File("res/mySrvKeystore")).isFile()){
			System.out.println("keystore not located in .\\res\\keystore");
			check = false;
		}
		
		return check;
	}

    // Reading the configuration file only if the file exists
    private void readConfig(){
    	String line = "";
    	//Creating a file reader and a buffered reader, closed however the reading ends:
    	try(FileReader fileReader = new FileReader(configFile);
    		BufferedReader bufferedReader = new BufferedReader(fileReader)){
    		
    		while((line = bufferedReader.readLine())!=null){
	    		if(line.startsWith("ConnectionTimeout:")){
	    			this.connectionTimeout = connectionTimeout<Integer.parseInt(line.split(":",2)[1].trim())? Integer.parseInt(line.split(":",2)[1].trim()):connectionTimeout;
	    		}else if(line.startsWith("MaxConcurrentUnknown:")){
	    			this.maxConcurrentUnknown =  Integer.parseInt(line.split(":",2)[1].trim());
	    		}else if(line.startsWith("AuthenticationAttempts:")){
	    			this.maxConnectionAttempts =  Integer.parseInt(line.split(":",2)[1].trim());
	    		}else if(line.startsWith("LockoutTime:")){
	    			this.lockOutTime =  Integer.parseInt(line.split(":",2)[1].trim());
	    		}else if(line.startsWith("SingleIPConnections:")){
	    			this.singleIPConnections =  Integer.parseInt(line.split(":",2)[1].trim());
	    		}
    		}
    		bufferedReader.close();
    	}catch(FileNotFoundException e){
    		System.out.println("Config file missing, using default values");
    		setDefaultValues();
    	}catch(Exception e){
    		System.out.println("Error reading config file, using default values");
    		setDefaultValues();
    	}
    }
    private void setDefaultValues() {
    	this.connectionTimeout = 2000;
		this.maxConcurrentUnknown = 5;
		this.maxConnectionAttempts = 5;
		this.lockOutTime = 5;
		this.singleIPConnections = 50;
    }
    
    /**
     * Takes exactly one argument, the port; anything else prints usage and exits.
     */
    public static void main(String[] argv) throws Exception{
		int port = 0;

		if(argv.length== 1){
			try{
	    		System.out.println("Server started on port: " + argv[0]);
				port = Integer.parseInt(argv[0]);
				new ChatServer(port);
				
			}catch(NumberFormatException nFE){
				usage();
			} catch (SocketException e) {
				//Terminates this way when ctrl+C
			}			
		}else{
			usage();
		}


    }


	
    //*********************	The getters, setters and parsers*****************
    public void putInTable(String name,DataOutputStream outStream, BufferedReader inStream, int type, PublicKey pubKey){
		Node newNode = new Node(name, outStream);
		newNode.setPubKey(pubKey);
		if (type == 0)
	    clientNames.put(name, newNode);
		else
			helperNames.put(name, newNode);
    }

    public void removeAnon(String name){
		if (checkExist(name))
	    clientNames.remove(name);
    }

    /**
     * Checks the anonymous table first, then help-desk; the removed Node's chats are ended and its
     * partners told.
     */
    public void takeOut(String name){
		Node tempNode = clientNames.remove(name);
        if (tempNode != null)
            breakChat(tempNode);
        else
            breakChat(helperNames.remove(name));
    }

    public boolean checkExist(String name){
		if ((clientNames.get(name) == null) && (helperNames.get(name) == null))
			return false;
	   	else
			return true;
    }

    /**
     * A name in both tables resolves to the help-desk entry.
     */
    public DataOutputStream getOutStream(String name){
		if ( checkExist(name) )
			return  (helperNames.get(name) == null ? clientNames.get(name).getOutput() : helperNames.get(name).getOutput());
		else
			return null;
    }

    public PublicKey getPublicKey(String name){
		if ( checkExist(name) )
			return  (helperNames.get(name) == null ? clientNames.get(name).getPubKey() : helperNames.get(name).getPubKey());
		else
			return null;
    }

    public boolean checkChat(Node node){
        if (node == null)
            return false;
        return chats.containsKey(node);
    }

    public Node chatCompanion(Node node){
        return (checkChat(node) ? chats.get(node) : null);
    }

    /**
     * name must be in clientNames. The agent's count goes up by one, and NewThreadIn on the
     * agent's side reads the quoted name from this message.
     */
    public void setChat(String name, Node node){
    	Node chatStarter = clientNames.get(name);
		node.setCount(node.getCount()+1);
		this.chats.put(chatStarter, node);

		sendEncrypt(node.getOutput(), "Server:User '" + name + "' has been assigned to you." , node.getPubKey() );
    }

    /**
     * For an anonymous node in a chat, tells its agent and lowers the agent's count. Otherwise
     * node is treated as an agent, and every user mapped to it is told and unpaired.
     */
    public void breakChat(Node node){
        Node tempNode = chatCompanion(node);
        if (tempNode == null)//its a HDU
        {
            // Removal waits until after the loop, because changing the Hashtable while its key-set
            // iterator runs throws ConcurrentModificationException.
            List<Node> holder = new ArrayList<Node>();
        	Set<Node> set = chats.keySet();
    		Iterator<Node> itr = set.iterator();
    		while(itr.hasNext()){//while we still have something in this set
    			tempNode = itr.next();
                if (chats.get(tempNode).getName().equals(node.getName()))
                {
                    sendEncrypt(tempNode.getOutput(), "Server:"+node.getName()+" has left the chat." , tempNode.getPubKey() );
                    holder.add(tempNode);
                }
    		}
            for (Node removeNode : holder)
                this.chats.remove(removeNode);
        }
        else//its the anon
        {
            sendEncrypt(tempNode.getOutput(), "Server:"+node.getName()+" has left the chat." , tempNode.getPubKey() );
    	    tempNode.setCount(tempNode.getCount()-1);
    	    this.chats.remove(node);
        }
    }

    public Node returnNode(String name){
        return this.clientNames.get(name);
    }

    public Node returnHDU(String name){
        return this.helperNames.get(name);
    }
    
    /**
     * num 0 sends the shutdown notice to every help-desk user, num 2 returns their names as
     * "ann:bob", and num 1 returns null. With no help-desk users, num 2 fails on substring and
     * returns null through the catch.
     */
    public String list(DataOutputStream outStream,Integer num){
		try{
			String str = "";
	    	Set<String> set = helperNames.keySet();
			Iterator<String> itr = set.iterator();
			String listOfNames = "";
    		
			while(itr.hasNext()){//while we still have something in this set
				str = itr.next();
				if(num != 0){
				listOfNames = listOfNames + ":" + str;//Build each piece of the list
				}else{
					DataOutputStream tempStream = getOutStream(str);
					sendEncrypt(tempStream,  "\nServer:Server is shutting down, program will now exit\nServer:Good Bye" ,getPublicKey(str) );
				}
			}
			if(num != 1){
				if(num == 2){
					return listOfNames.substring(1);
				}
			}
				return null;

		}catch(Exception e){
			return null;
		}
    }

    /**
     * Returns the help-desk Node with the lowest count, or null if there is none. On a tie the one
     * visited later wins, and Hashtable order is not defined.
     */
    public Node seekChat(){
        Collection<Node> set = helperNames.values();
        Iterator<Node> itr = set.iterator();
        int count = 0;
        boolean first = true;
        Node send = null;
        Node temp = new Node();
        while(itr.hasNext())
        {
            temp = itr.next();
            if (first)
            {
                send = temp;
                count = temp.getCount();
                first = false;
            }
            send = (count < temp.getCount() ? send : temp);
            count = (count < temp.getCount() ? count : temp.getCount());
        }
        return send;
    }

    /**
     * Anon must be in a chat, else chatCompanion gives null and this throws. The three messages,
     * to the user, the new agent and the old one, are the texts NewThreadIn matches.
     */
    public void transfer(Node Anon, Node HDU){
    	Node previousHDU = chatCompanion(Anon);
    	chatCompanion(Anon).setCount(chatCompanion(Anon).count-1);
    	this.chats.remove(Anon);
    	this.chats.put(Anon, HDU);
    	HDU.setCount(HDU.count+1);
    	sendEncrypt(Anon.getOutput(), "Server:You have been transferred to: '" + HDU.getName() + "'.", Anon.getPubKey() );
    	sendEncrypt(HDU.getOutput(), "Server:User '" + Anon.getName() + "' has been transferred to you.", HDU.getPubKey() );
    	sendEncrypt(previousHDU.getOutput(), "Server:" + Anon.getName() + " has been successfully transferred.", previousHDU.getPubKey() );
    }

    /**
     * Sends "Server:List:ann:bob" to each help-desk user; the client splits the part after "List:"
     * on ':'.
     */
    public void updateHDUList(){
    	String listOfNames = list(null,2);
    	String str = "";
    	Set<String> set = helperNames.keySet();
		Iterator<String> itr = set.iterator();
		while(itr.hasNext()){//while we still have something in this set
			str = itr.next();
			DataOutputStream outStream = getOutStream(str);
			sendEncrypt(outStream, "Server:List:"+listOfNames, getPublicKey(str));
		}
    }
    /**
     * The notice starts and ends with newlines, so the client still finds the "\nServer:Good Bye"
     * ending after trim(). Exits once all are sent.
     */
    public void kill(){
    	String str = "";
    	try{

	    	Set<String> set = clientNames.keySet();
			Iterator<String> itr = set.iterator();
			while(itr.hasNext()){//while we still have something in this set
				str = itr.next();
				DataOutputStream tempStream = getOutStream(str);
				sendEncrypt(tempStream,  "\nServer:Server is shutting down, program will now exit\nServer:Good Bye" ,getPublicKey(str) );
			}

	   	 	set = helperNames.keySet();
			itr = set.iterator();

			while(itr.hasNext()){//while we still have something in this set
				str = itr.next();
				DataOutputStream tempStream = getOutStream(str);
				sendEncrypt(tempStream,  "\nServer:Server is shutting down, program will now exit\nServer:Good Bye" ,getPublicKey(str) );
			}

			System.exit(0);
    	}catch(Exception e){

    	}
    }
    
    private static void usage(){
		System.out.println("Proper usage is:");
		System.out.println("java -jar <Path to jar> <port number>");
		System.exit(0);
    }
    
	/**
	 * A count of 1 drops the IP's entry whatever socket is passed. Otherwise only a listed socket
	 * lowers the count.
	 */
	public void removeUnknown(String ipAddress , Socket connectionSocket) {
		if(unknownNames.containsKey(ipAddress)){
			if(unknownNames.get(ipAddress).getUnknown()== 1){
				unknownNames.remove(ipAddress);
			}else{
				int temp = unknownNames.get(ipAddress).getConnectList().indexOf(connectionSocket);
				if(temp!=-1){
					unknownNames.get(ipAddress).getConnectList().remove(temp);
					unknownNames.get(ipAddress).setUnknown(unknownNames.get(ipAddress).getUnknown()-1);
				}
			}
		}
	}
	
	/**
	 * Lines are "name:value", and the whole part after the first ':' must equal passwd. A line
	 * without ':' throws and ends the search with false, so every line needs one.
	 */
	public boolean validate(String name, String passwd){
		
		String line = "";
    	//Creating a file reader and a buffered reader, closed however the reading ends:
    	try(FileReader fileReader = new FileReader(authFile);
    		BufferedReader bufferedReader = new BufferedReader(fileReader)){
    		while((line = bufferedReader.readLine())!=null){
    			String[] temp = line.split(":",2);
    			if(temp[0].equals(name) && temp[1].equals(passwd)){
    				bufferedReader.close();
    				return true;
    			}
    		}
    		
    		bufferedReader.close();
    	}catch(FileNotFoundException e){
    		System.out.println("Authentication file missing");
    	}catch(Exception e){
    		System.out.println("Error reading authorization file");
    	}
    	
		return false;
	}
	
	/**
	 * The lock starts once attempts pass maxConnectionAttempts and restarts with every later
	 * failure. With a limit of 5, the sixth failure begins it.
	 */
	public void incrementBlock(String ipAddress) {
		
		if(!blockList.containsKey(ipAddress)){
			Node n = new Node();
			n.setAttempts(1);
			n.setIpAddress(ipAddress);
			blockList.put(ipAddress, n);
		}else if(blockList.containsKey(ipAddress)){
			blockList.get(ipAddress).setAttempts(blockList.get(ipAddress).getAttempts()+1);
			if(blockList.get(ipAddress).getAttempts()>this.maxConnectionAttempts){
				blockList.get(ipAddress).setLockTimer(System.currentTimeMillis());
			}	
		}		
	}

	/**
	 * lockOutTime is in seconds: 5 means 5000 ms after the lock began.
	 */
	public boolean blocked(String ipAddress) {
		
		if(blockList.get(ipAddress) != null){
			return (System.currentTimeMillis() - blockList.get(ipAddress).getLockTimer() <  this.lockOutTime * 1000 );
		}
		return false; 
	}
	
	
	/**
	 * Same frame as the client: a length line, then the ciphertext.
	 */
	public void sendEncrypt(DataOutputStream out, String text, PublicKey pubKey2){
    	try{
    	byte[] temp = ch.encrypt(text, pubKey2);
        out.writeBytes(temp.length + "\n");
        out.write(temp);
        out.flush();
        }catch(IOException e){
    	}catch (Exception e) {
			e.printStackTrace();
		}
     }

	 public String decrypt(String temp){
		 try {
			return new String(ch.decrypt(temp.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		 
	 }
	 
	 public PublicKey getServerPublic() {
		return pubKey;
	}
	 
	 
	/**
	 * Bytes come through the ISO-8859-1 reader one char each, so the cast restores them. A closed
	 * stream gives null from readLine, then a NumberFormatException and a null return.
	 */
	public String readIncoming(BufferedReader inFromClient, Socket connectionSocket) {
		try {
			int len = Integer.parseInt(inFromClient.readLine());
			byte[] tempBytes = new byte[len];
			for(int i =0; i<len;i++){
				tempBytes[i] =(byte)inFromClient.read();
			}
			return ch.decrypt(tempBytes);
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("readIncoming (Server) is returning a NULL value!");
		return null;
	}

	/**
	 * Same length-line frame carrying X.509 bytes. An unknown algorithm or a bad key gives null
	 * with no stack trace.
	 */
	public PublicKey getClientKey(BufferedReader inFromClient, Socket connectionSocket) {
		try{
			int len = Integer.parseInt(inFromClient.readLine());
			byte[] tempBytes = new byte[len];
			for(int i =0; i<len;i++){
				tempBytes[i] =(byte)inFromClient.read();
			}	
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			KeySpec keySpec = new X509EncodedKeySpec(tempBytes);
			return keyFactory.generatePublic(keySpec);
			
			
		}catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeySpecException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("getClientKey (Server) is returning a NULL value!");
		return null;
	}

	/**
	 * X.509 encoding, the form the client reads with X509EncodedKeySpec.
	 */
	public void sendPublicKey(DataOutputStream outToClient) throws IOException {
		byte[] publicKeyBytes = pubKey.getEncoded(); 		
		outToClient.writeBytes(publicKeyBytes.length + "\n");
		outToClient.write(publicKeyBytes);
		outToClient.flush();
	}

	/**
	 * Fills privateKey, not privKey.
	 */
	private PublicKey generateKeyPair() {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(1024);
			KeyPair keyPair = keyGen.genKeyPair();
			privateKey = keyPair.getPrivate();
			return keyPair.getPublic();
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Problems with generating RSA keys.");
			System.out
					.println("Cannot continue operation without generating keys.");
			System.exit(0);
		}
		return null;
	}

	/**
	 * Same keys as readConfig except SingleIPConnections; here AuthenticationAttempts goes to
	 * authenticationAttempts.
	 */
	private void loadConfig() {
		try {
			FileReader configFileReader = new FileReader(configFilePath);
			BufferedReader configFileLoader = new BufferedReader(
					configFileReader);

			String contents = "";
			while ((contents = configFileLoader.readLine()) != null) {
				if (contents.startsWith("ConnectionTimeout:"))
					connectionTimeout = connectionTimeout < Integer
							.parseInt(contents.split(":", 2)[1].trim()) ? Integer
							.parseInt(contents.split(":", 2)[1].trim())
							: connectionTimeout;
				else if (contents.startsWith("MaxConcurrentUnknown:"))
					maxConcurrentUnknown = Integer.parseInt(contents.split(":",
							2)[1].trim());
				else if (contents.startsWith("AuthenticationAttempts:"))
					authenticationAttempts = Integer.parseInt(contents.split(":",
							2)[1].trim());
				else if (contents.startsWith("LockoutTime:"))
					lockoutTime = Integer.parseInt(contents.split(":", 2)[1].trim());
			}
			configFileLoader.close();
		} catch (FileNotFoundException e) {
			System.out.println("Config file missing, using default values");
			resetDefaults();
		} catch (Exception e) {
			System.out.println("Error reading config file, using default values");
			resetDefaults();
		}
	}

	private void resetDefaults() {
		connectionTimeout = 2000;
		maxConcurrentUnknown = 5;
		authenticationAttempts = 5;
		lockoutTime = 5;
	}


	/*
	 * Method: addUser() 
	 * Parameters: String username, DataOutputStream outFromUser 
	 * Returns: none (void) 
	 * Description: Adds the given user to the hashtable
	 * keyed by their username and passes the data stream 
	 * associated with them
	 */
	public final void addUser(String username, DataOutputStream outFromUser,
			int type, PublicKey clientKey) {
		HelpDeskAgent tempAgent = new HelpDeskAgent(username, outFromUser);
		tempAgent.setPublicKey(clientKey);
		if (type == 0)
			connectedUsers.put(username, tempAgent);
		else {
			loggedInUsers.put(username, tempAgent);
		}
	}

	public final void removeConnectedUser(String username) {
		if (isOnline(username)) {
			connectedUsers.remove(username);
		}
	}

	public final void removeUser(String username) {
		HelpDeskAgent temp = null;
		if ((temp = connectedUsers.remove(username)) != null )
			leaveChat(temp);
		else
			leaveChat(loggedInUsers.remove(username));
	}

	public final boolean isOnline(String username) {
		if ((connectedUsers.get(username) == null)
				&& (loggedInUsers.get(username) == null)) {
			return false;
		}

		return true;
	}

	/**
	 * A name in both tables resolves to the logged-in entry.
	 */
	private DataOutputStream getUserStream(String username) {
		if (isOnline(username)) {
			if (loggedInUsers.get(username) == null) {
				return connectedUsers.get(username)
						.getOutputStream();
			}

			return loggedInUsers.get(username)
					.getOutputStream();
		}

		return null;
	}

	private PublicKey getUserKey(String username) {
		if (isOnline(username)) {
			if (loggedInUsers.get(username) == null) {
				return connectedUsers.get(username)
						.getPublicKey();
			}

			return loggedInUsers.get(username).getPublicKey();
		}

		return null;
	}

	public final boolean isInRoom(HelpDeskAgent tempUser) {
		if (tempUser == null) {
			return false;
		}
		return chatRooms.containsKey(tempUser);
	}

	public final HelpDeskAgent getPartner(HelpDeskAgent user) {
		if (isInRoom(user)) {
			return chatRooms.get(user);
		}

		return null;
	}

	/**
	 * username must be in connectedUsers. Raises the agent's count and tells the agent in the form
	 * NewThreadIn parses.
	 */
	public final void pairUser(String username, HelpDeskAgent tempAgent) {
		HelpDeskAgent pairedUser = connectedUsers.get(username);
		tempAgent.count += 1;

		chatRooms.put(pairedUser, tempAgent);
		sendEncrypted(tempAgent.getOutputStream(),
				"Server:User '" + username + "' has been assigned to you.",
				tempAgent.getPublicKey());
	}

	/**
	 * Same rules as breakChat: a user in a room tells its agent; otherwise user is taken as an
	 * agent, and everyone paired with it is told and unpaired.
	 */
	private void leaveChat(HelpDeskAgent user) {
		HelpDeskAgent partner;
		if ((partner = getPartner(user)) != null) {
			sendEncrypted(partner.getOutputStream(), "Server:" + user.getName()
					+ " has left the chat.", partner.getPublicKey());
			partner.count -= 1;
			chatRooms.remove(user);
		} else {
			List<HelpDeskAgent> usersToBeRemoved = new ArrayList<HelpDeskAgent>();
			for (HelpDeskAgent key : chatRooms.keySet()) {
				if (chatRooms.get(key).getName().equals(
						user.getName())) {
					sendEncrypted(key.getOutputStream(), "Server:"
							+ user.getName() + " has left the chat.",
							key.getPublicKey());
					usersToBeRemoved.add(key);
				}
			}
			for (HelpDeskAgent key : usersToBeRemoved)
				chatRooms.remove(key);
		}
	}

	public final HelpDeskAgent getConnectedUser(String username) {
		return connectedUsers.get(username);
	}

	public final HelpDeskAgent getLoggedInUser(String username) {
		return loggedInUsers.get(username);
	}

	/**
	 * Same choices as list: 0 sends the shutdown notice, 2 returns "ann:bob", 1 returns null. An
	 * empty table gives null for 2.
	 */
	public final String listUsersOrShutdown(Integer choice) {
		try {
			Set<String> keys = loggedInUsers.keySet();
			Iterator<String> itr = keys.iterator();
			String username = "";
			String str = "";
			while (itr.hasNext()) {
				username = itr.next();
				if (choice != 0)
					str = str + ":" + username;
				else {
					sendEncrypted(getUserStream(username),
							"\nServer:Server is shutting down, "
									+ "program will now exit" + "\n"
									+ "Server:Good Bye", getUserKey(username));
				}
			}
			if (choice == 1) {
				return null;
			}
			if (choice == 2) {
				return str.substring(1);
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	/**
	 * Lowest count wins, or null for an empty table. Because of >=, a tie goes to the agent
	 * visited later.
	 */
	public final HelpDeskAgent getLeastBusyUser() {
		Collection<HelpDeskAgent> eVals = loggedInUsers.values();
		int min = 0;
		boolean first = true;
		HelpDeskAgent leastBusy = null;
		HelpDeskAgent next = new HelpDeskAgent();

		Iterator<HelpDeskAgent> itr = eVals.iterator();
		while (itr.hasNext()) {
			next = itr.next();
			if (first) {
				leastBusy = next;
				min = next.count;
				first = false;
			}
			leastBusy = min >= next.count ? next : leastBusy;
			min = min >= next.count ? next.count : min;
		}

		return leastBusy;
	}

	/**
	 * user must have a partner, else getPartner gives null and this throws.
	 */
	public final void transferUser(HelpDeskAgent user, HelpDeskAgent toBeGiven) {
		HelpDeskAgent from = getPartner(user);
		getPartner(user).count -= 1;
		chatRooms.remove(user);
		chatRooms.put(user, toBeGiven);
		toBeGiven.count += 1;
		sendEncrypted(user.getOutputStream(),
				"Server:You have been transferred to: '" + toBeGiven.getName()
						+ "'.", user.getPublicKey());
		sendEncrypted(toBeGiven.getOutputStream(), "Server:User '"
				+ user.getName() + "' has been transferred to you.",
				toBeGiven.getPublicKey());
		sendEncrypted(from.getOutputStream(), "Server:" + user.getName()
				+ " has been successfully transferred.", from.getPublicKey());
	}

	/* broadcasts the latest logged in users list to everyone */
	public final void broadcastUserList() {
		String orderedUserList = listUsersOrShutdown(2);
		Set<String> keys = loggedInUsers.keySet();
		for (String key : keys) {
			sendEncrypted(getUserStream(key), "Server:List:" + orderedUserList,
					getUserKey(key));
		}
	}

	/*
	 * Method: printUsage() 
	 * Parameters: none 
	 * Returns: none (void) 
	 * Description: prints the expected command line and exits
	 */
	private static void printUsage() {
		System.out.println("Proper usage is:");
		System.out.println("java -jar <Path to jar> <port number>");
		System.exit(0);
	}

	/**
	 * Same rule as removeUnknown, applied to connectionsByHost.
	 */
	public final void removeConnection(String IP, Socket client) {
		if (connectionsByHost.containsKey(IP))
			if (connectionsByHost.get(IP).getUnknown() == 1) {
				connectionsByHost.remove(IP);
			} else {
				int indx = connectionsByHost.get(IP)
						.getConnectList().indexOf(client);
				if (indx != -1) {
					connectionsByHost.get(IP)
							.getConnectList().remove(indx);
					connectionsByHost.get(IP)
							.setUnknown(connectionsByHost
									.get(IP).getUnknown() - 1);
				}
			}
	}
	
	/**
	 * Same rule as validate: every line needs a ':' and the part after it must match password
	 * exactly.
	 */
	public final boolean authenticate(String login, String password) {
		try {
			FileReader inFile = new FileReader(passwordFilePath);
			BufferedReader passwordFile = new BufferedReader(inFile);
			String contents;
			while ((contents = passwordFile.readLine()) != null) {
				String[] tempField = contents.split(":", 2);
				if ((tempField[0].equals(login))
						&& (tempField[1].equals(password))) {
					passwordFile.close();
					return true;
				}
			}
			passwordFile.close();
		} catch (FileNotFoundException e) {
			System.out.println("Authentication file missing");
		} catch (Exception e) {
			System.out.println("Error reading authorization file");
		}
		return false;
	}
	
	/**
	 * Locks once attempts pass authenticationAttempts; each later failure restarts the lock.
	 */
	public final void recordFailedLogin(String stringIP) {
		
		if (!loginAttempts.containsKey(stringIP)) {
			HelpDeskAgent failure = new HelpDeskAgent();
			failure.setAttempts(1);
			loginAttempts.put(stringIP, failure);
		} else {
			loginAttempts.get(stringIP)
			.setAttempts(loginAttempts
					.get(stringIP).getAttempts() + 1);
			if (loginAttempts
					.get(stringIP).getAttempts() > authenticationAttempts)
				loginAttempts
						.get(stringIP)
						.setLockTimer(System.currentTimeMillis());
		}
	}
	
	/**
	 * lockoutTime is in seconds, compared against milliseconds.
	 */
	public final boolean isLockedOut(String IP) {
		
		if (loginAttempts.get(IP) != null) {
			if (System.currentTimeMillis() - loginAttempts
					.get(IP).getLockTimer() < lockoutTime * 1000) {
				return true;
			}
		}
		else
			return false;
		return false;
	}
	
	/**
	 * Uses a single doFinal, so str must fit one RSA block: 117 bytes with a 1024-bit key. Longer
	 * text throws before anything is written.
	 */
	public final void sendEncrypted(DataOutputStream outputStream, String str,
			PublicKey key) {
		try {
			
			rsaHolder.cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encryptedRequest = rsaHolder.cipher.doFinal(str.getBytes());
			outputStream.writeBytes(encryptedRequest.length + "\n");
			outputStream.write(encryptedRequest);
			outputStream.flush();
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The whole message is decrypted in one doFinal, so it must be a single block.
	 */
	public final String readEncryptedMessage(BufferedReader reader, Socket user) {
		try {

			int msgLength = Integer.parseInt(reader.readLine());
			byte[] msgBuffer = new byte[msgLength];
			for (int i = 0; i < msgLength; ++i) {
				msgBuffer[i] = (byte) user.getInputStream().read();
			}

			rsaHolder.cipher.init(Cipher.DECRYPT_MODE, rsaHolder.privateKey);
			byte[] msgBytes = rsaHolder.cipher.doFinal(msgBuffer);
			return new String(msgBytes);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("readIncoming (Server) is returning a NULL value!");
		return null;
	}

	public static PublicKey readClientKey(BufferedReader reader, Socket user) {
		try {
			int keyLength = Integer.parseInt(reader.readLine());
			byte[] keyBuffer = new byte[keyLength];
			for (int i = 0; i < keyLength; ++i)
				keyBuffer[i] = (byte) user.getInputStream().read();
			X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(keyBuffer);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			return factory.generatePublic(x509Spec);
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeySpecException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("getClientKey (Server) is returning a NULL value!");

		return null;
	}
	
}
