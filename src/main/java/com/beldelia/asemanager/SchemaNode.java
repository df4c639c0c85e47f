/*
 * Schema label holding its tables, system tables and views, which DatabaseTree sorts by
 * TABLE_TYPE.
 */
package com.beldelia.asemanager;

import java.util.ArrayList;

public class SchemaNode extends SRNode {
	public ArrayList<TableNode> views;
	public ArrayList<TableNode> systems;
	public ArrayList<TableNode> tables;
	public SchemaNode(String text) {
		super(text);
		views = new ArrayList<TableNode>();
		systems = new ArrayList<TableNode>();
		tables = new ArrayList<TableNode>();
	}
	

}
