/*
 * Integration tests of the synchronizer against the live schemas supplied by TestDatabases:
 * source, target, sync and backup. Most tests build a DataSynchronizer through the helpers and
 * register entries that copy existing rows on the first pass. They call synchronize, change the
 * source, synchronize again, and compare target rows read back as comma-joined strings. One test
 * goes instead through an XML configuration started by name, and polls for its result. Each test
 * closes its TestDatabases in try-with-resources, so its schemas do not outlive it.
 */
package net.galnenia.datasyn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataSynchronizerTest {

	/**
	 * Builds the XML object for one struct by plain concatenation, so a value holding a single
	 * quote would break the markup. The tables argument must already be a run of table() objects.
	 */
	static String struct(String source, String target, String tables) {
		return "<object class='net.galnenia.datasyn.SynchronizedStruct'><property name='source' value='" + source + "'/><property name='target' value='" + target
				+ "'/><property name='tables'><list>" + tables + "</list></property></object>";
	}

	/**
	 * Each table object also sets initData to true, so its existing rows are copied on the first
	 * pass.
	 */
	static String table(String name, String synSchema) {
		return "<object class='net.galnenia.datasyn.SynchronizedInfo'><property name='table' value='" + name + "'/><property name='synSchema' value='" + synSchema
				+ "'/><property name='initData' value='true'/></object>";
	}

	/**
	 * Polls up to 100 times, 200 ms apart (about 20 seconds), until the query returns exactly
	 * count rows. An exception on one attempt, such as the table not existing yet, is swallowed
	 * and the loop waits again.
	 */
	static List<String> waitForRows(TestDatabases db, String sql, int count) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				List<String> rows = db.rows(sql);
				if (rows.size() == count) {
					return rows;
				}
			} catch (Exception ex) {
				// the table is not there yet
			}
			// Reached both after an error and after a row count that did not match.
			Thread.sleep(200);
		}
		// The final query runs unguarded, so a lasting failure surfaces as an exception and a
		// wrong count surfaces in the caller's assertion.
		return db.rows(sql);
	}

	private DataSynchronizer synchronizer(TestDatabases db, SynchronizedInfo... tables) throws Exception {
		return synchronizer(db, null, tables);
	}

	/**
	 * Passes backup through as null when the two-argument overload is used. init runs before any
	 * table is added, the same order the path-value test follows.
	 */
	private DataSynchronizer synchronizer(TestDatabases db, String backup, SynchronizedInfo... tables) throws Exception {
		db.config("");
		DataSynchronizer synchronizer = new DataSynchronizer(db.source, db.target, backup, false);
		synchronizer.init();
		for (SynchronizedInfo table : tables) {
			synchronizer.addTable(table);
		}
		return synchronizer;
	}

	/**
	 * A default entry that queues changes in db.syn and copies existing rows on the first pass;
	 * tests change fields on it afterwards to pick other behaviours.
	 */
	private SynchronizedInfo info(String table, TestDatabases db) {
		SynchronizedInfo info = new SynchronizedInfo();
		info.setTable(table);
		info.setSynSchema(db.syn);
		info.setInitData(true);
		return info;
	}

	/**
	 * The container named task lists two synchronizers, and the first names a source, nowhere,
	 * that does not exist. The expected rows show the second still copies orders, so one failing
	 * synchronizer does not stop the run.
	 */
	@Test
	void runStartsTheNamedContainerPastAMissingDataSource() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "insert into " + db.source + ".orders values (1,'pen'),(2,'book')");
			db.config("<object class='net.galnenia.datasyn.SynchronizedContainer' name='task'><property name='synchronizers'><list>" + struct("nowhere", db.target, table("orders", db.syn))
					+ struct(db.source, db.target, table("orders", db.syn)) + "</list></property></object>");
			DataSynchronizedStart start = new DataSynchronizedStart();
			start.setName("task");
			start.run();
			assertEquals(List.of("1,pen", "2,book"), waitForRows(db, "select * from " + db.target + ".orders order by ID", 2));
		}
	}

	/**
	 * The source gets IDs 1 to 75 from the seq_1_to_75 table. With the stored last key set to 20,
	 * the copy starts after it: 75 - 20 = 55 rows, from 21 to 75. The stored key then advances to
	 * 75 and the table counts as initialized.
	 */
	@Test
	void initialCopyResumesFromTheStoredKeyAcrossPages() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))",
					"insert into " + db.source + ".orders select seq, concat('n', seq) from " + db.source + ".seq_1_to_75");
			DataSynchronizer synchronizer = synchronizer(db, info("orders", db));
			SynchronizedService.getService(db.target).updateLastValue("orders", "20");
			synchronizer.synchronize();
			assertEquals(List.of("55,21,75"), db.rows("select count(*), min(ID), max(ID) from " + db.target + ".orders"));
			assertEquals("75", SynchronizedService.getService(db.target).getLastValue("orders"));
			assertTrue(SynchronizedService.getService(db.target).isInited("orders"));
		}
	}

	/**
	 * The second pass must replay an insert of 3, an update of 1 and a delete of 2 made after the
	 * initial copy. It must then leave the queue table in the sync schema empty.
	 */
	@Test
	void tableModeChangesReachTheTarget() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "insert into " + db.source + ".orders values (1,'pen'),(2,'book')");
			DataSynchronizer synchronizer = synchronizer(db, info("orders", db));
			synchronizer.synchronize();
			db.execute("insert into " + db.source + ".orders values (3,'ink')", "update " + db.source + ".orders set NAME='pencil' where ID=1", "delete from " + db.source + ".orders where ID=2");
			synchronizer.synchronize();
			assertEquals(List.of("1,pencil", "3,ink"), db.rows("select * from " + db.target + ".orders order by ID"));
			assertEquals(List.of(), db.rows("select * from " + db.syn + ".orders"));
		}
	}

	/**
	 * The column types must be recreated in full, or datetime(3) would lose its milliseconds. AT
	 * is cast to char so the comparison sees the exact stored text.
	 */
	@Test
	void enumTinytextAndFractionalSecondsAreCopiedWithTheirFullTypes() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".kinds(ID int primary key, STATE enum('new','done'), NOTE tinytext, AT datetime(3))",
					"insert into " + db.source + ".kinds values (1,'new','a','2026-01-02 03:04:05.123'),(2,'done','b','2026-01-02 03:04:05.456')");
			synchronizer(db, info("kinds", db)).synchronize();
			assertEquals(List.of("1,new,a,2026-01-02 03:04:05.123", "2,done,b,2026-01-02 03:04:05.456"), db.rows("select ID,STATE,NOTE,cast(AT as char) from " + db.target + ".kinds order by ID"));
		}
	}

	/**
	 * With no sync schema the source writes must still succeed, since execute would throw
	 * otherwise. The insert, update and delete cancel out, so the target keeps only row 1 either
	 * way.
	 */
	@Test
	void tableModeWithoutASyncSchemaIsCopiedAndTheSourceStaysWritable() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key)", "insert into " + db.source + ".orders values (1)");
			SynchronizedInfo info = info("orders", db);
			info.setSynSchema(null);
			synchronizer(db, info).synchronize();
			db.execute("insert into " + db.source + ".orders values (2)", "update " + db.source + ".orders set ID=3 where ID=2", "delete from " + db.source + ".orders where ID=3");
			assertEquals(List.of("1"), db.rows("select * from " + db.target + ".orders"));
		}
	}

	/**
	 * notes has no primary key, so no table for it may appear in the target, while orders is still
	 * copied.
	 */
	@Test
	void tableWithoutPrimaryKeyIsLeftOutAndTheOthersSynchronize() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".notes(TEXT varchar(50))", "create table " + db.source + ".orders(ID int primary key)", "insert into " + db.source + ".orders values (1)");
			synchronizer(db, info("notes", db), info("orders", db)).synchronize();
			assertEquals(List.of("1"), db.rows("select * from " + db.target + ".orders"));
			assertEquals(List.of("0"), db.rows("select count(*) from information_schema.tables where table_schema='" + db.target + "' and table_name='notes'"));
		}
	}

	/**
	 * Column mode copies only the key and the listed NAME column, so SECRET never reaches the
	 * target. The source gains the SYNFLAG column, shown as its fourth value.
	 */
	@Test
	void columnModeCopiesTheListedColumnsAndCarriesFlaggedInsertsAndUpdates() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50), SECRET varchar(50))", "insert into " + db.source + ".orders values (1,'pen','a'),(2,'book','b')");
			SynchronizedInfo info = info("orders", db);
			info.setMode(SynchronizeMode.column);
			info.setSynColumn("SYNFLAG");
			info.setColumns(List.of("NAME"));
			DataSynchronizer synchronizer = synchronizer(db, info);
			synchronizer.synchronize();
			assertEquals(List.of("1,pen", "2,book"), db.rows("select * from " + db.target + ".orders order by ID"));
			assertTrue(SynchronizedService.getService(db.target).isInited("orders"));
			db.execute("update " + db.source + ".orders set NAME='pencil' where ID=1", "insert into " + db.source + ".orders(ID,NAME) values (3,'ink')");
			// The updated row 1 is expected with flag 2 and the inserted row 3 with flag 1. Row 2
			// is left out of this check.
			assertEquals(List.of("1,pencil,a,2", "3,ink,null,1"), db.rows("select * from " + db.source + ".orders where ID<>2 order by ID"));
			synchronizer.synchronize();
			assertEquals(List.of("1,pencil", "2,book", "3,ink"), db.rows("select * from " + db.target + ".orders order by ID"));
			// After the second pass every source row's flag is back to 0.
			assertEquals(List.of("0", "0", "0"), db.rows("select SYNFLAG from " + db.source + ".orders"));
		}
	}

	/**
	 * Narrowing the target column to varchar(3) makes replaying 'pencil' fail. The queue row must
	 * stay with SYNSTATE_ 1, and after widening the column the next pass applies it and empties
	 * the queue.
	 */
	@Test
	void failedChangeStaysQueuedAndIsRetriedUntilItSucceeds() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "insert into " + db.source + ".orders values (1,'pen')");
			DataSynchronizer synchronizer = synchronizer(db, info("orders", db));
			synchronizer.synchronize();
			db.execute("alter table " + db.target + ".orders modify NAME varchar(3)", "update " + db.source + ".orders set NAME='pencil'");
			synchronizer.synchronize();
			assertEquals(List.of("1,1"), db.rows("select ID, SYNSTATE_ from " + db.syn + ".orders"));
			db.execute("alter table " + db.target + ".orders modify NAME varchar(50)");
			synchronizer.synchronize();
			assertEquals(List.of("1,pencil"), db.rows("select * from " + db.target + ".orders"));
			assertEquals(List.of(), db.rows("select * from " + db.syn + ".orders"));
		}
	}

	/**
	 * The target table is renamed orders_copy, while the backup table keeps the source name
	 * orders. Rows 1 and 2 are saved as they were before the update and the delete, each with a
	 * 32-character BAKID_ and both timestamps set. The inserted row 3 overwrote nothing, so it has
	 * no backup row. The backup table must also carry the four listed indexes.
	 */
	@Test
	void backupKeepsEachTargetRowBeforeItIsOverwrittenOrDeleted() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "insert into " + db.source + ".orders values (1,'pen'),(2,'book')");
			SynchronizedInfo info = info("orders", db);
			info.setBackup(true);
			info.setTargetTable("orders_copy");
			DataSynchronizer synchronizer = synchronizer(db, db.backup, info);
			synchronizer.synchronize();
			db.execute("update " + db.source + ".orders set NAME='pencil' where ID=1", "delete from " + db.source + ".orders where ID=2", "insert into " + db.source + ".orders values (3,'ink')");
			synchronizer.synchronize();
			assertEquals(List.of("1,pencil", "3,ink"), db.rows("select * from " + db.target + ".orders_copy order by ID"));
			assertEquals(List.of("1,pen,1", "2,book,1"), db.rows("select ID, NAME, length(BAKID_)=32 and BAKTIME_ is not null and SYNTIME_ is not null from " + db.backup + ".orders order by ID"));
			assertEquals(List.of("IX_orders_BAKTIME_", "IX_orders_PK", "IX_orders_SYNTIME_", "PRIMARY"), db.rows("select distinct index_name from information_schema.statistics where table_schema='" + db.backup + "' order by 1"));
		}
	}

	/**
	 * Neither table copies initial rows, and details itself is never changed. Its row still
	 * reaches the target because the update to orders queues the details row whose ORDER_ID equals
	 * the order's ID, 1.
	 */
	@Test
	void changeToAParentQueuesTheSubTableRowKeyedByTheJoinColumn() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "create table " + db.source + ".details(ORDER_ID int primary key, NOTE varchar(50))",
					"insert into " + db.source + ".orders values (1,'pen')", "insert into " + db.source + ".details values (1,'blue')");
			SubSynchronizedInfo sub = new SubSynchronizedInfo();
			sub.setSubTableName("details");
			sub.setJoinColumn("ID");
			sub.setReverseJoinColumn("ORDER_ID");
			SynchronizedInfo orders = info("orders", db);
			orders.setInitData(false);
			orders.setSubSynchronizedInfos(List.of(sub));
			SynchronizedInfo details = info("details", db);
			details.setInitData(false);
			DataSynchronizer synchronizer = synchronizer(db, orders, details);
			db.execute("update " + db.source + ".orders set NAME='pencil'");
			synchronizer.synchronize();
			assertEquals(List.of("1,blue"), db.rows("select * from " + db.target + ".details"));
		}
	}

	/**
	 * With insertOnly set, the update to 'pencil' is not carried, so the target keeps 'pen' while
	 * the new row 2 arrives.
	 */
	@Test
	void insertOnlyTableGetsNewRowsButNoUpdates() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "insert into " + db.source + ".orders values (1,'pen')");
			SynchronizedInfo info = info("orders", db);
			info.setInsertOnly(true);
			DataSynchronizer synchronizer = synchronizer(db, info);
			synchronizer.synchronize();
			db.execute("update " + db.source + ".orders set NAME='pencil'", "insert into " + db.source + ".orders values (2,'book')");
			synchronizer.synchronize();
			assertEquals(List.of("1,pen", "2,book"), db.rows("select * from " + db.target + ".orders order by ID"));
		}
	}

	/**
	 * pathDocs prepares the docs table and returns the directory that the target's copied files
	 * are resolved against. The DOC value read from the target must be a Path whose relative path
	 * names a copy holding "hello".
	 */
	@Test
	void pathValueIsCopiedToTheTargetStoreAndPointedAtTheCopy() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			File to = db.pathDocs();
			DataSynchronizer synchronizer = new DataSynchronizer(db.source, db.target, null, false);
			synchronizer.init();
			synchronizer.addTable(info("docs", db));
			synchronizer.synchronize();
			Path copy = (Path) SynchronizedService.getService(db.target).query0("select DOC from docs", Map.of()).get(0).get("DOC");
			assertEquals("hello", Files.readString(new File(to, copy.getPath()).toPath()));
		}
	}
}
