package com.telvozo.dao;

import com.telvozo.basic.BasicException;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

/**
 * Sales over a period [start, end).
 */
public class DataLogicSales {

	private final Connection connection;

	public DataLogicSales(Connection connection) {
		this.connection = connection;
	}

	/**
	 * @return per payment method: the method and the total paid
	 */
	public List<Object[]> getPaymentTotals(Date start, Date end, boolean closedCashOnly) throws BasicException {
		// When the flag is true, only tickets of closed cash sessions (DATEEND set) count. When
		// false, every session counts. Rows are sorted by method.
		return DataLogicStats.list(connection, "SELECT P.METHOD, SUM(P.AMOUNT) FROM PAYMENTS P"
				+ " JOIN TICKETS T ON T.ID = P.TICKET JOIN CASHSESSIONS C ON C.ID = T.CASHSESSION"
				+ " WHERE T.DATENEW >= ? AND T.DATENEW < ? AND (C.DATEEND IS NOT NULL OR NOT ?)"
				+ " GROUP BY P.METHOD ORDER BY 1", start, end, closedCashOnly);
	}
}
