/*
 * A modal dialog in which the user picks a month and a year, exports that month's turnover to an
 * Excel file and emails it to every user holding permission "5". showMessage finds the owner
 * window, builds the dialog and calls init, which fills both combo boxes and then shows the
 * dialog, blocking until it closes. The combo listeners copy each selection into the month and
 * year fields. The button handler turns these into a date range, runs the export and attaches the
 * file. It sends the email only when recipients exist and the file was written, and it reports the
 * outcome with a notification.
 */
package com.telvozo.pos.sales;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.dao.DataLogicStats;
import com.telvozo.pos.admin.DataLogicAdmin;
import com.telvozo.pos.admin.User;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.ticket.MonthInfo;
import com.telvozo.pos.util.DateUtils;
import com.telvozo.pos.util.HTMLBuilder;
import com.telvozo.pos.util.LogToFile;
import com.protactile.mailer.Email;
import com.protactile.mailer.Mailer;

import fr.protactile.procaisse.orders.export.ExportGeneratorHelper;
import fr.protactile.procaisse.orders.export.ExportTurnoverExcel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JExportRapport extends JDialog {

	private AppView app;
	protected DataLogicSales dlSales;
	private List<MonthInfo> listMonths;
	private Date dateStart;
	private Date dateEnd;

	protected DataLogicStats dlStats;
	private DataLogicAdmin dlUser;

	/**
	 * Zero means nothing selected; the combo listeners set these, and the button does nothing
	 * while either is zero.
	 */
	private int year = 0;
	private int month = 0;

	private JButton jButton1;
	private JLabel jLabel1;
	private JComboBox<MonthInfo> jListMonths;
	private JComboBox<Integer> jListYears;
	private JPanel jPanelFooter;
	private JPanel jPanelMain;

	/**
	 * Both constructors are private, so dialogs are created only through showMessage, which always
	 * makes them modal.
	 */
	private JExportRapport(Frame parent, boolean modal) {
		super(parent, modal);
	}

	private JExportRapport(Dialog parent, boolean modal) {
		super(parent, modal);
	}

	/**
	 * initComponents must run first because the combo boxes it creates are filled below;
	 * setVisible comes last because a modal dialog blocks here until closed.
	 */
	private void init(AppView app, DataLogicSales dlSales, DataLogicStats dlStats) throws BasicException {
		initComponents();
		this.dlUser = (DataLogicAdmin) app.getBean("com.telvozo.pos.admin.DataLogicAdmin");
		this.app = app;
		this.dlSales = dlSales;
		this.dlStats = dlStats;

		// Replaces the title set in initComponents.
		setTitle("Export Historique Mois");

		// The listener is already attached, so adding and selecting items fires it; year becomes
		// the first year on the first add, then the current year on setSelectedItem.
		jListYears.removeAllItems();
		int first_year = 2017;
		// Date.getYear counts from 1900, so adding 1900 gives the calendar year.
		Integer last_year = new Date().getYear() + 1900;
		// The bound is inclusive, so the list runs from the fixed first year through the current
		// year.
		for (int i = first_year; i <= last_year; i++) {
			jListYears.addItem(i);
		}

		jListYears.setSelectedItem(last_year);

		initMonths();

		setVisible(true);
	}

	/**
	 * Walks up the component tree to the enclosing Frame or Dialog, or a new JFrame if none.
	 */
	private static Window getWindow(Component parent) {
		// Recurses through getParent until it reaches a Frame or Dialog; a component with no such
		// ancestor ends at null and gets a fresh JFrame as owner.
		if (parent == null) {
			return new JFrame();
		} else if ((parent instanceof Frame) || (parent instanceof Dialog)) {
			return (Window) parent;
		} else {
			return getWindow(parent.getParent());
		}
	}

	public static void showMessage(Component parent, AppView app, DataLogicSales dlSales, DataLogicStats dlStats)
			throws BasicException, IOException {
		Window window = getWindow(parent);

		JExportRapport myMsg;
		// getWindow returns only a Frame, a Dialog or a new JFrame, so anything that is not a
		// Frame here is a Dialog.
		if (window instanceof Frame) {
			myMsg = new JExportRapport((Frame) window, true);
		} else {
			myMsg = new JExportRapport((Dialog) window, true);
		}
		// The icon is read from the classpath through the parent's class loader; an unreadable
		// resource surfaces as the declared IOException.
		myMsg.setIconImage(ImageIO.read(parent.getClass().getClassLoader().getResourceAsStream("com/telvozo/images/favicon.png")));
		// Returns only after the modal dialog has been closed.
		myMsg.init(app, dlSales, dlStats);
	}

	private void initComponents() {
		this.jPanelMain = new JPanel();
		this.jLabel1 = new JLabel();
		this.jListMonths = new JComboBox<>();
		this.jListYears = new JComboBox<>();
		this.jPanelFooter = new JPanel();
		this.jButton1 = new JButton();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("Impression");

		this.jLabel1.setFont(new Font("Tahoma", Font.PLAIN, 12));
		this.jLabel1.setHorizontalAlignment(JLabel.CENTER);
		this.jLabel1.setText("Veuillez choisissez le mois et l'année");
		this.jLabel1.setPreferredSize(new Dimension(400, 30));
		this.jPanelMain.add(this.jLabel1);

		this.jListMonths.setPreferredSize(new Dimension(100, 30));
		this.jListMonths.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				JExportRapport.this.jListMonthsActionPerformed(evt);
			}
		});
		this.jPanelMain.add(this.jListMonths);

		this.jListYears.setPreferredSize(new Dimension(100, 30));
		this.jListYears.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				JExportRapport.this.jListYearsActionPerformed(evt);
			}
		});
		this.jPanelMain.add(this.jListYears);

		getContentPane().add(this.jPanelMain, BorderLayout.CENTER);

		this.jPanelFooter.setPreferredSize(new Dimension(10, 50));
		this.jPanelFooter.setLayout(new BorderLayout());

		this.jButton1.setBackground(new Color(42, 187, 155));
		this.jButton1.setText("Envoyer par Email");
		this.jButton1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				JExportRapport.this.jButton1ActionPerformed(evt);
			}
		});
		this.jPanelFooter.add(this.jButton1, BorderLayout.CENTER);

		getContentPane().add(this.jPanelFooter, BorderLayout.SOUTH);

		setSize(new Dimension(482, 247));
		// A null argument centers the dialog on the screen.
		setLocationRelativeTo(null);
	}

	/**
	 * Exports the selected month to Excel and mails it to the users having permission "5".
	 */
	private void jButton1ActionPerformed(ActionEvent evt) {
		if ((this.month == 0) || (this.year == 0)) {
			return;
		}

		try {
			// The deprecated constructor takes the year minus 1900 and a zero-based month. For
			// month 3 this gives the first of March and the first of April; for month 12 the end
			// month index is 12, which rolls over to the first of January of the next year.
			this.dateStart = new Date(this.year - 1900, this.month - 1, 1);
			this.dateEnd = new Date(this.year - 1900, this.month, 1);

			System.out.println("+++++++++++ dateStart : " + this.dateStart);
			System.out.println("+++++++++++ dateEnd : " + this.dateEnd);

			// Both data sources and the closed-till flag are set before loadData, and loadData
			// runs before export reads the helper.
			ExportGeneratorHelper mEGH = new ExportGeneratorHelper(dateStart, this.dateEnd);
			mEGH.setDlStats(dlStats);
			mEGH.setDlSales(dlSales);

			ExportTurnoverExcel mExportTurnoverExcel = ExportTurnoverExcel.getInstance();
			mExportTurnoverExcel.setComponentParent(null);
			mExportTurnoverExcel.setTemporaryDirectoryOutput();

			// The same name, with its leading space, is used both for the exported file and for
			// the attachment.
			String fileName = " ("+DateUtils.formatMonth(this.dateStart)+" "+DateUtils.formatYear(this.dateStart)+").xlsx";

			mEGH.setIsForClosedCaisse(true);
			mEGH.loadData();


			mExportTurnoverExcel.setFileName(fileName);
			String resultExportFile = mExportTurnoverExcel.export(mEGH);

			Email email = new Email();
			email.setFromAddress("Sender", "no-reply@sender.example");

			// A failing lookup throws BasicException, which the catch below handles.
			List<User> recipients = dlUser.getUsersHavingPermission("5");
			for (User recipient : recipients) {
				// A user with a null or empty email is skipped.
				if ((recipient != null) && (recipient.getEmail() != null) && (!recipient.getEmail().isEmpty())) {

					email.addRecipient(recipient.getName(), recipient.getEmail(), Message.RecipientType.TO);
				}
			}

			// When no recipients are found, the export has already run, but nothing is mailed and
			// the dialog stays open.
			if (email.getRecipients() == null || email.getRecipients().isEmpty()) {
				new NotifyWindow(null, NotifyType.ERROR_NOTIFICATION, "Merci d'introduire les emails des déstinataires avant l'envoi", 1500, NPosition.BOTTOM_RIGHT);
				return;
			}

			HTMLBuilder emailHtml = new HTMLBuilder("Rapport de cloture: ", null, null);

			email.setTextHTML(emailHtml.toString());
			email.setSubject("Rapport de cloture: ");

			// The export may return null, "canceled", or a path that is missing or a folder; then
			// nothing is mailed and the dialog stays open.
			if ((resultExportFile != null) && (!resultExportFile.equals("canceled"))
					&& (new File(resultExportFile).exists()) && (!new File(resultExportFile).isDirectory())) {
				DataSource sourceFile = new FileDataSource(resultExportFile);
				email.addAttachment(fileName, sourceFile);
			} else {
				new NotifyWindow(null, NotifyType.ERROR_NOTIFICATION, "L'export a échoué, rien n'a été envoyé", 1500, NPosition.BOTTOM_RIGHT);
				return;
			}

			// The dialog closes and the success notice shows only after sending returns without
			// throwing.
			Mailer.sendMailParametred(email);

			dispose();
			new NotifyWindow(null, NotifyType.SUCCESS_NOTIFICATION,
					"Les données on été exporté et envoyé avec succès !", 1500, NPosition.BOTTOM_RIGHT);
		} catch (BasicException ex) {
			dispose();
			new NotifyWindow(null, NotifyType.ERROR_NOTIFICATION, "L'export ou l'envoi a échoué, voir pos.log", 3000, NPosition.BOTTOM_RIGHT);
			LogToFile.log("sever", ex.getMessage(), ex);
		}
	}

	private void jListMonthsActionPerformed(ActionEvent evt) {
		MonthInfo current_month = (MonthInfo) this.jListMonths.getSelectedItem();
		// removeAllItems fires this listener with no selection, so a null item leaves month
		// unchanged.
		if (current_month != null) {
			this.month = current_month.getId();
		}
	}

	private void jListYearsActionPerformed(ActionEvent evt) {
		Integer current_year = (Integer) this.jListYears.getSelectedItem();
		// Null also arrives while the list is being cleared, so year keeps its previous value
		// then.
		if (current_year != null) {
			this.year = current_year;
		}
	}

	/**
	 * Fills the month list and selects the current month.
	 */
	private void initMonths() {
		this.listMonths = new ArrayList<>();

		this.listMonths.add(new MonthInfo(1, "Janvier"));
		this.listMonths.add(new MonthInfo(2, "Février"));
		this.listMonths.add(new MonthInfo(3, "Mars"));
		this.listMonths.add(new MonthInfo(4, "Avril"));
		this.listMonths.add(new MonthInfo(5, "Mai"));
		this.listMonths.add(new MonthInfo(6, "Juin"));
		this.listMonths.add(new MonthInfo(7, "Juillet"));
		this.listMonths.add(new MonthInfo(8, "Aout"));
		this.listMonths.add(new MonthInfo(9, "Septembre"));
		this.listMonths.add(new MonthInfo(10, "Octobre"));
		this.listMonths.add(new MonthInfo(11, "Novembre"));
		this.listMonths.add(new MonthInfo(12, "Décembre"));

		Date dateJour = new Date();
		MonthInfo month = null;

		// Date.getMonth is zero-based, so adding 1 matches the ids 1 to 12; in January, getMonth
		// returns 0 and matches id 1.
		for (MonthInfo mois : this.listMonths) {
			if (dateJour.getMonth() + 1 == mois.getId()) {
				month = mois;
			}
		}

		// Clearing fires the listener with null, and adding the first item selects "Janvier",
		// setting month to 1. setSelectedItem then moves both the selection and the month field to
		// the current month.
		this.jListMonths.removeAllItems();

		for (MonthInfo mois : this.listMonths) {
			this.jListMonths.addItem(mois);
		}
		this.jListMonths.setSelectedItem(month);
	}
}
