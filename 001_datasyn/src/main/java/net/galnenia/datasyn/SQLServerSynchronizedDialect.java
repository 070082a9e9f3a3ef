/*
 * Builds SQL Server statement triggers that log the keys of each inserted, updated or deleted row
 * into schema.<table> with action code 0, 1 or 2. They read the Inserted and Deleted
 * pseudo-tables, so one insert … select covers every row the statement touched. These bodies apply
 * no condition and no DATASYN_TAG check, and init does nothing. Each create method skips creation
 * when a trigger of its name already exists.
 */
package net.galnenia.datasyn;

import java.util.List;

import net.galnenia.commons.util.StringUtils;

public class SQLServerSynchronizedDialect implements SynchronizedDialect {

	@Override
	public void init(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {

	}

	@Override
	public void createInsertTrigger(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
		String tableName = table.getTable();
		String triggerName = schema + "_ins_" + tableName;

		if (dao.isTriggerExists(null, triggerName)) {
			return;
		}

		StringBuilder buffer = new StringBuilder();
		buffer.append("create trigger ").append(triggerName).append("\n");
		buffer.append(" on ").append(tableName).append(" for insert\n");
		buffer.append(" as \n");

		// Both the column list and the select list come from the keys, followed by the action
		// code. For keys ID and CODE the select reads ID,CODE,0 from Inserted.
		buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",SYNACTION_) select ");

		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",0 from Inserted\n");

		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public void createUpdateTriggerWithColumnMode(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
		String tableName = table.getTable();
		String synColumn = table.getSynColumn();

		// This name is built from the table and the flag column with no schema part, unlike the
		// other triggers here.
		String triggerName = "upd_" + tableName + "_" + synColumn;
		if (dao.isTriggerExists(null, triggerName)) {
			return;
		}

		// An update that leaves the flag alone sets it to 2 where it was 0; a write of 3 puts the
		// old flag back, a write of 6 sets it to 0.
		StringBuilder join = new StringBuilder();
		// The key join is built once and used by both statements. For keys ID and CODE on table T
		// it reads on T.ID=o.ID and T.CODE=o.CODE, with o bound to Inserted in the first branch
		// and to Deleted in the second.
		for (String key : table.getKeys()) {
			join.append(join.length() == 0 ? " on " : " and ").append(tableName).append(".").append(key).append("=o.").append(key);
		}

		StringBuilder buffer = new StringBuilder();
		buffer.append("create trigger ").append(triggerName).append("\n");
		buffer.append(" on ").append(tableName).append(" for update\n");
		buffer.append(" as \n");
		// update(column) is true when the firing statement set the flag column. The begin/end
		// wraps the first branch, while the else branch is a single statement.
		buffer.append("  if not update(").append(synColumn).append(")\n");
		buffer.append("begin\n");
		buffer.append(" update ").append(tableName).append(" set ").append(synColumn).append("=2 from ").append(tableName).append(" join Inserted o").append(join)
				.append(" where ").append(tableName).append(".").append(synColumn).append("=0\n");
		buffer.append("end\n");
		buffer.append(" else\n");
		// Only rows whose flag is now 3 or 6 change. A 6 becomes 0, and a 3 takes the flag from
		// Deleted, which is its value before the update.
		buffer.append(" update ").append(tableName).append(" set ").append(synColumn).append("=case ").append(tableName).append(".").append(synColumn).append(" when 6 then 0 else o.")
				.append(synColumn).append(" end from ").append(tableName).append(" join Deleted o").append(join).append(" where ").append(tableName).append(".").append(synColumn).append(" in (3,6)\n");

		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public void createUpdateTriggerWithTableMode(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
		String tableName = table.getTable();
		String triggerName = schema + "_upd_" + tableName;

		if (dao.isTriggerExists(null, triggerName)) {
			return;
		}

		StringBuilder buffer = new StringBuilder();
		buffer.append("create trigger ").append(triggerName).append("\n");
		buffer.append(" on ").append(tableName).append(" for update\n");
		buffer.append(" as \n");

		buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",SYNACTION_) select ");

		StringUtils.concat(table.getKeys(), ",", buffer);
		// Deleted holds the rows as they were before the update, so the old keys are logged with
		// code 1.
		buffer.append(",1 from Deleted\n");

		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public void createDeleteTrigger(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
		String tableName = table.getTable();
		String triggerName = schema + "_del_" + tableName;

		if (dao.isTriggerExists(null, triggerName)) {
			return;
		}

		StringBuilder buffer = new StringBuilder();
		buffer.append("create trigger ").append(triggerName).append("\n");
		buffer.append(" on ").append(tableName).append(" for delete\n");
		buffer.append(" as \n");

		buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",SYNACTION_) select ");

		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",2 from Deleted\n");

		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public boolean useSchema() {
		return false;
	}

	@Override
	public List<Sequence> getSequences(SynchronizedDao dao) throws Exception {
		// Returns null rather than an empty list, and synSequence below does nothing.
		return null;
	}

	@Override
	public void synSequence(Sequence sequence, SynchronizedDao dao) throws Exception {

	}
}
