package serverSide;

import java.io.DataOutputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * Server entry for one user: name, output stream, IP address, admin flag and public key. The
 * counters start at zero and admin starts false.
 */
public class Node {

	// name defines the users Username and out type defines the type of Server
	// output to the user
	private String name;
	private DataOutputStream outToClient;
	// defines if the user is and admin or not.
	private boolean admin = false;
	// store the IP address of the user
	private String ipAddress;
	// stores the number of failed password attempts of the user.
	private int attempts = 0;
	// stores the lock timer
	private long lockTimer = 0;
	// stores the number of strikes the user has for not sending username and
	// password attempts
	private int unknown = 0;
	// list of SSL sockets held for this entry
	private List<SSLSocket> connectList = new ArrayList<SSLSocket>();
	// public key of client
	private PublicKey pubKey;

	/**
	 * Package-private, and also reachable through getCount and setCount.
	 */
	int count;

	public PublicKey getPubKey() {
		return pubKey;
	}

	public void setPubKey(PublicKey pubKey) {
		this.pubKey = pubKey;
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public List<SSLSocket> getConnectList() {
		return connectList;
	}

	public int getUnknown() {
		return unknown;
	}

	public void setUnknown(int unknown) {
		this.unknown = unknown;
	}

	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public long getLockTimer() {
		return lockTimer;
	}

	public void setLockTimer(long lockTimer) {
		this.lockTimer = lockTimer;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Name and stream stay null until setName and setOutput are called.
	 */
	public Node() {
		this(null, null);
	}

	public Node(String name, DataOutputStream outStream) {
		this.name = name;
		outToClient = outStream;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOutput(DataOutputStream outToClient) {
		this.outToClient = outToClient;
	}

	public void setAdmin(boolean value) {
		this.admin = value;
	}

	public boolean getAdmin() {
		return this.admin;
	}

	public DataOutputStream getOutput() {
		return outToClient;
	}

	public String getName() {
		return name;
	}
}
