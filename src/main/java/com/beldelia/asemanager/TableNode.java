/*
 * Table or view leaf that knows its database and schema and wraps itself in its own tree node.
 */
package com.beldelia.asemanager;

import javax.swing.tree.DefaultMutableTreeNode;

public class TableNode extends SRNode {
	DefaultMutableTreeNode treeNode;
	String database;
	String schema;
	public TableNode(String text) {
		super(text);
		isTable = true;
		treeNode = new DefaultMutableTreeNode(this);
	}

}
