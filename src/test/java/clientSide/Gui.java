package clientSide;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import support.ChildProcess;

/* Drives the client's windows as a user does. Its main logs a client in for a test that runs it as a child process. */
public class Gui {

	/* The start window, opened as the client's main opens it. */
	static ClientGUI start() throws Exception {
		// Called on the test thread. The window shows later, so it is polled for.
		ClientGUI.main(new String[0]);
		ChildProcess.await("start window", ClientGUI.frame::isShowing);
		return (ClientGUI) ClientGUI.frame.getContentPane();
	}

	/* Logs in through the start and login windows and waits for the chat window. */
	static ClientGUI login(int port, String name, String password) throws Exception {
		ClientGUI gui = start();
		type(gui, "Port Number", "" + port);
		click(gui, "Help-Desk user");
		type(gui.login, "Username", name);
		type(gui.login, "Password", password);
		click(gui.login, "Login");
		ChildProcess.await("chat window", gui.core::isShowing);
		return gui;
	}

	/**
	 * Depth-first in component order. Returns the first match, or null when none is found.
	 */
	static Component find(Container root, Predicate<Component> match) {
		for (Component component : root.getComponents()) {
			if (match.test(component))
				return component;
			Component found = component instanceof Container ? find((Container) component, match) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/* Presses the button and waits until the client has handled it, or shows a dialog. */
	static void click(Container root, String text) throws Exception {
		JButton button = (JButton) find(root, c -> c instanceof JButton && text.equals(((JButton) c).getText()));
		// invokeLater, so that a modal dialog opened by the click does not hold up the test
		// thread.
		SwingUtilities.invokeLater(button::doClick);
		// This empty task runs once the click is handled, or once a modal dialog it opened starts
		// pumping events.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/* The field that the label names. */
	static JTextField field(Container root, String label) {
		// Needs the label's labelFor to be set, or the field comes back null.
		return (JTextField) ((JLabel) find(root, c -> c instanceof JLabel && label.equals(((JLabel) c).getText()))).getLabelFor();
	}

	static void type(Container root, String label, String text) throws Exception {
		JTextField field = field(root, label);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	/* Selects the tab, types the text in it and presses Send Message. */
	static void send(ClientGUI gui, String tab, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// An unknown tab gives index -1, and chats.get returns null, so this throws.
			gui.tab.setSelectedIndex(gui.tab.indexOfTab(tab));
			gui.chats.get(tab).getMessageBox().setText(text);
			gui.chats.get(tab).getSendMessage().doClick();
		});
	}

	static String chat(ClientGUI gui, String tab) {
		GUINode node = gui.chats.get(tab);
		// Empty text for a missing tab lets await poll before the tab exists.
		return node == null ? "" : node.getChatBox().getText();
	}

	static List<String> tabs(ClientGUI gui) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < gui.tab.getTabCount(); i++)
			titles.add(gui.tab.getTitleAt(i));
		return titles;
	}

	/* The message box showing, or null. */
	static JOptionPane pane() {
		// Only the first showing dialog is looked at.
		for (Window window : Window.getWindows())
			if (window instanceof JDialog && window.isShowing())
				return (JOptionPane) find((JDialog) window, c -> c instanceof JOptionPane);
		return null;
	}

	/* Waits for the client's message box and closes it; returns its message. */
	static String dialog() throws Exception {
		ChildProcess.await("a dialog", () -> pane() != null);
		JOptionPane pane = pane();
		// The message is read after the window closes, because the pane object stays readable.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		return pane.getMessage().toString();
	}

	/* Arguments: port, name, password, and "close" to close the chat window once logged in. */
	public static void main(String[] args) throws Exception {
		ClientGUI gui = login(Integer.parseInt(args[0]), args[1], args[2]);
		// Prints the Main tab on exit, so the parent test can check what the client showed.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("Main tab:\n" + chat(gui, "Main"))));
		System.out.println("Logged in");
		// Any fourth argument counts as "close".
		if (args.length > 3)
			SwingUtilities.invokeLater(() -> gui.core.dispatchEvent(new WindowEvent(gui.core, WindowEvent.WINDOW_CLOSING)));
	}
}
