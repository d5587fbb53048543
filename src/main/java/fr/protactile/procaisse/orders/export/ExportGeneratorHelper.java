package fr.protactile.procaisse.orders.export;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.dao.DataLogicStats;

import java.util.Date;
import java.util.List;

/**
 * Loads what a turnover export shows for a period [start, end).
 */
public class ExportGeneratorHelper {

	private final Date start;
	private final Date end;
	/**
	 * Both data layers must be set before loadData, or it throws NullPointerException.
	 */
	private DataLogicStats dlStats;
	private DataLogicSales dlSales;
	/**
	 * Defaults to false: every cash session counts unless set.
	 */
	private boolean isForClosedCaisse;

	/** Per day: the day, the number of tickets and the total paid. */
	List<Object[]> turnoverPerDay;
	/** Per payment method: the method and the total paid. */
	List<Object[]> paymentTotals;

	public ExportGeneratorHelper(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public void setDlStats(DataLogicStats dlStats) {
		this.dlStats = dlStats;
	}

	public void setDlSales(DataLogicSales dlSales) {
		this.dlSales = dlSales;
	}

	public void setIsForClosedCaisse(boolean isForClosedCaisse) {
		this.isForClosedCaisse = isForClosedCaisse;
	}

	/**
	 * Both lists use the same period and flag. The day totals and the payment totals then add up
	 * over the same tickets.
	 */
	public void loadData() throws BasicException {
		this.turnoverPerDay = dlStats.getTurnoverPerDay(start, end, isForClosedCaisse);
		this.paymentTotals = dlSales.getPaymentTotals(start, end, isForClosedCaisse);
	}
}
