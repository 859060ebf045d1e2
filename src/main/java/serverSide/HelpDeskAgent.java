/*
 * Holds one help-desk agent's state for the server. This covers the name, plus the output stream
 * and public key used when client messages are forwarded to the agent. It also holds counters and
 * a lock timestamp that callers read and write through plain accessors. No method here checks or
 * synchronizes anything.
 */
package serverSide;

import java.io.DataOutputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

public final class HelpDeskAgent
{	
	private String name;
	private DataOutputStream out;
	private int attempts = 0;
	private long lockTimer = 0;
	private int unknown = 0;
	/**
	 * The getter returns this list itself, so callers change it in place.
	 */
	private List connectList = new ArrayList();
	private PublicKey publicKey;
	int count;
	
	public final PublicKey getPublicKey() 
	{
		return publicKey;
	}

	public final void setPublicKey(PublicKey publicKey) 
	{
		this.publicKey = publicKey;
	}

	public final List getConnectList() 
	{
		return connectList;
	}

	public final int getUnknown() 
	{
		return unknown;
	}

	public final void setUnknown(int unknown) 
	{
		this.unknown = unknown;
	}

	public final int getAttempts() 
	{
		return attempts;
	}

	public final void setAttempts(int attempts) 
	{
		this.attempts = attempts;
	}

	public final long getLockTimer()
	{
		return lockTimer;
	}

	public final void setLockTimer(long lockTimer) 
	{
		this.lockTimer = lockTimer;
	}

	/**
	 * Leaves name and stream null. The name can be set later, but the stream only through the
	 * two-argument constructor.
	 */
	public HelpDeskAgent()
	{
		this(null,null);
	}
	
	public HelpDeskAgent(String name, DataOutputStream out)
	{
		this.name = name;
		this.out = out;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final DataOutputStream getOutputStream()
	{
		return out;
	}

	public final String getName()
	{
		return name;
	}
}
