package com.zaltavo.jdx;

import com.zaltavo.jx.JXResource;

/**
 The JDX setup of a class mapping: hands out sessions on its database.
 */
public class JDXSetup {
	DatabaseInfo databaseInfo;

	public JDXSetup(DatabaseInfo databaseInfo) {
		this.databaseInfo = databaseInfo;
	}

	public DatabaseInfo getDatabaseInfo() {
		return databaseInfo;
	}

	public JXResource checkoutJXResource() throws Exception {
		return new JXResource(databaseInfo);
	}
}
