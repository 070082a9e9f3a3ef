package net.galnenia.datasyn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SynchronizedInfoTest {

	@Test
	void synTableIsTheConfiguredOneElseTheSyncSchemasTableInTableMode() {
		SynchronizedInfo info = new SynchronizedInfo();
		info.setTable("orders");
		assertNull(info.getSynTable());
		info.setSynSchema("datasyn");
		assertEquals("datasyn.orders", info.getSynTable());
		info.setMode(SynchronizeMode.column);
		assertNull(info.getSynTable());
		info.setSynTable("changes.orders_log");
		assertEquals("changes.orders_log", info.getSynTable());
	}
}
