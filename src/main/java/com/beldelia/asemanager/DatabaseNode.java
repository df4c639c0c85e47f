/*
 * Tree label used for the root and for each database node.
 */
package com.beldelia.asemanager;

public class DatabaseNode extends SRNode {
	public DatabaseNode(String text) {
		super(text);
	}
}
