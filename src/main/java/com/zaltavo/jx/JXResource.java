package com.zaltavo.jx;

import com.zaltavo.jdx.DatabaseAndJDX_Initializer;
import com.zaltavo.jdx.DatabaseInfo;
import com.zaltavo.jdx.JDXS;
import com.zaltavo.jdx.JDXSImpl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 A session with its own connection to the database, and a JDXS handle on that connection.
 */
public class JXResource implements JXSession {
	Connection connection;
	JDXS jdxHandle;

	/** @param db the database to connect to; null for a session that open() connects */
	public JXResource(DatabaseInfo db) throws Exception {
		if (db != null) {
			connect(db);
		}
	}

	private void connect(DatabaseInfo db) throws Exception {
		connection = db.getConnection();
		jdxHandle = new JDXSImpl(db, connection);
	}

	public JXSession getJXSessionHandle() {
		return this;
	}

	public JDXS getJDXHandle() {
		return jdxHandle;
	}

	public void tx_begin() throws Exception {
		connection.setAutoCommit(false);
	}

	public void tx_commit() throws Exception {
		connection.commit();
		connection.setAutoCommit(true);
	}

	public void tx_rollback() throws Exception {
		connection.rollback();
		connection.setAutoCommit(true);
	}

	public void closeSession() throws Exception {
		connection.close();
	}

	public List open(String jdxUrl) throws Exception {
		DatabaseAndJDX_Initializer initializer = new DatabaseAndJDX_Initializer(jdxUrl, false);
		initializer.execute();
		connect(initializer.getJdxSetup().getDatabaseInfo());
		List handles = new ArrayList();
		handles.add(jdxHandle);
		return handles;
	}
}
