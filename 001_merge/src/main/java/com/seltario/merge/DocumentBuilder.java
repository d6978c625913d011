package com.seltario.merge;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.seltario.merge.sdt.SdtContentMerger;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Body;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;

/**
 * Merges ranges of blocks of Word documents into a new document: add each range, then get the result.
 */
public class DocumentBuilder {

	/** A relationship id in marshalled content: an attribute in the relationships namespace. */
	private static final Pattern RELATIONSHIP_ID = Pattern.compile("( r:\\w+=\")([^\"]*)(\")");

	private static final String PARAGRAPH = "paragraph";
	private static final String TABLE = "table";

	private WordprocessingMLPackage target;

	private int rangesAdded = 0;

	private String styleSeparator;

	private SdtMerger sdtMerger = new SdtMerger();
	private StyleMerger styleMerger = new StyleMerger();
	private NumberingMerger numberingMerger = new NumberingMerger();

	/**
	 * Sets what goes between a style's id and the range number when a style is renamed.
	 */
	public void setStyleSeparator(String styleSeparator) {
		this.styleSeparator = styleSeparator;
	}

	public void addBlockRange(BlockRange range) throws Exception {

		WordprocessingMLPackage source = range.getUnderlyingPkg();
		if (rangesAdded == 0) {
			prepareTarget(source);
		}
		range.rangeIndex = ++rangesAdded;

		MainDocumentPart sourceMdp = source.getMainDocumentPart();
		MainDocumentPart targetMdp = target.getMainDocumentPart();
		List<Object> content = range.getBlockContent();
		SectPr sectPr = sourceMdp.getJaxbElement().getBody().getSectPr();
		if (sectPr != null) {
			sectPr = XmlUtils.deepCopy(sectPr);
		}
		Styles sourceStyles = sourceMdp.getStyleDefinitionsPart().getJaxbElement();
		Styles targetStyles = targetMdp.getStyleDefinitionsPart().getJaxbElement();

		new StyleNormalizer(source).normalizeStyles(sourceStyles);
		new StyleNormalizer(target).normalizeStyles(targetStyles);

		sdtMerger.collectSdtPrs(new ArrayList<SdtPr>(), content);

		// the headers and footers the range refers to
		List<Object> contentAndSection = new ArrayList<Object>(content);
		if (sectPr != null) {
			contentAndSection.add(sectPr);
		}
		HeaderFooterCollector collector = new HeaderFooterCollector();
		new TraversalUtil(contentAndSection, collector);
		RelationshipsPart sourceRels = sourceMdp.getRelationshipsPart();
		Map<String, HeaderPart> headers = new HashMap<String, HeaderPart>();
		for (HeaderReference reference : collector.headerReferences) {
			headers.put(reference.getId(), (HeaderPart) sourceRels.getPart(reference.getId()));
		}
		Map<String, FooterPart> footers = new HashMap<String, FooterPart>();
		for (FooterReference reference : collector.footerReferences) {
			footers.put(reference.getId(), (FooterPart) sourceRels.getPart(reference.getId()));
		}
		List<Part> headersAndFooters = new ArrayList<Part>(headers.values());
		headersAndFooters.addAll(footers.values());

		new RangeRebuilder().mergeRange(range, headers, footers);

		Numbering sourceNumbering = null;
		if (sourceMdp.getNumberingDefinitionsPart() != null) {
			sourceNumbering = sourceMdp.getNumberingDefinitionsPart().getJaxbElement();
			BulletPictureCopier.copyBulletPictures(source, sourceNumbering.getNumPicBullet(), target,
					targetMdp.getNumberingDefinitionsPart());
			Map<BigInteger, BigInteger> numIdMap = numberingMerger.mergeNumbering(sourceNumbering, target,
					range.getNumberingHandler());
			numberingMerger.remapStyleNumIds(sourceStyles, numIdMap);
			NumberingMerger.NumIdRemapCallback remapper = new NumberingMerger.NumIdRemapCallback();
			remapper.numIdMap = numIdMap;
			traverse(content, headersAndFooters, remapper);
		}

		if (styleSeparator != null) {
			styleMerger.setSeparator(styleSeparator);
		}
		if (StyleMerger.findDefaultStyle(targetStyles, PARAGRAPH) == null) {
			styleMerger.createDefaultStyle(targetStyles, range.rangeIndex);
		}
		Map<String, String> styleIdMap = styleMerger.mergeStyles(range.getStyleHandler(), sourceStyles, targetStyles,
				source, range.rangeIndex);
		if (sourceNumbering != null) {
			numberingMerger.remapLvlPStyles(sourceNumbering, styleIdMap);
		}

		StyleMerger.StyleRenamer renamer = new StyleMerger.StyleRenamer();
		renamer.styleIdMap = styleIdMap;
		Style defaultParagraphStyle = StyleMerger.findDefaultStyle(targetStyles, PARAGRAPH);
		if (defaultParagraphStyle != null) {
			renamer.defaultParagraphStyle = defaultParagraphStyle.getStyleId();
		}
		renamer.defaultTableStyle = StyleMerger.findDefaultStyle(targetStyles, TABLE);
		renamer.fontMapper = new ThemeFontResolver(ThemeFontResolver.getThemePart(source),
				ThemeFontResolver.getThemeFontLang(source));
		traverse(content, headersAndFooters, renamer);

		sectPr = copyReferencedParts(sourceRels, content, sectPr);

		HeaderFooterMerger headerFooterMerger = new HeaderFooterMerger(new HashMap<String, HeaderPart>(),
				new HashMap<String, FooterPart>());
		headerFooterMerger.mergeHeaders(range.getHeaderBehaviour(), target, sectPr);
		headerFooterMerger.mergeFooters(range.getHeaderBehaviour(), target, sectPr);

		// the section before ends with a paragraph holding its properties
		Body body = targetMdp.getJaxbElement().getBody();
		if (body.getSectPr() != null) {
			P p = new P();
			p.setPPr(new PPr());
			p.getPPr().setSectPr(body.getSectPr());
			body.getContent().add(p);
		}
		body.getContent().addAll(content);
		body.setSectPr(sectPr);
	}

	public WordprocessingMLPackage getResult() throws Docx4JException {

		MainDocumentPart mdp = target.getMainDocumentPart();
		new ParaIdRenumberer().renumberParaIds(mdp.getContent());
		SdtContentMerger.merge(mdp.getJaxbElement());
		new UnusedNumberingRemover().removeUnusedNumbering(target);
		return target;
	}

	/**
	 * The result starts as a copy of the first source with an empty body; the style and
	 * numbering mergers start from its styles and lists.
	 */
	private void prepareTarget(WordprocessingMLPackage source) throws Docx4JException {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		source.save(os);
		target = WordprocessingMLPackage.load(new ByteArrayInputStream(os.toByteArray()));

		MainDocumentPart mdp = target.getMainDocumentPart();
		mdp.getJaxbElement().getBody().getContent().clear();
		mdp.getJaxbElement().getBody().setSectPr(null);

		for (Style style : mdp.getStyleDefinitionsPart().getJaxbElement().getStyle()) {
			styleMerger.styleIdMap.put(style.getStyleId(), style);
			if (style.getName() != null) {
				styleMerger.styleNameMap.put(style.getName().getVal(), style);
			}
		}

		NumberingDefinitionsPart numberingPart = mdp.getNumberingDefinitionsPart();
		if (numberingPart == null) {
			numberingPart = new NumberingDefinitionsPart();
			numberingPart.setJaxbElement(Context.getWmlObjectFactory().createNumbering());
			mdp.addTargetPart(numberingPart);
		}
		numberingMerger.setNumbering(numberingPart.getJaxbElement());
	}

	private static void traverse(List<Object> content, List<Part> headersAndFooters, TraversalUtil.CallbackImpl callback) {
		new TraversalUtil(content, callback);
		for (Part part : headersAndFooters) {
			new TraversalUtil(((ContentAccessor) part).getContent(), callback);
		}
	}

	/**
	 * Copies into the target each part, or external target, that the blocks and the section
	 * refer to, and points the references at the target's new relationships.
	 *
	 * @return the section, referring to the new relationships
	 */
	private SectPr copyReferencedParts(RelationshipsPart sourceRels, List<Object> content, SectPr sectPr)
			throws Exception {

		MainDocumentPart targetMdp = target.getMainDocumentPart();
		PartCloner partCloner = new PartCloner();
		Map<String, String> newIds = new HashMap<String, String>();
		List<String> markup = new ArrayList<String>();
		for (Object block : content) {
			markup.add(XmlUtils.marshaltoString(block, true, false));
		}
		if (sectPr != null) {
			markup.add(XmlUtils.marshaltoString(sectPr, true, false));
		}
		for (String xml : markup) {
			Matcher matcher = RELATIONSHIP_ID.matcher(xml);
			while (matcher.find()) {
				String id = matcher.group(2);
				Relationship rel = sourceRels.getRelationshipByID(id);
				if (rel == null || newIds.containsKey(id)) {
					continue;
				}
				Part part = sourceRels.getPart(rel);
				if (part == null) {
					Relationship copy = XmlUtils.deepCopy(rel, Context.jcRelationships);
					copy.setId(null);
					targetMdp.getRelationshipsPart().addRelationship(copy);
					newIds.put(id, copy.getId());
				} else {
					newIds.put(id, partCloner.createRelationship(part, target, targetMdp).getId());
					partCloner.mergePart(part, target);
				}
			}
		}
		if (newIds.isEmpty()) {
			return sectPr;
		}
		for (int i = 0; i < content.size(); i++) {
			content.set(i, withNewIds(markup.get(i), newIds));
		}
		return sectPr == null ? null : (SectPr) withNewIds(markup.get(content.size()), newIds);
	}

	private static Object withNewIds(String markup, Map<String, String> newIds) throws JAXBException {
		Matcher matcher = RELATIONSHIP_ID.matcher(markup);
		StringBuffer xml = new StringBuffer();
		while (matcher.find()) {
			String id = newIds.getOrDefault(matcher.group(2), matcher.group(2));
			matcher.appendReplacement(xml, Matcher.quoteReplacement(matcher.group(1) + id + matcher.group(3)));
		}
		matcher.appendTail(xml);
		return XmlUtils.unmarshalString(xml.toString());
	}

	/**
	 * Collects the hyperlinks of a part's content, so they can follow renamed bookmarks.
	 */
	static class HyperlinkFinder extends TraversalUtil.CallbackImpl {

		Part part;

		List<P.Hyperlink> hyperlinks = new ArrayList<P.Hyperlink>();

		HyperlinkFinder(Part part) {
			this.part = part;
		}

		@Override
		public List<Object> apply(Object o) {
			if (o instanceof P.Hyperlink) {
				hyperlinks.add((P.Hyperlink) o);
			}
			return null;
		}
	}
}
