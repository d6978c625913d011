/*
 * Merges the slides of one or more PresentationML packages into a single target package. The first
 * addSlideRange call runs prepareSource, which copies that source package through an in-memory
 * save and load. It strips the copy's slides, notes and comment authors, and the images it does
 * not keep, then indexes its layouts and masters by key. Each addSlideRange call may rename source
 * themes, publishes start and finish events, and copies the range's slides. Each slide is pointed
 * at a matching target layout, or its layout (and master and theme if needed) is imported, and
 * then the content types are merged. getResult removes layouts and masters that no slide uses and
 * returns the target, so at least one range must be added first because pmlPackage is only set in
 * prepareSource.
 */
package com.seltario.merge.pptx;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.docx4j.Docx4jProperties;
import org.docx4j.XmlUtils;
import org.docx4j.events.JobIdentifier;
import org.docx4j.events.WellKnownJobTypes;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.JaxbPmlPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSection;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSectionList;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSectionSlideIdListEntry;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2012.main.CTExtendedGuideList;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTExtensionList;
import org.pptx4j.pml.CTPlaceholder;
import org.pptx4j.pml.CommonSlideData;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.pptx4j.pml.SlideLayoutIdList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresentationBuilder  {
	
	protected static Logger log;
	/**
	 * Logger for theme handling
	 */
	protected static Logger themeLogger;

	/**
	 * Attached to every start and finish event this builder publishes; replace it with
	 * setJobIdentifier before adding ranges so all events carry the same identifier.
	 */
	private JobIdentifier jobId = WellKnownJobTypes.MERGE; 

	public void setJobIdentifier(JobIdentifier jobIdentifier) {
		this.jobId = jobIdentifier;
	}		
	
	/**
	 * The target package: null until the first addSlideRange runs prepareSource, after which every
	 * copy, index and cleanup step works on it.
	 */
	private PresentationMLPackage pmlPackage;
	
	/**
	 * Created in prepareSource against the target package and reused for every slide copied
	 * afterwards.
	 */
	private CommentMerger commentMerger;		

	/**
	 * Set at the end of the static initializer, which runs before any instance exists;
	 * mergeSlideRanges and copySlides test it.
	 */
	private static boolean initialized;
	
	/**
	 * Keyed by layoutKey; when two layouts share a key the last one put wins, and importLayout
	 * adds imported layouts so later slides with the same key reuse them.
	 */
	private Map<String, SlideLayoutPart> layoutsByName;
	/**
	 * Keyed by theme name; masters whose theme cannot be resolved are not indexed.
	 */
	private Map<String, SlideMasterPart> mastersByName;
	
	/**
	 * With IGNORE, layout keys are bare layout names and imported layouts attach to the master
	 * resolved by part name rather than by theme.
	 */
	private  ThemeTreatment themeTreatment = ThemeTreatment.IGNORE;
	
	/**
	 * Set the treatment to apply to themes in the source package. 
	 */
	public void setThemeTreatment(ThemeTreatment themeTreatment) {
		this.themeTreatment = themeTreatment;
	}
	
	/**
	 * Parsed once in the static initializer and stays null if parsing fails, in which case
	 * copySlides skips applyWatermark.
	 */
	static Shape watermarkShape;	

	/**
	 * Holds 56 entries filled by the static initializer; every log text, relationship type and
	 * property key in this class is looked up here by index.
	 */
	private static final String[] STRINGS;

	static {
		// The string table is kept encoded in two blocks; each entry after the first
		// is preceded by its length, and its characters are XOR-masked by position.
		String[] decoded = new String[56];
		// Entries that no block fills keep the fill value, so every index lookup yields a String
		// rather than null.
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String[] blocks = { "", "" };
		for (String block : blocks) {
			// Blocks with no content are skipped entirely.
			if (block.isEmpty()) {
				continue;
			}
			int length = block.length();
			// The first entry of a block has a fixed length of 20 characters; each later length is
			// read from the character that precedes that entry.
			int entryLength = '\u0014';
			// Starting at -1 makes the pre-increment land on 0 for the first entry; for later
			// entries the same increment steps past the length character just read.
			int pos = -1;
			do {
				pos++;
				char[] chars = block.substring(pos, pos + entryLength).toCharArray();
				int index = 0;
				do {
					int mask;
					// The mask cycles through seven values by position within the entry and
					// restarts at position 0 for each new entry.
					switch (index % 7) {
						case 0:
							mask = 17;
							break;
						case 1:
							mask = 119;
							break;
						case 2:
							mask = 15;
							break;
						case 3:
							mask = 2;
							break;
						case 4:
							mask = 42;
							break;
						case 5:
							mask = 63;
							break;
						default:
							mask = 70;
							break;
					}
					chars[index] = (char) (chars[index] ^ mask);
					index++;
				} while (index < chars.length);
				// Entries are stored in the order they are read; a block holding more than 56
				// entries in total would overrun the array and throw.
				decoded[count++] = new String(chars).intern();
				pos += entryLength;
				// The next length is read only while characters remain, so the loop ends exactly
				// at the block's end.
				if (pos < length) {
					entryLength = block.charAt(pos);
				}
			} while (pos < length);
		}
		STRINGS = decoded;

		log = LoggerFactory.getLogger(PresentationBuilder.class);
		themeLogger = LoggerFactory.getLogger(ThemeTreatment.class);
		initialized = true;

		watermarkShape = null;
		try {
			// Failure only prints the stack trace, leaving watermarkShape null so no slide is
			// given the shape.
			watermarkShape = (Shape)XmlUtils.unmarshalString(STRINGS[30], Context.jcPML);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}
	
	/** Utility method to merge a list of pptx files into one
	 * @param pmlPkgs
	 * @return
	 * @throws Docx4JException 
	 * @throws MergePptxException 
	 */
	@Deprecated
	public static PresentationMLPackage merge( List<PresentationMLPackage> pmlPkgs) throws Docx4JException, MergePptxException {
		
		// Each package becomes a whole-package range in list order, so the first package becomes
		// the base of the target.
		List<SlideRange> ranges = new ArrayList<SlideRange>();
		for (PresentationMLPackage pkg : pmlPkgs ) {
			
			ranges.add(new SlideRange(pkg));
		}
		
		return new PresentationBuilder().mergeSlideRanges(ranges);
	}	
	
	/**
	 * Removes the slides (and their comments) from the package, 
	 * together with images which are not otherwise kept.
	 * @param pmlp
	 */
	private void pruneUnusedParts(PresentationMLPackage pmlp) {

		log.info(STRINGS[8]);
		
		Set<Part>	potentiallyUnused = new HashSet<Part>();   // parts referenced from slide layouts and slide masters
		
		// This walks pmlPackage rather than pmlp; when called from prepareSource they are the same
		// object.
		for (Part p :  pmlPackage.getParts().getParts().values()    ) {
			
			if (p instanceof SlideLayoutPart
				|| p instanceof SlideMasterPart
				) {

				RelationshipsPart rp = p.getRelationshipsPart();
				for (Relationship relPart : rp.getRelationships().getRelationship() ) {
					
					// Targets of relationships of this type, found on layouts and masters, are
					// excluded from the image removal below.
					if (relPart.getType().equals(STRINGS[45])) {
						
						potentiallyUnused.add(rp.getPart(relPart));
					}
					
				}				
			}
		}
		
		RelationshipsPart rp = pmlp.getMainPresentationPart().getRelationshipsPart();
		
		// Remove all slide relationships
		Presentation.SldIdLst slidelist  = pmlp.getMainPresentationPart()
			.getJaxbElement().getSldIdLst();
		
		// Each slide's relationship is removed from the main part before the id list is cleared,
		// so the main presentation no longer refers to any slide.
		for (Presentation.SldIdLst.SldId sldId : slidelist.getSldId() ) {
			
			Relationship rel = rp.getRelationshipByID(sldId.getRid() );
			rp.removeRelationship(rel);
		}
		slidelist.getSldId().clear();
		
		// Removals are gathered first and applied afterwards, because removing from the parts map
		// while iterating its values would break the loop.
		java.util.List<Part>	removals = new ArrayList<Part>();
		
		for (Part p : pmlp.getParts().getParts().values()   ) {
						
			// Every slide goes, together with its comments part; slides are copied back from the
			// source ranges in copySlides.
			if (p instanceof SlidePart) {
				
				// comments
				if ( ((SlidePart)p).getCommentsPart()!=null ) {
					removals.add(((SlidePart)p).getCommentsPart());
				}
				removals.add(p);
			}
			else if (p instanceof BinaryPartAbstractImage 
			        && !p.getPartName().toString().startsWith(STRINGS[10])
			        && !potentiallyUnused.contains(p) ) {
				removals.add(p);
			}
		}				

		// Now remove those bits we don't want to keep
		for (Part p : removals) {
			// Removal is by part name from the package's part map only.
			pmlp.getParts().getParts().remove(p.getPartName());
		}
		
	}
	
	private void removeNotesSlides(PresentationMLPackage pmlp) {
		
		log.info(STRINGS[52]);
				
		// Collect and then remove, as in pruneUnusedParts; notes of copied slides are attached
		// again in copySlides.
		java.util.List<Part>	removals = new ArrayList<Part>();
		for (Part p :  pmlp.getParts().getParts().values()  ) {
			
			if (p instanceof org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart) {
				removals.add(p);
			} 
		}				

		for (Part p : removals) {
			pmlp.getParts().getParts().remove(p.getPartName());
		}
		
	}
	
	/**
	 * Removes the comment authors part, if there is one.
	 * @param pmlp
	 */
	private void removeCommentAuthors(PresentationMLPackage pmlp) {
		
		MainPresentationPart pp = pmlp.getMainPresentationPart();
		CommentAuthorsPart cap = pp.getCommentAuthorsPart();
		// Nothing to do when the package has no comment authors part.
		if (cap==null) {
			return;
		}
		else {
			log.info(STRINGS[41]);
			
			// Delete it!
			pp.getRelationshipsPart().removePart(cap.getPartName());
		}		
		
	}
	
	private void indexLayouts() {
		
		// Rebuilt from scratch; prepareSource calls it after pruning, so it covers the first
		// package's layouts.
		layoutsByName = new HashMap<String, SlideLayoutPart>();
		for (Part p :  pmlPackage.getParts().getParts().values()  ) {
			
			if (p instanceof SlideLayoutPart) {
				String key = layoutKey((SlideLayoutPart)p);
				themeLogger.info(STRINGS[0] +  key );
				layoutsByName.put(key, (SlideLayoutPart)p);
			}
		}
	}

	private void indexMasters() {
		
		mastersByName = new HashMap<String, SlideMasterPart>();
		for (Part p :  pmlPackage.getParts().getParts().values()  ) {
			
			if (p instanceof SlideMasterPart) {
				SlideMasterPart smp = (SlideMasterPart)p;
				String key = themeName(smp);
				// A master without a theme part cannot be matched by theme in importLayout.
				if (key==null) continue;
				mastersByName.put(key, smp);
				themeLogger.info(STRINGS[6] +  key + STRINGS[23] + smp.getPartName().getName() );
			}
		}
	}
	
	/**
	 * Counts completed addSlideRange calls: 0 triggers prepareSource, count+1 numbers renamed
	 * themes, and the count suffixes clashing section names.
	 */
	int rangesAdded = 0;
	
	/**
	 * Set from Docx4jProperties in prepareSource; sections then points at the target's live
	 * section list.
	 */
	boolean useSections = false;
	List<CTSection> sections=null;
	/**
	 * The section the last slide went into; kept across ranges, so a range whose first slide has
	 * the same section id continues that section.
	 */
	CTSection currentSection = null;
	/**
	 * Captured once when the builder is constructed, not per slide.
	 */
	Calendar today = Calendar.getInstance();
	Calendar cutoffDate = Calendar.getInstance();
	/**
	 * Names and ids already used by added sections, used to keep new ones unique.
	 */
	private Set<String> sectionNames = new HashSet<String>();
	private Set<String> sectionIds = new HashSet<String>();
	
	public void addSlideRange(SlideRange slideRange) throws Docx4JException {
		
		// Adopt the source package
		PresentationMLPackage pmlp = slideRange.getPackage();
		
		// For the first range only, a copy of its package becomes the target's base.
		if (rangesAdded==0) {
			prepareSource(pmlp);
		}

		// Renames every theme in the source package before its slides are copied, so theme-keyed
		// lookups can tell them apart from the target's. For the first range the target copy was
		// already made above, so the target's themes keep their original names.
		if (themeTreatment==ThemeTreatment.RENAME) {
			// keep it simple; just add a number
			
			int count = 1;
			for (Part p : pmlp.getParts().getParts().values()   ) {
				if (p instanceof ThemePart) {
					ThemePart tp = (ThemePart)p;
					
					// make the name unique
					String name = tp.getJaxbElement().getName();
					String newName = null;
					if (name==null) {
						// For example, the third theme in the first range with no name becomes
						// STRINGS[48] + "1" + STRINGS[15] + "3", while a named one gets
						// STRINGS[17] + "1" appended.
						newName = STRINGS[48] + ((rangesAdded+1)) + STRINGS[15] + count;
					} else {
						newName = name  + STRINGS[17] + ((rangesAdded+1)) + ""; 
					}
					log.debug(STRINGS[34] + name + STRINGS[18] + newName);
					tp.getJaxbElement().setName(newName);
					count++;
				}
			}
		}

		// The finish event is built from this start event so the two are paired.
		MergePptxStartEvent startEvent = new MergePptxStartEvent(jobId,  slideRange);
		startEvent.publish();
		copySlides(slideRange);
		// Incremented only after copySlides succeeds, so if the first range fails the next call
		// runs prepareSource again.
		rangesAdded++;
	
		ContentTypeMerger.merge( slideRange.getPackage().getContentTypeManager(),
				pmlPackage.getContentTypeManager());
	
		new MergePptxEventFinished(startEvent).publish();			
	}

	private void prepareSource(PresentationMLPackage pmlp) throws Docx4JException {
		
		// A job-level start event; the matching finish event is published in getResult.
		new MergePptxStartEvent(jobId ).publish();			
		
		themeLogger.info(STRINGS[43] + this.themeTreatment.toString()) ;
		
		log.info(STRINGS[12]);

		byte[] bytes;
		
		// Copy the source package via a byte array
		ByteArrayOutputStream os	 = new ByteArrayOutputStream();
		// A save and load round trip gives an independent copy, so pruning below leaves the
		// caller's package untouched; the whole package is held in memory twice meanwhile.
		pmlp.save(os);
		bytes = os.toByteArray();
				
		// Now we can load into a package
		pmlPackage = (PresentationMLPackage)OpcPackage.load( new ByteArrayInputStream(bytes) );
		
		commentMerger = new CommentMerger(this.pmlPackage);

		// Pruning and removal happen before indexing, so the indexes cover only what remains in
		// the target.
		pruneUnusedParts(pmlPackage);
		
		removeNotesSlides(pmlPackage);
		
		removeCommentAuthors(pmlPackage);

		// Index the layouts from the target
		indexLayouts();

		// Index the masters
		indexMasters();
		
		// Sections have to be turned on explicitly
		useSections = Docx4jProperties.getProperty(
				STRINGS[2], false);
		
		MainPresentationPart mpp = pmlPackage.getMainPresentationPart();
		// With sections on, the section and extended guide lists are created if absent and emptied
		// so copySlides rebuilds them; the early return skips the extension list tidy below.
		if (useSections) {
			sections = mpp.getSectionList(true).getSection();			
			sections.clear();
			mpp.getExtendedGuideList(true).getGuide().clear();
			return;
		} else {
			// With sections off, both extensions are removed; an extension list left empty by that
			// is dropped next.
			mpp.removeExt(CTSectionList.class );
			mpp.removeExt(CTExtendedGuideList.class );
		}		
		
		CTExtensionList extLst = mpp.getJaxbElement().getExtLst();
		if (extLst!=null) {
			if (extLst.getExt().isEmpty()) {
				mpp.getJaxbElement().setExtLst(null);
			}
		}
		
	}
	
	@Deprecated
	public PresentationMLPackage mergeSlideRanges(List<SlideRange> slideRanges) throws Docx4JException {
		
		if (slideRanges.size()>0) {
			
			// Iterates over a copy, so removing entries never changes the caller's list; each
			// range is added in order before the result is built.
			Iterator<SlideRange> iter = new ArrayList<SlideRange>(slideRanges).iterator();
			while (iter.hasNext()) {
				SlideRange slideRange = iter.next();
				addSlideRange( slideRange );
				
				if (initialized) {
					iter.remove();
				}
			}
		}		
		
		PresentationMLPackage result = getResult();
		
		return result;
	
	}

	public PresentationMLPackage getResult() {
		
		log.info(STRINGS[24]);

		// Runs cleanup on every call; it needs prepareSource to have run, otherwise pmlPackage is
		// null.
		SlideLayoutCleaner slc = new SlideLayoutCleaner();
		slc.removeUnusedSlideLayouts(pmlPackage);

		SlideMasterCleaner smc = new SlideMasterCleaner();
		smc.removeUnusedSlideMasters(pmlPackage);
		
		new MergePptxEventFinished(jobId ).publish();			
		
		return pmlPackage;
	}

	private void applyWatermark(SlidePart slidePart) {
		
		// The cutoff is set again on each call; the shape is added only when the construction-time
		// date is after it.
		cutoffDate.set(2026, Calendar.SEPTEMBER, 16);  // Sep 16

		if (today.after(cutoffDate) && watermarkShape != null) {
			
			((Sld)slidePart.getJaxbElement()).getCSld().getSpTree()				
				.getSpOrGrpSpOrGraphicFrame().add(watermarkShape);
			
		}
		
	}

	private void copySlides(SlideRange slideRange) throws InvalidFormatException {
		
		/* Here we copy the individual parts into pmlPackage */
		
		log.info(STRINGS[19]);
		
		// For each slide, in order: optional shape, slide id entry, section bookkeeping, layout
		// relinking, notes relinking, comments, then the walker.
		for (SlidePart slidePart : slideRange.getSlides() ) {
			
			if (watermarkShape != null) {
				applyWatermark(slidePart);
			}

			// Add it
			
			themeLogger.info( slidePart.getPartName().getName() );			
			
			// With OVERWRITE_IF_NAME_EXISTS, a slide whose part name is already in the target
			// replaces it; the returned id is what sections refer to.
			Presentation.SldIdLst.SldId sldId = 
					pmlPackage.getMainPresentationPart().
						addSlideIdListEntry(slidePart,
					    		RelationshipsPart.AddPartBehaviour.OVERWRITE_IF_NAME_EXISTS);
			
			if (useSections) {
				
				// Null when the source slide belongs to no section.
				CTSection slideToAddSectionFor = slideRange.getSection(slidePart);
				
				CTSectionSlideIdListEntry slideIdEntry = new CTSectionSlideIdListEntry(); 
				slideIdEntry.setId(sldId.getId() );				
				
				// Setup section to append to
				if (slideToAddSectionFor==null) {
					// Doesn't exist in source slide
					if (currentSection==null) {
						// Add it 
						currentSection = new CTSection();
						currentSection.setName(STRINGS[1]);
						sectionNames.add(STRINGS[29]);
						String id = "" + UUID.randomUUID().toString().toUpperCase() + "";
						currentSection.setId(id);
						sectionIds.add(id);
						sections.add(currentSection);								
					}
		    		currentSection.getSldIdLst().getSldId().add(slideIdEntry);		    					
				} else if (currentSection!=null
						&& currentSection.getId().equals(slideToAddSectionFor.getId())) {
					// same section as the previous slide
		    		currentSection.getSldIdLst().getSldId().add(slideIdEntry);		    					
				} else {
					
					// this is a new section; its name and id must be unique
					currentSection = new CTSection();

					// A clashing name gets the range count appended and then made unique: with
					// "Intro" taken and rangesAdded 1, "Intro1" is tried, or "Intro11" if that is
					// taken too.
					String name;
					boolean nameUnique = !sectionNames.contains(slideToAddSectionFor.getName());
					if (!nameUnique) {
						name = uniqueName(slideToAddSectionFor.getName() + "" + rangesAdded);
						currentSection.setName(name);
					} else {
						name = slideToAddSectionFor.getName();
						currentSection.setName(slideToAddSectionFor.getName() );
					}					
					sectionNames.add(name);
					
					boolean idUnique = !sectionIds.contains(slideToAddSectionFor.getId()); 
					// A clashing id is replaced by a fresh random upper-case UUID.
					if (!idUnique) {
						String id = "" + UUID.randomUUID().toString().toUpperCase() + "";
						currentSection.setId(id);					
					} else {
						currentSection.setId(slideToAddSectionFor.getId());
					}	
					sectionIds.add(currentSection.getId());
					
					currentSection.getSldIdLst().getSldId().add(slideIdEntry);		    					
					sections.add(currentSection);
				}
				
			}
						
			// Lookup layout mapping
			relinkLayout( slidePart);
			
			// Point the notes slide at the copied slide
			NotesSlidePart nsp = slidePart.getNotesSlidePart();
			// The notes slide's relationship of type STRINGS[50] is swapped for one pointing at
			// the copied slide, and an override content type is registered in the target.
			if (nsp!=null) {
				Relationship relationship = 
						nsp.getRelationshipsPart().getRelationshipByType(STRINGS[50]);
				
				if (relationship==null) {
					log.info(nsp.getPartName().getName() + STRINGS[44]);
				} else {
					nsp.getRelationshipsPart().removeRelationship(relationship);
				}
				nsp.addTargetPart(slidePart );
				
				this.pmlPackage.getContentTypeManager().addOverrideContentType(
						nsp.getPartName().getURI(),
						nsp.getContentType());
			}
			
			// Comments
			try {
				// Docx4JException is logged and rethrown as InvalidFormatException so it fits this
				// method's signature.
				commentMerger.mergeComments(slidePart, 
						slideRange.getPackage().getMainPresentationPart().getCommentAuthorsPart() );
			} catch (Docx4JException e) {
				log.error(e.getMessage(), e);
				throw new InvalidFormatException(e.getMessage(), e);
			}

			if (initialized) {
				
				// The walker visits the slide against the target package.
				new PackageWalker(this.pmlPackage).visitSlide(slidePart);
			}			
		}
			
	}
	
	/**
	 * Returns the name itself if no section uses it yet, 
	 * otherwise the name followed by the first free number.
	 */
	public String uniqueName(String name) {
		
		// The set is not updated here; callers add the returned name. With "A" and "A1" taken,
		// "A2" is returned.
		if (!sectionNames.contains(name)) {
			return name;
		}
		int i = 1;
		while (sectionNames.contains(name + "" + i)) {
			i++;
		}
		return name + "" + i;
	}

	private void relinkLayout(SlidePart slidePart) throws InvalidFormatException {
		
		/*  
		 * Each slide part has a rel to a slide layout.
		 * We want to use an existing layout with the same key 
		 * from the target, if possible.
		 */

		Relationship rel =
				slidePart.getRelationshipsPart().getRelationshipByType(STRINGS[33]);
		// A slide with no layout relationship is logged and left as it is.
		if (rel==null) {
			log.error(STRINGS[54] + slidePart.getPartName().getName());
			themeLogger.info(STRINGS[32] + slidePart.getPartName().getName());
			return;
		}


		// 1 - get the layout
		SlideLayoutPart sourceLayout = (SlideLayoutPart)slidePart.getRelationshipsPart().getPart(rel) ;   
		
		// .. get its name .. 
		String key =  layoutKey(sourceLayout);
		themeLogger.info(STRINGS[49] + key);

		// 2 - is there a workalike in the target?
		SlideLayoutPart targetLayout = this.layoutsByName.get(key);
		// No target layout has this key, so the source layout is imported; importLayout also adds
		// it to the index.
		if (targetLayout==null) {
			themeLogger.info(STRINGS[7]);
			importLayout(slidePart, rel, sourceLayout);
			return;
		}	
		
		// Otherwise, use the existing layout from the target
		themeLogger.info(STRINGS[35] + targetLayout.getPartName().getName() );
		slidePart.getRelationshipsPart().removeRelationship(rel);
		// REUSE_EXISTING reuses a relationship to this layout if the slide already has one.
		slidePart.addTargetPart(targetLayout, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
		
		if (slidePart.getJaxbElement()!=null
				&& slidePart.getJaxbElement().getCSld()!=null
				&& slidePart.getJaxbElement().getCSld().getSpTree()!=null) {
			
			// Good
		} else {
			// Without a shape tree there are no placeholders to check.
			log.info(STRINGS[38]);
			return;
		}
		
		// Check that placeholder indexes used on the slide exist in the target layout
		List<Object> slideShapes = slidePart.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame();
		// A typed placeholder with idx > 0 must match a placeholder of the same type and idx in
		// the target layout; otherwise its idx is remapped to the first same-type layout
		// placeholder, or cleared. Example: body idx 13 with layout body idxs 1 and 2 becomes 1.
		for (Object o : slideShapes) {
						
			if (o instanceof Shape) {
				Shape slideShape = (Shape)o;
				if (slideShape.getNvSpPr()==null
						|| slideShape.getNvSpPr().getNvPr()==null) {
					continue;
				}
				CTPlaceholder slidePlaceholder = slideShape.getNvSpPr().getNvPr().getPh(); 
				if (slidePlaceholder !=null && slidePlaceholder.getIdx()>0 ) {
					
						// An untyped placeholder keeps its idx and is only logged.
						if (slidePlaceholder.getType()==null) {
							log.warn(STRINGS[25] + slidePlaceholder.getIdx() + STRINGS[55]);
							continue;
						}
						
						// This references something, so make sure the
						// target layout has it too.
						
						CommonSlideData layoutSld; 
						if ( targetLayout.getJaxbElement() != null
								&& (layoutSld=targetLayout.getJaxbElement().getCSld())!=null
								&& layoutSld.getSpTree()!=null) {							
							// Good
						} else {
							log.warn(STRINGS[11]);
							// A layout with no shape tree has no placeholders to match, so the idx
							// is cleared.
							slidePlaceholder.setIdx(null);
							continue;
						}
						
						long idx=-1;
						boolean found=false;
						for (Object layoutObject : targetLayout.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame() ) {
							
							if (layoutObject instanceof Shape) {
								Shape slideLayoutShape = (Shape)layoutObject;
								if (slideLayoutShape.getNvSpPr()==null
										|| slideLayoutShape.getNvSpPr().getNvPr()==null) {
									continue;
								}
								
								CTPlaceholder layoutPlaceholder = slideLayoutShape.getNvSpPr().getNvPr().getPh(); 
								if (layoutPlaceholder ==null) {
									continue;
								}
								if (layoutPlaceholder.getType() ==null ) {
									log.warn(STRINGS[9] + layoutPlaceholder.getIdx() + STRINGS[51]);
									continue;
								}
								if (layoutPlaceholder.getType() == slidePlaceholder.getType() ) {
									if ( layoutPlaceholder.getIdx() == slidePlaceholder.getIdx()) {
										// the layout has this index already
										found = true;
										break;
									}
									// remember the first index of this type
									if (idx==-1) {
										idx = layoutPlaceholder.getIdx();
									}
								}
							}						
						}
						if (found) {
							continue;
						}
						if (idx!=-1) {
							log.debug(STRINGS[47]);
							slidePlaceholder.setIdx(idx);
						} else {
							if (log.isDebugEnabled()) {
								log.debug(STRINGS[28] + slidePlaceholder.getType() + STRINGS[53]);
							}
							// No layout placeholder of this type exists, so the slide no longer
							// points at any index.
							slidePlaceholder.setIdx(null);
						}
					
				}
			}
		}
	}
	
	private String layoutKey(SlideLayoutPart slp) {
		String key = slp.getJaxbElement().getCSld().getName();
		// Unless themes are ignored, differentiate layouts by theme
		if (themeTreatment==ThemeTreatment.IGNORE ) { 
			return key;
		} else {			
			String themeName = masterThemeName(slp);
			if (themeName ==null) {					
				themeLogger.warn(STRINGS[42] +  slp.getPartName().getName());
				return key;
			} else {
				return "" + themeName + key ;
			}
		}
	}
	
	private String masterThemeName(SlideLayoutPart slp) {

		return themeName(slp.getSlideMasterPart());
	}
	
	private String themeName(SlideMasterPart sm) {
		Relationship rel =
				sm.getRelationshipsPart().getRelationshipByType(STRINGS[46]);
		ThemePart tp = (ThemePart)sm.getRelationshipsPart().getPart(rel) ;
		if (tp!=null) {
			return tp.getJaxbElement().getName();
		} else {
			themeLogger.warn(STRINGS[22] +sm.getPartName().getName() );
			return null;
		}
	}


	private void importLayout(SlidePart slidePart, Relationship rel, SlideLayoutPart sourceLayout) throws InvalidFormatException {
		
		String key =  layoutKey(sourceLayout);
		
		SlideMasterPart targetMaster;
		
		// The source layout's relative master target is resolved against the layout's own part
		// URI, and the target is searched for a part with that name. If none is found, the first
		// master the main presentation relates to is used.
		if (themeTreatment==ThemeTreatment.IGNORE) {
			// Resolve the source layout's master in the target
			String sourceMaster =  sourceLayout.getRelationshipsPart().getRelationshipByType(STRINGS[3]).getTarget();
			URI sourceMasterUri = null;
			try {
				sourceMasterUri = URIHelper.resolvePartUri(sourceLayout.getPartName().getURI(),  new URI(sourceMaster) );
			} catch (URISyntaxException e) {				
				// On a bad URI the error is logged and sourceMasterUri stays null.
				log.error(STRINGS[39] + sourceMaster + STRINGS[13], e);
			}				
			
			targetMaster = (SlideMasterPart)pmlPackage.getParts().get(new PartName(sourceMasterUri, true) );				
			if (targetMaster==null) {
				// Use first slide master
				Relationship firstMaster = 
						pmlPackage.getMainPresentationPart().getRelationshipsPart().getRelationshipByType(STRINGS[36]);
				targetMaster = (SlideMasterPart)pmlPackage.getMainPresentationPart().getRelationshipsPart().getPart(firstMaster);
			}
		} else {
			// Try by theme
			String themeName = masterThemeName(sourceLayout);
			// Null when the layout's master has no theme or no indexed target master has that
			// theme name.
			targetMaster = mastersByName.get(themeName);
		}
			
		// No suitable target master, so the source master is imported; RENAME_IF_NAME_EXISTS stops
		// it replacing a target master with the same part name.
		if (targetMaster==null) {
			
			// .. so use the source master!
			
			SlideMasterPart masterToImport = sourceLayout.getSlideMasterPart(); 
			
			themeLogger.info(STRINGS[26] + masterToImport.getPartName());
			
			// Now import the master
			Relationship masterRel = pmlPackage.getMainPresentationPart().addTargetPart(
					masterToImport, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			Relationship themeRel = masterToImport.getRelationshipsPart().getRelationshipByType(STRINGS[5]);
			ThemePart themeToImport = (ThemePart)masterToImport.getRelationshipsPart().getPart(themeRel);
			log.debug(STRINGS[31] +  themeToImport.getJaxbElement().getName() );
			

			PackageWalker walker = new PackageWalker(this.pmlPackage);
			walker.visitSlide(masterToImport);
			
			// Update our references
			Presentation.SldMasterIdLst masterIdLst = 
					pmlPackage.getMainPresentationPart().getJaxbElement().getSldMasterIdLst();
			// A new master id entry points at the new relationship and takes a fresh id.
			Presentation.SldMasterIdLst.SldMasterId masterId =
					Context.getpmlObjectFactory().createPresentationSldMasterIdLstSldMasterId();
			masterId.setRid(masterRel.getId());
			masterId.setId(JaxbPmlPart.getSlideLayoutOrMasterId());
			
			masterIdLst.getSldMasterId().add(masterId);
			
			//  Remove all old layout targets from masterToImport 
			masterToImport.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().clear();
			
			// Relationships are collected before removal so the list is not changed while it is
			// being iterated.
			List<Relationship> removals = new ArrayList<Relationship>();
			for (Relationship r :  masterToImport.getRelationshipsPart().getRelationships().getRelationship()) {
				
				if (r.getType().equals(STRINGS[4])) {
					removals.add(r);
				} else if (r.getType().equals(STRINGS[5])) {
					removals.add(r);
				}
			}			
			for (Relationship r : removals) {
				masterToImport.getRelationshipsPart().getRelationships().getRelationship().remove(r);
			}
			
			// Add new theme
			masterToImport.addTargetPart(themeToImport,
					RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			walker.visitSlide(themeToImport);
			
			// Indexed by theme name so later layouts with the same theme reuse this master.
			String masterKey = themeName(masterToImport);
			if (masterKey!=null) {
				mastersByName.put(masterKey, masterToImport);
			}
			
			// we'll add the containing layout for this master below
			targetMaster = masterToImport;

		} 

		// The layout is added under the master, renamed if its part name already exists in the
		// target.
		Relationship targetRel = targetMaster.addTargetPart(sourceLayout, 
				RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS );
		
		// Update our layouts ID list
		
		SlideLayoutIdList.SldLayoutId layoutId = Context.getpmlObjectFactory().createSlideLayoutIdListSldLayoutId();
		layoutId.setRid(targetRel.getId());
		layoutId.setId(JaxbPmlPart.getSlideLayoutOrMasterId());

		log.debug(STRINGS[16] +  targetRel.getId() + STRINGS[21] + targetRel.getTarget() );
		
		targetMaster.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().add(layoutId);

		// Update the layout and master
		
		Relationship masterRel = sourceLayout.getRelationshipsPart().getRelationshipByType(STRINGS[36]);
		// The layout's old master relationship is replaced by one to targetMaster; the method
		// continues only when the layout now belongs to the target package, otherwise both package
		// names are logged and a RuntimeException is thrown.
		sourceLayout.getRelationshipsPart().removeRelationship(masterRel);
		if (sourceLayout.getPackage() != pmlPackage) {
			log.error(sourceLayout.getPackage().name());
			log.error(STRINGS[40] + pmlPackage.getPackage().name());
			throw new RuntimeException(STRINGS[14]);
		}
		
		targetRel = sourceLayout.addTargetPart(targetMaster, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING );

		log.debug(STRINGS[37] + sourceLayout.getPartName() + STRINGS[20] + targetRel.getTarget() );
		
		log.info(STRINGS[27] + key);
		
		// Indexed under the key computed before relinking, so later slides with the same key reuse
		// this layout.
		layoutsByName.put(key, sourceLayout);
		
		// change slide's rel to use this layout
		slidePart.getRelationshipsPart().removeRelationship(rel);		
		slidePart.addTargetPart(sourceLayout, 
				RelationshipsPart.AddPartBehaviour.REUSE_EXISTING );
		
	}	
}
