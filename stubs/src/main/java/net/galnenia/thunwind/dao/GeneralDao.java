package net.galnenia.thunwind.dao;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.dialect.Dialect;

/**
 * Stand-in for the maker's GeneralDao: plain JDBC over the data source the DAO was created for
 * (see DaoProxy).
 */
public abstract class GeneralDao {
	private String name;

	void setName(String name) {
		this.name = name;
	}

	public PersistenceManager getManager() throws Exception {
		return PersistenceManager.getManager(name);
	}

	public Connection getConnection() throws Exception {
		return getManager().getConnection();
	}

	/**
	 * The data source, which gives the dialect.
	 */
	public PersistenceManager getSession() throws Exception {
		return getManager();
	}

	public void sqlInsert(String table, Map<String, Object> values) throws Exception {
		Dialect dialect = getSession().getDialect();
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			columns.append(columns.length() > 0 ? "," : "").append(dialect.quote(entry.getKey()));
			marks.append(marks.length() > 0 ? ",?" : "?");
			params.add(entry.getValue());
		}
		String sql = "insert into " + table + "(" + columns + ") values (" + marks + ")";
		try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				statement.setObject(i + 1, params.get(i));
			}
			statement.executeUpdate();
		} catch (SQLException ex) {
			throw new PersistenceSQLException(sql, ex);
		}
	}

	/**
	 * Each row as a bean of that type: a column sets the property of the same name, case ignored.
	 */
	public <T> List<T> sqlQuery(String sql, Class<T> type, Object... params) throws Exception {
		List<T> list = new ArrayList<>();
		try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					T bean = type.getDeclaredConstructor().newInstance();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						for (Method method : type.getMethods()) {
							if (method.getName().equalsIgnoreCase("set" + meta.getColumnLabel(i)) && method.getParameterCount() == 1) {
								method.invoke(bean, DataConvert.convertValue(method.getParameterTypes()[0], rs.getObject(i)));
							}
						}
					}
					list.add(bean);
				}
			}
		} catch (SQLException ex) {
			throw new PersistenceSQLException(sql, ex);
		}
		return list;
	}
}
