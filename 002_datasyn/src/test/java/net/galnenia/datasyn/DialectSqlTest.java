/*
 * Unit tests that drive the dialects and SynchronizedService through RecordingDao, chosen per
 * database by JDBC URL, and compare the recorded sqls with exact or partial expected text. The
 * databases covered are Oracle, SQL Server, Dameng and KingbaseES. Each trigger creation records
 * two statements with the create text second, so the tests read indexes 1 and 3 for the first and
 * second trigger. Other tests override RecordingDao methods to force a missing-object error or a
 * trigger that does not exist yet.
 */
package net.galnenia.datasyn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.galnenia.thunwind.PersistenceSQLException;

/**
 * The SQL that part 2 builds for the databases that cannot run here, recorded by RecordingDao.
 */
class DialectSqlTest {
	static final String ORACLE = "jdbc:oracle:thin:@localhost:1521:orcl";
	static final String SQLSERVER = "jdbc:sqlserver://localhost:1433";

	/**
	 * Every test table has the single key ID and the sync schema SYN. A null condition means no
	 * row filter.
	 */
	static SynchronizedInfo table(String name, String condition) {
		SynchronizedInfo table = new SynchronizedInfo();
		table.setTable(name);
		table.setSynSchema("SYN");
		table.setKeys(List.of("ID"));
		table.setCondition(condition);
		return table;
	}

	/**
	 * An insert trigger has no old row, so the condition's :old is rewritten to :new; the delete
	 * trigger rewrites :new to :old. A condition with a subquery is first selected into a local
	 * flag from dual and then tested. The queued actions are 0 for insert and 2 for delete.
	 */
	@Test
	void oracleConditionsAreRewrittenPerTriggerAndASubqueryGoesThroughDual() throws Exception {
		RecordingDao dao = new RecordingDao(ORACLE);
		OracleSynchronizedDialect dialect = new OracleSynchronizedDialect();
		dialect.createInsertTrigger(table("ORDERS", ":old.AMOUNT>10"), dao);
		dialect.createDeleteTrigger(table("ORDERS", "(select count(*) from LIMITS where ID=:new.ID)>0"), dao);
		String insert = dao.sqls.get(1);
		String delete = dao.sqls.get(3);
		assertTrue(insert.startsWith("create trigger SYN.ORDERS_ins\n after insert on ORDERS"), insert);
		assertTrue(insert.contains("if :new.AMOUNT>10 then\n select count(*) into syn from SYN.TEMPTABLE_VARIABLE"), insert);
		assertTrue(insert.contains("values (:new.ID,0);\n end if;\n end if;\n end ORDERS_ins;"), insert);
		assertTrue(delete.contains(" condition number(1);\n begin\n select case when (select count(*) from LIMITS where ID=:old.ID)>0 then 1 else 0 end into condition from dual;\nif condition=1 then"), delete);
		assertTrue(delete.contains("values (:old.ID,2);"), delete);
	}

	/**
	 * The key is queued with action 1 only when no row for it with SYNSTATE_ 0 is already waiting,
	 * so repeated updates add no duplicates.
	 */
	@Test
	void oracleUpdateTriggerQueuesAKeyOnlyWhileNoChangeOfItIsPending() throws Exception {
		RecordingDao dao = new RecordingDao(ORACLE);
		new OracleSynchronizedDialect().createUpdateTriggerWithTableMode(table("ORDERS", null), dao);
		String update = dao.sqls.get(1);
		assertTrue(update.contains(" select count(*) into exi from SYN.ORDERS where ID=:old.ID and SYNSTATE_=0;\n if exi=0 then \n insert into SYN.ORDERS(ID,SYNACTION_) values (:old.ID,1);"), update);
	}

	/**
	 * A 28-character table name plus _i is exactly 30 and is kept whole. The 34-character name is
	 * cut from the front to its last 28 characters, 7890123456789012345678901234, so with _i it
	 * also stays at 30.
	 */
	@Test
	void oracleTriggerNamesKeepWithin30Characters() throws Exception {
		RecordingDao dao = new RecordingDao(ORACLE);
		new OracleSynchronizedDialect().createInsertTrigger(table("A234567890123456789012345678", null), dao);
		new OracleSynchronizedDialect().createInsertTrigger(table("B234567890123456789012345678901234", null), dao);
		assertTrue(dao.sqls.get(1).startsWith("create trigger SYN.A234567890123456789012345678_i\n"));
		assertTrue(dao.sqls.get(3).startsWith("create trigger SYN.7890123456789012345678901234_i\n"));
	}

	@Test
	void oracleSequencesAreReadFromUserSequencesAndRecreatedPastAMissingOne() throws Exception {
		// Records each statement and then fails every drop with a vendor SQLException, to check
		// that the create still follows.
		RecordingDao dao = new RecordingDao(ORACLE) {
			@Override
			public void executeNativeSql(String sql) throws Exception {
				super.executeNativeSql(sql);
				if (sql.startsWith("drop")) {
					throw new PersistenceSQLException("drop", new SQLException("missing", "42000", 2289));
				}
			}
		};
		SynchronizedService service = dao.service();
		// The sequence list comes from user_sequences and is empty here.
		assertEquals(List.of(), service.getSequences());
		assertTrue(dao.sqls.get(0).endsWith(" from user_sequences order by sequence_name"));
		Sequence sequence = new Sequence();
		sequence.setName("SEQ_ORDERS");
		sequence.setIncrementBy(1);
		sequence.setValue(new java.math.BigDecimal(41));
		sequence.setMinValue(java.math.BigDecimal.ONE);
		sequence.setMaxValue(new java.math.BigDecimal("9999999999"));
		sequence.setCache(20);
		service.synSequence(sequence);
		// Despite the failed drop, the create is still issued, carrying increment, start, max, min
		// and cache from the Sequence fields.
		assertEquals(List.of("drop sequence SEQ_ORDERS", "create sequence SEQ_ORDERS increment by 1 start with 41 maxvalue 9999999999 minvalue 1 cache 20 cycle"), dao.sqls.subList(1, 3));
	}

	/**
	 * With a null last key, the first page drops the key comparison for 1=1. The backquotes become
	 * the database's quoting, and limit 30 becomes a rownum wrapper on Oracle, top 30 on SQL
	 * Server, and stays as limit on the other two.
	 */
	@Test
	void firstQueryOfACopyDropsTheNullKeyComparisonAndPagesPerDatabase() throws Exception {
		Map<String, Object> last = new HashMap<>();
		// A HashMap is used because Map.of rejects null values.
		last.put("ID", null);
		String sql = "select * from ORDERS where `ID`>?ID order by `ID` limit 30";
		List<String> sqls = new ArrayList<>();
		for (String url : List.of(ORACLE, SQLSERVER, "jdbc:dm://localhost:5236", "jdbc:kingbase8://localhost:54321/db")) {
			RecordingDao dao = new RecordingDao(url);
			dao.service().query(sql, last);
			sqls.addAll(dao.sqls);
		}
		assertEquals(List.of("select t_.*,rownum ROW_ from (select * from ORDERS where 1=1 order by \"ID\") t_ where rownum<=30", "select top 30 * from ORDERS where 1=1 order by [ID]",
				"select * from ORDERS where 1=1 order by \"ID\" limit 30", "select * from ORDERS where 1=1 order by \"ID\" limit 30"), sqls);
	}

	/**
	 * The row-value comparison (A,B)>(x,1) is expanded to A>? or A=? and B>?, which takes three
	 * placeholders in that order.
	 */
	@Test
	void compositeKeyPageComparesKeyByKeyOnOracleAndSqlServer() throws Exception {
		String sql = "select * from PAIRS where (`A`,`B`)>(?A,?B) order by `A`,`B` limit 30";
		RecordingDao oracle = new RecordingDao(ORACLE);
		oracle.service().query(sql, Map.of("A", "x", "B", 1));
		RecordingDao sqlServer = new RecordingDao(SQLSERVER);
		sqlServer.service().query(sql, Map.of("A", "x", "B", 1));
		assertEquals("select t_.*,rownum ROW_ from (select * from PAIRS where (\"A\">? or \"A\"=? and \"B\">?) order by \"A\",\"B\") t_ where rownum<=30", oracle.sqls.get(0));
		assertEquals("select top 30 * from PAIRS where ([A]>? or [A]=? and [B]>?) order by [A],[B]", sqlServer.sqls.get(0));
	}

	/**
	 * The arguments are database name, declared type, JDBC type, precision and scale. The identity
	 * suffix is dropped, empty parentheses are filled from precision and scale, and NUMBER with
	 * precision 0 and scale -127 stays bare. The largest varchar and nvarchar lengths become
	 * (max), and types that take no size are returned unchanged.
	 */
	@Test
	void columnTypesDropSqlServerIdentityAndASizeTheTypeDoesNotTake() {
		assertEquals("int", SynchronizedDao.sqlType("SQLServer", "int identity", Types.INTEGER, 10, 0));
		assertEquals("NUMBER", SynchronizedDao.sqlType("Oracle", "NUMBER", Types.NUMERIC, 0, -127));
		assertEquals("NUMBER(10,2)", SynchronizedDao.sqlType("Oracle", "NUMBER", Types.NUMERIC, 10, 2));
		assertEquals("numeric(18,0)", SynchronizedDao.sqlType("SQLServer", "numeric() identity", Types.NUMERIC, 18, 0));
		assertEquals("varchar(max)", SynchronizedDao.sqlType("SQLServer", "varchar", Types.VARCHAR, 2147483647, 0));
		assertEquals("nvarchar(max)", SynchronizedDao.sqlType("SQLServer", "nvarchar", Types.NVARCHAR, 1073741823, 0));
		assertEquals("uniqueidentifier", SynchronizedDao.sqlType("SQLServer", "uniqueidentifier", Types.CHAR, 36, 0));
		assertEquals("money", SynchronizedDao.sqlType("SQLServer", "money", Types.DECIMAL, 19, 4));
		assertEquals("text", SynchronizedDao.sqlType("KingBaseES", "text", Types.VARCHAR, 2147483647, 0));
	}

	/**
	 * SQL Server looks triggers up by name alone, Kingbase lowercases and defaults to
	 * current_schema(), and Dameng uppercases and defaults to user. The variable table is a
	 * temporary SYN_ table on Kingbase and a synchronize statement on Dameng.
	 */
	@Test
	void triggerLookupAndVariableTableFollowTheDatabase() throws Exception {
		RecordingDao sqlServer = new RecordingDao(SQLSERVER);
		sqlServer.isTriggerExists(null, "SYN_ins_ORDERS");
		RecordingDao kingbase = new RecordingDao("jdbc:kingbase8://localhost:54321/db");
		kingbase.isTriggerExists(null, "SYN_ins_ORDERS");
		kingbase.initSynVariable("SYN");
		RecordingDao dameng = new RecordingDao("jdbc:dm://localhost:5236");
		dameng.isTriggerExists("SYN", "SYN_INS_ORDERS");
		dameng.initSynVariable("SYN");
		assertEquals(List.of("select count(*) as c from sys.triggers where name=?"), sqlServer.sqls);
		assertEquals(List.of("select count(*) as c from information_schema.triggers where trigger_schema=coalesce(lower(?),current_schema()) and trigger_name=lower(?)",
				"create temporary table if not exists SYN_TEMPTABLE_VARIABLE(VNAME varchar(100),VVALUE varchar(100))"), kingbase.sqls);
		assertEquals(List.of("select count(*) as c from all_triggers where owner=coalesce(upper(?),user) and trigger_name=upper(?)", "synchronize SYN.TEMPTABLE_VARIABLE"), dameng.sqls);
	}

	/**
	 * SQL Server has no per-row trigger variables, so keys come from the Inserted set with action
	 * 0 and, on update, from the Deleted set with action 1.
	 */
	@Test
	void sqlServerTriggersCopyKeysFromInsertedAndDeleted() throws Exception {
		RecordingDao dao = new RecordingDao(SQLSERVER);
		SQLServerSynchronizedDialect dialect = new SQLServerSynchronizedDialect();
		dialect.createInsertTrigger(table("ORDERS", null), dao);
		dialect.createUpdateTriggerWithTableMode(table("ORDERS", null), dao);
		assertEquals("create trigger SYN_ins_ORDERS\n on ORDERS for insert\n as \n insert into SYN.ORDERS(ID,SYNACTION_) select ID,0 from Inserted\n", dao.sqls.get(1));
		assertEquals("create trigger SYN_upd_ORDERS\n on ORDERS for update\n as \n insert into SYN.ORDERS(ID,SYNACTION_) select ID,1 from Deleted\n", dao.sqls.get(3));
	}

	@Test
	void sqlServerColumnModeTriggerFlagsUntouchedRowsAndResetsAWriteOf6() throws Exception {
		// Reports every trigger as absent and records the lookup, so the create statement is
		// always issued.
		RecordingDao dao = new RecordingDao(SQLSERVER) {
			@Override
			public boolean isTriggerExists(String schema, String name) {
				sqls.add("exists " + name);
				return false;
			}
		};
		SynchronizedInfo table = table("ORDERS", null);
		table.setSynColumn("SYNFLAG");
		// When an update leaves SYNFLAG alone, rows at 0 become 2. When it writes SYNFLAG, rows
		// now at 3 or 6 change: 6 becomes 0, and any other value is restored from the Deleted row.
		new SQLServerSynchronizedDialect().createUpdateTriggerWithColumnMode(table, dao);
		assertEquals(List.of("exists upd_ORDERS_SYNFLAG", "create trigger upd_ORDERS_SYNFLAG\n on ORDERS for update\n as \n  if not update(SYNFLAG)\nbegin\n"
				+ " update ORDERS set SYNFLAG=2 from ORDERS join Inserted o on ORDERS.ID=o.ID where ORDERS.SYNFLAG=0\nend\n else\n"
				+ " update ORDERS set SYNFLAG=case ORDERS.SYNFLAG when 6 then 0 else o.SYNFLAG end from ORDERS join Deleted o on ORDERS.ID=o.ID where ORDERS.SYNFLAG in (3,6)\n"), dao.sqls);
	}

	/**
	 * Dameng must fail with this message before any statement is recorded, and Kingbase must fail
	 * already on reading sequences.
	 */
	@Test
	void damengAndKingbaseAreUnsupportedBeforeAnythingIsCreated() throws Exception {
		RecordingDao dao = new RecordingDao("jdbc:dm://localhost:5236");
		UnsupportedOperationException dameng = assertThrows(UnsupportedOperationException.class, () -> dao.service().initSourceTable(table("ORDERS", null)));
		assertEquals("Dameng is not supported", dameng.getMessage());
		assertEquals(List.of(), dao.sqls);
		assertThrows(UnsupportedOperationException.class, () -> new RecordingDao("jdbc:kingbase8://localhost:54321/db").service().getSequences());
	}
}
