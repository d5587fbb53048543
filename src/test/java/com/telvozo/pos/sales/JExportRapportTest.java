/*
 * Runs the month export end to end. An in-memory H2 database, a settings file and a GreenMail SMTP
 * server on a free port feed the real main window, driven by clicking its buttons. The test checks
 * the mailed workbook, then that a write failure or an absent address sends nothing and leaves the
 * dialog open.
 */
package com.telvozo.pos.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telvozo.pos.forms.JMainApp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;

public class JExportRapportTest {

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

	@Test(timeout = 60000)
	public void monthIsMailedToPermissionFiveUsers() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named database for the JVM's life, so the program's own
		// connection to this url sees the data loaded here. INIT runs schema.sql whenever a
		// connection opens.
		String url = "jdbc:h2:mem:export;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
		Connection db = DriverManager.getConnection(url, "sa", "");
		db.createStatement().execute("RUNSCRIPT FROM 'classpath:export-data.sql'");
		File settings = File.createTempFile("pos", ".properties");
		// main loads these into the system properties, where Mailer's session finds the SMTP host
		// and port. With no mail.user, the mail goes without a login.
		Files.write(settings.toPath(), Arrays.asList("db.url=" + url, "db.user=sa", "db.password=",
				"mail.smtp.host=localhost", "mail.smtp.port=" + greenMail.getSmtp().getPort()));
		JMainApp.main(new String[] {settings.getPath()});

		Window dialog = pressSend();
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals(1, mail.getAllRecipients().length);
		assertEquals("gerant@caisse.test", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
		// Body part 0 is the HTML text; part 1 is the workbook.
		try (XSSFWorkbook workbook = new XSSFWorkbook(((MimeMultipart) mail.getContent()).getBodyPart(1).getInputStream())) {
			// Header, one day, the total line, a blank line, header, then CB and Espèces: closed sessions only.
			Sheet sheet = workbook.getSheetAt(0);
			assertEquals("Total", sheet.getRow(2).getCell(0).getStringCellValue());
			// ExportTurnoverExcel's total line sums the day rows' ticket counts and totals.
			assertEquals(2, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
			assertEquals(20.0, sheet.getRow(2).getCell(2).getNumericCellValue(), 0.001);
			assertEquals("CB", sheet.getRow(5).getCell(0).getStringCellValue());
			assertEquals(10.0, sheet.getRow(5).getCell(1).getNumericCellValue(), 0.001);
		}

		// When the workbook can't be written, nothing is mailed and the dialog stays.
		File blocked = new File(System.getProperty("java.io.tmpdir"), ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());
		// A folder at the workbook's path makes opening its output stream fail, so the export
		// shows its error dialog.
		assertTrue(blocked.delete() && blocked.mkdir());
		dialog = pressSend();
		// Closes that error message. The following empty invokeAndWait lets the send handler
		// finish before the checks.
		SwingUtilities.invokeAndWait(() -> press(Window.getWindows(), "OK"));
		SwingUtilities.invokeAndWait(() -> { });
		blocked.delete();
		assertEquals(1, greenMail.getReceivedMessages().length);
		assertTrue(dialog.isShowing());
		SwingUtilities.invokeAndWait(dialog::dispose);

		// With no permission-"5" user having an email, nothing is mailed and the dialog stays.
		db.createStatement().execute("UPDATE USERS SET EMAIL = NULL");
		dialog = pressSend();
		assertEquals(1, greenMail.getReceivedMessages().length);
		assertTrue(dialog.isShowing());
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	/** Opens the export from the main window and presses its button. */
	private static Window pressSend() throws Exception {
		// invokeLater keeps the test thread free if the click opens a modal dialog.
		SwingUtilities.invokeLater(() -> press(Frame.getFrames(), "Export Historique Mois"));
		while (true) {
			for (Window window : Window.getWindows()) {
				if ((window instanceof JExportRapport) && window.isShowing()) {
					SwingUtilities.invokeLater(() -> press(new Window[] {window}, "Envoyer par Email"));
					// Returns only after events queued earlier, including the send click, have
					// run.
					SwingUtilities.invokeAndWait(() -> { });
					return window;
				}
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Searches the component trees depth first and clicks every button whose text matches, not
	 * only the first.
	 */
	private static void press(Component[] components, String text) {
		for (Component component : components) {
			if ((component instanceof AbstractButton) && text.equals(((AbstractButton) component).getText())) {
				((AbstractButton) component).doClick();
			} else if (component instanceof Container) {
				press(((Container) component).getComponents(), text);
			}
		}
	}
}
