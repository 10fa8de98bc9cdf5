/*
 * Runs a list of shell command lines through one shell process and returns all of its output, with
 * standard output and standard error merged, as a list of lines. call() starts cmd on Windows and
 * sh elsewhere, and copies a fixed set of JVM system properties into the child's environment. It
 * then writes each command to the shell's standard input, wrapped in parentheses. A single-thread
 * executor reads the output while the commands are being written, and call() waits up to thirty
 * minutes for that reader. Failures are logged and give an empty list.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public class ProcessTask implements Callable<List<String>> {

	/**
	 * Lower-cased once when the class loads; it is only checked for "win" to choose the shell.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase();
	private List<String> cmds;

	/**
	 * Reads a whole stream into lines on the executor thread; call() returns only when the stream
	 * ends, which happens after the shell exits.
	 */
	private static class ProcessStreamTask implements Callable<List<String>> {
		private InputStream inputStream;
		
		public ProcessStreamTask(InputStream s) {
			inputStream = s;
		}
		
		public List<String> call() {
			return new BufferedReader(new InputStreamReader(inputStream)).lines().collect(Collectors.toList());
		}		
	}

	public ProcessTask(List<String> cmds) {
		setCmds(cmds);
	}

	public List<String> call() {
		// Stays empty and is returned when cmds is null or when starting, reading or waiting
		// fails.
		List<String> result = new ArrayList<String>();
		ExecutorService es = Executors.newSingleThreadExecutor();
		Process p = null;
		try {
			if (getCmds() == null) {
				return result;
			}

			ProcessBuilder pb = null;
			if (OS.indexOf("win") >= 0) {
				pb = new ProcessBuilder("cmd");
			} else {
				pb = new ProcessBuilder("sh", "-v");
			}
			// putIfAbsent means a variable the child already inherits from this process wins over
			// the system property of the same name.
			Map<String, String> env = pb.environment();
			if (System.getProperty("LISTDIR") != null) {
				env.putIfAbsent("LISTDIR", System.getProperty("LISTDIR"));
			}
			if (System.getProperty("COPYLIB") != null) {
				env.putIfAbsent("COPYLIB", System.getProperty("COPYLIB"));
			}
			if (System.getProperty("RESRC") != null) {
				env.putIfAbsent("RESRC", System.getProperty("RESRC"));
			}
			if (System.getProperty("WRKDIR") != null) {
				env.putIfAbsent("WRKDIR", System.getProperty("WRKDIR"));
			}
			if (System.getProperty("PROJ") != null) {
				env.putIfAbsent("PROJ", System.getProperty("PROJ"));
			}
			if (System.getProperty("WORKSPACE_LOC") != null) {
				env.putIfAbsent("WORKSPACE_LOC", System.getProperty("WORKSPACE_LOC"));
			}
			if (System.getProperty("CBLSRC") != null) {
				env.putIfAbsent("CBLSRC", System.getProperty("CBLSRC"));
			}
			if (System.getProperty("JAVASRC") != null) {
				env.putIfAbsent("JAVASRC", System.getProperty("JAVASRC"));
			}
			if (System.getProperty("INTR") != null) {
				env.putIfAbsent("INTR", System.getProperty("INTR"));
			}
			if (System.getProperty("COPYLIBS") != null) {
				env.putIfAbsent("COPYLIBS", System.getProperty("COPYLIBS"));
			}
			if (System.getProperty("RESRCS") != null) {
				env.putIfAbsent("RESRCS", System.getProperty("RESRCS"));
			}
			// With standard error merged into standard output, one reader thread drains everything
			// the child prints.
			pb.redirectErrorStream(true);
			CobolCore.logInfo("AUDIT: Shell process launched with commands: " + getCmds());
			p = pb.start();
	
			// The reader is submitted before any command is written, so output is consumed while
			// input is sent and neither pipe is left to fill up unread.
			Future<List<String>> f = es.submit(new ProcessStreamTask(p.getInputStream()));
			// Closing this writer at the end of the try block closes the shell's standard input,
			// which lets the shell finish and the reader's stream end.
			try (BufferedWriter pout = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()))) {
				for (String cmd: getCmds())
					pout.write("(" + cmd + ")" + System.lineSeparator());
				// Writes a marker line after all commands; the echo after || runs only if the
				// parenthesised one fails, so the marker is printed either way.
				pout.write("(echo --EOF--) || echo --EOF--\n");
			} catch (IOException e1) {
				CobolPlugin.log(e1);
			}
			// A timeout lands in the catch below and gives the empty list.
			return f.get(30, TimeUnit.MINUTES);
		} catch (IOException | InterruptedException | ExecutionException | TimeoutException e) {
			CobolPlugin.log(e);
			return result;
		} finally {
			// shutdown accepts no new tasks and lets a running reader finish; it does not stop the
			// child process.
			es.shutdown();
		}
	}

	public List<String> getCmds() {
		return cmds;
	}

	public void setCmds(List<String> cmds) {
		this.cmds = cmds;
	}
}
