package com.welbenex.ecd.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
    private IProject project;
    private Element document;
    private Element[] _categories;

    ArrayList<String> uniquePrefNameAttrs = new ArrayList<String>();

    @SuppressWarnings("unchecked")
    // get the edit dialog, if there is one (not all tables have one)
    private Element getEditDialogProperty(Element property)
    {
        // A null return means the property has no dialogs; otherwise only a dialog whose type is
        // "add" is returned, and the first such dialog wins.
        List<Node> dialogs = getSubNodes(property, "dialogs", "dialog");

        if (dialogs == null) {
            return null;
        }

        for (Node dialog : dialogs) {
            if ("add".equals(getAttribute((Element)dialog, "type"))) {
                return (Element)dialog;
            }
        }

        return null;
    }

    /**
     * A choice row matches when every column value recovered from the preference name and value
     * equals that row's resolved choice value in the same column.
     */
    private boolean isChoiceRowMatchesPreferenceNameAndValue(Element property, String prefName, String prefValue, int choiceRowNum)
    {
        // Each entry pairs a column number (Integer) with the text taken from the preference, for
        // example [0, "ABC"].
        List<Object[]> colInstances = getTableColumnValues(property, prefName, prefValue);
        if (colInstances == null) {
            return false;
        }
        int numInstances = colInstances.size();
        Element choice = null;
        Node col = getSubNode(property, "choices", "choice", choiceRowNum);
        for (int i = 0; i < numInstances; i++) {
            Object[] colInstance = colInstances.get(i);
            int colNum = ((Integer)colInstance[0]).intValue();
            String matchValue = (String)colInstance[1];
            String colValue = getResolvedString(getAttribute((Element)getSubNode(col, "choices", "choice", colNum), "value"));
            // A null match value only matches a null choice value, so a column that was never
            // filled in does not count as a match.
            if (matchValue == null ? colValue != null : !matchValue.equals(colValue)) {
                return false;
            }
        }
        return true;
    }

    private int getChoiceRowThatMatchesPreferenceNameAndValue(Element property, String prefName, String prefValue, int numRows)
    {
        // The first matching row is returned; -1 means no row matched.
        for (int i = 0; i < numRows; i++) {
            if (isChoiceRowMatchesPreferenceNameAndValue(property, prefName, prefValue, i)) {
                return i;
            }
        }
        return -1;
    }

    private Element getChoiceAt(Element property, int i1, int i2)
    {
        return (Element)getSubNode(getSubNode(property, "choices", "choice", i1), "choices", "choice", i2);
    }

    private String[][] getResolvedDefaultValues(Element property, Element defaults)
    {
        // Default values are keyed by their position ("0", "1", ...), so the n-th defaultValue
        // fills ${COLUMN:n} in the templates.
        Element defaultNode = (Element)getSubNode(defaults, "defaultValues", "defaultValue", 0);
        int id = 0;
        HashMap<String, String> ht = new HashMap<String, String>();
        while (defaultNode != null) {
            String value = getAttribute(defaultNode, "value");
            ht.put(String.valueOf(id), value);
            // The walk stops at the first sibling that is not an element; a text node between
            // defaultValue elements would make this cast fail.
            defaultNode = (Element)defaultNode.getNextSibling();
            id++;
        }
        return getResolvedValues(property, ht);
    }

    private String[][] getDefaultPreferenceNamesAndValues(Element property)
    {
        List<String[]> resolvedNamesAndValues = new ArrayList<String[]>();

        // The defaults of all defaultValues elements are merged into one list; null is returned
        // when none resolve.
        List<Node> defaults = getDefaultValues(property);

        // this for loop goes through each default values element of the current property
        if (defaults != null) {
            for (Node defs : defaults) {
                // get the resolved default values for the property
                String[][] defaultNamesAndValues = getResolvedDefaultValues(property, (Element)defs);

                if (defaultNamesAndValues != null) {
                    // add the default values to the resolvedNamesAndValues collection
                    for (String[] nameAndValue : defaultNamesAndValues) {
                        resolvedNamesAndValues.add(nameAndValue);
                    }
                }
            }
        }

        int entries = resolvedNamesAndValues.size();
        if (entries == 0) {
            return null;
        }

        String[][] defaultNamesAndValues = new String[entries][];
        resolvedNamesAndValues.toArray(defaultNamesAndValues);
        return defaultNamesAndValues;
    }

    // transform the preference names and values using the information in the nameValueTemplate
    @SuppressWarnings("unchecked")
    private String[][] getResolvedValues(Element property, HashMap<String, String> ht) {

        // Only templates with both a name and a value count, and a pair is kept only if both
        // halves resolve, so null from getResolvedValue drops that template.
        NodeList nvtElems = property.getElementsByTagName("nameValueTemplate");
        if (nvtElems == null)
            return null;

        List<String[]> resolvedNamesAndValues = new ArrayList<String[]>();
        int numTemplates = nvtElems.getLength();
        for (int i = 0; i < numTemplates; i++) {
            Element nvte = (Element)nvtElems.item(i);
            String nameTpl = getAttribute(nvte, "name");
            if (nameTpl != null) {
                String valueTpl = getAttribute(nvte, "value");
                if (valueTpl != null) {
                    String name = getResolvedValue(property, ht, nameTpl);
                    if (name != null) {
                        String value = getResolvedValue(property, ht, valueTpl);
                        if (value != null) {
                            String[] arr = new String[2];
                            arr[0] = name;
                            arr[1] = value;
                            resolvedNamesAndValues.add(arr);
                        }
                    }
                }
            }
        }

        int numResolvedNamesAndValues = resolvedNamesAndValues.size();
        if (numResolvedNamesAndValues == 0) {
            return null;
        }
        String[][] arr = new String[numResolvedNamesAndValues][];
        resolvedNamesAndValues.toArray(arr);

        return arr;
    }

    // resolve a template name and or value given a list of what to substitute in the template
    private String getResolvedValue(Element property, HashMap<String, String> ht, String tpl)
    {
        // The template syntax is literal text with ${COLUMN:n} references, and [ ... ] marks an
        // optional section. If a reference inside an optional section has no value, the whole
        // section is dropped. For example, "a[.${COLUMN:1}]" gives "a" when column 1 is empty and
        // "a.x" when it is "x".
        String keyword = "${COLUMN:";
        int keyLength = keyword.length();
        int tplLen = tpl.length();
        int j = 0;
        StringBuffer optionVal = new StringBuffer();
        // begindex is the output length at the most recent '['. It marks where to cut back to when
        // the optional section is dropped.
        int begindex = -1;
        int depth = 0;
        boolean inNonMatch = false;
        int nonMatchDepth = 0;
        while (j < tplLen) {
            char ch = tpl.charAt(j);
            switch (ch) {

                // A '[' met while skipping only raises the depth, so nested sections inside a
                // dropped one stay skipped.
                case '[':
                    depth++;
                    j++;
                    if (inNonMatch) {
                        break;
                    }
                    begindex = optionVal.length();
                    break;

                case ']':
                    depth--;
                    j++;
                    if (inNonMatch) {
                        // Skipping ends only at the ']' that closes the section being dropped.
                        // nonMatchDepth is the depth outside that section.
                        if (depth == nonMatchDepth) {
                            inNonMatch = false;
                        }
                    }
                    break;

                case '$':
                    // A '$' that does not start ${COLUMN: is copied as ordinary text by the
                    // default case.
                    if (tpl.indexOf(keyword, j) == j) {
                        j += keyLength;
                        int k = tpl.indexOf('}', j);
                        // An unterminated reference makes the whole template unresolvable.
                        if (k < 0)
                            return null;
                        if (inNonMatch) {
                            j = k + 1;
                            break;
                        }
                        int col = -1;
                        try {
                            col = Integer.parseInt(tpl.substring(j, k));
                        } catch (Exception e) {
                            ;
                        }
                        // A column number that is not a non-negative integer makes the template
                        // unresolvable.
                        if (col < 0)
                            return null;

                        String val = (String)ht.get(String.valueOf(col));
                        // A blank value outside any optional section is written as an empty string
                        // instead.
                        if (val == null || val.trim().length() == 0) {
                            if (begindex >= 0) {
                                // drop the optional section; the rest of the reference is skipped as non-matching text
                                optionVal.setLength(begindex);
                                nonMatchDepth = depth - 1;
                                inNonMatch = true;
                                break;
                            } else {
                                val = "";
                            }
                        }
                        if (val != null) {
                            optionVal.append(val);
                        }
                        j  = k + 1;
                        break;
                    }
                    // fall through to get default processing

                default:
                    if (inNonMatch) {
                        j++;
                        break;
                    }
                    optionVal.append(ch);
                    j++;
                    break;
            } // end switch
        }

        return optionVal.toString();
    }

    // match a preference name and value against the nameValueTemplate elements and collect the column values
    @SuppressWarnings("unchecked")
    private List<Object[]> getTableColumnValues(Element property, String fullPrefName, String prefValue)
    {
        // iterate through the nameValueTemplate elements to see if one of them is a match
        if (((String)property.getAttribute("id")).equals("undefineTable")) {
            List<Object[]> colValues = new ArrayList<Object[]>();
            Object[] colValue = new Object[2];
            colValue[0] = Integer.valueOf(0);
            colValue[1] = fullPrefName;
            colValues.add(colValue);
            colValue = new Object[2];
            colValue[0] = Integer.valueOf(1);
            colValue[1] = prefValue;
            colValues.add(colValue);
            return colValues;
        }
        NodeList nvtElems = property.getElementsByTagName("nameValueTemplate");
        if (nvtElems == null)
            return null;

        List<Object[]> colValues = new ArrayList<Object[]>();
        int numTemplates = nvtElems.getLength();
        for (int i = 0; i < numTemplates; i++) {
            Element nvte = (Element)nvtElems.item(i);
            String nameTpl = getAttribute(nvte, "name");
            if (nameTpl != null) {
                String valueTpl = getAttribute(nvte, "value");
                if (valueTpl != null) {
                    List<Object[]> nameValues = getTableColumnValuesFromResolvedValue(property, fullPrefName, nameTpl);
                    if (nameValues != null) {
                        colValues.addAll(nameValues);
                        List<Object[]> valueValues = null;
                        // With a null preference value, only the name is matched. This is how
                        // preferences are chosen by name alone.
                        if (prefValue != null) {
                            valueValues = getTableColumnValuesFromResolvedValue(property, prefValue, valueTpl, true);
                            if (valueValues != null) {
                                colValues.addAll(valueValues);
                            }
                        }
                    }
                }
            }
        }
        
        if (colValues.size() == 0) {
            return null;
        }
        return colValues;
    }

    @SuppressWarnings("unused")
    private List<Object[]> getTableColumnValuesFromResolvedValue(Element property, String fullPrefName, String tpl)
    {
        return getTableColumnValuesFromResolvedValue(property, fullPrefName, tpl, false);
    }

    // resolve a template name and or value given a list of what to substitute in the template
    private List<Object[]> getTableColumnValuesFromResolvedValue(Element property, String prefText, String tpl, boolean isvalue)
    {
        String keyword = "${COLUMN:";
        int keyLength = keyword.length();
        List<Object[]> colValues = new ArrayList<Object[]>();
        int tplLen = tpl.length();
        int prefTextLen = prefText.length();
        // j indexes the template and k indexes prefText.
        int j = 0, k = 0;
        int begindex = -1;
        int begindex2 = -1;
        Object[] colValue = null;
        int depth = 0;
        boolean inNonMatch = false;
        int nonMatchDepth = 0;
        scan:
        while (j < tplLen) {
            char ch = tpl.charAt(j);
            switch (ch) {

                case '[':
                    depth++;
                    j++;
                    if (inNonMatch) {
                        break;
                    }
                    // begindex remembers the prefText position at the start of an optional
                    // section, so k can rewind to it when the section does not match.
                    begindex = k;
                    break;

                case ']':
                    depth--;
                    j++;
                    if (inNonMatch) {
                        if (depth == nonMatchDepth) {
                            inNonMatch = false;
                        }
                    }
                    break;

                case '$':
                    if (tpl.indexOf(keyword, j) == j) {
                        j += keyLength;
                        int e = tpl.indexOf('}', j);
                        if (e < 0)
                            return null;
                        if (inNonMatch) {
                            j = e + 1;
                            break;
                        }
                        int col = -1;
                        try {
                            col = Integer.parseInt(tpl.substring(j, e));
                        } catch (Exception ex) {
                            ;
                        }
                        if (col < 0)
                            return null;
                        // begindex2 marks where the column's text starts in prefText. The text
                        // ends at the next literal template character, or at the end of prefText
                        // if none follows.
                        begindex2 = k;
                        colValue = new Object[2];
                        colValue[0] = Integer.valueOf(col);
                        colValues.add(colValue);
                        j = e + 1;
                        break;
                    }
                    // fall through to get default processing

                default:
                    if (inNonMatch) {
                        j++;
                        break;
                    }
                    if (begindex2 >= 0) {
                        // A column's text runs up to the next occurrence of the following literal
                        // character. For example, "${COLUMN:0}.x" against "ab.x" gives "ab".
                        k = prefText.indexOf(ch, k);
                        if (k < 0) {
                            // If that character is missing inside an optional section, the section
                            // is treated as absent and skipped.
                            if (begindex >= 0) {
                                k = begindex;
                                nonMatchDepth = depth - 1;
                                inNonMatch = true;
                                break;
                            }
                            return null;
                        }
                        colValue[1] = prefText.substring(begindex2, k);
                        begindex2 = -1;
                    }
                    else if (k >= prefTextLen || ch != prefText.charAt(k)) {
                        if (begindex >= 0) {
                            k = begindex;
                            // mismatch inside an optional section: stop scanning the template
                            break scan;
                        }
                        return null;
                    }
                    k++;
                    j++;
                    break;
            } // end switch
        }

        // A column at the end of the template takes the rest of prefText.
        if (begindex2 >= 0) {
            // For a name, a '.' left in the remainder means the name has more segments than the
            // template. Only programsTable accepts this, and it keeps the text after the last '.'.
            if ((!isvalue) && prefText.indexOf('.', k) >= 0 ) {
                if (((String)property.getAttribute("id")).equals("programsTable")) {
                    begindex2 = prefText.lastIndexOf('.') + 1;
                }
                else {
                    return null;
                }
            }
            k = prefTextLen;
            colValue[1] = prefText.substring(begindex2);
        }

        // The template is used up while prefText has characters left, so the text is longer than
        // the template allows and does not match.
        if (j >= tplLen && k < prefTextLen) {
            return null;
        }

        return colValues;
    }

    // collect the preferenceName attributes of the element and of all its descendant elements
    private void extractpreferenceNames(Element property)
    {
        // getAttribute returns an empty string for a missing attribute, so empty values are
        // skipped. The list holds each name only once.
        String val = (String)property.getAttribute("preferenceName");
        if (!val.isEmpty()) {
            if (!uniquePrefNameAttrs.contains(val)) {
                uniquePrefNameAttrs.add(val);
            }
        }

        NodeList childNodes = property.getChildNodes();
        int numChildren = childNodes.getLength();
        for (int i = 0; i < numChildren; i++) {
            Node node = childNodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                extractpreferenceNames((Element)node);
            }
        }
    }

    /**
     * A key is undefined when no element declares it as a preferenceName and no category other
     * than "Properties" has a template that matches it.
     */
    private boolean isUndefinedKey(String key)
    {
        if (uniquePrefNameAttrs.contains(key)) {
            return false;
        }
        for (int i = 0; i < _categories.length; i++) {
            Element category = _categories[i];
            String label = category.getAttribute("label");
            if (!label.equals("Properties") && getTableColumnValues(category, key, null) != null) {
                return false;
            }
        }
        return true;
    }

    ArrayList<String> programsTableList = new ArrayList<String>();
    boolean programsTableIsDirty = false;

    // build a map from the column values of each matching preference name to the preference names having them
    private HashMap<String, List<String>> getResolvedPreferenceNamesWithKeys(Element property)
    {
        // The map key joins each column number with its text. For example, [0, "ABC"] gives
        // "0ABC". Preference names that give the same key are grouped together.
        String[] preferenceNames = ((PreferenceStore)getPreferenceStore()).preferenceNames();
        if (preferenceNames == null) {       
            return null;
        }

        HashMap<String, List<String>> listmap = new HashMap<String, List<String>>();
        StringBuffer sb = new StringBuffer();
        int len = preferenceNames.length;
        // For programsTable, programsTableList is rebuilt from the compiled programs of the
        // projects listed in "_projects". Each entry has the form "program.<name>".
        if (property.getAttribute("id").equals("programsTable")) {
            programsTableIsDirty = false;
            programsTableList.clear();
            String value = getPreferenceStore().getString("_projects");
            if (!value.trim().isEmpty()) {
                String[] projectNames = value.split(",");
                String[] preferenceNames2 = getCobolProgramNames(projectNames, true);
                if (preferenceNames2 != null) {
                    for (String preferenceName2 : preferenceNames2) {
                        programsTableList.add("program." + preferenceName2);
                    }
                }
            }
        }
        int numProgs = programsTableList.size(), numProgsFound = 0;
        for (int i = 0; i < len;) {
            String key = preferenceNames[i++];
            List<Object[]> colValues = null;
            if (((String)property.getAttribute("id")).equals("undefineTable")) {
                if (isUndefinedKey(key)) {
                    colValues = new ArrayList<Object[]>();
                    Object[] colValue = new Object[2];
                    colValue[0] = Integer.valueOf(0);
                    colValue[1] = key;
                    colValues.add(colValue);
                }
            }
            else {
                colValues = getTableColumnValues(property, key, null);
            }
            if (colValues != null) {
                if (property.getAttribute("id").equals("programsTable")) {
                    // A stored program that is not in the current program list is left out and
                    // marks the table dirty.
                    if (!programsTableList.contains(key)) {
                        programsTableIsDirty = true;
                        continue;
                    }
                    // Removing each found program leaves programsTableList holding only the
                    // programs not yet stored.
                    programsTableList.remove(key);
                    numProgsFound++;
                }
                int numValues = colValues.size();
                sb.setLength(0);
                for (int j = 0; j < numValues; j++) {
                    Object[] colValue = colValues.get(j);
                    sb.append(String.valueOf(((Integer)colValue[0]).intValue()));
                    sb.append((String)colValue[1]);
                }
                key = sb.toString();
                List<String> keyList = (List<String>)listmap.get(key);
                if (keyList == null) {
                    keyList = new ArrayList<String>();
                    listmap.put(key, keyList);
                }
                // The original name is taken from preferenceNames[i-1] because key has been reused
                // for the map key.
                keyList.add(preferenceNames[i-1]);
            }
        }
        if (property.getAttribute("id").equals("programsTable")) {
            for (String name : programsTableList) {
                ArrayList<String> list = new ArrayList<String>();
                // Programs not yet stored are added with the key "0" + name, matching the column-0
                // key built above. Each one is also written to the store with its own short name
                // as its value.
                listmap.put("0" + name.substring(name.indexOf('.') + 1), list);
                list.add(name);
                getPreferenceStore().setValue(name, name.substring(name.indexOf('.')+1));
            }
            // A count mismatch means the stored and compiled program lists differ.
            if (numProgs != numProgsFound) {
                programsTableIsDirty = true;
            }
        }
        if (listmap.size() == 0) {
            return null;
        }
        return listmap;
    }

    // get the preference names that match the table column values
    private String[] getResolvedPreferenceNames(Element property)
    {
        String[] preferenceNames = ((PreferenceStore)getPreferenceStore()).preferenceNames();
        if (preferenceNames == null) {
            return null;
        }
        // Sorting makes the returned names come out in alphabetical order.
        Arrays.sort(preferenceNames);
        List<String> preferenceList = new ArrayList<String>();
        for (String key : preferenceNames) {
            List<Object[]> a = getTableColumnValues(property, key, null);
            if (a != null) {
                preferenceList.add(key);
            }
        }
        int entries = preferenceList.size();
        if (entries == 0) {
            return null;
        }
        String[] preferences = new String[entries];
        preferenceList.toArray(preferences);
        return preferences;
    }

    // convert a path that may contain slashes and separators to an OS compliant path
    private String getOSPath(String path)
    {
        // When spaces are allowed in paths, each entry of the list is wrapped in double quotes.
        boolean quoted = CobolCore.spacesAllowedInPath();
        int i = -1;
        boolean colonEndMarker = false;
        path = path.trim();
        StringBuffer sb = new StringBuffer();
        char[] pathChars = path.toCharArray();
        int len = pathChars.length;
        // A ';' path separator means Windows, where "C:" is a drive and not a list separator.
        boolean isDevice = (';' == File.pathSeparatorChar);  // WINDOWS
        if (quoted) {
            sb.append('\"');
        }
        for (int j = 0; j < len; j++) {
            char ch = pathChars[j];
            switch (ch) {
                case '/':
                    sb.append(File.separator);
                    break;
                case ':':
                    // i is the index of the last separator and starts at -1. A colon two
                    // characters after it (as in "C:" at index 1, or "x:C:") is treated as a drive
                    // letter. For example, "a/b:c" on Windows with quoting gives "\"a\\b\";\"c\"".
                    if (isDevice && i == j - 2) { // the colon must be part of a drive spec
                        sb.append(ch);
                        break;
                    }
                    // a quote to end a start quote on the previous path
                    if (quoted) {
                        sb.append('\"');
                    }
                    sb.append(File.pathSeparator);
                    i = j;
                    // a quote to start a quote on the next path
                    if (quoted) {
                        // A trailing colon leaves no entry to open, so no opening quote is added
                        // and no closing quote is added after the loop.
                        if (j == len - 1) { // if the end of the list has a colon, pass that information forward
                            colonEndMarker = true;
                        }
                        else {
                            sb.append('\"');
                        }
                    }
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        if (quoted) {
            if (colonEndMarker) {
                // do nothing
            }
            else {
                sb.append('\"');
            }
        }
        return sb.toString();
    }

    private String getResolvedString(String item)
    {
        return getResolvedString(item, null);
    }

    // resolve the ${...} variables of a string; a variable whose value is a comma separated list
    // repeats the surrounding text for each list item
    private String getResolvedString(String item, Element property)
    {
        if (item == null) {
            return null;
        }
        int end = -1;
        int beg = item.lastIndexOf("${");
        if (beg >= 0) {
            end = item.indexOf("}", beg+2);
            if (end < 0) {
                return null;
            }
            end++;
            String first = item.substring(0, beg);
            String var = getResolvedVariable(item.substring(beg, end));
            if (var == null) {
                var = "";
            }
            String last = item.substring(end);
            String s = first + var + last;
            // The list is expanded only when no '$' is left, the value holds a comma after its
            // first character, and there is text around the variable. For example, "-I${X}/inc"
            // with X = "a,b" gives the items "-Ia/inc" and "-Ib/inc" joined into a comma separated
            // list.
            if (s != null && s.indexOf('$') < 0 && var.indexOf(',') > 0 && (beg > 0 || (last != null && last.length() > 0))) {
                String[] items = getArrayFromCommaSeparatedList(var);
                if (items != null && items.length > 1) {
                    int len = items.length;
                    String[] a2 = new String[len];
                    for (int i = 0; i < len; i++) {
                        a2[i] = first + items[i] + last;
                    }
                    return getCommaSeparatedListFromArray(a2);
                }
            }
            return getResolvedString(s, property);
        }
        return item;
    }

    // get the element in the "property" list having the associated id
    private Element getPropertyById(String id)
    {
        // The search covers the whole owning document, not only this page's element.
        return getElement(document.getOwnerDocument().getDocumentElement(), "property", id);
    }

    // get the descendant element with the given tag name having the associated id
    private Element getElement(Element elem, String name, String id)
    {
        NodeList nvtElems = elem.getElementsByTagName(name);
        int len = nvtElems.getLength();
        for (int i = 0; i < len; i++) {
            Element child = (Element)nvtElems.item(i);
            if (child.hasAttribute("id") && ((String)child.getAttribute("id")).equals(id)) {
                return child;
            }
        }
        return null;
    }

    private String getResolvedVariable(String var) {
        return getResolvedVariable(var, null);
    }

    /**
     * Recurses into subfolders and adds the programs it finds to progNames. That same list is
     * returned, also after a failure.
     */
    private List<String> getPackagedCobolProgramNames(IWorkspaceRoot workspaceRoot, IFolder outputDir, IFolder folder, Boolean qualified, List<String> progNames) {
        try {
            IResource[] members = folder.members();
            if (members == null) {
                return progNames;
            }
            for (IResource resource : members) {
                if (resource.getType() == IResource.FOLDER) {
                    System.out.println(resource.getFullPath());
                    progNames = getPackagedCobolProgramNames(workspaceRoot, outputDir, workspaceRoot.getFolder(resource.getFullPath()), qualified, progNames);
                }
                if (resource.getType() == IResource.FILE && "class".equals(resource.getFileExtension())) {
                    String filename = resource.getName();
                    if (filename != null) {
                        // Removes the ".class" extension (6 characters).
                        String progName = filename.substring(0, filename.length()-6);
                        // Only top-level class names of at most 8 characters are taken. Names with
                        // '$' (nested classes) or '.' are skipped.
                        if (progName.indexOf('.') < 0 && progName.indexOf('$') < 0 && progName.length() < 9) { // names of at most 8 characters
                            String pathName;
                            // A qualified name is the class's path below the output folder, with
                            // the separators replaced by dots.
                            if (qualified) {
                                String projectLocation = resource.getFullPath().toOSString();
                                projectLocation = projectLocation.replaceAll("\\\\", "/");
                                if (resource.getProject().hasNature("com.welbenex.ecd.core.cobolnature")) {
                                    String outputPath = CobolCore.getBuildOutputFolder(resource.getProject());
                                    projectLocation = projectLocation.replaceFirst(outputPath, "");
                                }
                                pathName = projectLocation.substring(0, projectLocation.lastIndexOf(resource.getFileExtension())-1);
                                pathName = pathName.replace(outputDir.toString().replaceFirst("F", ""), "");

                                pathName = pathName.replace("/", ".");
                                pathName = pathName.replace("\\", ".");
                                if (pathName.startsWith(".")) {
                                    pathName = pathName.substring(1, pathName.length());
                                }
                            }
                            else {
                                pathName = progName;
                            }

                            progNames.add(pathName);
                        }
                    }
                }
            }
        }
        catch (CoreException e) {
            CobolPlugin.log(e);
            MessageDialog.openError(null, "COBOL IDE", "Failed to load COBOL program list - see Error Log");
        }
        return progNames;
    }

    // get the list of COBOL program names in a project
    private String[] getCobolProgramNames(String[] projectNames, Boolean qualified)
    {
        // Only open projects are scanned. Class files directly in the output folder are taken by
        // their short name, and subfolders are searched through getPackagedCobolProgramNames.
        if (projectNames == null || projectNames.length == 0) {
            return null;
        }

        List<String> progNames = new ArrayList<String>();
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        for (String projectName : projectNames) {
            IProject project = workspaceRoot.getProject(projectName);
            if (project != null && project.isOpen()) {
                try {
                    IJavaProject javaProject = JavaCore.create(project);
                    IFolder outputDir = workspaceRoot.getFolder(javaProject.getOutputLocation());
                    IResource[] members = outputDir.members();
                    if (members != null) {        
                        for (IResource resource : members) {
                            if (resource.getType() == IResource.FOLDER) {
                                System.out.println(resource.getFullPath());
                                progNames = getPackagedCobolProgramNames(
                                        workspaceRoot,
                                        workspaceRoot.getFolder(javaProject.getOutputLocation()),
                                        workspaceRoot.getFolder(resource.getFullPath()),
                                        qualified, progNames);
                            }
                            if (resource.getType() == IResource.FILE && "class".equals(resource.getFileExtension())) {
                                String filename = resource.getName();
                                if (filename != null) {
                                    String progName = filename.substring(0, filename.length()-6);
                                    if (progName.indexOf('.') < 0 && progName.indexOf('$') < 0 && progName.length() < 9) { // names of at most 8 characters
                                        progNames.add(progName);
                                    }
                                }
                            }
                        }
                    }
                } catch (JavaModelException e) {
                    CobolPlugin.log(e);
                } catch (CoreException e) {
                    CobolPlugin.log(e);
                }
            }
        }
        int entries = progNames.size();
        if (entries == 0) {
            return null;
        }
        String[] programNames = new String[entries];
        progNames.toArray(programNames);
        return programNames;
    }

    // get the names of the open projects having the given nature
    private String[] getProjectNames(String nature, boolean excludeThis)
    {
        // Closed projects are skipped. A project whose nature cannot be read is skipped silently.
        // Null is returned when nothing is found.
        IProject[] projects = project.getWorkspace().getRoot().getProjects();
        if (projects == null) {
            return null;
        }
        int len = projects.length;
        List<String> projLst = new ArrayList<String>();
        for (int i = 0; i < len; i++) {
            IProject project2 = projects[i];
            if (excludeThis && project2.equals(project)) {
                continue;
            }
            if (!project2.isOpen()) {
                continue;
            }
            try {
                if (nature == null || project2.hasNature(nature)) {
                    projLst.add(projects[i].getName());
                }
            } catch (CoreException e) {
                ;
            }
        }

        int entries = projLst.size();
        if (entries == 0) {
            return null;
        }
        String[] projNames = new String[entries];
        projLst.toArray(projNames);

        return projNames;
    }

}
