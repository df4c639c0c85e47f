/*
 * Turns JDBC metadata into a navigation tree: each catalog becomes a database node, grouped by
 * schema into Tables, System Tables and Views folders whose leaves are TableNodes. showData also
 * fills a flat Database/Schema/Table/Type model of every table row and hands it to the GUI's
 * all-tables view. It keeps that model so it can be shown again when the root is reselected.
 * Selecting a table leaf calls back into the GUI to show its rows, and clear restores the
 * placeholder model built in the constructor.
 */
package com.beldelia.asemanager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class DatabaseTree extends JTree implements TreeSelectionListener{
	ASEManagerGUI gui;
	ASEManager manager;
	DefaultTreeModel defaultModel;
	DefaultTableModel tableModel;
	
	public DatabaseTree(ASEManagerGUI gui) {
		this.gui = gui;
		// Read only once here, so the GUI must set its manager before building this tree.
		this.manager = gui.manager;
		addTreeSelectionListener(this);
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new DatabaseNode("Database Tree"));
		// Kept as the placeholder tree that clear falls back to.
		defaultModel = new DefaultTreeModel(root);
		this.setModel(defaultModel);
	}

	public void showData() {
		Connection conn = manager.conn;
		// Without a connection the placeholder tree is shown.
		if(conn == null){
			clear();
			return;
		}
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new DatabaseNode("Databases"));
		DatabaseMetaData meta;
		try {
			meta = conn.getMetaData();
			
			ResultSet databases = meta.getCatalogs();
			tableModel = new DefaultTableModel(new String[] {"Database","Schema","Table","Type"},0);
			while(databases.next()) {
				String db = databases.getString(1);
				DefaultMutableTreeNode dbNode = new DefaultMutableTreeNode(new DatabaseNode(db));
				root.add(dbNode);
				ResultSet tables = meta.getTables(db, null, null, null);
				// Groups this database's tables by schema name, creating a SchemaNode on each
				// schema's first row.
				HashMap<String, SchemaNode> schemas = new HashMap<String, SchemaNode>();
				while(tables.next()) {
					String schema = tables.getString("TABLE_SCHEM");
					String table = tables.getString("TABLE_NAME");
					String type = tables.getString("TABLE_TYPE");
					tableModel.addRow(new Object[] {db, schema, table, type});
					SchemaNode schemaNode;
					if(schemas.containsKey(schema)) {
						schemaNode = schemas.get(schema);
					}else {
						schemaNode = new SchemaNode(schema);
						schemas.put(schema, schemaNode);
					}
					TableNode tableNode = new TableNode(table);
					tableNode.database = db;
					tableNode.schema = schema;
					// Types other than TABLE, VIEW and SYSTEM TABLE still appear in the flat model
					// but not in the tree.
					if(type.equalsIgnoreCase("TABLE")) {
						schemaNode.tables.add(tableNode);
					}else if(type.equalsIgnoreCase("VIEW")) {
						schemaNode.views.add(tableNode);
					}else if(type.equalsIgnoreCase("SYSTEM TABLE")) {
						schemaNode.systems.add(tableNode);
					}
				}
				tables.close();
				// Schemas appear under each database in HashMap order, not in metadata order.
				for(Map.Entry<String,SchemaNode> entry:schemas.entrySet()) {
					SchemaNode node = entry.getValue();
					
					DefaultMutableTreeNode schemaNode = new DefaultMutableTreeNode(node);
					dbNode.add(schemaNode);
					
					// Empty groups get no folder, so a schema with only views shows just Views.
					if(node.tables.size() > 0) {
						DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(new SRNode("Tables"));
						schemaNode.add(tableNode);
						for(TableNode tn:node.tables) {
							tableNode.add(tn.treeNode);
						}
					}
					
					if(node.systems.size() > 0) {
						DefaultMutableTreeNode systemNode = new DefaultMutableTreeNode(new SRNode("System Tables"));
						schemaNode.add(systemNode);
						for(TableNode tn:node.systems) {
							systemNode.add(tn.treeNode);
						}
					}
					
					if(node.views.size() > 0) {
						DefaultMutableTreeNode viewNode = new DefaultMutableTreeNode(new SRNode("Views"));
						schemaNode.add(viewNode);
						for(TableNode tn:node.views) {
							viewNode.add(tn.treeNode);
						}
					}
				}
			}
			databases.close();
			// The new model replaces the tree only after every catalog has been read; on
			// SQLException the placeholder is shown instead.
			setModel(new DefaultTreeModel(root));
			gui.showAllTables(tableModel);
		} catch (SQLException e) {
			e.printStackTrace();
			clear();
		}
	}

	public void clear() {
		this.setModel(defaultModel);
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)this.getLastSelectedPathComponent();
		if(node == null) return;
		// The loaded root is labelled Databases, and selecting it brings back the flat table list.
		if(node.toString().equals("Databases")) {
			gui.showAllTables(tableModel);
			return;
		}
		Object obj = node.getUserObject();
		
		// Database, schema and folder nodes are ignored.
		if(obj instanceof TableNode == false) return;
		TableNode tableNode = (TableNode)obj;
		gui.showTable(tableNode);
	}
}
