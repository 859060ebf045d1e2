package serverSide;

import java.io.DataOutputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

public final class HelpDeskAgent
{	
	private String name;
	private DataOutputStream out;
	private int load = 0;
	private long lastActive = 0;
	private int chatCount = 0;
	private List assignedUsers = new ArrayList();
	private PublicKey publicKey;
	int index;
	
	public final PublicKey getPublicKey() 
	{
		return publicKey;
	}

	public final void setPublicKey(PublicKey publicKey) 
	{
		this.publicKey = publicKey;
	}

	public final List getAssignedUsers() 
	{
		return assignedUsers;
	}

	public final int getChatCount() 
	{
		return chatCount;
	}

	public final void setChatCount(int chatCount) 
	{
		this.chatCount = chatCount;
	}

	public final int getLoad() 
	{
		return load;
	}

	public final void setLoad(int load) 
	{
		this.load = load;
	}

	public final long getLastActive()
	{
		return lastActive;
	}

	public final void setLastActive(long lastActive) 
	{
		this.lastActive = lastActive;
	}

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
