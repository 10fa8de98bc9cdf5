/*
 * Creates, loads and saves form set bundles as DOM documents using JAXP. The constructor makes one
 * DocumentBuilder and one Transformer, and later calls reuse them. createFormSetBundleInfo builds
 * a fresh formsetbundle/formsets skeleton, readFormSetBundleInfo parses a class-loader resource,
 * and both write methods serialize the bundle's Document through the transformer. Bundles are
 * returned as BasicFormSetBundleInfo, and the write methods cast their argument to that class to
 * reach the Document.
 */
package com.welbenex.ece.core.presentation.basic.model;

import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfoProducer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BasicFormSetBundleInfoProducer implements FormSetBundleInfoProducer
{
    private final static String ELEMENT_FORMSET_BUNDLE = "formsetbundle";
    /**
     * Must match the tag that BasicFormSetBundleInfo looks up under the root.
     */
    private final static String ELEMENT_FORMSETS = "formsets";
    private DocumentBuilderFactory documentBuilderFactory;
    private DocumentBuilder documentBuilder;
    /**
     * Shared by both write methods, so output properties set through setTransformerOutputProperty
     * apply to every later write.
     */
    private Transformer transformer;

    public BasicFormSetBundleInfoProducer()
        throws ParserConfigurationException, TransformerConfigurationException
    {
        // Passing null makes the other constructor create the default transformer.
        this(null); //use default transformer
    }

    public BasicFormSetBundleInfoProducer(Transformer transformer)
        throws ParserConfigurationException, TransformerConfigurationException
    {
        Thread t = Thread.currentThread();

        //Save the context class loader and set to this class's loader...
        ClassLoader oldContextLoader = t.getContextClassLoader();
        // JAXP factory lookup consults the thread context class loader, so it points at this
        // class's loader while the factories are created.
        t.setContextClassLoader(this.getClass().getClassLoader());

        try
        {
            this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
            //Do not resolve external entities...
            this.documentBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            this.documentBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            // setFeature throws ParserConfigurationException when the parser lacks a feature; that
            // exception leaves the constructor through the finally block, which restores the
            // loader.
            this.documentBuilder = documentBuilderFactory.newDocumentBuilder();

            if (transformer == null)
            {
                // With no arguments, newTransformer gives an identity transform, so writing copies
                // the DOM to the output unchanged.
                this.transformer = TransformerFactory.newInstance().newTransformer();
            }
            else
            {
                this.transformer = transformer;
            }
        }
        finally
        {
            //Restore the old classLoader...
            t.setContextClassLoader(oldContextLoader);
        }
    }

    public void setTransformerOutputProperty(String name, String value)
    {
        // Delegates to Transformer.setOutputProperty, for example OutputKeys.INDENT with "yes". An
        // unrecognised name makes the transformer throw IllegalArgumentException.
        this.transformer.setOutputProperty(name, value);
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetBundleInfoProducer#createFormSetBundleInfo(java.lang.String)
     */
    @Override
    public FormSetBundleInfo createFormSetBundleInfo(String formSetBundleNumber)
    {
        if (this.documentBuilder == null)
        {
            return null;
        }
        // The formsets element must exist under the root before wrapping, because the
        // BasicFormSetBundleInfo constructor and createFormSetInfo both look it up there.
        Document document = this.documentBuilder.newDocument();
        Element formSetBundleElement = document.createElement(ELEMENT_FORMSET_BUNDLE);
        document.appendChild(formSetBundleElement);
        Element formSetsElement = document.createElement(ELEMENT_FORMSETS);
        formSetBundleElement.appendChild(formSetsElement);
        // The wrapper's constructor writes formSetBundleNumber into the root's name attribute.
        return new BasicFormSetBundleInfo(document, formSetBundleNumber);
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetBundleInfoProducer#readFormSetBundleInfo(java.lang.String)
     */
    @Override
    public FormSetBundleInfo readFormSetBundleInfo(String formSetBundleNumber)
        throws IOException
    {
        if (this.documentBuilder == null)
        {
            return null;
        }
        // A null name returns null instead of throwing.
        if (formSetBundleNumber == null)
        {
            return null;
        }
        // Only the lower-case and upper-case forms are tried. For example, "Bundle.xml" looks for
        // "bundle.xml" and then "BUNDLE.XML", never the name exactly as given.
        String resourceName = formSetBundleNumber.toLowerCase();
        InputStream is = null;
        try
        {
            //Try as a lower-case name...
            is = this.getClass().getClassLoader().getResourceAsStream(resourceName);
            // A missing resource gives a null stream, which parse rejects with an exception. That
            // failure, like a parse error or a failure inside the wrapper's constructor, falls
            // through to the upper-case attempt.
            Document doc = this.documentBuilder.parse(is);
            // The wrapper is named by the original argument, not by the resource name that was
            // found.
            return new BasicFormSetBundleInfo(doc, formSetBundleNumber);
        }
        catch (Exception e)
        {
            //Try as an upper-case name...
            try
            {
                is = this.getClass().getClassLoader().getResourceAsStream(
                    resourceName.toUpperCase());
                Document doc = this.documentBuilder.parse(is);
                return new BasicFormSetBundleInfo(doc, formSetBundleNumber);
            }
            catch (Exception e1)
            {
                // Only the second failure is reported, as an IOException carrying its text; the
                // first failure is dropped.
                throw new IOException(e1.toString());
            }
        }
        finally
        {
            // Runs on every exit, including after the IOException is thrown, and closes the stream
            // currently held in is.
            if (is != null)
            {
                is.close();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetBundleInfoProducer#writeFormSetBundleInfo(java.io.OutputStream, com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo)
     */
    @Override
    public void writeFormSetBundleInfo(OutputStream os, FormSetBundleInfo formSetBundleInfo)
        throws IOException
    {
        // The cast requires a BasicFormSetBundleInfo. Any other FormSetBundleInfo throws
        // ClassCastException here, outside the try, so it is not turned into an IOException.
        DOMSource domSource =
            new DOMSource(((BasicFormSetBundleInfo)formSetBundleInfo).getDocument());
        StreamResult streamResult = new StreamResult(os);

        try
        {
            transformer.transform(domSource, streamResult);
        }
        catch (Exception e)
        {
            // Transformer errors come back as IOException holding only their text.
            throw new IOException(e.toString());
        }
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetBundleInfoProducer#writeFormSetBundleInfo(java.io.Writer, com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo)
     */
    @Override
    public void writeFormSetBundleInfo(Writer writer, FormSetBundleInfo formSetBundleInfo)
        throws IOException
    {
        DOMSource domSource =
            new DOMSource(((BasicFormSetBundleInfo)formSetBundleInfo).getDocument());
        StreamResult streamResult = new StreamResult(writer);

        try
        {
            transformer.transform(domSource, streamResult);
        }
        catch (Exception e)
        {
            // Same path as the stream version, except that the writer receives characters rather
            // than bytes.
            throw new IOException(e.toString());
        }
    }
}
