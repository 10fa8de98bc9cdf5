/*
 * Runs external tools that are defined as "<id>.command" entries in properties files in the
 * plugin's tools directory. The constructor loads those files once and keeps them in
 * toolsProperties, together with the plugin directory and line separator. On execute, run looks up
 * the command for the id and expands placeholders and separator shorthands with filter.
 * getCommandArray then splits the result into tokens. A command whose first token is "java" is
 * parsed and started through the default JDT VM runner; any other command is started as an
 * operating-system process.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.security.SafeCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Handles running the tools configured in the tools properties
 */
public class CobolToolsHandler extends AbstractHandler {

	/**
	 * Placeholder replaced by the plugin directory; filter searches an upper-cased copy of the
	 * command, so "%plugin%" matches too.
	 */
	private static final String ESC_PLUGIN_DIR = "%PLUGIN%";

	/**
	 * Placeholder replaced by the Elastic COBOL home directory, matched case-insensitively like
	 * the others.
	 */
	private static final String ESC_PERCBL_DIR = "%ELASTIC_COBOL%";

	/**
	 * Placeholder that becomes a double quote or nothing, depending on
	 * CobolCore.spacesAllowedInPath().
	 */
	private static final String ESC_QUOTE = "%QUOTE%";

	/**
	 * Suffix of the launch configuration name, giving "ecobol_ActivateToolAction".
	 */
	private static final String PAGE_NAME = "ActivateToolAction";

	private static final String TOOLS_DIR = "tools";

	/**
	 * Base name of the layered property files: tools.properties, tools_<lang>.properties and
	 * tools_<lang>_<region>.properties.
	 */
	private static final String TOOLS_PROPERTIES = "tools";

	/**
	 * Key suffix; the tool with id "x" is read from key "x.command".
	 */
	private static final String COMMAND = "command";

	/**
	 * Used by convertNewLines; replaced by the system line separator in initToolsSettings.
	 */
	private String lineSep = "\n";

	/**
	 * Set during construction; when null, getToolsLocation returns null and no tools are loaded.
	 */
	private String pluginDir = null;

	/**
	 * Stays null when the tools directory or every property file is missing, which makes every run
	 * return false.
	 */
	private Properties toolsProperties = null;

	/**
	 * public constructor
	 */
	public CobolToolsHandler() {
		super();
		// Settings are read only here, so edits to the property files need a new handler instance.
		initToolsSettings();
	}

	/*
	 * 
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String id = event
				.getParameter("com.welbenex.ecd.ui.commands.toolscommand.param");
		// The handler never waits for the tool and ignores whether it started.
		run(id, false);
		return null;
	}

	/**
	 * Runs the tool for the specified id
	 * 
	 * @param id
	 * @param wait
	 *            true if run should wait for tool completion
	 * @return
	 */
	public boolean run(String id, boolean wait) {

		try {
			// A null or empty command means the id is unknown or blank, which is reported as
			// false.
			String[] toolCommand = getCommandForId(id);
			if (toolCommand == null || toolCommand.length == 0) {
				return false;
			} else if ("java".equalsIgnoreCase(toolCommand[0])) {
				return runJavaProgram(toolCommand, wait);
			} else {
				// The first token is the program and the remaining tokens are passed to
				// SafeCommand.argv as its arguments.
				Process process = Runtime.getRuntime().exec(SafeCommand.argv(toolCommand[0],
						Arrays.copyOfRange(toolCommand, 1, toolCommand.length)));
				if (wait) {
					// Both output pipes are read on background threads so the child cannot block
					// on a full pipe while waitFor runs.
					drainStream(process.getInputStream());
					drainStream(process.getErrorStream());
					try {
						process.waitFor();
					} catch (InterruptedException e) {

					}
				}
				// the exit value is only available once the process has ended
				if (wait && process.exitValue() == 1) {
					return false;
				} else {
					return true;
				}
			}
		} catch (IOException ioe) {
			CobolPlugin.log(ioe);
			return false;
		}
	}

	/**
	 * Reads and discards the stream in 4096-byte chunks until end of stream, then closes it; the
	 * thread is a daemon so it never keeps the JVM alive.
	 */
	private static void drainStream(final InputStream in) {
		Thread t = new Thread() {
			public void run() {
				byte[] buf = new byte[4096];
				try {
					while (in.read(buf) >= 0) {
					}
				} catch (IOException e) {
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Runs the java program that is comprised of the parameters passed in
	 * 
	 * @param parameters
	 * @param wait
	 * @return
	 */
	public boolean runJavaProgram(String[] parameters, boolean wait) {
		try {

			// Token parsing example: {"java","-classpath","a.jar","-D","x=1","Main","arg1"} yields
			// classpath "a.jar", VM arguments ["x=1"], main class "Main" and program arguments
			// ["arg1"].
			int i = -1;
			int ldim = parameters.length;
			String mainClass = null;
			String classpath = null;
			Vector vmArguments = new Vector();
			Vector progArguments = new Vector();
			String param = null;

			// Start one beyond the leading "java" command.
			for (i = 1; i < ldim; i++) {
				param = parameters[i];

				// The parameter just after this will be the classpath to use to
				// run the program.
				if (param.equalsIgnoreCase("-classpath")) {
					// If "-classpath" or "-D" is the last token, ++i runs past the array; the
					// exception is caught below, logged, and false is returned.
					classpath = parameters[++i];
				} else {
					// The parameter just after -D is a VM argument.
					if (param.equalsIgnoreCase("-D")) {
						vmArguments.addElement(parameters[++i]);
					} else {
						// The first other parameter is the Java class to be run.
						if (mainClass == null) {
							mainClass = parameters[i];
						} else {
							// Collect up the parameters to pass to the java
							// class.
							progArguments.addElement(parameters[i]);
						}
					}
				}
			}
			int varr_size = vmArguments.size();
			String[] vmArray = new String[varr_size];
			if (varr_size > 0) {
				vmArguments.copyInto(vmArray);
			}
			varr_size = progArguments.size();
			String[] pArray = new String[varr_size];
			if (varr_size > 0) {
				progArguments.copyInto(pArray);
			}
			// mainClass stays null when the tokens name no class.
			return runJavaProgram(mainClass, classpath, vmArray, pArray, wait);
		} catch (Exception e) {
			CobolPlugin.log(e);
			return false;
		}
	}

	/**
	 * Runs a java program
	 * 
	 * @param mainClass
	 * @param classpath
	 * @param vmArguments
	 * @param programArguments
	 * @param wait
	 * @return
	 * @throws CoreException
	 */
	public boolean runJavaProgram(String mainClass, String classpath, String[] vmArguments,
			String[] programArguments, boolean wait) throws CoreException {
		// Builds a working copy of a Java application launch configuration and a run-mode Launch
		// around it. The program itself is started directly by the default VM's runner with a
		// VMRunnerConfiguration. Returns true even when no runner is available.
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType launchConfigurationType = launchManager
				.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
		if (launchConfigurationType == null) {
			CobolPlugin.log("Default java launch configuration type is null!");
			return false;
		}
		// build a launch configuration to launch
		ILaunchConfigurationWorkingCopy workingCopy = launchConfigurationType.newInstance(null,
				"ecobol_" + PAGE_NAME);
		// This attribute keeps the configuration out of the launch dialogs.
		workingCopy.setAttribute("org.eclipse.debug.ui.private", true);
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
				(String) null);
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, mainClass);
		// The launch configuration stores arguments as single space-joined strings, while the
		// runner configuration below receives the arrays.
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,
				getParameterStringFromParameterArray(vmArguments));
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS,
				getParameterStringFromParameterArray(programArguments));
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, "");
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, classpath);
		IVMInstall defaultVMInstall = JavaRuntime.getDefaultVMInstall();
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_NAME,
				defaultVMInstall.getId());
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE,
				defaultVMInstall.getVMInstallType().getId());
		NullProgressMonitor prog = new NullProgressMonitor();
		ILaunch launchy = new Launch(workingCopy, ILaunchManager.RUN_MODE, null);
		String debugMode = ILaunchManager.RUN_MODE;
		IVMRunner vmRunner = defaultVMInstall.getVMRunner(debugMode);
		if (vmRunner != null) {
			VMRunnerConfiguration runConfig = new VMRunnerConfiguration(mainClass,
					classpath == null ? new String[0] : getClasspathEntries(classpath));
			runConfig.setVMArguments(vmArguments);
			runConfig.setProgramArguments(programArguments);
			vmRunner.run(runConfig, launchy, prog);
		}
		if (wait) {
			// Polls once per second until every process of the launch has ended; interruptions are
			// ignored and polling continues.
			while (!launchy.isTerminated()) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					// do nothing
				}
			}
		}
		return true;
	}

	/**
	 * Joins elements with single spaces and trims the result, e.g. ["-Xmx1g","x"] gives "-Xmx1g
	 * x"; null gives "".
	 */
	private String getParameterStringFromParameterArray(String[] parameterArray) {
		String returnParameter = "";
		if (parameterArray == null) {
			return returnParameter;
		}
		int arrayCount = parameterArray.length;
		for (int i = 0; i < arrayCount; i++) {
			returnParameter += parameterArray[i] + " ";
		}
		returnParameter = returnParameter.trim();
		return returnParameter;
	}

	/**
	 * Splits on File.pathSeparator. With ':' as the separator, "a.jar:b.jar" gives
	 * ["a.jar","b.jar"], "a.jar:" gives ["a.jar"], "a::b" gives ["a","","b"], and "" gives [""].
	 */
	public String[] getClasspathEntries(String classpathString) {
		Vector tempVector = new Vector();
		String workingStr = classpathString;
		int index;

		while (true) {
			index = workingStr.indexOf(File.pathSeparator);
			if (index < 0) {
				tempVector.addElement(workingStr);
				break;
			}
			tempVector.addElement(workingStr.substring(0, index));
			// A trailing separator ends the loop without adding an empty last entry.
			if (index == workingStr.length() - 1) {
				break;
			}
			workingStr = workingStr.substring(index + 1);
		}
		int arr_size = tempVector.size();
		String[] returnStrArray = new String[arr_size];
		if (arr_size > 0) {
			tempVector.copyInto(returnStrArray);
		}
		return returnStrArray;
	}

	/**
	 * Gets an array of commands that represent the tool to be run
	 * 
	 * @param id
	 * @return
	 */
	private String[] getCommandForId(String id) {
		if (toolsProperties == null) {
			return null;
		}
		String commandStr = (String) toolsProperties.get(id + "." + COMMAND);
		if (commandStr == null) {
			return null;
		}
		// Expansion happens before tokenizing, so a %QUOTE% that became '"' can group a path that
		// contains spaces.
		commandStr = filter(commandStr);
		return getCommandArray(commandStr);
	}

	/**
	 * Parses a command string and returns an array of the command elements
	 * 
	 * @param commandLine
	 * @return
	 */
	private String[] getCommandArray(String commandLine) {
		// Splits on spaces, but a double quote opens a quoted run only when it directly follows an
		// unquoted space. The quote characters themselves are dropped. For example, run "a b" c
		// gives ["run","a b","c"], but a command beginning with "x y" gives ["x","y"], because no
		// space precedes the first quote.
		if (commandLine == null) {
			return null;
		}

		Vector tempVector = new Vector();
		boolean quoteParms = false, inQuote = false;
		String current = "";

		String work = commandLine.trim();
		// Delimiters are returned as one-character tokens so the switch below can react to them.
		StringTokenizer st = new StringTokenizer(work, " \"", true);

		while (st.hasMoreElements()) {
			work = (String) st.nextElement();

			if (work.length() == 1) {
				char ch = work.charAt(0);
				switch (ch) {
				case ' ': {
					if (inQuote) {
						quoteParms = false;
						current += ch;
					} else {
						// Each unquoted space closes the current token, so two spaces in a row add
						// an empty string.
						quoteParms = true;
						tempVector.addElement(current);
						current = "";
					}
					break;
				}
				case '\"': {
					if (inQuote) {
						inQuote = false;
						quoteParms = false;
					} else {
						if (quoteParms) {
							inQuote = true;
							quoteParms = false;
						}
					}
					break;
				}
				default: {
					quoteParms = false;
					current += work;
				}
				}
			} else {
				quoteParms = false;
				current += work;
			}
		}

		// A trailing token is kept only if it is not blank; blank tokens inside the line are kept.
		if (current.trim().length() > 0) {
			tempVector.addElement(current);
		}

		int size = tempVector.size();
		// An all-blank command gives null, which run reports as false.
		if (size == 0) {
			return null;
		}

		String[] rtn = new String[size];
		tempVector.copyInto(rtn);

		return rtn;
	}

	/**
	 * Replaces newline characters with the line separator
	 * 
	 * @param in
	 * @return
	 */
	private String convertNewLines(String in) {
		if (in == null) {
			return null;
		}
		// Replaces each '\n' with lineSep, e.g. "a\nb" becomes "a\r\nb" when lineSep is "\r\n".
		int found = 0;
		int offset = 0;
		while (true) {
			found = in.indexOf('\n', offset);
			if (found < 0) {
				break;
			} else {
				if ((found + 1) == in.length()) {
					in = in.substring(0, found) + lineSep;
					break;
				}
			}
			in = in.substring(0, found) + lineSep + in.substring(found + 1);
			// Searching resumes after the inserted separator, so a '\n' inside lineSep is not
			// matched again.
			offset = found + lineSep.length();
		}
		return in;
	}

	/**
	 * Replaces '//' sequences with file seperators
	 * 
	 * @param in
	 * @return
	 */
	private String convertFileSeparators(String in) {
		if (in == null) {
			return null;
		}
		// Turns each "//" into File.separator, e.g. "bin//tool" becomes "bin\tool" on Windows.
		int found = 0;
		while (true) {
			found = in.indexOf("//", found);
			if (found < 0) {
				break;
			} else {
				if ((found + 2) == in.length()) {
					in = in.substring(0, found) + File.separator;
					break;
				}
			}
			in = in.substring(0, found) + File.separator + in.substring(found + 2);
			found += 2;
		}
		return in;
	}

	/**
	 * Replaces '::' sequences with path separators
	 * 
	 * @param in
	 * @return
	 */
	private String convertPathSeparators(String in) {
		if (in == null) {
			return null;
		}
		// Turns each "::" into File.pathSeparator, e.g. "a.jar::b.jar" becomes "a.jar;b.jar" on
		// Windows.
		int found = 0;
		while (true) {
			found = in.indexOf("::", found);
			if (found < 0) {
				break;
			} else {
				if ((found + 2) == in.length()) {
					in = in.substring(0, found) + File.pathSeparator;
					break;
				}
			}
			in = in.substring(0, found) + File.pathSeparator + in.substring(found + 2);
			found += 2;
		}
		return in;
	}

	/**
	 * Filters a string to replace values
	 * 
	 * @param in
	 * @return
	 */
	private String filter(String in) {
		in = convertPathSeparators(in);
		in = convertFileSeparators(in);
		in = convertNewLines(in);
		// If the plugin directory cannot be read, %PLUGIN% expands to "" and the pluginDir field
		// is cleared.
		String temp = "";
		try {
			temp = CobolCore.getPlugin().getPluginDir();
		} catch (Exception e) {
			pluginDir = null;
		}
		String str = ESC_PLUGIN_DIR;
		int len = str.length();
		int found = 0;
		while (true) {
			// Each pass rescans from the start and replaces the first remaining placeholder until
			// none is left.
			found = in.toUpperCase().indexOf(str);
			if (found < 0) {
				break;
			}
			// A placeholder at the very end has no tail to append.
			if (found == in.length() - len) {
				in = in.substring(0, found) + temp;
			} else {
				in = in.substring(0, found) + temp + in.substring(found + len);
			}
		}

		temp = CobolCore.getPlugin().getElasticCobolHome();
		str = ESC_PERCBL_DIR;
		len = str.length();
		while (true) {
			found = in.toUpperCase().indexOf(str);
			if (found < 0) {
				break;
			}
			if (found == in.length() - len) {
				in = in.substring(0, found) + temp;
			} else {
				in = in.substring(0, found) + temp + in.substring(found + len);
			}
		}

		// Depending on spacesAllowedInPath, %QUOTE% becomes '"', which getCommandArray then treats
		// as a grouping quote, or it is removed.
		if (CobolCore.spacesAllowedInPath()) {
			temp = "\"";
		} else {
			temp = "";
		}
		str = ESC_QUOTE;
		len = str.length();
		while (true) {
			found = in.toUpperCase().indexOf(str);
			if (found < 0) {
				break;
			}
			if (found == in.length() - len) {
				in = in.substring(0, found) + temp;
			} else {
				in = in.substring(0, found) + temp + in.substring(found + len);
			}
		}

		return in;
	}

	/**
	 * Initializes the tools settings from the tools properties file
	 */
	private void initToolsSettings() {
		try {
			// Falls back to "\n" when the property is missing or unreadable.
			lineSep = System.getProperty("line.separator");
		} catch (Exception e) {
		}
		if (lineSep == null) {
			lineSep = "\n";
		}

		// Unlike filter, this reads the plugin directory from CobolPlugin, and a failure here
		// propagates out of the constructor.
		pluginDir = CobolPlugin.getDefault().getPluginDir();

		String toolsLocation = getToolsLocation();
		if (toolsLocation == null) {
			return;
		}

		File f = new File(toolsLocation);
		// A missing tools directory leaves toolsProperties null.
		if (!f.isDirectory()) {
			return;
		}

		toolsProperties = getToolsProperties(f);
	}

	/**
	 * Gets the tools location
	 * 
	 * @return
	 */
	public String getToolsLocation() {
		if (pluginDir == null) {
			return null;
		} else {
			return pluginDir + File.separator + TOOLS_DIR;
		}
	}

	/**
	 * Gets the tools properties for the current locale
	 * 
	 * @param f
	 * @return
	 */
	private Properties getToolsProperties(File f) {
		// Files are loaded into one Properties object, so later, more specific files override keys
		// from earlier ones. For example, language "en" and region "US" read tools.properties,
		// then tools_en.properties, then tools_en_US.properties.
		String lang = System.getProperty("user.language");
		// If this property is unset, the file name contains "null" and that file is usually
		// absent.
		String region = System.getProperty("user.region");
		Properties props = null;

		// We start looking for the properties by locale from the least specific
		// to the most specific.
		File propFile = new File(f, TOOLS_PROPERTIES + ".properties");
		if (propFile.exists()) {
			props = loadToolsProperties(props, propFile);
		}

		propFile = new File(f, TOOLS_PROPERTIES + "_" + lang + ".properties");
		if (propFile.exists()) {
			props = loadToolsProperties(props, propFile);
		}

		propFile = new File(f, TOOLS_PROPERTIES + "_" + lang + "_" + region + ".properties");
		if (propFile.exists()) {
			props = loadToolsProperties(props, propFile);
		}
		return props;
	}

	/**
	 * Loads a tools properties file
	 * 
	 * @param props
	 *            existing properties, if there are any
	 * @param propFile
	 *            the tools.properties file to load
	 * @return
	 */
	private Properties loadToolsProperties(Properties props, File propFile) {
		// The Properties object is created only after the file opens, so a failed first load
		// returns the incoming value, possibly null. Load errors are logged and never thrown.
		FileInputStream in = null;
		try {
			in = new FileInputStream(propFile);
			if (props == null) {
				props = new Properties();
			}
			props.load(in);
		} catch (Exception e) {
			// catch exception but just log it and continue
			CobolPlugin.log(e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return props;
	}

}
