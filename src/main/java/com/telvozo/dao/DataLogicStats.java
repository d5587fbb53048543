package com.telvozo.dao;

import com.telvozo.basic.BasicException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turnover statistics over a period [start, end).
 */
public class DataLogicStats {

	private final Connection connection;

	public DataLogicStats(Connection connection) {
		this.connection = connection;
	}

	/**
	 * @return per day: the day, the number of tickets and the total paid
	 */
	public List<Object[]> getTurnoverPerDay(Date start, Date end, boolean closedCashOnly) throws BasicException {
		// The join gives one row per payment, so COUNT(DISTINCT) counts a ticket once while SUM
		// adds every payment. A ticket paid 5 in cash plus 5 by card counts 1 ticket and 10 paid.
		return list(connection, "SELECT CAST(T.DATENEW AS DATE), COUNT(DISTINCT T.ID), SUM(P.AMOUNT) FROM TICKETS T"
				+ " JOIN PAYMENTS P ON P.TICKET = T.ID JOIN CASHSESSIONS C ON C.ID = T.CASHSESSION"
				+ " WHERE T.DATENEW >= ? AND T.DATENEW < ? AND (C.DATEEND IS NOT NULL OR NOT ?)"
				+ " GROUP BY CAST(T.DATENEW AS DATE) ORDER BY 1", start, end, closedCashOnly);
	}

	/**
	 * Runs a query taking the period's start and end, then whether only closed cash sessions count.
	 */
	static List<Object[]> list(Connection connection, String sql, Date start, Date end, boolean closedCashOnly)
			throws BasicException {
		// Parameters are bound in a fixed order: start, end, then the flag. Every query passed
		// here must use its three placeholders that way.
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			// Timestamps keep the time of day. The period includes start and excludes end.
			statement.setTimestamp(1, new Timestamp(start.getTime()));
			statement.setTimestamp(2, new Timestamp(end.getTime()));
			statement.setBoolean(3, closedCashOnly);
			List<Object[]> rows = new ArrayList<>();
			try (ResultSet rs = statement.executeQuery()) {
				// Values stay the driver's objects, one slot per column. No rows gives an empty
				// list.
				int columns = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[columns];
					for (int i = 0; i < columns; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException ex) {
			throw new BasicException(ex);
		}
	}
}
