/*
 * Reads users linked by a permission row to a given permission string. One User is returned per
 * matching row, in result-set order.
 */
package com.telvozo.pos.admin;

import com.telvozo.basic.BasicException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Users and their permissions.
 */
public class DataLogicAdmin {

	private final Connection connection;

	public DataLogicAdmin(Connection connection) {
		this.connection = connection;
	}

	public List<User> getUsersHavingPermission(String permission) throws BasicException {
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT U.NAME, U.EMAIL FROM USERS U JOIN PERMISSIONS P ON P.USERID = U.ID WHERE P.PERMISSION = ?")) {
			statement.setString(1, permission);
			List<User> users = new ArrayList<>();
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					// The email is read with getString, so a NULL column gives a null email. The
					// row is still kept.
					users.add(new User(rs.getString(1), rs.getString(2)));
				}
			}
			return users;
		} catch (SQLException ex) {
			// Statement and result set are closed by try-with-resources before the wrapped failure
			// leaves.
			throw new BasicException(ex);
		}
	}
}
