/*
 * Stand-in for SAP's jConnect driver, which no registry here serves, and for the ASE server, which
 * can't be had here: it takes jdbc:sybase:Tds:HOST:PORT[/DATABASE] and hands the connection on to
 * an H2 TCP server at the same host and port. Not part of the viewer.
 */
package com.sybase.jdbc4.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class SybDriver extends org.h2.Driver {
	private static final String PREFIX = "jdbc:sybase:Tds:";

	static {
		try{
			DriverManager.registerDriver(new SybDriver());
		}catch(SQLException e){
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	/**
	 * With no database in the URL, ASE uses the login's default database; here that is "master".
	 * ENCRYPT_PASSWORD means nothing to H2, which refuses settings it does not know.
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if(!acceptsURL(url)) return null;
		String address = url.substring(PREFIX.length());
		if(address.indexOf('/') < 0) address += "/master";
		Properties props = new Properties();
		props.putAll(info);
		props.remove("ENCRYPT_PASSWORD");
		// H2's own connect checks acceptsURL again, so the registered H2 driver takes it, not super.
		return org.h2.Driver.load().connect("jdbc:h2:tcp://" + address, props);
	}
}
