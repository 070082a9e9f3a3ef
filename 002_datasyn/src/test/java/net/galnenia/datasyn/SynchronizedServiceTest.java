/*
 * Runs SynchronizedService.query and query0 on a throwaway database from TestDatabases, checking
 * how ?name and :name parameters behave when their map values are null.
 */
package net.galnenia.datasyn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SynchronizedServiceTest {

	private static List<Object> ids(List<Map<String, Object>> rows) {
		return rows.stream().map(row -> row.get("ID")).collect(Collectors.toList());
	}

	@Test
	void namedParametersLeaveOutComparisonsWhoseValuesAreAllNull() throws Exception {
		try (TestDatabases db = new TestDatabases()) {
			// In key order the four rows are (1,a), (1,b), (2,a), (3,a).
			db.execute("create table " + db.source + ".pairs(ID int, NAME varchar(10), primary key(ID, NAME))", "insert into " + db.source + ".pairs values (1,'a'),(1,'b'),(2,'a'),(3,'a')");
			db.config("");
			SynchronizedService service = SynchronizedService.getService(db.source);
			String composite = "select * from pairs where (`ID`,`NAME`)>(?ID,?NAME) order by `ID`,`NAME` limit 2";
			Map<String, Object> last = new HashMap<>();
			last.put("ID", null);
			last.put("NAME", null);
			// Both values null drops the row comparison, so limit 2 gives (1,a) and (1,b).
			assertEquals(List.of(1, 1), ids(service.query(composite, last)));
			last.put("ID", 1);
			last.put("NAME", "a");
			// The two rows after (1,a) are (1,b) and (2,a).
			assertEquals(List.of(1, 2), ids(service.query(composite, last)));

			// :name binds even a null, ?name is left out only with all its values null
			Map<String, Object> window = new HashMap<>();
			window.put("ID", null);
			window.put("ID1", 2);
			// With ?ID left out, ID<=2 keeps (1,a), (1,b) and (2,a).
			assertEquals(List.of(1, 1, 2), ids(service.query0("select * from pairs where `ID`>?ID and `ID`<=:ID1 order by ID, NAME", window)));
			window.put("ID1", null);
			// ID<=NULL is not true for any row, so nothing comes back.
			assertEquals(List.of(), ids(service.query0("select * from pairs where `ID`>?ID and `ID`<=:ID1", window)));
		}
	}
}
