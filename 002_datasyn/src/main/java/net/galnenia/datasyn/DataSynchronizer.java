/*
 * Keeps a target database in step with a source database, table by table, and can back up target
 * rows before they are overwritten. addTable registers a table: it prunes the source metadata,
 * fills in keys and columns, and creates the target and backup tables; a table is kept only if it
 * ends up with keys. Each synchronize pass first bulk-copies tables not yet marked inited, then
 * drains pending changes from the source in batches until a batch is empty, and finally copies
 * sequences when that is enabled. start repeats such passes on a background thread every minute
 * until stop. Passes and registrations lock this object, and progress goes to an optional
 * listener.
 */
package net.galnenia.datasyn;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.log.Log;
import net.galnenia.commons.log.LogManager;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.Constraint;
import net.galnenia.thunwind.meta.ForeignKeyConstraint;
import net.galnenia.thunwind.meta.PrimaryKeyConstraint;
import net.galnenia.thunwind.meta.TableInfo;

public class DataSynchronizer implements Runnable {

    private Log log;

    /**
     * Name passed to SynchronizedService.getService to reach the database that changes are read
     * from.
     */
    private String source;

    /**
     * Name of the service that changes are written to; it also holds the inited marks and the
     * saved last key values.
     */
    private String target;

    /**
     * Name for BackupService; when null, no backup table is created and no target row is backed
     * up.
     */
    private String backup;

    /**
     * Registered tables, added under this object's lock and walked in order on each pass;
     * initSubTable also searches it by exact table name.
     */
    private final List<SynchronizedInfo> tables = new ArrayList<>();

    /**
     * True while the background loop from start should keep running; stop clears it and wakes the
     * loop.
     */
    private boolean started;

    /**
     * When false, initTable strips foreign key constraints from the source metadata before the
     * target table is created.
     */
    private boolean synForeignKey;

    private boolean synDefaultValue;

    private boolean synIndex;

    private boolean synSequence;

    /**
     * Optional receiver of progress callbacks; every callback goes through the private helpers
     * below and is skipped while this is null.
     */
    private SynchronizedListener listener;

    /**
     * Uses the "net.galnenia.datasyn" log. Default values, indexes and sequences stay off until their
     * setters are called.
     */
    public DataSynchronizer(String source, String target, String backup, boolean synForeignKey) {
        this.source = source;
        this.target = target;
        this.backup = backup;
        this.synForeignKey = synForeignKey;
        this.log = LogManager.getLog("net.galnenia.datasyn");
    }

    public DataSynchronizer(String source, String target, String backup, boolean synForeignKey, Log log) {
        this.source = source;
        this.target = target;
        this.backup = backup;
        this.synForeignKey = synForeignKey;
        this.log = log;
    }

    /**
     * Runs initTableSyn on the target service only; the source is not touched.
     */
    public void init() throws Exception {
        SynchronizedService targetService = SynchronizedService.getService(target);
        targetService.initTableSyn();
    }

    public boolean isSynDefaultValue() {
        return this.synDefaultValue;
    }

    public void setSynDefaultValue(boolean synDefaultValue) {
        this.synDefaultValue = synDefaultValue;
    }

    public boolean isSynIndex() {
        return this.synIndex;
    }

    public void setSynIndex(boolean synIndex) {
        this.synIndex = synIndex;
    }

    public String getSource() {
        return this.source;
    }

    public String getTarget() {
        return this.target;
    }

    public String getBackup() {
        return this.backup;
    }

    public boolean isSynSequence() {
        return this.synSequence;
    }

    public void setSynSequence(boolean synSequence) {
        this.synSequence = synSequence;
    }

    public List<String> getAllTables() throws Exception {
        SynchronizedService sourceService = SynchronizedService.getService(this.source);
        return sourceService.getAllTables();
    }

    /**
     * A failure in initTable is logged and swallowed. The table is still registered if it already
     * carried keys, and it is dropped with an error if its keys are still null, for example when
     * none were configured and initTable failed before copying the primary key.
     */
    public void addTable(SynchronizedInfo table) throws Exception {
        this.log.info("init table " + table.getTable());
        try {
            long time = System.currentTimeMillis();
            this.initTable(table);
            this.log.info("init table " + table.getTable() + " finished " + (System.currentTimeMillis() - time) + " ms");
        } catch (Throwable ex) {
            this.log.error("init " + table.getTable() + " failed", ex);
        }
        if (table.getKeys() == null) {
            this.log.error(table.getTable() + " does not have primary key");
        } else {
            // Locked so the list cannot change while a pass, which holds the same lock, is
            // iterating it.
            synchronized (this) {
                this.tables.add(table);
            }
        }
    }

    public SynchronizedListener getListener() {
        return this.listener;
    }

    /**
     * Reshapes the source TableInfo before the target and backup tables are created from it:
     * foreign keys, default values and indexes are removed unless their flag is on. Keys and
     * columns missing on the SynchronizedInfo are filled from the metadata, and synchronize and
     * synchronizeRecord later use them to pick fields.
     */
    public void initTable(SynchronizedInfo table) throws Exception {
        SynchronizedService sourceService = SynchronizedService.getService(this.source);
        TableInfo tableInfo = sourceService.initSourceTable(table);
        if (!this.synForeignKey) {
            Iterator<Constraint> constraintIterator = tableInfo.getConstraints().iterator();
            while (constraintIterator.hasNext()) {
                Constraint constraint = constraintIterator.next();
                if (constraint instanceof ForeignKeyConstraint) {
                    constraintIterator.remove();
                }
            }
        }

        if (!this.synDefaultValue) {
            for (ColumnInfo col : tableInfo.getColumns()) {
                col.setDefaultValue(null);
            }
        }

        if (!this.synIndex) {
            tableInfo.getIndexs().clear();
        }

        List<String> pk = table.getKeys();
        // Keys configured on the table win; otherwise the primary key columns are copied onto it,
        // and that is what lets addTable accept it.
        if (pk == null) {
            pk = tableInfo.getPrimaryKey().getColumns();
            table.setKeys(pk);
        }

        List<String> columns = table.getColumns();
        // With no configured columns, this list collects every non-key column in the loop below
        // and is then stored on the table; with configured columns it is only read.
        if (columns == null) {
            columns = new ArrayList<>(tableInfo.getColumns().size());
        }

        Iterator<ColumnInfo> columnIterator = tableInfo.getColumns().iterator();

        // drops the sync flag column and, when columns are configured, every column that is neither listed nor a key
        while (columnIterator.hasNext()) {
            ColumnInfo column = columnIterator.next();
            String columnName = column.getColumnName();
            if (table.getMode() == SynchronizeMode.column && columnName.equalsIgnoreCase(table.getSynColumn())) {
                columnIterator.remove();
            } else if (table.getColumns() == null) {
                // Example: keys [ID], metadata columns ID, NAME and AGE, and no configured columns
                // give columns [NAME, AGE]; the key check is case-sensitive.
                if (!pk.contains(columnName)) {
                    columns.add(columnName);
                }
            } else if (!columns.contains(columnName) && !pk.contains(columnName)) {
                columnIterator.remove();
            }
        }

        if (table.getColumns() == null) {
            table.setColumns(columns);
        }

        // A failure while creating the target table is only logged, so the backup step still runs
        // and addTable still registers the table.
        if (this.target != null) {
            try {
                SynchronizedService targetService = SynchronizedService.getService(this.target);
                targetService.initTargetTable(table, tableInfo);
            } catch (Throwable ex) {
                this.log.error(ex);
            }
        }

        // The backup table is built from the same pruned metadata that was handed to the target.
        if (this.backup != null && table.isBackup()) {
            BackupService backupService = BackupService.getService(this.backup);
            backupService.initTable(tableInfo);
        }

    }

    /**
     * Runs one pass on the caller's thread and logs any error instead of throwing it, since
     * Runnable allows no checked exceptions.
     */
    @Override
    public void run() {
        try {
            this.synchronize();
        } catch (Throwable ex) {
            this.log.error(ex);
        }

    }

    /**
     * Calling it again while started is true does nothing. The thread runs a pass and then waits
     * up to 60000 ms on this object. After stop, a waiting thread returns at once, and a thread
     * inside a pass returns when the pass ends.
     */
    public synchronized void start() {
        if (!this.started) {
            this.started = true;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    while (true) {
                        // The pass holds the lock that stop needs, so stop blocks until the
                        // current pass finishes.
                        synchronized (DataSynchronizer.this) {
                            if (!DataSynchronizer.this.started) {
                                return;
                            }

                            try {
                                DataSynchronizer.this.synchronize();
                            } catch (Throwable ex) {
                                DataSynchronizer.this.log.error(ex);
                            }
                        }

                        // An interrupt ends the wait early and the loop goes straight back to its
                        // started check and the next pass.
                        try {
                            // wait releases the lock, so addTable and stop can run during the
                            // pause; started is checked again afterwards because stop may be what
                            // woke the thread.
                            synchronized (DataSynchronizer.this) {
                                if (DataSynchronizer.this.started) {
                                    DataSynchronizer.this.wait(60000L);
                                }

                                if (!DataSynchronizer.this.started) {
                                    return;
                                }
                            }
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            };
            thread.start();
        }

    }

    /**
     * Clears started and wakes the background thread from its wait, so it exits without waiting
     * out the minute.
     */
    public synchronized void stop() {
        this.started = false;
        this.notify();
    }

    /**
     * For each table the steps run in this order: a one-time bulk copy through synData, marked
     * inited on the target only when it returns true; clearing of error marks in the sync table or
     * the flag column; then repeated batches. An exception on one table is logged and the next
     * table still runs. Sequences come last, and each failure goes to the listener and is skipped.
     */
    public synchronized void synchronize() throws Exception {
        SynchronizedService sourceService = SynchronizedService.getService(this.source);
        SynchronizedService targetService = SynchronizedService.getService(this.target);
        BackupService backupService = this.backup == null ? null : BackupService.getService(this.backup);
        // The nested lock is reentrant because the method already holds this monitor.
        synchronized (this) {
            for (SynchronizedInfo table : this.tables) {
                try {
                    if (table.isInitData() && !targetService.isInited(table.getTable()) && this.synData(table)) {
                        targetService.setInited(table.getTable());
                    }

                    String synTable = table.getSynTable();
                    if (synTable != null) {
                        sourceService.clearErrorWithTable(synTable);
                    }

                    if (table.getMode() == SynchronizeMode.column) {
                        sourceService.clearErrorWithColumn(table);
                    }

                    // Batches repeat until one reads zero pending rows; if a batch throws, the
                    // rest of this table waits for the next pass.
                    while (this.synchronize(table, sourceService, targetService, backupService) > 0) {
                    }
                } catch (Throwable ex) {
                    this.log.error(ex);
                }
            }

            if (this.isSynSequence()) {
                List<Sequence> sequences = sourceService.getSequences();
                if (sequences != null) {
                    for (Sequence sequence : sequences) {
                        try {
                            targetService.synSequence(sequence);
                            this.log.info("synchroize sequence " + sequence.getName());
                            this.onSequence(sequence.getName());
                        } catch (Throwable ex) {
                            this.onError(ex);
                            this.log.error(ex);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles one batch and returns how many pending rows it read. The sync table is read first.
     * The flag column is read only in column mode, and only when there is no sync table or it gave
     * fewer than BATCH rows. Example: a full sync-table batch leaves the column rows for a later
     * call, which the caller makes because the count was above zero. Read failures go to the
     * listener and are rethrown.
     */
    public int synchronize(SynchronizedInfo table, SynchronizedService sourceService, SynchronizedService targetService, BackupService backupService) throws Throwable {
        this.beforeStart(table.getTable());
        List<Map<String, Object>> recordsWithColumn = null;
        List<Map<String, Object>> recordsWithTable = null;

        try {
            String synTable = table.getSynTable();
            if (synTable != null) {
                recordsWithTable = sourceService.getNoSynchronizedDatasWithTable(table.getSynTable());
            }

            if ((recordsWithTable == null || recordsWithTable.size() < SynchronizedService.BATCH) && table.getMode() == SynchronizeMode.column) {
                recordsWithColumn = sourceService.getNoSynchronizedDatasWithColumn(table);
            }
        } catch (Throwable ex) {
            this.onError(ex);
            throw ex;
        }

        int count = 0;
        if (recordsWithColumn != null) {
            count += recordsWithColumn.size();
        }

        if (recordsWithTable != null) {
            count += recordsWithTable.size();
        }

        this.onStart(count);
        if (recordsWithTable != null) {
            for (Map<String, Object> record : recordsWithTable) {
                // The sync-table columns are removed so that only key columns are left; a missing
                // SYNACTION_ counts as 1, an update.
                Long synId = ((Number) record.remove("SYNID_")).longValue();
                Date synTime = (Date) record.remove("SYNTIME_");
                Number synAction = (Number) record.remove("SYNACTION_");
                int synActionValue = synAction == null ? 1 : synAction.intValue();
                record.remove("SYNSTATE_");
                Iterator<Map.Entry<String, Object>> entryIterator = record.entrySet().iterator();

                // keep only the key columns, whatever their case
                while (entryIterator.hasNext()) {
                    Map.Entry<String, Object> entry = entryIterator.next();
                    // Example: with keys [id], a column returned as ID is kept because its
                    // lower-case form matches.
                    if (!table.getKeys().contains(entry.getKey()) && !table.getKeys().contains(entry.getKey().toLowerCase()) && !table.getKeys().contains(entry.getKey().toUpperCase())) {
                        entryIterator.remove();
                    }
                }

                this.synchronizeRecord(table, record, synActionValue, synId, synTime, sourceService, targetService, backupService);
            }
        }

        if (recordsWithColumn != null) {
            for (Map<String, Object> record : recordsWithColumn) {
                // A flag of 1 becomes action 0 (insert) and any other flag becomes action 1
                // (update), so this path never yields a delete. After the flag and ROW_ are
                // removed, the rest of the row is passed as keys without trimming.
                int synTag = ((Number) record.remove(table.getSynColumn())).intValue();
                record.remove("ROW_");
                this.synchronizeRecord(table, record, synTag == 1 ? 0 : 1, null, null, sourceService, targetService, backupService);
            }
        }

        this.onEnd();
        return count;
    }

    /**
     * Writes one pending change to the target, then clears its pending entry: by synId in the sync
     * table, or by keys in the flag column when synId is null. Actions 0 and 1 differ only in the
     * listener call, because insert or update is chosen by whether the keys already exist in the
     * target. Any action other than 0 or 1 is reported as a delete.
     */
    public void synchronizeRecord(SynchronizedInfo table, Map<String, Object> keys, int synActionValue, Long synId, Date synTime, SynchronizedService sourceService, SynchronizedService targetService, BackupService backupService) throws Throwable {
        if (synActionValue == 0) {
            this.onInsert();
        } else if (synActionValue == 1) {
            this.onUpdate();
        } else {
            this.onDelete();
        }

        boolean isUpdate = false;
        Map<String, Object> record = null;

        try {
            // Backup applies only to tables with columns: the current target row is saved with
            // synTime before it is overwritten, and finding that row alone marks the write as an
            // update.
            if (backupService != null && table.isBackup()) {
                Map<String, Object> oldRecord = null;
                if (table.getColumns() != null && table.getColumns().size() > 0) {
                    oldRecord = targetService.getRecord(table.getTargetTable(), table, keys);
                }

                if (oldRecord != null) {
                    isUpdate = true;
                    backupService.backRecord(table.getTable(), keys, oldRecord, synTime);
                }
            }

            // The source row decides what happens: a row leads to an insert or update, and a null
            // record leads to a delete for action 2 and to no write for other actions.
            if (table.getColumns() != null && table.getColumns().size() > 0) {
                record = sourceService.getRecord(table, keys);
                this.initData(record, sourceService, targetService);
            } else {
                // Key-only tables: if the target already holds the keys, record stays null, so
                // action 2 deletes and other actions only clear the entry. Otherwise an empty
                // record is inserted, for action 2 only when the source still has the keys. With
                // backup on, this check is skipped here and done below.
                if (backupService == null || !table.isBackup()) {
                    isUpdate = targetService.exists(table.getTargetTable(), keys);
                }

                if (!isUpdate) {
                    if (synActionValue == 2) {
                        if (sourceService.exists(table, keys)) {
                            record = Collections.emptyMap();
                        }
                    } else {
                        record = Collections.emptyMap();
                    }
                }
            }

            if (record != null) {
                // The existence check is repeated unless the backup step already decided it from
                // the old target row.
                if (backupService == null || !table.isBackup() || table.getColumns() == null || table.getColumns().size() == 0) {
                    isUpdate = targetService.exists(table.getTargetTable(), keys);
                }

                try {
                    if (isUpdate) {
                        // An empty record means a key-only table whose keys are already present,
                        // so there is nothing to update; insertOnly tables never overwrite.
                        if (record.size() > 0 && !table.isInsertOnly()) {
                            targetService.updateRecord(table, keys, record);
                        }
                    } else {
                        targetService.insertRecord(table, keys, record);
                    }

                    // After a successful write, each sub-table gets rows added to its sync table
                    // through initSubTable.
                    if (table.getSubSynchronizedInfos() != null) {
                        for (SubSynchronizedInfo synchronizedInfo : table.getSubSynchronizedInfos()) {
                            this.initSubTable(synchronizedInfo, keys, record, sourceService);
                        }
                    }
                } catch (Exception ex) {
                    // For action 2 a failed write is ignored and the pending entry is still
                    // cleared; other actions go on to the error handling below.
                    if (synActionValue != 2) {
                        throw ex;
                    }
                }
            } else if (synActionValue == 2) {
                targetService.deleteRecord(table, keys);
            }

            // Reached after a write or a deliberate skip; a null synId means the change came from
            // the flag column.
            if (synId == null) {
                sourceService.clearNoSynchronizedDatasWithColumn(table, keys);
            } else {
                sourceService.clearNoSynchronizedDataWithTable(table.getSynTable(), synId);
            }
        } catch (Throwable ex) {
            // The entry is marked as an error rather than cleared; synchronize clears such marks
            // for each table before its batches run.
            if (synId == null) {
                sourceService.markErrorWithColumn(table, keys);
            } else {
                sourceService.markErrorWithTable(table.getSynTable(), synId);
            }

            this.onError(ex);
            if (synActionValue == 2) {
                this.log.error("delete record fail,table:" + table.getTable() + ",key:" + keys, ex);
            } else if (record == null) {
                this.log.error("synchronize record fail,table:" + table.getTable() + ",key:" + keys, ex);
            } else {
                // Collections.emptyMap does not accept putAll, so for an empty record the keys map
                // itself is logged.
                if (record.size() > 0) {
                    record.putAll(keys);
                } else {
                    record = keys;
                }

                this.log.error("synchronize record fail,table:" + table.getTable() + ",record:" + record, ex);
            }
        }
    }

    /**
     * The join value is taken from the keys first and then from the written values; the reverse
     * join column, which defaults to the join column, names the column in the sub-table. Nothing
     * happens when the value is null or when no registered table has that exact name.
     */
    public void initSubTable(SubSynchronizedInfo subSynchronizedInfo, Map<String, Object> keys, Map<String, Object> values, SynchronizedService sourceService) throws Exception {
        String tableName = subSynchronizedInfo.getSubTableName();
        String joinColumn = subSynchronizedInfo.getJoinColumn();
        String reverseJoinColumn = subSynchronizedInfo.getReverseJoinColumn();
        if (StringUtils.isEmpty(reverseJoinColumn)) {
            reverseJoinColumn = joinColumn;
        }

        Object joinColumnValue;
        if (keys.containsKey(joinColumn)) {
            joinColumnValue = keys.get(joinColumn);
        } else {
            joinColumnValue = values.get(joinColumn);
        }

        if (joinColumnValue != null) {
            SynchronizedInfo subTable = null;
            for (SynchronizedInfo synchronizedInfo : this.tables) {
                if (synchronizedInfo.getTable().equals(tableName)) {
                    subTable = synchronizedInfo;
                    break;
                }
            }

            if (subTable == null) {
                return;
            }

            // Example: sub-table keys [ORDER_ID] with reverse join column ORDER_ID give the
            // one-entry map {ORDER_ID=value}, which is inserted directly. Any other key layout
            // passes the column and value to insertSynTableByJoinColumn instead.
            if (subTable.getKeys().size() == 1 && reverseJoinColumn.equals(subTable.getKeys().get(0))) {
                Map<String, Object> map = new HashMap<>(1);
                map.put(reverseJoinColumn, joinColumnValue);
                sourceService.insertSynTable(subTable, map);
            } else {
                sourceService.insertSynTableByJoinColumn(subTable, reverseJoinColumn, joinColumnValue);
            }

        }
    }

    public void setListener(SynchronizedListener listener) {
        this.listener = listener;
    }

    /**
     * Each helper reads the field once into a local, so a concurrent setListener(null) cannot turn
     * the call after the null check into a null call.
     */
    private void beforeStart(String table) {
        SynchronizedListener listener = this.listener;
        if (listener != null) {
            listener.beforeStart(table, this.source, this.target);
        }

    }

    private void onStart(int count) {
        SynchronizedListener listener = this.listener;
        if (listener != null) {
            listener.onStart(count);
        }

    }

    private void onEnd() {
        SynchronizedListener listener = this.listener;
        if (listener != null) {
            listener.onEnd();
        }

    }

    private void onInsert() {
        SynchronizedListener listener = this.listener;
        if (listener != null) {
            listener.onInsert();
        }

    }

    private void onUpdate() {
        SynchronizedListener listener = this.listener;
        if (listener != null) {
            listener.onUpdate();
        }

    }

    private void onDelete() {
        SynchronizedListener listener = this.listener;
        if (listener != null) {
            listener.onDelete();
        }

    }

    private void onError(Throwable t) {
        SynchronizedListener listener = this.listener;
        if (listener != null) {
            listener.onError(t);
        }

    }

    private void onSequence(String seq) {
        SynchronizedListener listener = this.listener;
        if (listener != null) {
            listener.onSequence(seq);
        }

    }

    /**
     * Copies the whole source table to the target in pages of 30 rows, ordered by the primary key
     * taken from getTableInfo, and saves the last key after each page so that a later call resumes
     * after it. Returns true once a page comes back empty. Returns false when there is no primary
     * key or when any step throws; synchronize marks the table inited only on true.
     */
    public boolean synData(SynchronizedInfo table) throws Exception {
        String tableName = table.getTable();

        try {
            this.log.info("start init data:" + tableName);
            SynchronizedService sourceService = SynchronizedService.getService(this.source);
            SynchronizedService targetService = SynchronizedService.getService(this.target);
            TableInfo tableInfo = sourceService.getTableInfo(tableName);
            PrimaryKeyConstraint keyConstraint = tableInfo.getPrimaryKey();
            if (keyConstraint == null) {
                return false;
            } else {
                List<String> keys = keyConstraint.getColumns();
                Map<String, Object> lastValues = null;
                int keySize = keys.size();
                List<Class<?>> keyClasses = new ArrayList<>(keySize);
                for (String keyColumn : keys) {
                    keyClasses.add(tableInfo.getColumn(keyColumn).getColumnClass());
                }

                // the last synchronized key values are stored joined by ",,,,,"
                String lastValueString = targetService.getLastValue(tableName);
                // A stored value whose part count differs from the key size, or no stored value at
                // all, restarts from null key values; for keys [A,B], "5,,,,,x" splits into two
                // parts converted to the types of A and B.
                if (lastValueString != null) {
                    String[] lastValueStrings = lastValueString.split(",,,,,");
                    if (lastValueStrings.length == keySize) {
                        lastValues = new HashMap<>();

                        for (int i = 0; i < keySize; ++i) {
                            lastValues.put(keys.get(i), DataConvert.convertValue(keyClasses.get(i), lastValueStrings[i]));
                        }
                    }
                }

                if (lastValues == null) {
                    lastValues = new HashMap<>();
                    for (String keyColumn : keys) {
                        lastValues.put(keyColumn, null);
                    }
                }

                // For keys [A,B] on table T this builds select * from T where (`A`,`B`)>(?A,?B)
                // order by `A`,`B` limit 30, and for a single key ID it builds select * from T
                // where `ID`>?ID order by `ID` limit 30. The placeholder names match the keys of
                // lastValues, which is passed to query.
                StringBuilder sql = new StringBuilder("select * from " + tableName);
                sql.append(" where ");
                if (keySize > 1) {
                    sql.append("(");
                }

                boolean isFirst = true;
                for (String keyColumn : keys) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sql.append(",");
                    }

                    sql.append("`").append(keyColumn).append("`");
                }

                if (keySize > 1) {
                    sql.append(")");
                }

                sql.append(">");
                if (keySize > 1) {
                    sql.append("(");
                }

                isFirst = true;
                for (String keyColumn : keys) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sql.append(",");
                    }

                    sql.append("?").append(keyColumn);
                }

                if (keySize > 1) {
                    sql.append(")");
                }

                sql.append(" order by ");
                isFirst = true;
                for (String keyColumn : keys) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sql.append(",");
                    }

                    sql.append("`").append(keyColumn).append("`");
                }

                sql.append(" limit 30");
                String query = sql.toString();

                while (true) {
                    this.beforeStart(tableName);
                    // The same lastValues map is reused; after each row it holds that row's keys,
                    // so the next query starts after the last row copied.
                    List<Map<String, Object>> list = sourceService.query(query, lastValues);
                    if (list.size() == 0) {
                        return true;
                    }

                    this.onStart(list.size());
                    this.log.info("synchroize " + tableName + "," + list.size() + " records");
                    for (Map<String, Object> record : list) {
                        this.initData(record, sourceService, targetService);
                        // Key values move from the row into lastValues, so the record passed to
                        // the target holds only non-key columns.
                        record.remove("ROW_");
                        if (lastValues == null) {
                            lastValues = new HashMap<>();
                        } else {
                            lastValues.clear();
                        }

                        for (String key : keys) {
                            lastValues.put(key, record.remove(key));
                        }

                        if (targetService.exists(table.getTargetTable(), lastValues)) {
                            this.onUpdate();
                            // An existing target row is updated only when at least one non-key
                            // value is not null; a row of only keys or only nulls is left as it
                            // is.
                            if (record.size() > 0) {
                                boolean isNull = true;
                                for (Map.Entry<String, Object> entry : record.entrySet()) {
                                    if (entry.getValue() != null) {
                                        isNull = false;
                                        break;
                                    }
                                }

                                if (!isNull) {
                                    targetService.updateRecord(table, lastValues, record);
                                }
                            }
                        } else {
                            this.onInsert();
                            targetService.insertRecord(table, lastValues, record);
                        }
                    }

                    // Example: last keys 7 and abc are stored as 7,,,,,abc. The value is saved
                    // once per page, so a failure mid-page repeats that page on the next call, and
                    // rows already copied are then updated rather than inserted again.
                    StringBuilder buffer = new StringBuilder();
                    for (String key : keys) {
                        if (buffer.length() > 0) {
                            buffer.append(",,,,,");
                        }

                        buffer.append(DataConvert.toString(lastValues.get(key)));
                    }

                    targetService.updateLastValue(tableName, buffer.toString());
                    this.onEnd();
                }
            }
        } catch (Throwable ex) {
            this.log.error("syn table:" + tableName + " failed", ex);
            this.onError(ex);
            return false;
        }
    }

    public void initData(Map<String, Object> data, SynchronizedService sourceService, SynchronizedService targetService) throws Exception {
        if (data != null) {
            // copy file references from the source store into the target store
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (entry.getValue() instanceof Path) {
                    InputStream in = sourceService.getStream(((Path) entry.getValue()).getPath());
                    String path = targetService.putStream(in);
                    entry.setValue(new Path(path));
                }
            }
        }

    }

}
