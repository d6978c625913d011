package com.seltario.merge.pptx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.List;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.CommentsPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart;
import org.docx4j.relationships.Relationship;
import org.junit.Test;
import org.pptx4j.pml.CTComment;
import org.pptx4j.pml.CTCommentAuthor;
import org.pptx4j.pml.CTCommentAuthorList;
import org.pptx4j.pml.CTCommentList;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.SlideLayoutIdList;

public class PptxMergeTest {

	private static final PartName LAYOUT1 = name("/ppt/slideLayouts/slideLayout1.xml");

	private static PartName name(String name) {
		try {
			return new PartName(name);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static PresentationMLPackage deckWithSlide() throws Exception {
		PresentationMLPackage pkg = PresentationMLPackage.createPackage();
		SlideLayoutPart layout = (SlideLayoutPart) pkg.getParts().get(LAYOUT1);
		PresentationMLPackage.createSlidePart(pkg.getMainPresentationPart(), layout, name("/ppt/slides/slide1.xml"));
		return pkg;
	}

	private static SlideMasterPart master(PresentationMLPackage pkg) {
		return ((SlideLayoutPart) pkg.getParts().get(LAYOUT1)).getSlideMasterPart();
	}

	@Test
	public void unusedLayoutIsRemovedFromItsMasterAndThePackage() throws Exception {
		PresentationMLPackage pkg = deckWithSlide();
		SlideMasterPart master = master(pkg);
		SlideLayoutPart unused = new SlideLayoutPart(name("/ppt/slideLayouts/slideLayout2.xml"));
		unused.setJaxbElement(SlideLayoutPart.createSldLayout());
		Relationship rel = master.addTargetPart(unused);
		unused.addTargetPart(master);
		SlideLayoutIdList.SldLayoutId id = new SlideLayoutIdList.SldLayoutId();
		id.setRid(rel.getId());
		id.setId(2147483650L);
		master.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().add(id);

		new SlideLayoutCleaner().removeUnusedSlideLayouts(pkg);

		assertNull(pkg.getParts().get(unused.getPartName()));
		assertNotNull(pkg.getParts().get(LAYOUT1));
		assertNull(master.getRelationshipsPart().getRel(unused.getPartName()));
		assertNotNull(master.getRelationshipsPart().getRel(LAYOUT1));
		assertEquals(1, master.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().size());
	}

	@Test
	public void masterWithoutLayoutsIsDroppedAndUsedMasterKept() throws Exception {
		PresentationMLPackage pkg = deckWithSlide();
		MainPresentationPart mpp = pkg.getMainPresentationPart();
		SlideMasterPart unused = new SlideMasterPart(name("/ppt/slideMasters/slideMaster2.xml"));
		unused.setJaxbElement(SlideMasterPart.createSldMaster());
		Relationship rel = mpp.addTargetPart(unused);
		Presentation.SldMasterIdLst.SldMasterId id = new Presentation.SldMasterIdLst.SldMasterId();
		id.setRid(rel.getId());
		id.setId(2147483660L);
		mpp.getJaxbElement().getSldMasterIdLst().getSldMasterId().add(id);

		new SlideMasterCleaner().removeUnusedSlideMasters(pkg);

		assertNull(mpp.getRelationshipsPart().getRel(unused.getPartName()));
		assertNotNull(mpp.getRelationshipsPart().getRel(master(pkg).getPartName()));
		assertEquals(1, mpp.getJaxbElement().getSldMasterIdLst().getSldMasterId().size());
	}

	@Test
	public void walkingASlideBringsItsPartsIntoTheTarget() throws Exception {
		PresentationMLPackage target = PresentationMLPackage.createPackage();
		SlidePart slide = deckWithSlide().getMainPresentationPart().getSlide(0);
		ImagePngPart picture = new ImagePngPart(name("/ppt/media/picture9.png"));
		picture.setBinaryData(new byte[] { 1, 2, 3 });
		slide.addTargetPart(picture);

		new PackageWalker(target).visitSlide(slide);

		assertSame(picture, target.getParts().get(picture.getPartName()));
		assertSame(target, picture.getPackage());
		assertSame(target, slide.getRelationshipsPart().getPackage());
	}

	@Test
	public void contentTypesTheTargetLacksAreAddedAndItsOwnKept() throws Exception {
		ContentTypeManager from = new ContentTypeManager();
		ContentTypeManager to = new ContentTypeManager();
		from.addDefaultContentType("emf", "image/x-emf");
		from.addOverrideContentType(new URI("/ppt/slides/slide9.xml"), "application/from");
		from.addOverrideContentType(new URI("/ppt/presentation.xml"), "application/from");
		to.addOverrideContentType(new URI("/ppt/presentation.xml"), "application/to");

		ContentTypeMerger.merge(from, to);

		assertEquals("image/x-emf", to.getDefaultContentType().get("emf").getContentType());
		assertEquals("application/from", to.getOverrideContentType().get(new URI("/ppt/slides/slide9.xml")).getContentType());
		assertEquals("application/to", to.getOverrideContentType().get(new URI("/ppt/presentation.xml")).getContentType());
	}

	private static CTCommentAuthor author(long id, String name) {
		CTCommentAuthor author = new CTCommentAuthor();
		author.setId(id);
		author.setName(name);
		author.setInitials(name.substring(0, 1));
		return author;
	}

	private static CommentAuthorsPart authors(CTCommentAuthor... list) throws Exception {
		CommentAuthorsPart part = new CommentAuthorsPart();
		part.setJaxbElement(new CTCommentAuthorList());
		for (CTCommentAuthor author : list) {
			part.getContents().getCmAuthor().add(author);
		}
		return part;
	}

	/** A slide of another deck with one comment per author id, each of idx 1 */
	private static SlidePart commentedSlide(long... authorIds) throws Exception {
		SlidePart slide = deckWithSlide().getMainPresentationPart().getSlide(0);
		CommentsPart comments = new CommentsPart(name("/ppt/comments/comment1.xml"));
		comments.setJaxbElement(new CTCommentList());
		for (long authorId : authorIds) {
			CTComment comment = new CTComment();
			comment.setAuthorId(authorId);
			comment.setIdx(1);
			comments.getContents().getCm().add(comment);
		}
		slide.addTargetPart(comments);
		return slide;
	}

	@Test
	public void commentAuthorsAreMappedIntoTheTarget() throws Exception {
		PresentationMLPackage target = PresentationMLPackage.createPackage();
		CommentMerger merger = new CommentMerger(target);
		SlidePart slide = commentedSlide(7, 9, 7);
		merger.mergeComments(slide, authors(author(7, "Ann"), author(9, "Bob")));

		CTCommentAuthorList added = target.getMainPresentationPart().getCommentAuthorsPart().getContents();
		assertEquals(2, added.getCmAuthor().size());
		CTCommentAuthor ann = added.getCmAuthor().get(0);
		assertEquals("Ann", ann.getName());
		List<CTComment> cms = slide.getCommentsPart().getContents().getCm();
		assertEquals(ann.getId(), cms.get(0).getAuthorId());
		assertEquals(ann.getId(), cms.get(2).getAuthorId());
		assertTrue(cms.get(0).getIdx() != cms.get(2).getIdx());
		assertTrue(ann.getLastIdx() >= Math.max(cms.get(0).getIdx(), cms.get(2).getIdx()));
		assertTrue(ann.getId() != added.getCmAuthor().get(1).getId());

		// a slide of another deck by an equal author with an equal idx reuses the author, with a new idx
		SlidePart later = commentedSlide(3);
		merger.mergeComments(later, authors(author(3, "Bob")));
		CTCommentAuthor bob = added.getCmAuthor().get(1);
		CTComment bobLater = later.getCommentsPart().getContents().getCm().get(0);
		assertEquals(2, added.getCmAuthor().size());
		assertEquals(bob.getId(), bobLater.getAuthorId());
		assertTrue(bobLater.getIdx() != cms.get(1).getIdx());
		assertTrue(bob.getLastIdx() >= Math.max(bobLater.getIdx(), cms.get(1).getIdx()));
	}

	@Test
	public void slideWithoutSourceAuthorsIsLeftAlone() throws Exception {
		PresentationMLPackage target = PresentationMLPackage.createPackage();
		SlidePart slide = commentedSlide(7);
		new CommentMerger(target).mergeComments(slide, null);
		assertNull(target.getMainPresentationPart().getCommentAuthorsPart());
		assertEquals(7, slide.getCommentsPart().getContents().getCm().get(0).getAuthorId());
		assertFalse(target.getParts().getParts().containsKey(name("/ppt/commentAuthors.xml")));
	}
}
