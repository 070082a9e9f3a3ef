package net.galnenia.datasyn;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnenia.commons.file.CommonFileService;
import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.nest.annotation.BeanName;
import net.galnenia.nest.annotation.Injectable;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.PrimaryKeyConstraint;
import net.galnenia.thunwind.meta.TableInfo;

/**
 * The synchronization work on one data source, which serves as source for some synchronizers and
 * as target for others.
 */
@Injectable
public class SynchronizedService {

	/**
	 * The target's table of each synchronized table's initial-copy state and last key.
	 */
	public static final String TABLESYN = "DATASYN_TABLESYN";
	// the most pending changes one read returns
	static final int BATCH = 50;
	// a comparison with ?name parameters on its right side; its left side may be quoted
	private static final Pattern COMPARISON = Pattern.compile("(\\([^()]*\\)|[`\"\\[\\]\\w.]+)\\s*(>=|<=|<>|!=|=|>|<)\\s*(\\(\\s*\\?\\w+(\\s*,\\s*\\?\\w+)*\\s*\\)|\\?\\w+)");
	/**
	 * Both :name and ?name are bound; group 1 is the name.
	 */
	private static final Pattern PARAMETER = Pattern.compile("[:?](\\w+)");
	/**
	 * Only a "limit n" at the very end is matched, e.g. "... order by id limit 100".
	 */
	private static final Pattern LIMIT = Pattern.compile("(?i)\\s+limit\\s+(\\d+)\\s*$");
	/**
	 * Backquoted names are turned into the database's own quotes by query.
	 */
	private static final Pattern QUOTED = Pattern.compile("`([^`]*)`");
	// a row comparison (a,b)>(?a,?b), which Oracle and SQL Server lack
	private static final Pattern ROW_COMPARISON = Pattern.compile("\\(([^()]*)\\)\\s*>\\s*\\(([^()]*)\\)");

	@BeanName
	private String name;
	private SynchronizedDao dao;
	private SynchronizedDialect dialect;

	public static SynchronizedService getService(String name) throws Exception {
		return (SynchronizedService) SystemConfig.getInstance().get(SynchronizedService.class, name);
	}

	private SynchronizedDao getDao() throws Exception {
		if (dao == null) {
			dao = SynchronizedDao.createDao(name);
		}
		return dao;
	}

	private Dialect getDatabase() throws Exception {
		return getDao().getSession().getDialect();
	}

	/**
	 * The part's dialect for this data source's database, by class name.
	 */
	private SynchronizedDialect getDialect() throws Exception {
		if (dialect == null) {
			String database = getDatabase().getName();
			try {
				// Database name "Mysql" loads net.galnenia.datasyn.MysqlSynchronizedDialect, which
				// needs a no-argument constructor.
				dialect = (SynchronizedDialect) Class.forName("net.galnenia.datasyn." + database + "SynchronizedDialect").getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException ex) {
				throw new UnsupportedOperationException(database + " is not supported");
			}
		}
		return dialect;
	}

	/**
	 * Reads the table's description, fills the keys from its primary key when unset, creates the
	 * change table or flag column and has the dialect create the triggers.
	 */
	public TableInfo initSourceTable(SynchronizedInfo info) throws Exception {
		SynchronizedDialect dialect = getDialect();
		TableInfo tableInfo = getDao().getTableInfo(info.getTable());
		// Keys are taken from the primary key only when unset, as a new list.
		if (info.getKeys() == null && tableInfo.getPrimaryKey() != null) {
			info.setKeys(new ArrayList<>(tableInfo.getPrimaryKey().getColumns()));
		}
		// Without keys, no change table or triggers are made and the description is returned as
		// read.
		if (info.getKeys() == null) {
			return tableInfo;
		}
		String synTable = info.getSynTable();
		if (synTable != null) {
			TableInfo changeTable = new TableInfo(synTable, false);
			// The change-table columns go through unquotedName so that the unquoted SQL in this
			// class, such as SYNSTATE_=?, finds them.
			changeTable.addColumn(new ColumnInfo(getDao().unquotedName("SYNID_"), getDatabase().getIdentityType()));
			for (String key : info.getKeys()) {
				changeTable.addColumn(new ColumnInfo(key, tableInfo.getColumn(key).getSqlType()));
			}
			changeTable.addColumn(new ColumnInfo(getDao().unquotedName("SYNACTION_"), Integer.class));
			// SYNSTATE_ 0 is pending; markErrorWithTable sets 1.
			changeTable.addColumn(new ColumnInfo(getDao().unquotedName("SYNSTATE_"), Integer.class).setDefaultValue("0"));
			changeTable.addColumn(new ColumnInfo(getDao().unquotedName("SYNTIME_"), Timestamp.class).setDefaultValue("current_timestamp"));
			changeTable.addColumn(new ColumnInfo(getDao().unquotedName("SYNTABLE_"), getDatabase().getType(String.class, 100)));
			// For table orders the key is named PK_SYN_orders.
			changeTable.addConstraint(new PrimaryKeyConstraint("PK_SYN_" + info.getTable(), new String[] { getDao().unquotedName("SYNID_") }));
			getDao().synchronize(changeTable);
		}
		if (info.getMode() == SynchronizeMode.column && tableInfo.getColumn(info.getSynColumn()) == null) {
			TableInfo flagTable = new TableInfo(info.getTable(), false);
			// New rows start at 1, a value that getNoSynchronizedDatasWithColumn picks up.
			flagTable.addColumn(new ColumnInfo(getDao().unquotedName(info.getSynColumn()), Integer.class).setDefaultValue("1"));
			getDao().synchronize(flagTable);
		}
		dialect.createTriggers(info, getDao());
		return tableInfo;
	}

	public List<Map<String, Object>> getNoSynchronizedDatasWithTable(String synTable) throws Exception {
		return getNoSynchronizedDatasWithTable(synTable, null, null);
	}

	/**
	 * The pending change rows in SYNID_ order, at most 50, within (minSynId, maxSynId] where those
	 * bounds are not null.
	 */
	public List<Map<String, Object>> getNoSynchronizedDatasWithTable(String synTable, Long minSynId, Long maxSynId) throws Exception {
		List<Object> params = new ArrayList<>();
		params.add(0);
		StringBuilder sql = new StringBuilder("select * from ").append(synTable).append(" where SYNSTATE_=?");
		if (minSynId != null) {
			sql.append(" and SYNID_>?");
			params.add(minSynId);
		}
		if (maxSynId != null) {
			sql.append(" and SYNID_<=?");
			params.add(maxSynId);
		}
		sql.append(" order by SYNID_");
		// The limit applies after ordering; with bounds 100 and 250, the first 50 pending rows
		// from SYNID_ 101 onward come back.
		return getDao().query(getDatabase().limit(sql.toString(), BATCH), params.toArray());
	}

	public Long getMinSynId(String synTable) throws Exception {
		return getSynId("min", synTable);
	}

	public Long getMaxSynId(String synTable) throws Exception {
		return getSynId("max", synTable);
	}

	private Long getSynId(String function, String synTable) throws Exception {
		// Null when nothing is pending, because min and max over no rows give null.
		Number id = (Number) getDao().query("select " + function + "(SYNID_) as m from " + synTable + " where SYNSTATE_=?", 0).get(0).get("m");
		return id == null ? null : id.longValue();
	}

	public void clearNoSynchronizedDataWithTable(String synTable, Long synId) throws Exception {
		getDao().update("delete from " + synTable + " where SYNID_=?", synId);
	}

	public void markErrorWithTable(String synTable, Long synId) throws Exception {
		getDao().update("update " + synTable + " set SYNSTATE_=? where SYNID_=?", 1, synId);
	}

	public void clearErrorWithTable(String synTable) throws Exception {
		// Every non-zero state goes back to 0, so failed rows are read again.
		getDao().update("update " + synTable + " set SYNSTATE_=? where SYNSTATE_<>?", 0, 0);
	}

	/**
	 * The keys and flag of at most 50 rows whose flag is 1 (inserted) or 2 (updated).
	 */
	public List<Map<String, Object>> getNoSynchronizedDatasWithColumn(SynchronizedInfo info) throws Exception {
		String sql = "select " + String.join(",", info.getKeys()) + "," + info.getSynColumn() + " from " + info.getTable() + " where " + info.getSynColumn() + " in (?,?)";
		return getDao().query(getDatabase().limit(sql, BATCH), 1, 2);
	}

	/**
	 * Writes 6, which the update trigger turns into 0.
	 */
	public void clearNoSynchronizedDatasWithColumn(SynchronizedInfo info, Map<String, Object> keys) throws Exception {
		updateWhere(info.getTable(), info.getSynColumn() + "=?", 6, keys);
	}

	/**
	 * Negates the flag, which the update trigger keeps.
	 */
	public void markErrorWithColumn(SynchronizedInfo info, Map<String, Object> keys) throws Exception {
		// No value is bound, so only the key parameters follow; a flag of 2 becomes -2.
		updateWhere(info.getTable(), info.getSynColumn() + "=-" + info.getSynColumn(), null, keys);
	}

	public void clearErrorWithColumn(SynchronizedInfo info) throws Exception {
		// Negative flags are negated back, e.g. -2 to 2, so failed rows are picked up again.
		getDao().update("update " + info.getTable() + " set " + info.getSynColumn() + "=-" + info.getSynColumn() + " where " + info.getSynColumn() + "<?", 0);
	}

	/**
	 * Queues a sub-table row for update: into its change table, or by its flag in column mode.
	 */
	public void insertSynTable(SynchronizedInfo info, Map<String, Object> keys) throws Exception {
		if (info.getSynTable() == null) {
			// Without a change table, flag 2 marks the row as updated.
			updateWhere(info.getTable(), info.getSynColumn() + "=?", 2, keys);
			return;
		}
		// Column names and values both come from the same keys map, so they stay in the same
		// order.
		List<Object> params = new ArrayList<>(keys.values());
		params.add(1);
		// For keys a and b this is "(a,b,SYNACTION_) values (?,?,?)", with 1 as the action.
		getDao().update("insert into " + info.getSynTable() + "(" + String.join(",", keys.keySet()) + ",SYNACTION_) values (" + "?,".repeat(keys.size()) + "?)", params.toArray());
	}

	public void insertSynTableByJoinColumn(SynchronizedInfo info, String column, Object value) throws Exception {
		insertSynTableByJoinColumn(info, column, value, null);
	}

	/**
	 * Queues for update the sub-table rows whose column holds the value; synTable, the table that
	 * queued them, goes into SYNTABLE_.
	 */
	public void insertSynTableByJoinColumn(SynchronizedInfo info, String column, Object value, String synTable) throws Exception {
		if (info.getSynTable() == null) {
			// The value must not be null, as Map.of takes no nulls.
			updateWhere(info.getTable(), info.getSynColumn() + "=?", 2, Map.of(column, value));
			return;
		}
		String keys = String.join(",", info.getKeys());
		// One change row is queued for each matching row, and none when no row matches.
		getDao().update("insert into " + info.getSynTable() + "(" + keys + ",SYNACTION_,SYNTABLE_) select " + keys + ",?,? from " + info.getTable() + " where " + column + "=?", 1, synTable, value);
	}

	public List<String> getAllTables() throws Exception {
		return getDao().getAllTables();
	}

	public TableInfo getTableInfo(String table) throws Exception {
		return getDao().getTableInfo(table);
	}

	public Map<String, Object> getRecord(SynchronizedInfo info, Map<String, Object> keys) throws Exception {
		return getRecord(info.getTable(), info, keys);
	}

	/**
	 * The info's columns of that row of the table, null when there is none.
	 */
	public Map<String, Object> getRecord(String table, SynchronizedInfo info, Map<String, Object> keys) throws Exception {
		List<Object> params = new ArrayList<>();
		List<Map<String, Object>> rows = getDao().query("select " + String.join(",", info.getColumns()) + " from " + table + where(keys, params), params.toArray());
		return rows.isEmpty() ? null : rows.get(0);
	}

	public boolean exists(SynchronizedInfo info, Map<String, Object> keys) throws Exception {
		return exists(info.getTable(), keys);
	}

	public boolean exists(String table, Map<String, Object> keys) throws Exception {
		List<Object> params = new ArrayList<>();
		return ((Number) getDao().query("select count(*) as c from " + table + where(keys, params), params.toArray()).get(0).get("c")).intValue() > 0;
	}

	/**
	 * Runs DataSynchronizer's MySQL-style query in the database's own form (row comparisons,
	 * quotes and paging).
	 */
	public List<Map<String, Object>> query(String sql, Map<String, Object> params) throws Exception {
		Dialect database = getDatabase();
		if ("Oracle".equals(database.getName()) || "SQLServer".equals(database.getName())) {
			// (a,b)>(?a,?b) becomes (a>?a or a=?a and b>?b)
			Matcher row = ROW_COMPARISON.matcher(sql);
			StringBuilder buffer = new StringBuilder();
			while (row.find()) {
				String[] names = row.group(1).split(",");
				String[] values = row.group(2).split(",");
				StringBuilder or = new StringBuilder();
				String equal = "";
				for (int i = 0; i < names.length; i++) {
					// (a,b,c)>(?a,?b,?c) becomes (a>?a or a=?a and b>?b or a=?a and b=?b and
					// c>?c).
					or.append(i == 0 ? "(" : " or ").append(equal).append(names[i].trim()).append(">").append(values[i].trim());
					equal += names[i].trim() + "=" + values[i].trim() + " and ";
				}
				row.appendReplacement(buffer, Matcher.quoteReplacement(or.append(")").toString()));
			}
			row.appendTail(buffer);
			sql = buffer.toString();
		}
		Matcher quoted = QUOTED.matcher(sql);
		StringBuilder buffer = new StringBuilder();
		while (quoted.find()) {
			// `name` becomes the name in this database's quotes, e.g. "name" or [name].
			quoted.appendReplacement(buffer, Matcher.quoteReplacement(database.quote(quoted.group(1))));
		}
		quoted.appendTail(buffer);
		sql = buffer.toString();
		Matcher limit = LIMIT.matcher(sql);
		if (limit.find()) {
			// The trailing limit is cut off, and its number goes to the dialect's own paging.
			sql = database.limit(sql.substring(0, limit.start()), Integer.parseInt(limit.group(1)));
		}
		return query0(sql, params);
	}

	/**
	 * Runs the query as written, with named parameters: :name binds its value; ?name too, but a
	 * comparison whose ?name parameters are all null is left out.
	 */
	public List<Map<String, Object>> query0(String sql, Map<String, Object> params) throws Exception {
		Matcher comparison = COMPARISON.matcher(sql);
		StringBuilder buffer = new StringBuilder();
		while (comparison.find()) {
			boolean allNull = true;
			Matcher parameter = PARAMETER.matcher(comparison.group(3));
			while (parameter.find()) {
				allNull &= params.get(parameter.group(1)) == null;
			}
			// id>?id with id null becomes 1=1, so a read with no last value starts from the
			// beginning; if any parameter is non-null the comparison stays, and null ones bind
			// null.
			comparison.appendReplacement(buffer, Matcher.quoteReplacement(allNull ? "1=1" : comparison.group()));
		}
		comparison.appendTail(buffer);
		List<Object> values = new ArrayList<>();
		Matcher parameter = PARAMETER.matcher(buffer.toString());
		buffer.setLength(0);
		while (parameter.find()) {
			// Values are bound in order of appearance; a repeated name binds again, and a name
			// absent from params binds null.
			values.add(params.get(parameter.group(1)));
			parameter.appendReplacement(buffer, "?");
		}
		parameter.appendTail(buffer);
		return getDao().query(buffer.toString(), values.toArray());
	}

	public List<Sequence> getSequences() throws Exception {
		return getDialect().getSequences(getDao());
	}

	public void synSequence(Sequence sequence) throws Exception {
		getDialect().synSequence(sequence, getDao());
	}

	public InputStream getStream(String path) throws Exception {
		return getFileService().getFile(path).getInputable();
	}

	/**
	 * Stores the stream under a new unique path and returns the path.
	 */
	public String putStream(InputStream in) throws Exception {
		String path = CommonUtils.uuid();
		getFileService().upload(path, in);
		return path;
	}

	private CommonFileService getFileService() throws Exception {
		return (CommonFileService) SystemConfig.getInstance().get(CommonFileService.class, name);
	}

	public void initTableSyn() throws Exception {
		TableInfo tableInfo = new TableInfo(TABLESYN, false);
		// Table names up to 200 characters and last values up to 2000.
		tableInfo.addColumn(new ColumnInfo(getDao().unquotedName("TABLENAME_"), getDatabase().getType(String.class, 200)));
		tableInfo.addColumn(new ColumnInfo(getDao().unquotedName("INITED_"), Integer.class).setDefaultValue("0"));
		tableInfo.addColumn(new ColumnInfo(getDao().unquotedName("LASTVALUE_"), getDatabase().getType(String.class, 2000)));
		tableInfo.addConstraint(new PrimaryKeyConstraint("PK_" + TABLESYN, new String[] { getDao().unquotedName("TABLENAME_") }));
		getDao().synchronize(tableInfo);
	}

	public boolean isInited(String table) throws Exception {
		List<Map<String, Object>> rows = getDao().query("select INITED_ from " + TABLESYN + " where TABLENAME_=?", table);
		// A table without a row counts as not yet copied.
		return !rows.isEmpty() && ((Number) rows.get(0).get("INITED_")).intValue() == 1;
	}

	public void setInited(String table) throws Exception {
		setTableSyn(table, "INITED_", 1);
	}

	public String getLastValue(String table) throws Exception {
		List<Map<String, Object>> rows = getDao().query("select LASTVALUE_ from " + TABLESYN + " where TABLENAME_=?", table);
		return rows.isEmpty() ? null : (String) rows.get(0).get("LASTVALUE_");
	}

	public void updateLastValue(String table, String value) throws Exception {
		setTableSyn(table, "LASTVALUE_", value);
	}

	private void setTableSyn(String table, String column, Object value) throws Exception {
		// An update touching no row means the table has no row yet, so one is inserted.
		if (getDao().update("update " + TABLESYN + " set " + column + "=? where TABLENAME_=?", value, table) == 0) {
			getDao().update("insert into " + TABLESYN + "(TABLENAME_," + column + ") values (?,?)", table, value);
		}
	}

	/**
	 * Makes the target table match the trimmed description, which keeps its name for the backup,
	 * and for a two-way table readies its sync schema's TEMPTABLE_VARIABLE here too.
	 */
	public void initTargetTable(SynchronizedInfo info, TableInfo tableInfo) throws Exception {
		tableInfo.setTableName(info.getTargetTable());
		getDao().synchronize(tableInfo);
		// The name is set back so the caller's description keeps the source table's name.
		tableInfo.setTableName(info.getTable());
		if (isTagged(info)) {
			getDao().initSynVariable(info.getSynSchema());
		}
	}

	/**
	 * Writes the keys and those values that are the info's columns, as the target table has no
	 * others.
	 */
	public void insertRecord(SynchronizedInfo info, Map<String, Object> keys, Map<String, Object> values) throws Exception {
		List<Object> params = new ArrayList<>();
		List<String> columns = new ArrayList<>();
		for (Map<String, Object> map : List.of(keys, values)) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				// Keys always go in, and come first; the values only when they are the info's
				// columns.
				if (map == keys || info.getColumns().contains(entry.getKey())) {
					columns.add(getDatabase().quote(entry.getKey()));
					params.add(entry.getValue());
				}
			}
		}
		// One placeholder per value, e.g. "?,?,?" for three.
		write(info, "insert into " + info.getTargetTable() + "(" + String.join(",", columns) + ") values (" + "?,".repeat(params.size() - 1) + "?)", params);
	}

	public void updateRecord(SynchronizedInfo info, Map<String, Object> keys, Map<String, Object> values) throws Exception {
		List<Object> params = new ArrayList<>();
		List<String> columns = new ArrayList<>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (info.getColumns().contains(entry.getKey())) {
				columns.add(getDatabase().quote(entry.getKey()) + "=?");
				params.add(entry.getValue());
			}
		}
		// When none of the values is one of the info's columns, nothing is written.
		if (columns.isEmpty()) {
			return;
		}
		// The set values go into params before the key values, the order of the placeholders.
		String sql = "update " + info.getTargetTable() + " set " + String.join(",", columns) + where(keys, params);
		write(info, sql, params);
	}

	public void deleteRecord(SynchronizedInfo info, Map<String, Object> keys) throws Exception {
		List<Object> params = new ArrayList<>();
		String sql = "delete from " + info.getTargetTable() + where(keys, params);
		write(info, sql, params);
	}

	/**
	 * Not on SQL Server, whose triggers check no tag and where a shared tag table would deadlock
	 * concurrent writers.
	 */
	private boolean isTagged(SynchronizedInfo info) throws Exception {
		return !info.isUnilateral() && !StringUtils.isEmpty(info.getSynSchema()) && !"SQLServer".equals(getDatabase().getName());
	}

	/**
	 * For a two-way table the write runs in one transaction between the insert and the delete of
	 * the DATASYN_TAG variable, so this database's own triggers do not queue it back.
	 */
	private void write(SynchronizedInfo info, String sql, List<Object> params) throws Exception {
		if (!isTagged(info)) {
			getDao().update(sql, params.toArray());
			return;
		}
		Connection connection = getDao().getConnection();
		// Auto-commit is off so that the tag, the write and the tag's removal commit together; it
		// is turned back on in finally, even after a failure.
		connection.setAutoCommit(false);
		try {
			String variables = getDao().initSessionVariable(info.getSynSchema());
			getDao().update("insert into " + variables + "(VNAME,VVALUE) values (?,?)", "DATASYN_TAG", "1");
			getDao().update(sql, params.toArray());
			// The tag is removed before the commit, so it never shows in committed data.
			getDao().update("delete from " + variables + " where VNAME=?", "DATASYN_TAG");
			connection.commit();
		} catch (Exception ex) {
			connection.rollback();
			throw ex;
		} finally {
			connection.setAutoCommit(true);
		}
	}

	private void updateWhere(String table, String set, Object value, Map<String, Object> keys) throws Exception {
		List<Object> params = new ArrayList<>();
		// A null value means the set clause has no placeholder, as in markErrorWithColumn.
		if (value != null) {
			params.add(value);
		}
		String sql = "update " + table + " set " + set + where(keys, params);
		getDao().update(sql, params.toArray());
	}

	/**
	 * " where k1=? and k2=?", the key values added to params.
	 */
	private String where(Map<String, Object> keys, List<Object> params) throws Exception {
		List<String> conditions = new ArrayList<>();
		for (Map.Entry<String, Object> entry : keys.entrySet()) {
			conditions.add(getDatabase().quote(entry.getKey()) + "=?");
			params.add(entry.getValue());
		}
		// Two keys give " where a=? and b=?", with their values appended to params.
		return " where " + String.join(" and ", conditions);
	}
}
