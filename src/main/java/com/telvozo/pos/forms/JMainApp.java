/*
 * Holds the main window. main loads the settings into the system properties, then the constructor
 * opens one JDBC connection from db.url, db.user and db.password and builds a button per job. One
 * listener dispatches on the button's text. The export goes through getBean, which builds data
 * objects sharing that connection. The card jobs create a terminal driver from the tpe.*
 * properties on each click and show its result in a dialog.
 */
package com.telvozo.pos.forms;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.dao.DataLogicStats;
import com.telvozo.pos.payment.TPECB;
import com.telvozo.pos.payment.TPECbFactory;
import com.telvozo.pos.sales.JExportRapport;
import com.telvozo.pos.util.LogToFile;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The program's main window: a button per job, over the settings' database and card terminal.
 */
public class JMainApp extends JFrame implements AppView {

	private final Connection connection;
	private final HashMap<String, Object> beans = new HashMap<>();

	/**
	 * Loads the settings file (the first argument, else pos.properties) into the system
	 * properties, where the mailer reads them too, then opens the main window.
	 */
	public static void main(String[] args) throws IOException, SQLException {
		// Loading must come before the constructor, which reads db.*. Keys in the file override
		// system properties of the same name.
		try (Reader settings = new FileReader(args.length > 0 ? args[0] : "pos.properties")) {
			System.getProperties().load(settings);
		}
		new JMainApp().setVisible(true);
	}

	private JMainApp() throws SQLException {
		this.connection = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"),
				System.getProperty("db.password"));
		initComponents();
	}

	/**
	 * Creates the named class once, handing it the database connection.
	 */
	@Override
	public Object getBean(String className) throws BasicException {
		Object bean = beans.get(className);
		if (bean == null) {
			try {
				// The class needs a public constructor taking exactly a Connection. The bean is
				// cached by name only on success, so a failed class is retried on the next call.
				bean = Class.forName(className).getConstructor(Connection.class).newInstance(connection);
			} catch (ReflectiveOperationException ex) {
				throw new BasicException(ex);
			}
			beans.put(className, bean);
		}
		return bean;
	}

	private void initComponents() {
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setTitle("Caisse");
		// Zero rows and one column: a single column growing one row per button.
		getContentPane().setLayout(new GridLayout(0, 1, 5, 5));

		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				JMainApp.this.jButtonActionPerformed(evt);
			}
		};
		// Each label is also the action command compared in jButtonActionPerformed. Renaming one
		// means changing those comparisons too.
		for (String job : new String[] {"Export Historique Mois", "Paiement CB", "Remboursement CB", "Annulation CB", "Test TPE"}) {
			JButton jButton = new JButton(job);
			jButton.setPreferredSize(new Dimension(300, 40));
			jButton.addActionListener(listener);
			getContentPane().add(jButton);
		}
		pack();
		setLocationRelativeTo(null);
	}

	private void jButtonActionPerformed(ActionEvent evt) {
		String job = evt.getActionCommand();
		if (job.equals("Export Historique Mois")) {
			try {
				JExportRapport.showMessage(this, this, (DataLogicSales) getBean("com.telvozo.dao.DataLogicSales"),
						(DataLogicStats) getBean("com.telvozo.dao.DataLogicStats"));
			} catch (BasicException | IOException ex) {
				// Export failures go only to the log file; no dialog is shown.
				LogToFile.log("sever", ex.getMessage(), ex);
			}
			return;
		}

		// A driver is asked for on every card click, with the properties as they are then.
		TPECB tpe = TPECbFactory.getTPEInstance(System.getProperty("tpe.protocol"), System.getProperty("tpe.address"),
				System.getProperty("tpe.merchant"), System.getProperty("tpe.pos"), System.getProperty("tpe.eft"));
		int result;
		if (job.equals("Test TPE")) {
			result = tpe.doPing();
		} else {
			// Cancelling the input dialog gives null and ends the job silently.
			String text = JOptionPane.showInputDialog(this, job + " : montant en euros");
			if (text == null) {
				return;
			}
			double amount;
			try {
				// A comma is accepted as decimal mark: " 12,50 " trims to "12,50", becomes
				// "12.50", then 12.5.
				amount = Double.parseDouble(text.trim().replace(',', '.'));
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(this, "Montant incorrect : " + text);
				return;
			}
			if (job.equals("Paiement CB")) {
				result = tpe.doDebit(amount);
			} else if (job.equals("Remboursement CB")) {
				result = tpe.doRefund(amount);
			} else {
				// Only the cancel job asks for a transaction id; a null from the dialog ends the
				// job.
				String transactionId = JOptionPane.showInputDialog(this, "Numéro de la transaction à annuler");
				if (transactionId == null) {
					return;
				}
				result = tpe.doCancel(amount, transactionId);
			}
		}
		// Both the success test and the error text come from the driver, since result codes are
		// its own.
		JOptionPane.showMessageDialog(this, job + " : " + (tpe.isTransactionSuccessed(result) ? "accepté" : tpe.getErrorMassage(result)));
	}
}
