/*
 * Base tree label; toString returns the name that JTree displays.
 */
package com.beldelia.asemanager;

public class SRNode {
	public boolean isTable = false;
	public String name;

	public SRNode(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}

}
