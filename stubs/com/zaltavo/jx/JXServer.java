package com.zaltavo.jx;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

/**
 Stand-in for the JX server, which is another program: it creates an RMI registry on loopback
 and binds a JXSessionServer whose sessions (JXResource) and JDXS handles are the runtime's own,
 exported. It stays up until stopped.
 Usage: JXServer [port]   (default 1099)
 */
public class JXServer implements JXSessionServer {
	public static final String NAME = "JXServer";
	static JXServer server = new JXServer(); // held, so that the exported server stays
	static RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

	public List getSession() throws Exception {
		JXResource session = new JXResource(null) {
			public List open(String jdxUrl) throws Exception {
				List handles = super.open(jdxUrl);
				UnicastRemoteObject.exportObject((Remote) handles.get(0), 0, null, loopback);
				return handles;
			}
		};
		List sessions = new ArrayList();
		sessions.add(UnicastRemoteObject.exportObject(session, 0, null, loopback));
		return sessions;
	}

	public static Registry start(int port) throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		Registry registry = LocateRegistry.createRegistry(port, null, loopback);
		registry.rebind(NAME, UnicastRemoteObject.exportObject(server, 0, null, loopback));
		return registry;
	}

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 1099;
		start(port);
		JXUtilities.log("JX server stand-in: " + NAME + " bound in the registry on localhost:" + port);
		Thread.currentThread().join(); // stays up until stopped
	}
}
