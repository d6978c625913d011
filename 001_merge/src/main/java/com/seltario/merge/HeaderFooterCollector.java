package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.Body;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderFooterCollector extends TraversalUtil.CallbackImpl {

	protected static Logger log;
    
	List<HeaderReference> headerReferences = new ArrayList<HeaderReference>();
	List<FooterReference> footerReferences = new ArrayList<FooterReference>();

    @Override
    public List<Object> apply(Object o) {

        if (o instanceof HeaderReference) {
            headerReferences.add( (HeaderReference)o);
        } else if (o instanceof FooterReference) {
            footerReferences.add( (FooterReference)o);
        }         

        return null;
    }


    /**
     * Applies reflection and class inspection.
     */
    @Override
    public List<Object> getChildren(Object o) {
    	
        if (o instanceof Text ) {
            return null;
		} else if (o instanceof List ) {
	        return (List<Object>)o;
		} else if (o instanceof P ) {
        	P p = (P)o;
        	if (p.getPPr()!=null) {
    	        if (p.getPPr().getSectPr()!=null) {
    	        	List<Object> results = new ArrayList<Object>();
    	        	results.add( ((P) o).getPPr().getSectPr() );
    	        	return results;
    	        } else {
    	        	return null;
    	        }
        	} else {
        		return null;
        	}
		} else if (o instanceof SectPr ) {
			List<Object> results = new ArrayList<Object>();
        	results.addAll(((SectPr)o).getEGHdrFtrReferences());
		        	return results;
        } else if (o instanceof SdtBlock) {
        	// Reach the content through reflection; on failure fall back to the generic inspection below
			try {
				Object toInspect = o;
				Class c = toInspect.getClass();
				Method contentGetter = c.getMethod(reflectionNames[4]);
				toInspect = contentGetter.invoke(toInspect);
				String contentClassName = contentGetter.getReturnType().getName();
				c = toInspect.getClass();
				if (contentClassName.contains(reflectionNames[1]) ) {
					contentGetter = c.getMethod(reflectionNames[7]);
				} else {
					contentGetter = c.getMethod(reflectionNames[6]);
				}
				return (List<Object>)contentGetter.invoke(toInspect);
			} catch (Exception e) {
				e.printStackTrace();
			}   	
		} else if (o instanceof SdtContentBlock) {
			return  ((SdtContentBlock)o).getEGContentBlockContent();
        } else if (o instanceof SdtRun) {
        	// Reach the content through reflection; on failure fall back to the generic inspection below
			try {
				Object toInspect = o;
				Class c = toInspect.getClass();
				Method contentGetter = c.getMethod(reflectionNames[9]);
				toInspect = contentGetter.invoke(toInspect);
				String contentClassName = contentGetter.getReturnType().getName();
				c = toInspect.getClass();
				if (contentClassName.contains(reflectionNames[5]) ) {
					contentGetter = c.getMethod(reflectionNames[8]);
				} else {
					contentGetter = c.getMethod(reflectionNames[3]);
				}
				return (List<Object>)contentGetter.invoke(toInspect);
			} catch (Exception e) {
				e.printStackTrace();
			}   	
		} else if (o instanceof Body) {
            return ((Body)o).getEGBlockLevelElts();
        }

		// Generic case: use the first declared method returning the expected list type
		try {
			Object toInspect = o;
			Method[] m = toInspect.getClass().getDeclaredMethods();
			for (int i = 0; i < m.length; i++) {
				if (m[i].getReturnType().getName().equals(reflectionNames[0]) ) {
					return (List<Object>)m[i].invoke(o);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.debug(reflectionNames[2] + o.getClass().getName());
        
        return null;        
    }
    private final static String[] reflectionNames;
    static
    {
    	String[] defaultString = new String[10];
    	java.util.Arrays.fill(defaultString, "");
    	int count = 0;
    	// Each part holds length-prefixed chunks; the first chunk length is given separately
    	String[] encodedParts = { "", "" };
    	char[] firstChunkLengths = { '\u000e', '\n' };
    	for (int part = 0; part < encodedParts.length; part++)
    	{
    		String value = encodedParts[part];
    		int lenValue = value.length();
    		char chunkLength = firstChunkLengths[part];
    		int pos = -1;
    		while (lenValue > 0)
    		{
    			pos++;
    			char[] strChar = value.substring(pos, pos + chunkLength).toCharArray();
    			for (int keyIndex = 0; keyIndex < strChar.length; keyIndex++)
    			{
    				int key;
    				switch (keyIndex % 7)
    				{
    					case 0:
    						key = 119;
    						break;
    					case 1:
    						key = 32;
    						break;
    					case 2:
    						key = 31;
    						break;
    					case 3:
    						key = 69;
    						break;
    					case 4:
    						key = 13;
    						break;
    					case 5:
    						key = 57;
    						break;
    					default:
    						key = 105;
    						break;
    				}
    				strChar[keyIndex] = (char) (strChar[keyIndex] ^ key);
    			}
    			defaultString[count++] = new String(strChar).intern();
    			pos += chunkLength;
    			if (pos >= lenValue)
    			{
    				break;
    			}
    			chunkLength = value.charAt(pos);
    		}
    	}
    	reflectionNames = defaultString;
    	log = LoggerFactory.getLogger(HeaderFooterCollector.class);
    }
}
