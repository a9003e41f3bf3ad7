/*
 * Reads a flat XML stream into a map from each element name to that element's trimmed text.
 * Parsing happens once, in the constructor; after that, getString answers lookups by key and
 * getSize counts the entries.
 */
package com.yy.gamesdk.utils;

import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SdkSharedDataParser {	
	/**
	 * Holds the parsed pairs; it stays empty for a null stream and keeps the entries already added
	 * if parsing throws.
	 */
	Map<String, String> xmlKV = new HashMap<String, String>();
	
	public SdkSharedDataParser(InputStream xmlStream) {
		parserXml(xmlStream);
	}
	
	public int getSize() {
		return xmlKV.size();
	}

	public String getString(String key) {
		return xmlKV.get(key);
	}

	  /**
     * 解析XML文件
     * @param xmlStream
     * @return
     */
    private boolean parserXml(InputStream xmlStream)
    {    	
    	boolean result = false;
    	
    	if (xmlStream == null) {
    		return result;
    	}
        	xmlKV.clear();
        	
        	XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例  
            try {  
                parser.setInput(xmlStream, "UTF-8"); //设置输入流 并指明编码方式  
                String valueString = "";
                String keyString;
                int eventType = parser.getEventType();  
                while (eventType != XmlPullParser.END_DOCUMENT) {  
                	switch (eventType) {  
                    case XmlPullParser.START_TAG:  
                    	break;
                    case XmlPullParser.TEXT:
                    	valueString = parser.getText();
                    	break;
                    case XmlPullParser.END_TAG:  
                    	// On each closing tag, the most recent text, with line breaks turned into
                    	// spaces and then trimmed, is stored under the tag name: <channelid>\n 42
                    	// \n</channelid> stores channelid=42, and a later element with the same
                    	// name overwrites it.
                    	valueString = valueString.replace('\n', ' ').replace('\r', ' ').trim();
                    	if (valueString.length() > 0) {
                    		keyString = parser.getName();
                    		xmlKV.put(keyString, valueString);			
                    		// Clearing the value after storing it stops a parent's closing tag
                    		// from reusing its last child's text; whitespace-only text between
                    		// tags trims to empty and adds nothing.
                    		valueString = "";
                    	}
                    	break;  
                    }
                	
                	eventType = parser.next();
                }  
                // The stream is closed here only after the end of the document is reached; on an
                // exception the trace is printed and result stays false, and the constructor
                // ignores this result.
                xmlStream.close();
                result = true;  
            }catch(Exception e)  
            {  
                e.printStackTrace();  
            }
        	
        return result;
    }
}
