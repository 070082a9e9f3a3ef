/*
 * Tests DataSynchronizer end to end and provides static helpers that DataSynchronizerOptionsTest
 * reuses. struct builds a SynchronizedStruct from a source to db.target, with change tables in
 * db.syn, a 200 ms interval and an initial copy for every table. synchronizer constructs and inits
 * a DataSynchronizer, and waitForRows polls for tests that run it in the background. Each test
 * prepares source tables, may adjust the struct or the stored state through SynchronizedService,
 * then runs one or more passes and asserts on target, source, backup or change-table rows.
 */
package net.galnenia.datasyn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.galnenia.commons.log.LogManager;

class DataSynchronizerTest {

	/**
	 * Polls up to 100 times, 200 ms apart, for about 20 seconds, until the rows equal expected.
	 */
	static List<String> waitForRows(TestDatabases db, String sql, List<String> expected) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				// A match breaks before the sleep, so it costs no extra wait; the method returns a
				// fresh read rather than a flag, so a failing assert prints the actual rows.
				if (db.rows(sql).equals(expected)) {
					break;
				}
			} catch (Exception ex) {
				// the table is not there yet
			}
			Thread.sleep(200);
		}
		return db.rows(sql);
	}

	/**
	 * Every table gets initData true; tests that want no initial copy turn it off afterwards.
	 */
	static SynchronizedStruct struct(TestDatabases db, String source, String... tables) {
		SynchronizedStruct struct = new SynchronizedStruct();
		struct.setSource(source);
		struct.setTarget(db.target);
		struct.setSynSchema(db.syn);
		struct.setInterval(200);
		for (String table : tables) {
			struct.addTable(table);
			// addTable takes only a name, so the flag is set on the entry just appended, the last
			// in the list.
			struct.getTables().get(struct.getTables().size() - 1).setInitData(true);
		}
		return struct;
	}

	/**
	 * Configures the services with no extra objects before building, for tests that need nothing
	 * more.
	 */
	private DataSynchronizer synchronizer(TestDatabases db, String... tables) throws Exception {
		db.config("");
		return synchronizer(struct(db, db.source, tables));
	}

	/**
	 * init runs here, before any test change; the condition test sees change rows right after it,
	 * with no synchronize in between.
	 */
	static DataSynchronizer synchronizer(SynchronizedStruct struct) throws Exception {
		DataSynchronizer synchronizer = new DataSynchronizer(struct, LogManager.getLog("test"));
		synchronizer.init();
		return synchronizer;
	}

	@Test
	void runStartsTheNamedContainerPastAMissingDataSource() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "insert into " + db.source + ".orders values (1,'pen'),(2,'book')");
			// Both structs come from this XML template; %s receives the source.
			String table = "<object class='net.galnenia.datasyn.SynchronizedInfo'><property name='table' value='orders'/><property name='initData' value='true'/></object>";
			String struct = "<object class='net.galnenia.datasyn.SynchronizedStruct'><property name='source' value='%s'/><property name='target' value='" + db.target
					+ "'/><property name='synSchema' value='" + db.syn + "'/><property name='tables'><list>" + table + "</list></property></object>";
			// The first synchronizer reads from a source named nowhere, which has no data source;
			// its failure must not stop the second from copying both rows.
			db.config("<object class='net.galnenia.datasyn.SynchronizedContainer' name='task'><property name='synchronizers'><list>" + String.format(struct, "nowhere")
					+ String.format(struct, db.source) + "</list></property></object>");
			DataSynchronizedStart start = new DataSynchronizedStart();
			start.setName("task");
			start.run();
			// The copy is awaited by polling because run does not wait for it.
			assertEquals(List.of("1,pen", "2,book"), waitForRows(db, "select * from " + db.target + ".orders order by ID", List.of("1,pen", "2,book")));
		}
	}

	@Test
	void runOfASetContainerCarriesTableModeChanges() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "insert into " + db.source + ".orders values (1,'pen'),(2,'book')");
			db.config("");
			SynchronizedContainer container = new SynchronizedContainer();
			container.setSynchronizers(List.of(struct(db, db.source, "orders")));
			DataSynchronizedStart start = new DataSynchronizedStart();
			// The container is set directly instead of being looked up by name.
			start.setContainer(container);
			start.run();
			String target = "select * from " + db.target + ".orders order by ID";
			assertEquals(List.of("1,pen", "2,book"), waitForRows(db, target, List.of("1,pen", "2,book")));
			// After the initial copy, an insert, an update and a delete in the source must all
			// reach the running target: 3 added, 1 renamed, 2 removed.
			db.execute("insert into " + db.source + ".orders values (3,'ink')", "update " + db.source + ".orders set NAME='pencil' where ID=1", "delete from " + db.source + ".orders where ID=2");
			assertEquals(List.of("1,pencil", "3,ink"), waitForRows(db, target, List.of("1,pencil", "3,ink")));
		}
	}

	@Test
	void numericKeyCopyPagesByKeyWindowsFromTheStoredKey() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key)", "insert into " + db.source + ".orders values (1),(2),(3),(25000)");
			DataSynchronizer synchronizer = synchronizer(db, "orders");
			// Storing 2 as the last copied key makes the pass start after it, so 1 and 2 are not
			// copied, and the wide gap up to 25000 must still be crossed.
			SynchronizedService.getService(db.target).updateLastValue("orders", "2");
			synchronizer.synchronize();
			assertEquals(List.of("3", "25000"), db.rows("select * from " + db.target + ".orders order by ID"));
		}
	}

	@Test
	void compositeKeyCopyPagesByKeyOrderFromTheStoredKey() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".pairs(A varchar(10), B int, primary key(A, B))", "insert into " + db.source + ".pairs values ('x',1),('x',2),('y',1)");
			DataSynchronizer synchronizer = synchronizer(db, "pairs");
			// A two-column key is stored as x,,,,,1. Copying resumes after (x,1), so (x,2) and
			// (y,1) follow, and the stored key becomes that of the last copied row, y,,,,,1.
			SynchronizedService.getService(db.target).updateLastValue("pairs", "x,,,,,1");
			synchronizer.synchronize();
			assertEquals(List.of("x,2", "y,1"), db.rows("select * from " + db.target + ".pairs order by A, B"));
			assertEquals("y,,,,,1", SynchronizedService.getService(db.target).getLastValue("pairs"));
		}
	}

	@Test
	void tableModeWithoutASyncSchemaIsCopiedAndTheSourceStaysWritable() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key)", "insert into " + db.source + ".orders values (1)");
			db.config("");
			SynchronizedStruct struct = struct(db, db.source, "orders");
			// With no change schema the table is still copied once.
			struct.setSynSchema(null);
			synchronizer(struct).synchronize();
			// These statements must run on the source without error; no later pass runs, so the
			// target keeps only row 1.
			db.execute("insert into " + db.source + ".orders values (2)", "update " + db.source + ".orders set ID=3 where ID=2", "delete from " + db.source + ".orders where ID=3");
			assertEquals(List.of("1"), db.rows("select * from " + db.target + ".orders"));
		}
	}

	@Test
	void tableWithoutPrimaryKeyIsLeftOutAndTheOthersSynchronize() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".notes(TEXT varchar(50))", "create table " + db.source + ".orders(ID int primary key)", "insert into " + db.source + ".orders values (1)");
			// notes has no primary key; it is skipped without failing the run, and orders is still
			// copied.
			synchronizer(db, "notes", "orders").synchronize();
			assertEquals(List.of("1"), db.rows("select * from " + db.target + ".orders"));
			// notes is not created on the target.
			assertEquals(List.of("0"), db.rows("select count(*) from information_schema.tables where table_schema='" + db.target + "' and table_name='notes'"));
		}
	}

	@Test
	void columnModeInitialCopyWritesOnlyTheListedColumns() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50), SECRET varchar(50))", "insert into " + db.source + ".orders values (1,'pen','a')");
			db.config("");
			SynchronizedStruct struct = struct(db, db.source, "orders");
			// Column mode with the flag column SYNFLAG and NAME as the only listed column.
			struct.getTables().get(0).setMode(SynchronizeMode.column);
			struct.getTables().get(0).setSynColumn("SYNFLAG");
			struct.getTables().get(0).setColumns(List.of("NAME"));
			synchronizer(struct).synchronize();
			// The target gets the key ID and NAME but not SECRET, and the table is recorded as
			// initialised on the target service.
			assertEquals(List.of("1,pen"), db.rows("select * from " + db.target + ".orders"));
			assertTrue(SynchronizedService.getService(db.target).isInited("orders"));
		}
	}

	@Test
	void columnModeFailedChangeKeepsANegatedFlagUntilItIsWritten() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "insert into " + db.source + ".orders values (1,'pen')");
			db.config("");
			SynchronizedStruct struct = struct(db, db.source, "orders");
			struct.getTables().get(0).setMode(SynchronizeMode.column);
			struct.getTables().get(0).setSynColumn("SYNFLAG");
			DataSynchronizer synchronizer = synchronizer(struct);
			synchronizer.synchronize();
			// Shrinking the target NAME to 3 characters makes the 6-character pencil fail to
			// write.
			db.execute("alter table " + db.target + ".orders modify NAME varchar(3)", "update " + db.source + ".orders set NAME='pencil'");
			synchronizer.synchronize();
			// The source now carries SYNFLAG as its third column; the failed row keeps -2, the
			// negated flag.
			assertEquals(List.of("1,pencil,-2"), db.rows("select * from " + db.source + ".orders"));
			db.execute("alter table " + db.target + ".orders modify NAME varchar(50)");
			// Once the column is wide again, the next pass writes the row and the flag returns to
			// 0.
			synchronizer.synchronize();
			assertEquals(List.of("1,pencil"), db.rows("select * from " + db.target + ".orders"));
			assertEquals(List.of("1,pencil,0"), db.rows("select * from " + db.source + ".orders"));
		}
	}

	@Test
	void backupKeepsEachTargetRowBeforeItIsOverwrittenOrDeleted() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "insert into " + db.source + ".orders values (1,'pen'),(2,'book')");
			db.config("");
			SynchronizedStruct struct = struct(db, db.source, "orders");
			// The struct takes the backup schema, the table flag turns backup on, and the target
			// table is named orders_copy.
			struct.setBackup(db.backup);
			struct.getTables().get(0).setBackup(true);
			struct.getTables().get(0).setTargetTable("orders_copy");
			DataSynchronizer synchronizer = synchronizer(struct);
			synchronizer.synchronize();
			db.execute("update " + db.source + ".orders set NAME='pencil' where ID=1", "delete from " + db.source + ".orders where ID=2", "insert into " + db.source + ".orders values (3,'ink')");
			synchronizer.synchronize();
			// The backup table keeps the source name orders and the old values of rows 1 and 2,
			// each with SYNTIME_ set; row 3 is absent because it overwrote nothing.
			assertEquals(List.of("1,pen,1", "2,book,1"), db.rows("select ID, NAME, SYNTIME_ is not null from " + db.backup + ".orders order by ID"));
			assertEquals(List.of("1,pencil", "3,ink"), db.rows("select * from " + db.target + ".orders_copy order by ID"));
		}
	}

	@Test
	void subTableRowsQueuedByAParentRecordItAndDoNotQueueItBack() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "create table " + db.source + ".items(ID int primary key, ORDER_ID int)",
					"insert into " + db.source + ".orders values (1,'pen')", "insert into " + db.source + ".items values (10,1),(11,1),(12,2)");
			db.config("");
			SynchronizedStruct struct = struct(db, db.source, "orders", "items");
			// The orders entry names items with join column ID and reverse column ORDER_ID; the
			// items entry names orders with the two swapped.
			SubSynchronizedInfo items = new SubSynchronizedInfo();
			items.setSubTableName("items");
			items.setJoinColumn("ID");
			items.setReverseJoinColumn("ORDER_ID");
			SubSynchronizedInfo orders = new SubSynchronizedInfo();
			orders.setSubTableName("orders");
			orders.setJoinColumn("ORDER_ID");
			orders.setReverseJoinColumn("ID");
			struct.getTables().get(0).setSubSynchronizedInfos(List.of(items));
			struct.getTables().get(1).setSubSynchronizedInfos(List.of(orders));
			// items gets no initial copy, so only queued items reach the target.
			struct.getTables().get(1).setInitData(false);
			DataSynchronizer synchronizer = synchronizer(struct);
			db.execute("update " + db.source + ".orders set NAME='pencil'");
			// Synchronizing only orders queues items 10 and 11, whose ORDER_ID is 1, as updates
			// with SYNTABLE_ orders; item 12 belongs to order 2 and is left out.
			synchronizer.synchronize(struct.getTables().get(0));
			assertEquals(List.of("10,1,orders", "11,1,orders"), db.rows("select ID, SYNACTION_, SYNTABLE_ from " + db.syn + ".items order by ID"));
			synchronizer.synchronize();
			assertEquals(List.of("10,1", "11,1"), db.rows("select * from " + db.target + ".items order by ID"));
			// Writing those items does not queue order 1 again through the reverse link.
			assertEquals(List.of(), db.rows("select * from " + db.syn + ".orders"));
		}
	}

	@Test
	void insertOnlyTableChecksExistenceOnItsExistsKeys() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".codes(ID int primary key, CODE varchar(10))");
			db.config("");
			SynchronizedStruct struct = struct(db, db.source, "codes");
			struct.getTables().get(0).setInitData(false);
			struct.getTables().get(0).setInsertOnly(true);
			struct.getTables().get(0).setExistsKeys(List.of("CODE"));
			DataSynchronizer synchronizer = synchronizer(struct);
			// The target already holds (5,'A'); the source inserts 1 with A and 2 with B.
			db.execute("insert into " + db.target + ".codes values (5,'A')", "insert into " + db.source + ".codes values (1,'A'),(2,'B')");
			synchronizer.synchronize();
			db.execute("update " + db.source + ".codes set CODE='C' where ID=2");
			synchronizer.synchronize();
			// Row 1 is skipped because CODE A exists on the target, row 2 is copied, and the later
			// update to C is not carried because the table is insert only.
			assertEquals(List.of("2,B", "5,A"), db.rows("select * from " + db.target + ".codes order by ID"));
		}
	}
}
