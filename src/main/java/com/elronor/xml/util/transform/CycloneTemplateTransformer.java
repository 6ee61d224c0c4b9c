package com.elronor.xml.util.transform;

import com.elronor.util.VirtualDataInputStreamFreeing;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.io.IoUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class CycloneTemplateTransformer {

  protected Templates _templates;

  public CycloneTemplateTransformer(String stylesheet) throws TransformerConfigurationException, FileNotFoundException {
    init(new StreamSource(stylesheet));
  }

  public CycloneTemplateTransformer(URL stylesheet) throws TransformerConfigurationException, IOException {
    init(new StreamSource(stylesheet.openStream()));
  }

  public CycloneTemplateTransformer(File stylesheet) throws TransformerConfigurationException, FileNotFoundException, MalformedURLException {
    init(new StreamSource(new FileInputStream(stylesheet)));
  }

  public CycloneTemplateTransformer(InputStream stylesheet) throws TransformerConfigurationException, FileNotFoundException {
    init(new StreamSource(stylesheet));
  }

  protected void init(StreamSource stylesheet) throws TransformerConfigurationException, FileNotFoundException {
    // create an instance of a transformer factory
    TransformerFactory tfactory = TransformerFactory.newInstance();
    // set the templates field
    _templates = tfactory.newTemplates(stylesheet);
  }

  public String transform(String doc) throws CycloneTemplateTransformerException {
    try {
      StringWriter sw = new StringWriter();
    
      // create a transformer
      Transformer transformer = _templates.newTransformer();

      // do the transformation
      transformer.transform(new StreamSource(new StringReader(doc)), new StreamResult(sw));

      // return the result
      return sw.toString();
    }
    catch (Exception ex) {
      throw new CycloneTemplateTransformerException("transform failed", ex);
    }
  }

  public String transform(String doc, Hashtable params) throws CycloneTemplateTransformerException  {
    try {
      StringWriter sw = new StringWriter();
    
      // create a transformer
      Transformer transformer = _templates.newTransformer();

      if (params != null) {
        // add the params
        Enumeration keys = params.keys();
        while (keys.hasMoreElements()) {
          String key = (String)keys.nextElement();
          String value = (String)params.get(key);
          transformer.setParameter(key, value);
        }
      }
      // do the transformation
      transformer.transform(new StreamSource(new StringReader(doc)), new StreamResult(sw));

      // return the result
      return sw.toString();
    }
    catch (Exception ex) {
      throw new CycloneTemplateTransformerException("transform failed", ex);
    }
  }
  
  public InputStream transform(InputStream doc, Hashtable params) throws CycloneTemplateTransformerException {
    try {
      VirtualDataOutputStream vdos = new VirtualDataOutputStream();
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(vdos));
      Transformer transformer = _templates.newTransformer();

      if (params != null) {
        // add the params
        Enumeration keys = params.keys();
        while (keys.hasMoreElements()) {
          String key = (String)keys.nextElement();
          String value = (String)params.get(key);
          transformer.setParameter(key, value);
        }
      }

      // do the transformation
      transformer.transform(new StreamSource(new BufferedReader(new InputStreamReader(doc))), new StreamResult(bw));
      
      vdos.close();
      // the returned stream frees the buffered data
      return new VirtualDataInputStreamFreeing(vdos.getVirtualData());
    }
    catch (Exception ex) {
      throw new CycloneTemplateTransformerException("transform failed", ex);
    }
  }

  /**
   * Perform a transform and write the output to an OutputStream rather than
   * returning a String. The OutputStream is closed afterwards.
   * @param doc the InputStream containing the data to transform
   * @param params any XSLT parameters to pass to the transformation
   * @param output OutputStream to write the transform data out on
   * @throws CycloneTemplateTransformerException if output is null or the transformation fails
   */
  public void transform(InputStream doc, Hashtable params, OutputStream output) throws CycloneTemplateTransformerException {
      
    try {
      if (output == null) throw new TransformerException("output cannot be null");
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output));
      Transformer transformer = _templates.newTransformer();
        
      if (params != null) {
        // add the params
        Enumeration keys = params.keys();
        while (keys.hasMoreElements()) {
          String key = (String)keys.nextElement();
          String value = (String)params.get(key);
          transformer.setParameter(key, value);
        }
      }
      
      // do the transformation
      transformer.transform(new StreamSource(new BufferedReader(new InputStreamReader(doc))), new StreamResult(bw));
        
      output.close();

    }
    catch (Exception ex) {
      throw new CycloneTemplateTransformerException("transform failed", ex);
    }
  }

  public String transform(File doc, Hashtable params) throws CycloneTemplateTransformerException {
    return transformDoc(doc, params);
  }

  public String transform(File doc) throws CycloneTemplateTransformerException {
    return transformDoc(doc, null);
  }
  
public void transform(Source src, Result output, Hashtable params) throws CycloneTemplateTransformerException {
    try {
        if (output == null) throw new TransformerException("output cannot be null");
        Transformer transformer = _templates.newTransformer();
        if (params != null) {
            // add the params
            Enumeration keys = params.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = (String)params.get(key);
                transformer.setParameter(key, value);
            }
        }
        
        // do the transformation
        transformer.transform(src, output);
    }
    catch (Exception ex) {
        throw new CycloneTemplateTransformerException("transform failed", ex);
    }
}

  protected String transformDoc(File doc, Hashtable params) throws CycloneTemplateTransformerException {
    try {
      StringWriter sw = new StringWriter();
    
      // create a transformer
      Transformer transformer = _templates.newTransformer();

      if (params != null) {
        // add the params
        Enumeration keys = params.keys();
        while (keys.hasMoreElements()) {
          String key = (String)keys.nextElement();
          String value = (String)params.get(key);
          transformer.setParameter(key, value);
        }
      }

      // do the transformation
      FileInputStream fis = new FileInputStream(doc);
      transformer.transform(new StreamSource(fis), new StreamResult(sw));

      // return the result
      return sw.toString();
    }
    catch (Exception ex) {
      throw new CycloneTemplateTransformerException("transform failed", ex);
    }
  }

  public static void main(String[] argv)  throws Exception {

    File document = null;
    File stylesheet = null;
    File output = null;

    String paramKey = null;
    String paramValue = null;

    if (argv.length == 3) {
      document = new File(argv[0]);
      stylesheet = new File(argv[1]);
      output = new File(argv[2]);
    }
    else if (argv.length == 5) {
      document = new File(argv[0]);
      stylesheet = new File(argv[1]);
      output = new File(argv[2]);
      paramKey = argv[3];
      paramValue = argv[4];
    }
    else {
      System.err.println("");
      System.err.println("Usage: EbxmlTransformer <document> <stylesheet> <output> optional[<param_key> <param_value>]");
      System.exit(1);
    }

    // create a transformer
    CycloneTemplateTransformer transformer = new CycloneTemplateTransformer(stylesheet);

    // transform the document
    String result;
    if ((paramKey != null) && (paramKey.length() != 0)) {
      Hashtable params = new Hashtable(1);
      params.put(paramKey, paramValue);

      long startTime = System.currentTimeMillis();
      result = transformer.transform(document, params);
      long stopTime = System.currentTimeMillis();
      System.out.println("Time to transform document: " + (stopTime - startTime) +" ms");
    }
    else {
      result = transformer.transform(document, null);
    }

    // write the file to the specified output
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(output);
      // in the encoding that the stylesheet's output declares, whatever the platform's
      fos.write(result.getBytes(transformer._templates.getOutputProperties().getProperty(OutputKeys.ENCODING)));
    }
    finally {
        IoUtil.close(fos);
    }
  }

}
