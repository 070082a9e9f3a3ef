/*
 * Builds Oracle PL/SQL row triggers in the given schema that copy the keys of each inserted,
 * updated or deleted row into schema.<table>, with action code 0, 1 or 2. The class also copies
 * sequence definitions. When a schema is given, init creates the identity temp table through the
 * Oracle dialect, then initializes and clears the DATASYN_TAG variable. Each logging trigger
 * counts DATASYN_TAG='1' rows into a declared syn variable and writes only when that count is 0,
 * whatever the unilateral setting. Trigger names come from the table and are cut to fit 30
 * characters, and an existing trigger of that name is left as it is.
 */
package net.galnenia.datasyn;

import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.dialect.OracleDialect;

public class OracleSynchronizedDialect implements SynchronizedDialect {

	/**
	 * The manager's dialect is cast to OracleDialect, so a manager configured with any other
	 * dialect throws ClassCastException here.
	 */
	private void createIdentityTempTable(SynchronizedDao dao, String schema) throws Exception {
		PersistenceManager manager = dao.getManager();
		((OracleDialect) manager.getDialect()).createIdentityTempTable(null, schema, manager);
	}

	@Override
	public void init(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
		// Unilateral tables also get this setup, which matches triggers that check the tag in
		// every case.
		if (!StringUtils.isEmpty(schema)) {
			createIdentityTempTable(dao,schema);
			dao.initSynVariable(schema);
			dao.clearSynVariable(schema);
		}
	}

	@Override
	public void createInsertTrigger(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
		String tableName = table.getTable();

		// Oracle identifiers are limited to 30 characters
		String triggerName = tableName + "_ins";
		// For a 27-character table, _ins gives 31 characters, so _i is used and gives 29. For a
		// 35-character table, _i gives 37, and substring keeps the last 30, dropping the first 7
		// table characters.
		if (triggerName.length() > 30) {
			triggerName = tableName + "_i";
			if (triggerName.length() > 30) {
				triggerName = triggerName.substring(triggerName.length() - 30);
			}
		}

		// Existence is checked in the same schema the trigger is created in.
		if (dao.isTriggerExists(schema, triggerName)) {
			return;
		}

		StringBuilder buffer = new StringBuilder();
		buffer.append("create trigger ").append(schema).append(".").append(triggerName).append("\n");
		buffer.append(" after insert on ").append(tableName).append(" for each row\n");
		buffer.append(" declare\n");
		buffer.append(" syn number(1);\n");

		String condition = table.getCondition();
		if (condition != null) {
			// An inserted row has only :new values, so :old references are redirected to :new.
			condition = condition.replace(":old", ":new");
		}

		// A condition containing a subquery is evaluated by select case … into condition from
		// dual, and the IF then tests that 1 or 0, because PL/SQL does not accept a subquery
		// directly in an IF. The match is case-insensitive but needs the space after select.
		if (condition != null && condition.toLowerCase().contains("select ")) {
			buffer.append(" condition number(1);\n");
		}

		buffer.append(" begin\n");

		if (condition != null) {
			if (condition.toLowerCase().contains("select ")) {
				buffer.append(" select case when ").append(condition).append(" then 1 else 0 end into condition from dual;\n");
				buffer.append("if condition=1 then\n");
			} else {
				buffer.append("if ").append(condition).append(" then\n");
			}
		}

		buffer.append(" select count(*) into syn from ").append(schema).append(".TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1';\n");

		buffer.append(" if syn=0 then \n");

		buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",SYNACTION_) values (");

		// Each :new.<key> ends with a comma that the action code closes. For keys ID and CODE this
		// gives values (:new.ID,:new.CODE,0);.
		for (String key : table.getKeys()) {
			buffer.append(":new.").append(key).append(",");
		}

		buffer.append("0);\n");

		buffer.append(" end if;\n");

		if (condition != null) {
			buffer.append(" end if;\n");
		}

		buffer.append(" end ").append(triggerName).append(";");

		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public void createUpdateTriggerWithColumnMode(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
		String tableName = table.getTable();
		String synColumn = table.getSynColumn();

		// Table mode builds the same _upd name, so whichever update mode runs first for a table
		// makes the other return early.
		String triggerName = tableName + "_upd";
		if (triggerName.length() > 30) {
			triggerName = tableName + "_u";
			if (triggerName.length() > 30) {
				triggerName = triggerName.substring(triggerName.length() - 30);
			}
		}

		if (dao.isTriggerExists(schema, triggerName)) {
			return;
		}

		// The flag rules match the MySQL column-mode body, using :new and :old binds and direct
		// assignment. No log row is written and no tag check is made.
		dao.executeNativeSql(new StringBuilder().append("create trigger ").append(schema).append(".").append(triggerName).append("\n")
				.append("  before update on ").append(tableName).append(" for each row\n")
				.append("begin\n")
				.append("  if :new.").append(synColumn).append("=0").append(" then\n")
				.append("     if :old.").append(synColumn).append("=0").append(" then\n")
				.append("       :new.").append(synColumn).append(":=2;\n")
				.append("     end if;\n")
				.append("  else ")
				.append("     if :new.").append(synColumn).append("=3").append(" then\n")
				.append("         :new.").append(synColumn).append(":=:old.").append(synColumn).append(";\n")
				.append("     else ")
				.append("         if :new.").append(synColumn).append("=6").append(" then\n")
				.append("            :new.").append(synColumn).append(":=0;\n")
				.append("         end if;\n")
				.append("     end if;\n")
				.append("  end if;\n")
				.append("end ").append(triggerName).append(";")

				.toString()
		);
	}

	@Override
	public void createUpdateTriggerWithTableMode(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
		String tableName = table.getTable();
		String triggerName = tableName + "_upd";

		if (triggerName.length() > 30) {
			triggerName = tableName + "_u";
			if (triggerName.length() > 30) {
				triggerName = triggerName.substring(triggerName.length() - 30);
			}
		}

		if (dao.isTriggerExists(schema, triggerName)) {
			return;
		}

		StringBuilder buffer = new StringBuilder();
		buffer.append("create trigger ").append(schema).append(".").append(triggerName).append("\n");
		buffer.append(" before update on ").append(tableName).append(" for each row\n");
		buffer.append(" declare\n");
		buffer.append(" syn number(1);\n");

		// When merging is on, exi is declared to hold the count of matching log rows.
		boolean mergeRepeat = table.getMergeRepeat() != null && table.getMergeRepeat();

		if (mergeRepeat) {
			buffer.append(" exi number(9);\n");
		}

		// The condition is used as written because an update row has both :new and :old. A
		// subquery condition gets the same dual-select treatment as in the insert trigger.
		if (table.getCondition() != null && table.getCondition().toLowerCase().contains("select ")) {
			buffer.append(" condition number(1);\n");
		}

		buffer.append(" begin\n");

		if (table.getCondition() != null) {
			if (table.getCondition().toLowerCase().contains("select ")) {
				buffer.append(" select case when ").append(table.getCondition()).append(" then 1 else 0 end into condition from dual;\n");
				buffer.append("if condition=1 then\n");
			} else {
				buffer.append("if ").append(table.getCondition()).append(" then\n");
			}
		}

		buffer.append(" select count(*) into syn from ").append(schema).append(".TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1';\n");

		buffer.append(" if syn=0 then \n");

		// With merging, the insert sits inside if exi=0. A later update of a key that already has
		// a log row with SYNSTATE_=0 therefore adds nothing.
		if (mergeRepeat) {
			buffer.append(" select count(*) into exi from ").append(schema).append(".").append(tableName).append(" where ");
			boolean keyWritten = false;
			for (String key : table.getKeys()) {
				if (keyWritten) {
					buffer.append(" and ");
				} else {
					keyWritten = true;
				}
				buffer.append(key).append("=").append(":old.").append(key);
			}
			buffer.append(" and SYNSTATE_=0;\n");

			buffer.append(" if exi=0 then \n");
		}

		buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",SYNACTION_) values (");

		for (String key : table.getKeys()) {
			// The keys are logged as they were before the update, with action code 1.
			buffer.append(":old.").append(key).append(",");
		}

		buffer.append("1);\n");

		// This closes, innermost first, the merge test, the syn test and then the condition.
		if (mergeRepeat) {
			buffer.append(" end if;\n");
		}

		buffer.append(" end if;\n");

		if (table.getCondition() != null) {
			buffer.append(" end if;\n");
		}

		buffer.append(" end ").append(triggerName).append(";");

		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public void createDeleteTrigger(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
		String tableName = table.getTable();
		String triggerName = tableName + "_del";

		if (triggerName.length() > 30) {
			triggerName = tableName + "_d";
			if (triggerName.length() > 30) {
				triggerName = triggerName.substring(triggerName.length() - 30);
			}
		}

		if (dao.isTriggerExists(schema, triggerName)) {
			return;
		}

		StringBuilder buffer = new StringBuilder();
		buffer.append("create trigger ").append(schema).append(".").append(triggerName).append("\n");
		buffer.append(" before delete on ").append(tableName).append(" for each row\n");
		buffer.append(" declare\n");
		buffer.append(" syn number(1);\n");

		String condition = table.getCondition();
		if (condition != null) {
			// A deleted row has only :old values, so :new references are redirected to :old.
			condition = condition.replace(":new", ":old");
		}

		if (condition != null && condition.toLowerCase().contains("select ")) {
			buffer.append(" condition number(1);\n");
		}

		buffer.append(" begin\n");

		if (condition != null) {
			if (condition.toLowerCase().contains("select ")) {
				buffer.append(" select case when ").append(condition).append(" then 1 else 0 end into condition from dual;\n");
				buffer.append("if condition=1 then\n");
			} else {
				buffer.append("if ").append(condition).append(" then\n");
			}
		}

		buffer.append(" select count(*) into syn from ").append(schema).append(".TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1';\n");

		buffer.append(" if syn=0 then \n");

		buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",SYNACTION_) values (");

		for (String key : table.getKeys()) {
			buffer.append(":old.").append(key).append(",");
		}

		buffer.append("2);\n");

		buffer.append(" end if;\n");

		if (condition != null) {
			buffer.append(" end if;\n");
		}

		buffer.append(" end ").append(triggerName).append(";");

		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public boolean useSchema() {
		return true;
	}

	@Override
	public List<Sequence> getSequences(SynchronizedDao dao) throws Exception {
		// Reads the current user's sequences in name order. The column aliases are what sqlQuery
		// uses to fill each Sequence, and last_number becomes the value synSequence starts from.
		return dao.sqlQuery("select sequence_name as name,min_value as minvalue,max_value as maxvalue,increment_by as incrementby,cache_size as cache,last_number as value from user_sequences order by sequence_name", Sequence.class);
	}

	@Override
	public void synSequence(Sequence sequence, SynchronizedDao dao) throws Exception {
		// The drop comes first so that the create below never meets the same name. Any SQL error
		// other than the ignored code is rethrown, and the create is then skipped.
		try {
			dao.executeNativeSql("drop sequence " + sequence.getName());
		} catch (PersistenceSQLException ex) {
			// ORA-02289: sequence does not exist
			if (ex.getErrorCode() != 2289) {
				throw ex;
			}
		}

		// Recreates the sequence with the stored increment, bounds and cache and with cycle,
		// starting at the stored value. For example, a sequence read with last_number 101 restarts
		// at 101.
		dao.executeNativeSql("create sequence " + sequence.getName() + " increment by " + sequence.getIncrementBy() + " start with " + sequence.getValue() + " maxvalue " + sequence.getMaxValue() + " minvalue " + sequence.getMinValue() + " cache " + sequence.getCache() + " cycle");
	}
}
