/*
 * Collects search results from a SAX parse. startElement opens a PublicRemoteFile at each file
 * element, characters appends text to the field named by the current element, and endElement
 * stores the file and clears the current element. The approximate file count and the total page
 * count are gathered wherever their elements appear. The parse must finish before getResults,
 * getTotalPages or getTotalFilesCount give complete values.
 */
package com.pribetro;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchParser extends DefaultHandler 
{
     private PublicRemoteFile _currentFile = null;
	 private String _currentElement;
	 private Vector<PublicRemoteFile> _results = new Vector<PublicRemoteFile>();
     private String _totalFiles;
     private String _totalPages;
     
     public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException 
     {
    	 
    	 // A file element met while one is already open is ignored, so a nested file element feeds
    	 // the outer one. File elements match by localName, field elements by qName.
    	 if( localName.equals("file") && _currentFile == null )
		 {
		     	 _currentFile = new PublicRemoteFile();
		 }
		 _currentElement = qName;
     }
     
     public void endElement (String uri, String localName, String qName) throws SAXException 
     {
    	 if (localName.equals("file") && _currentFile != null) 
    	 {
    		 _results.addElement(_currentFile);
        		 
    		 _currentFile = null;
    	 }
    	 // Cleared on every end tag, so text that comes after a nested child closes but before its
    	 // parent closes is dropped.
    	 _currentElement = null;
     }
	 public void characters(char[] ch, int start, int length)
			throws SAXException
	 {
    	 if (_currentElement != null) 
    	 {
    		 if (_currentFile != null) 
    		 {
        		 if( _currentElement.equals("name"))
        		 {
        			 // SAX may deliver one text node in several characters calls, so each chunk is
        			 // appended rather than assigned.
        			 _currentFile.setName(_currentFile.getName() + new String (ch, start, length));
        		 }
        		 if( _currentElement.equals("url"))
        		 {
        			 _currentFile.setUrl(_currentFile.getUrl() + new String (ch, start, length));
        		 }
        		 if( _currentElement.equals("preview-url"))
        		 {
        			 _currentFile.setPreviewUrl(_currentFile.getPreviewUrl() + new String (ch, start, length));
        		 }
        		 if( _currentElement.equals("flash-preview-url"))
        		 {
        			 _currentFile.setFlashPreviewUrl(_currentFile.getFlashPreviewUrl() + new String (ch, start, length));
        		 }
        		 if( _currentElement.equals("direct-link"))
        		 {
        			 _currentFile.setDirectLink(_currentFile.getDirectLink() + new String (ch, start, length));
        		 }
        		 if( _currentElement.equals("user"))
        		 {
        			 _currentFile.setUser(_currentFile.getUser() + new String (ch, start, length));
        		 }
        		 if( _currentElement.equals("size"))
        		 {
        			 _currentFile.setSize(_currentFile.getSize() + new String (ch, start, length));
        		 }
    		 }
    		 if( _currentElement.equals("files-approx-count"))
    		 {
    			 // Collected even outside a file element. It starts from null, so the first chunk
    			 // is not prefixed by "null".
    			 _totalFiles = (_totalFiles != null ? _totalFiles : "") + new String (ch, start, length);
    		 }
    		 if( _currentElement.equals("pages-total"))
    		 {
    			 _totalPages = (_totalPages != null ? _totalPages : "") + new String (ch, start, length);
    		 }
    	 }
	 }
     
     public PublicRemoteFile[] getResults()
     {
		 // Copies in the order files were closed; later parsing does not change an array already
		 // returned.
		 PublicRemoteFile[] array = new PublicRemoteFile[_results.size()];
		 _results.copyInto(array);
    	 
    	 return array;
     }
     
     public int getTotalPages()
     {
    	 // A missing or non-numeric pages-total throws NumberFormatException to the caller, unlike
    	 // the file count.
    	 return Integer.parseInt(_totalPages);
     }

     public int getTotalFilesCount()
     {
    	 try
    	 {
    		 return Integer.parseInt(_totalFiles);
    	 }
    	 catch(NumberFormatException ex)
    	 {
    		 // A missing count also lands here, since parseInt of null throws
    		 // NumberFormatException.
    		 return -1;
    	 }
     }
}
