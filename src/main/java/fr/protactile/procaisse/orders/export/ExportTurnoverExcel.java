/*
 * Writes an export helper's loaded rows into a one-sheet .xlsx workbook. A single shared instance
 * is configured by setters, then export uses that state. Before export runs, the helper's
 * loadData, the folder and the file name must all be set.
 */
package fr.protactile.procaisse.orders.export;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes a period's turnover to an .xlsx workbook: a line per day, a total line, then a line per
 * payment method.
 */
public class ExportTurnoverExcel {

	private static ExportTurnoverExcel INSTANCE;

	private Component componentParent;
	private File directory;
	private String fileName;

	public static ExportTurnoverExcel getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ExportTurnoverExcel();
		}
		return INSTANCE;
	}

	private ExportTurnoverExcel() {
	}

	/** The window that a failure is shown over; null for none. */
	public void setComponentParent(Component componentParent) {
		this.componentParent = componentParent;
	}

	/**
	 * Without this call the folder stays null, and new File(null, name) resolves the name against
	 * the working folder.
	 */
	public void setTemporaryDirectoryOutput() {
		this.directory = new File(System.getProperty("java.io.tmpdir"));
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the written file's path, or null when it can't be written
	 */
	public String export(ExportGeneratorHelper helper) {
		File file = new File(directory, fileName);
		// Both the workbook and the stream close when the block ends, after workbook.write.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet("Chiffre d'affaires");
			addRow(sheet, "Date", "Tickets", "Total");
			// Day rows (2 tickets, 12.0) and (3, 8.0) give a total line of 5 and 20.0. Each day's
			// second and third values must be Numbers.
			long tickets = 0;
			double total = 0;
			for (Object[] day : helper.turnoverPerDay) {
				addRow(sheet, day);
				tickets += ((Number) day[1]).longValue();
				total += ((Number) day[2]).doubleValue();
			}
			addRow(sheet, "Total", tickets, total);
			// A row with no cells still counts as a physical row, so the payment header lands two
			// rows below the total.
			addRow(sheet);
			addRow(sheet, "Mode de paiement", "Total");
			for (Object[] payment : helper.paymentTotals) {
				addRow(sheet, payment);
			}
			workbook.write(out);
			return file.getPath();
		} catch (IOException ex) {
			// A failure is shown over componentParent and yields null, so callers must check the
			// returned path.
			JOptionPane.showMessageDialog(componentParent, "Impossible d'écrire le fichier " + file + " : " + ex.getMessage());
			return null;
		}
	}

	private static void addRow(Sheet sheet, Object... values) {
		// Rows are only appended without gaps, so the physical row count is the next free index.
		Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < values.length; i++) {
			// Numbers become numeric cells, including SQL decimals as doubles. Anything else
			// becomes text, and null becomes the text "null".
			if (values[i] instanceof Number) {
				row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
			} else {
				row.createCell(i).setCellValue(String.valueOf(values[i]));
			}
		}
	}
}
