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
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/*
 * Class: ChatServer
 * Description: This class is in charge of setting up a Server socket that listens for
 * 	client Socket connections  
 */
public class ChatServer {
	private Hashtable connectedUsers = new Hashtable();
	private Hashtable loggedInUsers = new Hashtable();
	private Hashtable connectionsByHost = new Hashtable();
	private Hashtable chatRooms = new Hashtable();
	private Hashtable loginAttempts = new Hashtable();
	private String configFilePath = ".\\res\\Config.txt";
	private String passwordFilePath = ".\\res\\passwd";

	private PrivateKey privateKey;
	private PublicKey publicKey;
	private RsaCipherHolder rsaHolder;
	private int connectionTimeout = 2000;
	private int maxConcurrentUnknown = 5;
	private int authenticationAttempts = 5;

	public int lockoutTime = 5;

	private ChatServer(int portNumber) throws IOException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		SSLServerSocket socket;

		boolean safeStart = true;
		if (!new File(configFilePath).isFile()) {
			System.out.println("Config file missing! "
					+ "Supposed to be in .\\res\\Config.txt");
			safeStart = false;
		}
		if (!new File(passwordFilePath).isFile()) {
			System.out.println("Authorization file missing! "
					+ "Supposed to be in .\\res\\passwd");
			safeStart = false;
		}
		if (!new File(".\\res\\mySrvKeystore").isFile()) {
			System.out.println("keystore not located in .\\res\\keystore");
			safeStart = false;
		}
		if (!safeStart) {
			System.exit(0);
		}
		loadConfig();
		publicKey = generateKeyPair();
		rsaHolder = new RsaCipherHolder();
		rsaHolder.privateKey = privateKey;
		System.setProperty("javax.net.ssl.keyStore", ".\\res\\mySrvKeystore");
		System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");

		SSLServerSocketFactory sslFact = (SSLServerSocketFactory) SSLServerSocketFactory
				.getDefault();
		socket = (SSLServerSocket) sslFact.createServerSocket(portNumber);

		ShutdownThread shutEvent = new ShutdownThread(this, socket);
		Runtime.getRuntime().addShutdownHook(shutEvent);
		SSLSocket incomingConnection;
		while (true) {
			incomingConnection = (SSLSocket) socket.accept();
			new DataOutputStream(incomingConnection.getOutputStream());
			BufferedReader inFromUser2 = new BufferedReader(
					new InputStreamReader(
							incomingConnection.getInputStream()));

			String unknownUser = incomingConnection.getRemoteSocketAddress()
					.toString();
			String ipToBeChecked = unknownUser.split(":", 2)[0].toString()
					.substring(1);
			if (!connectionsByHost.containsKey(ipToBeChecked)) {
				HelpDeskAgent tempProfile = new HelpDeskAgent();
				tempProfile.setName(incomingConnection.getRemoteSocketAddress()
						.toString());
				tempProfile.setChatCount(1);
				tempProfile.getAssignedUsers().add(incomingConnection);
				connectionsByHost.put(ipToBeChecked, tempProfile);
			} else if ((connectionsByHost.containsKey(ipToBeChecked))
					&& (((HelpDeskAgent) connectionsByHost.get(ipToBeChecked))
							.getChatCount() < maxConcurrentUnknown)) {
				((HelpDeskAgent) connectionsByHost.get(ipToBeChecked))
						.setChatCount(((HelpDeskAgent) connectionsByHost
								.get(ipToBeChecked)).getChatCount() + 1);
				((HelpDeskAgent) connectionsByHost.get(ipToBeChecked))
						.getAssignedUsers().add(incomingConnection);
			} else {
				// too many connections from this host: drop the oldest one
				((SSLSocket) ((HelpDeskAgent) connectionsByHost
						.get(ipToBeChecked)).getAssignedUsers().get(0))
						.getInputStream().close();
				((SSLSocket) ((HelpDeskAgent) connectionsByHost
						.get(ipToBeChecked)).getAssignedUsers().get(0)).close();
				((HelpDeskAgent) connectionsByHost.get(ipToBeChecked))
						.getAssignedUsers().remove(0);

				((HelpDeskAgent) connectionsByHost.get(ipToBeChecked))
						.setChatCount(((HelpDeskAgent) connectionsByHost
								.get(ipToBeChecked)).getChatCount() - 1);
			}
			ClientDispatcher serverStruct = new ClientDispatcher(this,
					incomingConnection, inFromUser2);

			Thread login_thread = new Thread(serverStruct);
			serverStruct.setLoginThread(login_thread);
			login_thread.start();
		}
	}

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
	 * Method: main() 
	 * Parameters: String [] args (port number) 
	 * Returns: none (void) 
	 * Description: bootstraps the program and waits for client connections and
	 * then forks a thread for them
	 */
	public static void main(String[] args) throws IOException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		boolean validPort = true;

		if (args.length == 1) {
			try {
				System.out.println("Server started on port: " + args[0]);
				int portNumber = Integer.parseInt(args[0]);
				new ChatServer(portNumber);
			} catch (NumberFormatException e) {
				validPort = false;
			} catch (SocketException e) {
				validPort = true;
			}
		} else {
			validPort = false;
		}
		if (!validPort)
			printUsage();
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
			int idx, PublicKey clientKey) {
		HelpDeskAgent tempAgent = new HelpDeskAgent(username, outFromUser);
		tempAgent.setPublicKey(clientKey);
		if (idx == 0)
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
		if ((temp = (HelpDeskAgent) connectedUsers.remove(username)) != null )
			leaveChat(temp);
		else
			leaveChat((HelpDeskAgent) loggedInUsers.remove(username));
	}

	public final boolean isOnline(String username) {
		if ((connectedUsers.get(username) == null)
				&& (loggedInUsers.get(username) == null)) {
			return false;
		}

		return true;
	}

	private DataOutputStream getUserStream(String username) {
		if (isOnline(username)) {
			if (loggedInUsers.get(username) == null) {
				return ((HelpDeskAgent) connectedUsers.get(username))
						.getOutputStream();
			}

			return ((HelpDeskAgent) loggedInUsers.get(username))
					.getOutputStream();
		}

		return null;
	}

	private PublicKey getUserKey(String username) {
		if (isOnline(username)) {
			if (loggedInUsers.get(username) == null) {
				return ((HelpDeskAgent) connectedUsers.get(username))
						.getPublicKey();
			}

			return ((HelpDeskAgent) loggedInUsers.get(username)).getPublicKey();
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
			return (HelpDeskAgent) chatRooms.get(user);
		}

		return null;
	}

	public final void pairUser(String username, HelpDeskAgent tempAgent) {
		HelpDeskAgent pairedUser = (HelpDeskAgent) connectedUsers.get(username);
		tempAgent.index += 1;

		chatRooms.put(pairedUser, tempAgent);
		sendEncrypted(tempAgent.getOutputStream(),
				"Server:User '" + username + "' has been assigned to you.",
				tempAgent.getPublicKey());
	}

	private void leaveChat(HelpDeskAgent user) {
		HelpDeskAgent partner;
		if ((partner = getPartner(user)) != null) {
			sendEncrypted(partner.getOutputStream(), "Server:" + user.getName()
					+ " has left the chat.", partner.getPublicKey());
			partner.index -= 1;
			chatRooms.remove(user);
		} else {
			List<HelpDeskAgent> usersToBeRemoved = new ArrayList<HelpDeskAgent>();
			for (HelpDeskAgent key : (Set<HelpDeskAgent>) chatRooms.keySet()) {
				if (((HelpDeskAgent) chatRooms.get(key)).getName().equals(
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
		return (HelpDeskAgent) connectedUsers.get(username);
	}

	public final HelpDeskAgent getLoggedInUser(String username) {
		return (HelpDeskAgent) loggedInUsers.get(username);
	}

	public final String listUsersOrShutdown(Integer choice) {
		try {
			Set keys = loggedInUsers.keySet();
			Iterator itr = keys.iterator();
			String username = "";
			String str = "";
			while (itr.hasNext()) {
				username = (String) itr.next();
				if (choice.intValue() != 0)
					str = str + ":" + username;
				else {
					sendEncrypted(getUserStream(username),
							"\nServer:Server is shutting down, "
									+ "program will now exit" + "\n"
									+ "Server:Good Bye", getUserKey(username));
				}
			}
			if (choice.intValue() == 1) {
				return null;
			}
			if (choice.intValue() == 2) {
				return str.substring(1);
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	public final HelpDeskAgent getLeastBusyUser() {
		Collection eVals = loggedInUsers.values();
		int min = 0;
		boolean first = true;
		HelpDeskAgent leastBusy = null;
		HelpDeskAgent next = new HelpDeskAgent();

		Iterator itr = eVals.iterator();
		while (itr.hasNext()) {
			next = (HelpDeskAgent) itr.next();
			if (first) {
				leastBusy = next;
				min = next.index;
				first = false;
			}
			leastBusy = min >= next.index ? next : leastBusy;
			min = min >= next.index ? next.index : min;
		}

		return leastBusy;
	}

	public final void transferUser(HelpDeskAgent user, HelpDeskAgent toBeGiven) {
		HelpDeskAgent from = getPartner(user);
		HelpDeskAgent parter = getPartner(user);
		getPartner(user).index -= 1;
		chatRooms.remove(user);
		chatRooms.put(user, toBeGiven);
		toBeGiven.index += 1;
		sendEncrypted(user.getOutputStream(),
				"Server:You have been transferred to: '" + toBeGiven.getName()
						+ "'.", user.getPublicKey());
		sendEncrypted(toBeGiven.getOutputStream(), "Server:User '"
				+ user.getName() + "' has been transferred to you.",
				toBeGiven.getPublicKey());
		sendEncrypted(from.getOutputStream(), "Server:" + user.getName()
				+ " has been successfully transferred.", parter.getPublicKey());
	}

	/* broadcasts the latest logged in users list to everyone */
	public final void broadcastUserList() {
		String orderedUserList = listUsersOrShutdown(Integer.valueOf(2));
		Set keys = loggedInUsers.keySet();
		for (String key : (Set<String>) keys) {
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

	public final void removeConnection(String IP, Socket client) {
		if (connectionsByHost.containsKey(IP))
			if (((HelpDeskAgent) connectionsByHost.get(IP)).getChatCount() == 1) {
				connectionsByHost.remove(IP);
			} else {
				int indx = ((HelpDeskAgent) connectionsByHost.get(IP))
						.getAssignedUsers().indexOf(client);
				if (indx != -1) {
					((HelpDeskAgent) connectionsByHost.get(IP))
							.getAssignedUsers().remove(indx);
					((HelpDeskAgent) connectionsByHost.get(IP))
							.setChatCount(((HelpDeskAgent) connectionsByHost
									.get(IP)).getChatCount() - 1);
				}
			}
	}
	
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
	
	public final void recordFailedLogin(String stringIP) {
		
		if (!loginAttempts.containsKey(stringIP)) {
			HelpDeskAgent failure = new HelpDeskAgent();
			failure.setLoad(1);
			loginAttempts.put(stringIP, failure);
		} else {
			((HelpDeskAgent) loginAttempts.get(stringIP))
			.setLoad(((HelpDeskAgent) loginAttempts
					.get(stringIP)).getLoad() + 1);
			if (((HelpDeskAgent) loginAttempts
					.get(stringIP)).getLoad() > authenticationAttempts)
				((HelpDeskAgent) loginAttempts
						.get(stringIP))
						.setLastActive(System.currentTimeMillis());
		}
	}
	
	public final boolean isLockedOut(String IP) {
		
		if (loginAttempts.get(IP) != null) {
			if (System.currentTimeMillis() - ((HelpDeskAgent) loginAttempts
					.get(IP)).getLastActive() < lockoutTime * 1000) {
				return true;
			}
		}
		else
			return false;
		return false;
	}
	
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
			int defaultSize = Integer.parseInt(reader.readLine());
			byte[] keyBuffer = new byte[defaultSize];
			for (int i = 0; i < defaultSize; ++i)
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
	
	public final void sendPublicKey(DataOutputStream outputStream) throws IOException {
		byte[] publicKeyBytes = publicKey.getEncoded();
		outputStream.writeBytes(publicKeyBytes.length + "\n");
		outputStream.write(publicKeyBytes);
		outputStream.flush();
	}
}
