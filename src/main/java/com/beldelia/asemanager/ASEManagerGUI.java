/*
 * Builds the main Swing window: a connection form on top, a database tree on the left, a card area
 * on the right, and a log pane at the bottom that echoes what is printed to System.out and
 * System.err. Pressing Connect copies the form into a ConnectionData and saves the non-password
 * fields to config.ini. It then asks the shared ASEManager to connect; on success DatabaseTree
 * reloads and calls back showAllTables, and later tree selections call showTable. The card area
 * switches between the data grid, the error view with a column list, and the database information
 * view. All queries run on ASEManager's conn.
 */
package com.beldelia.asemanager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.DefaultCaret;

public class ASEManagerGUI extends JFrame implements ActionListener{

	public ASEManager manager;
	private JTextField txtHost= new JTextField(""), 
						txtPort= new JTextField(""), 
						txtUserName= new JTextField(""), 
						txtPassword= new JPasswordField("CHANGE_ME"),
						txtDatabase= new JTextField("");
	private JButton buttonConnect = new JButton("Connect");
	private JTextArea txtDebugger = new JTextArea();
	/**
	 * Created by readProperties even when config.ini is missing, so connect can always write into
	 * it.
	 */
	private Properties properties;
	private JLabel labelStatus = new JLabel();
	private DatabaseTree dbTree;
	private JTable table;
	private JTable tableAllTables = new JTable();
	private CardLayout cardLayout = new CardLayout();
	
	/**
	 * Cards are named data, error and databaseinformation, and showCard switches between them by
	 * those names.
	 */
	JPanel panelCards = new JPanel(cardLayout);
	
	private JLabel labelError = new JLabel();
	
	/**
	 * Frame size, also reused as the preferred width of the log and information panes.
	 */
	int w = 1000, h = 700;
	/**
	 * Shown on the error card, where it lists the columns of a table whose query failed.
	 */
	private JTable tableFields = new JTable();
	JTextArea txtDatabaseInformation = new JTextArea();
	
	public ASEManagerGUI(ASEManager manager) {
		super("BeldeLia ASE Viewer");
		// Must be assigned before createComponents, because the DatabaseTree built there copies
		// gui.manager in its constructor.
		this.manager = manager;
		try{UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}catch(Exception e){
			System.out.println("GUI-Unable to set LookAndFeel");
		}
		setIcon();
		// Installed before the components are built so that later prints reach the log pane; debug
		// only touches txtDebugger, which exists from field initialisation.
		replaceStandartSystemOutPrintStream();
		createComponents();
		setVisible(true);
		setSize(w, h);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// Runs last, filling the form fields from config.ini and creating the properties object
		// that connect writes to.
		readProperties();
	}

	private void setIcon() {
		try{
			URL iconURL = this.getClass().getResource("/images/tray.png");
			// A missing icon resource leaves the default window icon.
			if(iconURL == null) return;
			Image image = Toolkit.getDefaultToolkit().getImage(iconURL);
			this.setIconImage(image);
		}catch(Exception e) {
			e.printStackTrace();
		}		
	}

	private void createComponents() {
		JPanel panelConnection = new JPanel();
		panelConnection.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		JLabel labelHost = new JLabel("Host"), 
				labelPort = new JLabel("Port"), 
				labelUser = new JLabel("User"), 
				labelPassword = new JLabel("Password"),
				labelDatabase = new JLabel("Database");
		txtHost.setPreferredSize(new Dimension(80, 27));
		txtPort.setPreferredSize(new Dimension(80, 27));
		txtUserName.setPreferredSize(new Dimension(80, 27));
		txtPassword.setPreferredSize(new Dimension(80, 27));
		txtDatabase.setPreferredSize(new Dimension(80, 27));
		buttonConnect.addActionListener(this);
		
		// The same constraints object is reused for every add; GridBagLayout copies it on add, so
		// later changes don't move components already placed.
		c.insets = new Insets(2,0,2,2);
		c.weightx=1;
		// Row 0 holds the five labels, and row 1 holds their fields plus the Connect button in
		// column 5.
		addComponent(panelConnection,c,labelHost,0,0);
		addComponent(panelConnection,c,labelPort,1,0);
		addComponent(panelConnection,c,labelUser,2,0);
		addComponent(panelConnection,c,labelPassword,3,0);
		addComponent(panelConnection,c,labelDatabase,4,0);
		addComponent(panelConnection,c,txtHost,0,1);		
		addComponent(panelConnection,c,txtPort,1,1);
		addComponent(panelConnection,c,txtUserName,2,1);
		addComponent(panelConnection,c,txtPassword,3,1);
		addComponent(panelConnection,c,txtDatabase,4,1);
		addComponent(panelConnection,c,buttonConnect,5,1);
		
		// A gridwidth of 6 lets the status label span all six columns of row 2.
		c.gridwidth = 6;
		addComponent(panelConnection,c,labelStatus,0,2);
		
		
		JScrollPane scrollDebugger = new JScrollPane(txtDebugger, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		((DefaultCaret)txtDebugger.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		scrollDebugger.setPreferredSize(new Dimension(w, 120));
			
		JPanel panelMain = new JPanel(new BorderLayout());
		panelMain.setBorder(new EmptyBorder(10,10,10,10));
		panelConnection.setBorder(new EmptyBorder(0,0,10,0));
		
		JPanel panelBody = new JPanel(new BorderLayout());
		dbTree = new DatabaseTree(this);
		
		JScrollPane scrollTree = new JScrollPane(dbTree, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollTree.setViewportView(dbTree);
		
		table = new JTable();
		// With auto resize off, the fixed 100-pixel columns set in showTable scroll horizontally
		// instead of being squeezed.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		JPanel panelData = new JPanel(new BorderLayout());
		panelData.add(new JScrollPane(table), BorderLayout.CENTER);
		
		JPanel panelError = new JPanel(new BorderLayout());
		panelError.add(labelError, BorderLayout.NORTH);
		
		JPanel panelErrorContent = new JPanel(new BorderLayout());
		panelError.add(panelErrorContent, BorderLayout.CENTER);
		panelErrorContent.add(tableFields);
		labelError.setBorder(new EmptyBorder(10, 10, 30, 10));
		
		JPanel panelInformation = new JPanel(new BorderLayout());
		JScrollPane scrollInformation = new JScrollPane(txtDatabaseInformation);
		scrollInformation.setPreferredSize(new Dimension(w, 120));
		JPanel panelAllTables = new JPanel(new BorderLayout());
		panelAllTables.add(new JScrollPane(tableAllTables), BorderLayout.CENTER);
		panelAllTables.setBorder(new EmptyBorder(10, 10, 10, 10));
		panelInformation.add(scrollInformation, BorderLayout.NORTH);
		panelInformation.add(panelAllTables, BorderLayout.CENTER);
		
		
		panelCards.add(panelData, "data");
		panelCards.add(panelError, "error");
		panelCards.add(panelInformation, "databaseinformation");
		
		// A resize weight of 0.3 gives the tree 30% of any extra width.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollTree, panelCards);
		splitPane.setResizeWeight(.3d);
		
		panelBody.add(splitPane, BorderLayout.CENTER);
		panelMain.add(panelConnection,BorderLayout.NORTH);
		panelMain.add(scrollDebugger, BorderLayout.SOUTH);
		panelMain.add(panelBody);
		this.add(panelMain,BorderLayout.CENTER);
	}
	private void showCard(String cardname) {
		cardLayout.show(panelCards, cardname);
	}
	/**
	 * Switches to the error card and puts the message above the column list.
	 */
	public void error(String message) {
		showCard("error");
		labelError.setText(message);
	}
	private void addComponent(JPanel panel, GridBagConstraints c,Component component, int x, int y) {
		c.gridx = x;
		c.gridy = y;
		// Column 5 (the Connect button) is the last column, so it drops its right gap while the
		// others keep 2 pixels; because c is shared, the inset is reset on every call.
		if(x > 4) c.insets.right = 0;
		else c.insets.right = 2;
        panel.add(component, c);
    }

	private void connect() {
		// The old grid and tree are cleared first, so nothing from the previous connection stays
		// visible if this one fails.
		clearTable();
		dbTree.clear();
		repaint();
		ConnectionData data = new ConnectionData();
		data.host = txtHost.getText();
		data.port = Utils.toInt(txtPort.getText());
		data.password = txtPassword.getText();
		data.username = txtUserName.getText();
		data.database = txtDatabase.getText();
		
		// The password is not stored, and the port is saved as the raw text typed rather than the
		// converted number.
		properties.setProperty("host", data.host);
		properties.setProperty("port", txtPort.getText());
		properties.setProperty("user", data.username);
		properties.setProperty("database", data.database);
		saveProperties();
		
		// On success the tree reloads and ends on the database information card; on failure the
		// error card shows.
		if(manager.connect(data)) {
			dbTree.showData();
		}else {
			error("Cannot connect");
		}
	}

	public void showAllTables(DefaultTableModel tableModel) {
		tableAllTables.setModel(tableModel);
		// Refreshes the product and driver text before the card is shown.
		showDatabaseInformation();
		showCard("databaseinformation");
	}

	public void clearTable() {
		table.setModel(new DefaultTableModel());
	}

	private void showDatabaseInformation() {
		txtDatabaseInformation.setText("");
		Connection conn = manager.conn;
		// Without a connection the information text stays blank.
		if(conn == null) return;
		DatabaseMetaData meta;
		try {
			meta = conn.getMetaData();
			txtDatabaseInformation.append("Database:" + meta.getDatabaseProductName() + "  " + meta.getDatabaseMajorVersion() + "." + meta.getDatabaseMinorVersion() + "\n");
			txtDatabaseInformation.append("Driver:" + meta.getDriverName() + "  " + meta.getDriverMajorVersion() + "." + meta.getDriverMinorVersion() + "\n");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Names the table as database.schema.name. For example, "pubs2", "dbo", "authors" gives
	 * select top 100 * from pubs2.dbo.authors. If the query fails, the error card shows the
	 * column list instead.
	 */
	public void showTable(TableNode node) {
		String name = node.name;
		String tableNameWithDatabaseName = node.database + "." + node.schema + "." + name;
		String query = "select top 100 * from " + tableNameWithDatabaseName + " ";
		Debugger.print(query);
		
		DefaultTableModel tableData = new DefaultTableModel();		
		try {
			// Runs on whichever connection ASEManager currently holds.
			PreparedStatement ps = manager.conn.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			// JDBC columns are 1-based, hence i + 1, and their labels become the grid headers.
			for(int i=0;i<metaData.getColumnCount();i++) {
				tableData.addColumn(metaData.getColumnLabel(i + 1));
			}
			
			while (rs.next()) {
			    Vector columnData = new Vector();
			    // Every cell is stored as text, with SQL NULL shown as an empty string.
			    for (int columnIndex = 1; columnIndex <= metaData.getColumnCount(); columnIndex++) {
			    	Object obj = rs.getObject(columnIndex);
			    	String value = "";
			    	if(obj == null) value = "";
			    	else value = obj.toString();
			        columnData.add(value);
			    }
			    tableData.addRow(columnData);
			}
			rs.close();
			ps.close();
			table.setModel(tableData);
			int columnCount = table.getColumnModel().getColumnCount();
			// Every column is pinned to 100 pixels as both its minimum and its preferred width.
			for(int i=0;i<columnCount;i++) {
				TableColumn column = table.getColumnModel().getColumn(i);
				column.setWidth(100);
				column.setPreferredWidth(100);
				column.setMinWidth(100);
			}
			showCard("data");
		} catch (SQLException e) {
			Debugger.print(e.getMessage());
			error(e.getMessage());
			showFields(node);
		}
	}

	private void showFields(TableNode node) {
		Connection conn = manager.conn;
		// Without a connection the column list is emptied.
		if(conn == null) {
			tableFields.setModel(new DefaultTableModel());
			return;
		}
		DatabaseMetaData meta;
		try {
			meta = conn.getMetaData();
			
			DefaultTableModel tablemodel = new DefaultTableModel(new String[] {"Column","Type","Size"},0);
			// Catalog, schema and table come from the node, and the null column pattern returns
			// every column, one row each with its name, type name and size.
			ResultSet rs = meta.getColumns(node.database, node.schema, node.name, null);
			while(rs.next()) {
				String col = rs.getString("COLUMN_NAME");
				String type = rs.getString("TYPE_NAME");
				int length = rs.getInt("COLUMN_SIZE");
				tablemodel.addRow(new String[] {col,type,length + ""});
			}
			rs.close();
			tableFields.setModel(tablemodel);
		} catch (SQLException e) {
			e.printStackTrace();
			tableFields.setModel(new DefaultTableModel());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the Connect button is registered with this listener.
		if(e.getSource() == buttonConnect) {
			connect();
			return;
		}		
	}

	public void debug(String message, boolean isError) {
		txtDebugger.append(message + "\n");
		// Once the log passes 10000 characters the oldest 5000 are dropped, so 10040 characters
		// keep the last 5040; the cut can fall mid-line.
		if(txtDebugger.getText().length() > 10000) {
			txtDebugger.setText(txtDebugger.getText().substring(5000));
		}
		// Only standard-output messages update the status label; error output reaches the log
		// alone.
		if(isError == false) {
			labelStatus.setText(message);
		}
	}
	private boolean readProperties() {
		this.properties = new Properties();
		// Any failure, including a missing config.ini, returns false and leaves the fields
		// untouched, while properties is still non-null.
		try(InputStream propertiesFileInputStream = new FileInputStream("config.ini")){
			properties.load(propertiesFileInputStream);
			String host = properties.getProperty("host");
			String port = properties.getProperty("port");
			String user = properties.getProperty("user");
			String database = properties.getProperty("database");
			txtHost.setText(host);
			txtPort.setText(port);
			txtUserName.setText(user);
			txtDatabase.setText(database);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	public boolean saveProperties() {
		try(FileOutputStream propertiesFileOutputStream = new FileOutputStream("config.ini")){
			// Writes every key currently held, replacing config.ini in the working directory.
			properties.store(propertiesFileOutputStream, null);
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void replaceStandartSystemOutPrintStream() {
		// Each print(String) on standard output still prints to the console and is also passed to
		// debug with isError false.
		System.setOut(new PrintStream(System.out) {
		    @Override public void print(String s) {
		    	super.print(s);
		    	debug(s, false);
		    }
		});
		// Standard error is echoed the same way but with isError true, so it reaches the log but
		// not the status label.
		System.setErr(new PrintStream(System.err) {
		    @Override public void print(String s) {
		    	super.print(s);
		    	debug(s, true);
		    }
		});

	}
}
