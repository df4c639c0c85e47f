/*
 * Form values for one connection attempt; connect derives url from them.
 */
package com.beldelia.asemanager;

public class ConnectionData {
	String host;
	String url;
	String username;
	String password;
	String database = "";
	int port;
}
