/*
 * Copies table rows from a source database to a target and can back up the rows it overwrites,
 * using SynchronizedService and BackupService instances looked up by the configured names.
 * Construction reads each table's metadata and creates the target table through initTable. After
 * that, start runs background loops that call synchronize and then wait interval milliseconds,
 * either one loop for all tables or one loop per table. Each pass first runs a paged bulk copy
 * through synData for tables flagged for initial data that are not yet marked inited. It then
 * drains pending change markers, kept either in a sync table or in a flag column, through
 * synchronizeRecord. Listener callbacks report batches, rows and errors, and the started flag
 * together with this instance's monitor lets stop end the loops.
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
import java.util.regex.Pattern;

import net.galnenia.commons.file.CommonFile;
import net.galnenia.commons.file.CommonFileService;
import net.galnenia.commons.log.Log;
import net.galnenia.commons.log.LogManager;
import net.galnenia.commons.pool.CommonThreadPool;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.MutableInteger;
import net.galnenia.commons.util.ObjectFactory;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.thunwind.ConnectFailException;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.Constraint;
import net.galnenia.thunwind.meta.ForeignKeyConstraint;
import net.galnenia.thunwind.meta.TableInfo;

/**
 * 数据同步
 *
 */
public class DataSynchronizer implements Runnable {
    /**
     * Static, so every DataSynchronizer shares it: each thread keeps one factory-made listener,
     * and that listener is reused by any instance that thread serves.
     */
    private static ThreadLocal<SynchronizedListener> listenerThreadLocal = new ThreadLocal<>();
    private Log log;
    private String source;
    private String target;
    private String backup;
    /**
     * Holds only tables whose keys were resolved. addTable appends to it under this instance's
     * lock, and the sync loops and initSubTable iterate over it.
     */
    private final List<SynchronizedInfo> tables = new ArrayList<>();
    /**
     * Read and written only while holding this instance's monitor; the loops in start check it
     * before each pass and after each wait.
     */
    private boolean started;
    private boolean synForeignKey;
    private boolean synDefaultValue;
    private boolean synIndex;
    private boolean synSequence;
    private boolean parallel;
    /**
     * Zero turns off splitting a sync table's pending id range across threads; otherwise it is the
     * id span above which the range is split.
     */
    private int parallelRecordCount;
    /**
     * Caps the number of range-split threads and also sets the synData page size to 100 times its
     * value.
     */
    private int maxThread = 5;
    private SynchronizedListener listener;
    /**
     * Pause between passes in milliseconds, used as the wait timeout in start's loops; the default
     * is one minute.
     */
    private int interval = 60 * 1000;
    private ObjectFactory<SynchronizedListener> listenerFactory;
    /**
     * Created lazily under this instance's lock with a maximum of 50, then shared by range-split
     * syncs and synData batches.
     */
    private CommonThreadPool threadPool;

    /**
     * Logs to the category net.galnenia.datasyn. No tables are registered here, so callers add
     * them with addTable.
     */
    public DataSynchronizer(String source, String target, String backup, boolean synForeignKey) {
        this.source = source;
        this.target = target;
        this.backup = backup;
        this.synForeignKey = synForeignKey;
        this.log = LogManager.getLog("net.galnenia.datasyn");
    }

    public DataSynchronizer(String source, String target, String backup, boolean synForeignKey, final Log log) {
        this.source = source;
        this.target = target;
        this.backup = backup;
        this.synForeignKey = synForeignKey;
        this.log = log;
    }

    /**
     * Copies the struct's flags first, so that initTable, which runs through addTable below,
     * already sees the foreign key, default value and index options.
     */
    public DataSynchronizer(SynchronizedStruct struct, Log log) {
        this(struct.getSource(), struct.getTarget(), struct.getBackup(),struct.isSynForeignKey(),log);

        this.setSynDefaultValue(struct.isSynDefaultValue());
        this.setSynIndex(struct.isSynIndex());
        this.setSynSequence(struct.isSynSequence());
        this.setInterval(struct.getInterval());
        this.setParallel(struct.isParallel());
        this.setParallelRecordCount(struct.getParallelRecordCount());
        this.setMaxThread(struct.getMaxThread());

        // With isAll, every source table name goes into the struct before its table list is
        // initialised, so the explicit and discovered tables are handled the same way.
        if (struct.isAll()) {
            try {
                Pattern pattern = struct.getPatternObj();
                List<String> tables = getAllTables();
                log.info("all tables:" + tables);
                // The pattern must match the whole table name; a null pattern accepts every table.
                for (String table : tables) {
                    //判断是否符合正则
                    if (pattern != null && !pattern.matcher(table).matches())
                        continue;
                    log.info("all table:" + table);
                    struct.addTable(table);
                }
            } catch (Exception ex) {
                log.error(ex);
                // A failure while listing tables ends construction here, so no tables are
                // registered at all.
                return;
            }
        }

        if (struct.getTables() != null) {
            struct.initTables();
            // Tables are initialised one by one on this thread; if one takes long, it delays all
            // the tables after it.
            for (SynchronizedInfo table : struct.getTables()) {
                try {
                    this.addTable(table);
                } catch (ConnectFailException ex) {
                    // A connection failure stops the loop, so the remaining tables are never
                    // registered; any other error only skips the current table.
                    log.error(ex);
                    return;
                } catch (Exception ex) {
                    log.error("add table " + table.getTable() + " failed ", ex);
                }
            }
        }
    }

    public boolean isParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    public int getParallelRecordCount() {
        return parallelRecordCount;
    }

    public void setParallelRecordCount(int parallelRecordCount) {
        this.parallelRecordCount = parallelRecordCount;
    }

    public int getMaxThread() {
        return maxThread;
    }

    public void setMaxThread(int maxThread) {
        this.maxThread = maxThread;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        // Zero or negative values are ignored, which keeps the previous interval, 60000 ms by
        // default.
        if (interval > 0)
            this.interval = interval;
    }

    /**
     * Only calls initTableSyn on the target service; nothing on the source side is touched.
     */
    public void init() throws Exception {
        SynchronizedService targetService = SynchronizedService.getService(target);
        targetService.initTableSyn();
    }

    public boolean isSynDefaultValue() {
        return synDefaultValue;
    }

    public void setSynDefaultValue(boolean synDefaultValue) {
        this.synDefaultValue = synDefaultValue;
    }

    public boolean isSynIndex() {
        return synIndex;
    }

    public void setSynIndex(boolean synIndex) {
        this.synIndex = synIndex;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public String getBackup() {
        return backup;
    }

    public boolean isSynSequence() {
        return synSequence;
    }

    public void setSynSequence(boolean synSequence) {
        this.synSequence = synSequence;
    }

    /**
     * Names come from the source service, not the target.
     */
    public List<String> getAllTables() throws Exception {
        return SynchronizedService.getService(this.source).getAllTables();
    }


    /**
     * Errors from initTable are logged and not rethrown. The table is then registered only if
     * initTable got far enough to set its keys.
     */
    public void addTable(SynchronizedInfo table) throws Exception {
        log.info("init table " + table.getTable());
        try {
            long time = System.currentTimeMillis();
            this.initTable(table);
            log.info("init table " + table.getTable() + " finished " + (System.currentTimeMillis() - time) + " ms");
        } catch (Throwable ex) {
            log.error("init " + table.getTable() + " failed", ex);
        }

        // initTable fills in missing keys from the source primary key. A table that still has null
        // keys cannot be matched row by row, so it is left out of the tables list.
        if (table.getKeys() == null) {
            log.error(table.getTable() + " does not have primary key");
        } else {
            // Locks on this instance, the same monitor that start, stop and the sync loops use, so
            // the append does not happen in the middle of a synchronized pass.
            synchronized (this) {
                this.tables.add(table);
            }
        }
    }

    /**
     * Turns the source table's metadata into the definition used for the target and backup tables.
     * It also fills in the table's key and column lists when they were left null.
     */
    public void initTable(SynchronizedInfo table) throws Exception {
        TableInfo tableInfo = SynchronizedService.getService(this.source).
                initSourceTable(table);

        //是否同步外键
        if (!this.synForeignKey) {
            // Removes foreign key constraints from the metadata, so the target table is created
            // without them.
            Iterator<Constraint> constraintIterator = tableInfo.getConstraints().iterator();
            while (constraintIterator.hasNext()) {
                if (constraintIterator.next() instanceof ForeignKeyConstraint)
                    constraintIterator.remove();
            }
        }

        //是否同步默认值
        if (!this.synDefaultValue) {
            // Clears the default value of each column; only the in-memory metadata changes.
            for (ColumnInfo columnInfo : tableInfo.getColumns()) {
                columnInfo.setDefaultValue(null);
            }
        }

        //是否同步索引
        if (!this.synIndex) {
            // Removes all indexes from the metadata before the target table is created.
            tableInfo.getIndexs().clear();
        }

        // Configured keys take precedence; otherwise the source primary key columns are used.
        List<String> keys = table.getKeys();
        if (keys == null)
            table.setKeys(keys = tableInfo.getPrimaryKey().getColumns());

        List<String> columns = table.getColumns();

        // A fresh list is filled only when no columns were configured. A configured list is used
        // as is for the membership checks below.
        if (columns == null)
            columns = new ArrayList<>(tableInfo.getColumns().size());
        Iterator<ColumnInfo> columnInfoIterator = tableInfo.getColumns().iterator();
        while (columnInfoIterator.hasNext()) {
            ColumnInfo columnInfo = columnInfoIterator.next();
            String cname = columnInfo.getColumnName();

            // In column mode, the flag column that marks pending rows is dropped from the
            // metadata, so it is neither created on the target nor collected as a data column.
            if (table.getMode() == SynchronizeMode.column && cname.equalsIgnoreCase(table.getSynColumn())) {
                columnInfoIterator.remove();
                continue;
            }

            //需要同步所有字段
            if (table.getColumns() == null) {
                //非主键字段加入同步字段中
                if (!keys.contains(cname)) {
                    // Key columns are kept separate from data columns. For example, with key ID
                    // and columns ID, NAME, AGE, the column list becomes NAME, AGE.
                    columns.add(cname);
                }
            } else {
                //字段里面不包含，且不是主键则删除
                if (!columns.contains(cname) && !keys.contains(cname)) {
                    // Metadata for any column that is neither configured nor a key is removed, so
                    // the target table holds only the keys plus the configured columns.
                    columnInfoIterator.remove();
                }
            }
        }

        // Saved only in the unconfigured case, so the all-columns list is built once and reused by
        // later record syncs.
        if (table.getColumns() == null)
            table.setColumns(columns);

        // A target that fails to initialise is only logged. The table can still be registered and
        // synced against a target table that already exists.
        if (this.target != null) {
            try {
                SynchronizedService.getService(this.target)
                        .initTargetTable(table, tableInfo);
            } catch (Throwable ex) {
                log.error(ex);
            }
        }

        // The backup table is built only for tables flagged for backup. Unlike target errors, a
        // failure here reaches addTable's catch.
        if (this.backup != null && table.isBackup()) {
            BackupService.getService(this.backup)
                    .initTable(tableInfo);
        }

    }

    /**
     * Runs a single pass over all tables; any error is logged instead of thrown.
     */
    public void run() {
        try {
            this.synchronize();
        } catch (Throwable ex) {
            log.error(ex);
        }
    }

    /**
     * Calling it again while started does nothing. Each thread it spawns keeps looping until stop
     * clears started.
     */
    public synchronized void start() {
        if (!this.started) {
            this.started = true;

            // Sequence sync belongs to the all-tables pass, so per-table threads are used only
            // when parallel is set and sequence sync is off.
            if (this.isParallel() && !this.isSynSequence()) {
                for (SynchronizedInfo table : this.tables) {
                    new Thread() {
                        public void run() {
                            while (true) {
                                // Checks started under the monitor so that a stop issued during
                                // the previous wait is seen before the next pass.
                                synchronized (DataSynchronizer.this) {
                                    if (!started)
                                        break;
                                }


                                try {
                                    // Runs without holding the monitor, so the per-table threads
                                    // sync their tables at the same time.
                                    synchronize(table);
                                } catch (Throwable ex) {
                                    log.error(ex);
                                }

                                try {
                                    // wait releases the monitor, and stop's notify can cut the
                                    // pause short. The flag is checked again afterwards so the
                                    // thread ends without one more pass.
                                    synchronized (DataSynchronizer.this) {
                                        if (started)
                                            DataSynchronizer.this.wait(interval);
                                        if (!started)
                                            break;
                                    }
                                } catch (InterruptedException e) {

                                }

                            }
                        }
                    }.start();
                }
            } else {
                // A single thread syncs all tables in turn.
                new Thread() {
                    public void run() {
                        while (true) {
                            synchronized (DataSynchronizer.this) {
                                if (!started)
                                    break;
                                try {
                                    // Runs while holding this instance's monitor, so stop,
                                    // addTable and start block until the current pass finishes.
                                    synchronize();
                                } catch (Throwable ex) {
                                    log.error(ex);
                                }
                            }

                            try {
                                synchronized (DataSynchronizer.this) {
                                    if (started)
                                        DataSynchronizer.this.wait(interval);
                                    if (!started)
                                        break;
                                }
                            } catch (InterruptedException e) {

                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Holds the monitor, as wait and notify require, and wakes a thread waiting in start's loops
     * so that it sees started is false.
     */
    public synchronized void stop() {
        this.started = false;
        this.notify();
    }

    /**
     * Runs one pass over every registered table, then over the sequences when that is enabled. An
     * error in one table is logged and the pass moves on to the next table.
     */
    public void synchronize() throws Exception {
        SynchronizedService sourceService = SynchronizedService.getService(this.source);
        SynchronizedService targetService = SynchronizedService.getService(this.target);
        BackupService backupService = this.backup == null ? null : BackupService.getService(this.backup);

        for (SynchronizedInfo table : this.tables) {
            try {
                // The initial bulk copy runs once per table. The target remembers it only when
                // synData returns true, so a failed copy is retried on the next pass.
                if (table.isInitData() && (!targetService.isInited(table.getTable()))) {
                    if (this.synData(table))
                        targetService.setInited(table.getTable());
                }

                // Clears the error marks left by earlier failed records, so those records are
                // picked up again in this pass.
                String synTable = table.getSynTable();
                if (synTable != null)
                    sourceService.clearErrorWithTable(synTable);

                if (table.getMode() == SynchronizeMode.column)
                    sourceService.clearErrorWithColumn(table);

                this.synchronize(table, sourceService, targetService, backupService);
            } catch (Throwable ex) {
                log.error(ex);
            }
        }

        // Each source sequence is pushed to the target separately; a failure is reported to the
        // listener and logged, and the loop continues with the next one.
        if (this.isSynSequence()) {
            List<Sequence> sequences = sourceService.getSequences();
            if (sequences != null) {
                for (Sequence sequence : sequences) {
                    try {
                        targetService.synSequence(sequence);
                        log.info("synchroize sequence " + sequence.getName());
                        onSequence(sequence.getName());
                    } catch (Throwable ex) {
                        onError(ex);
                        log.error(ex);
                    }
                }
            }
        }
    }


    /**
     * Does one table's part of the full pass and is used by the per-table threads. Errors are
     * logged, not thrown.
     */
    public void synchronize(SynchronizedInfo table) throws Exception {
        SynchronizedService sourceService = SynchronizedService.getService(this.source);
        SynchronizedService targetService = SynchronizedService.getService(this.target);
        BackupService backupService = this.backup == null ? null : BackupService.getService(this.backup);

        try {
            if (table.isInitData() && (!targetService.isInited(table.getTable()))) {
                if (this.synData(table))
                    targetService.setInited(table.getTable());
            }

            String synTable = table.getSynTable();
            if (synTable != null)
                sourceService.clearErrorWithTable(synTable);

            if (table.getMode() == SynchronizeMode.column)
                sourceService.clearErrorWithColumn(table);

            this.synchronize(table, sourceService, targetService, backupService);
        } catch (Throwable ex) {
            log.error(ex);
        }
    }

    /**
     * Drains a table's pending changes. When parallelRecordCount is set and the table uses a sync
     * table, a wide id range is split into slices run on the pool, with the last slice run on the
     * calling thread.
     */
    public void synchronize(final SynchronizedInfo table, final SynchronizedService sourceService,
                            final SynchronizedService targetService, final BackupService backupService) throws Throwable {
        int result;

        String synTable = table.getSynTable();
        // Splitting depends on the sync table's id range, so column-mode tables are always drained
        // as a whole.
        if (this.parallelRecordCount != 0 && synTable != null) {
            final Long minSynId = sourceService.getMinSynId(synTable);
            final Long maxSynId = sourceService.getMaxSynId(synTable);
            // Either bound is null when no pending row was found, so there is nothing to sync.
            if (minSynId == null || maxSynId == null)
                return;

            // Example: min 1000, max 3500 and parallelRecordCount 1000 give count 2500. That
            // yields threadCount 2500/1000+1 = 3 (under maxThread 5) and step 2500/3 = 833.
            int count = (int) (maxSynId - minSynId);

            if (count > parallelRecordCount) {
                // The extra one keeps any remainder. threadCount is at least 2 here because count
                // exceeds parallelRecordCount.
                int threadCount = count / parallelRecordCount + 1;
                if (threadCount > this.maxThread)
                    threadCount = this.maxThread;

                int step = count / threadCount;

                if (log != null)
                    log.info("parallel syn " + table.getTable() + " thread count " + threadCount);
                Long lastIndex = null;
                final MutableInteger completeCount = new MutableInteger();

                // The pool is shared with synData and other tables, so it is created only once,
                // under this instance's lock.
                synchronized (this) {
                    if (threadPool == null) {
                        threadPool = new CommonThreadPool("syn");
                        threadPool.setMax(50);
                    }
                }
                for (int i = 0; i < threadCount; i++) {
                    final Long startIndex;
                    final Long endIndex;

                    // With min 1000 and step 833, slice 0 has no lower bound and ends at 1833,
                    // slice 1 covers 1833 to 2666, and the last slice starts at 2666 with no upper
                    // bound. The open ends cover ids added after min and max were read.
                    if (i == 0) {
                        startIndex = null;
                        endIndex = minSynId + step;
                    } else if (i == threadCount - 1) {
                        endIndex = null;
                        startIndex = lastIndex;
                    } else {
                        startIndex = lastIndex;
                        endIndex = startIndex + step;
                    }

                    lastIndex = endIndex;
                    // The last slice runs on this thread, which then waits until every slice has
                    // added to completeCount, its own included, before returning.
                    if (i == threadCount - 1) {
                        do {
                            result = this.synchronize(table, sourceService, targetService,
                                    backupService, startIndex, endIndex);
                        } while (result > 0);

                        // The wait loop checks the count again after each wake-up, because each
                        // pool task calls notify once as it finishes.
                        synchronized (completeCount) {
                            int completed = completeCount.incrementAndGet();
                            if (completed == threadCount)
                                break;

                            while (true) {
                                completeCount.wait();
                                completed = completeCount.get();

                                if (completed == threadCount)
                                    break;
                            }
                        }

                        return;
                    }

                    // Pool tasks look up their own service instances instead of sharing the
                    // caller's.
                    this.threadPool.run(new Runnable() {
                        public void run() {
                            try {
                                SynchronizedService sourceService0 = SynchronizedService.getService(source);
                                SynchronizedService targetService0 = SynchronizedService.getService(target);
                                BackupService backupService0 = backup == null ? null : BackupService.getService(backup);

                                int result;
                                do {
                                    result = synchronize(table, sourceService0, targetService0,
                                            backupService0, startIndex, endIndex);
                                } while (result > 0);
                            } catch (Throwable ex) {
                                if (log != null)
                                    log.error(ex);
                            }

                            // Runs even after an error, so the waiting caller always reaches
                            // threadCount.
                            synchronized (completeCount) {
                                completeCount.incrementAndGet();
                                completeCount.notify();
                            }
                        }
                    });
                }
            } else {
                // A range no wider than parallelRecordCount is drained on this thread.
                do {
                    result = this.synchronize(table, sourceService, targetService,
                            backupService, null, null);
                } while (result > 0);
            }
        } else {
            do {
                result = this.synchronize(table, sourceService, targetService,
                        backupService, null, null);
            } while (result > 0);
        }
    }

    /**
     * Fetches one batch of pending change rows, optionally limited to a sync id range, and applies
     * each through synchronizeRecord. It returns the number of rows fetched, and callers repeat it
     * until 0 is returned.
     */
    public int synchronize(SynchronizedInfo table, SynchronizedService sourceService,
                           SynchronizedService targetService, BackupService backupService, Long minSynId, Long maxSynId) throws Throwable {
        this.beforeStart(table.getTable());
        List<Map<String, Object>> recordsWithColumn = null;
        List<Map<String, Object>> recordsWithTable = null;
        try {
            String synTable = table.getSynTable();
            if (synTable != null) {
                // Both bounds null means the whole sync table. Otherwise one bound may be null, as
                // for the first and last parallel slices.
                if ((minSynId == null && maxSynId == null)) {
                    recordsWithTable = sourceService.getNoSynchronizedDatasWithTable(table.getSynTable());
                } else {
                    recordsWithTable = sourceService.getNoSynchronizedDatasWithTable(table.getSynTable(), minSynId, maxSynId);
                }
            }
            // Flag-column rows are read only when the sync-table batch was absent or smaller than
            // BATCH, so a full sync-table batch is finished first.
            if ((recordsWithTable == null || recordsWithTable.size() < SynchronizedService.BATCH) && table.getMode() == SynchronizeMode.column)
                recordsWithColumn = sourceService.getNoSynchronizedDatasWithColumn(table);
        } catch (Throwable ex) {
            // A fetch failure goes to the listener and is rethrown, which stops the caller's drain
            // loop.
            this.onError(ex);
            throw ex;
        }
        int count = 0;
        if (recordsWithColumn != null)
            count += recordsWithColumn.size();
        if (recordsWithTable != null)
            count += recordsWithTable.size();

        this.onStart(count);

        if (recordsWithTable != null) {
            for (Map<String, Object> record : recordsWithTable) {
                // The sync metadata columns are removed from the map, leaving the row's own
                // columns.
                Long synId = ((Number) record.remove("SYNID_")).longValue();
                Date synTime = (Date) record.remove("SYNTIME_");
                Number actionValue = (Number) record.remove("SYNACTION_");
                String synTable = (String) record.remove("SYNTABLE_");
                // A missing action value is treated as 1, which synchronizeRecord handles as an
                // update.
                int action = actionValue == null ? 1 : actionValue.intValue();
                record.remove("SYNSTATE_");
                Iterator<Map.Entry<String, Object>> iterator = record.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    // Key names are compared exactly, in lower case and in upper case, so that
                    // database case folding does not drop key values. Every non-key column is
                    // removed, and the data is read again from the source in synchronizeRecord.
                    boolean isKey = table.getKeys().contains(entry.getKey()) ||
                            table.getKeys().contains(entry.getKey().toLowerCase()) || table.getKeys().contains(entry.getKey().toUpperCase());
                    if (!isKey)
                        iterator.remove();
                }
                this.synchronizeRecord(table, record, action, synId, synTime, synTable, sourceService, targetService, backupService);
            }
        }
        if (recordsWithColumn != null) {
            for (Map<String, Object> record : recordsWithColumn) {
                // In column mode the flag value picks the action: 1 becomes action 0 (insert) and
                // any other value becomes action 1 (update).
                int synTag = ((Number) record.remove(table.getSynColumn())).intValue();
                record.remove("ROW_");
                // The sync id, time and table are null, so synchronizeRecord clears or marks the
                // record through the flag column instead of the sync table.
                this.synchronizeRecord(table, record, synTag == 1 ? 0 : 1,
                        null, null, null, sourceService, targetService, backupService);
            }
        }

        this.onEnd();
        // The count includes rows that failed, because those were only marked as errors and are
        // filtered out of later fetches until cleared again.
        return count;
    }

    /**
     * Applies one change. It backs up the old target row if needed, reads fresh values from the
     * source, then inserts, updates or deletes on the target. Finally it clears the pending
     * marker, or marks the record as failed when an error occurs.
     */
    public void synchronizeRecord(SynchronizedInfo table, Map<String, Object> keys,
                                  int action, Long synId, Date synTime, String synTable, SynchronizedService sourceService,
                                  SynchronizedService targetService, BackupService backupService) throws Throwable {
        boolean exists = false;
        Map<String, Object> values = null;
        try {
            // The old target row is read only when data columns exist. When it is found, it is
            // saved with the change time, and exists is taken from that lookup.
            if (backupService != null && table.isBackup()) {
                Map<String, Object> oldValues = null;
                if (table.getColumns() != null && table.getColumns().size() > 0)
                    oldValues = targetService.getRecord(table.getTargetTable(), table, keys);
                exists = oldValues != null;
                if (exists)
                    backupService.backRecord(table.getTable(), keys, oldValues, synTime);
            }

            //同步所有字段
            if (table.getColumns() != null && table.getColumns().size() > 0) {
                // The current row is always read from the source, so the target receives the
                // latest values whatever the logged action was.
                values = sourceService.getRecord(table, keys);
                this.initData(values, sourceService, targetService);
            } else {
                //该字段判断是否存在
                if (backupService == null || !table.isBackup())
                    exists = targetService.exists(table.getTargetTable(), keys);

                //不存在则为空记录
                if (!exists) {
                    //插入删除
                    if(action==2){
                        // With no data columns, a missing target row gets empty values, so only
                        // the keys are inserted. For a delete this happens only if the source row
                        // still exists; otherwise values stays null.
                        if(sourceService.exists(table,keys))
                            values = Collections.emptyMap();
                    }else
                        values = Collections.emptyMap();
                }
            }

            // Action 0 is reported as an insert and 1 as an update; any other action is reported
            // as a delete.
            if (action == 0)
                this.onInsert(keys, values);
            else if (action == 1)
                this.onUpdate(keys, values);
            else
                this.onDelete(keys);

            if (values != null) {
                //未备份则需要判断重复了
                if (backupService == null || !table.isBackup() || table.getColumns() == null || table.getColumns().size() == 0) {
                    // exists is looked up again unless the backup lookup above already set it.
                    // With existsKeys configured, the lookup uses those columns instead of the
                    // keys.
                    if (table.getExistsKeys() == null)
                        exists = targetService.exists(table.getTargetTable(), keys);
                    else {
                        // Each exists key is taken from the keys first and then from the values; a
                        // key found in neither is left out of the lookup.
                        Map<String, Object> existsKeyValues = new HashMap<>();
                        for (String key : table.getExistsKeys()) {
                            if (keys.containsKey(key))
                                existsKeyValues.put(key, keys.get(key));
                            else if (values.containsKey(key))
                                existsKeyValues.put(key, values.get(key));
                        }
                        exists = targetService.exists(table.getTargetTable(), existsKeyValues);
                    }
                }

                try {
                    // An existing row is updated only when there are values to write and the table
                    // is not insert-only. Without data columns nothing is written.
                    if (exists) {
                        if (values.size() > 0) {
                            if (!table.isInsertOnly()) {
                                targetService.updateRecord(table, keys, values);
                            }
                        }
                    } else {
                        targetService.insertRecord(table, keys, values);

                    }

                    // For each configured sub table, pending entries are queued through
                    // initSubTable so that related child rows are synced as well.
                    if (table.getSubSynchronizedInfos() != null) {
                        for (SubSynchronizedInfo subSynchronizedInfo : table.getSubSynchronizedInfos()) {
                            String subTable = subSynchronizedInfo.getSubTableName();

                            //子表时则不需要加子表
                            if (synTable != null && !subTable.equals(table.getTable()) && subTable.equals(synTable))
                                continue;

                            // Entries are tagged with the table that fed this change: the sync
                            // table if there is one, otherwise the main table.
                            this.initSubTable(subSynchronizedInfo, keys, values, synTable == null ? table.getTable() : synTable, sourceService);
                        }
                    }
                } catch (Exception ex) {
                    // Write errors are rethrown except for action 2. In that case the error is
                    // dropped and the marker is still cleared below.
                    if (action != 2)
                        throw ex;
                }

                // For each file column, the stored path is read from values and the file is copied
                // from the source file service to the target one under the same path. Nothing is
                // copied unless both services are configured in SystemConfig.
                List<String> fileColumns = table.getFileColumns();
                if (fileColumns != null) {
                    String fileSource = table.getFileSource();
                    String fileTarget = table.getFileTarget();

                    CommonFileService sourceFileService = (CommonFileService) SystemConfig.getInstance().
                            get(CommonFileService.class, fileSource);
                    CommonFileService targetFileService = (CommonFileService) SystemConfig.getInstance().
                            get(CommonFileService.class, fileTarget);

                    if (sourceFileService != null && targetFileService != null) {
                        for (String fileColumn : fileColumns) {
                            String path = DataConvert.toString(values.get(fileColumn));
                            if (!StringUtils.isEmpty(path)) {
                                CommonFile file = sourceFileService.getFile(path);
                                if (file != null) {
                                    targetFileService.upload(path, file.getInputable());

                                    if (log != null)
                                        log.info("upload file to " + fileTarget + ",path:" + path);
                                }
                            }
                        }
                    }

                }
            } else if (action == 2) {
                // Reached when values is null, which means the source row is gone, so the action 2
                // change is applied as a target delete.
                targetService.deleteRecord(table, keys);
            }

            // A null synId marks a column-mode record, whose flag is cleared by key; otherwise the
            // sync table row with this id is cleared.
            if (synId == null)
                sourceService.clearNoSynchronizedDatasWithColumn(table, keys);
            else
                sourceService.clearNoSynchronizedDataWithTable(table.getSynTable(), synId);
        } catch (Throwable ex) {
            //将该记录标志为失败
            if (synId == null)
                sourceService.markErrorWithColumn(table, keys);
            else
                sourceService.markErrorWithTable(table.getSynTable(), synId);

            // The listener is told of the failure, and the log message shows as much of the row as
            // is known.
            this.onError(ex);
            if (action == 2)
                this.log.error("delete record fail,table:" + table.getTable() + ",key:" + keys, ex);
            else if (values == null)
                this.log.error("synchronize record fail,table:" + table.getTable() + ",key:" + keys, ex);
            else {
                // A non-empty values map has the keys merged into it for the log message; an empty
                // one is replaced by the keys.
                if (values.size() > 0)
                    values.putAll(keys);
                else
                    values = keys;
                this.log.error("synchronize record fail,table:" + table.getTable() + ",record:" + values, ex);
            }
        }
    }

    /**
     * Finds the join value of the synced row and queues pending entries for the matching rows of a
     * registered sub table. It returns early if the value or the sub table is missing.
     */
    public void initSubTable(SubSynchronizedInfo subSynchronizedInfo, Map<String, Object> keys,
                             Map<String, Object> values, String synTable, SynchronizedService sourceService) throws Exception {
        String subTableName = subSynchronizedInfo.getSubTableName();
        String joinColumn = subSynchronizedInfo.getJoinColumn();
        String reverseJoinColumn = subSynchronizedInfo.getReverseJoinColumn();

        // When no reverse column is set, the child uses the same column name as the parent.
        if (StringUtils.isEmpty(reverseJoinColumn))
            reverseJoinColumn = joinColumn;

        Object join = null;
        // The join value is taken from the keys first and then from the data values.
        if (keys.containsKey(joinColumn))
            join = keys.get(joinColumn);
        else
            join = values.get(joinColumn);

        if (join == null)
            return;

        SynchronizedInfo subTable = null;
        // Only sub tables that were registered through addTable are used; the first one whose name
        // matches exactly is taken.
        for (SynchronizedInfo synchronizedInfo : this.tables) {
            if (synchronizedInfo.getTable().equals(subTableName)) {
                subTable = synchronizedInfo;
                break;
            }
        }

        if (subTable == null)
            return;

        // The form that records the source sync table is tried first. Any exception falls back to
        // the form without it.
        try {
            sourceService.insertSynTableByJoinColumn(subTable, reverseJoinColumn, join, synTable);
        } catch (Exception ex) {
            sourceService.insertSynTableByJoinColumn(subTable, reverseJoinColumn, join);
        }
    }

    public void setListener(SynchronizedListener listener) {
        this.listener = listener;
    }

    public void setListenerFactory(ObjectFactory<SynchronizedListener> listenerFactory) {
        this.listenerFactory = listenerFactory;
    }

    /**
     * With a factory, each thread gets its own listener, created on first use and cached in the
     * static ThreadLocal. Without a factory, the single set listener is returned, which may be
     * null.
     */
    private SynchronizedListener getListener() {
        if (this.listenerFactory != null) {
            SynchronizedListener listener = listenerThreadLocal.get();
            if (listener == null) {
                try {
                    // When creation fails, the error is logged and null is returned; nothing is
                    // cached, so the next call tries to create the listener again.
                    listenerThreadLocal.set(listener = this.listenerFactory.create());
                } catch (Throwable ex) {
                    if (log != null)
                        log.error(ex);
                }
            }
            return listener;
        } else
            return this.listener;
    }

    private void beforeStart(String table) {
        SynchronizedListener listener = this.getListener();
        if (listener != null)
            listener.beforeStart(table, this.source, this.target);
    }

    private void onStart(int count) {
        SynchronizedListener listener = this.getListener();
        if (listener != null)
            listener.onStart(count);
    }

    private void onEnd() {
        SynchronizedListener listener = this.getListener();
        if (listener != null)
            listener.onEnd();
    }

    private void onInsert(Map<String, Object> keys, Map<String, Object> values) {
        SynchronizedListener listener = this.getListener();
        if (listener != null)
            listener.onInsert(keys, values);
    }

    private void onUpdate(Map<String, Object> keys, Map<String, Object> values) {
        SynchronizedListener listener = this.getListener();
        if (listener != null)
            listener.onUpdate(keys, values);
    }

    private void onDelete(Map<String, Object> keys) {
        SynchronizedListener listener = this.getListener();
        if (listener != null)
            listener.onDelete(keys);
    }

    private void onError(Throwable ex) {
        SynchronizedListener listener = this.getListener();
        if (listener != null)
            listener.onError(ex);
    }

    private void onSequence(String seq) {
        SynchronizedListener listener = this.getListener();
        if (listener != null)
            listener.onSequence(seq);
    }

    /**
     * Copies existing rows to the target in pages ordered by key, resuming from the last key
     * stored on the target. Each page is written by pool tasks in chunks of 100 rows, and the
     * resume point is saved after each page. It returns false on any failure and true when
     * finished.
     */
    public boolean synData(SynchronizedInfo table) throws Exception {
        String tableName = table.getTable();
        try {
            log.info("start init data:" + tableName);
            SynchronizedService sourceService = SynchronizedService.getService(this.source);
            SynchronizedService targetService = SynchronizedService.getService(this.target);

            TableInfo tableInfo = sourceService.getTableInfo(tableName);
            List<String> keyColumns = table.getKeys();
            // A table without keys cannot be paged, so the copy reports failure and the table is
            // not marked inited.
            if (keyColumns == null || keyColumns.size() == 0)
                return false;
            Map<String, Object> lastValues = null;
            int keyCount = keyColumns.size();

            // Key types come from the source metadata and are used to convert the stored resume
            // strings back into typed values.
            List<Class<?>> keyTypes = new ArrayList<>(keyCount);
            for (String key : keyColumns) {
                keyTypes.add(tableInfo.getColumn(key).getColumnClass());
            }

            //获取上次更新的值
            String lastValueString = targetService.getLastValue(tableName);
            //转为对应类型的值
            if (lastValueString != null) {
                // The stored resume point holds the key values joined with ",,,,,". A string whose
                // part count differs from the key count is ignored, and the copy restarts from
                // null keys.
                String[] lastValueStrings = lastValueString.split(",,,,,");
                if (lastValueStrings.length == keyCount) {
                    lastValues = new HashMap<>();
                    for (int i = 0; i < keyCount; i++) {
                        lastValues.put(keyColumns.get(i), DataConvert.convertValue(keyTypes.get(i), lastValueStrings[i]));
                    }
                }
            }

            if (lastValues == null) {
                lastValues = new HashMap<>();
                for (String key : keyColumns) {
                    lastValues.put(key, null);
                }
            }

            // Example with the single key ID and maxThread 5: select * from T where `ID`>?ID and
            // `ID`<=:ID1 order by `ID` limit 500. With keys A and B, the condition compares
            // tuples: (`A`,`B`)>(?A,?B).
            StringBuilder queryBuffer = new StringBuilder("select * from " + tableName);
            queryBuffer.append(" where ");

            if (keyCount > 1)
                queryBuffer.append("(");

            //组装查询的key
            boolean first = true;
            for (String key : keyColumns) {
                if (first)
                    first = false;
                else
                    queryBuffer.append(",");
                queryBuffer.append("`").append(key).append("`");
            }
            if (keyCount > 1)
                queryBuffer.append(")");
            queryBuffer.append(">");

            if (keyCount > 1)
                queryBuffer.append("(");

            //组装值
            first = true;
            for (String key : keyColumns) {
                if (first)
                    first = false;
                else
                    queryBuffer.append(",");
                queryBuffer.append("?").append(key);
            }

            if (keyCount > 1)
                queryBuffer.append(")");

            // A key window is used only for a single key that is numeric, or when a max is
            // configured. Other tables are read page after page until a query returns no rows.
            boolean useKeyRange = keyTypes.size() == 1 && (Number.class.isAssignableFrom(keyTypes.get(0)) || table.getMax() != null);
            if (!useKeyRange && keyTypes.size() == 1)
                log.info("key type for " + tableName + " is " + keyTypes.get(0).getName());
            if (useKeyRange)
                queryBuffer.append(" and `").append(keyColumns.get(0)).append("`<=:").append(keyColumns.get(0)).append("1");

            //组装order by语句
            queryBuffer.append(" order by ");
            first = true;
            for (String key : keyColumns) {
                if (first)
                    first = false;
                else
                    queryBuffer.append(",");
                queryBuffer.append("`").append(key).append("`");
            }
            queryBuffer.append(" limit " + (100 * this.getMaxThread()));

            String minQuery = null;
            String maxQuery = null;
            if (useKeyRange) {
                minQuery = "select min(" + keyColumns.get(0) + ") as m from " + tableName + " where " + keyColumns.get(0) + ">:1";
                maxQuery = "select max(" + keyColumns.get(0) + ") as m from " + tableName;
            }

            // A configured max takes precedence; otherwise the current largest source key is read.
            long maxLimit = 0;
            if (table.getMax() != null) {
                maxLimit = table.getMax();
            } else if (maxQuery != null) {
                // A null maximum means the source table is empty, so the copy is treated as done.
                Long maxObject = DataConvert.toLong(sourceService.query0(maxQuery, Collections.emptyMap()).get(0).get("m"));
                if (maxObject == null)
                    return true;
                maxLimit = maxObject;
            }

            String query = queryBuffer.toString();
            int interval = table.getInterval();
            boolean isEmpty = false;
            while (true) {
                this.beforeStart(tableName);
                long max = -1L;
                if (useKeyRange) {
                    // Window end = last key + the table's interval, raised to the configured min
                    // when that is higher. Example: last 0 and interval 1000 give the window (0,
                    // 1000].
                    max = DataConvert.toLong(lastValues.get(keyColumns.get(0))) + interval;
                    if (table.getMin() != null && (table.getMin() > max))
                        max = table.getMin();
                    // The upper bound goes in under the key name followed by "1", matching the <=
                    // placeholder in the query.
                    lastValues.put(keyColumns.get(0) + "1", max);
                }

                final List<Map<String, Object>> records = sourceService.query(query, lastValues);
                if (records.size() == 0) {
                    if (useKeyRange) {
                        // An empty window still moves the resume point to its end. Example: with
                        // maxLimit 2500 and interval 1000, empty windows end at 1000, 2000 and
                        // 3000, and the loop stops once 3000 is past 2500.
                        targetService.updateLastValue(tableName, Long.toString(max));
                        if (maxLimit < max)
                            break;
                        else
                            lastValues.put(keyColumns.get(0), max);
                    } else {
                        // Without a key window, an empty page means every row has been read.
                        break;
                    }
                } else {
                    isEmpty = false;
                    this.onStart(records.size());
                    log.info("synchroize " + tableName + "," + records.size() + " records");
                    synchronized (this) {
                        if (threadPool == null) {
                            threadPool = new CommonThreadPool("syn");
                            threadPool.setMax(50);
                        }
                    }
                    final MutableInteger completeCount = new MutableInteger();
                    int count = 0;
                    final List<Throwable> exs = new ArrayList<>();

                    // The next page starts after the last key of this page, and the clear also
                    // removes the window bound, which is set again on the next loop.
                    if (lastValues == null) {
                        lastValues = new HashMap<>();
                    } else
                        lastValues.clear();

                    Map<String, Object> lastRecord = records.get(records.size() - 1);
                    for (String key : keyColumns)
                        lastValues.put(key, lastRecord.get(key));

                    // The page is split into chunks of 100. For example, 230 rows give tasks of
                    // 100, 100 and 30, and count ends at 3.
                    for (int i = 0; i < records.size(); ) {
                        int j = i + 100;
                        if (j > records.size())
                            j = records.size();

                        count++;
                        final List<Map<String, Object>> batch = records.subList(i, j);

                        threadPool.run(new Runnable() {
                            public void run() {
                                try {
                                    SynchronizedService sourceService0 = SynchronizedService.getService(source);
                                    SynchronizedService targetService0 = SynchronizedService.getService(target);

                                    for (Map<String, Object> record : batch) {
                                        initData(record, sourceService0, targetService0);
                                        // ROW_ is removed, and the key columns are moved out of
                                        // the record, so the record is left with data columns
                                        // only.
                                        record.remove("ROW_");
                                        Map<String, Object> keyValues = new HashMap<String, Object>();

                                        for (String key : keyColumns)
                                            keyValues.put(key, record.remove(key));

                                        // For an existing target row, the update is skipped when
                                        // the record is empty or every data value is null.
                                        if (targetService0.exists(table.getTargetTable(), keyValues)) {
                                            onUpdate(keyValues, record);
                                            if (record.size() > 0) {
                                                boolean isAllNull = true;
                                                for (Map.Entry<String, Object> entry : record.entrySet()) {
                                                    if (entry.getValue() != null) {
                                                        isAllNull = false;
                                                        break;
                                                    }
                                                }
                                                if (!isAllNull)
                                                    targetService0.updateRecord(table, keyValues, record);
                                            }
                                        } else {
                                            onInsert(keyValues, record);
                                            targetService0.insertRecord(table, keyValues, record);
                                        }
                                    }
                                } catch (Throwable ex) {
                                    // Errors are collected rather than stopping other chunks; the
                                    // first one is thrown after all chunks finish.
                                    exs.add(ex);
                                } finally {
                                    synchronized (completeCount) {
                                        completeCount.incrementAndGet();
                                        completeCount.notify();
                                    }
                                }
                            }
                        });

                        i = j;
                    }

                    // The wait checks the count again after each task's notify, until all count
                    // chunks are done.
                    synchronized (completeCount) {
                        int completed = completeCount.get();
                        if (completed != count) {
                            while (true) {
                                completeCount.wait();
                                completed = completeCount.get();
                                if (completed == count)
                                    break;
                            }
                        }
                    }

                    if (exs.size() > 0)
                        throw exs.get(0);

                    // The resume point is saved only after every chunk succeeds, so a failed page
                    // is read again on the next run.
                    StringBuilder buffer = new StringBuilder();
                    for (String key : keyColumns) {
                        if (buffer.length() > 0)
                            buffer.append(",,,,,");
                        buffer.append(DataConvert.toString(lastValues.get(key)));
                    }
                    targetService.updateLastValue(tableName, buffer.toString());

                    this.onEnd();
                }
            }

            return true;
        } catch (Throwable ex) {
            // Any failure ends the copy; it is logged, passed to the listener, and reported as
            // false, so the table is not marked inited.
            log.error("syn table:" + tableName + " failed", ex);
            this.onError(ex);
            return false;
        }
    }

    /**
     * Each Path value is replaced by a new Path. Its stream is read from the source, written to
     * the target, and the path the target returns is stored. Other values and a null map are left
     * unchanged.
     */
    public void initData(Map<String, Object> data, SynchronizedService sourceService, SynchronizedService targetService) throws Exception {
        if (data != null) {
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
