package com.zaltavo.jx;

import java.rmi.Remote;
import java.util.List;

/**
 A JX session: its transactions, and the JDX handles it opens.
 */
public interface JXSession extends Remote {
	void tx_begin() throws Exception;

	void tx_commit() throws Exception;

	void tx_rollback() throws Exception;

	void closeSession() throws Exception;

	/** A List whose first element is a JDXS for the class mapping file that the JDX URL names. */
	List open(String jdxUrl) throws Exception;
}
