/*
 * Drives the viewer's real window end to end against an H2 TCP server that is started once for the
 * class on a free port and seeded with a pubs2 database. Each test calls open() to build a new
 * ASEManager and take its window, then reads private GUI fields by reflection through get(). It
 * fills and clicks the connect form with connect() and walks the database tree by label with
 * node(). close() disposes the window after every test and puts System.out and System.err back,
 * because the window is expected to take over both streams. Tests share config.ini in the working
 * directory: one writes it before opening, and another expects connecting to rewrite it.
 */
package com.beldelia.asemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.h2.tools.Server;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Works the real window against an H2 TCP server, which the stand-in SybDriver connects to.
 */
public class ASEManagerTest {
	static Server server;
	static int port;
	PrintStream out = System.out, err = System.err;
	ASEManager manager;
	ASEManagerGUI gui;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding port 0 lets the system choose a free port; the socket is closed so that H2 can
		// bind the same number next.
		try(ServerSocket socket = new ServerSocket(0)){
			port = socket.getLocalPort();
		}
		// H2 refuses to create a database over TCP unless -ifNotExists is given; the temporary
		// base directory keeps each run's pubs2 apart.
		server = Server.createTcpServer("-tcpPort", "" + port, "-baseDir", Files.createTempDirectory("ase").toString(), "-ifNotExists").start();
		// The first login creates pubs2 with sa/secret as its owner, so connect("wrong") in a
		// later test is expected to fail.
		try(Connection conn = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + port + "/pubs2", "sa", "secret")){
			// Unquoted names fold to upper case in H2, so the tree shows AUTHORS and NAMES; the
			// quoted "odd name" keeps its case and space, which later makes the unquoted select on
			// it fail.
			conn.createStatement().execute("create schema dbo; create table dbo.authors(au_id varchar(11), phone char(12));"
					+ "insert into dbo.authors values('172-32-1176', null); create view dbo.names as select au_id from dbo.authors;"
					+ "create table dbo.\"odd name\"(id int)");
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void close() {
		// Every test calls open() first, so gui is set here.
		gui.dispose();
		System.setOut(out);
		System.setErr(err);
	}

	private void open() {
		manager = new ASEManager();
		// The last frame is taken as the one the constructor just built, so this relies on frames
		// being listed in creation order.
		Frame[] frames = Frame.getFrames();
		gui = (ASEManagerGUI)frames[frames.length - 1];
	}

	/**
	 * The cast is unchecked, so a field of another type fails with ClassCastException where the
	 * result is used.
	 */
	@SuppressWarnings("unchecked")
	private <T> T get(String name) throws Exception {
		Field field = ASEManagerGUI.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T)field.get(gui);
	}

	private String text(String name) throws Exception {
		return this.<JTextField>get(name).getText();
	}

	private boolean showing(String name) throws Exception {
		return this.<Component>get(name).isShowing();
	}

	private void connect(String password) throws Exception {
		this.<JTextField>get("txtHost").setText("localhost");
		this.<JTextField>get("txtPort").setText("" + port);
		this.<JTextField>get("txtUserName").setText("sa");
		this.<JTextField>get("txtPassword").setText(password);
		this.<JTextField>get("txtDatabase").setText("pubs2");
		this.<JButton>get("buttonConnect").doClick();
	}

	/**
	 * An empty path returns the root; with duplicate labels the last match wins, and a missing
	 * label fails the assertion named after it.
	 */
	private DefaultMutableTreeNode node(String... path) throws Exception {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)this.<DatabaseTree>get("dbTree").getModel().getRoot();
		for(String name:path) {
			DefaultMutableTreeNode parent = node;
			node = null;
			for(int i=0;i<parent.getChildCount();i++) {
				if(parent.getChildAt(i).toString().equals(name)) node = (DefaultMutableTreeNode)parent.getChildAt(i);
			}
			assertNotNull(name, node);
		}
		return node;
	}

	private void select(DefaultMutableTreeNode node) throws Exception {
		this.<DatabaseTree>get("dbTree").setSelectionPath(new TreePath(node.getPath()));
	}

	@Test
	public void startFillsTheFormFromConfigIni() throws Exception {
		Properties config = new Properties();
		config.setProperty("host", "dbhost");
		config.setProperty("port", "4100");
		config.setProperty("user", "reader");
		config.setProperty("database", "pubs2");
		try(FileOutputStream file = new FileOutputStream("config.ini")){
			config.store(file, null);
		}
		open();
		assertEquals("dbhost 4100 reader pubs2", text("txtHost") + " " + text("txtPort") + " " + text("txtUserName") + " " + text("txtDatabase"));
	}

	@Test
	public void connectSavesTheFormAndTellsWhetherItWorked() throws Exception {
		open();
		connect("wrong");
		assertTrue(showing("labelError"));
		assertEquals("Cannot connect", this.<JLabel>get("labelError").getText());

		connect("secret");
		assertEquals("Connected", this.<JLabel>get("labelStatus").getText());
		Properties saved = new Properties();
		try(FileInputStream file = new FileInputStream("config.ini")){
			saved.load(file);
		}
		// Copying into a TreeMap sorts the keys, so the comparison does not depend on the
		// Properties order.
		assertEquals("{database=pubs2, host=localhost, port=" + port + ", user=sa}", new TreeMap<Object, Object>(saved).toString());

		// No database is set, and the URL is expected to end at the port.
		ConnectionData data = new ConnectionData();
		data.host = "localhost";
		data.port = port;
		data.username = "sa";
		data.password = "secret";
		assertTrue(manager.connect(data));
		assertEquals("jdbc:sybase:Tds:localhost:" + port, data.url);
	}

	@Test
	public void treeGroupsEachSchemasTablesViewsAndSystemTables() throws Exception {
		open();
		connect("secret");
		assertEquals("Databases", node().toString());
		// The two children are Tables and Views; system tables are expected only under
		// INFORMATION_SCHEMA.
		assertEquals(2, node("PUBS2", "DBO").getChildCount());
		node("PUBS2", "DBO", "Tables", "AUTHORS");
		node("PUBS2", "DBO", "Tables", "odd name");
		node("PUBS2", "DBO", "Views", "NAMES");
		node("PUBS2", "INFORMATION_SCHEMA", "System Tables", "TABLES");
	}

	@Test
	public void overviewListsEveryTableWithProductAndDriver() throws Exception {
		open();
		connect("secret");
		assertTrue(showing("tableAllTables"));
		TableModel all = this.<JTable>get("tableAllTables").getModel();
		String row = "";
		for(int i=0;i<all.getRowCount();i++) {
			// row stays empty when no AUTHORS row exists, so the assertion below shows that case.
			if("AUTHORS".equals(all.getValueAt(i, 2))) row = all.getValueAt(i, 0) + " " + all.getValueAt(i, 1) + " " + all.getValueAt(i, 3);
		}
		assertEquals("Database Schema Table Type", all.getColumnName(0) + " " + all.getColumnName(1) + " " + all.getColumnName(2) + " " + all.getColumnName(3));
		assertEquals("PUBS2 DBO TABLE", row);
		assertTrue(gui.txtDatabaseInformation.getText().startsWith("Database:H2  1.4\nDriver:H2 JDBC Driver  1.4\n"));

		select(node("PUBS2", "DBO", "Tables", "AUTHORS"));
		assertFalse(showing("tableAllTables"));
		select(node());
		assertTrue(showing("tableAllTables"));
	}

	@Test
	public void tableShowsItsRowsOrElseTheErrorAndItsColumns() throws Exception {
		open();
		connect("secret");
		select(node("PUBS2", "DBO", "Tables", "AUTHORS"));
		assertTrue(showing("table"));
		JTable table = get("table");
		assertEquals(1, table.getRowCount());
		assertEquals("172-32-1176", table.getValueAt(0, 0));
		// The author's null phone is expected to show as an empty string.
		assertEquals("", table.getValueAt(0, 1));
		assertEquals(100, table.getColumnModel().getColumn(1).getWidth());

		select(node("PUBS2", "DBO", "Tables", "odd name"));
		assertTrue(showing("labelError"));
		// The error is expected to quote the failing statement, and the fields table still lists
		// the table's columns.
		assertTrue(this.<JLabel>get("labelError").getText().contains("select top 100 * from PUBS2.DBO.odd name"));
		TableModel fields = this.<JTable>get("tableFields").getModel();
		assertEquals("ID INTEGER", fields.getValueAt(0, 0) + " " + fields.getValueAt(0, 1));
	}

	@Test
	public void logPaneMirrorsOutputAndDropsItsOldestHalf() throws Exception {
		open();
		JTextArea log = get("txtDebugger");
		log.setText("");
		System.out.println("to the status line");
		// Standard error reaches the pane, but the status line is expected to keep the last
		// standard output line.
		System.err.println("to the pane only");
		assertEquals("to the status line\nto the pane only\n", log.getText());
		assertEquals("to the status line", this.<JLabel>get("labelStatus").getText());

		log.setText("");
		System.out.println(String.format("%6000s", "a"));
		System.out.println(String.format("%4018s", "b"));
		assertEquals(5020, log.getText().length());
		assertTrue(log.getText().endsWith("a\n" + String.format("%4018s", "b") + "\n"));
	}

	@Test
	public void safeTableNameMatchesIgnoringCase() throws Exception {
		open();
		connect("secret");
		assertEquals("AUTHORS", manager.safeTableName("authors"));
		assertEquals("", manager.safeTableName("titles"));
	}
}
