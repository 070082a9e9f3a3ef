/*
 * Generates SQL Server triggers that log changed keys into a table of the same name in the sync
 * schema, using SYNACTION_ 0, 1 or 2. These triggers fire once per statement and read the Inserted
 * and Deleted pseudo tables, so a single insert...select logs every affected row. They have no
 * condition and no DATASYN_TAG check. Trigger names are looked up with a null schema. Sequences
 * are not handled: getSequences returns null rather than an empty list.
 */
package net.galnenia.datasyn;

import java.util.List;

import net.galnenia.commons.util.StringUtils;

public class SQLServerSynchronizedDialect implements SynchronizedDialect{

	@Override
	public void init(SynchronizedInfo table,SynchronizedDao dao) throws Exception {
		
	}

	@Override
	public void createInsertTrigger(SynchronizedInfo table,SynchronizedDao dao) throws Exception {
		String tableName=table.getTable();
		String schema =table.getSynSchema();
		// Example: sync schema SYN and table ORDERS give the trigger name SYN_ins_ORDERS.
		String triggerName=schema+"_ins_"+tableName;
		if(dao.isTriggerExists(null, triggerName)){
			return;
		}

		StringBuilder buffer=new StringBuilder("create trigger ").append(triggerName).append("\n");
		buffer.append(" on ").append(tableName).append(" for insert\n");
		buffer.append(" as \n");
		buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",SYNACTION_) select ");
		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",0 from Inserted\n");
		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public void createUpdateTriggerWithColumnMode(SynchronizedInfo table,SynchronizedDao dao) throws Exception {
		String tableName=table.getTable();
		String synColumn=table.getSynColumn();
		// This name contains no schema, unlike the other three, so the same table and column give
		// the same trigger in any sync schema.
		String triggerName="upd_"+tableName+"_"+synColumn;
		if(dao.isTriggerExists(null, triggerName)){
			return;
		}
		// An update that leaves the flag alone sets it to 2 where it was 0; a write of 3 puts the
		// old flag back, a write of 6 sets it to 0.
		StringBuilder join=new StringBuilder();
		// With keys [ID, CODE] and table T, the join clause becomes " on T.ID=o.ID and
		// T.CODE=o.CODE".
		for(String key:table.getKeys()){
			join.append(join.length()==0?" on ":" and ").append(tableName).append(".").append(key).append("=o.").append(key);
		}
		StringBuilder buffer=new StringBuilder("create trigger ").append(triggerName).append("\n");
		buffer.append(" on ").append(tableName).append(" for update\n");
		buffer.append(" as \n");
		// UPDATE(column) is true when the statement's SET list names the flag column, so the block
		// below handles updates that leave the flag untouched.
		buffer.append("  if not update(").append(synColumn).append(")\n");
		buffer.append("begin\n");
		buffer.append(" update ").append(tableName).append(" set ").append(synColumn).append("=2 from ").append(tableName).append(" join Inserted o").append(join)
				.append(" where ").append(tableName).append(".").append(synColumn).append("=0\n");
		buffer.append("end\n");
		buffer.append(" else\n");
		// This branch joins Deleted, so "else o.flag" restores the value the row had before the
		// update.
		buffer.append(" update ").append(tableName).append(" set ").append(synColumn).append("=case ").append(tableName).append(".").append(synColumn).append(" when 6 then 0 else o.")
				.append(synColumn).append(" end from ").append(tableName).append(" join Deleted o").append(join).append(" where ").append(tableName).append(".").append(synColumn).append(" in (3,6)\n");
		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public void createUpdateTriggerWithTableMode(SynchronizedInfo table,SynchronizedDao dao) throws Exception {
		String tableName=table.getTable();
		String schema =table.getSynSchema();
		String triggerName=schema+"_upd_"+tableName;
		if(dao.isTriggerExists(null, triggerName)){
			return;
		}
		StringBuilder buffer=new StringBuilder("create trigger ").append(triggerName).append("\n");
		buffer.append(" on ").append(tableName).append(" for update\n");
		buffer.append(" as \n");
		buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",SYNACTION_) select ");
		StringUtils.concat(table.getKeys(), ",", buffer);
		// Every updated row's pre-update keys are logged with action 1. Unlike the Oracle version,
		// no check is made for a log entry already pending.
		buffer.append(",1 from Deleted\n");
		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public void createDeleteTrigger(SynchronizedInfo table,SynchronizedDao dao) throws Exception {
		String tableName=table.getTable();
		String schema =table.getSynSchema();
		String triggerName=schema+"_del_"+tableName;
		if(dao.isTriggerExists(null, triggerName)){
			return;
		}
		StringBuilder buffer=new StringBuilder("create trigger ").append(triggerName).append("\n");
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
		// Callers must handle null here.
		return null;
	}

	@Override
	public void synSequence(Sequence sequence, SynchronizedDao dao)
			throws Exception {
	}
}
