package support;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import clientSide.CipherHelper;

/* One end of the server's protocol over TLS on localhost, speaking as the client does. */
public class Peer implements Closeable {
	public static final String SUCCESS = "Server:SUCCESSFUL REGISTRATION";
	public static final String INCORRECT = "Server:Incorrect username or password";

	public final SSLSocket socket;
	private final InputStream in;
	private final DataOutputStream out;
	private final CipherHelper cipher = new CipherHelper();
	/* Every peer stays reachable: the garbage collector would close the connection of one that a test no longer names, and the server logs it out. */
	private static final List<Peer> OPEN = new ArrayList<Peer>();

	/* A TLS connection that has not announced its type. */
	public static SSLSocket silent(int port) throws Exception {
		// The default factory reads these properties when it is first created, so they must be set
		// before the first getDefault call.
		System.setProperty("javax.net.ssl.trustStore", "res/mySrvKeystore");
		System.setProperty("javax.net.ssl.trustStorePassword", "123456");
		SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("localhost", port);
		// A read gives up after 10 seconds instead of blocking a test forever; closed() treats
		// that timeout as still open.
		socket.setSoTimeout(10000);
		// createSocket does not handshake, so "silent" still means the TLS session is established.
		socket.startHandshake();
		return socket;
	}

	/* Announces the type ("anonymous" or "help-desk") and exchanges the RSA keys. */
	public Peer(int port, String type) throws Exception {
		socket = silent(port);
		OPEN.add(this);
		in = socket.getInputStream();
		out = new DataOutputStream(socket.getOutputStream());
		// Only the type line is plain text; everything after it is a length-prefixed frame.
		out.writeBytes(type + "\n");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.genKeyPair();
		cipher.setPrivKey(keys.getPrivate());
		// Our public key goes out first, then the server's comes back; the exchange must keep this
		// order.
		write(keys.getPublic().getEncoded());
		cipher.setPubKey(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readFrame())));
	}

	/* A help-desk agent logged in, its own list message read. */
	public static Peer agent(int port, String name, String password) throws Exception {
		Peer agent = new Peer(port, "help-desk");
		if (!SUCCESS.equals(agent.login(name, password)) || !agent.read().startsWith("Server:List:"))
			throw new AssertionError(name + " could not log in");
		return agent;
	}

	public String login(String name, String password) throws Exception {
		send(name);
		// The password is sent as the lowercase hex of its SHA-256 digest.
		send(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes())));
		return read();
	}

	public void send(String text) throws Exception {
		write(cipher.encrypt(text));
	}

	public String read() throws Exception {
		return cipher.decrypt(readFrame());
	}

	/* Reads past other messages to the first one that starts with the prefix. */
	public String readUntil(String prefix) throws Exception {
		// No limit of its own: stops at a match, or throws on a socket timeout or a closed
		// connection.
		for (String message = read();; message = read())
			if (message.startsWith(prefix))
				return message;
	}

	/* True once the server has closed the connection. */
	public static boolean closed(SSLSocket socket) {
		try {
			return socket.getInputStream().read() == -1;
		} catch (IOException e) {
			// A timeout means the connection is still open; any other IOException counts as
			// closed.
			return !(e instanceof java.net.SocketTimeoutException);
		}
	}

	public void close() throws IOException {
		try {
			// Best effort, since the socket closes anyway.
			send("\\LOGOUT");
		} catch (Exception e) {
		}
		socket.close();
	}

	private void write(byte[] bytes) throws IOException {
		// A frame is the length in decimal, a newline, then the bytes; 162 bytes go as "162\n"
		// followed by them.
		out.writeBytes(bytes.length + "\n");
		out.write(bytes);
		out.flush();
	}

	private byte[] readFrame() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; line.write(b))
			if (b == -1)
				throw new IOException("connection closed");
		// readNBytes returns fewer bytes if the stream ends early.
		return in.readNBytes(Integer.parseInt(line.toString()));
	}
}
