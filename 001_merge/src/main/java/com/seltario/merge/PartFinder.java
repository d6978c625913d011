package com.seltario.merge;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.relationships.Relationships;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Find or create, in a target package, a part equivalent to a source part.
 */
public class PartFinder {
		
	protected static Logger logger = LoggerFactory.getLogger(PartFinder.class);						

	private static final String[] STRINGS;

	static {
		String[] strings = new String[4];
		java.util.Arrays.fill(strings, "");
		int count = decodeStrings(strings, 0, "", '\u0017');
		decodeStrings(strings, count, "", '\u001d');
		STRINGS = strings;
	}

	/**
	 * Decodes the length-prefixed chunks of data into target, starting at index.
	 * 
	 * @return the next free index in target
	 */
	private static int decodeStrings(String[] target, int index, String data, int firstLength) {
		if (data.isEmpty()) {
			return index;
		}
		int pos = 0;
		int length = firstLength;
		while (true) {
			char[] chars = data.substring(pos, pos + length).toCharArray();
			int k = 0;
			do {
				chars[k] = (char) (chars[k] ^ keyAt(k));
				k++;
			} while (k < chars.length);
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= data.length()) {
				return index;
			}
			// the next chunk's length precedes it
			length = data.charAt(pos);
			pos++;
		}
	}

	private static int keyAt(int position) {
		switch (position % 7) {
		case 0:
			return 3;
		case 1:
			return 91;
		case 2:
			return 78;
		case 3:
			return 70;
		case 4:
			return 85;
		case 5:
			return 82;
		default:
			return 103;
		}
	}

	/**
	 * Find a part (among the relationships of parentPart)
	 * which is equivalent to sourcePart.	To do 
	 * this, we look for a part with the same contents, 
	 * and return it.  If there is none, a copy of
	 * sourcePart is created and related to parentPart.
	 * 
	 * @param sourcePart
	 * @param targetPackage
	 * @param parentPart
	 * @return
	 * @throws Docx4JException
	 */
	protected static Part findEquivalentPart(Part sourcePart, WordprocessingMLPackage targetPackage, Part parentPart) throws Docx4JException{

		RelationshipsPart rp = parentPart.getRelationshipsPart();		

		if (rp == null) {
			rp = RelationshipsPart.createRelationshipsPartForPart(parentPart);
		}
		Relationships rels = rp.getJaxbElement();
		for( Relationship r : rels.getRelationship() ) {
			if (r.getType().equals(STRINGS[1])) {

				String targetRef = r.getTargetMode();
				if (targetRef!=null && targetRef.toLowerCase().equals(STRINGS[3])) {
					// skip relationships with this target mode
					continue;
				}
			}
			Part otherPart = rp.getPart(r);

			if (otherPart != null && otherPart.isContentEqual(sourcePart)) {

				// found one!
				logger.info(STRINGS[2] + r.getTarget() );
				return otherPart; 
			}
		}

		// If we get here, it means we couldn't find
		// an existing Part for sourcePart
		// So create a new one!

		Part newPart = null;
		if (sourcePart instanceof DefaultXmlPart) {
			newPart = PartCloner.cloneXmlPart((DefaultXmlPart)sourcePart);
		} else {
			if (sourcePart instanceof BinaryPartAbstractImage) {
				newPart = PartCloner.cloneBinaryPart((BinaryPartAbstractImage)sourcePart);
			} else {
				throw new Docx4JException(STRINGS[0] + sourcePart.getClass().getName());
			}
		}

		// Add a relationship from the *parent* (not merely
		// the package part), to our new part
		PartCloner partCloner = new PartCloner();
		partCloner.createRelationship(newPart, targetPackage, parentPart);

		return newPart;
	}			
	
}
