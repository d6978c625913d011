/*
 * Gives repeated paragraph ids (paraId) fresh random values while walking merged content.
 * renumberParaIds runs one traversal over the given parts and calls ParaIdVisitor for each P. The
 * visitor and generateId share idMap, which records every paraId seen and, for duplicates, the
 * latest replacement; getMappedId reads it afterwards. Entries are only ever added or overwritten,
 * so a later call also treats ids seen in earlier calls as duplicates.
 */
package com.seltario.merge;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.docx4j.utils.SingleTraversalUtilVisitorCallback;
import org.docx4j.utils.TraversalUtilVisitor;
import org.docx4j.wml.P;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParaIdRenumberer {
	
	protected static Logger log = LoggerFactory.getLogger(ParaIdRenumberer.class);
	
	// Map from original to new paraId
	private final HashMap<String, String> idMap = new HashMap<String, String>();
	private Random random = new Random();

	// eg getMappedId("08FA7293")
	// Returns null if none
	public String getMappedId(String originalId){
		
		// For an id seen once this returns the id itself; for a repeated id it returns the
		// replacement given to its latest repeat.
		return idMap.get(originalId);
		
	}

	private String generateId() {
		
				
		// Formatted as eight lowercase hex digits, zero-padded, and redrawn while it is a key of
		// idMap, that is, an original id already seen.
		String candidate = String.format("%08x", random.nextInt(2040109465));
		while (idMap.containsKey(candidate)) {
			candidate = String.format("%08x", random.nextInt(2040109465));
		}					
		
		return candidate;
	}	
	
	public void renumberParaIds(  		
    		List resultParts) {
    	
		// Give every repeated paraId a fresh one
    	new SingleTraversalUtilVisitorCallback( new ParaIdVisitor())
    		.walkJAXBElements(resultParts);						
		
    }
    
	private class ParaIdVisitor extends TraversalUtilVisitor<P> {
		
		@Override
		public void apply(P input, Object parent, List<Object> siblings) {
			
			String originalParaId = input.getParaId();
			// Paragraphs without a paraId are left unchanged and are not recorded.
			if (originalParaId==null) {
				return;
			} else {
				
				// Second and later occurrences are renamed. For example, ids A, A, A keep A, then
				// become X, then Y, and idMap ends with A mapped to Y.
				if (idMap.containsKey(originalParaId)) {
							
					String newParaId = generateId();
					input.setParaId(newParaId);
					idMap.put(originalParaId, newParaId);
					
					if (log.isDebugEnabled()) {
						log.debug(messages[1] + originalParaId + messages[2] + newParaId);
					}					
					return;					
				}
				
				idMap.put(originalParaId, originalParaId); // record as seen, so a later duplicate gets a new id
				if (log.isDebugEnabled()) {
					log.debug(messages[0] + originalParaId);
				}
				return;				
			}
		}

	}
	private static final String[] messages;
	// Decode the message pool: length-prefixed segments, each XORed with a 7-step key
	static {
		final String[] scratch = new String[3];
		java.util.Arrays.fill(scratch, "");
		int count = 0;
		String pool = "";
		int poolLength = "".length();
		int segmentLength = 28;
		int pos = -1;
		while (poolLength > 0) {
			pos++;
			char[] chars = pool.substring(pos, pos + segmentLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 7) {
					case 0:
						key = 51;
						break;
					case 1:
						key = 6;
						break;
					case 2:
						key = 68;
						break;
					case 3:
						key = 117;
						break;
					case 4:
						key = 20;
						break;
					case 5:
						key = 73;
						break;
					default:
						key = 26;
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
		messages =  scratch ;
		
	}

}
