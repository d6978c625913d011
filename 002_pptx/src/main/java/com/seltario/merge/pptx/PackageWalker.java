/*
 * Copies the parts reachable from a slide into a target presentation package by following
 * relationships recursively. visitSlide walks a slide's relationships and passes each one to
 * visitRelationship. visitRelationship resolves the target part, moves it into the target package
 * and adds it when no part of that name exists there yet. It then recurses through visitPart,
 * which walks that part's own relationships in the same way. The visitedParts set and the target
 * package are shared across every call made on one walker.
 */
package com.seltario.merge.pptx;

import java.util.HashSet;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PresentationML.NotesMasterPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.CTNotesMasterIdList;
import org.pptx4j.pml.CTNotesMasterIdListEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walk a package, starting with a slide,
 * and following all relationships.
 */
public class PackageWalker {

	
	protected static Logger logger;

	/**
	 * Log message prefixes, looked up by index and filled once by the static initializer below.
	 */
	private static final String[] messages;

	// Message texts are stored encoded; they are decoded when the class loads.
	static {
		String[] decoded = new String[10];
		java.util.Arrays.fill(decoded, "");
		// The first call fills slots from 0 and returns the next free slot, so the second call
		// appends after it; there are 10 slots in all.
		int index = decodeInto("", 13, decoded, 0);
		decodeInto("", 7, decoded, index);
		messages = decoded;
		logger = LoggerFactory.getLogger(PackageWalker.class);
	}

	/**
	 * Splits data into chunks and decodes each into consecutive target slots. The first chunk is
	 * firstLength chars long; each later chunk is preceded by one char whose code is that chunk's
	 * length. For example, with firstLength 13, chars 0 to 12 form the first chunk and the char at
	 * 13 gives the next length. Returns the next free slot index.
	 */
	private static int decodeInto(String data, int firstLength, String[] target, int index) {
		if (data.isEmpty()) {
			return index;
		}
		int chunkLength = firstLength;
		int position = 0;
		while (true) {
			target[index++] = decode(data.substring(position, position + chunkLength));
			position += chunkLength;
			if (position >= data.length()) {
				return index;
			}
			chunkLength = data.charAt(position);
			position++;
		}
	}

	/**
	 * XORs each character with the key value for its position and interns the resulting string.
	 */
	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		int position = 0;
		do {
			chars[position] = (char) (chars[position] ^ keyAt(position));
			position++;
		} while (position < chars.length);
		return new String(chars).intern();
	}

	/**
	 * The key repeats every 7 positions; for example, position 9 uses case 9 % 7 = 2, which gives
	 * 15.
	 */
	private static int keyAt(int position) {
		switch (position % 7) {
			case 0:
				return 119;
			case 1:
				return 102;
			case 2:
				return 15;
			case 3:
				return 1;
			case 4:
				return 24;
			case 5:
				return 2;
			default:
				return 47;
		}
	}


	// Our source pptx
	private PresentationMLPackage presentationPackage;

	
	/**
	 * Prevent a part getting visited more than
	 * once.
	 */
	protected Set<Part> visitedParts = new HashSet<Part>();		
	
	/**
	 * Only stores the target package, so a single walker remembers visited parts across all the
	 * slides it is asked to visit.
	 */
	public PackageWalker(PresentationMLPackage pmlPackage) {
		this.presentationPackage = pmlPackage;
	}

	protected void visitSlide( Part slidePart) {
		
		logger.info( messages[1] + slidePart.getPartName() );
		
		RelationshipsPart rp = slidePart.getRelationshipsPart();
		
		for (Relationship r : rp.getRelationships().getRelationship() ) {

			try {

				logger.info( messages[8] + r.getTarget() );
				visitRelationship(rp, r);
				
			} catch (RuntimeException re) {
				throw re;
			}

		}
		
		// Once every target has been visited, the slide's relationships part is attached to the
		// target package as well.
		rp.setPackage(presentationPackage);
		
		
	}
	
	private void visitRelationship(RelationshipsPart rp, Relationship r) {
		
		
		// A relationship whose target mode equals this message text is skipped without resolving
		// any part.
		if (messages[2].equals(r.getTargetMode())  ) {
			return;
		}
		
		Part part = rp.getPart(r);				
		
		// An unresolvable target is logged together with the relationship and its source rels XML,
		// then skipped; the caller's loop goes on to the next relationship.
		if (part==null) {
			logger.warn(
					messages[6] + rp.getPartName()
					+ messages[5] + XmlUtils.marshaltoString(r, Context.jcRelationships)
					);
			
			logger.warn(messages[0] + rp.getXML());
			return;
		} 
		
		Part newPart;
		
		// The part is re-homed to the target package before the name lookup, whether or not the
		// target already holds a part with that name.
		part.setPackage(presentationPackage);
		part.setOwningRelationshipPart(null);
		newPart = presentationPackage.getParts().get(part.getPartName());
		
		// A part is only added under a name not yet present; if the name exists, the part already
		// stored there is left in place.
		if (newPart==null) {
			logger.info(messages[4] + r.getTarget());
			presentationPackage.getParts().put(part);		
			newPart = part;
			
			// A newly added notes master also needs a relationship from the main presentation part
			// and an id list entry that carries that relationship id. setNotesMasterId sets the
			// list's single entry.
			if (newPart instanceof NotesMasterPart) {
				// update presentation.xml's notesMasterIdLst
				try {
					// Create its relationship
					Relationship nmpRel = presentationPackage.getMainPresentationPart().addTargetPart(part);
					// Create entry in presentation.xml's notesMasterIdLst 
					CTNotesMasterIdList cTNotesMasterIdLst 
						= presentationPackage.getMainPresentationPart().getJaxbElement().getNotesMasterIdLst();
					if (cTNotesMasterIdLst==null) {
						cTNotesMasterIdLst = new CTNotesMasterIdList();
						presentationPackage.getMainPresentationPart().getJaxbElement().setNotesMasterIdLst(cTNotesMasterIdLst);
					}
					CTNotesMasterIdListEntry cTNotesMasterIdListEntry = new CTNotesMasterIdListEntry();
					cTNotesMasterIdListEntry.setId(nmpRel.getId());
					cTNotesMasterIdLst.setNotesMasterId(cTNotesMasterIdListEntry);
				} catch (InvalidFormatException e) {
					logger.error(e.getMessage(), e);
				}
			}
		
		} else {
			
			if (logger.isDebugEnabled() ) {
				logger.debug(messages[9] + r.getTarget() );
			}
		}
								
		// Recursion continues with the part that was just walked, even when the target already
		// held a part of that name.
		visitPart(part);

	}

	
		protected void visitPart( Part part) {
		    
			if (part==null) return;
			
			// Checking visitedParts ends the recursion on relationship cycles and on parts that
			// are reached by more than one path.
			if (visitedParts.contains(part)) {
				return;
			}
			visitedParts.add(part);	
			
			logger.info( messages[3] + part.getPartName() );
			
			RelationshipsPart rp = part.getRelationshipsPart();
			
			for (Relationship r : rp.getRelationships().getRelationship() ) {

				logger.info( messages[7] + r.getTarget()
						);
				visitRelationship(rp, r);			
			}
			
			rp.setPackage(presentationPackage);
		}
	
	
}
