/*
 * Wraps a JDT Java debug value so the debugger can show it as a COBOL value, passing the type
 * name, value string, signatures, Java type and allocation queries straight to the wrapped value.
 * Child variables come from the Java value's own variables. They are filtered, wrapped as COBOL
 * variables and cached until a refresh is forced. A rebuild reuses the wrappers whose Java
 * variable is still present. The constructor takes its debug target and owning variable from a
 * CDIVariable, and equality and hash code follow the wrapped Java value.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolArray;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolValue;
import com.welbenex.ecd.debug.core.ICobolVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

public class CDIValue extends PlatformObject implements ICobolValue, IValue {
	private static final String PGM = "CDIValue"; //$NON-NLS-1$
	private static final String SELF_VAR = "self"; //$NON-NLS-1$
	private IDebugTarget fDebugTarget;
	private ICobolVariable cobolVariable;
	private IJavaValue javaValue;
	/**
	 * Starts true so the first query builds the child list; it is cleared only after a full build,
	 * so the two empty-result returns leave it set and the list is recomputed on the next call.
	 */
	private boolean fRefreshVariables = true;
	/**
	 * Cached children, starting as an immutable empty list; each rebuild replaces it, and the
	 * previous list is searched so existing wrappers can be reused.
	 */
	private List<ICobolVariable> fVariables = Collections.emptyList();
	/**
	 * Guards the lazily computed isCobolPackage flag so the reference type name is read only once.
	 */
	private boolean checkedIfCobolPackage;
	private boolean isCobolPackage;
	
	
	public CDIValue(CDIVariable var, IJavaValue jv) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".CDIValue() constructor: hello. "); //$NON-NLS-1$
		}
		// The cast throws ClassCastException unless the variable's target is a CDIDebugTarget.
		setDebugTarget ((CDIDebugTarget) var.getDebugTarget());
		setCobolVariable((ICobolVariable) var);
		setJavaValue(jv);
	}
	private void setCobolVariable(ICobolVariable cobolVariable) {
		this.cobolVariable = cobolVariable;
		
	}
	public ICobolVariable getCobolVariable() {
		return cobolVariable;
	}
	private void setJavaValue(IJavaValue value) {
		this.javaValue = value;
		
	}
	public IJavaValue getJavaValue() {
		return javaValue;
	}
	private void setDebugTarget(IDebugTarget target) {
		this.fDebugTarget = target;
	}
	public IDebugTarget getDebugTarget() {
		return fDebugTarget;
	}
	public String getModelIdentifier() {
		return CDIDebugModel.getPluginIdentifier();
	}

	public ILaunch getLaunch() {
		return getDebugTarget().getLaunch();
	}


	public String getReferenceTypeName() throws DebugException {
		return javaValue.getReferenceTypeName();
	}
	public String getValueString() throws DebugException {
		return javaValue.getValueString();
	}
	public boolean isAllocated() throws DebugException {
		return javaValue.isAllocated();
	}
	private List<ICobolVariable> getCobolVariablesList() throws DebugException {
		return getCobolVariablesList(false);
	}
	private List<ICobolVariable> getCobolVariablesList(boolean forceRefresh) throws DebugException {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".getCobolVariablesList(boolean forceRefresh): 0. forceRefresh=" + forceRefresh + ". "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (fRefreshVariables || forceRefresh) {
			String refTypeName = getReferenceTypeName();
			int beginIndex = 0;
			boolean isSectionName = CDIVariable.isCobolVariableSectionName(refTypeName);
			IJavaValue jv = javaValue;
			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".getCobolVariablesList(boolean forceRefresh): 1a. refTypeName=" + refTypeName + ". isSectionName=" + isSectionName + ". javaValue=" + javaValue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (jv != null) {
					CobolCore.debug(PGM + ".getCobolVariablesList(boolean forceRefresh): 1b. refTypeName=" + refTypeName + ". isSectionName=" + isSectionName + ". javaValue.getClass().getName()=" + jv.getClass().getName() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ ". javaValue.getGenericSignature()=" + jv.getGenericSignature() + ". javaValue.getModelIdentifier()=" + jv.getModelIdentifier() //$NON-NLS-1$ //$NON-NLS-2$
							+ ". javaValue.getReferenceTypeName()=" + jv.getReferenceTypeName() + ". javaValue.getSignature()=" + jv.getSignature() //$NON-NLS-1$ //$NON-NLS-2$
							+ ". javaValue.getValueString()=" + jv.getValueString() + ". javaValue.getJavaType()=" + jv.getJavaType()); //$NON-NLS-1$ //$NON-NLS-2$
					if (jv.getJavaType() != null) {
						CobolCore.debug(PGM + ".getCobolVariablesList(boolean forceRefresh): 1c. javaValue.getJavaType().getName()=" + jv.getJavaType().getName());  //$NON-NLS-1$
					}
				}
			}
			// A value whose type is in the com.welbenex. package but is not a section type gets no
			// children, unless this object is an ICobolArray. In that case beginIndex becomes 1
			// and the first Java variable is skipped.
			if (!isSectionName && refTypeName.startsWith("com.welbenex.")) { //$NON-NLS-1$
				// If not a section name, then the section variable 'this' is not to be displayed;
				// however, we may need it anyways, especially if it is a COBOL Table
				if (CobolCore.debugMode) {
					CobolCore.debug(PGM + ".getCobolVariablesList(boolean forceRefresh): 2 'this' value is not a COBOL section name and it is in the heirloom package"); //$NON-NLS-1$
				}
				// CDIValue itself does not implement ICobolArray, so only a subclass that does can
				// reach the else branch.
				if (!(this instanceof ICobolArray)) {
					fVariables = Collections.emptyList();
					return fVariables;
				} else {
					beginIndex = 1;
				}
			}
			if (CobolCore.debugMode) {
				CobolCore.debug(PGM + ".getCobolVariablesList(boolean forceRefresh): 3 Before: IVariable[] vars=javaValue.getVariables();"); //$NON-NLS-1$
			}
			IVariable[] vars = javaValue.getVariables();
			// A value with no variables yields an empty list without clearing the refresh flag.
			if (vars == null || vars.length == 0) {
				fVariables = Collections.emptyList();
				return fVariables;
			} 
			List<ICobolVariable> list = new ArrayList<ICobolVariable>();
			int varsLength = 0;
			if (vars != null) {
				varsLength = vars.length;
			}
			// A non-null stack frame turns on the section-only filter further down.
			ICobolStackFrame sf = cobolVariable.getCobolStackFrame();
			int first = 0;
			if (beginIndex != 0) {
				first++;
			}
			// Example: an array value with Java variables [a, b, c] starts at index 1 and builds
			// children only from b and c.
			for (int i = first; i < varsLength; i++) {
				IJavaVariable var = (IJavaVariable) vars[i];
				String javaRefTypeName = null;
				try {
					javaRefTypeName = var.getReferenceTypeName();
				} catch (DebugException e) {
					javaRefTypeName = null;
				}
				if (javaRefTypeName == null) {
					// skip variables whose ref type name can't be determined
					continue;
				}
				// Variables of com.welbenex. types whose name holds "__" past the first character
				// are dropped when their value is a Java array. For example, "data__x" is checked,
				// while "__x" is not, because lastIndexOf returns 0 for it.
				if (javaRefTypeName.startsWith("com.welbenex.")) { //$NON-NLS-1$
					String varName = var.getName();
					if (varName != null && varName.lastIndexOf("__") > 0) { //$NON-NLS-1$
						// ignore arrays from our implementation java classes
						IValue val = var.getValue();
						if (val instanceof IJavaArray) {
							continue;
						}
					}
				}
				boolean isSelfVar = false;
				// With a stack frame, only variables typed as COBOL sections are kept, plus any
				// variable named "self". Every other variable is skipped.
				if (sf != null) {
					if (!CDIVariable.isCobolVariableSectionName(var.getReferenceTypeName())) {
						if (SELF_VAR.equals(var.getName())) {
							isSelfVar = true;
						} else {
							continue;
						}
					}
				}
				// Matching on the Java variable lets a child keep the same wrapper object across
				// refreshes; a new wrapper is made only when none matches.
				ICobolVariable cobolVar = findCobolVariable(var, fVariables);
				if (cobolVar == null) {
					cobolVar = CDIVariable.createCobolVariable(this, var);
				} 
				if (cobolVar != null) {
					// A self variable is put at the front of the list; when the list is still
					// empty, appending places it first anyway.
					if (isSelfVar && list.size() > 0) {
						list.add(0, cobolVar);
					} else {
						list.add(cobolVar);
					}
				}
			}
			// The new list replaces the cache, so wrappers whose Java variable no longer appears
			// are dropped.
			fVariables = list;
			fRefreshVariables = false;
		}
		return fVariables;
	}
	private ICobolVariable findCobolVariable(IVariable variable, List<ICobolVariable> list) {
		if (list == null) {
			return null;
		}
		int size = list.size();
		for (int i = 0; i < size; i++) {
			ICobolVariable cVar = list.get(i);
			// Relies on every cached wrapper returning a non-null Java variable.
			if (cVar.getJavaVariable().equals(variable)) {
				return cVar;
			}
		}
		return null;
	}
	public IVariable[] getVariables() throws DebugException {
		List cobolVarList = getCobolVariablesList();
		// Builds or reuses the cached list, then copies it into an array sized to match.
		return (IVariable[]) cobolVarList.toArray(new IVariable[cobolVarList.size()]);
	}
	public boolean hasVariables() throws DebugException {
		// Asking whether children exist also builds the child list if it is stale.
		return getCobolVariablesList().size() > 0;
	}
	public String getSignature() throws DebugException {
		return javaValue.getSignature();
	}
	public String getGenericSignature() throws DebugException {
		return javaValue.getGenericSignature();
	}
	public IJavaType getJavaType() throws DebugException {
		return javaValue.getJavaType();
	}
	public Object getAdapter(Class adapter) {
		// Requests for these three types return this object; any other type goes to
		// PlatformObject's adapter lookup.
		if (adapter == ICobolValue.class || adapter == IJavaValue.class || adapter == IDebugElement.class) {
			return this;
		}
		return super.getAdapter(adapter);
	}
	/**
	 * Two CDIValues are equal when their wrapped Java values are equal; hashCode follows the
	 * wrapped Java value as well.
	 */
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (object instanceof CDIValue) {
			return javaValue.equals(((CDIValue) object).getJavaValue());
		} else {
			// PlatformObject keeps Object's identity equality, and identity was already ruled out,
			// so any non-CDIValue compares unequal.
			return super.equals(object);
		}
	}
	public int hashCode() {
		// A null wrapped value hashes to 0.
		return javaValue == null ? 0 : javaValue.hashCode();
	}
	public boolean isCobolPackage() throws DebugException {
		if (checkedIfCobolPackage) {
			return isCobolPackage;
		}
		checkedIfCobolPackage = true;
		// The result is computed from the type name the first time and then cached for the life of
		// this object.
		isCobolPackage = getReferenceTypeName().startsWith("com.welbenex."); //$NON-NLS-1$
		return isCobolPackage;
	}
	public boolean isNull() {
		// A missing wrapped value is reported as null.
		if (javaValue != null) {
			return javaValue.isNull();
		}
		return true;
	}
}
