/*
 * Exercises GeneralUtils through JUnit 4 tests: reading files and handling paths, turning stack
 * frames into text under various filters, the stack the MethodEntryAndExit hooks log, class-loaded
 * checks and erasing a stack trace, checksums and call-site ids, JVM option listing, file watching
 * and opening jars by URL. Most stack tests build fixed frames with the frame helper, so the
 * expected text is exact. A few use the live stack and check only for contained names. Files live
 * in a TemporaryFolder that is removed after each test.
 */
package com.cisco.mtagent.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneralUtilsTest {

	private final Logger logger = Logger.getLogger();
	private final GeneralUtils generalUtils = new GeneralUtils(new ReflectionUtils(), logger);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a frame whose toString is className.methodName(F.java:line), the form the expected
	 * strings below use.
	 */
	private static StackTraceElement frame(String className, String methodName, int line) {
		return new StackTraceElement(className, methodName, "F.java", line);
	}

	@Test
	public void readsFiles() throws Exception {
		File file = tmp.newFile("a.txt");
		Files.write(file.toPath(), "one\ntwo\n".getBytes(UTF_8));
		assertEquals("one\ntwo\n", generalUtils.readFromFile(file.getPath()));
		assertEquals(Arrays.asList("one", "two"), generalUtils.readLinesFromFile(file.getPath()));
		// A leading backslash before a drive letter is dropped, giving the same Path as Paths.get
		// without it.
		assertEquals(Paths.get("C:\\dir\\f"), generalUtils.pathsGetMethodWithWindowsCheck("\\C:\\dir\\f"));
		// A missing file surfaces as NoSuchFileException rather than as an empty result.
		assertThrows(NoSuchFileException.class, () -> generalUtils.readFromFile(tmp.getRoot() + "/missing"));
	}

	@Test
	public void turnsStacksIntoText() {
		StackTraceElement[] frames = { frame("a.A", "x", 1), frame("b.B", "y", 2), frame("c.C", "z", 3) };
		assertEquals("a.A.x(F.java:1)\nb.B.y(F.java:2)\nc.C.z(F.java:3)\n", generalUtils.stackTraceToString(frames));
		// With a prefix, frames whose class starts with "a." are left out, and each remaining
		// frame is preceded by <br> instead of followed by a newline.
		assertEquals("<br>b.B.y(F.java:2)<br>c.C.z(F.java:3)", generalUtils.stackTraceToString(frames, "a."));
		// With a class and a method, only the frames after the one matching B and y are returned.
		// The next two lines show that no match gives "" and that "*" matches any method.
		assertEquals("c.C.z(F.java:3)\n", generalUtils.stackTraceToString(frames, "B", "y"));
		assertEquals("", generalUtils.stackTraceToString(frames, "B", "x"));
		assertEquals("b.B.y(F.java:2)\nc.C.z(F.java:3)\n", generalUtils.stackTraceToString(frames, "A", "*"));

		// On the live stack, the named test method's own frame is excluded, while the JUnit runner
		// frames that called it remain.
		String below = generalUtils.stackTraceToString(getClass().getName(), "turnsStacksIntoText");
		assertFalse(below, below.contains("turnsStacksIntoText"));
		assertTrue(below, below.contains("org.junit.runners."));

		// The text begins with the throwable's toString line and then lists frames such as this
		// test method.
		String trace = generalUtils.getStackTrace(new IllegalStateException("boom"));
		assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom"));
		assertTrue(trace, trace.contains(getClass().getName() + ".turnsStacksIntoText("));
	}

	@Test
	public void returnsStackBelowTheMethodHandler() {
		MethodEntryAndExit hooks = new MethodEntryAndExit(generalUtils, logger);
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Logger prints to System.out, so System.out is swapped for a buffer and restored in
		// finally even if a hook throws.
		System.setOut(new PrintStream(captured, true));
		try {
			hooks.methodEntryControl("m");
			hooks.methodExitControl("m");
		} finally {
			System.setOut(out);
		}
		String caller = getClass().getName() + ".returnsStackBelowTheMethodHandler(";
		// In both the entry text and the exit text, the first frame after the message is this test
		// method, the hooks' caller.
		assertTrue(captured.toString(), captured.toString().contains("Entering m\n" + caller));
		assertTrue(captured.toString(), captured.toString().contains("Exiting m\n" + caller));

		StackTraceElement[] frames = { frame(MethodEntryAndExit.class.getName(), "methodEntryControl", 1),
				frame("a.A", "x", 2), frame("b.B", "y", 3) };
		// Given these frames, false drops the MethodEntryAndExit frame and keeps the callers,
		// while true returns nothing for this array.
		assertEquals("a.A.x(F.java:2)\nb.B.y(F.java:3)\n", generalUtils.stackTraceToStringMethodHandler(frames, false));
		assertEquals("", generalUtils.stackTraceToStringMethodHandler(frames, true));
	}

	@Test
	public void reachesIntoJavaLang() {
		ClassLoader loader = getClass().getClassLoader();
		assertTrue(generalUtils.isClassLoaded(loader, getClass().getName()));
		assertFalse(generalUtils.isClassLoaded(loader, "com.example.NeverLoaded"));

		Throwable throwable = new Throwable();
		generalUtils.eraseStackTrace(throwable);
		// After eraseStackTrace the throwable reports an empty stack trace array.
		assertEquals(0, throwable.getStackTrace().length);
	}

	@Test
	public void derivesIdsFromCallSiteAndArguments() {
		// A fixed checksum for the nine ASCII digits pins down the algorithm's output.
		assertEquals(0xCBF43926L, generalUtils.calculateChecksum("123456789".getBytes(UTF_8)));

		String[][] args = { { "a" }, { "a" }, { "b" } };
		String[] ids = new String[args.length];
		// All three ids come from this one call site, so equal arguments give equal ids and
		// different arguments differ. The call below, from another line, gives a different id for
		// the same arguments.
		for (int i = 0; i < args.length; i++) {
			ids[i] = generalUtils.getCurrentContextId(args[i]);
		}
		assertEquals(ids[0], ids[1]);
		assertNotEquals(ids[0], ids[2]);
		assertNotEquals(ids[0], generalUtils.getCurrentContextId(args[0]));

		StackTraceElement[] frames = { frame("skip.Me", "x", 7), frame("a.A", "ab", 10), frame("b.B", "abc", 5) };
		// Dropping the frame that starts with "skip." changes 22 to 15 and 3 to 2. These match the
		// sum of the counted frames' line numbers (10+5 versus 7+10+5) and their count.
		assertEquals("0:15:2:5:6:", generalUtils.getStackId("skip.", frames));
		assertEquals("0:22:3:8:6:", generalUtils.getStackId(null, frames));
		// The trailing 3421780262 is the decimal form of 0xCBF43926, the checksum asserted above
		// for the same "123456789". It follows the stack id after one more colon.
		assertEquals("0:15:2:5:6::3421780262",
				generalUtils.getCurrentContextId(new String[] { "123456789" }, "skip.", frames));
	}

	@Test
	public void listsJvmOptions() {
		String options = generalUtils.getRuntimeOptionsString();
		// Passes only when the JVM running the tests was started with this option.
		assertTrue(options, options.contains("--add-opens=java.base/java.lang=ALL-UNNAMED "));
	}

	@Test
	public void watchesFile() throws Exception {
		File file = new File(tmp.getRoot(), "watched");
		BlockingQueue<Boolean> calls = new LinkedBlockingQueue<>();
		// The callback fires first with initialLoad true, then with false after each creation or
		// deletion. Each poll waits up to five seconds so a slow watcher thread does not fail the
		// test.
		generalUtils.watchFile("test", file, 10, false, (f, initialLoad) -> calls.add(initialLoad));
		assertEquals(Boolean.TRUE, calls.poll(5, SECONDS));
		assertTrue(file.createNewFile());
		assertEquals(Boolean.FALSE, calls.poll(5, SECONDS));
		Thread.sleep(100); // the watcher records the new state only after its callback returns
		assertTrue(file.delete());
		assertEquals(Boolean.FALSE, calls.poll(5, SECONDS));
		// No further callback arrives while the file stays absent.
		assertNull(calls.poll(100, MILLISECONDS));
	}

	@Test
	public void opensJarByUrl() throws Exception {
		File jar = tmp.newFile("t.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("hello.txt"));
			out.write("hi".getBytes(UTF_8));
		}
		String url = jar.toURI().toURL().toString();
		// getJarURL wraps the file URL in the jar: scheme with a trailing !/, which names the
		// whole archive. getJarFromURL opens that archive as a JarFile.
		assertEquals("jar:" + url + "!/", generalUtils.getJarURL(url).toString());
		JarFile jarFile = generalUtils.getJarFromURL(url);
		assertNotNull(jarFile.getEntry("hello.txt"));
	}
}
