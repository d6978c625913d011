package com.seltario.merge;

import jakarta.xml.bind.JAXBException;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionPropsMerger {

	protected static Logger log = LoggerFactory.getLogger(SectionPropsMerger.class);
		
	public static List<Object> buildPartList(
			String infoText, SectPr sectPr) {
		
		List<Object> parts = new ArrayList<Object>();
		
		if (sectPr==null) {			
			parts.add(unmarshalParagraph(STRINGS[23]));			
		} else {
			parts.add(unmarshalParagraph(infoText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
			parts.add( sectPrToParagraph(sectPr) );		
		}		
		
		return parts;
		
	}	
	
	public static P unmarshalParagraph(String text) {
		
		// Generate w:p for the new parts we need to insert
		String wTpl = STRINGS[32]
			+ text + STRINGS[6];
		
		// Convert the XML to a JAXB object
		try {
			return (P)XmlUtils.unmarshalString(wTpl);
		} catch (JAXBException e) {
			// fall through and return null
		}    
		return null;
	}

	
	public static List<Object> buildMergedParts(
			SectPr sectPr1,
			SectPr sectPr2) {
		
		List<Object> parts = new ArrayList<Object>();

		parts.add(unmarshalParagraph(STRINGS[10]));
		parts.add(unmarshalParagraph(STRINGS[28]));

		if (sectPr1==null) {			
			parts.add(unmarshalParagraph(STRINGS[8]));			
		} else {
			parts.add( sectPrToParagraph(sectPr1) );		
		}

		parts.add(unmarshalParagraph(STRINGS[0]));
		
		if (sectPr2==null) {			
			parts.add(unmarshalParagraph(STRINGS[23]));	
		} else {
			parts.add( sectPrToParagraph(sectPr2) );					
		}
		
		return parts;
		
	}
	
	private static P sectPrToParagraph(SectPr sectPr) {
		// Return the paragraph (possible null) containing the 
		// section break
		
		StringBuilder wTpl = new StringBuilder();
		wTpl.append(STRINGS[1]);
		
		SectPr clone = XmlUtils.deepCopy(sectPr);
		
		if (clone.getType()==null
				|| clone.getType().getVal()==null ) {
			SectPr.Type t = new SectPr.Type();
			t.setVal(STRINGS[4]);
			clone.setType(t);
		} else if (clone.getType().getVal().equals(STRINGS[12])) {
			if (clone.getPgSz()!=null) {
				clone.getType().setVal(STRINGS[13]);
			}
		}
		
		wTpl.append(STRINGS[16] + clone.getType().getVal() + STRINGS[3]);
		
		if (clone.getPgNumType()!=null
				&& clone.getPgNumType().getStart()!=null ) {
			wTpl.append(STRINGS[30] + clone.getPgNumType().getStart().intValue() + STRINGS[24]);
		}
		wTpl.append(STRINGS[25]);
		
		for (CTRel rel : clone.getEGHdrFtrReferences()) {
			String id = rel.getId();
			if (id==null) {
				// references without an id are skipped
				log.warn(STRINGS[14]);
				continue;
			} else {
				log.debug(STRINGS[17] + id);					
			}
			if (rel instanceof HeaderReference) {
				HeaderReference hdrref = (HeaderReference)rel;
				String type = hdrref.getType().value();
				wTpl.append(STRINGS[31] + type + STRINGS[26] + id + STRINGS[11]);
				
			}
			if (rel instanceof FooterReference) {
				FooterReference ftrref = (FooterReference)rel;
				String type = ftrref.getType().value();
				wTpl.append(STRINGS[9] + type + STRINGS[20] + id + STRINGS[15]);
				
			}
			
		}   					

		wTpl.append(STRINGS[18]);
		
		P p = null;

		// Convert the XML to a JAXB object
		try {
			p = (P)XmlUtils.unmarshalString(wTpl.toString());
		} catch (JAXBException e) {
			// fall through and return null
		}    
		return p;				
	}
	
	
	/**
	 * Format the provided input into a list.
	 *  
	 * @param range
	 * @return
	 * @throws JAXBException 
	 */
	public static List<Object> buildRangeParts(BlockRange range) throws JAXBException {
		
		List<Object> parts = new ArrayList<Object>();

		parts.add(XmlUtils.unmarshalString(STRINGS[5]));
		parts.add(XmlUtils.unmarshalString(
				STRINGS[2] +
		String.valueOf(range.getFlag()) + STRINGS[29] + 
		range.isSameRow() + STRINGS[21]));

		parts.add(XmlUtils.unmarshalString(
		STRINGS[27] +
				String.valueOf(range.getDepth()) +
		STRINGS[22] +
		String.valueOf(range.getDepthOnly()) + STRINGS[6]));

		parts.add(XmlUtils.unmarshalString(
				STRINGS[7] +
						String.valueOf(range.getBrokenLevels()) + STRINGS[19] +
				String.valueOf(range.getNonTableDepth()) + STRINGS[6]));
		
		return parts;
		
	}
	

	private static final String[] STRINGS;

	// Decodes the string table: length-prefixed segments, each XOR-encoded with a 7-position key
	static {
		String[] table = new String[33];
		java.util.Arrays.fill(table, "");
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char segmentLength = '\u000b';
		int pos = -1;
		boolean lastBlock = false;
		while (packedLength > 0) {
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
				case 0:
					key = 68;
					break;
				case 1:
					key = 82;
					break;
				case 2:
					key = 5;
					break;
				case 3:
					key = 111;
					break;
				case 4:
					key = 42;
					break;
				case 5:
					key = 43;
					break;
				default:
					key = 115;
					break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			table[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = "".length();
			segmentLength = 'S';
			pos = -1;
			lastBlock = true;
		}
		STRINGS = table;
	}

}
