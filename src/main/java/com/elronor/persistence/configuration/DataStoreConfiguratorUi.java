/*
 * A Swing window that lets a user edit a data-store configuration, test a JDBC connection with the
 * entered values and save them. The constructor takes the configuration from the configurator and
 * builds three panels. Each panel's init fills its fields from that shared configuration. Choosing
 * a database type sets a default port, a driver class name and a URL pattern. Save checks the
 * fields, writes them into the configuration with an encrypted password and saves it, while Test
 * fills the URL pattern and opens and closes a connection; results and errors are logged and shown
 * in modal dialogs.
 */
package com.elronor.persistence.configuration;

import com.dalrolia.util.persistence.DataStoreConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DataStoreConfiguratorUi extends JFrame {
	private TopPanel topPanel;
	private MidPanel midPanel;
	private BottomPanel bottomPanel;
	private UITextPopupMenu popupMenu;
	private static final int WIDTH = 400;
	private static final int HEIGHT = 320;
	/**
	 * Read once in the constructor and shared by all three panels: their init methods read from it
	 * and doConfigure writes into it before saving.
	 */
	private DataStoreConfiguration config;
	private DataStoreConfigurator configurator;

	private static final Logger logger = Logger.getLogger(DataStoreConfiguratorUi.class);

	public DataStoreConfiguratorUi() {
		this(new DataStoreConfigurator());
	}

	public DataStoreConfiguratorUi(DataStoreConfigurator configurator) {
		super("Datastore Configurator");

		this.configurator = configurator;
		// The configuration must be loaded before the panels' init calls below, because each init
		// reads its field values from it.
		config = configurator.getConfiguration();
		// set center position
		Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
		// The cast applies to the difference before the integer division, so on a 1920x1080 screen
		// topPad is (1080-320)/2 = 380 and leftPad is (1920-400)/2 = 760, which centres the
		// window.
		int topPad = (int)(screenDimension.getHeight() - HEIGHT) / 2;
		int leftPad = (int)(screenDimension.getWidth() - WIDTH) / 2;
		setBounds(leftPad, topPad, WIDTH, HEIGHT);

		// initialize components
		topPanel = new TopPanel();
		// midPanel must be constructed before topPanel.init runs, because selecting a database
		// type there writes the driver name into midPanel.txtDbDriver.
		midPanel = new MidPanel();
		bottomPanel = new BottomPanel();
		popupMenu = new UITextPopupMenu();

		// topPanel is already assigned when its init runs, so getConnectionInfoRefIndex can reach
		// the combo box through the outer topPanel field.
		topPanel.init();
		midPanel.init();
		bottomPanel.init();
		popupMenu.init();

		// add components
		getContentPane().add(topPanel, BorderLayout.NORTH);
		getContentPane().add(midPanel, BorderLayout.CENTER);
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);

		// register handlers
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				doClose();
			}
		});
	}

	/**
	 * Both closing the window and pressing Exit end the whole JVM with status 0.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "exit is valid, this is a command line tool.")
	private void doClose() {
		System.exit(0);
	}

	private class TopPanel extends JPanel {
		private JComboBox cmbDBType;
		private UITextField txtDbHost;
		private UITextField txtDbPort;
		/**
		 * Ports are kept as text because they are written straight into the port field. Derby's
		 * value has no effect on its URL, since the Derby pattern uses only the database name.
		 */
		private static final String SQLSERVER_PORT = "1433";
		private static final String ORACLE_PORT = "1521";
		private static final String DB2_PORT = "50000";
		private static final String DERBY_PORT = "0";
		private static final String MYSQL_PORT = "3306";
		private static final String SQLSERVER_DRIVER = "net.sourceforge.jtds.jdbc.Driver";
		private static final String ORACLE_DRIVER = "oracle.jdbc.OracleDriver";
		private static final String DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";
		private static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
		private static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";

		/**
		 * A MessageFormat pattern in which {0} is the host, {1} the port and {2} the database
		 * name. Only handleStateChange sets it, so it stays empty until a selection event has run.
		 */
		private String dbUrl = "";

		public TopPanel() {
			super(new BorderLayout(5, 10));

			cmbDBType = new JComboBox();
			txtDbHost = new UITextField();
			txtDbPort = new UITextField();
		}

		public void init() {
			JPanel panel = null;
			JPanel pnlSelectDB = null;
			JPanel pnlHost = null;
			JPanel pnlDbPort = null;

			panel = new JPanel(new BorderLayout(5, 10));
			pnlSelectDB = new JPanel(new BorderLayout(20, 5));
			pnlSelectDB.add(new JLabel("Select database:"),
					BorderLayout.WEST);
			pnlSelectDB.add(cmbDBType, BorderLayout.CENTER);
			cmbDBType.setBorder(BorderFactory.createEtchedBorder());
			cmbDBType.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					handleStateChange();
				}
			});
			// Each item's index equals its position in the combo box, and
			// getConnectionInfoRefIndex depends on this when it returns item.index as a selection
			// index. The second argument is the identifier that doConfigure stores through
			// setConnectionInfoRef.
			cmbDBType.addItem(new DBTypeComboItem("Microsoft SQL Server", "MSSQLServer", 0));
			cmbDBType.addItem(new DBTypeComboItem("Oracle", "OracleThin", 1));
			cmbDBType.addItem(new DBTypeComboItem("QDB2/NT", "DB2", 2));
			cmbDBType.addItem(new DBTypeComboItem("Apache Derby", "DERBY", 3));
			cmbDBType.addItem(new DBTypeComboItem("MySQL", "MYSQL", 4));
			cmbDBType.addItem(new DBTypeComboItem("Dalrolia Database", "Dalrolia Database", 5));

			// Selecting an item fires handleStateChange, which overwrites the port and driver with
			// that type's defaults. If no item name matches the stored id, the index is -1: that
			// clears the selection, and handleStateChange then reaches its default branch.
			int selectedIdx = getConnectionInfoRefIndex();
			cmbDBType.setSelectedIndex(selectedIdx);

			panel.add(pnlSelectDB, BorderLayout.NORTH);

			pnlHost = new JPanel(new BorderLayout(10, 5));
			pnlHost.add(new JLabel("DB host:"), BorderLayout.WEST);
			pnlHost.add(txtDbHost, BorderLayout.CENTER);
			txtDbHost.setBorder(BorderFactory.createEtchedBorder());
			txtDbHost.setText(config.getHost());
			panel.add(pnlHost, BorderLayout.CENTER);

			pnlDbPort = new JPanel(new BorderLayout(30, 5));
			pnlDbPort.add(new JLabel("Port:"), BorderLayout.WEST);
			pnlDbPort.add(txtDbPort, BorderLayout.CENTER);
			txtDbPort.setBorder(BorderFactory.createEtchedBorder());
			panel.add(pnlDbPort, BorderLayout.SOUTH);
			// This is set after the selection above, so the stored port replaces the default that
			// handleStateChange has just written.
			txtDbPort.setText(String.valueOf(config.getPort()));

			add(panel, BorderLayout.NORTH);
		}

		/**
		 * The switch works on the combo position, so the cases must stay in the same order as the
		 * addItem calls in init.
		 */
		private void handleStateChange() {
			int idx = cmbDBType.getSelectedIndex();
			switch (idx) {
				case 0:
					txtDbPort.setText(SQLSERVER_PORT);
					midPanel.txtDbDriver.setText(SQLSERVER_DRIVER);
					dbUrl = "jdbc:jtds:sqlserver://{0}:{1}/{2};SelectMethod=Cursor";
					break;
				case 1:
					txtDbPort.setText(ORACLE_PORT);
					midPanel.txtDbDriver.setText(ORACLE_DRIVER);
					dbUrl = "jdbc:oracle:thin:@(description=(address=(host={0})(protocol=tcp)(port={1}))(connect_data=(sid={2})))";
					break;
				case 2:
					txtDbPort.setText(DB2_PORT);
					midPanel.txtDbDriver.setText(DB2_DRIVER);
					dbUrl = "jdbc:db2://{0}:{1}/{2}";
					break;
				case 3:
					txtDbPort.setText(DERBY_PORT);
					midPanel.txtDbDriver.setText(DERBY_DRIVER);
					dbUrl = "jdbc:derby:{2}";
					break;
				// The last two entries share the same settings: MySQL port 3306, the MySQL driver
				// and the MySQL URL pattern.
				case 4:
				case 5:
					txtDbPort.setText(MYSQL_PORT);
					midPanel.txtDbDriver.setText(MYSQL_DRIVER);
					dbUrl = "jdbc:mysql://{0}:{1}/{2}";
					break;
				default:
					displayError("Didn't understand the selection");
			}
		}

		/**
		 * The stored connection id is compared with each item's name. The first match gives its
		 * index, and no match gives -1.
		 */
		private int getConnectionInfoRefIndex() {
			String connectionInfoRef = config.getConnectionInfo().getId();

			int items = topPanel.cmbDBType.getItemCount();
			int idx = -1;
			for (int i = 0; i < items; i++) {
				DBTypeComboItem item = (DBTypeComboItem)topPanel.cmbDBType.getItemAt(i);
				if (connectionInfoRef.equals(item.name)) {
					idx = item.index;
					break;
				}
			}

			return idx;
		}

		class DBTypeComboItem {
			private String displayName;
			private String name;
			private int index;

			public DBTypeComboItem(String displayName, String name, int index) {
				this.displayName = displayName;
				this.name = name;
				this.index = index;
			}

			@Override
			public String toString() {
				return this.displayName;
			}

			public String getName() {
				return name;
			}
		}

		/**
		 * Returns null when nothing is selected, which is the case doConfigure checks first.
		 */
		private DBTypeComboItem getSelectedDbType() {
			return (DBTypeComboItem)cmbDBType.getItemAt(cmbDBType.getSelectedIndex());
		}

		private String getDbUrl() {
			return this.dbUrl;
		}
	}

	private class MidPanel extends JPanel {
		private UITextField txtDbDriver;
		private UITextField txtDbName;
		private UITextField txtDbUser;

		public MidPanel() {
			super(new BorderLayout(5, 10));

			txtDbDriver = new UITextField();
			txtDbName = new UITextField();
			txtDbUser = new UITextField();
		}

		public void init() {
			JPanel panel = null;
			JPanel pnlDriver = null;
			JPanel pnlDbName = null;
			JPanel pnlUser = null;

			panel = new JPanel(new BorderLayout(5, 10));
			pnlDriver = new JPanel(new BorderLayout(19, 5));
			pnlDriver.add(new JLabel("Driver:"), BorderLayout.WEST);
			pnlDriver.add(txtDbDriver, BorderLayout.CENTER);
			txtDbDriver.setBorder(BorderFactory.createEtchedBorder());
			// The driver can't be edited or focused by the user; only handleStateChange sets it.
			// Because it is not editable, the popup listener also shows no menu on it.
			txtDbDriver.setEditable(false);
			txtDbDriver.setFocusable(false);
			panel.add(pnlDriver, BorderLayout.NORTH);

			pnlDbName = new JPanel(new BorderLayout(5, 5));
			pnlDbName.add(new JLabel("DB name:"), BorderLayout.WEST);
			pnlDbName.add(txtDbName, BorderLayout.CENTER);
			txtDbName.setBorder(BorderFactory.createEtchedBorder());
			txtDbName.setText(config.getDatabaseName());
			panel.add(pnlDbName, BorderLayout.CENTER);

			pnlUser = new JPanel(new BorderLayout(5, 5));
			pnlUser.add(new JLabel("User name:"), BorderLayout.WEST);
			pnlUser.add(txtDbUser, BorderLayout.CENTER);
			txtDbUser.setBorder(BorderFactory.createEtchedBorder());
			txtDbUser.setText(config.getAuthentication().getUserName());
			panel.add(pnlUser, BorderLayout.SOUTH);

			add(panel, BorderLayout.NORTH);
		}
	}

	private class BottomPanel extends JPanel {
		private UIPasswordField txtDbPass;
		private UIPasswordField txtDbPassConfirm;
		private JButton btnGo;
		private JButton btnTest;
		private JButton btnExit;

		public BottomPanel() {
			super(new BorderLayout(5, 10));

			txtDbPass = new UIPasswordField();
			txtDbPassConfirm = new UIPasswordField();
			btnGo = new JButton("Save");
			btnTest = new JButton("Test Connection");
			btnExit = new JButton("Exit");

			// The mnemonics let the buttons be pressed from the keyboard with the look-and-feel's
			// modifier key plus S, T or X.
			btnGo.setMnemonic(KeyEvent.VK_S);
			btnTest.setMnemonic(KeyEvent.VK_T);
			btnExit.setMnemonic(KeyEvent.VK_X);
		}

		public void init() {
			JPanel panel = null;
			JPanel pnlDbPass = null;
			JPanel pnlDbPassConfirm = null;
			JPanel pnlActions = null;

			panel = new JPanel(new BorderLayout(5, 10));
			pnlDbPass = new JPanel(new BorderLayout(50, 5));
			pnlDbPass.add(new JLabel("Password:"), BorderLayout.WEST);
			pnlDbPass.add(txtDbPass, BorderLayout.CENTER);
			txtDbPass.setBorder(BorderFactory.createEtchedBorder());
			// If decrypting fails, pwd stays empty. Both password fields get the same value either
			// way, so the confirmation matches until the user edits one of them.
			String pwd = "";
			try {
				pwd = config.getAuthentication().getPassword();
			} catch (Exception e) {
				displayError("Unable to decrypt database password", e);
			}
			txtDbPass.setText(pwd);
			panel.add(pnlDbPass, BorderLayout.NORTH);

			pnlDbPassConfirm = new JPanel(new BorderLayout(5, 5));
			pnlDbPassConfirm.add(new JLabel("Confirm password:"),
					BorderLayout.WEST);
			pnlDbPassConfirm.add(txtDbPassConfirm, BorderLayout.CENTER);
			txtDbPassConfirm.setBorder(BorderFactory.createEtchedBorder());
			txtDbPassConfirm.setText(pwd);
			panel.add(pnlDbPassConfirm, BorderLayout.CENTER);

			pnlActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
			btnGo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doConfigure();
				}
			});
			pnlActions.add(btnGo);

			btnTest.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doTest();
				}
			});
			pnlActions.add(btnTest);

			btnExit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doClose();
				}
			});
			pnlActions.add(btnExit);

			panel.add(pnlActions, BorderLayout.SOUTH);

			add(panel, BorderLayout.NORTH);
		}

		private void doConfigure() {
			// The checks run in order, and each failing check shows an error and returns. Setters
			// that ran before a failing check have already changed the in-memory configuration,
			// but saveConfiguration runs only after every check has passed.
			if (topPanel.getSelectedDbType() == null) {
				displayError("Please select a database type");
				return;
			}
			String dbType = topPanel.getSelectedDbType().getName();
			config.setConnectionInfoRef(dbType);

			// Host
			String host = topPanel.txtDbHost.getText();
			if (StringUtils.isBlank(host)) {
				displayError("DB host can not be empty or null");
				return;
			}
			config.setHost(host);

			// Port
			String port = topPanel.txtDbPort.getText();
			if (StringUtils.isBlank(port)) {
				displayError("Port can not be empty or null");
				return;
			}
			// The port is stored as text, so here it is checked only for blankness, not for being
			// a number.
			config.setPort(port);

			// DB Name
			String dbName = midPanel.txtDbName.getText();
			if (StringUtils.isBlank(dbName)) {
				displayError("DB name can not be empty or null");
				return;
			}
			config.setDataBaseName(dbName);

			// User Name
			String userName = midPanel.txtDbUser.getText();
			if (StringUtils.isBlank(userName)) {
				displayError("User name can not be empty or null");
				return;
			}
			// userName has at least one character here because isBlank rejects empty text. A name
			// with a leading space, such as " app", is not blank, yet it fails this letter check
			// for Oracle.
			if ("OracleThin".equals(dbType)
					&& !Character.isLetter(userName.charAt(0))) {
				displayError("User name must start with a alpha character on Oracle");
				return;
			}
			if ("OracleThin".equals(dbType)
					&& userName.contains("-")) {
				displayError("User name may not contain a '-' on Oracle");
				return;
			}
			config.setUserName(userName);

			// Password & Confirm Password
			String pwd = new String(bottomPanel.txtDbPass.getPassword());
			// isBlank rejects a password made only of whitespace. The confirmation must then equal
			// it exactly, so "abc" and "abc " do not match.
			if (StringUtils.isBlank(pwd)) {
				displayError("Password can not be empty or null");
				return;
			}
			String confirmPwd = new String(bottomPanel.txtDbPassConfirm.getPassword());
			if (!pwd.equals(confirmPwd)) {
				displayError("The passwords do not match");
				return;
			}

			// IOException is caught before the general Exception, so a failure to save reports the
			// configuration file name. Any other exception, for example one thrown by encrypt,
			// gets the encryption message.
			try {
				String encryptedPwd = configurator.encrypt(pwd);
				config.setPassword(encryptedPwd);
				config.saveConfiguration();
				displayInformation("The configuration has been updated.");
			} catch (IOException e) {
				displayError("Unable to write to file or save configuration: " + DataStoreConfigurator.CONFIG_FILE, e);
			} catch (Exception e) {
				displayError("Unable to encrypt configuration changes", e);
			}
		}

		/**
		 * Nothing is checked or saved here. The test uses the current field values, including the
		 * plain password, and not the stored configuration.
		 */
		private void doTest() {
			String host = topPanel.txtDbHost.getText();
			String port = topPanel.txtDbPort.getText();
			String dbName = midPanel.txtDbName.getText();
			String user = midPanel.txtDbUser.getText();
			String pass = new String(bottomPanel.txtDbPass.getPassword());
			String baseUrl = topPanel.getDbUrl();
			String url = MessageFormat.format(baseUrl, host, port, dbName);

			Connection connection = null;
			PrintWriter pw = null;
			try {
				// Loading the driver class by the name shown in the read-only driver field lets
				// the driver register itself with DriverManager before getConnection is called.
				Class.forName(midPanel.txtDbDriver.getText());
			} catch (ClassNotFoundException e) {
				displayError("Could not locate database driver class: " + midPanel.txtDbDriver.getText(), e);
				return;
			}
			try {
				// When this system property names a file, JDBC logging is appended to it.
				// setLogWriter changes DriverManager logging for the whole process, not just for
				// this test.
				String fileName = System.getProperty("cyclone.jdbcLogFile");
				try {
					if (fileName != null && fileName.length() > 0) {
						// The second argument opens the file in append mode, so repeated tests add
						// to the log instead of replacing it.
						pw = new PrintWriter(new FileOutputStream(fileName, true));
						DriverManager.setLogWriter(pw);
					}
				} catch (FileNotFoundException e) {
					logger.error("Error opening JDBC Log File.", e);
				}
				connection = DriverManager.getConnection(url, user, pass);
				displayInformation("Connection successful.");
			} catch (SQLException e) {
				displayError("Failed to obtain a connection.", e);
			} finally {
				// The finally block closes the connection and the log writer whether or not the
				// connection attempt succeeded.
				if (connection != null) {
					try {
						connection.close();
					} catch (SQLException e) {
					}
				}
				if (pw != null) {
					pw.close();
				}
			}
		}
	}

	private void displayError(String message) {
		displayError(message, null);
	}

	/**
	 * The throwable may be null, for example when called from the one-argument overload. The
	 * dialog from createDialog is modal, so the caller waits until it is closed, and it is placed
	 * relative to this window.
	 */
	private void displayError(String message, Throwable e) {
		logger.error(message, e);
		JOptionPane pane = new JOptionPane(message,	JOptionPane.ERROR_MESSAGE);
		JDialog dialog = pane.createDialog(this, getTitle());
		dialog.setVisible(true);
	}

	private void displayInformation(String message) {
		logger.info(message);
		JOptionPane pane = new JOptionPane(message,	JOptionPane.INFORMATION_MESSAGE);
		JDialog dialog = pane.createDialog(this, getTitle());
		dialog.setVisible(true);
	}

	/**
	 * Selecting all text on focus makes typing replace the whole value. Only this field type
	 * carries the cut/copy/paste popup listener.
	 */
	private class UITextField extends JTextField implements FocusListener {
		public UITextField() {
			addFocusListener(this);
			addMouseListener(new PopupListener());
		}

		public void focusGained(FocusEvent e) {
			selectAll();
		}

		public void focusLost(FocusEvent e) {

		}
	}

	/**
	 * Selects all on focus like UITextField, but gets no popup listener, so the copy menu is never
	 * offered for passwords.
	 */
	private class UIPasswordField extends JPasswordField implements FocusListener {
		public UIPasswordField() {
			addFocusListener(this);
		}

		public void focusGained(FocusEvent e) {
			selectAll();
		}

		public void focusLost(FocusEvent e) {
		}
	}

	private class UITextPopupMenu extends JPopupMenu {
		public UITextPopupMenu() {

		}

		public void init() {
			JMenuItem cutMenuItem = new JMenuItem();
			// The DefaultEditorKit actions act on the text component that has focus, which is why
			// showPopup requests focus before showing the menu.
			cutMenuItem.setAction(new DefaultEditorKit.CutAction());
			cutMenuItem.setText("Cut");
			// The final true binds the shortcut to key release. On a popup menu item, the
			// accelerator also shows the shortcut next to the label.
			cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK, true));
			add(cutMenuItem);

			JMenuItem copyMenuItem = new JMenuItem();
			copyMenuItem.setAction(new DefaultEditorKit.CopyAction());
			copyMenuItem.setText("Copy");
			copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, true));
			add(copyMenuItem);

			JMenuItem pasteMenuItem = new JMenuItem();
			pasteMenuItem.setAction(new DefaultEditorKit.PasteAction());
			pasteMenuItem.setText("Paste");
			pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, true));
			add(pasteMenuItem);
		}
	}

	private class PopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			showPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			showPopup(e);
		}

		/**
		 * The popup trigger is checked on both press and release because platforms differ in which
		 * of the two reports isPopupTrigger. Password fields and the non-editable driver field are
		 * excluded.
		 */
		private void showPopup(MouseEvent e) {
			if (e.isPopupTrigger() && e.getComponent() instanceof UITextField
					&& ((UITextField)e.getComponent()).isEditable()) {
				e.getComponent().requestFocus();
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
}
