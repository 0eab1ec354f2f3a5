/*
 * Provides the agent's general helpers: reading files with a fix-up for Windows-style paths,
 * rendering stack traces as text and trimming them to the frames after a chosen frame, and
 * building a colon-separated context identifier. The identifier is made by getStackId from the
 * stack frames, and getCurrentContextId adds a CRC32 checksum for each argument string. watchFile
 * starts a daemon thread that polls a file's existence and calls a callback until the Controller
 * reports shutdown.
 */
package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class GeneralUtils {

	private final ReflectionUtils reflectionUtils;
	private final Logger logger;

	public GeneralUtils(ReflectionUtils reflectionUtils, Logger logger) {
		this.reflectionUtils = reflectionUtils;
		this.logger = logger;
	}

	private Method findClassMethod = null;
	
	public static final String ID_DELIMITER = ":";

	/**
	 * The bytes are decoded with the platform default charset, unlike readLinesFromFile, which
	 * decodes as UTF-8.
	 */
	public String readFromFile(String filename) throws Exception {
		return new String(Files.readAllBytes(pathsGetMethodWithWindowsCheck(filename)));
	}

	public List<String> readLinesFromFile(String filename) throws Exception {
		return Files.readAllLines(pathsGetMethodWithWindowsCheck(filename), StandardCharsets.UTF_8);

	}

	public String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * findLoadedClass is protected on ClassLoader, so it is called through reflection. It only
	 * reports classes this loader has already loaded and never triggers loading. Any failure is
	 * logged and reported as false.
	 */
	public boolean isClassLoaded(ClassLoader cl, String name) {
		try {
			return reflectionUtils.executeMethod("findLoadedClass", ClassLoader.class, cl, new Class[] { String.class },
					new Object[] { name }) != null;
		} catch (Throwable t) {
			logger.log(false, "Problem checking if class is loaded " + name + ", Error: " + t);
		}
		return false;
	}

	/**
	 * The Throwable's stackTrace field is overwritten with an empty array through reflection. A
	 * failure is only logged, and the throwable keeps its trace.
	 */
	public void eraseStackTrace(Throwable throwable) {
		try {
			reflectionUtils.setFieldValue("stackTrace", Throwable.class, throwable, new StackTraceElement[0]);
		} catch (Exception e) {
			logger.logError(false, "Could not erase the Stack Trace, error: " + e);
		}
	}

	/**
	 * Uses the current thread's stack and keeps the frames after MethodEntryAndExit's exit or
	 * entry control method.
	 */
	public String stackTraceToStringMethodHandler(boolean onExit) {
		return stackTraceToString(MethodEntryAndExit.class.getName(),
				onExit ? "methodExitControl" : "methodEntryControl");
	}

	public String stackTraceToStringMethodHandler(StackTraceElement[] elements, boolean onExit) {
		return stackTraceToString(elements, MethodEntryAndExit.class.getName(),
				onExit ? "methodExitControl" : "methodEntryControl");
	}

	/**
	 * Returns the frames following the first frame whose class name starts with
	 * className, each prefixed with "<br>".
	 */
	public String stackTraceToString(StackTraceElement[] stackTraceElements, String className) {
		StringBuilder sbuf = new StringBuilder();
		boolean doRecord = false;
		for (StackTraceElement element : stackTraceElements) {
			// The append comes before the match test, so the first matching frame itself is left
			// out, while any later matching frames are kept.
			if (doRecord) {
				sbuf.append("<br>" + element);
			}
			if (element.getClassName().startsWith(className)) {
				doRecord = true;
			}
		}
		return sbuf.toString();
	}

	public String stackTraceToString(String className, String methodName) {
		return stackTraceToString(null, Thread.currentThread(), className, methodName);
	}

	public String stackTraceToString(StackTraceElement[] stackTraceElements, String className, String methodName) {
		return stackTraceToString(stackTraceElements, Thread.currentThread(), className, methodName);
	}

	/**
	 * Frames are skipped until one whose class name ends with className and whose method matches,
	 * where "*" matches any method. That frame is dropped, and each later frame is written
	 * followed by a newline. If nothing matches, the result is an empty string.
	 */
	private String stackTraceToString(StackTraceElement[] stackTraceElements, Thread thread, String className,
			String methodName) {
		StringBuilder sb = new StringBuilder();
		boolean foundStart = false;
		// When no frames are given, the stack is captured here, so its top frames are this method
		// and its public caller.
		if (stackTraceElements == null) {
			stackTraceElements = new Throwable().getStackTrace();
		}
		for (StackTraceElement element : stackTraceElements) {
			if (!foundStart) {
				if (element.getClassName().endsWith(className)
						&& (methodName.equals("*") || element.getMethodName().equals(methodName))) {
					foundStart = true;
				}
			}
			else {
				sb.append(element.toString());
				sb.append("\n");
			}
		}

		return sb.toString();
	}

	public String stackTraceToString(StackTraceElement[] stackTraceElements) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : stackTraceElements) {
			sb.append(element.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * CRC32 yields an unsigned 32-bit value held in a long, in the range 0 to 4294967295.
	 */
	public long calculateChecksum(byte[] data) {
		Checksum sum = new CRC32();
		// update the current checksum with the specified array of bytes
		sum.update(data, 0, data.length);
		return sum.getValue();
	}

	/**
	 * The stack id already ends with the delimiter, so the first checksum follows a double colon.
	 * For example, "0:35:2:30:25:" with one argument gives "0:35:2:30:25::<crc>". Argument bytes
	 * use the default charset.
	 */
	public String getCurrentContextId(String[] args) {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append(getCurrentStackId());
		for (String arg : args) {
			long checksum = calculateChecksum(arg.getBytes());
			sbuf.append(ID_DELIMITER + checksum);
		}
		return sbuf.toString();
	}

	public String getCurrentContextId(String[] args, String skipTo, StackTraceElement[] ses) {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append(getStackId(skipTo, ses));
		for (String arg : args) {
			long checksum = calculateChecksum(arg.getBytes());
			sbuf.append(ID_DELIMITER + checksum);
		}
		return sbuf.toString();

	}

	/**
	 * ses[0] is this method, which matches skipTo = this class, so counting starts at this
	 * method's caller.
	 */
	public String getCurrentStackId() {
		StackTraceElement[] ses = new Throwable().getStackTrace();
		return getStackId(getClass().getName(), ses);
	}

	/**
	 * Produces "0:total:size:marker1:marker2:". A null skipTo counts every frame. Otherwise frames
	 * are counted only after the first frame whose class starts with skipTo, and that frame itself
	 * is not counted. For example, counted frames with line numbers 10 and 25 give total 35 and
	 * size 2. If skipTo never matches, the result is "0:0:0:0:0:".
	 */
	public String getStackId(String skipTo, StackTraceElement[] ses) {
		long stackTotal = 0;
		boolean doSkip = skipTo != null;
		int stackSize = 0;
		int marker1 = 0;
		int marker2 = 0;
		StackTraceElement lastSe = null;
		for (int i = 0; i < ses.length; i++) {
			if (!doSkip) {
				// Unknown or native frames report negative line numbers, which lower the total.
				stackTotal += ses[i].getLineNumber(); // line numbers summed as a cheap stack signature
				stackSize++;
				if (stackSize == 1) {
					marker1 = ses[i].getClassName().length() + ses[i].getMethodName().length(); // marker from the
																								// first recorded frame
				}
				lastSe = ses[i];
			} else if (ses[i].getClassName().startsWith(skipTo)) {
				doSkip = false;
			}
		}

		if (lastSe != null) {
			marker2 = lastSe.getClassName().length() + lastSe.getMethodName().length(); // marker from the last frame

		}
		
		return "0" + ID_DELIMITER + stackTotal + ID_DELIMITER + stackSize + ID_DELIMITER + marker1 + ID_DELIMITER + marker2 + ID_DELIMITER; 

	}

	/**
	 * Each JVM input argument is trimmed and followed by a space, so the result ends with a
	 * trailing space.
	 */
	public String getRuntimeOptionsString() {
		StringBuffer sbuf = new StringBuffer();
		RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
		List<String> args = bean.getInputArguments();
		for (String arg : args) {
			sbuf.append(arg.trim() + " ");
		}
		return sbuf.toString();
	}

	/**
	 * The callback runs first with initialLoad true on the watcher thread. After that it runs with
	 * false only when the file's existence flips between polls, so content edits go unnoticed. An
	 * interrupted sleep is ignored, and the daemon thread does not keep the JVM alive.
	 */
	public void watchFile(String threadSuffix, final File file, final long interval, final boolean exists,
			final FileWatchCallback fileWatchCallback) {
		logger.log("Setting up to watch File " + file.getAbsolutePath() + " for changes, callback is "
				+ fileWatchCallback);

		Thread t = new Thread("Cisco-Multi-Tenant-Agent-File-Watch-" + threadSuffix) {
			@Override
			public void run() {
				boolean lastFileExists = file.exists();

				logger.log("Executing initial File Watch callback or file " + file.getAbsolutePath() + ", exists: "
						+ file.exists());
				fileWatchCallback.fileChanged(file, true);

				while (!Controller.getController().isShutdown()) {
					try {
						Thread.sleep(interval);
					} catch (Exception e) {
					}
					if (file.exists() != lastFileExists) {
						logger.log("Change in status - File Watch callback executed for file " + file.getAbsolutePath()
								+ ", exists: " + file.exists());
						fileWatchCallback.fileChanged(file, false);
						// Existence is read again after the callback, so a flip that happens while
						// the callback runs is absorbed and not reported.
						lastFileExists = file.exists();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public Path pathsGetMethodWithWindowsCheck(String fileName) {
		// Strips the leading backslash from forms such as "\C:\dir\f", where index 2 is ':',
		// giving "C:\dir\f". Any other string is passed through unchanged.
		if (fileName.startsWith("\\") && fileName.length() > 2 && (fileName.charAt(2) == ':')) {
			return Paths.get(fileName.substring(1));
		} else {
			return Paths.get(fileName);
		}
	}

	public JarFile getJarFromURL(String networkJar) throws Exception {
		// The "!/" suffix makes the connection refer to the archive as a whole. For example,
		// "file:/x/a.jar" becomes "jar:file:/x/a.jar!/".
		URL jarURL = new URL("jar:" + networkJar + "!/");
		JarURLConnection jarConnection = (JarURLConnection) jarURL.openConnection();
		return jarConnection.getJarFile();
	}

	public URL getJarURL(String networkJar) throws Exception {
		return new URL("jar:" + networkJar + "!/");
	}

	/**
	 * initialLoad is true only for the first call made by watchFile's thread.
	 */
	public static interface FileWatchCallback {
		void fileChanged(File file, boolean initialLoad);
	}

}
