package com.welbenex.ecd.ui.handlers;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes, to standard output, the Java source of a facade over one paragraph of a compiled COBOL
 * program, and the properties file the facade reads. The facade sets the program up, offers a
 * setter for each input data item and a getter for each output data item (as text), and runs the
 * paragraph's method. Data items are named "wrk.&lt;field&gt;" (working storage) or
 * "lnk.&lt;field&gt;" (linkage), the fields of the program's Wrk and Lnk classes.
 */
public class FacadeTemplate {

	private boolean etransDependency;
	private String methodName;
	private String facadePackage;
	private String programPackage;
	private String facadeClassName;
	private String programClassName;
	private List<String> inputs = new ArrayList<String>();
	private List<String> outputs = new ArrayList<String>();

	/** For the properties file only; set the class name with {@link #setFacadeClassName}. */
	public FacadeTemplate() {
	}

	/**
	 * @param etransDependency whether etrans.jar is on the project's class path
	 * @param methodName the paragraph's Java method
	 * @param facadePackage package of the facade ("" for the default package)
	 * @param programPackage package of the program class ("" for the default package)
	 * @param facadeClassName simple name of the facade
	 * @param programClassName simple name of the program class
	 */
	public FacadeTemplate(boolean etransDependency, String methodName, String facadePackage, String programPackage,
			String facadeClassName, String programClassName, List<String> inputs, List<String> outputs) {
		this.etransDependency = etransDependency;
		this.methodName = methodName;
		this.facadePackage = facadePackage == null ? "" : facadePackage; //$NON-NLS-1$
		this.programPackage = programPackage == null ? "" : programPackage; //$NON-NLS-1$
		this.facadeClassName = facadeClassName;
		this.programClassName = programClassName;
		this.inputs = inputs;
		this.outputs = outputs;
	}

	public void setFacadeClassName(String facadeClassName) {
		this.facadeClassName = facadeClassName;
	}

	/** "wrk.total_OF_rec" gives "Total_OF_rec", the property part of accessor names. */
	static String propertyName(String item) {
		String field = item.substring(item.indexOf('.') + 1);
		return Character.toUpperCase(field.charAt(0)) + field.substring(1);
	}

	/** "wrk.total_OF_rec" gives "program.wrk.total_OF_rec". */
	static String fieldAccess(String item) {
		return "program." + item; //$NON-NLS-1$
	}

	public void printFacadeTemplate() {
		StringBuilder sb = new StringBuilder();
		if (!facadePackage.isEmpty()) {
			sb.append("package ").append(facadePackage).append(";\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sb.append("import java.io.FileInputStream;\n"); //$NON-NLS-1$
		sb.append("import java.io.IOException;\n"); //$NON-NLS-1$
		sb.append("import java.util.Properties;\n"); //$NON-NLS-1$
		if (!programPackage.isEmpty() && !programPackage.equals(facadePackage)) {
			sb.append("\nimport ").append(programPackage).append('.').append(programClassName).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sb.append("\n/**\n * Facade of paragraph method ").append(methodName).append(" of COBOL program ").append(programClassName) //$NON-NLS-1$ //$NON-NLS-2$
				.append(".\n"); //$NON-NLS-1$
		if (etransDependency) {
			sb.append(" * The project has etrans.jar on its class path.\n"); //$NON-NLS-1$
		}
		sb.append(" */\n"); //$NON-NLS-1$
		sb.append("public class ").append(facadeClassName).append(" {\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\tprivate final ").append(programClassName).append(" program = new ").append(programClassName).append("();\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append("\tprivate final boolean trace;\n\n"); //$NON-NLS-1$
		sb.append("\tpublic ").append(facadeClassName).append("() {\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t\tProperties settings = new Properties();\n"); //$NON-NLS-1$
		sb.append("\t\ttry (FileInputStream in = new FileInputStream(\"").append(facadeClassName).append(".properties\")) {\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t\t\tsettings.load(in);\n"); //$NON-NLS-1$
		sb.append("\t\t} catch (IOException e) {\n\t\t\t// no settings: the defaults apply\n\t\t}\n"); //$NON-NLS-1$
		sb.append("\t\ttrace = Boolean.parseBoolean(settings.getProperty(\"").append(facadeClassName).append(".trace\", \"false\"));\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t\tprogram.setup(null);\n\t}\n"); //$NON-NLS-1$
		for (String in : inputs) {
			sb.append("\n\tpublic void set").append(propertyName(in)).append("(String value) {\n"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("\t\t").append(fieldAccess(in)).append(".move(value);\n\t}\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sb.append("\n\t/** Runs the paragraph; returns what its method returns. */\n"); //$NON-NLS-1$
		sb.append("\tpublic int execute() {\n"); //$NON-NLS-1$
		sb.append("\t\tif (trace) {\n\t\t\tSystem.out.println(\"").append(facadeClassName).append(": ").append(methodName).append("\");\n\t\t}\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append("\t\treturn program.").append(methodName).append("();\n\t}\n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String out : outputs) {
			sb.append("\n\tpublic String get").append(propertyName(out)).append("() {\n"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("\t\treturn ").append(fieldAccess(out)).append(".toText();\n\t}\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sb.append("}\n"); //$NON-NLS-1$
		System.out.print(sb);
		System.out.flush();
	}

	public void printPropertiesTemplate() {
		System.out.println("# Settings of the facade " + facadeClassName + ", read from the working directory."); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("# trace: true prints each run of the paragraph to standard output."); //$NON-NLS-1$
		System.out.println(facadeClassName + ".trace=false"); //$NON-NLS-1$
		System.out.flush();
	}
}
