/*
 * Generates MySQL row triggers that copy the key values of each changed row into a same-named log
 * table under the given schema. Each log row carries an action code: 0 for insert, 1 for update
 * and 2 for delete. Each create method builds the trigger name from the schema, an action tag and
 * the table, and returns early if that name already exists. Otherwise it assembles the body in a
 * StringBuilder and runs it through dao.executeNativeSql. Unless the table is unilateral, the
 * logging bodies are skipped while schema.TEMPTABLE_VARIABLE has DATASYN_TAG='1'. Column mode
 * writes no log row and instead rewrites a flag column in place.
 */
package net.galnenia.datasyn;

import java.util.List;

import net.galnenia.commons.util.StringUtils;

public class MysqlSynchronizedDialect implements SynchronizedDialect {

    @Override
    public void init(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
        if (!StringUtils.isEmpty(schema) && !table.isUnilateral()) {
            dao.initSynVariable(schema);
            dao.clearSynVariable(schema);
        }
    }

    @Override
    public void createInsertTrigger(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {

        String tableName = table.getTable();
        String triggerName = schema + "_ins_" + tableName;

        // Passing null as the schema looks the trigger up by name alone. Rerunning returns here
        // and leaves an existing trigger untouched, even if its body would now differ.
        if (dao.isTriggerExists(null, triggerName)) {
            return;
        }

        String condition = table.getCondition();

        // An inserted row has no old image, so both :new and :old references in the condition
        // become MySQL's new alias.
        if (condition != null) {
            condition = condition.replace(":new", "new");
            condition = condition.replace(":old", "new");
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append("create trigger ").append(triggerName).append("\n");
        buffer.append(" after insert on ").append(tableName).append(" for each row\n");
        buffer.append(" begin\n");

        if (condition != null) {
            buffer.append("if ").append(condition).append(" then\n");
        }

        // The blocks nest in this order: condition, then tag check, then insert. The end if lines
        // below close them in reverse.
        if (!table.isUnilateral()) {
            buffer.append("if (select count(*) from ").append(schema).append(".TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1')=0 then\n");
        }

        buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
        StringUtils.concat(table.getKeys(), ",", buffer);
        buffer.append(",SYNACTION_) values (");

        // Each key appends new.<key> with a trailing comma, which the action code then closes. For
        // keys ID and CODE the statement ends values (new.ID,new.CODE,0);.
        for (String key : table.getKeys()) {
            buffer.append("new.").append(key).append(",");
        }

        buffer.append("0);\n");

        if (!table.isUnilateral()) {
            buffer.append("end if;\n");
        }

        if (condition != null) {
            buffer.append("end if;\n");
        }

        buffer.append(" end ");

        dao.executeNativeSql(buffer.toString());
    }

    @Override
    public void createUpdateTriggerWithColumnMode(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
        // Table mode uses the same schema_upd_table name, so whichever update mode runs first for
        // a table makes the other return early.
        String tableName = table.getTable();
        String synColumn = table.getSynColumn();
        String triggerName = schema + "_upd_" + tableName;

        if (dao.isTriggerExists(null, triggerName)) {
            return;
        }

        // This before-update body only edits the new row's flag. New 0 with old 0 becomes 2, new 3
        // takes back the old flag, and new 6 becomes 0. Any other case, such as new 0 over an old
        // 2, keeps the value as written.
        dao.executeNativeSql(new StringBuilder().append("create trigger ").append(triggerName).append("\n")
                        .append("  before update on ").append(tableName).append(" for each row\n")
                        .append("begin\n")
                        .append("  if new.").append(synColumn).append("=0").append(" then\n")
                        .append("     if old.").append(synColumn).append("=0").append(" then\n")
                        .append("       set new.").append(synColumn).append(":=2;\n")
                        .append("     end if;\n")
                        .append("  else ")
                        .append("     if new.").append(synColumn).append("=3").append(" then\n")
                        .append("         set new.").append(synColumn).append(":=old.").append(synColumn).append(";\n")
                        .append("     else ")
                        .append("         if new.").append(synColumn).append("=6").append(" then\n")
                        .append("            set new.").append(synColumn).append(":=0;\n")
                        .append("         end if;\n")
                        .append("     end if;\n")
                        .append("  end if;\n")
                        .append("end")
                        .toString()
        );
    }

    @Override
    public void createUpdateTriggerWithTableMode(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
        String tableName = table.getTable();
        String triggerName = schema + "_upd_" + tableName;

        if (dao.isTriggerExists(null, triggerName)) {
            return;
        }

        String condition = table.getCondition();

        StringBuilder buffer = new StringBuilder();
        buffer.append("create trigger ").append(triggerName).append("\n");
        buffer.append(" before update on ").append(tableName).append(" for each row\n");
        buffer.append(" begin\n");

        // Here :old maps to old, because an update row has both images.
        if (condition != null) {
            condition = condition.replace(":new", "new");
            condition = condition.replace(":old", "old");
            buffer.append("if ").append(condition).append(" then\n");
        }

        if (!table.isUnilateral()) {
            buffer.append("if (select count(*) from ").append(schema).append(".TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1')=0 then\n");
        }

        // A null merge setting counts as false.
        boolean mergeRepeat = table.getMergeRepeat() != null && table.getMergeRepeat();

        // With merging on, the insert runs only if the log has no row with the same old keys and
        // SYNSTATE_=0. For keys ID and CODE the test reads ID=old.ID and CODE=old.CODE and
        // SYNSTATE_=0.
        if (mergeRepeat) {
            buffer.append("if (select count(*) from ").append(schema).append(".").append(tableName).append(" where ");
            boolean keyWritten = false;
            for (String key : table.getKeys()) {
                if (keyWritten) {
                    buffer.append(" and ");
                } else {
                    keyWritten = true;
                }
                buffer.append(key).append("=").append("old.").append(key);
            }
            buffer.append(" and SYNSTATE_=0)=0 then\n");
        }

        buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
        StringUtils.concat(table.getKeys(), ",", buffer);
        buffer.append(",SYNACTION_) values (");

        // The keys are logged as they were before the update, with action code 1.
        for (String key : table.getKeys()) {
            buffer.append("old.").append(key).append(",");
        }

        buffer.append("1);\n");

        // Up to three ifs may be open, and they close innermost first: merge test, tag check, then
        // condition.
        if (mergeRepeat) {
            buffer.append("end if;\n");
        }

        if (!table.isUnilateral()) {
            buffer.append("end if;\n");
        }

        if (condition != null) {
            buffer.append("end if;\n");
        }

        buffer.append(" end");

        dao.executeNativeSql(buffer.toString());
    }

    @Override
    public void createDeleteTrigger(SynchronizedInfo table, SynchronizedDao dao, String schema) throws Exception {
        String tableName = table.getTable();
        String triggerName = schema + "_del_" + tableName;

        if (dao.isTriggerExists(null, triggerName)) {
            return;
        }

        String condition = table.getCondition();
        // A deleted row has no new image, so every reference points at old.
        if (condition != null) {
            condition = condition.replace(":new", "old");
            condition = condition.replace(":old", "old");
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append("create trigger ").append(triggerName).append("\n");
        buffer.append(" before delete on ").append(tableName).append(" for each row\n");
        buffer.append(" begin\n");

        if (condition != null) {
            buffer.append("if ").append(condition).append(" then\n");
        }

        if (!table.isUnilateral()) {
            buffer.append("if (select count(*) from ").append(schema).append(".TEMPTABLE_VARIABLE where VNAME='DATASYN_TAG' and VVALUE='1')=0 then\n");
        }

        buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
        StringUtils.concat(table.getKeys(), ",", buffer);
        buffer.append(",SYNACTION_) values (");

        for (String key : table.getKeys()) {
            buffer.append("old.").append(key).append(",");
        }

        buffer.append("2);\n");

        if (!table.isUnilateral()) {
            buffer.append("end if;\n");
        }

        if (condition != null) {
            buffer.append("end if;\n");
        }

        buffer.append(" end");

        dao.executeNativeSql(buffer.toString());
    }

    @Override
    public boolean useSchema() {
        return false;
    }

    @Override
    public List<Sequence> getSequences(SynchronizedDao dao) throws Exception {
        // Sequences are not read for this database. The method returns null rather than an empty
        // list, and synSequence below does nothing.
        return null;
    }

    @Override
    public void synSequence(Sequence sequence, SynchronizedDao dao) throws Exception {

    }
}
