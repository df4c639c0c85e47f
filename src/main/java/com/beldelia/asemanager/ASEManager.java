package com.beldelia.asemanager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

public class ASEManager {
	Connection conn;
	public ASEManager() {
		new ASEManagerGUI(this);
	}

	public boolean connect(ConnectionData data) {
		// Builds the jConnect Sybase URL, e.g. host "db1", port 5000 gives
		// "jdbc:sybase:Tds:db1:5000". "/database" is added only when a database was entered.
		data.url = "jdbc:sybase:Tds:" + data.host + ":" + data.port;
		if(data.database.isEmpty() == false) {
			data.url += "/" + data.database;
		}
		
		try{
			Class.forName("com.sybase.jdbc4.jdbc.SybDriver");
			System.out.println("Driver Loaded");
			Debugger.print("Connecting...");
			Properties props = new Properties();     
			props.put("ENCRYPT_PASSWORD", "true");
			props.put("user", data.username);   
			props.put("password", data.password);	
			// On success the connection replaces conn and the one it held is closed. On failure,
			// conn keeps whatever it held before.
			Connection previous = conn;
			conn = DriverManager.getConnection(data.url, props);
			if(previous != null) previous.close();
			Debugger.print("Connected");
			return true;
		}catch(ClassNotFoundException e){
			System.out.println("Could not find the JDBC driver!");
			System.exit(1);
		}catch (Exception e) {
			e.printStackTrace();
			Debugger.print("Cannot connect");
		}
		return false;
	}
	
	/**
	 * Returns the table name spelled as the metadata spells it, matched ignoring case. Returns ""
	 * when nothing matches or the metadata call fails.
	 */
	public String safeTableName(String tableName) {
		try{ 
			String table = "";
			ResultSet rs = conn.getMetaData().getTables(null, null, null, null);
            while(rs.next()) {
               table = rs.getString("TABLE_NAME");
               if(table.equalsIgnoreCase(tableName)) {
                   rs.close();
                   return table;
               }
            }
            rs.close();
        } catch(Exception e) {
        	e.printStackTrace();
        }
		return "";
	}
	
	public static void main(String[] args) {
		new ASEManager();
	}
}
