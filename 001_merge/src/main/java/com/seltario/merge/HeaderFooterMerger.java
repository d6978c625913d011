/*
 * Removes a section's header or footer references according to a BlockRange.HfBehaviour value and,
 * for NONE, puts in their place a new part holding one near-zero-height empty paragraph. The
 * mergeHeaders and mergeFooters methods each strip the matching reference kind from the section's
 * shared reference list. For NONE they then call addHeaderPart or addFooterPart, which register
 * the new part with the main document part and record it in the caller's map, followed by
 * addHeaderReference or addFooterReference to link it from the section.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.STLineSpacingRule;
import org.docx4j.wml.SectPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderFooterMerger {

	protected static Logger log = LoggerFactory.getLogger(HeaderFooterMerger.class);

	/**
	 * Header parts created here, keyed by relationship id.
	 */
	private Map<String, HeaderPart> headerParts;

	/**
	 * Footer parts created here, keyed by relationship id.
	 */
	private Map<String, FooterPart> footerParts;

	/**
	 * Stores the caller's maps as given; every part created later is put into them under its new
	 * relationship id, so the caller sees each added part.
	 */
	HeaderFooterMerger(Map<String, HeaderPart> headerParts, Map<String, FooterPart> footerParts) {
		this.headerParts = headerParts;
		this.footerParts = footerParts;
	}

	/**
	 * A null section and a null or DEFAULT behaviour both leave the section unchanged; every other
	 * behaviour clears titlePg and all header references, and only NONE adds a blank header back.
	 */
	public void mergeHeaders(BlockRange.HfBehaviour headerFooterBehaviour, WordprocessingMLPackage wmlPackage, SectPr sectPr) throws InvalidFormatException {
		if (sectPr == null) {
			log.debug(messages[0]);
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug(messages[1] +
					XmlUtils.marshaltoString(sectPr));
			if (headerFooterBehaviour != null) {
				log.debug(messages[3] + headerFooterBehaviour.getDescription());
			}
		}
		// Returning here before any change keeps the section's existing headers, including a
		// first-page header selected by titlePg.
		if (headerFooterBehaviour == null ||
				headerFooterBehaviour.equals(BlockRange.HfBehaviour.DEFAULT)) {
			if (log.isDebugEnabled() && sectPr.getTitlePg() != null) {
				BooleanDefaultTrue titlePg = sectPr.getTitlePg();
				if (titlePg.isVal()) {
					log.debug(messages[6]);
				}
			}
			return;
		}

		if (log.isDebugEnabled() && sectPr.getTitlePg() != null) {
			BooleanDefaultTrue titlePg = sectPr.getTitlePg();
			if (titlePg.isVal()) {
				log.debug(messages[5]);
			}
		}
		// Any other behaviour drops the title page markup.
		sectPr.setTitlePg(null);

		List<CTRel> headers = sectPr.getEGHdrFtrReferences();
		// Collect existing header references.
		List<CTRel> defaultHeaders = new ArrayList<CTRel>();

		// References are gathered first and removed in a second loop, because removing from the
		// list while this iterator walks it would make the iterator fail.
		for(Iterator<CTRel> iterator = headers.iterator(); iterator.hasNext();) {
			CTRel header = iterator.next();
			if (header instanceof HeaderReference) {
				defaultHeaders.add(header);
			}
		}

		// Remove all header configuration.
		for(Iterator<CTRel> iterator = defaultHeaders.iterator(); iterator.hasNext();) {
			CTRel hdr = iterator.next();
			headers.remove(hdr);
		}

		// A behaviour other than DEFAULT and NONE stops after the removal, leaving the section
		// with no header reference at all.
		if (headerFooterBehaviour.equals(BlockRange.HfBehaviour.NONE)) {
			Relationship rel = addHeaderPart(wmlPackage);
			log.debug(messages[2] + rel.getId());
			addHeaderReference(sectPr, rel);
		}
	}

	/**
	 * Unlike mergeHeaders, the behaviour is checked before the section, and titlePg is left alone,
	 * so the first-page flag is cleared only when mergeHeaders has run with a non-default
	 * behaviour.
	 */
	public void mergeFooters(BlockRange.HfBehaviour headerFooterBehaviour, WordprocessingMLPackage wmlPackage, SectPr sectPr) throws InvalidFormatException {
		if (headerFooterBehaviour == null) {
			return;
		}
		if (headerFooterBehaviour.equals(BlockRange.HfBehaviour.DEFAULT)) {
			return;
		}
		if (sectPr == null) {
			return;
		}
		// Headers and footers share this one list, so only FooterReference entries are picked out
		// below.
		List<CTRel> footers = sectPr.getEGHdrFtrReferences();
		// Collect existing footer references.
		List<CTRel> defaultFooters = new ArrayList<CTRel>();

		for(Iterator<CTRel> iterator = footers.iterator(); iterator.hasNext();) {
			CTRel footer = iterator.next();
			if (footer instanceof FooterReference) {
				defaultFooters.add(footer);
			}
		}

		// Remove all footer configuration.
		for(Iterator<CTRel> iterator = defaultFooters.iterator(); iterator.hasNext();) {
			CTRel ftr = iterator.next();
			footers.remove(ftr);
		}

		if (headerFooterBehaviour.equals(BlockRange.HfBehaviour.NONE)) {
			Relationship rel = addFooterPart(wmlPackage);
			log.debug(messages[4] + rel.getId());
			addFooterReference(sectPr, rel);
		}
	}

	/**
	 * If building the content fails, the exception is only printed, and the part is still added
	 * and recorded without content.
	 */
	private Relationship addHeaderPart(WordprocessingMLPackage wmlPackage) throws InvalidFormatException {
		HeaderPart headerPart = new HeaderPart();
		try {
			Hdr hdr = buildHeader(wmlPackage, headerPart);
			headerPart.setJaxbElement(hdr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Adding the part as a target of the main document part creates the relationship whose id
		// the section reference must carry.
		Relationship headerPartRel = wmlPackage.getMainDocumentPart().addTargetPart(headerPart);
		headerParts.put(headerPartRel.getId(), headerPart);
		return headerPartRel;
	}

	/**
	 * The DEFAULT type makes this header apply to every page of the section once titlePg has been
	 * cleared.
	 */
	public void addHeaderReference(SectPr sectPr, Relationship headerPartRel) throws InvalidFormatException {
		HeaderReference headerReference = Context.getWmlObjectFactory().createHeaderReference();
		headerReference.setId(headerPartRel.getId());
		headerReference.setType(HdrFtrRef.DEFAULT);
		sectPr.getEGHdrFtrReferences().add(headerReference);
	}

	private Hdr buildHeader(WordprocessingMLPackage wmlPackage, Part part) throws Exception {
		Hdr hdr = Context.getWmlObjectFactory().createHdr();
		hdr.getContent().add(createSpacerParagraph());
		return hdr;
	}

	private Relationship addFooterPart(WordprocessingMLPackage wmlPackage) throws InvalidFormatException {
		FooterPart footerPart = new FooterPart();
		try {
			Ftr ftr = buildFooter(wmlPackage, footerPart);
			footerPart.setJaxbElement(ftr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Relationship footerPartRel = wmlPackage.getMainDocumentPart().addTargetPart(footerPart);
		footerParts.put(footerPartRel.getId(), footerPart);
		return footerPartRel;
	}

	/**
	 * Appended to the same list that header references use, with the DEFAULT type, so the blank
	 * footer covers every page that has no other footer type set.
	 */
	public void addFooterReference(SectPr sectPr, Relationship footerPartRel) throws InvalidFormatException {
		FooterReference footerReference = Context.getWmlObjectFactory().createFooterReference();
		footerReference.setId(footerPartRel.getId());
		footerReference.setType(HdrFtrRef.DEFAULT);
		sectPr.getEGHdrFtrReferences().add(footerReference);
	}

	private Ftr buildFooter(WordprocessingMLPackage wmlPackage, Part part) throws Exception {
		Ftr ftr = Context.getWmlObjectFactory().createFtr();
		ftr.getContent().add(createSpacerParagraph());
		return ftr;
	}

	/**
	 * Builds an empty paragraph that takes as little height as possible, so a blank header or
	 * footer barely pushes the body text.
	 */
	private P createSpacerParagraph() {
		ObjectFactory factory = Context.getWmlObjectFactory();

		P paragraph = factory.createP();
		PPr pprForParagraph = factory.createPPr();
		paragraph.setPPr(pprForParagraph);
		ParaRPr paragraphMarkRunProperties = factory.createParaRPr();
		pprForParagraph.setRPr(paragraphMarkRunProperties);
		HpsMeasure paragraphFontSize = factory.createHpsMeasure();
		paragraphMarkRunProperties.setSz(paragraphFontSize);
		// WordprocessingML sizes are in half-points, so 2 makes the paragraph mark 1 point high,
		// for both the normal and the complex-script size.
		paragraphFontSize.setVal(BigInteger.valueOf(2));
		HpsMeasure paragraphFontSizeCS = factory.createHpsMeasure();
		paragraphMarkRunProperties.setSzCs(paragraphFontSizeCS);
		paragraphFontSizeCS.setVal(BigInteger.valueOf(2));
		PPrBase.Spacing paragraphSpacing = factory.createPPrBaseSpacing();
		paragraphSpacing.setBefore(BigInteger.ZERO);
		paragraphSpacing.setAfter(BigInteger.ZERO);
		// Exact line spacing with a height of zero, together with zero space before and after,
		// keeps the line from growing to the font's natural height.
		paragraphSpacing.setLineRule(STLineSpacingRule.EXACT);
		paragraphSpacing.setLine(BigInteger.ZERO);
		pprForParagraph.setSpacing(paragraphSpacing);
		return paragraph;
	}

	/**
	 * Log texts read by position in the debug calls above, which use indices 0 through 6.
	 */
	private static final String[] messages;

	static {
		String[] strings = new String[7];
		// Every slot starts as an empty string, so a slot the loop leaves unfilled gives an empty
		// log text rather than null.
		java.util.Arrays.fill(strings, "");
		int count = 0;
		String data = "";
		int length = data.length();
		int segmentLength = 28;
		int offset = -1;
		boolean secondBlock = false;
		while (length > 0) {
			offset++;
			char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
			int charIndex = 0;
			do {
				int key;
				// The key repeats every seven characters and is chosen by the character's position
				// in the segment; for example, index 8 uses the key for index 1, which is 13.
				switch (charIndex % 7) {
				case 0:
					key = 51;
					break;
				case 1:
					key = 13;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 77;
					break;
				case 4:
					key = 76;
					break;
				case 5:
					key = 125;
					break;
				default:
					key = 81;
					break;
				}
				chars[charIndex] = (char) (chars[charIndex] ^ key);
				charIndex++;
			} while (charIndex < chars.length);
			strings[count++] = new String(chars).intern();
			offset += segmentLength;
			if (offset < length) {
				// The next segment's length is stored just before it.
				segmentLength = data.charAt(offset);
				continue;
			}
			// After the first data block is used up, the loop switches once to a second block with
			// its own first segment length of 19, then stops.
			if (secondBlock) {
				break;
			}
			data = "";
			length = data.length();
			segmentLength = 19;
			offset = -1;
			secondBlock = true;
		}
		messages = strings;
	}
}
