/*
 * Tests the dbbackup command-line program end to end by running it as a child process inside a
 * fresh temporary folder. Each test feeds text to its standard input, then checks the exit code,
 * the output, the file trees and the lines found in the services log file. make_database builds a
 * small tree before every test, with a nested file, an empty folder and a hidden file. tree
 * flattens a folder into a sorted map, so two trees compare with one assertEquals. When limit is
 * set, its command is put in front of the java command.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class dbbackupTest
{
	/**
	 * Exit status and all text the child wrote to standard output; standard error is discarded.
	 */
	record Run(int code, String out) {}

	@TempDir
	Path dir;
	Path db;
	Path log;
	/**
	 * Empty by default, so run starts java directly; JUnit makes a new instance per test, so
	 * setting it affects only that test's later runs.
	 */
	List<String> limit = List.of();

	@BeforeEach
	void make_database() throws Exception
	{
		db = dir.resolve("..\\acmedb");
		log = dir.resolve("services.log");
		Files.createDirectories(db.resolve("sub"));
		Files.createDirectories(db.resolve("empty"));
		Files.writeString(db.resolve("a.txt"), "a");
		Files.writeString(db.resolve(".hidden"), "h");
		Files.writeString(db.resolve("sub/b.txt"), "b");
	}

	/**
	 * Runs dbbackup in a child process from the temporary folder, with stubs/ first on PATH,
	 * under the command in limit, if any.
	 */
	Run run(String input, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(limit);
		cmd.addAll(List.of(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(), "dbbackup"));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD);
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("SERVICES_LOG", log.toString());
		Process proc = pb.start();
		// The input is written and the stream closed first, so a prompt reading past the given
		// text meets end of input instead of waiting.
		proc.getOutputStream().write(input.getBytes());
		proc.getOutputStream().close();
		String out = new String(proc.getInputStream().readAllBytes());
		return new Run(proc.waitFor(), out);
	}

	static Map<String, String> tree(Path top) throws Exception
	{
		Map<String, String> files = new TreeMap<>();
		try(Stream<Path> paths = Files.walk(top))
		{
			for(Path p : (Iterable<Path>)paths::iterator)
			{
				// Keys are paths relative to top, so the root maps to the empty string; folders
				// map to "/" and files to their text, so empty folders and hidden files count in
				// comparisons.
				files.put(top.relativize(p).toString(), Files.isDirectory(p) ? "/" : Files.readString(p));
			}
		}
		return files;
	}

	@Test
	void usage() throws Exception
	{
		for(String[] args : new String[][] {{}, {"backup"}})
		{
			Run r = run("", args);
			assertEquals(1, r.code());
			assertTrue(r.out().contains("dbbackup usage\n--------------"), r.out());
			assertTrue(r.out().contains("\tdbbackup backup <location> [<name>]"), r.out());
			assertTrue(r.out().contains("\tdbbackup restore <location> [<name>]"), r.out());
		}
	}

	@Test
	void backup() throws Exception
	{
		assertEquals(0, run("", "backup", dir.resolve("bk").toString(), "one").code());
		assertEquals(tree(db), tree(dir.resolve("bk\\one")));
		Run typed = run("two\n", "backup", "bk");
		assertTrue(typed.out().startsWith("Enter a name for the backup: "), typed.out());
		assertEquals(tree(db), tree(dir.resolve("bk\\two")));
		// The target lies below a regular file, so it cannot be created; the run must fail without
		// printing Done.
		Run failed = run("", "backup", db.resolve("a.txt").resolve("bk").toString(), "one");
		assertEquals(1, failed.code());
		assertFalse(failed.out().contains("Done."), failed.out());
	}

	@Test
	void restore() throws Exception
	{
		run("", "backup", "bk", "one");
		Map<String, String> saved = tree(db);
		Files.writeString(db.resolve("new.txt"), "new");
		Map<String, String> changed = tree(db);

		assertEquals(0, run("n\n", "restore", "bk", "one").code());
		assertEquals(changed, tree(db));
		assertFalse(Files.exists(log));

		assertEquals(0, run("y\n", "restore", "bk", "one").code());
		assertEquals(saved, tree(db));
		assertEquals(List.of("smdbsrv stopped", "smwebsrv stopped", "smcentralmgr stopped", "smdbsrv started", "smwebsrv started", "smcentralmgr started"), Files.readAllLines(log));

		//a full disk stops the copy: the services stay stopped
		Files.delete(log);
		// 200000 bytes exceed the 100000-byte file-size cap set next, so copying this file back
		// fails partway through the restore.
		Files.write(dir.resolve("bk\\one/big"), new byte[200000]);
		limit = List.of("prlimit", "--fsize=100000");
		assertEquals(1, run("y\n", "restore", "bk", "one").code());
		assertEquals(List.of("smdbsrv stopped", "smwebsrv stopped", "smcentralmgr stopped"), Files.readAllLines(log));
	}

	@Test
	void refused() throws Exception
	{
		// Both the empty name and a name holding a double quote must be rejected with INVALID.
		for(String name : new String[] {"", "a\"b"})
		{
			Run r = run("", "backup", "bk", name);
			assertEquals(1, r.code());
			assertTrue(r.out().contains("INVALID"), r.out());
		}
		assertEquals(1, run("nothing\n", "restore", "bk").code());
		assertEquals(1, run("y\n", "restore", "bk", "nothing").code());
		assertTrue(tree(db).containsKey("a.txt"));
		assertFalse(Files.exists(log));

		// With the database folder moved away, backup must fail and leave no backup folder behind.
		Files.move(db, dir.resolve("moved"));
		assertEquals(1, run("", "backup", "bk", "one").code());
		assertFalse(Files.exists(dir.resolve("bk\\one")));
	}
}
