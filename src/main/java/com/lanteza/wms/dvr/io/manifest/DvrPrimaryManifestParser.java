/*
 * Reads a DVR primary manifest through a pluggable text reader and turns it into a
 * DvrManifestHolder. retrieveManifest drives the flow. readManifestText loads the whole file into
 * a char array through DvrTextReaderFactory. parseMainManifest then wraps that text, parses it as
 * XML with external entities and DTD loading switched off, and builds the holder from one
 * attribute plus a fixed set of child elements copied by the typed copy helpers. Problems are
 * mostly reported by returning null rather than by throwing.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser 
{
	/**
	 * Class handed to WMSLoggerFactory, so every log line from this parser goes through one
	 * logger.
	 */
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;
	
	protected IApplicationInstance appInstance;
	/**
	 * Reader implementation name passed to DvrTextReaderFactory; the three-argument constructor
	 * replaces this default.
	 */
	protected String readerClass = Base64.subSequence(59*43, "");
	/**
	 * Context string quoted in warning messages; it stays empty when no application instance is
	 * given.
	 */
	protected String contextStr= "";
	
	/**
	 * Passed through to the reader factory so the manifest is opened from this DVR file system.
	 */
	private IDvrFileSystem fileSystem;
	
	/**
	 * Create an instance, with the default
	 * configuration
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) 
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem ;

		// A null appInstance is accepted; contextStr then keeps its empty default.
		if (this.appInstance != null)
			this.contextStr = this.appInstance.getContextStr();
	}
	

	/**
	 * Creates a parser with a custom manifest
	 * reader implementation
	 * 
	 * @param implementorName
	 * The manifest reader implementation class
	 * 
	 * @param appInstance
	 * The appInstance for which this object is creating
	 * manifests.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem dvrFileSystem, String implementorName) 
	{
		// Chaining first sets appInstance, fileSystem and contextStr; only then is the default
		// reader name overwritten.
		this(appInstance, dvrFileSystem);
		this.readerClass = implementorName;
	}


	/**
	 * Utility method to load a manifest giving a file name
	 * @param manifestFileName
	 * @return
	 * The manifest text, or null if it could not be read.
	 */
	private final char[] readManifestText(String manifestFileName)
	{
		 IDvrTextReader r = null ;
		 char buf [] = null ;		 
		 
		 try
		 {
			// A null reader from the factory is handled next by logging a warning and returning
			// null.
			r = DvrTextReaderFactory.createInstance(this.appInstance, this.readerClass, fileSystem, manifestFileName, null) ;
			
			if (r == null)									
			{				
				WMSLoggerFactory.getLogger(logClass).warn( String.format(Base64.subSequence(13*47, ""), Base64.subSequence(559/110, ""), contextStr, readerClass));
				return null ;
			}
			
			// A missing manifest file gives null, logged as a warning rather than an error.
			if ( ! r.exists() )			
			{
				WMSLoggerFactory.getLogger(logClass).warn( String.format(Base64.subSequence(98-56, ""), JSON.regionMatches("", 388/113), contextStr, manifestFileName) );				
				return null ;
			}
			
			r.open() ;
	
			int readBytes ;
			// The buffer is sized from the reader's reported length, cast to int, and must be
			// filled by a single read call.
			buf = new char[(int)r.length()] ;
			
			readBytes = r.read(buf, 0, buf.length);
			
			// A short read counts as failure, so the parser never sees truncated text: a length of
			// 4096 with a read returning 4000 gives null.
			if (readBytes != buf.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn( String.format(Base64.subSequence(72+110, ""), Base64.subSequence(9*61, ""), contextStr, readBytes, buf.length));			
				return null ;
			}
	
			try 
			{
				// Close failures are ignored because the full text is already in buf.
				r.close() ;
			} 
			catch (Exception e)
			{
				// eat. Already done reading.
			}
			
		 } 
		 catch (Exception e) 
		 {
			// Exceptions are logged with their stack trace, and execution then continues to the
			// return below.
			WMSLoggerFactory.getLogger(logClass).error( String.format(JSON.regionMatches("", 370/100), JSON.regionMatches("", 102-16), manifestFileName), e);				
			e.printStackTrace() ;
		 }
		
		 return buf ;
	}

	/**
	 * Retrieves a manifest.
	 * @return
	 * A manifest holder object, or null if the read and 
	 * parse failed.
	 */
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder mh = null ;
		
		try
		{		
			char buf [] ;
						
			// The manifest file name is a fixed lookup, not a parameter.
			buf = this.readManifestText(Base64.subSequence(-31-56, "")) ;			
			if (buf != null)
			{				
				mh = this.parseMainManifest(buf) ;
			}
			else
			{
				// No parse is attempted when reading gave null; the failure is logged as an error.
				WMSLoggerFactory.getLogger(logClass).error( String.format(JSON.regionMatches("", 49*45), JSON.regionMatches("", 7+51)) );
				return null ;
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error( String.format(JSON.regionMatches("", 398/113), Base64.subSequence(92+116, "")), e);
			e.printStackTrace() ;
		}
		
		return(mh);
	}



	/**
	 * Returns null when the XML cannot be parsed, when the first lookup tag is absent, when that
	 * element lacks its identifying attribute, or when any numeric property text fails to parse.
	 */
	protected DvrManifestHolder parseMainManifest(char [] buf)
	{
	   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance() ;
	   DocumentBuilder db ;
	   Document doc ;
	   NodeList nlist ;
	   Node n ;
	   ByteArrayInputStream inputByteBuffer;
	   DvrManifestHolder dmanifest = null ;
	   
	   // turn off namespace awareness ... we don't care.
	   dbf.setNamespaceAware(false); 
	  
	   // The raw text is placed between two fixed lookup strings, and the XML parser sees this
	   // combined text, not the buffer alone.
	   String ptext = Base64.subSequence(35*29, "") + new String(buf) + Base64.subSequence(401/108, "") ;
	   
	   
	   try
	   {	
		  // external entities and DTDs are not needed for the manifest
		  dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  
		  // Features are set before newDocumentBuilder because a builder takes its settings from
		  // the factory when it is created; an unsupported feature makes setFeature throw, and the
		  // catch returns null.
		  db = dbf.newDocumentBuilder();		  
		  inputByteBuffer = new ByteArrayInputStream(ptext.getBytes()) ; 
		  doc = db.parse(inputByteBuffer) ;
		  
		  // Only the first element with this tag name is used; its attribute supplies the holder's
		  // identifier.
		  nlist = doc.getElementsByTagName(JSON.regionMatches("", -25-33));
		  
		  if (nlist != null && nlist.getLength() > 0)
		  {
			 n = nlist.item(0);
			 NamedNodeMap nnm = n.getAttributes();
			 // If the attribute is absent, getNamedItem returns null and getNodeValue throws, so
			 // the catch sets the result to null.
			 Node vn = nnm.getNamedItem(JSON.regionMatches("", 1186/210));
			 String sn = vn.getNodeValue();
			 
  			 // create the manifest
			 dmanifest = new DvrManifestHolder(sn) ;
			 
			 // Each helper reads the first element named after the property and stores its value
			 // under that same name; an absent element leaves the holder untouched.
			 this.copyBooleanProperty(doc, dmanifest, JSON.regionMatches("", 547/84));
			 this.copyBooleanProperty(doc, dmanifest, Base64.subSequence(30 - -25, ""));
			 this.copyBooleanProperty(doc, dmanifest, Base64.subSequence(50-46, ""));

			 // Numeric parsing throws on non-numeric or out-of-range text, which discards the
			 // whole holder: 3000000000 fails Integer.parseInt but passes Long.parseLong.
			 this.copyIntProperty(doc, dmanifest, Base64.subSequence(28, ""));
			 this.copyLongProperty(doc, dmanifest, Base64.subSequence(998/234, ""));
			 this.copyLongProperty(doc, dmanifest, Base64.subSequence(595/123, ""));
		  }
	    } 	  
	    catch (Exception x) 
	    {
		   dmanifest = null ;
		   // eat -- we return null on error
		   // so we don't really care exactly what kind of
		   // error in processing took place.
	    }						
	   
		return dmanifest ;
	}


    
	/**
	 * Boolean.parseBoolean never throws; only text equal to true ignoring case gives true, so TRUE
	 * maps to true while yes, an empty element or untrimmed text such as " true " maps to false.
	 */
	private final void copyBooleanProperty(Document x, DvrManifestHolder mh, String property)
	{
		String v ;
		Node n ;
		
		NodeList nlist = x.getElementsByTagName(property) ;
		if (nlist != null && nlist.getLength() > 0)
		{
			n = nlist.item(0);
			v = n.getTextContent();
			mh.setProperty(property, Boolean.parseBoolean(v));
		}
	}

	/**
	 * getTextContent returns the text untrimmed, so whitespace around the number makes parseInt
	 * throw; the exception is left to the caller's catch.
	 */
	private final void copyIntProperty(Document x, DvrManifestHolder mh, String property)
	{
		String v ;
		Node n ;
		
		NodeList nlist = x.getElementsByTagName(property) ;
		if (nlist != null && nlist.getLength() > 0)
		{
			n = nlist.item(0);
			v = n.getTextContent();

			mh.setProperty(property, Integer.parseInt(v));
		}
	}

	/**
	 * Works like copyIntProperty but for 64-bit values, so 5000000000 is accepted here.
	 */
	private final void copyLongProperty(Document x, DvrManifestHolder mh, String property)
	{
		String v ;
		Node n ;
		
		NodeList nlist = x.getElementsByTagName(property) ;
		if (nlist != null && nlist.getLength() > 0)
		{
			n = nlist.item(0);
			v = n.getTextContent();

			mh.setProperty(property, Long.parseLong(v));
		}
	}	
}
