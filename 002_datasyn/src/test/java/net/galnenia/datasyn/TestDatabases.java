package net.galnenia.datasyn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import net.galnenia.commons.util.SystemConfig;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.connection.DefaultPersistenceManagerFactory;

/**
 * A source, a target, a backup and a sync schema on the test server (-Ddatasyn.test.url), each a
 * database of its own whose name is also its data source's name in the init.xml that config
 * writes and loads. The target may stand on a second server, with a sync schema of the same name.
 */
class TestDatabases implements AutoCloseable {
	/**
	 * The url must end with a slash: config appends each database name to it. The server is
	 * reached as root with an empty password.
	 */
	static final String URL = System.getProperty("datasyn.test.url", "jdbc:mariadb://localhost:3306/");
	static final String SECOND_URL = System.getProperty("datasyn.test.url2", "jdbc:mariadb://localhost:3307/");
	/**
	 * A fresh prefix per instance keeps one test's databases apart from another's.
	 */
	final String prefix = "t" + Long.toHexString(System.nanoTime());
	final String source = prefix + "_src";
	final String target = prefix + "_tgt";
	final String backup = prefix + "_bak";
	final String syn = prefix + "_syn";
	final String targetUrl;

	TestDatabases() throws Exception {
		this(URL);
	}

	/**
	 * When the target is on another server, that server also gets a sync schema of the same name.
	 * A failure partway leaves the databases made so far, and close is not called.
	 */
	TestDatabases(String targetUrl) throws Exception {
		this.targetUrl = targetUrl;
		execute("create database " + source, "create database " + backup, "create database " + syn);
		executeOn(targetUrl, "create database " + target);
		if (!URL.equals(targetUrl)) {
			executeOn(targetUrl, "create database " + syn);
		}
	}

	void execute(String... sqls) throws Exception {
		executeOn(URL, sqls);
	}

	void executeOn(String url, String... sqls) throws Exception {
		// Statements run in order on one connection; the first that fails throws and the rest are
		// skipped.
		try (Connection connection = DriverManager.getConnection(url, "root", ""); Statement statement = connection.createStatement()) {
			for (String sql : sqls) {
				statement.execute(sql);
			}
		}
	}

	/**
	 * Each row's columns joined by commas.
	 */
	List<String> rows(String sql) throws Exception {
		return rows(URL, sql);
	}

	List<String> rows(String url, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		// getString gives null for SQL NULL, and String.join writes it as null, so a row (1, NULL)
		// reads "1,null".
		try (Connection connection = DriverManager.getConnection(url, "root", ""); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				List<String> values = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					values.add(rs.getString(i));
				}
				rows.add(String.join(",", values));
			}
		}
		return rows;
	}

	/**
	 * Writes init.xml with the four data sources and the given objects, and loads it as the
	 * program does.
	 */
	void config(String objects) throws Exception {
		StringBuilder xml = new StringBuilder("<config>");
		for (String name : new String[] { source, target, backup, syn }) {
			xml.append("<object class='net.galnenia.thunwind.PersistenceManager' name='").append(name).append("'><property name='url' value='").append(name.equals(target) ? targetUrl : URL).append(name)
					.append("'/><property name='user' value='root'/><property name='password' value=''/></object>");
		}
		// A new folder on each call, so a second config never reads an older init.xml.
		File dir = Files.createTempDirectory("datasyn").toFile();
		// The objects are raw XML set after the four data sources, inside config.
		Files.writeString(new File(dir, "init.xml").toPath(), xml.append(objects).append("</config>"));
		SystemConfig.load(dir.getAbsolutePath(), "init.xml", null);
		PersistenceManager.setFactory(new DefaultPersistenceManagerFactory());
	}

	/**
	 * A source table docs whose DOC holds a serialized Path to a file of the source's file store,
	 * and the config with file stores for source and target; returns the target's store folder.
	 */
	File pathDocs() throws Exception {
		File from = Files.createTempDirectory("from").toFile();
		File to = Files.createTempDirectory("to").toFile();
		Files.writeString(new File(from, "a.txt").toPath(), "hello");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The blob holds a Path written with Java serialization, inserted as a hex literal
			// X'...'.
			out.writeObject(new Path("a.txt"));
		}
		execute("create table " + source + ".docs(ID int primary key, DOC blob)", "insert into " + source + ".docs values (1, X'" + HexFormat.of().formatHex(bytes.toByteArray()) + "')");
		// Each file service is named like its data source, source or target, so the two pair by
		// name.
		config("<object class='net.galnenia.commons.file.CommonFileService' name='" + source + "'><property name='root' value='" + from + "'/></object>"
				+ "<object class='net.galnenia.commons.file.CommonFileService' name='" + target + "'><property name='root' value='" + to + "'/></object>");
		return to;
	}

	@Override
	public void close() throws Exception {
		// Drops the same databases on the same servers as the constructor created.
		execute("drop database " + source, "drop database " + backup, "drop database " + syn);
		executeOn(targetUrl, "drop database " + target);
		if (!URL.equals(targetUrl)) {
			executeOn(targetUrl, "drop database " + syn);
		}
	}
}
