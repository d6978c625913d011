package com.seltario.merge;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartRenamer {

	protected static Logger log;
	
	/**
	 * Rename the specified part
	 * @param srcPart
	 * @param newName the new part name
	 */
	public static void renamePart(Part srcPart, PartName newName) {
		srcPart.setPartName(newName);
	}	
	
	 /**
     * Rename the part in the source package,
     * so we can merge it into the target package with a suitably unique
     * partName.
     * 
	 * @return map from original to new part name; empty if the part
	 *         isn't in the source package
     */	
    protected static Map<PartName, PartName> renameParts(RelationshipsPart relsPart, Part matchingPart,
    		WordprocessingMLPackage sourcePkg) throws InvalidFormatException {
    	
    	Map<PartName, PartName> renamedParts = new HashMap<PartName, PartName>();

    	PartName originalName = matchingPart.getPartName();
    	
    	String originalNameString = originalName.getName();
    	
		log.debug(messages[4] + originalNameString);
		
		if (sourcePkg.getParts().get(originalName)==null) {
			return renamedParts;
		}
		log.debug(messages[2] + originalName.toString());
		PartName uniqueName = null;
		String extensionSeparator = "";
		int pIndex = originalNameString.indexOf(extensionSeparator); 
		if (pIndex>0) {
			uniqueName = PackageMerger.uniquePartName(originalNameString.substring(0, originalNameString.indexOf("") - (1 )), 
					"" + matchingPart.getPartName().getExtension(), sourcePkg.getParts().getParts());					
		} else {
			uniqueName = PackageMerger.uniquePartName(originalNameString, "", sourcePkg.getParts().getParts());
		}
		
		renamedParts.put(originalName, uniqueName);					
		PartRenamer.renamePart(matchingPart, uniqueName);
		
		log.debug(originalNameString + messages[1] + uniqueName);
		
		return renamedParts;
    }

    protected static Relationship addRelatedPart(WordprocessingMLPackage target, 
    		Part targetPart,  Part chunk
    		) throws InvalidFormatException {
    	
		log.debug(messages[3] + chunk.getPartName().getName());			    	

		RelationshipsPart targetRelationships = targetPart.getRelationshipsPart(); // create if necessary

		Relationship resultRel = targetPart.addTargetPart(chunk);

		// Set owning relationship part
		chunk.setOwningRelationshipPart(targetRelationships);

		
		// Target package
		chunk.setPackage(target);
		// .. and its parts HashMap
		target.getParts().getParts().put(chunk.getPartName(), chunk);
    	
    	
		PartAttacher.attachPart(target, chunk);
		
		log.debug(messages[0] + chunk.getPartName().getName());
		
		return resultRel;
    }
    
	// Returns basename+extension, or else basename+N+extension for the first N (from 2)
	// whose name isn't yet found in rp
    static PartName uniquePartName(String basename, String extension, RelationshipsPart rp) 
    		throws InvalidFormatException {
        for(int i=1; true; i = i + 1){
            PartName pn;
            if(i > 1){
                pn = new   PartName(basename + i + extension);
            } else {
                pn = new PartName(basename + extension);
            }
            if(RelationshipFinder.findRelationship(rp, pn) == null){ 
                return pn;
            }                 
        }
    } 
    
	private static final String[] messages;
	// Decode the two message pools: length-prefixed segments, each XORed with a 7-step key
	static {
		final String[] scratch = new String[5];
		java.util.Arrays.fill(scratch, "");
		int count = 0;
		for (int poolIndex = 0; poolIndex < 2; poolIndex++) {
			String pool = poolIndex == 0 ? "" : "";
			int poolLength = pool.length();
			int segmentLength = poolIndex == 0 ? 9 : 10;
			int pos = -1;
			while (poolLength > 0) {
				pos++;
				char[] chars = pool.substring(pos, pos + segmentLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int key;
					switch (j % 7) {
						case 0:
							key = 53;
							break;
						case 1:
							key = 110;
							break;
						case 2:
							key = 2;
							break;
						case 3:
							key = 53;
							break;
						case 4:
							key = 10;
							break;
						case 5:
							key = 59;
							break;
						default:
							key = 49;
							break;
					}
					chars[j] ^= key;
				}
				scratch[count++] = new String(chars).intern();
				if ((pos += segmentLength) < poolLength) {
					segmentLength = pool.charAt(pos);
				} else {
					break;
				}
			}
		}
		messages =  scratch ;
		
		log = LoggerFactory.getLogger(PartRenamer.class);
	}
}
