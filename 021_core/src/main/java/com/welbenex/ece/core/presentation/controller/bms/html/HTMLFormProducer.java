package com.welbenex.ece.core.presentation.controller.bms.html;

import com.welbenex.ece.core.presentation.api.Form;
import com.welbenex.ece.core.presentation.api.FormProducer;
import com.welbenex.ece.core.presentation.api.model.FormInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.ece.core.presentation.api.model.FormSetInfo;
import com.welbenex.ece.core.presentation.controller.bms.DisplayMapObject;
import com.welbenex.ece.core.presentation.controller.bms.DisplayMapSetObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

/** HTMLFormProducer implements the Form Producer interface to produce HTML forms for BMS maps
*/
public class HTMLFormProducer implements FormProducer
{
    /** The producer for formsetbundleinfo objects */
    private FormSetBundleInfoProducer formSetBundleInfoProducer = null;

    /** Post Action */
    private String postAction = null;

    /** Create HTMLFormProducer passing in the FormSetBundleInfoProducer
    //  @param formSetBundleProducer -- source of form/map info
    // @param PostAction post action passed to the created forms
    */
    public HTMLFormProducer(FormSetBundleInfoProducer formSetBundleProducer, String PostAction)
    {
        this.formSetBundleInfoProducer = formSetBundleProducer;
        postAction = PostAction;
    }

    /**
     * Changes the post action passed to forms made from now on; forms already created keep theirs.
     */
    public void updatePostAction(String PostAction)
    {
        this.postAction = PostAction;
    }

    /** Get the formsetbundleinfoproducer
    */
    public FormSetBundleInfoProducer getFormSetBundleInfoProducer()
    {
        return formSetBundleInfoProducer;
    }

    /** Create the form
    @param fsbInfo form set bundle info
    @param fsInfo form set info - map set object
    @param fInfo form info - map object
    */
    public Form createForm(FormSetBundleInfo fsbInfo, FormSetInfo fsInfo, FormInfo fInfo)
    {
        // Both controller-specific objects must be BMS display map objects, or the casts throw
        // ClassCastException.
        return new HTMLForm((DisplayMapSetObject) fsInfo.getControllerSpecificObject(), (DisplayMapObject) fInfo.getControllerSpecificObject(), postAction);
    }

    /** Get Form, loaded from an .html or .htm resource named after the map set and map;
    returns null if no such resource can be read
    @param fsbInfo form set bundle info
    @param fsInfo form set info - map set object
    @param fInfo form info - map object
    */
    public Form getForm(FormSetBundleInfo fsbInfo, FormSetInfo fsInfo, FormInfo fInfo)
    {
        //rely on names to drive getting the contents - name should match
        String mapName = fsInfo.getName() + "_" + fInfo.getName();
        PrintWriter pw = null;
        BufferedReader br = null;
        try
        {
            try
            {
                // A missing resource yields a null stream, and the InputStreamReader constructor
                // then throws NullPointerException; that exception is what moves the lookup on to
                // the next spelling, so the nesting order fixes the search order: as given, upper,
                // lower, then the same three with .htm.
                br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(mapName + ".html")));
            } catch (Exception e) {
                try
                {
                    //try upper case
                    br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(mapName.toUpperCase() + ".html")));
                } catch (Exception f) {
                    try
                    {
                        //try lower case
                        br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(mapName.toLowerCase() + ".html")));
                    } catch (Exception g) {
                        try
                        {
                            //try regular case with .htm
                            br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(mapName + ".htm")));
                        } catch (Exception h) {
                            try
                            {
                                //try upper case with .htm
                                br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(mapName.toUpperCase() + ".htm")));
                            } catch (Exception i) {
                                //try lower case with .htm
                                br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(mapName.toLowerCase() + ".htm")));
                            }
                        }
                    }
                }
            }

            // Lines are re-joined with println, so the form text gets the platform line separator
            // and always ends with one, whatever the resource used.
            StringWriter sw = new StringWriter();
            pw = new PrintWriter(sw);
            // An empty resource reads as null at once, giving a form with empty text rather than
            // null.
            String s = br.readLine();
            while(s != null)
            {
                pw.println(s);
                s = br.readLine();
            }
            // The current postAction is read here, so a later updatePostAction affects only forms
            // created after it.
            return new HTMLForm(sw.toString(),postAction);
        } catch (Exception e) {
            // Any read failure is reported as null, the same as a missing resource.
            return null;
        } finally {
            // Close failures are ignored so that they cannot replace the return value already
            // chosen.
            if(br != null)
            {
                try
                {
                    br.close();
                } catch (Exception e) { }
            }
            if(pw != null)
            {
                try
                {
                    pw.close();
                } catch (Exception e) { }
            }
        }
    }

    public Object[] mergeInfo(Object[] info1, Object[] info2)
    {
        // Only the first array is kept; info2 is ignored.
        return info1;
    }

    public String mergeText(String text1, String text2)
    {
        // The second text comes first: mergeText("A", "B") gives "BA".
        return text2 + text1;
    }
}
