/*
 * Selects slides from one source presentation, either all of them, a list of indices, everything
 * from a start index, or a start plus a count. Every constructor first reads the content of every
 * part in the package. It then runs a PptxPartRenamer with a fresh number from the shared counter.
 * Only after that does it resolve slide id list entries to SlideParts through the main
 * presentation part's relationships. The resulting list, the source package and an optional name
 * are exposed to subclasses and callers.
 */
package com.seltario.merge.pptx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.docx4j.events.PackageIdentifier;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSection;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a range of slides from a given PresentationPackage (part).
 */
public class SlideRange implements PackageIdentifier{
	
	protected static Logger logger;
	
	private static final String[] messages;

	// Log message texts are stored encoded; they are decoded when the class loads.
	static {
		// There are two slots, used at index 0 by getSlidePart and at index 1 by checkParts.
		String[] decoded = new String[2];
		java.util.Arrays.fill(decoded, "");
		String data = "";
		int index = 0;
		// Same chunk format as PackageWalker: the first chunk is 45 chars long, and each later
		// chunk is preceded by a char whose code is its length. The loop body only runs for
		// non-empty data.
		int chunkLength = 45;
		int position = 0;
		while (!data.isEmpty()) {
			decoded[index++] = decode(data.substring(position, position + chunkLength));
			position += chunkLength;
			if (position >= data.length()) {
				break;
			}
			chunkLength = data.charAt(position);
			position++;
		}
		messages = decoded;
		logger = LoggerFactory.getLogger(SlideRange.class);
	}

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
	 * The key cycles through 7 values; for example, position 10 uses case 10 % 7 = 3, which gives
	 * 80.
	 */
	private static int keyAt(int position) {
		switch (position % 7) {
			case 0:
				return 68;
			case 1:
				return 4;
			case 2:
				return 5;
			case 3:
				return 80;
			case 4:
				return 5;
			case 5:
				return 70;
			default:
				return 12;
		}
	}

	private String slideName;

    /**
     * Returns whatever setName last stored, and null until setName is called.
     */
    public String name() {
        return slideName;
    }
    public void setName(String name) {
        this.slideName = name;
    }

	// Our source pptx
	private PresentationMLPackage presentationPackage;
	protected PresentationMLPackage getPackage() {
		return presentationPackage;
	}
	
	// presumably in presentationml order, although in
	// principle we have something like start/end
	private List<SlidePart> slides;

	/**
	 * startIndex is the 0-based position of the first selected slide in the presentation's slide
	 * list. slideCount is how many slides the range holds or was asked for.
	 */
	private int startIndex;
	private int slideCount;
	
	protected List<SlidePart> getSlides() {
		return slides;
	}
	
	
	/**
	 * The counter is static, so all instances share it. nextId pre-increments, so the first range
	 * gets 1 and each later range gets a larger number for its renamer.
	 */
	static int idCounter;
	private int nextId() {		
		return ++idCounter;		
	}
	
	/**
	 * Takes every slide in presentation order, resolving each slide id's relationship id to its
	 * SlidePart.
	 */
	public SlideRange(
			PresentationMLPackage srcPres) throws MergePptxException {
				
		this.checkParts(srcPres);

		// Renaming finishes before any slide is looked up through the presentation's
		// relationships.
		PptxPartRenamer pptxPartRenamer = new PptxPartRenamer(srcPres, nextId());
		pptxPartRenamer.processPresentationRelationships();

		
		this.presentationPackage = srcPres;
		this.slides= new ArrayList<SlidePart>();
		
		MainPresentationPart presentationPart = srcPres.getMainPresentationPart();
		RelationshipsPart rp = presentationPart.getRelationshipsPart();
		
		Presentation p = presentationPart.getJaxbElement();
		for (Presentation.SldIdLst.SldId sldId : p.getSldIdLst().getSldId() ) {

			// Get the SlidePart which the rel points to
			slides.add((SlidePart)rp.getPart(sldId.getRid()));
			
		}		
		
		this.startIndex = 0;
		this.slideCount = slides.size();
	}	
	
	/**
	 * Picks slides by 0-based index in the order given. Indices past the end are logged and
	 * skipped, and repeated indices add the slide again. For example, {0, 5, 2} on a 3-slide deck
	 * gives slides 0 and 2, with a slideCount of 2. startIndex keeps its default of 0.
	 */
	public SlideRange(
			 PresentationMLPackage srcPres,
			 int range[]
			 ) throws MergePptxException {
		// Check all parts are present
		this.checkParts(srcPres);

		PptxPartRenamer pptxPartRenamer = new PptxPartRenamer(srcPres, nextId());
		pptxPartRenamer.processPresentationRelationships();

		
		// This field must be set before the loop, because getSlidePart reads it.
		this.presentationPackage = srcPres;
		this.slides= new ArrayList<SlidePart>();
		this.slideCount = 0;
		
		for (int i : range) {

			
			SlidePart sp = getSlidePart(i);
			if (sp!=null) {
				slides.add(sp);
				slideCount++;
			}						
		}		
	}

	/**
	 * Takes every slide from 0-based position start to the end of the slide list.
	 */
	public SlideRange(PresentationMLPackage srcPres, int start) throws MergePptxException {
		// Check all parts are present
		this.checkParts(srcPres);

		new PptxPartRenamer(srcPres, nextId()).processPresentationRelationships();
		
		this.presentationPackage = srcPres;
		this.slides= new ArrayList<SlidePart>();
		
		this.startIndex = start;
		
		MainPresentationPart presentationPart = srcPres.getMainPresentationPart();
		RelationshipsPart rp = presentationPart.getRelationshipsPart();
		
		Presentation p = presentationPart.getJaxbElement();
		int i=0;
		for (Presentation.SldIdLst.SldId sldId : p.getSldIdLst().getSldId() ) {
			
			if (i<start) {
				// don't add it
				
			} else {
			
				// Get the SlidePart which the rel points to
				slides.add((SlidePart)rp.getPart(sldId.getRid()));
				
			}
			i++;
		}		
		
		// After the loop, i equals the total number of slides; for example, 5 slides with start 2
		// give a slideCount of 3.
		this.slideCount = i-start;		
		
	}	

	
	/**
	 * Takes up to slideCount slides beginning at position start. For example, start 1 and count 2
	 * on 5 slides give positions 1 and 2. The count is stored as requested, even if fewer slides
	 * exist.
	 */
	public SlideRange(PresentationMLPackage srcPres, int start, int slideCount) throws MergePptxException {
		// Check all parts are present
		this.checkParts(srcPres);

		new PptxPartRenamer(srcPres, nextId()).processPresentationRelationships();
		
		this.presentationPackage = srcPres;
		this.slides= new ArrayList<SlidePart>();
		
		this.startIndex = start;
		this.slideCount = slideCount;
		
		MainPresentationPart presentationPart = srcPres.getMainPresentationPart();
		RelationshipsPart rp = presentationPart.getRelationshipsPart();
		
		Presentation p = presentationPart.getJaxbElement();
		int i=0;
		for (Presentation.SldIdLst.SldId sldId : p.getSldIdLst().getSldId() ) {
			
			if (i<start) {
				// before the range
			} else if (i>= start + slideCount) {
				// Returns as soon as the index passes the end of the range, so no later slide is
				// resolved.
				return;
			} else { 
			
				// Get the SlidePart which the rel points to
				slides.add((SlidePart)rp.getPart(sldId.getRid()));
			}
			i++;
		}						
	}	
	
	
	/**
	 * Looks up the 0-based slideNumber in the slide id list. An out-of-range number is logged and
	 * yields null; otherwise the entry's relationship id is resolved to a SlidePart.
	 */
	private SlidePart getSlidePart(int slideNumber) {
		
		MainPresentationPart presentationPart = presentationPackage.getMainPresentationPart();
		RelationshipsPart rp = presentationPart.getRelationshipsPart();
		
		Presentation p = presentationPart.getJaxbElement();		
		Presentation.SldIdLst.SldId sldId = null;
		try {
			sldId = p.getSldIdLst().getSldId().get(slideNumber);
		} catch (IndexOutOfBoundsException e) {
			logger.error(messages[0] + slideNumber);
			return null;
		}		

		return (SlidePart)rp.getPart(sldId.getRid());
	}
		
	/**
	 * Reads each XML part's content object and each binary part's buffer, discarding the results.
	 * Any other part type is logged by class name without an exception being thrown.
	 */
	private void checkParts(PresentationMLPackage presentationMLPackage) throws MergePptxException {
		for (Map.Entry<PartName, Part> entry : presentationMLPackage.getParts().getParts().entrySet() ) {
			
			Part part = entry.getValue();
			logger.info(part.getPartName().getName() );
			if (part instanceof JaxbXmlPart) {
				
				((JaxbXmlPart)part).getJaxbElement();
			} else if (part instanceof BinaryPart) {
				
				((BinaryPart)part).getBuffer();
			} else {
				logger.error(messages[1] + part.getClass().getName());
			}
			
		}
	}
	
	/**
	 * Delegates to the main presentation part to find the section that contains the given slide.
	 */
	protected CTSection getSection(SlidePart slidePart) {
		
		return this.presentationPackage.getMainPresentationPart().getSection(slidePart);
		
	}
	
	
}
