package com.zaltavo.jx;

import java.rmi.Remote;
import java.util.List;

/**
 The JX server's entry point: hands out sessions.
 */
public interface JXSessionServer extends Remote {
	/** A List whose first element is a new JXSession. */
	List getSession() throws Exception;
}
