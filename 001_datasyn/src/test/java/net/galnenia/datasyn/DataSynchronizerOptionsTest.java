/*
 * Runs DataSynchronizer against real databases through TestDatabases and reuses the struct,
 * synchronizer and waitForRows helpers of DataSynchronizerTest. Each test opens TestDatabases in
 * try-with-resources, creates and fills source tables, and calls db.config with any extra object
 * definitions (empty when none are needed). It then builds a SynchronizedStruct and runs init
 * through synchronizer before making the changes it wants captured. Finally it calls synchronize
 * once or more, or start and stop, and asserts on rows of the target schema, on the change tables
 * in db.syn, or on files. Queued changes carry SYNACTION_ 0 for insert, 1 for update and 2 for
 * delete.
 */
package net.galnenia.datasyn;

import static net.galnenia.datasyn.DataSynchronizerTest.struct;
import static net.galnenia.datasyn.DataSynchronizerTest.synchronizer;
import static net.galnenia.datasyn.DataSynchronizerTest.waitForRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Part 1's own jobs: two-way sync, trigger options, parallel modes, file columns, all tables, Path
 * values and sequences.
 */
class DataSynchronizerOptionsTest {

	@Test
	void twoWayChangesCrossOnceWhileUnilateralWritesAreNotTagged() throws Exception {
		// SECOND_URL puts the target schema on a second database, so db.targetUrl differs from
		// TestDatabases.URL and each side is queried for its own db.syn change tables.
		try (TestDatabases db = new TestDatabases(TestDatabases.SECOND_URL)) {
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "create table " + db.source + ".logs(ID int primary key)",
					"insert into " + db.source + ".orders values (1,'pen')");
			db.config("");
			SynchronizedStruct forth = struct(db, db.source, "orders", "logs");
			// logs is the second table added, so it sits at index 1; being unilateral, the
			// synchronizer's writes into the target logs are not tagged, so the target's own
			// trigger queues them.
			forth.getTables().get(1).setUnilateral(true);
			DataSynchronizer there = synchronizer(forth);
			// The first pass copies the initial row 1, so both sides start equal.
			there.synchronize();
			// back reads from the target schema and writes into the source; initData false keeps
			// it from copying rows that are already in place.
			SynchronizedStruct back = struct(db, db.target, "orders", "logs");
			back.setTarget(db.source);
			back.getTables().forEach(table -> table.setInitData(false));
			// home is created before the edits below, so the target-side update of row 1 is
			// captured.
			DataSynchronizer home = synchronizer(back);
			db.execute("insert into " + db.source + ".orders values (2,'book')", "insert into " + db.source + ".logs values (7)");
			db.executeOn(db.targetUrl, "update " + db.target + ".orders set NAME='pencil' where ID=1");
			// This pass writes row 2 and log 7 into the target. Row 2 is written with the tag, so
			// the target's syn.orders holds only the local update of row 1 (1,1). Log 7 is written
			// untagged, so it shows up as a queued insert (7,0).
			there.synchronize();
			assertEquals(List.of("1,1"), db.rows(db.targetUrl, "select ID, SYNACTION_ from " + db.syn + ".orders"));
			assertEquals(List.of("7,0"), db.rows(db.targetUrl, "select ID, SYNACTION_ from " + db.syn + ".logs"));
			// Carrying the target's queue home writes pencil into source row 1 with the tag, so
			// the source change table stays empty instead of queueing the change back.
			home.synchronize();
			assertEquals(List.of(), db.rows("select * from " + db.syn + ".orders"));
			// Both databases must end with the same two rows.
			for (String url : List.of(TestDatabases.URL, db.targetUrl)) {
				String schema = url.equals(TestDatabases.URL) ? db.source : db.target;
				assertEquals(List.of("1,pencil", "2,book"), db.rows(url, "select * from " + schema + ".orders order by ID"));
			}
		}
	}

	@Test
	void conditionLimitsQueuedChangesAndMergeRepeatQueuesRepeatedUpdatesOnce() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key, AMOUNT int)", "insert into " + db.source + ".orders values (1,5),(2,20)");
			db.config("");
			SynchronizedStruct struct = struct(db, db.source, "orders");
			// The condition is written with :new and filters inserts, updates and deletes alike;
			// merge repeat skips an update while a change of the same key is still pending.
			struct.getTables().get(0).setCondition(":new.AMOUNT>10");
			struct.getTables().get(0).setMergeRepeat(true);
			synchronizer(struct);
			db.execute("insert into " + db.source + ".orders values (3,5),(4,30)", "update " + db.source + ".orders set AMOUNT=AMOUNT+1",
					"update " + db.source + ".orders set AMOUNT=AMOUNT+1", "delete from " + db.source + ".orders");
			// Trace: the insert queues only 4 (30>10). The first update gives 1→6, 2→21, 3→6,
			// 4→31; it queues 2 as an update, while 4 is skipped because its insert is pending.
			// The second update queues nothing, since 2 and 4 are both pending. The delete queues
			// 2 and 4, whose amounts 22 and 32 pass, even with their updates pending.
			assertEquals(List.of("4,0", "2,1", "2,2", "4,2"), db.rows("select ID, SYNACTION_ from " + db.syn + ".orders order by SYNID_"));
		}
	}

	@Test
	void parallelRangesAndPooledCopyLeaveTheTargetAsASerialRunWould() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			// The seq_1_to_1200 table supplies the numbers 1 to 1200, so the source starts with
			// 1200 rows.
			db.execute("create table " + db.source + ".orders(ID int primary key, NAME varchar(50))", "insert into " + db.source + ".orders select seq, 'a' from " + db.source + ".seq_1_to_1200");
			db.config("");
			SynchronizedStruct struct = struct(db, db.source, "orders");
			// A record count of 20 and at most 3 threads make both passes run in parallel; the
			// asserts check only that the result matches a serial copy.
			struct.setParallelRecordCount(20);
			struct.setMaxThread(3);
			DataSynchronizer synchronizer = synchronizer(struct);
			synchronizer.synchronize();
			assertEquals(List.of("1200"), db.rows("select count(*) from " + db.target + ".orders"));
			// After this the source holds a 1100, b 100 and c 100; equal per-NAME counts on the
			// target show that no change was lost or doubled.
			db.execute("update " + db.source + ".orders set NAME='b' where ID<=100", "insert into " + db.source + ".orders select seq, 'c' from " + db.source + ".seq_1201_to_1300");
			synchronizer.synchronize();
			String summary = "select NAME, count(*) from %s.orders group by NAME order by NAME";
			assertEquals(db.rows(String.format(summary, db.source)), db.rows(String.format(summary, db.target)));
			// An empty change table shows that every queued change was consumed.
			assertEquals(List.of(), db.rows("select * from " + db.syn + ".orders"));
		}
	}

	@Test
	void parallelStartGivesEachTableItsOwnThread() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key)", "create table " + db.source + ".items(ID int primary key)");
			db.config("");
			SynchronizedStruct struct = struct(db, db.source, "orders", "items");
			// With parallel set, start gives each table its own thread.
			struct.setParallel(true);
			DataSynchronizer synchronizer = synchronizer(struct);
			// start runs in the background, so the asserts poll with waitForRows; stop in finally
			// ends the threads even when an assert fails.
			synchronizer.start();
			try {
				db.execute("insert into " + db.source + ".orders values (1)", "insert into " + db.source + ".items values (2)");
				assertEquals(List.of("1"), waitForRows(db, "select * from " + db.target + ".orders", List.of("1")));
				assertEquals(List.of("2"), waitForRows(db, "select * from " + db.target + ".items", List.of("2")));
			} finally {
				synchronizer.stop();
			}
		}
	}

	@Test
	void fileColumnCopiesTheNamedFileBetweenFileServices() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			File from = Files.createTempDirectory("from").toFile();
			File to = Files.createTempDirectory("to").toFile();
			// The file sits in a subdirectory, so the relative path doc/a.txt has to be kept on
			// the far side.
			new File(from, "doc").mkdir();
			Files.writeString(new File(from, "doc/a.txt").toPath(), "hello");
			db.execute("create table " + db.source + ".docs(ID int primary key, FILE varchar(100))");
			// Two CommonFileService objects named from and to, each rooted at one temp directory;
			// the table refers to them by these names.
			db.config("<object class='net.galnenia.commons.file.CommonFileService' name='from'><property name='root' value='" + from + "'/></object>"
					+ "<object class='net.galnenia.commons.file.CommonFileService' name='to'><property name='root' value='" + to + "'/></object>");
			SynchronizedStruct struct = struct(db, db.source, "docs");
			struct.getTables().get(0).setFileColumns(List.of("FILE"));
			struct.getTables().get(0).setFileSource("from");
			struct.getTables().get(0).setFileTarget("to");
			DataSynchronizer synchronizer = synchronizer(struct);
			// The FILE column holds a path relative to the from root; the test expects the same
			// relative path under the to root, with the same content.
			db.execute("insert into " + db.source + ".docs values (1,'doc/a.txt')");
			synchronizer.synchronize();
			assertEquals("hello", Files.readString(new File(to, "doc/a.txt").toPath()));
		}
	}

	@Test
	void allTablesMatchingThePatternAreSynchronized() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key)", "create table " + db.source + ".order_lines(ID int primary key)",
					"create table " + db.source + ".customers(ID int primary key)");
			db.config("");
			SynchronizedStruct struct = struct(db, db.source);
			// all with the pattern order.* selects orders and order_lines by name; customers does
			// not match.
			struct.setAll(true);
			struct.setPattern("order.*");
			DataSynchronizer synchronizer = synchronizer(struct);
			db.execute("insert into " + db.source + ".orders values (1)", "insert into " + db.source + ".order_lines values (2)", "insert into " + db.source + ".customers values (3)");
			synchronizer.synchronize();
			// union all keeps its branch order, so order_lines comes first.
			assertEquals(List.of("order_lines,2", "orders,1"), db.rows("select 'order_lines', ID from " + db.target + ".order_lines union all select 'orders', ID from " + db.target + ".orders"));
			// customers is not even created on the target.
			assertEquals(List.of("0"), db.rows("select count(*) from information_schema.tables where table_schema='" + db.target + "' and table_name='customers'"));
		}
	}

	@Test
	void pathValueIsCopiedToTheTargetStoreAndPointedAtTheCopy() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			// pathDocs prepares the docs table and returns the directory that copies must land in,
			// as its use below shows.
			File to = db.pathDocs();
			synchronizer(struct(db, db.source, "docs")).synchronize();
			// query0 returns rows as maps; DOC comes back as a Path, whose getPath is resolved
			// under that directory.
			Path copy = (Path) SynchronizedService.getService(db.target).query0("select DOC from docs", Map.of()).get(0).get("DOC");
			assertEquals("hello", Files.readString(new File(to, copy.getPath()).toPath()));
		}
	}

	@Test
	void mysqlHasNoSequencesAndASequencePassDoesNothing() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			db.execute("create table " + db.source + ".orders(ID int primary key)", "insert into " + db.source + ".orders values (1)");
			db.config("");
			SynchronizedStruct struct = struct(db, db.source, "orders");
			struct.setSynSequence(true);
			synchronizer(struct).synchronize();
			// The source reports no sequences at all (null), yet the pass with sequence sync on
			// still copies the row.
			assertNull(SynchronizedService.getService(db.source).getSequences());
			assertEquals(List.of("1"), db.rows("select * from " + db.target + ".orders"));
		}
	}
}
