/*
 * Places temporary breakpoints in the Java code generated from COBOL sources, so a debug session
 * can stop when a program's perform entry method runs or skip ahead to a chosen line.
 * stopInCallMain resolves the launch project's COBOL file, falling back to required projects, and
 * finds a perform(int,int) method in the main type or the split type. It then picks the matching
 * compilation unit and turns the method name's offset into a line. Both line-breakpoint paths pass
 * that line through getValidBreakpointLocation, which scans Java tokens forward to a line a
 * breakpoint can bind to. All breakpoints created here are marked non-persisted and handed
 * straight to the debug target.
 */
package com.welbenex.ecd.internal.debug.core.breakpoints;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.compiler.IScanner;
import org.eclipse.jdt.core.compiler.InvalidInputException;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaMethodEntryBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class CobolBreakpointUtils
{

  /**
   * Scans forward from the zero-based lineNo, one line at a time, until a line's tokens fit one of
   * the accepted patterns, and returns that line one-based. Returns -1 once a line past the end of
   * the document is requested. A line whose first token is code 167 ends the search with that
   * line.
   */
  public static int getValidBreakpointLocation(IDocument document, int lineNo)
  {
    // With all four flags false, comments and whitespace are not returned as tokens, so only code
    // tokens drive the checks below.
    IScanner scanner = ToolFactory.createScanner(false, false, false, false);
    boolean foundValidBreakpointLocation = false;
    while (!foundValidBreakpointLocation)
    {
      try
      {
        // Each pass feeds the scanner only the current line's text, so patterns never span lines;
        // a lineNo beyond the document makes getLineOffset throw BadLocationException.
        scanner.setSource(document.get(document.getLineOffset(lineNo),document.getLineLength(lineNo)).toCharArray());
        int currentToken = scanner.getNextToken();
        if (currentToken != 167)
        {
          int previousToken = 0;
      
          // Tokens are consumed until code 158; previousToken holds the last examined token so
          // two-token patterns can be recognised.
          while(currentToken != 158)
          {
            // Code 309 rejects the line; together with the increment after the loop, lineNo
            // advances by two here.
            if (currentToken == 309)
            {
              lineNo++;
              break;
            }
      
            // A code-5 token that follows another 5, a primitive-type token or code 166 makes the
            // scanner read one more token, and the line is accepted if that token is 167.
            if (currentToken == 5)
            {
                //can be variable or method, peek at the next token
              if (previousToken == 5
                  || isPrimitiveTypeToken(previousToken)
                  || previousToken == 166 )
              {
                previousToken = currentToken;
                currentToken = scanner.getNextToken();
                // If the peeked token is not 167 it is not tested itself; it only becomes
                // previousToken at the end of this pass.
                if (currentToken == 167)
                {
                  foundValidBreakpointLocation = true;
                  break;
                }
              }
                
              // A 5 directly after code 8 rejects the line and moves to the next one.
              if (previousToken == 8)
              {
                break;
              }
                
            }
            else
            {
              // Any token listed in isNonIdentifierValidToken accepts the line wherever it
              // appears.
              if (isNonIdentifierValidToken(currentToken))
              {
                foundValidBreakpointLocation = true;
                break;
              }
        
              // Any token other than 15 that follows a 5 accepts the line.
              if ( (previousToken == 5)
                    && (currentToken != 15) )
              {
                foundValidBreakpointLocation = true;
                break;
              }
        
              // For 15 followed by 166 one further token decides: 64 rejects the line, 167 accepts
              // it, and anything else is rechecked through continue with 166 as its predecessor.
              if ( (previousToken == 15)
                    && (currentToken == 166) )
              {
                previousToken = currentToken;
                currentToken = scanner.getNextToken();
                if (currentToken == 64)
                {
                  break;
                }
                else if (currentToken == 167)
                {
                    foundValidBreakpointLocation = true;
                    break;
                }
                
                else // need a look ahead
                {
                  continue;
                }
              }
            }
      
            previousToken = currentToken;
            currentToken = scanner.getNextToken();
          }
      
          // Reached when tokens ran out or a pattern rejected the line, so the next line is tried.
          if (!foundValidBreakpointLocation)
          {
              lineNo++;
          }
        }
        else
        {
          // nothing to scan on this line
          break;
        }
      }
      catch (org.eclipse.jface.text.BadLocationException e)
      {
          return -1;
      }
      catch (InvalidInputException e)
      {
          // A line the scanner cannot tokenize is skipped instead of ending the search.
          lineNo++;
      }
    }
    
    return lineNo + 1;
  }
  
  /**
   * Only the eight codes 18 through 25 count here, and each is accepted as a predecessor of a
   * code-5 token.
   */
  private static boolean isPrimitiveTypeToken (int tokenNum)
  {
      switch (tokenNum)
      {
          case 18:
          case 19:
          case 20:
          case 21:
          case 22:
          case 23:
          case 24:
          case 25:
              return true;
          default:
              return false;
      }
  }
  
  /**
   * These five codes accept a line by themselves.
   */
  private static boolean isNonIdentifierValidToken (int tokenNum)
  {
      switch (tokenNum)
      {
          case 33:
          case 34:
          case 119:
          case 120:
          case 124:
              return true;
          default:
              return false;
      } 
  }
  
  /**
   * Creates a line breakpoint on the perform(int,int) method generated for sourceName, tagged with
   * stop-in-main attributes. A failed lookup returns without a breakpoint, and a CoreException is
   * only printed.
   */
  public static void stopInCallMain(
      ILaunchConfiguration configuration,
      String sourceName,
      String entryPointName,
      IJavaDebugTarget debugTarget)
  {
    int posStart = -1;
    int posEnd = -1;
    int lineNum = -1;
    boolean isPRC = false;
    String typeName = null;
    
    try
    {
      String projectName = configuration.getAttribute(
                                IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, 
                                (String)null);
      
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      IJavaModel model = JavaCore.create(workspace.getRoot());
      IJavaProject javaProject = model.getJavaProject(projectName);
      IProject project = javaProject.getProject();
      IResource resource = CobolCore.getCobolFileWithName(project, sourceName);
      
      // When the launch project lacks the file, each required project is searched in order and the
      // first match is used; if none has it, no breakpoint is made.
      if (resource == null)
      {
          String[] projectNames = javaProject.getJavaProject().getRequiredProjectNames();
          IProject reqProject;
          for (int i = 0; i < projectNames.length; i++)
          {
              javaProject = model.getJavaProject(projectNames[i]);
              reqProject = javaProject.getProject();
              resource = CobolCore.getCobolFileWithName(reqProject, sourceName); 
              if (resource != null)
              {
                  break;
              }
          }
          
          if (resource == null)
          {
              return;
          }
      }
      
      // A type name ending in "_Prc_" selects the PRC handling, which changes both the
      // getJavaElements flag and how the compilation unit is matched.
      IType type = CobolCore.getMainTypeFromCobolFilePrg(resource, entryPointName);
      if (type != null) 
        typeName = type.getFullyQualifiedName();
      if (typeName != null && typeName.endsWith("_Prc_"))
        isPRC = true;
      
      // Two int type signatures; because isSameMethodSignature compares simple names, this matches
      // perform(int, int).
      String[] signature = new String[]{Signature.createTypeSignature("int",false),Signature.createTypeSignature("int", false)};

      IMethod method = (type == null) ? null : findMethod("perform", signature, false, type);
      // Falls back to the split COBOL type; a perform found there is always handled as PRC, with
      // typeName taken from the split type.
      if (method == null)
      {
        // look for a split cbl
        IType splitCblType = CobolCore.getMainTypeFromSplitCobolFile(resource);
        if (splitCblType == null)
          return;
        typeName = splitCblType.getFullyQualifiedName();
        method = findMethod("perform", signature, false, splitCblType);
        if (method == null)
        {
          return;
        }
        isPRC = true;
      }
      
      // The name range supplies the breakpoint's character start and end; without it both stay -1.
      ISourceRange nameRange = method.getNameRange();
      
      if (nameRange != null)
      {
        posStart = nameRange.getOffset();
        posEnd = posStart + nameRange.getLength();
      }

      // The stop-in-main constants are stored with themselves as values, acting as flags on the
      // breakpoint marker.
      Map attributes = new HashMap();  
      attributes.put(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, 
               IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN);
      
      ICompilationUnit jElements[];
      if (isPRC)
      {
        jElements = CobolCore.getJavaElements(resource, false);
      }
      else 
      {
        jElements = CobolCore.getJavaElements(resource, true);
      }
      
      // Picks the unit holding the method; index 0 is kept when nothing matches. PRC takes the
      // first unit whose name starts with typeName plus a dot.
      int cu = 0;
      if (jElements.length == 1)
      {
        cu = 0;
      }
      else if (isPRC)
      {
        for (int i = 0; i < jElements.length; i++)
        {
          ICompilationUnit unit = jElements[i];
          if (unit.getElementName().startsWith(typeName + "."))
          {
            cu = i;
            break;
          }
        }
      }
      else
      {
        // Compares the part before the first dot of both names, ignoring case, so resource
        // "PAYROLL.cbl" matches unit "Payroll.java"; there is no break, so the last match wins.
        for (int i = 0; i < jElements.length; i++)
        {
          ICompilationUnit unit = jElements[i];
          String jName = unit.getElementName();
          String rName = resource.getName();
          if (rName.indexOf('.') != -1)
          {
            if (jName.substring(0,jName.indexOf('.'))
                     .equalsIgnoreCase(rName.substring(0,rName.indexOf('.'))))
            {
              cu = i;
            }
          }
          else
          {
            if (jName.substring(0,jName.indexOf('.'))
                     .equalsIgnoreCase(rName))
            {
              cu = i;
            }
          }

        }
      }
      
      
      // Connecting the chosen unit's file to the Java document provider gives a document that can
      // convert the offset into a line.
      IDocumentProvider docProvider = JavaUI.getDocumentProvider();
      FileEditorInput edInput = new FileEditorInput((IFile) jElements[cu].getUnderlyingResource());
      docProvider.connect(edInput);
      IDocument doc = docProvider.getDocument(edInput);
      try
      {
          lineNum = doc.getLineOfOffset(posStart)  + 1;
      }
      catch (BadLocationException e)
      {
          return;
      }
      lineNum = getValidBreakpointLocation(doc, lineNum);
      
      IResource res = jElements[cu].getResource();
      
      // The COBOL-specific stop-in-main flag is added next to the launching one.
      attributes.put(ICobolBreakpoint.ATTR_STOP_IN_MAIN, 
          ICobolBreakpoint.ATTR_STOP_IN_MAIN); // This one's Cobol Style
      
      // Created with hit count 1 and register false; it is then marked non-persisted and added to
      // this target only.
      IJavaLineBreakpoint javaBp = JDIDebugModel.createLineBreakpoint(
                                        res, 
                                        typeName, 
                                        lineNum, 
                                        posStart, 
                                        posEnd, 
                                        1,
                                        false, 
                                        attributes);      
      javaBp.setPersisted(false);
      debugTarget.breakpointAdded(javaBp);
    }    
    catch (CoreException e)
    {
      e.printStackTrace();
    }
    
  }

  /**
   * Creates a skip-to-line breakpoint at or after srcLineNum in the Java unit generated from
   * sourceName that matches the current frame, and returns it. Returns null when no unit is found,
   * or after showing a CoreException in an error dialog.
   */
  public static IJavaLineBreakpoint stopAtJavaLine(CDIStackFrame cframe, ILaunchConfiguration configuration,
                                                  String sourceName, IJavaDebugTarget debugTarget, int srcLineNum)
  {
    
    Map attributes = new HashMap();
    attributes.put(ICobolBreakpoint.ATTR_SKIP_TO_LINE,
                   ICobolBreakpoint.ATTR_SKIP_TO_LINE);
    
    ICompilationUnit javaSource = null;
    ICompilationUnit[] jElements = null;
    IJavaModel model = null;
    IJavaProject jProject = null;
    IProject project = null;
    IWorkspace workspace = null;
    IResource resource = null;
    IType type = null;
    int lineNum = -1;
    String typeName = null;
    
    try
    {
      String launchProjectName = configuration.getAttribute(
                                    IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, 
                                    (String) null);
      
      workspace = ResourcesPlugin.getWorkspace();
      model = JavaCore.create(workspace.getRoot());
      jProject = model.getJavaProject(launchProjectName);
      project = jProject.getProject();
      resource = CobolCore.getCobolFileWithName(project, sourceName);
      // typeName starts as the COBOL main type's name and is replaced below when several units
      // exist.
      type = CobolCore.getMainTypeFromCobolFile(resource);
      if (type != null) typeName = type.getFullyQualifiedName();
      
      jElements = CobolCore.getJavaElements(resource, false);
      
      if (jElements != null)
      {
        if (jElements.length == 1)
        {
          javaSource = jElements[0];
        }      
        else
        {
          // we have multiple java files, pick the one of the current frame
          for (int i = 0; i < jElements.length;i++)
          {
            // The frame's source name picks the unit, and typeName becomes its file name without
            // the extension, for example "Prog.java" gives "Prog".
            String fName = jElements[i].getResource().getName();
            if (fName.equals(cframe.getSourceName()))
            {
              javaSource = jElements[i];
              typeName = fName.replaceFirst(".java","");
              break;
            }
          }
        }
      }
      if (javaSource == null)
      {
        return null;
      }
      
      resource = javaSource.getResource();
      
      IDocumentProvider docProvider = JavaUI.getDocumentProvider();
      FileEditorInput edInput = new FileEditorInput((IFile) javaSource.getUnderlyingResource());
      docProvider.connect(edInput);
      IDocument document = docProvider.getDocument(edInput);      
      
      lineNum = getValidBreakpointLocation(document, srcLineNum - 1);
      
      // No character range, hit count 0 and registered, unlike the stop-in-main breakpoint.
      IJavaLineBreakpoint javaBp = JDIDebugModel.createLineBreakpoint(
                                        resource, 
                                        typeName,
                                        lineNum,
                                        -1,
                                        -1,
                                        0, 
                                        true,
                                        attributes);  
      
      javaBp.setPersisted(false);
      javaBp.setRegistered(true);
      // The breakpoint is passed straight to the debug target so the running program picks it up.
      debugTarget.breakpointAdded(javaBp);
      return javaBp;
    }
    catch (CoreException e)
    {
      MessageDialog.openError(null,
                              "Breakpoint Utils",
                              e.getMessage());
      e.printStackTrace();
    }
    return null;
  }
  
  /**
  * find the method with the given name and signature in the given type
  * 
  * @param name
  *          the name of the method to search
  * @param signature
  *          the signature of the method to search
  * @param isConstructor
  *          <code> true </code> if we are searching for a constructor
  * @param type
  *          the IType to search
  * @return an IMethod or null if the method is not found
  * @exception JavaModelException
  */
  private static IMethod findMethod(String name, String[] signature, boolean isConstructor, IType type)
    throws JavaModelException
  {
    // Only methods declared by this type are searched.
    IMethod[] methods = type.getMethods();
    return findMethod(name, signature, isConstructor, methods);
  }

  private static IMethod findMethod(String name, String[] signature, boolean isConstructor, IMethod[] methods)
    throws JavaModelException
  {
    // Scans from the end, so when several methods match, the one last in getMethods order is
    // returned.
    for (int i = methods.length - 1; i >= 0; i--)
    {
      if (isSameMethodSignature(name, signature, isConstructor,	methods[i]))
      {
        return methods[i];
      }
    }
    return null;
  }
  
  private static boolean isSameMethodSignature(String name, String[] signature, boolean isConstructor, IMethod method)
    throws JavaModelException
  {
    // Constructors skip the name check; otherwise the name must match exactly, the constructor
    // flag must agree and the parameter counts must be equal.
    if (isConstructor || name.equals(method.getElementName()))
    {
    	if (isConstructor == method.isConstructor())
    	{
    		String[] paramTypes = method.getParameterTypes();
    		if (signature.length == paramTypes.length)
    		{
    			for (int i = 0; i < signature.length; i++)
    			{
    				// Types are compared by simple name after decoding, so "Ljava.lang.String;"
    				// and "QString;" both reduce to "String" and match.
    				if (!Signature.getSimpleName(Signature.toString(signature[i])).equals(
    						Signature.getSimpleName(Signature.toString(paramTypes[i]))))
    				{
    					return false;
    				}
    			}
    			return true;
    		}
    	}
    }
	  
    return false;
  }
  
  /**
   * Sets a method-entry breakpoint on perform with descriptor (II)V, two ints returning void, in
   * class cmainClassName, attached to the workspace root with hit count 0 and registered. A
   * CoreException is ignored, leaving no breakpoint.
   */
  public static void stopInCallMain_A(String cmainClassName, IJavaDebugTarget debugTarget)
  {
    Map attributes = new HashMap();  
    attributes.put(ICobolBreakpoint.ATTR_STOP_IN_MAIN, ICobolBreakpoint.ATTR_STOP_IN_MAIN);
    
    try
    {
      IJavaMethodEntryBreakpoint monitorBreakpoint = JDIDebugModel.createMethodEntryBreakpoint(
                                                       ResourcesPlugin.getWorkspace().getRoot(), 
                                                       cmainClassName,
                                                       "perform", 
                                                       "(II)V", 
                                                       0, 
                                                       -1, 
                                                       -1, 
                                                       0, 
                                                       true, 
                                                       attributes);
    
      monitorBreakpoint.setPersisted(false);
      debugTarget.breakpointAdded(monitorBreakpoint);
    } catch (CoreException e)
    {
    }
  }

}
