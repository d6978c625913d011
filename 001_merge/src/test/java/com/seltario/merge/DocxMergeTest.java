package com.seltario.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seltario.merge.altchunk.AltChunkSectionWalker;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.junit.Test;

public class DocxMergeTest {

	private static final String NS = " xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
			+ " xmlns:w14=\"http://schemas.microsoft.com/office/word/2010/wordml\""
			+ " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";

	/** Parses WordprocessingML markup whose root element is written as "&lt;w:x NS ...". */
	@SuppressWarnings("unchecked")
	static <T> T wml(String xml) throws Exception {
		return (T) XmlUtils.unwrap(XmlUtils.unmarshalString(xml.replaceFirst(" NS", NS)));
	}

	static P paragraph(String style, String text) throws Exception {
		return wml("<w:p NS>" + (style == null ? "" : "<w:pPr><w:pStyle w:val=\"" + style + "\"/></w:pPr>")
				+ "<w:r><w:t>" + text + "</w:t></w:r></w:p>");
	}

	static P numbered(int numId) throws Exception {
		return wml("<w:p NS><w:pPr><w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"" + numId
				+ "\"/></w:numPr></w:pPr></w:p>");
	}

	static String abstractNum(int id, String nsid, String format) {
		return "<w:abstractNum w:abstractNumId=\"" + id + "\"><w:nsid w:val=\"" + nsid + "\"/>"
				+ "<w:lvl w:ilvl=\"0\"><w:start w:val=\"1\"/><w:numFmt w:val=\"" + format + "\"/></w:lvl></w:abstractNum>";
	}

	static String num(int numId, int abstractNumId) {
		return "<w:num w:numId=\"" + numId + "\"><w:abstractNumId w:val=\"" + abstractNumId + "\"/></w:num>";
	}

	static Numbering numbering(String... children) throws Exception {
		return wml("<w:numbering NS>" + String.join("", children) + "</w:numbering>");
	}

	static Set<BigInteger> numIds(Numbering numbering) {
		Set<BigInteger> ids = new HashSet<BigInteger>();
		for (Numbering.Num num : numbering.getNum()) {
			ids.add(num.getNumId());
		}
		return ids;
	}

	static Set<BigInteger> ids(long... values) {
		Set<BigInteger> ids = new HashSet<BigInteger>();
		for (long value : values) {
			ids.add(BigInteger.valueOf(value));
		}
		return ids;
	}

	// --- numbering

	@Test
	public void unusedNumberingIsRemovedAndListsInUseKept() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		NumberingDefinitionsPart part = new NumberingDefinitionsPart();
		part.setJaxbElement(numbering(abstractNum(0, "0A0A0A0A", "decimal"), abstractNum(1, "0B0B0B0B", "bullet"),
				abstractNum(2, "0C0C0C0C", "bullet"), num(1, 0), num(2, 1), num(3, 2)));
		pkg.getMainDocumentPart().addTargetPart(part);
		Styles styles = pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();
		styles.getStyle().add((Style) wml("<w:style NS w:type=\"paragraph\" w:styleId=\"ListStyle\"><w:name w:val=\"List Style\"/>"
				+ "<w:pPr><w:numPr><w:numId w:val=\"2\"/></w:numPr></w:pPr></w:style>"));
		styles.getStyle().add((Style) wml("<w:style NS w:type=\"paragraph\" w:styleId=\"Level\"><w:name w:val=\"Level\"/>"
				+ "<w:pPr><w:numPr><w:ilvl w:val=\"1\"/></w:numPr></w:pPr></w:style>"));
		pkg.getMainDocumentPart().getContent().add(numbered(1));
		pkg.getMainDocumentPart().getContent().add(paragraph("ListStyle", "styled"));
		pkg.getMainDocumentPart().getContent().add(paragraph("Level", "level only"));
		pkg.getMainDocumentPart().getContent().add(wml("<w:p NS><w:pPr><w:numPr><w:ilvl w:val=\"1\"/></w:numPr></w:pPr></w:p>"));

		UnusedNumberingRemover remover = new UnusedNumberingRemover();
		assertEquals(ids(1), remover.collectReferencedNumIds(pkg.getMainDocumentPart(), new HashSet<BigInteger>()));
		remover.removeUnusedNumbering(pkg);

		Numbering result = part.getJaxbElement();
		assertEquals(ids(1, 2), numIds(result));
		assertEquals(2, result.getAbstractNum().size());
		for (Numbering.AbstractNum abstractNum : result.getAbstractNum()) {
			assertNotEquals("0C0C0C0C", abstractNum.getNsid().getVal());
		}
	}

	/** Target: list 1 on abstractNum 0 (nsid 0A0A0A0A, decimal). */
	static NumberingMerger targetLists(Numbering target) throws Exception {
		NumberingMerger merger = new NumberingMerger();
		merger.setNumbering(target);
		return merger;
	}

	@Test
	public void numberingHandlersMapOrAddLists() throws Exception {
		// an equal list with the same nsid is reused when only the same may be
		Numbering target = numbering(abstractNum(0, "0A0A0A0A", "decimal"), num(1, 0));
		Map<BigInteger, BigInteger> map = targetLists(target).mergeNumbering(
				numbering(abstractNum(0, "0A0A0A0A", "decimal"), num(1, 0)), null, null);
		assertEquals(BigInteger.ONE, map.get(BigInteger.ONE));
		assertEquals(1, target.getAbstractNum().size());
		assertEquals(1, target.getNum().size());

		// a different list under the same nsid is added, with a new nsid
		target = numbering(abstractNum(0, "0A0A0A0A", "decimal"), num(1, 0));
		map = targetLists(target).mergeNumbering(numbering(abstractNum(0, "0A0A0A0A", "bullet"), num(1, 0)), null,
				BlockRange.NumberingHandler.USE_EARLIER_IFF_SAME);
		assertEquals(BigInteger.valueOf(2), map.get(BigInteger.ONE));
		assertEquals(2, target.getAbstractNum().size());
		assertNotEquals("0A0A0A0A", target.getAbstractNum().get(1).getNsid().getVal());
		assertEquals(BigInteger.ONE, target.getNum().get(1).getAbstractNumId().getVal());

		// the earlier list is used whatever its levels
		target = numbering(abstractNum(0, "0A0A0A0A", "decimal"), num(1, 0));
		map = targetLists(target).mergeNumbering(numbering(abstractNum(0, "0A0A0A0A", "bullet"), num(1, 0)), null,
				BlockRange.NumberingHandler.USE_EARLIER);
		assertEquals(BigInteger.ONE, map.get(BigInteger.ONE));
		assertEquals(1, target.getAbstractNum().size());

		// every list is new
		target = numbering(abstractNum(0, "0A0A0A0A", "decimal"), num(1, 0));
		map = targetLists(target).mergeNumbering(numbering(abstractNum(0, "0A0A0A0A", "decimal"), num(1, 0)), null,
				BlockRange.NumberingHandler.ADD_NEW_LIST);
		assertEquals(BigInteger.valueOf(2), map.get(BigInteger.ONE));
		assertEquals(2, target.getAbstractNum().size());
	}

	@Test
	public void listWithLevelOverrideGetsANumOfItsOwn() throws Exception {
		Numbering target = numbering(abstractNum(0, "0A0A0A0A", "decimal"), num(1, 0));
		Map<BigInteger, BigInteger> map = targetLists(target).mergeNumbering(numbering(abstractNum(0, "0A0A0A0A", "decimal"),
				"<w:num w:numId=\"4\"><w:abstractNumId w:val=\"0\"/><w:lvlOverride w:ilvl=\"0\"><w:startOverride w:val=\"5\"/></w:lvlOverride></w:num>"),
				null, BlockRange.NumberingHandler.USE_EARLIER);
		assertEquals(BigInteger.valueOf(2), map.get(BigInteger.valueOf(4)));
		assertEquals(2, target.getNum().size());
	}

	@Test
	public void numIdsAreRemappedInContentAndStyles() throws Exception {
		Map<BigInteger, BigInteger> map = new HashMap<BigInteger, BigInteger>();
		map.put(BigInteger.ONE, BigInteger.valueOf(7));
		List<Object> content = new ArrayList<Object>(Arrays.asList(numbered(1), numbered(3)));
		NumberingMerger.NumIdRemapCallback remapper = new NumberingMerger.NumIdRemapCallback();
		remapper.numIdMap = map;
		new TraversalUtil(content, remapper);
		assertEquals(BigInteger.valueOf(7), ((P) content.get(0)).getPPr().getNumPr().getNumId().getVal());
		assertEquals(BigInteger.valueOf(3), ((P) content.get(1)).getPPr().getNumPr().getNumId().getVal());

		Styles styles = wml("<w:styles NS><w:style w:type=\"paragraph\" w:styleId=\"L\"><w:pPr><w:numPr><w:numId w:val=\"1\"/>"
				+ "</w:numPr></w:pPr></w:style></w:styles>");
		new NumberingMerger().remapStyleNumIds(styles, map);
		assertEquals(BigInteger.valueOf(7), styles.getStyle().get(0).getPPr().getNumPr().getNumId().getVal());
	}

	// --- paragraph and content control ids

	@Test
	public void repeatedParagraphIdsGetFreshOnes() throws Exception {
		List<Object> content = new ArrayList<Object>();
		content.add(wml("<w:p NS w14:paraId=\"0F0F0F0F\"/>"));
		for (int i = 0; i < 60; i++) {
			content.add(wml("<w:p NS w14:paraId=\"1A2B3C4D\"/>"));
		}
		new ParaIdRenumberer().renumberParaIds(content);
		assertEquals("0F0F0F0F", ((P) content.get(0)).getParaId());
		assertEquals("1A2B3C4D", ((P) content.get(1)).getParaId());
		for (int i = 2; i < content.size(); i++) {
			String renewed = ((P) content.get(i)).getParaId();
			assertTrue(renewed, renewed.matches("[0-7][0-9a-fA-F]{7}"));
			assertFalse(renewed.equals("1A2B3C4D") || renewed.equals("0F0F0F0F"));
		}
	}

	@Test
	public void equivalentPartIsFoundPastExternalRelationships() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		Relationship link = new org.docx4j.relationships.ObjectFactory().createRelationship();
		link.setType(Namespaces.HYPERLINK);
		link.setTarget("http://localhost/");
		link.setTargetMode("External");
		pkg.getMainDocumentPart().getRelationshipsPart().addRelationship(link);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		BinaryPartAbstractImage image = BinaryPartAbstractImage.createImagePart(pkg, png.toByteArray());
		assertSame(image, PartFinder.findEquivalentPart(image, pkg, pkg.getMainDocumentPart()));
	}

	static SdtBlock control(int id) throws Exception {
		org.docx4j.wml.Body body = wml("<w:body NS><w:sdt><w:sdtPr><w:id w:val=\"" + id
				+ "\"/></w:sdtPr><w:sdtContent><w:p/></w:sdtContent></w:sdt></w:body>");
		return (SdtBlock) XmlUtils.unwrap(body.getContent().get(0));
	}

	@Test
	public void duplicateContentControlIdsGetFreshOnesAcrossRanges() throws Exception {
		SdtMerger merger = new SdtMerger();
		List<SdtPr> found = new ArrayList<SdtPr>();
		SdtBlock first = control(5), copy = control(5), other = control(7);
		merger.collectSdtPrs(found, new ArrayList<Object>(Arrays.asList(first, copy, other)));
		assertEquals(3, found.size());
		assertEquals(BigInteger.valueOf(5), first.getSdtPr().getId().getVal());
		assertNotEquals(BigInteger.valueOf(5), copy.getSdtPr().getId().getVal());
		assertEquals(BigInteger.valueOf(7), other.getSdtPr().getId().getVal());

		SdtBlock later = control(7);
		merger.collectSdtPrs(new ArrayList<SdtPr>(), new ArrayList<Object>(Arrays.asList(later)));
		assertNotEquals(BigInteger.valueOf(7), later.getSdtPr().getId().getVal());
	}

	// --- headers and footers

	static SectPr sectionWithHeaderAndFooter() throws Exception {
		return wml("<w:sectPr NS><w:headerReference w:type=\"default\" r:id=\"rId8\"/>"
				+ "<w:footerReference w:type=\"default\" r:id=\"rId9\"/><w:titlePg/></w:sectPr>");
	}

	static List<CTRel> references(SectPr sectPr, Class<?> type) {
		List<CTRel> found = new ArrayList<CTRel>();
		for (CTRel rel : sectPr.getEGHdrFtrReferences()) {
			if (type.isInstance(rel)) {
				found.add(rel);
			}
		}
		return found;
	}

	@Test
	public void headerFooterBehaviours() throws Exception {
		WordprocessingMLPackage target = WordprocessingMLPackage.createPackage();
		Map<String, HeaderPart> headers = new HashMap<String, HeaderPart>();
		Map<String, FooterPart> footers = new HashMap<String, FooterPart>();
		HeaderFooterMerger merger = new HeaderFooterMerger(headers, footers);

		SectPr kept = sectionWithHeaderAndFooter();
		merger.mergeHeaders(BlockRange.HfBehaviour.DEFAULT, target, kept);
		merger.mergeFooters(null, target, kept);
		assertEquals("rId8", references(kept, HeaderReference.class).get(0).getId());
		assertEquals("rId9", references(kept, FooterReference.class).get(0).getId());
		assertNotNull(kept.getTitlePg());

		SectPr emptied = sectionWithHeaderAndFooter();
		merger.mergeHeaders(BlockRange.HfBehaviour.NONE, target, emptied);
		merger.mergeFooters(BlockRange.HfBehaviour.NONE, target, emptied);
		String headerId = references(emptied, HeaderReference.class).get(0).getId();
		String footerId = references(emptied, FooterReference.class).get(0).getId();
		assertEquals(1, references(emptied, HeaderReference.class).size());
		HeaderPart header = (HeaderPart) target.getMainDocumentPart().getRelationshipsPart().getPart(headerId);
		assertSame(header, headers.get(headerId));
		assertEquals(1, header.getContent().size());
		assertSame(footers.get(footerId), target.getMainDocumentPart().getRelationshipsPart().getPart(footerId));
		assertNull(emptied.getTitlePg());

		SectPr inherited = sectionWithHeaderAndFooter();
		merger.mergeHeaders(BlockRange.HfBehaviour.INHERIT, target, inherited);
		merger.mergeFooters(BlockRange.HfBehaviour.INHERIT, target, inherited);
		assertTrue(inherited.getEGHdrFtrReferences().isEmpty());
		assertNull(inherited.getTitlePg());
		assertEquals(1, headers.size());
	}

	// --- altChunks

	@Test
	public void eachAltChunkGetsTheSectionItIsIn() throws Exception {
		List<Object> body = new ArrayList<Object>();
		body.add(XmlUtils.unmarshalString("<w:altChunk" + NS + " r:id=\"rId1\"/>"));
		body.add(wml("<w:p NS><w:pPr><w:sectPr><w:pgMar w:left=\"100\"/></w:sectPr></w:pPr></w:p>"));
		body.add(XmlUtils.unmarshalString("<w:altChunk" + NS + " r:id=\"rId2\"/>"));
		SectPr last = wml("<w:sectPr NS><w:pgMar w:left=\"200\"/></w:sectPr>");

		AltChunkSectionWalker walker = new AltChunkSectionWalker(last);
		new TraversalUtil(body, walker);

		Map<String, BigInteger> leftMargins = new HashMap<String, BigInteger>();
		for (AltChunkSectionWalker.SectionEntry entry : walker.getSectionEntries()) {
			leftMargins.put(entry.getChunk().getId(), entry.getSectPr().getPgMar().getLeft());
		}
		assertEquals(BigInteger.valueOf(100), leftMargins.get("rId1"));
		assertEquals(BigInteger.valueOf(200), leftMargins.get("rId2"));
		assertEquals(BigInteger.valueOf(200), last.getPgMar().getLeft());

		// with no section properties, a chunk gets one-inch margins
		AltChunkSectionWalker bare = new AltChunkSectionWalker(null);
		new TraversalUtil(body.subList(2, 3), bare);
		assertEquals(BigInteger.valueOf(1440), bare.getSectionEntries().get(0).getSectPr().getPgMar().getLeft());
	}

	// --- styles

	static Style style(String id, String name, String basedOn, String rPr) throws Exception {
		return wml("<w:style NS w:type=\"paragraph\" w:styleId=\"" + id + "\"><w:name w:val=\"" + name + "\"/>"
				+ (basedOn == null ? "" : "<w:basedOn w:val=\"" + basedOn + "\"/>") + "<w:rPr>" + rPr + "</w:rPr></w:style>");
	}

	static WordprocessingMLPackage document(Style... styles) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		Styles all = pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();
		all.getStyle().clear();
		Style normal = style("Normal", "Normal", null, "");
		normal.setDefault(true);
		all.getStyle().add(normal);
		for (Style style : styles) {
			all.getStyle().add(style);
			pkg.getMainDocumentPart().getContent().add(paragraph(style.getStyleId(), "text"));
		}
		return pkg;
	}

	static StyleMerger mergerInto(Styles target) {
		StyleMerger merger = new StyleMerger();
		for (Style style : target.getStyle()) {
			merger.styleIdMap.put(style.getStyleId(), style);
			merger.styleNameMap.put(style.getName().getVal(), style);
		}
		return merger;
	}

	static Style byId(Styles styles, String id) {
		for (Style style : styles.getStyle()) {
			if (style.getStyleId().equals(id)) {
				return style;
			}
		}
		return null;
	}

	@Test
	public void styleHandlersUseEarlierOrRenameAndRetain() throws Exception {
		Styles target = document(style("Heading1", "heading 1", "Normal", "<w:b/>")).getMainDocumentPart()
				.getStyleDefinitionsPart().getJaxbElement();
		WordprocessingMLPackage source = document(style("Heading1", "heading 1", "Normal", "<w:i/>"),
				style("Custom", "custom", "Normal", "<w:u w:val=\"single\"/>"));
		Styles sourceStyles = source.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();

		Map<String, String> map = mergerInto(target).mergeStyles(null, sourceStyles, target, source, 2);
		assertTrue(map.isEmpty());
		int headings = 0;
		for (Style style : target.getStyle()) {
			headings += style.getName().getVal().equals("heading 1") ? 1 : 0;
		}
		assertEquals(1, headings);
		assertNotNull(byId(target, "Heading1").getRPr().getB());
		assertNotNull(byId(target, "Custom"));

		target = document(style("Heading1", "heading 1", "Normal", "<w:b/>")).getMainDocumentPart()
				.getStyleDefinitionsPart().getJaxbElement();
		source = document(style("Heading1", "heading 1", "Normal", "<w:i/>"));
		sourceStyles = source.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();
		map = mergerInto(target).mergeStyles(BlockRange.StyleHandler.RENAME_RETAIN, sourceStyles, target, source, 2);
		String renamed = map.get("Heading1");
		assertNotNull(renamed);
		assertNotEquals("Heading1", renamed);
		assertTrue(renamed.endsWith("2"));
		assertNotNull(byId(target, "Heading1").getRPr().getB());
		Style retained = byId(target, renamed);
		assertNotNull(retained.getRPr().getI());
		assertEquals(renamed, retained.getName().getVal());
		assertFalse(retained.isDefault());
	}

	@Test
	public void renamedStylesAndDefaultsReachTheContent() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Heading1", "Heading12");
		StyleMerger.StyleRenamer renamer = new StyleMerger.StyleRenamer();
		renamer.styleIdMap = map;
		renamer.defaultParagraphStyle = "Normal";
		renamer.defaultTableStyle = wml("<w:style NS w:type=\"table\" w:styleId=\"Grid\"><w:name w:val=\"Grid\"/></w:style>");
		List<Object> content = new ArrayList<Object>(Arrays.asList(paragraph("Heading1", "a"), paragraph(null, "b"),
				paragraph("Other", "c"), DocxMergeTest.<Tbl>wml("<w:tbl NS><w:tr><w:tc><w:p/></w:tc></w:tr></w:tbl>")));
		new TraversalUtil(content, renamer);
		assertEquals("Heading12", ((P) content.get(0)).getPPr().getPStyle().getVal());
		assertEquals("Normal", ((P) content.get(1)).getPPr().getPStyle().getVal());
		assertEquals("Other", ((P) content.get(2)).getPPr().getPStyle().getVal());
		assertEquals("Grid", ((Tbl) content.get(3)).getTblPr().getTblStyle().getVal());
	}
}
