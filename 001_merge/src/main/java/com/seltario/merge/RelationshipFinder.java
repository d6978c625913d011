/*
 * Looks up, in a relationships part, the first relationship that targets a given part name. It
 * skips any relationship whose target mode equals one fixed excluded mode, which is built once at
 * class load by XOR-unmasking a string with a seven-value repeating mask.
 */
package com.seltario.merge;

import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

public class RelationshipFinder {

	/**
	 * Returns null when no relationship matches; relationships with no target mode are always
	 * checked.
	 */
	public static Relationship findRelationship(RelationshipsPart sourceRelationshipsPart, PartName sourcePartName) {
		for (Relationship r : sourceRelationshipsPart.getJaxbElement().getRelationship() ){
			
			if (r.getTargetMode()!=null && 
 					r.getTargetMode().equals(excludedTargetMode)) {
				// ignore
			} else {
				if (sourceRelationshipsPart.isTarget( sourcePartName, r)) {
					return r;
				}
			}
		}
		
		return null;
	}

	private static final String excludedTargetMode = decode("");

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ maskFor(i));
		}
		return new String(chars).intern();
	}

	private static int maskFor(int position) {
		switch (position % 7) {
			case 0: return 87;
			case 1: return 43;
			case 2: return 118;
			case 3: return 69;
			case 4: return 30;
			case 5: return 1;
			default: return 4;
		}
	}
}
