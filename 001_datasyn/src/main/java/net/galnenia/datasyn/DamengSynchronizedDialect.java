/*
 * Generates and installs the database triggers that record row changes of a synchronized table
 * into a same-named change table under the given schema, using trigger syntax with explicit old
 * and new row references. Each create method builds one trigger text and returns early when a
 * trigger of that name already exists. Otherwise it sends the text through the dao's native SQL
 * call. The table-mode triggers write the row's key columns plus a SYNACTION_ code (0 for insert,
 * 1 for update, 2 for delete), and they stay silent while the schema's TEMPTABLE_VARIABLE holds
 * DATASYN_TAG with value '1'. The column-mode trigger instead rewrites the table's own sync column
 * in place. init prepares the variable storage that those checks query.
 */
package net.galnenia.datasyn;

import java.util.List;

import net.galnenia.commons.util.StringUtils;

public class DamengSynchronizedDialect implements SynchronizedDialect {

    @Override
    public boolean useSchema() {
        return false;
    }
    
    
    /**
     * Only with a non-empty schema does this run initSynVariable and then clearSynVariable for
     * that schema, in that order; a null or empty schema leaves the variable storage untouched.
     */
    public void init(SynchronizedInfo table,SynchronizedDao dao,String schema) throws Exception {
        if(!StringUtils.isEmpty(schema)) {
            dao.initSynVariable(schema);
            dao.clearSynVariable(schema);
        }
    }
    
    public void createInsertTrigger(SynchronizedInfo table,SynchronizedDao dao,String schema) throws Exception {
        String tableName=table.getTable();

        // The trigger name is the schema, a marker and the table, e.g. schema SYN and table ORDERS
        // give SYN_INS_ORDERS. An existing trigger of that name makes the call a no-op, so reruns
        // do not fail, but they also never replace an older trigger body.
        String triggerName=schema+"_INS_"+tableName;
        if (dao.isTriggerExists(null, triggerName))
            return;
        String condition=table.getCondition();
        // An insert has only a new row, so both :new and :old references in the configured
        // condition point at new, e.g. ':old.STATUS=1' becomes 'new.STATUS=1'.
        if(condition!=null){
            condition=condition.replace(":new","new");
            condition=condition.replace(":old","new");
        }

        StringBuilder buffer=new StringBuilder();
        buffer.append("create trigger ").append(triggerName).append("\n");
        buffer.append(" after insert on ").append(tableName).append(" referencing old row as old new row as new for each row\n");
        buffer.append(" begin\n");
        if(condition!=null){
            buffer.append("if ").append(condition).append(" then\n");
        }
        // Change logging is suppressed whenever the variable table holds DATASYN_TAG with value
        // '1', so writes made while that tag is set are not recorded.
        buffer.append("if (select count(*) from ").append(schema).append(".TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1')=0 then\n");
        
        // With keys ID,CODE, schema SYN and table ORDERS this produces insert into
        // SYN.ORDERS(ID,CODE,SYNACTION_) values (new.ID,new.CODE,0); each key value is followed by
        // a comma that the action code closes.
        buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
        StringUtils.concat(table.getKeys(), ",", buffer);
        buffer.append(",SYNACTION_) values (");
        for(String key:table.getKeys()){
            buffer.append("new.").append(key).append(",");
        }
        buffer.append("0);\n");
        // The end if lines close the blocks in reverse order of opening: the tag check first, then
        // the optional condition.
        buffer.append("end if;\n");
        if(condition!=null){
            buffer.append("end if;\n");
        }

        buffer.append(" end;");

        dao.executeNativeSql(buffer.toString());
    }
    /**
     * Builds a before-update trigger that edits the sync column of the row being updated instead
     * of writing to a change table. The rules apply in order. If new and old are both 0, the value
     * becomes 2, e.g. an update that leaves the column at 0. If new is 3, the old value is kept,
     * e.g. old 2 stays 2. If new is 6, the value becomes 0. Any other new value, or new 0 with a
     * nonzero old value, is stored as given.
     */
    public void createUpdateTriggerWithColumnMode(SynchronizedInfo table,SynchronizedDao dao,String schema) throws Exception {
        String tableName=table.getTable();
        String synColumn=table.getSynColumn();

        String triggerName=schema+"_upd_"+tableName;
        if (dao.isTriggerExists(null, triggerName))
            return;

        dao.executeNativeSql(new StringBuilder().append("create trigger ").append(triggerName).append("\n")
                .append("  before update on ").append(tableName).append(" for each row\n")
                .append("begin\n")
                .append("  if new.").append(synColumn).append("=0 then\n")
                .append("     if old.").append(synColumn).append("=0 then\n")
                .append("       set new.").append(synColumn).append(":=2;\n")
                .append("     end if;\n")
                .append("  else ")
                .append("     if new.").append(synColumn).append("=3 then\n")
                .append("         set new.").append(synColumn).append(":=old.").append(synColumn).append(";\n")
                .append("     else ")
                .append("         if new.").append(synColumn).append("=6 then\n")
                .append("            set new.").append(synColumn).append(":=0;\n")
                .append("         end if;\n")
                .append("     end if;\n")
                .append("  end if;\n")
                .append("end").toString());
    }
    /**
     * Records updates as action 1 using the new row's key values, after the update has been
     * applied; the condition may reference both :old and :new here.
     */
    public void createUpdateTriggerWithTableMode(SynchronizedInfo table,SynchronizedDao dao,String schema) throws Exception {
        String tableName=table.getTable();

        String triggerName=schema+"_UPD_"+tableName;
        if (dao.isTriggerExists(null, triggerName))
            return;
        String condition=table.getCondition();

        StringBuilder buffer=new StringBuilder();
        buffer.append("create trigger ").append(triggerName).append("\n");
        buffer.append(" after update on ").append(tableName).append(" referencing old row as old new row as new for each row\n");
        buffer.append(" begin\n");
        if(condition!=null){
            condition=condition.replace(":new","new");
            condition=condition.replace(":old","old");
            buffer.append("if ").append(condition).append(" then\n");
        }
        buffer.append("if (select count(*) from ").append(schema).append(".TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1')=0 then\n");

        // A null merge flag counts as false.
        boolean mergeRepeat=table.getMergeRepeat()!=null && table.getMergeRepeat();
        if(mergeRepeat){
            // With merging on, the insert happens only when no change row with the same old keys
            // and SYNSTATE_=0 exists, e.g. keys ID,CODE give where ID=old.ID and CODE=old.CODE and
            // SYNSTATE_=0. Repeated updates of one row therefore leave a single such entry.
            buffer.append("if (select count(*) from ").append(schema).append(".").append(tableName).append(" where ");
            boolean keyWritten=false;
            for(String key:table.getKeys()){
                if(keyWritten)
                    buffer.append(" and ");
                else
                    keyWritten=true;
                buffer.append(key).append("=").append("old.").append(key);
            }
            buffer.append(" and SYNSTATE_=0)=0 then\n");
        }

        buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
        StringUtils.concat(table.getKeys(), ",", buffer);
        buffer.append(",SYNACTION_) values (");
        for(String key:table.getKeys()){
            buffer.append("new.").append(key).append(",");
        }
        buffer.append("1);\n");
        if(mergeRepeat){
            buffer.append("end if;\n");
        }
        buffer.append("end if;\n");
        if(condition!=null){
            buffer.append("end if;\n");
        }

        buffer.append(" end;");

        dao.executeNativeSql(buffer.toString());
    }
    public void createDeleteTrigger(SynchronizedInfo table,SynchronizedDao dao,String schema) throws Exception {
        String tableName=table.getTable();

        String triggerName=schema+"_DEL_"+tableName;
        if (dao.isTriggerExists(null, triggerName))
            return;
        String condition=table.getCondition();
        if(condition!=null){
            // A delete has only an old row, so both placeholders map to old, and the logged keys
            // come from old with action 2.
            condition=condition.replace(":new","old");
            condition=condition.replace(":old","old");
        }

        StringBuilder buffer=new StringBuilder();
        buffer.append("create trigger ").append(triggerName).append("\n");
        buffer.append(" after delete on ").append(tableName).append(" referencing old row as old new row as new for each row\n");
        buffer.append(" begin\n");
        if(condition!=null){
            buffer.append("if ").append(condition).append(" then\n");
        }
        buffer.append("if (select count(*) from ").append(schema).append(".TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1')=0 then\n");
        
        buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
        StringUtils.concat(table.getKeys(), ",", buffer);
        buffer.append(",SYNACTION_) values (");
        for(String key:table.getKeys()){
            buffer.append("old.").append(key).append(",");
        }
        buffer.append("2);\n");
        buffer.append("end if;\n");
        if(condition!=null){
            buffer.append("end if;\n");
        }

        buffer.append(" end;");

        dao.executeNativeSql(buffer.toString());
    }


    public List<Sequence> getSequences(SynchronizedDao dao) throws Exception{

        return null;
    }

    public void synSequence(Sequence sequence, SynchronizedDao dao) throws Exception{

    }
}
