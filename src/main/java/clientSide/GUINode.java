/*
 * Holds the Swing widgets that make up one chat tab: its name, the chat display, the message
 * input, the send button, and the optional side list with its model and scroll pane. The
 * one-argument constructor builds and sets up the chat widgets itself, while the four-argument one
 * takes widgets the caller has already built. The side-list fields are filled only through
 * setSidePanel or their own setters.
 */
package clientSide;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GUINode {
	String tabName;
	JButton sendMessage;
	JTextField messageBox;
	JTextArea chatBox;
	/**
	 * listModel, list and listScrollPane stay null until setSidePanel or their setters run, so
	 * their getters return null before that.
	 */
	DefaultListModel listModel;
	JList list;
	JScrollPane listScrollPane;
	
	
	//Instantiates a GUINode with the tab name as its parameter
	public GUINode(String tabName){
		this.tabName = tabName;
		// The chat area is a read-only display that wraps long lines instead of scrolling
		// sideways.
		this.chatBox = new JTextArea();
		this.chatBox.setEditable(false);
		this.chatBox.setLineWrap(true);
	    // The 30 columns set the field's preferred width, not a limit on how much can be typed.
	    this.messageBox = new JTextField(30);
	    messageBox.requestFocusInWindow();
	    this.sendMessage = new JButton("Send Message");
	}
	
	public JScrollPane getListScrollPane() {
		return listScrollPane;
	}

	public void setListScrollPane(JScrollPane listScrollPane) {
		this.listScrollPane = listScrollPane;
	}
	
	//Instantiates a GUINode with all required fields as its parameters
	public GUINode(String tabName, JTextArea chatBox, JTextField messageBox, JButton sendMessage){
		this.tabName = tabName;
		this.chatBox = chatBox;
		this.messageBox = messageBox;
		this.sendMessage = sendMessage;
	}
	
	//Sets all the JList and List used for JList
	public void setSidePanel(DefaultListModel listModel,JList list, JScrollPane listScrollPane) {
		this.listModel = listModel;
		this.list = list;
		this.listScrollPane = listScrollPane;
	}
	
	public DefaultListModel getListModel() {
		return listModel;
	}

	public void setListModel(DefaultListModel listModel) {
		this.listModel = listModel;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public JButton getSendMessage() {
		return sendMessage;
	}

	public void setSendMessage(JButton sendMessage) {
		this.sendMessage = sendMessage;
	}

	public JTextField getMessageBox() {
		return messageBox;
	}

	public void setMessageBox(JTextField messageBox) {
		this.messageBox = messageBox;
	}

	public JTextArea getChatBox() {
		return chatBox;
	}

	public void setChatBox(JTextArea chatBox) {
		this.chatBox = chatBox;
	}
	
}
