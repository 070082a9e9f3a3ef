/*
 * Generates Oracle PL/SQL row triggers that record the key values of changed source rows into a
 * table of the same name in the sync schema, along with a SYNACTION_ code: 0 for insert, 1 for
 * update and 2 for delete. Each create method follows the same steps. It derives a trigger name of
 * at most 30 characters and returns early if that trigger already exists. It then builds the DDL
 * in a StringBuilder and runs it through the dao. Logging is skipped while the sync schema's
 * TEMPTABLE_VARIABLE holds DATASYN_TAG with value '1'. Sequences are copied by reading
 * user_sequences and dropping and recreating each one.
 */
package net.galnenia.datasyn;

import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.dialect.OracleDialect;

public class OracleSynchronizedDialect implements SynchronizedDialect{
	
	/**
	 * The manager's dialect must be an OracleDialect, otherwise the cast throws
	 * ClassCastException.
	 */
	private void createIdentityTempTable(SynchronizedDao dao,
			String schema) throws Exception {
		PersistenceManager manager =dao.getManager();
		((OracleDialect)manager.getDialect()).createIdentityTempTable(null,schema, manager);
	}

	@Override
	public void init(SynchronizedInfo table,SynchronizedDao dao) throws Exception {
		// With a null or empty sync schema, init does nothing; otherwise it runs the three setup
		// steps in this order.
		if (!StringUtils.isEmpty(table.getSynSchema())) {
			createIdentityTempTable(dao, table.getSynSchema());
			dao.initSynVariable(table.getSynSchema());
			dao.clearSynVariable(table.getSynSchema());
		}
	}

	@Override
	public void createInsertTrigger(SynchronizedInfo table,SynchronizedDao dao) throws Exception {
		String tableName=table.getTable();
		String schema =table.getSynSchema();
		// Example: a 28-character table gets the suffix "_i", giving exactly 30 characters. A
		// 29-character table still gives 31 characters with "_i", so only the last 30 are kept and
		// the first letter of the table name is dropped.
		String triggerName=tableName+"_ins";
		// trigger names are limited to 30 characters
		if(triggerName.length()>30){
			triggerName=tableName+"_i";
			if(triggerName.length()>30){
				triggerName=triggerName.substring(triggerName.length()-30);
			}
		}
		// An existing trigger is never replaced, so a change to the generated body only takes
		// effect after that trigger is dropped.
		if(dao.isTriggerExists(schema, triggerName)){
			return;
		}
		StringBuilder buffer=new StringBuilder("create trigger ").append(schema).append(".").append(triggerName).append("\n");
		buffer.append(" after insert on ").append(tableName).append(" for each row\n");
		buffer.append(" declare\n");
		buffer.append(" syn number(1);\n");
		// An insert row has no old values, so any :old reference in the user condition is
		// rewritten to :new.
		String condition=table.getCondition();
		if(condition!=null){
			condition=condition.replace(":old", ":new");
		}
		// The local condition variable is declared only when the condition holds a subquery,
		// because only that branch assigns it.
		if(condition!=null&&condition.toLowerCase().contains("select ")){
			buffer.append(" condition number(1);\n");
		}
		buffer.append(" begin\n");
		if(condition!=null){
			if(condition.toLowerCase().contains("select ")){
				// A PL/SQL IF cannot hold a subquery, so the condition is first evaluated through
				// a select from dual into the local variable.
				buffer.append(" select case when ").append(condition).append(" then 1 else 0 end into condition from dual;\n");
				buffer.append("if condition=1 then\n");
			}else{
				buffer.append("if ").append(condition).append(" then\n");
			}
		}
		// Rows written while the DATASYN_TAG row holds '1' are not logged.
		buffer.append(" select count(*) into syn from ").append(table.getSynSchema()).append(".TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1';\n");
		buffer.append(" if syn=0 then \n");
		// With keys [ID, CODE], this produces "insert into SYN.T(ID,CODE,SYNACTION_) values
		// (:new.ID,:new.CODE,0);". Each key is followed by a comma, and the action literal closes
		// the list.
		buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",SYNACTION_) values (");
		for(String key:table.getKeys()){
			buffer.append(":new.").append(key).append(",");
		}
		buffer.append("0);\n");
		buffer.append(" end if;\n");
		// This closes the IF opened for the condition and must be emitted under the same null test
		// as that IF.
		if(condition!=null){
			buffer.append(" end if;\n");
		}
		buffer.append(" end ").append(triggerName).append(";");
		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public void createUpdateTriggerWithColumnMode(SynchronizedInfo table,SynchronizedDao dao) throws Exception {
		String tableName=table.getTable();
		String schema =table.getSynSchema();
		String synColumn=table.getSynColumn();
		// Column mode and table mode build the same trigger name, so whichever runs first creates
		// the trigger and the other then returns early.
		String triggerName=tableName+"_upd";
		if(triggerName.length()>30){
			triggerName=tableName+"_u";
			if(triggerName.length()>30){
				triggerName=triggerName.substring(triggerName.length()-30);
			}
		}
		if(dao.isTriggerExists(schema, triggerName)){
			return;
		}
		StringBuilder buffer=new StringBuilder("create trigger ").append(schema).append(".").append(triggerName).append("\n");
		// The trigger runs before update so that assigning :new changes the value that gets
		// stored. Trace: a plain update that leaves the flag at 0 stores 2. A write of 3 keeps the
		// old flag. A write of 6 stores 0. Any other written value is kept.
		buffer.append("  before update on ").append(tableName).append(" for each row\n");
		buffer.append("begin\n");
		buffer.append("  if :new.").append(synColumn).append("=0 then\n");
		buffer.append("     if :old.").append(synColumn).append("=0 then\n");
		buffer.append("       :new.").append(synColumn).append(":=2;\n");
		buffer.append("     end if;\n");
		buffer.append("  else ");
		buffer.append("     if :new.").append(synColumn).append("=3 then\n");
		buffer.append("         :new.").append(synColumn).append(":=:old.").append(synColumn).append(";\n");
		buffer.append("     else ");
		buffer.append("         if :new.").append(synColumn).append("=6 then\n");
		buffer.append("            :new.").append(synColumn).append(":=0;\n");
		buffer.append("         end if;\n");
		buffer.append("     end if;\n");
		buffer.append("  end if;\n");
		buffer.append("end ").append(triggerName).append(";");
		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public void createUpdateTriggerWithTableMode(SynchronizedInfo table,SynchronizedDao dao) throws Exception {
		String tableName=table.getTable();
		String schema =table.getSynSchema();
		String triggerName=tableName+"_upd";
		if(triggerName.length()>30){
			triggerName=tableName+"_u";
			if(triggerName.length()>30){
				triggerName=triggerName.substring(triggerName.length()-30);
			}
		}
		if(dao.isTriggerExists(schema, triggerName)){
			return;
		}
		StringBuilder buffer=new StringBuilder("create trigger ").append(schema).append(".").append(triggerName).append("\n");
		// Unlike the insert and delete triggers, the condition is used unchanged here, because
		// both :old and :new exist in an update.
		buffer.append(" before update on ").append(tableName).append(" for each row\n");
		buffer.append(" declare\n");
		buffer.append(" syn number(1);\n");
		buffer.append(" exi number(9);\n");
		if(table.getCondition()!=null&&table.getCondition().toLowerCase().contains("select ")){
			buffer.append(" condition number(1);\n");
		}
		buffer.append(" begin\n");
		if(table.getCondition()!=null){
			if(table.getCondition().toLowerCase().contains("select ")){
				buffer.append(" select case when ").append(table.getCondition()).append(" then 1 else 0 end into condition from dual;\n");
				buffer.append("if condition=1 then\n");
			}else{
				buffer.append("if ").append(table.getCondition()).append(" then\n");
			}
		}
		buffer.append(" select count(*) into syn from ").append(schema).append(".TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1';\n");
		buffer.append(" if syn=0 then \n");
		// The new row is logged only if no row for the old key is already waiting with
		// SYNSTATE_=0, so repeated updates leave one entry. With keys [ID], the query ends with
		// "where ID=:old.ID and SYNSTATE_=0". The unqualified column names resolve to the log
		// table.
		buffer.append(" select count(*) into exi from ").append(schema).append(".").append(tableName).append(" where ");
		boolean keyWritten=false;
		for(String key:table.getKeys()){
			if(keyWritten){
				buffer.append(" and ");
			}else{
				keyWritten=true;
			}
			buffer.append(key).append("=").append(":old.").append(key);
		}
		buffer.append(" and SYNSTATE_=0;\n");
		buffer.append(" if exi=0 then \n");
		buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",SYNACTION_) values (");
		for(String key:table.getKeys()){
			// The old key values are logged, so an update that changes a key records the key the
			// row had before.
			buffer.append(":old.").append(key).append(",");
		}
		buffer.append("1);\n");
		buffer.append(" end if;\n");
		buffer.append(" end if;\n");
		if(table.getCondition()!=null){
			buffer.append(" end if;\n");
		}
		buffer.append(" end ").append(triggerName).append(";");
		dao.executeNativeSql(buffer.toString());
	}

	@Override
	public void createDeleteTrigger(SynchronizedInfo table,SynchronizedDao dao) throws Exception {
		String tableName=table.getTable();
		String schema =table.getSynSchema();
		String triggerName=tableName+"_del";
		if(triggerName.length()>30){
			triggerName=tableName+"_d";
			if(triggerName.length()>30){
				triggerName=triggerName.substring(triggerName.length()-30);
			}
		}
		if(dao.isTriggerExists(schema, triggerName)){
			return;
		}
		StringBuilder buffer=new StringBuilder("create trigger ").append(schema).append(".").append(triggerName).append("\n");
		buffer.append(" before delete on ").append(tableName).append(" for each row\n");
		buffer.append(" declare\n");
		buffer.append(" syn number(1);\n");
		String condition=table.getCondition();
		if(condition!=null){
			// A deleted row has no new values, so any :new reference is rewritten to :old.
			condition=condition.replace(":new", ":old");
		}
		if(condition!=null&& condition.toLowerCase().contains("select ")){
			buffer.append(" condition number(1);\n");
		}
		buffer.append(" begin\n");
		if(condition!=null){
			if(condition.toLowerCase().contains("select ")){
				buffer.append(" select case when ").append(condition).append(" then 1 else 0 end into condition from dual;\n");
				buffer.append("if condition=1 then\n");
			}else{
				buffer.append("if ").append(condition).append(" then\n");
			}
		}
		buffer.append(" select count(*) into syn from ").append(table.getSynSchema()).append(".TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1';\n");
		buffer.append(" if syn=0 then \n");
		buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
		StringUtils.concat(table.getKeys(), ",", buffer);
		buffer.append(",SYNACTION_) values (");
		for(String key:table.getKeys()){
			buffer.append(":old.").append(key).append(",");
		}
		// Action code 2 marks a delete.
		buffer.append("2);\n");
		buffer.append(" end if;\n");
		if(condition!=null){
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
		// Only sequences owned by the connected user are read. The column aliases line up with the
		// Sequence properties, and last_number becomes the value.
		return dao.sqlQuery("select sequence_name as name,min_value as minvalue,max_value as maxvalue,increment_by as incrementby,cache_size as cache,last_number as value from user_sequences order by sequence_name", Sequence.class);
	}

	@Override
	public void synSequence(Sequence sequence, SynchronizedDao dao) throws Exception {
		try{
			// The drop runs first so that the create below never meets a sequence of the same
			// name; the catch lets a missing sequence pass.
			dao.executeNativeSql("drop sequence "+sequence.getName());
		}catch(PersistenceSQLException ex){
			// 2289: the sequence does not exist yet
			if(ex.getErrorCode()!=2289){
				throw ex;
			}
		}
		// The recreated sequence starts at the copied last_number. Example: increment 1 and value
		// 100 give "create sequence S increment by 1 start with 100 ...". It is always created
		// with cycle, and under the bare name in the connection's default schema.
		dao.executeNativeSql("create sequence "+sequence.getName()+" increment by "+sequence.getIncrementBy()+" start with "+sequence.getValue()+" maxvalue "+sequence.getMaxValue()+" minvalue "+sequence.getMinValue()+" cache "+sequence.getCache()+" cycle");
	}

}
