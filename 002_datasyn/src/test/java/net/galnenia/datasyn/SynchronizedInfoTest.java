/*
 * Checks that SynchronizedInfo gives no sync table until a sync schema is set, then the
 * schema-qualified table, and none again in column mode.
 */
package net.galnenia.datasyn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SynchronizedInfoTest {

	@Test
	void synTableIsTheSyncSchemasTableInTableModeOnly() {
		SynchronizedInfo info = new SynchronizedInfo();
		info.setTable("orders");
		assertNull(info.getSynTable());
		info.setSynSchema("datasyn");
		assertEquals("datasyn.orders", info.getSynTable());
		info.setMode(SynchronizeMode.column);
		assertNull(info.getSynTable());
	}
}
