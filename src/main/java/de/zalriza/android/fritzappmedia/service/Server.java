package de.zalriza.android.fritzappmedia.service;

/**
 * A media server found by the native control point; its id is the server's USN.
 */
public class Server {
	/**
	 * Kept only for getRootId.
	 */
	private final ServerList list;
	private final String id;
	private String name;
	private String description;
	private String address;
	private int isFritzBox;

	public Server(ServerList list, String id, String name, String description, String address, int isFritzBox) {
		this.list = list;
		this.id = id;
		setInfo(name, description, address, isFritzBox);
	}

	/**
	 * Final, so it needs no lock.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Uses the same lock as setInfo, so a reader on another thread sees the latest values.
	 */
	public synchronized String getName() {
		return name;
	}

	public synchronized String getAddress() {
		return address;
	}

	/**
	 * Handle of the server's entry in the native home view, which lists the servers in the order
	 * found, as the server list does; -1 once the server has left the list.
	 */
	public int getRootId() {
		// indexOf compares by id; the first server found gets 0.
		return list.getServers().indexOf(this);
	}

	public synchronized void setInfo(String name, String description, String address, int isFritzBox) {
		this.name = name;
		this.description = description;
		this.address = address;
		this.isFritzBox = isFritzBox;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality by id only, so a server whose name or address changed still equals its earlier
		// entry.
		return (obj instanceof Server) && id.equals(((Server) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
