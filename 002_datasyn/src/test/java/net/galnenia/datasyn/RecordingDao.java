package net.galnenia.datasyn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.meta.TableInfo;

/**
 * A SynchronizedDao for a database that cannot run here: it records the SQL it is given instead
 * of running it. Queries answer one row with a count of 0.
 */
class RecordingDao extends SynchronizedDao {
	/**
	 * Every SQL string handed to this DAO, in call order; synchronize adds "synchronize " and the
	 * table name instead of SQL.
	 */
	final List<String> sqls = new ArrayList<>();
	private final PersistenceManager manager = new PersistenceManager();

	RecordingDao(String url) {
		manager.setUrl(url);
	}

	/**
	 * A service that works through this DAO.
	 */
	SynchronizedService service() throws Exception {
		SynchronizedService service = new SynchronizedService();
		// The service's field must keep the name dao: getDeclaredField throws NoSuchFieldException
		// once it is renamed.
		Field dao = SynchronizedService.class.getDeclaredField("dao");
		dao.setAccessible(true);
		dao.set(service, this);
		return service;
	}

	@Override
	public PersistenceManager getManager() {
		return manager;
	}

	@Override
	public PersistenceManager getSession() {
		// Same manager as getManager, so both paths see the one url.
		return manager;
	}

	@Override
	public void executeNativeSql(String sql) throws Exception {
		sqls.add(sql);
	}

	@Override
	public List<Map<String, Object>> query(String sql, Object... params) {
		sqls.add(sql);
		// One immutable row; only a caller reading the key c sees the 0.
		return List.of(Map.of("c", 0));
	}

	@Override
	public int update(String sql, Object... params) {
		sqls.add(sql);
		// Every update reports one affected row, whatever the SQL.
		return 1;
	}

	@Override
	public <T> List<T> sqlQuery(String sql, Class<T> type, Object... params) {
		sqls.add(sql);
		return new ArrayList<>();
	}

	@Override
	public void synchronize(TableInfo tableInfo) {
		sqls.add("synchronize " + tableInfo.getTableName());
	}
}
