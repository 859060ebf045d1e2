/*
 * A Swing chat client: a start screen takes the server host and port and lets the user join
 * anonymously or, after a login screen, as a help-desk user. connectServer opens a TLS socket,
 * sends the connection type and this client's RSA public key, and reads the server's key. From
 * then on each message is RSA-encrypted and framed as a decimal length line followed by that many
 * bytes. On success a tabbed chat window opens and a NewThreadIn thread takes over reading. The
 * chats table, keyed by tab title, ties each tab to its GUINode for display, sending and list
 * refreshes.
 */
package clientSide;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/*
 * GUI : File
 * _FRAME :
 * 			_PANEL 1 -- with tab
 * 			_PANEL 2 -- the actual menu for all clients
 * 			_PANEL 3 -- the side menu for a help-desk
 * 
 */

public class ClientGUI extends JPanel
                             implements ActionListener, ListSelectionListener, MouseListener{
	
	ClientGUI mainGUI;
	/**
	 * The last user list given to refreshList, reused to fill the side list of every help-desk tab
	 * that makeTab builds later.
	 */
	String[] listOfNames;
	
	JFrame frontDisplay;
	static String title = "Panda Chat v0.3";
	/**
	 * Static so that the static showGUI can reach it; it holds the start screen, while login and
	 * core belong to each instance.
	 */
	static JFrame frame = new JFrame(title);
	JFrame login = new JFrame(title);;
	JFrame core = new JFrame(title);;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JTextField serverIP;
    private JTextField port;
    JTabbedPane tab;
	private DataOutputStream outToServer;
	private BufferedReader inFromServer;
	/**
	 * Static so that generateRSA can fill them; privKey decrypts what the server sends, and pubKey
	 * is sent to the server in connectServer.
	 */
	private static PrivateKey privKey;
	private static PublicKey pubKey;
	
	/**
	 * Keyed by tab title ("Main" or a peer's name); showTxt, refreshList and the enable/disable
	 * methods all look chats up here.
	 */
	Hashtable<String, GUINode> chats = new Hashtable<String, GUINode>();
	/**
	 * A shutdown hook object can be registered only once, so the first connection registers it and
	 * later connections just repoint it at the new socket and stream.
	 */
	ShutdownHookThread t = null;

    /**
     * Created anew by each connectServer call, holding this client's private key and, once the
     * handshake has read it, the server's public key.
     */
    CipherHelper ch;

	public static void main(String[] args) {

		//Schedule a job for the event dispatch thread:
		//creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
	        public void run() {
	               try{
	            	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	               }catch(Exception e){
	            	   e.printStackTrace();
	               }
	            //Create and set up the window.
	            showGUI();
	        }
	    });
	}
	
	/**
	 * The two buttons' action commands, "anonymous" and "help-desk", are what actionPerformed
	 * dispatches on; the host and port fields start at localhost and 51000 and are read in
	 * connectServer.
	 */
	public ClientGUI(){
        //Create and set up the content pane.
        JPanel panOuter = new JPanel(new BorderLayout());
        
        JPanel panMiddle = new JPanel();
        panMiddle.setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));
        JPanel panBottom = new JPanel();
        panBottom.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        JLabel welcomeMsg = new JLabel("Welcome to Panda Help Desk, please choose one of the following options.\n");
        welcomeMsg.setHorizontalAlignment(JLabel.CENTER);
        JButton anonymous = new JButton("Anonymous user");
        anonymous.setActionCommand("anonymous");
        JButton helpDesk = new JButton("Help-Desk user");
        helpDesk.setActionCommand("help-desk");
        
        anonymous.addActionListener(this);
        helpDesk.addActionListener(this);
        
        JLabel serverJoin = new JLabel("Please enter in the server Name/IP and port number to connect to: ");
        serverIP = new JTextField("localhost", 10);
        port = new JTextField("51000", 6);
        JLabel server = new JLabel("Server Name/IP");
        server.setLabelFor(serverIP);
        JLabel portLabel = new JLabel("Port Number");
        portLabel.setLabelFor(port);
        
        panOuter.add(welcomeMsg, BorderLayout.NORTH);
        panOuter.add(panMiddle, BorderLayout.CENTER);
        panOuter.add(panBottom, BorderLayout.SOUTH);
        
        panMiddle.add(anonymous);
        panMiddle.add(helpDesk);

        panBottom.add(serverJoin);
        panBottom.add(server);
        panBottom.add(serverIP);
        panBottom.add(portLabel);
        panBottom.add(port);

        add(panOuter);
	}
	
	/**
	 * Builds the login window afresh on each call, replacing usernameField and passwordField,
	 * which the "login" branch of actionPerformed then reads.
	 */
	public void showLogin(){
		JPanel panOuter = new JPanel(new BorderLayout());
		JPanel panBottom = new JPanel();
		panBottom.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JLabel welcomeMsg = new JLabel("Please enter your username and password and press login");
		welcomeMsg.setHorizontalAlignment(JLabel.CENTER);
		usernameField = new JTextField(10);
        passwordField = new JPasswordField(10);
        JLabel username = new JLabel("Username");
        username.setLabelFor(usernameField);
        JLabel password = new JLabel("Password");
        password.setLabelFor(passwordField);
        JButton loginButton = new JButton("Login");
		loginButton.setActionCommand("login");
        JButton backButton = new JButton("Back");
		backButton.setActionCommand("back");
		
		loginButton.addActionListener(this);
		backButton.addActionListener(this);
		
		// With no constraint, BorderLayout puts the label in the centre.
		panOuter.add(welcomeMsg);
		panOuter.add(panBottom, BorderLayout.SOUTH);

		panBottom.add(backButton);
		panBottom.add(username);
		panBottom.add(usernameField);
		panBottom.add(password);
		panBottom.add(passwordField);
		panBottom.add(loginButton);
		
		login.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		login.setContentPane(panOuter);
		login.setSize(500,300);
		login.setVisible(true);
	}
	
	/**
	 * generateRSA makes a key pair only while this is false.
	 */
	static boolean once = false;
	
	/**
	 * Each call, including the one made by Back, puts a new ClientGUI on the shared frame and
	 * makes a new key pair, replacing privKey together with pubKey so the two stay a pair.
	 */
	public static void showGUI(){
		//Create and set up the window.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ClientGUI clientSide1 = new ClientGUI();
        frame.setContentPane(clientSide1);
        //Display the window.
        frame.setSize(700, 220);
        frame.setVisible(true);
        pubKey = generateRSA();
	}
	
	/**
	 * Help-desk goes through the login window first; Login connects only when both the username
	 * and the password are non-empty, and otherwise does nothing.
	 */
	public void actionPerformed(ActionEvent e) {
        if(e.getActionCommand().equals("help-desk")){
        	frame.setVisible(false);
        	showLogin();
        }else if(e.getActionCommand().equals("back")){
        	login.setVisible(false);
        	showGUI();
        }else if(e.getActionCommand().equals("login")){
    		if(usernameField.getText().length() > 0 && passwordField.getPassword().length > 0){
    			try {
					connectServer("help-desk");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
    		}
        }else if(e.getActionCommand().equals("anonymous")){
        	try {
				connectServer(e.getActionCommand());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        }
	}
				
	String username;
	/**
	 * Either "help-desk" or "anonymous"; it must be set before coreDisplay, because makeTab reads
	 * it to decide on the side list.
	 */
	String clientType;
	
	/**
	 * Handshake order: type line, own public key, server key, then for help-desk the encrypted
	 * username and hashed password followed by one encrypted reply. Any failure before the socket
	 * exists shows a dialog and returns with nothing else changed.
	 */
	@SuppressWarnings("resource")
	public void connectServer(String type) throws IOException{
		String servName = "";
		int portNumber = 0;
		SSLSocket sslSocket = null;
		byte[] publicKeyBytes;
		
		try{	
			ch = new CipherHelper();
			ch.setPrivKey(privKey);
			publicKeyBytes = pubKey.getEncoded();
			
			// The path is relative to the working directory; without the file the whole program
			// exits.
			if(!(new File("res/mySrvKeystore").isFile())){
				JOptionPane.showMessageDialog(frame, "keystore not located in .\\res\\keystore");
				System.exit(0);
			}
			
			// These properties must be set before the first SSLSocketFactory.getDefault call,
			// which reads them to build the default factory.
			System.setProperty("javax.net.ssl.trustStore", "res/mySrvKeystore");
		    System.setProperty("javax.net.ssl.trustStorePassword", "123456");	// keystore password

		    SSLSocketFactory sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();	    
			// A non-numeric port throws here and ends in the catch below with the "unable to
			// connect" dialog.
			portNumber =  Integer.parseInt(port.getText());
			servName = serverIP.getText();
		    
		    sslSocket = (SSLSocket) sslsocketfactory.createSocket(servName, portNumber);			
		}catch(Exception e){
			// Also reached when no socket could be opened, so nothing after this point runs.
			System.out.println("Unable to connect..............");
			System.out.println("You may have put in the wrong server information");
			System.out.println();
			JOptionPane.showMessageDialog(frame, "Unable to connect, please check server information again");
			return;
		}
		
		// Latin-1 in the line below maps each byte to one char, so readBytes can turn the chars
		// back into the exact bytes.
		outToServer = new DataOutputStream(sslSocket.getOutputStream());
		// one char a byte, so that the bytes of a message are read from the same buffer as its length line
		inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream(), "ISO-8859-1"));
		if(t == null){
			t = new ShutdownHookThread(this, sslSocket, outToServer);
			Runtime.getRuntime().addShutdownHook(t);
		}else{
			t.setClientGUI(this);
			t.setClientSocket(sslSocket);
			t.setOutToServer(outToServer);
		}

		try{	
			
			// Write connection type
			outToServer.writeBytes(type + '\n');
			
			// Write RSA key
			outToServer.writeBytes(publicKeyBytes.length + "\n");
			// Raw X.509-encoded key bytes, preceded by their length line just as sendEncrypted
			// frames messages.
			outToServer.write(publicKeyBytes);
			outToServer.flush();
			// Read with the same length-line framing; from here on sendEncrypted encrypts with
			// this key.
			ch.setPubKey(getServerKey(inFromServer, sslSocket));
			
			if(!type.equals("anonymous")){
				// Write username
				sendEncrypted(usernameField.getText());
				
				// Write password
				String holder = "";
		        // Copies the password chars into a String for hashing; only the SHA-256 hex digest
		        // is sent.
		        for (char letter : passwordField.getPassword()) {
		        	holder += letter + "";
		        }
		        sendEncrypted(calculateHash(holder));
				
				// Read response
				String temp = readIncoming(inFromServer, sslSocket);
				// readIncoming returns null on any read or decrypt failure; this throw routes that
				// case into the catch that closes the socket.
				if(temp == null) throw new SocketException("No answer from the server");
				// On success the Main tab opens and a reader thread starts on the same
				// BufferedReader, so bytes it has already buffered are not lost.
				if(temp.equals("Server:SUCCESSFUL REGISTRATION")){
					username = usernameField.getText();
					clientType = type;
					// makeTab, reached through coreDisplay, puts its own node under "Main" and
					// replaces this one.
					GUINode node = new GUINode(username);
					chats.put("Main", node);
					coreDisplay(null);
					showTxt(temp);
					NewThreadIn x = new NewThreadIn(this, sslSocket, inFromServer, privKey);
					Thread n = new Thread(x);
					n.start();
				}else if(temp.startsWith("Server:Incorrect username or password")){
					JOptionPane.showMessageDialog(frame, "Invalid username or password, please try again");
				}else if(temp.startsWith("Server:Too many login attempts, account has been locked for")){
					JOptionPane.showMessageDialog(frame, temp);
				}
				// a login that did not succeed gives up its connection, the next try opens another
				if(!temp.equals("Server:SUCCESSFUL REGISTRATION")){
					sslSocket.close();
				}
			}else{
				// The greeting must start with "Server:"; if it ends with "!", its last word minus
				// that character is this client's name, so "Server:Hello Anonymous3!" gives
				// "Anonymous3".
				String temp = readIncoming(inFromServer, sslSocket); 
				if(temp == null) throw new SocketException("No answer from the server");
				String[] tempArray = temp.split(":", 2);
				if(tempArray.length >= 2 && tempArray[0].equals("Server")){
					if(temp.endsWith("!")){
						tempArray = tempArray[1].split(" ");
						username = tempArray[tempArray.length-1].substring(0, tempArray[tempArray.length-1].length()-1);
						// The second message is split into at most five space-separated parts, and
						// the third part names the peer whose tab opens; in "a b helper1 c d" that
						// is helper1.
						temp = readIncoming(inFromServer, sslSocket);
						if(temp == null) throw new SocketException("No answer from the server");
						tempArray = temp.split(" ", 5);
						GUINode node = new GUINode(tempArray[2]);
						chats.put(tempArray[2], node);
						clientType = type;
						coreDisplay(tempArray[2]);
						showTxt(temp);

						NewThreadIn x = new NewThreadIn(this, sslSocket, inFromServer, privKey);
						Thread n = new Thread(x);
						n.start();
					}else{
						// A greeting not ending in "!" is shown as a dialog with the text after
						// "Server:", and no chat window opens.
						JOptionPane.showMessageDialog(frame, tempArray[1]);
					}
				}
			}
		}catch(SocketException e) {
			// Covers the null-reply throws above as well as broken writes.
			System.out.println("Whoa server is missing! Better close the socket");
			sslSocket.close();
		}
	}
	
	/**
	 * Makes a 1024-bit pair, stores the private half in privKey and returns the public half;
	 * without RSA support the program exits.
	 */
	private static PublicKey generateRSA(){
		if(once == false){
			try{
	            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
	            keyPairGenerator.initialize(1024);
	            KeyPair keyPair = keyPairGenerator.genKeyPair();
	            privKey = keyPair.getPrivate();
	            return keyPair.getPublic();
	
	        }catch (NoSuchAlgorithmException e) {
	            JOptionPane.showMessageDialog(frame, "Problems with generating RSA keys. Cannot continue operation without generating keys.");
	            System.exit(0);
	            once = true;
	        }
		}
		return null;
    }
	
	/**
	 * Returns the SHA-256 digest of the text as 64 lowercase hex digits, or null when SHA-256 is
	 * unavailable.
	 */
	public String calculateHash(String data)
    {
        String hashData = null;

        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(data.getBytes());
            StringBuilder sb = new StringBuilder();
            // Adding 0x100 gives every byte three hex digits and substring(1) drops the leading 1,
            // so the byte 0x0a becomes 266, then "10a", then "0a".
            for (int i=0; i<bytes.length; i++)
               sb.append(Integer.toString((bytes[i]&0xff) + 0x100, 16).substring(1));
           
            hashData = sb.toString();
        }
        catch (NoSuchAlgorithmException e) { 
        	System.out.println("Error: Algo SHA-256 does not exist");
        }

        return hashData;
    }
	
	/**
	 * Splits at the first colon into sender and text, so "alice:hi there" appends "<alice>: hi
	 * there" to alice's chat; a non-Server sender must already have an entry in chats.
	 */
	public void showTxt(String text){
		String[] parse = text.split(":", 2);
		if(!parse[0].equals("Server")){
			chats.get(parse[0]).getChatBox().append("<" + parse[0] + ">: " + parse[1].trim() + "\n");  
		}else if(parse[0].equals("Server")){
			// Server messages go to every open chat
			Enumeration<GUINode> enumeration = chats.elements();
			GUINode node = null;
			while(enumeration.hasMoreElements()){
				node = enumeration.nextElement();
				node.getChatBox().append("<" + parse[0] + ">: " + parse[1].trim() + "\n");
			}
		}
	}
	
	/**
	 * Builds a new tab pane in the core window with one tab, named type or "Main", then hides the
	 * start and login windows.
	 */
	public void coreDisplay(String type) {
        
        tab = new JTabbedPane();
		core.getContentPane().add(tab, BorderLayout.CENTER);
		if(type != null)
			makeTab(type);
		else
			makeTab("Main");
		
		frame.setVisible(false);
		login.setVisible(false);
		core.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        //Display the window.
		core.setSize(500, 300);
        core.setVisible(true);
	}
	
	/**
	 * Each tab gets a new GUINode stored under its title, replacing any older one. Enter in the
	 * field and the button share one listener class. Help-desk tabs also get a side list filled
	 * from listOfNames.
	 */
	public void makeTab(String tabName){
		JPanel panel2 = new JPanel();
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
        JPanel southPanel = new JPanel();
        southPanel.setLayout(new GridBagLayout());
    
	    JTextArea chatBox = new JTextArea();
	    chatBox.setEditable(false);
	    chatBox.setLineWrap(true);
	    
	    JTextField messageBox = new JTextField(30);
		messageBox.requestFocusInWindow();
	    JButton sendMessage = new JButton("Send Message");
	    
	    panel2.setLayout(new BorderLayout(0, 0));
	    
	    GridBagConstraints left = new GridBagConstraints();
	    left.insets = new Insets(10,10,10,0);
	    left.anchor = GridBagConstraints.LINE_START;
	    left.fill = GridBagConstraints.HORIZONTAL;
	    // Weights of 52 against 1 give the message field nearly all spare width, while the button
	    // keeps its own size.
	    left.weightx = 52;
	    left.weighty = 1;
	    
	    GridBagConstraints right = new GridBagConstraints();
	    right.insets = new Insets(10,10,10,10);
	    right.anchor = GridBagConstraints.LINE_END;
	    right.fill = GridBagConstraints.NONE;
	    right.weightx = 1;
	    right.weighty = 1;
	   
	    GUINode node = new GUINode(tabName, chatBox, messageBox, sendMessage);
	    chats.put(tabName, node);
	    
	    node.getMessageBox().addActionListener(new sendMessageButtonListener(node));
	    node.getSendMessage().addActionListener(new sendMessageButtonListener(node));

	    mainPanel.add(new JScrollPane(chatBox), BorderLayout.CENTER);
	    
	    if(clientType.equals("help-desk")){
	    	// Add JList for side panel here	        
	    	addSidePanel(node);
	        // Refills the lists of every chat, including this new one, and resets which tabs may
	        // send.
	        refreshList(listOfNames);
	    	
	    	mainPanel.add(node.getListScrollPane(), BorderLayout.EAST);
	    }
	    southPanel.add(messageBox, left);
	    southPanel.add(sendMessage, right);
	    mainPanel.add(southPanel, BorderLayout.SOUTH);	
	    panel2.add(mainPanel);
	    
	    tab.add(tabName, panel2);
	}

	/**
	 * Checks the chats table only; tabExists checks tab titles.
	 */
	public boolean chatExists(String name){
		if(chats.get(name) != null)
			return true;
		return false;
	}
		 
	public boolean tabExists(String name){
		for(int i = 0; i < tabCount(); i++){
			if(tab.getTitleAt(i).equals(name)){
				return true;
			}
		}
		return false;
	}
	
	public int tabCount(){
		return tab.getTabCount();
	}
	
	/**
	 * Removes both the tab and its chats entry, so lookups by this name stop working afterwards.
	 */
	public void removeTab(String name){
		for(int i = 0; i < tabCount(); i++){
			if(tab.getTitleAt(i).equals(name)){
				tab.remove(i);
				chats.remove(name);
			}
		}
	}
	
	/**
	 * The name must be a key in chats; this greys out that tab's field and button.
	 */
	public void disableMsg(String name){
		(chats.get(name)).messageBox.setEnabled(false);
		(chats.get(name)).sendMessage.setEnabled(false);
	}
	
	public void enableMsg(String name){
		chats.get(name).messageBox.setEnabled(true);
		chats.get(name).sendMessage.setEnabled(true);
	}
	
	/**
	 * Greys out the input of every chat in the table.
	 */
	public void disableAllMsg(){
		Enumeration<GUINode> enumeration = chats.elements();
		GUINode node = null;
		while(enumeration.hasMoreElements()){
			node = enumeration.nextElement();
			node.messageBox.setEnabled(false);
			node.sendMessage.setEnabled(false);
		}
	}
    
    /**
     * One listener per chat node. Empty input does nothing, ".clear" only wipes the local box, and
     * text containing "-transfer:" is sent unchanged and not echoed. Other text is echoed with the
     * own name and sent addressed to the selected tab's title.
     */
    class sendMessageButtonListener implements ActionListener {
        
    	GUINode node = null;
    	
        public sendMessageButtonListener(GUINode node){
        	this.node = node;
        }
        public void actionPerformed(ActionEvent event) {
            if (node.getMessageBox().getText().length() < 1) {
                // do nothing
            } else if (node.getMessageBox().getText().equals(".clear")) {
            	node.getChatBox().setText("Cleared all messages\n");
            	node.getMessageBox().setText("");
            } else {
            	if(node.getMessageBox().getText().matches(".*-transfer:.*")){
            		sendEncrypted(node.getMessageBox().getText());
            	}else{
            		node.getChatBox().append("<" + username + ">: " + node.getMessageBox().getText() + "\n");
		    		int indexSelected = tab.getSelectedIndex();
		    		String outTo = tab.getTitleAt(indexSelected);
		    		// In a tab titled alice, typing hi sends "alice:hi".
		    		sendEncrypted(outTo + ":" + node.getMessageBox().getText());
            	}
            	
            	node.getMessageBox().setText(""); // clear writespace 
            }
            node.getMessageBox().requestFocusInWindow(); //set focus back on input for the next message
        }
    }
    
    /**
     * List selection is ignored; opening a chat from the list happens on a double click in
     * mouseClicked.
     */
    @Override
	public void valueChanged(ListSelectionEvent e) {
		
	}
    
    /**
     * Each node gets its own list model, list and scroll pane, with this object listening for
     * double clicks.
     */
    public void addSidePanel(GUINode node){
    	DefaultListModel listModel = new DefaultListModel();
    	
    	JList list = new JList(listModel);
    	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    	list.setSelectedIndex(0);
    	list.addListSelectionListener(this);
    	list.setVisibleRowCount(15);
    	list.addMouseListener(this);
        JScrollPane listScrollPane = new JScrollPane(list); 
        node.setSidePanel(listModel, list, listScrollPane);
    }
    
    /**
     * Every node in chats must have a side list, since each model is cleared and refilled. With a
     * null list the models are only emptied and the enabled state of the tabs is left as it was.
     */
    public void refreshList(String[] listOfNames){
    	this.listOfNames = listOfNames;
    		    	
        DefaultListModel listModel = null;
    	
    	String tempNames = ":";
    	
    	Enumeration<GUINode> enumeration = chats.elements();
		GUINode node = null;
		while(enumeration.hasMoreElements()){
			node = enumeration.nextElement();
			listModel = node.getListModel();
			listModel.removeAllElements();
        	
	        if (this.listOfNames != null) {
	            for (String name : this.listOfNames) {
	            	listModel.addElement(name);
		    		tempNames += name + ":";
	            }
	            System.out.println();
	        }
        	
		}

        // Only tabs of listed users or anonymous users stay writable
	    if(this.listOfNames != null){
		    for(int i = 0; i < tabCount(); i++){
		    	// Names are joined as ":alice:bob:" and matched with colons on both sides, so a
		    	// tab "al" does not match alice; tabs named Anonymous followed by digits stay
		    	// writable.
		    	if(!tempNames.contains(":" + tab.getTitleAt(i) + ":") && !tab.getTitleAt(i).matches("Anonymous[0-9]+")){
		    		disableMsg(tab.getTitleAt(i));
		    	}else{
		    		enableMsg(tab.getTitleAt(i));
		    	}
		    }
	    }
    }
    
	/**
	 * A double click on a list entry opens a tab for that name unless it exists or is this user,
	 * then selects the tab with that title.
	 */
	@Override
	public void mouseClicked(MouseEvent mouseEvent) {
		JList theList = (JList)mouseEvent.getSource();
		if(mouseEvent.getClickCount() == 2){
	        int index = theList.locationToIndex(mouseEvent.getPoint());
	        if (index >= 0) {
                Object o = theList.getModel().getElementAt(index);
                // If tab does not exist && not self, then make tab
                if(!tabExists(o.toString()) && !o.toString().equals(username)){
                	makeTab(o.toString());
                }
                // Select existing tab
	            for(int i = 0; i < tabCount(); i++){
			    	if(tab.getTitleAt(i).equals(o.toString())){
			    		tab.setSelectedIndex(i);
			    	}
			    }
             }
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}
	
    /**
     * Frames the encrypted bytes with a decimal length line; IOExceptions are dropped without a
     * trace, other exceptions are printed.
     */
    public void sendEncrypted(String text){    	
		try {
			byte[] temp = ch.encrypt(text);
			outToServer.writeBytes(temp.length + "\n");
			outToServer.write(temp);
			outToServer.flush();
		} catch (IOException e) {
		} catch (Exception e){
			e.printStackTrace();
		}
    }
    
    /**
     * Reads one length-framed message and decrypts it. At end of stream readLine gives null and
     * parseInt throws, so that case also returns null.
     */
    public String readIncoming(BufferedReader dataIn, Socket clientSocket){
		try {
			int len = Integer.parseInt(dataIn.readLine());
			byte[] tempBytes = readBytes(dataIn, len);
			return ch.decrypt(tempBytes);
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("readIncoming: exception e");
			e.printStackTrace();
		}
		System.out.println("readIncoming (ClientGUI) is returning a NULL value!");
		return null;
    }
   
    /**
     * Same framing as readIncoming, but the bytes are an X.509-encoded RSA public key; returns
     * null if the key cannot be read or parsed.
     */
    public PublicKey getServerKey(BufferedReader inFromClient, Socket connectionSocket){    	
		PublicKey pubKey;
		try {
			int len = Integer.parseInt(inFromClient.readLine());
			byte[] tempBytes = readBytes(inFromClient, len);
			
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			KeySpec keySpec  = new X509EncodedKeySpec(tempBytes);
			pubKey = keyFactory.generatePublic(keySpec);
			return pubKey;
			
		} catch (NoSuchAlgorithmException e) {
			
		} catch (InvalidKeySpecException e) {
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("getClientKey (Server) is returning a NULL value!");
		return null;
    }
    
    /**
     * Each char from the Latin-1 reader is 0 to 255, so writing it as a byte restores the sent
     * byte. A negative length or an early end of stream throws. The first buffer allocation is
     * capped at 8192 whatever length the peer claims.
     */
    private static byte[] readBytes(Reader in, int len) throws IOException {
    	if(len < 0){
    		throw new IOException("Invalid length: " + len);
    	}
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(len, 8192));
    	for(int i = 0; i < len; i++){
    		int b = in.read();
    		if(b == -1){
    			throw new IOException("Unexpected end of stream");
    		}
    		buffer.write(b);
    	}
    	return buffer.toByteArray();
    }
}
