/*
 * Generates the KingbaseES form of the change-capture triggers: each create method builds one
 * trigger text, returns early when a trigger of that name exists, and otherwise runs it through
 * the dao. Table-mode triggers insert the row's keys and a SYNACTION_ code (0 for insert, 1 for
 * update, 2 for delete) into the same-named table under the schema, while column mode rewrites the
 * table's own sync column. For tables that are not unilateral, logging is skipped while the
 * schema-prefixed variable table holds DATASYN_TAG with value '1', and an exception handler
 * repeats the insert without that check. Unilateral tables get neither the check nor the handler,
 * nor the variable setup in init.
 */
package net.galnenia.datasyn;

import java.util.List;

import net.galnenia.commons.util.StringUtils;

public class KingBaseESSynchronizedDialect implements SynchronizedDialect {



    @Override
    public boolean useSchema() {
        return false;
    }
    
    /**
     * Variable storage is prepared only for a non-empty schema and a table that is not unilateral,
     * which is the same case in which the triggers query it.
     */
    public void init(SynchronizedInfo table,SynchronizedDao dao,String schema) throws Exception {
        if(!StringUtils.isEmpty(schema) && !table.isUnilateral()) {
            dao.initSynVariable(schema);
            dao.clearSynVariable(schema);
        }
    }

    public void createInsertTrigger(SynchronizedInfo table,SynchronizedDao dao,String schema) throws Exception {
        String tableName=table.getTable();

        // Names use lower-case markers, e.g. schema SYN and table ORDERS give SYN_ins_ORDERS.
        String triggerName=schema+"_ins_"+tableName;
        if (dao.isTriggerExists(null, triggerName))
            return;
        String condition=table.getCondition();
        // An insert has only a new row, so both placeholders become new.
        if(condition!=null){
            condition=condition.replace(":new","new");
            condition=condition.replace(":old","new");
        }

        StringBuilder buffer=new StringBuilder();
        buffer.append("create trigger ").append(triggerName).append("\n");
        buffer.append(" after insert on ").append(tableName).append(" for each row\n");
        buffer.append(" begin\n");
        if(condition!=null){
            buffer.append("if ").append(condition).append(" then\n");
        }
        // The variable table is addressed as the schema name plus _TEMPTABLE_VARIABLE, e.g.
        // SYN_TEMPTABLE_VARIABLE, not as a schema-qualified table. Unilateral tables log every
        // change that matches the condition.
        if(!table.isUnilateral())
            buffer.append("if (select count(*) from ").append(schema).append("_TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1')=0 then\n");

        buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
        StringUtils.concat(table.getKeys(), ",", buffer);
        buffer.append(",SYNACTION_) values (");
        for(String key:table.getKeys()){
            buffer.append("new.").append(key).append(",");
        }
        buffer.append("0);\n");
        if(!table.isUnilateral())
            buffer.append("end if;\n");
        if(condition!=null){
            buffer.append("end if;\n");
        }
        
        // If anything in the body raises an error, such as the variable lookup failing, the
        // handler re-evaluates the condition and writes the same action-0 row without the tag
        // check, so the change is still recorded.
        if (!table.isUnilateral()) {
            buffer.append("exception\n");
            buffer.append("WHEN others THEN\n");
            if(condition!=null){
                buffer.append("if ").append(condition).append(" then\n");
            }
            
            buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
            StringUtils.concat(table.getKeys(), ",", buffer);
            buffer.append(",SYNACTION_) values (");
            for(String key:table.getKeys()){
                buffer.append("new.").append(key).append(",");
            }
            buffer.append("0);\n");
            
            if(condition!=null){
                buffer.append("end if;\n");
            }
        }

        buffer.append(" end ");

        dao.executeNativeSql(buffer.toString());
    }

    /**
     * Before-update trigger that edits the row's own sync column. If new and old are both 0, the
     * value becomes 2, e.g. an update that leaves the column at 0. If new is 3, the old value is
     * restored. If new is 6, the value becomes 0. Any other value is stored as given. It has no
     * tag check, so it also fires for changes made while DATASYN_TAG is set.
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
     * Fires before the update and logs the old row's key values with action 1, so a key change is
     * logged under the keys the row had before; the condition may use both :old and :new.
     */
    public void createUpdateTriggerWithTableMode(SynchronizedInfo table,SynchronizedDao dao,String schema) throws Exception {
        String tableName=table.getTable();

        String triggerName=schema+"_upd_"+tableName;
        if (dao.isTriggerExists(null, triggerName))
            return;
        String condition=table.getCondition();

        StringBuilder buffer=new StringBuilder();
        buffer.append("create trigger ").append(triggerName).append("\n");
        buffer.append(" before update on ").append(tableName).append(" for each row\n");
        buffer.append(" begin\n");
        if(condition!=null){
            condition=condition.replace(":new","new");
            condition=condition.replace(":old","old");
            buffer.append("if ").append(condition).append(" then\n");
        }
        if(!table.isUnilateral())
            buffer.append("if (select count(*) from ").append(schema).append("_TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1')=0 then\n");

        // A null merge flag counts as false. With merging on, a row is logged only when no entry
        // with the same old keys and SYNSTATE_=0 exists yet, e.g. keys ID,CODE give where
        // ID=old.ID and CODE=old.CODE and SYNSTATE_=0.
        boolean mergeRepeat=table.getMergeRepeat()!=null && table.getMergeRepeat();
        if(mergeRepeat){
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

        // With keys ID,CODE, schema SYN and table ORDERS this emits insert into
        // SYN.ORDERS(ID,CODE,SYNACTION_) values (old.ID,old.CODE,1); each key value is followed by
        // a comma that the action code closes.
        buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
        StringUtils.concat(table.getKeys(), ",", buffer);
        buffer.append(",SYNACTION_) values (");
        for(String key:table.getKeys()){
            buffer.append("old.").append(key).append(",");
        }
        buffer.append("1);\n");
        // Blocks close in reverse order of opening: the merge check, then the tag check, then the
        // condition.
        if(mergeRepeat){
            buffer.append("end if;\n");
        }
        if(!table.isUnilateral())
            buffer.append("end if;\n");
        if(condition!=null){
            buffer.append("end if;\n");
        }
        // The handler rebuilds the condition, the merge check and the insert, leaving out only the
        // tag check, so a body that fails still records the update.
        if (!table.isUnilateral()) {
            buffer.append("exception\n");
            buffer.append("WHEN others THEN\n");
            
            if(condition!=null){
                buffer.append("if ").append(condition).append(" then\n");
            }
            
            if(mergeRepeat){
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
                buffer.append("old.").append(key).append(",");
            }
            buffer.append("1);\n");
            
            if(mergeRepeat){
                buffer.append("end if;\n");
            }
            if(condition!=null){
                buffer.append("end if;\n");
            }
        }

        buffer.append(" end");
        
        

        dao.executeNativeSql(buffer.toString());
    }
    public void createDeleteTrigger(SynchronizedInfo table,SynchronizedDao dao,String schema) throws Exception {
        String tableName=table.getTable();

        String triggerName=schema+"_del_"+tableName;
        if (dao.isTriggerExists(null, triggerName))
            return;
        String condition=table.getCondition();
        // A delete has only an old row, so both placeholders map to old. The trigger fires before
        // the delete and logs the old keys with action 2.
        if(condition!=null){
            condition=condition.replace(":new","old");
            condition=condition.replace(":old","old");
        }

        StringBuilder buffer=new StringBuilder();
        buffer.append("create trigger ").append(triggerName).append("\n");
        buffer.append(" before delete on ").append(tableName).append(" for each row\n");
        buffer.append(" begin\n");
        if(condition!=null){
            buffer.append("if ").append(condition).append(" then\n");
        }
        if(!table.isUnilateral())
            buffer.append("if (select count(*) from ").append(schema).append("_TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1')=0 then\n");

        buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
        StringUtils.concat(table.getKeys(), ",", buffer);
        buffer.append(",SYNACTION_) values (");
        for(String key:table.getKeys()){
            buffer.append("old.").append(key).append(",");
        }
        buffer.append("2);\n");
        if(!table.isUnilateral())
            buffer.append("end if;\n");
        if(condition!=null){
            buffer.append("end if;\n");
        }
        // Same fallback as for inserts: on any error the condition is rechecked and the action-2
        // row is written without the tag check.
        if (!table.isUnilateral()) {
            buffer.append("exception\n");
            buffer.append("WHEN others THEN\n");
            
            if(condition!=null){
                buffer.append("if ").append(condition).append(" then\n");
            }
            
            buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
            StringUtils.concat(table.getKeys(), ",", buffer);
            buffer.append(",SYNACTION_) values (");
            for(String key:table.getKeys()){
                buffer.append("old.").append(key).append(",");
            }
            buffer.append("2);\n");
            
            if(condition!=null){
                buffer.append("end if;\n");
            }
        }

        buffer.append(" end");

        dao.executeNativeSql(buffer.toString());
    }

    public List<Sequence> getSequences(SynchronizedDao dao) throws Exception{

        return null;
    }

    public void synSequence(Sequence sequence,SynchronizedDao dao) throws Exception{

    }
}
