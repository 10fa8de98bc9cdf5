/*
 * Reads compiled program classes with Javassist to report which fields of the nested Wrk and Lnk
 * classes a given method reads. getVarListMap parses the class file directly and walks the
 * method's bytecode for GETFIELD instructions. It widens each group field it meets with the "_OF_"
 * subfields listed by getAllWorkVarsList and getAllLinkageVarsList. The helper methods all load
 * classes through the shared default ClassPool, appending inPath to its search path on every call.
 * main runs the analysis for one class and method and prints the results.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

// Inspects compiled COBOL classes and their Wrk and Lnk inner classes
// to find the working-storage and linkage fields a method refers to.
public class ByteCodeUtils {

	public static void main(String[] args) {

		try {  
			// Class names are given in slash form; the returned map holds two lists keyed "wrk"
			// and "lnk".
			Map<String, List<String>> var_map = getVarListMap("", "com/heirloom/demo/account/acct01", "check_detail_fields_OF_defaultsection_0");

			List<String> wrk_var_list = var_map.get("wrk");
			List<String> lnk_var_list = var_map.get("lnk");

			for(Object fieldInfo : wrk_var_list) {
				System.out.println("workField : " + fieldInfo);
			}

			for(Object fieldInfo : lnk_var_list) {
				System.out.println("linkageField : " + fieldInfo);
			}
		} catch (IOException | BadBytecode e) {
			CobolPlugin.log(e);
		}
	}

	// Find all field reads (getfield) of Wrk and Lnk fields in the given method,
	// adding the subordinate "_OF_" fields of each group field found
	public static Map<String, List<String>> getVarListMap(String inPath, String inClassName,
		String methodName) throws IOException, BadBytecode {

		// Opens inPath + separator + inClassName + ".class", so a name like "a/b/C" resolves to a
		// file below inPath; a missing file surfaces as an IOException to the caller.
		ClassFile inCF = new ClassFile(
				new DataInputStream(new FileInputStream(new File(inPath + File.separator + inClassName + ".class"))));

		try {
			// methodFinder's CannotCompileException and NotFoundException are logged rather than
			// thrown, so the field scan still runs.
			methodFinder(inPath, inClassName, methodName);
		} catch (CannotCompileException e) {
			CobolPlugin.log(e);
		} catch (NotFoundException e) {
			CobolPlugin.log(e);
		} 

		List<String> wrk_var_list  = null;
		try {
			// If the Wrk class cannot be found the exception is dropped and the list stays null;
			// the same holds for Lnk below.
			wrk_var_list = getAllWorkVarsList(inPath, inClassName);
		} catch (NotFoundException e1) {
		}

		List<String> lnk_var_list  = null;
		try {
			lnk_var_list = getAllLinkageVarsList(inPath, inClassName);
		} catch (NotFoundException e1) {
		}

		List<String> wrk_var_res_list = new ArrayList<String>();
		List<String> lnk_var_res_list = new ArrayList<String>();
		Map<String , List<String>> ret_map = new HashMap<String, List<String>>();

		MethodInfo mi = inCF.getMethod(methodName);
		CodeAttribute ca = mi.getCodeAttribute();
		ConstPool cp = inCF.getConstPool();

		// CodeIterator.next returns the offset of each instruction in turn; the opcode is the byte
		// at that offset, and for GETFIELD the next two bytes hold the constant-pool index of the
		// field reference.
		CodeIterator ci = ca.iterator();
		while (ci.hasNext()) {
			int index = ci.next();
			int op = ci.byteAt(index);
			if (op == Opcode.GETFIELD) {
				int fieldRefIndex = ci.s16bitAt(index + 1);
				String fieldName = cp.getFieldrefName(fieldRefIndex);
				String fieldClass = cp.getFieldrefClassName(fieldRefIndex);
				// The owning class decides the bucket: a name ending in "$Wrk" goes to working
				// storage, "$Lnk" to linkage, and reads of any other class's fields are ignored.
				if(fieldClass.endsWith("$Wrk")) {
					if(!wrk_var_res_list.contains(fieldName))
					{
						wrk_var_res_list.add(fieldName);
						// A name without "_OF_" is taken as a group, and every known field
						// containing "_OF_" plus that name is added after it; a read of REC adds
						// AMT_OF_REC and KEY_OF_REC if the Wrk class declares them. The lists keep
						// first-seen order and hold no duplicates.
						if(!fieldName.contains("_OF_"))
						{	
							for(String x : wrk_var_list) {
								if(x.contains("_OF_"+fieldName )) {
									if(!wrk_var_res_list.contains(x)) {
										wrk_var_res_list.add(x);
									}		
								}
							}
						}
					}
				} 
				else if(fieldClass.endsWith("$Lnk")) {
					if(!lnk_var_res_list.contains(fieldName)) {
						lnk_var_res_list.add(fieldName);
						if(!fieldName.contains("_OF_"))
						{	
							for(String x : lnk_var_list) {
								if(x.contains("_OF_"+fieldName )) {
									if(!lnk_var_res_list.contains(x)) {
										lnk_var_res_list.add(x);
									}	
								}
							}
						}
					}
				}
			} 
		}
		// Both keys are present in the result, with empty lists when the method reads no such
		// fields.
		ret_map.put("wrk", wrk_var_res_list);
		ret_map.put("lnk", lnk_var_res_list);

		return ret_map;
	}

	// Return all method names in the given class
	public static List<String> getAllMethodNames(String inPath2, String className) throws CannotCompileException,NotFoundException {
		ClassPool pool = ClassPool.getDefault();
		pool.appendClassPath(inPath2);

		// Converts the slash form "a/b/C" to the dotted name "a.b.C" that ClassPool.get expects.
		String className_replaced = className.replaceAll("/", ".");

		CtClass cclass = pool.get(className_replaced);
		// getDeclaredMethods covers only methods declared in this class, not inherited ones, and
		// an overloaded method adds its name once per overload.
		CtMethod[] declaredMethodArr = cclass.getDeclaredMethods();
		List<String> declaredMethodList = new ArrayList<String>();
	 
		for(CtMethod meth1 : declaredMethodArr)
			declaredMethodList.add(meth1.getName());
		return declaredMethodList;
	}

	//Returns a list of methods called in the given method
	public static List<String> methodFinder(String inPath, String className, String methodName)
			throws CannotCompileException, NotFoundException {
		ClassPool pool = ClassPool.getDefault();
		pool.appendClassPath(inPath);
		String className_replaced = className.replaceAll("/", ".");
		CtClass cc = pool.get(className_replaced);
		CtMethod meth3_1 = cc.getDeclaredMethod(methodName);

		final ArrayList<String> calledMethods = new ArrayList<String>();

		// instrument runs the ExprEditor over each method call in the body; edit only records
		// names and replaces nothing.
		meth3_1.instrument(new ExprEditor() {
			@Override
			// Override the Expr.edit Method for processing each expression
			public void edit(MethodCall methodCall) throws CannotCompileException {
				String methodName = methodCall.getMethodName();
				String longMethodName = methodCall.getClassName() + "." + methodName + " " + methodCall.getSignature();
				// The owner class name is matched by prefix, so calls into nested classes such as
				// C$Wrk count along with C itself; a method called twice is listed twice.
				if (longMethodName.startsWith(className_replaced)) {
					calledMethods.add(methodName);
				}
			}
		});

		return calledMethods;
	}

	/**
	 * Lists the fields of the $Wrk inner class whose type lies in the
	 * com/welbenex/ecs/exec package, excluding the types ending in "Memory;".
	 */
	public static List<String> getAllWorkVarsList(String inPath, String clsName)
			throws IOException, BadBytecode, NotFoundException {
		ClassPool pool = ClassPool.getDefault();
		pool.appendClassPath(inPath);
		String clsName_replaced = clsName.replaceAll("/", ".") + "$Wrk";
		List<String> totalWrkVarList = new ArrayList<String>();

		CtClass cclass = pool.get(clsName_replaced);
		CtField[] declaredFieldArr = cclass.getDeclaredFields();

		for(CtField field : declaredFieldArr) {
			// FieldInfo.toString yields the name and the type descriptor separated by a space, as
			// in "AMT_OF_REC Lx/y/Z;", so index 0 is the name and index 1 the descriptor.
			String fieldInfo = field.getFieldInfo().toString();
			String fieldInfo_splitted[] = fieldInfo.split(" ");
			String varName = fieldInfo_splitted[0];
			String varType = fieldInfo_splitted[1].replaceFirst("^L", ""); // Strip the leading L of the type descriptor
			// Primitive descriptors such as "I" have no leading L and fail the package test, so
			// only object fields of that package are kept; the descriptor's trailing semicolon is
			// why the suffix test reads "Memory;".
			if(varType.startsWith("com/welbenex/ecs/exec") && (!varType.endsWith("Memory;")) )
			{
				if(!totalWrkVarList.contains(varName)) {
					totalWrkVarList.add(varName);
				}
			}
		}
		return totalWrkVarList;
	}

	/**
	 * Same scan as getAllWorkVarsList, applied to the nested $Lnk class to list linkage fields.
	 */
	public static List<String> getAllLinkageVarsList(String inPath, String clsName)
			throws IOException, BadBytecode, NotFoundException {
		ClassPool pool = ClassPool.getDefault();
		pool.appendClassPath(inPath);
		String clsName_replaced = clsName.replaceAll("/", ".") + "$Lnk";

		List<String> totalLnkVarList = new ArrayList<String>();

		CtClass cclass = pool.get(clsName_replaced);
		CtField[] declaredFieldArr = cclass.getDeclaredFields();

		for(CtField field : declaredFieldArr) {
			String fieldInfo = field.getFieldInfo().toString();
			String fieldInfo_splitted[] = fieldInfo.split(" ");
			String varName = fieldInfo_splitted[0];
			String varType = fieldInfo_splitted[1].replaceFirst("^L", ""); // Strip the leading L of the type descriptor
			
			if(varType.startsWith("com/welbenex/ecs/exec") && (!varType.endsWith("Memory;")) )
			{
				if(!totalLnkVarList.contains(varName)) {
					totalLnkVarList.add(varName);
				}
			}
		}
		return totalLnkVarList;
	}
}
