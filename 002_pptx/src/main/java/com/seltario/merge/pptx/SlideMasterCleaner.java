/*
 * Detaches slide masters that no slide layout refers to from the main presentation part.
 * removeUnusedSlideMasters gathers every SlideMasterPart into the slideMasters map and removes
 * each master named by a SlideLayoutPart. For each master left, it drops the main part's
 * relationship, the matching sldMasterId and the content type override, while the master parts
 * stay in the package's part map. Only layout parts still in the package count as users, so a run
 * after the layout cleaner also drops masters whose layouts were all removed.
 */
package com.seltario.merge.pptx;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the slide masters which aren't used by any slide layout
 * from the main presentation part.
 */

 public class SlideMasterCleaner {
	
	protected static Logger log = LoggerFactory.getLogger(SlideMasterCleaner.class);
	
	/**
	 * Filled by removeUnusedSlideMasters and never cleared, so entries from one call carry into
	 * the next call on the same object.
	 */
	private Map<PartName, SlideMasterPart> slideMasters = new HashMap<PartName, SlideMasterPart>();
	private static final String[] messages;
	static {
		// Decode the packed message table
		String[] decoded = new String[7];
		java.util.Arrays.fill(decoded, "");
		// Continues at the slot count the first call returns, filling the table back to back.
		int count = unpack("", 16, decoded, 0);
		unpack("", 18, decoded, count);
		messages = decoded;
	}

	/**
	 * Reads a first segment of firstLength chars, then repeatedly takes one char as the next
	 * segment's length, until packed is used up.
	 */
	private static int unpack(String packed, int firstLength, String[] out, int count) {
		if (packed.isEmpty()) {
			return count;
		}
		int length = firstLength;
		int pos = 0;
		while (true) {
			out[count++] = decode(packed.substring(pos, pos + length));
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	private static String decode(String segment) {
		char[] chars = segment.toCharArray();
		int i = 0;
		do {
			chars[i] = (char) (chars[i] ^ keyAt(i));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Only index mod 7 matters, so index 9 gets the same key as index 2.
	 */
	private static int keyAt(int index) {
		switch (index % 7) {
			case 0:
				return 64;
			case 1:
				return 123;
			case 2:
				return 64;
			case 3:
				return 27;
			case 4:
				return 38;
			case 5:
				return 56;
			default:
				return 77;
		}
	}

	public void removeUnusedSlideMasters(PresentationMLPackage pmlp) {
		
		log.info(SlideMasterCleaner.messages[4]);

		Collection<Part> c = pmlp.getParts().getParts().values();
		for (Part part : c ) {
			boolean t = part instanceof SlideMasterPart;
			if (t) {
				slideMasters.put( part.getPartName(), (SlideMasterPart)part );
			}
		}

		// Remove the slide masters which are used by an existing layout
		for (Part part : c ) {
			boolean t = part instanceof SlideLayoutPart;
			if (t) {
				
				SlideLayoutPart slp = (SlideLayoutPart) part;
				
				SlideMasterPart layoutMaster = slp.getSlideMasterPart();
				SlideMasterPart found = null;
				// A layout without a master is only logged; found stays null, so the map is
				// unchanged.
				if (layoutMaster == null) {
					log.warn(SlideMasterCleaner.messages[6]);
				} else {
					// Returns null when an earlier layout already struck out this master, so the
					// info line logs once per master.
					found = slideMasters.remove(layoutMaster.getPartName()); 
				}
				if (found != null) {
					log.info(SlideMasterCleaner.messages[5] + layoutMaster.getPartName());
				}
			}			
			
		}
		
		
		
		ContentTypeManager ctm = pmlp.getContentTypeManager();		
		
		MainPresentationPart mpp = pmlp.getMainPresentationPart();
		Presentation.SldMasterIdLst sldMasterIdLst = mpp.getJaxbElement().getSldMasterIdLst();

		// Now for the main presentation part
		// remove slide masters that we haven't found.
		for (PartName slideMasterPartName : slideMasters.keySet())  {
			
			// A master with no relationship from the main part cannot be detached there, so it is
			// skipped with a warning.
			Relationship rel = mpp.getRelationshipsPart().getRel(slideMasterPartName);
			if (rel==null ) {
				log.warn(slideMasterPartName + SlideMasterCleaner.messages[0]);
				continue;
			}
			log.info(slideMasterPartName + SlideMasterCleaner.messages[2]);                    			
			mpp.getRelationshipsPart().removeRelationship(rel);
			
			// Remove the SldMasterId
			removeSldMasterId(sldMasterIdLst, rel.getId());
			
			// Remove override
			ctm.getOverrideContentType().remove(slideMasterPartName.getURI());
			
		}	
		
	}	

	/**
	 * Removes only the first sldMasterId whose r:id equals rid; with no match it logs and leaves
	 * the list as it is.
	 */
	private void removeSldMasterId(Presentation.SldMasterIdLst  sldMasterIdLst, String rid) {
		
		Presentation.SldMasterIdLst.SldMasterId found = null;
		List<Presentation.SldMasterIdLst.SldMasterId> sldMasterIds = sldMasterIdLst.getSldMasterId();
		for ( Presentation.SldMasterIdLst.SldMasterId id : sldMasterIds ) {					
			if (id.getRid().equals(rid)) {
				found = id;
				break;
			}
		}
		if (found==null) {
			log.info(rid + SlideMasterCleaner.messages[3]);
			return;
		}
		sldMasterIds.remove(found);
		log.info(rid + SlideMasterCleaner.messages[1]);                    			
				
	}	
}
