/*
 * Generates MySQL triggers that record changes to a source table for synchronization. In table
 * mode, the insert, update and delete triggers each add a row to the same-named table in the sync
 * schema, holding the key columns and SYNACTION_ 0, 1 or 2, which DataSynchronizer reads back as
 * insert, update and delete. In column mode, the update trigger instead rewrites the table's own
 * flag column. Each trigger is skipped when a trigger with its name already exists, so setup can
 * be repeated. getSequences returns null and synSequence does nothing.
 */
package net.galnenia.datasyn;

import java.util.List;

import net.galnenia.commons.util.StringUtils;

public class MysqlSynchronizedDialect implements SynchronizedDialect {

    @Override
    public void init(SynchronizedInfo table, SynchronizedDao dao) throws Exception {
    }

    @Override
    public void createInsertTrigger(SynchronizedInfo table, SynchronizedDao dao) throws Exception {
        String tableName = table.getTable();
        String schema = table.getSynSchema();
        // Names take the form schema_ins_table; for example, schema SYN and table ORDERS give
        // SYN_ins_ORDERS.
        String triggerName = schema + "_ins_" + tableName;
        if (dao.isTriggerExists(null, triggerName)) {
            return;
        }

        StringBuilder buffer = new StringBuilder("create trigger ");
        buffer.append(triggerName).append("\n");

        buffer.append(" after insert on ").append(tableName).append(" for each row\n");
        buffer.append(" begin\n");
        buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
        StringUtils.concat(table.getKeys(), ",", buffer);
        buffer.append(",SYNACTION_) values (");

        // Each key gets a trailing comma, so the action literal closes the list: keys [ID, CODE]
        // give values (new.ID,new.CODE,0).
        for (String key : table.getKeys()) {
            buffer.append("new.").append(key).append(",");
        }

        buffer.append("0);\n");
        buffer.append(" end ");
        dao.executeNativeSql(buffer.toString());
    }

    /**
     * Rewrites the flag before each update: a new 0 over an old 0 becomes 2, a new 3 keeps the old
     * flag, a new 6 becomes 0, and any other value stays. It shares the _upd_ name with the
     * table-mode trigger, so only one of the two can exist per schema and table.
     */
    @Override
    public void createUpdateTriggerWithColumnMode(SynchronizedInfo table, SynchronizedDao dao) throws Exception {
        String tableName = table.getTable();
        String schema = table.getSynSchema();
        String synColumn = table.getSynColumn();
        String triggerName = schema + "_upd_" + tableName;
        if (dao.isTriggerExists(null, triggerName)) {
            return;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("create trigger ").append(triggerName).append("\n");
        sql.append("  before update on ").append(tableName).append(" for each row\n");
        sql.append("begin\n");
        sql.append("  if new.").append(synColumn).append("=0 then\n");
        sql.append("     if old.").append(synColumn).append("=0 then\n");
        sql.append("       set new.").append(synColumn).append(":=2;\n");
        sql.append("     end if;\n");
        sql.append("  else ");

        sql.append("     if new.").append(synColumn).append("=3 then\n");
        sql.append("         set new.").append(synColumn).append(":=old.").append(synColumn).append(";\n");
        sql.append("     else ");

        sql.append("         if new.").append(synColumn).append("=6 then\n");
        sql.append("            set new.").append(synColumn).append(":=0;\n");
        sql.append("         end if;\n");
        sql.append("     end if;\n");
        sql.append("  end if;\n");
        sql.append("end");

        dao.executeNativeSql(sql.toString());
    }

    @Override
    public void createUpdateTriggerWithTableMode(SynchronizedInfo table, SynchronizedDao dao) throws Exception {
        String tableName = table.getTable();
        String schema = table.getSynSchema();
        String triggerName = schema + "_upd_" + tableName;
        if (dao.isTriggerExists(null, triggerName)) {
            return;
        }

        StringBuilder buffer = new StringBuilder("create trigger ");
        buffer.append(triggerName).append("\n");

        // Records the old keys with action 1, so a change of key is logged under the keys the
        // target still holds.
        buffer.append(" before update on ").append(tableName).append(" for each row\n");
        buffer.append(" begin\n");
        buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
        StringUtils.concat(table.getKeys(), ",", buffer);
        buffer.append(",SYNACTION_) values (");

        for (String key : table.getKeys()) {
            buffer.append("old.").append(key).append(",");
        }

        buffer.append("1);\n");
        buffer.append(" end");
        dao.executeNativeSql(buffer.toString());
    }

    @Override
    public void createDeleteTrigger(SynchronizedInfo table, SynchronizedDao dao) throws Exception {
        String tableName = table.getTable();
        String schema = table.getSynSchema();
        String triggerName = schema + "_del_" + tableName;
        if (dao.isTriggerExists(null, triggerName)) {
            return;
        }

        StringBuilder buffer = new StringBuilder("create trigger ");
        buffer.append(triggerName).append("\n");

        // Fires before the row is gone and records its old keys with action 2.
        buffer.append(" before delete on ").append(tableName).append(" for each row\n");
        buffer.append(" begin\n");
        buffer.append(" insert into ").append(schema).append(".").append(tableName).append("(");
        StringUtils.concat(table.getKeys(), ",", buffer);
        buffer.append(",SYNACTION_) values (");

        for (String key : table.getKeys()) {
            buffer.append("old.").append(key).append(",");
        }

        buffer.append("2);\n");
        buffer.append(" end");
        dao.executeNativeSql(buffer.toString());
    }

    /**
     * False means the caller should not qualify names with a schema for MySQL.
     */
    @Override
    public boolean useSchema() {
        return false;
    }

    @Override
    public List<Sequence> getSequences(SynchronizedDao dao) throws Exception {
        return null;
    }

    @Override
    public void synSequence(Sequence sequence, SynchronizedDao dao) throws Exception {
    }

}
