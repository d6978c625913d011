/*
 * Lazily parses a fixed XML string into one P that is cached statically and shared by all callers.
 * On a JAXBException it returns null and tries again on the next call.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.wml.P;

public class ParagraphHolder {
	
	public static P getParagraph() {
		
		if (paragraph==null ) {
			try {
				paragraph = (P)XmlUtils.unmarshalString(paragraphXml);
			} catch (JAXBException e) {
			}
		}
		return paragraph;
		
	}
	
	static P paragraph = null; 
	
	private static final String paragraphXml = 
			"";

}
