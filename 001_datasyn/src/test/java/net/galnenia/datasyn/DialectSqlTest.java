/*
 * Checks the exact SQL that the Oracle, SQL Server, Dameng and KingbaseES dialects build, by
 * calling their trigger and sequence methods against RecordingDao. RecordingDao is given a JDBC
 * URL of the database in question and records each statement in sqls. The table helper gives a
 * SynchronizedInfo with the single key ID, so every expected statement uses ID. In the trigger
 * tests, the create statement of the first call sits at index 1 and that of the second at index 3.
 * Where only part of a statement matters the asserts use contains or startsWith, and they pass the
 * statement as the message so a failure shows it in full.
 */
package net.galnenia.datasyn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.galnenia.thunwind.PersistenceSQLException;

/**
 * The trigger and sequence SQL that part 1's dialects build for the databases that cannot run
 * here, recorded by RecordingDao. Paging, trigger lookup and the variable table are the shared
 * service's, tested with part 2.
 */
class DialectSqlTest {
	static final String ORACLE = "jdbc:oracle:thin:@localhost:1521:orcl";

	/**
	 * Only the condition and merge repeat vary between tests.
	 */
	static SynchronizedInfo table(String name, String condition, boolean mergeRepeat) {
		SynchronizedInfo table = new SynchronizedInfo();
		table.setTable(name);
		table.setKeys(List.of("ID"));
		table.setCondition(condition);
		table.setMergeRepeat(mergeRepeat);
		return table;
	}

	@Test
	void oracleConditionsAreRewrittenPerTriggerAndASubqueryGoesThroughDual() throws Exception {
		RecordingDao dao = new RecordingDao(ORACLE);
		OracleSynchronizedDialect dialect = new OracleSynchronizedDialect();
		// The insert trigger gets a condition written with :old and the delete trigger one written
		// with :new; the asserts show each rewritten to the row that exists, :new for insert and
		// :old for delete.
		dialect.createInsertTrigger(table("ORDERS", ":old.AMOUNT>10", false), dao, "SYN");
		dialect.createDeleteTrigger(table("ORDERS", "(select count(*) from LIMITS where ID=:new.ID)>0", false), dao, "SYN");
		String insert = dao.sqls.get(1);
		String delete = dao.sqls.get(3);
		assertTrue(insert.startsWith("create trigger SYN.ORDERS_ins\n after insert on ORDERS"), insert);
		// After the condition, the insert trigger counts SYN.TEMPTABLE_VARIABLE rows into syn
		// before queueing, and it closes with two end ifs for its two ifs.
		assertTrue(insert.contains(" begin\nif :new.AMOUNT>10 then\n select count(*) into syn from SYN.TEMPTABLE_VARIABLE"), insert);
		assertTrue(insert.contains("values (:new.ID,0);\n end if;\n end if;\n end ORDERS_ins;"), insert);
		// A condition holding a subquery is evaluated by select case … into condition from dual
		// and then tested as condition=1.
		assertTrue(delete.contains(" condition number(1);\n begin\n select case when (select count(*) from LIMITS where ID=:old.ID)>0 then 1 else 0 end into condition from dual;\nif condition=1 then"), delete);
		assertTrue(delete.contains("values (:old.ID,2);"), delete);
	}

	@Test
	void oracleMergeRepeatQueuesAnUpdateOnlyWhileNoChangeOfItsKeyIsPending() throws Exception {
		RecordingDao dao = new RecordingDao(ORACLE);
		new OracleSynchronizedDialect().createUpdateTriggerWithTableMode(table("ORDERS", null, true), dao, "SYN");
		String update = dao.sqls.get(1);
		assertTrue(update.contains(" exi number(9);\n"), update);
		// With merge repeat, the update trigger counts the pending rows (SYNSTATE_=0) for the old
		// key into exi and queues an update only when that count is 0.
		assertTrue(update.contains(" select count(*) into exi from SYN.ORDERS where ID=:old.ID and SYNSTATE_=0;\n if exi=0 then \n insert into SYN.ORDERS(ID,SYNACTION_) values (:old.ID,1);\n end if;\n end if;\n end ORDERS_upd;"), update);
	}

	@Test
	void oracleTriggerNamesKeepWithin30Characters() throws Exception {
		RecordingDao dao = new RecordingDao(ORACLE);
		// 28 characters plus _d make exactly 30 and are kept; for the 34-character name the first
		// 6 characters are dropped, leaving its last 28 plus _d.
		new OracleSynchronizedDialect().createDeleteTrigger(table("A234567890123456789012345678", null, false), dao, "SYN");
		new OracleSynchronizedDialect().createDeleteTrigger(table("B234567890123456789012345678901234", null, false), dao, "SYN");
		assertTrue(dao.sqls.get(1).startsWith("create trigger SYN.A234567890123456789012345678_d\n"));
		assertTrue(dao.sqls.get(3).startsWith("create trigger SYN.7890123456789012345678901234_d\n"));
	}

	@Test
	void oracleSequencesAreReadFromUserSequencesAndRecreatedPastAMissingOne() throws Exception {
		// Each statement is recorded first; then every drop fails with Oracle error 2289, and the
		// create of SEQ_DENIED fails with error 1031.
		RecordingDao dao = new RecordingDao(ORACLE) {
			@Override
			public void executeNativeSql(String sql) throws Exception {
				super.executeNativeSql(sql);
				if (sql.startsWith("drop")) {
					throw new PersistenceSQLException("drop", new SQLException("missing", "42000", 2289));
				}
				if (sql.startsWith("create sequence SEQ_DENIED")) {
					throw new PersistenceSQLException("create", new SQLException("insufficient privileges", "42000", 1031));
				}
			}
		};
		OracleSynchronizedDialect dialect = new OracleSynchronizedDialect();
		// Against RecordingDao the query yields an empty list; the first recorded statement is
		// that query on user_sequences.
		assertEquals(List.of(), dialect.getSequences(dao));
		assertTrue(dao.sqls.get(0).endsWith(" from user_sequences order by sequence_name"));
		Sequence sequence = new Sequence();
		sequence.setName("SEQ_ORDERS");
		sequence.setIncrementBy(1);
		sequence.setValue(new BigDecimal(41));
		sequence.setMinValue(BigDecimal.ONE);
		sequence.setMaxValue(new BigDecimal("9999999999"));
		sequence.setCache(20);
		dialect.synSequence(sequence, dao);
		// synSequence goes on to the create despite the failed drop. Value 41 becomes start with,
		// and the increment, maxvalue, minvalue and cache map to their clauses, followed by cycle.
		assertEquals(List.of("drop sequence SEQ_ORDERS", "create sequence SEQ_ORDERS increment by 1 start with 41 maxvalue 9999999999 minvalue 1 cache 20 cycle"), dao.sqls.subList(1, 3));
		// A create that fails after the drop is the caller's to report, not a silent success.
		sequence.setName("SEQ_DENIED");
		// The 1031 error of the create comes out with its code intact.
		assertEquals(1031, assertThrows(PersistenceSQLException.class, () -> dialect.synSequence(sequence, dao)).getErrorCode());
	}

	@Test
	void sqlServerTriggersCopyKeysFromInsertedAndDeleted() throws Exception {
		RecordingDao dao = new RecordingDao("jdbc:sqlserver://localhost:1433");
		SQLServerSynchronizedDialect dialect = new SQLServerSynchronizedDialect();
		dialect.createInsertTrigger(table("ORDERS", null, false), dao, "SYN");
		dialect.createDeleteTrigger(table("ORDERS", null, false), dao, "SYN");
		// These triggers copy the keys from the Inserted or Deleted pseudo-tables in a single
		// insert … select, with 0 or 2 as the action.
		assertEquals("create trigger SYN_ins_ORDERS\n on ORDERS for insert\n as \n insert into SYN.ORDERS(ID,SYNACTION_) select ID,0 from Inserted\n", dao.sqls.get(1));
		assertEquals("create trigger SYN_del_ORDERS\n on ORDERS for delete\n as \n insert into SYN.ORDERS(ID,SYNACTION_) select ID,2 from Deleted\n", dao.sqls.get(3));
	}

	@Test
	void sqlServerColumnModeTriggerFlagsUntouchedRowsAndResetsAWriteOf6() throws Exception {
		RecordingDao dao = new RecordingDao("jdbc:sqlserver://localhost:1433") {
			@Override
			public boolean isTriggerExists(String schema, String name) {
				sqls.add("exists " + name);
				return false;
			}
		};
		SynchronizedInfo table = table("ORDERS", null, false);
		table.setSynColumn("SYNFLAG");
		new SQLServerSynchronizedDialect().createUpdateTriggerWithColumnMode(table, dao, "SYN");
		// If SYNFLAG is not among the updated columns, rows at flag 0 become 2; if it is, rows at
		// 3 or 6 are rewritten, 6 to 0 and 3 back to the flag from Deleted.
		assertEquals(List.of("exists upd_ORDERS_SYNFLAG", "create trigger upd_ORDERS_SYNFLAG\n on ORDERS for update\n as \n  if not update(SYNFLAG)\nbegin\n"
				+ " update ORDERS set SYNFLAG=2 from ORDERS join Inserted o on ORDERS.ID=o.ID where ORDERS.SYNFLAG=0\nend\n else\n"
				+ " update ORDERS set SYNFLAG=case ORDERS.SYNFLAG when 6 then 0 else o.SYNFLAG end from ORDERS join Deleted o on ORDERS.ID=o.ID where ORDERS.SYNFLAG in (3,6)\n"), dao.sqls);
	}

	@Test
	void damengUpdateTriggerRewritesItsConditionAndMergesRepeatedUpdates() throws Exception {
		RecordingDao dao = new RecordingDao("jdbc:dm://localhost:5236");
		// Dameng drops the colons (:new.AMOUNT becomes new.AMOUNT) and nests three ifs: the
		// condition, no DATASYN_TAG at 1 in SYN.TEMPTABLE_VARIABLE, and no pending row for the
		// key.
		new DamengSynchronizedDialect().createUpdateTriggerWithTableMode(table("ORDERS", ":new.AMOUNT<>:old.AMOUNT", true), dao, "SYN");
		assertEquals("create trigger SYN_UPD_ORDERS\n after update on ORDERS referencing old row as old new row as new for each row\n begin\n"
				+ "if new.AMOUNT<>old.AMOUNT then\n"
				+ "if (select count(*) from SYN.TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1')=0 then\n"
				+ "if (select count(*) from SYN.ORDERS where ID=old.ID and SYNSTATE_=0)=0 then\n"
				+ " insert into SYN.ORDERS(ID,SYNACTION_) values (new.ID,1);\nend if;\nend if;\nend if;\n end;", dao.sqls.get(1));
	}

	@Test
	void kingbaseTwoWayTriggerFallsBackToQueueingWhileAUnilateralOneSkipsTheTag() throws Exception {
		RecordingDao dao = new RecordingDao("jdbc:kingbase8://localhost:54321/db");
		KingBaseESSynchronizedDialect dialect = new KingBaseESSynchronizedDialect();
		// The :old in this insert condition becomes new, and the tag check reads
		// SYN_TEMPTABLE_VARIABLE.
		dialect.createInsertTrigger(table("ORDERS", ":old.AMOUNT>10", false), dao, "SYN");
		SynchronizedInfo unilateral = table("ITEMS", null, false);
		unilateral.setUnilateral(true);
		dialect.createInsertTrigger(unilateral, dao, "SYN");
		// If the tag check raises any error, the exception block queues the row under the
		// condition alone.
		assertEquals("create trigger SYN_ins_ORDERS\n after insert on ORDERS for each row\n begin\nif new.AMOUNT>10 then\n"
				+ "if (select count(*) from SYN_TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1')=0 then\n"
				+ " insert into SYN.ORDERS(ID,SYNACTION_) values (new.ID,0);\nend if;\nend if;\n"
				+ "exception\nWHEN others THEN\nif new.AMOUNT>10 then\n insert into SYN.ORDERS(ID,SYNACTION_) values (new.ID,0);\nend if;\n end ", dao.sqls.get(1));
		String items = dao.sqls.get(3);
		// ITEMS is unilateral, so its trigger has neither the tag check nor the fallback.
		assertFalse(items.contains("TEMPTABLE_VARIABLE") || items.contains("exception"), items);
	}
}
