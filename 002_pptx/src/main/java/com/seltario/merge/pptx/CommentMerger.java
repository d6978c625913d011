package com.seltario.merge.pptx;

import java.util.List;
import java.util.Objects;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.CommentsPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.CTComment;
import org.pptx4j.pml.CTCommentAuthor;
import org.pptx4j.pml.CTCommentAuthorList;

/**
 * Points the comments of each copied slide at comment authors of the target package.
 */
public class CommentMerger {

	private PresentationMLPackage target;

	public CommentMerger(PresentationMLPackage target) {
		this.target = target;
	}

	/**
	 * Maps the author of each comment on the slide to an equal author in the target,
	 * adding the author (and the target's comment authors part) where missing,
	 * and gives the comment the author's next unused idx.
	 */
	public void mergeComments(SlidePart slide, CommentAuthorsPart sourceAuthors) throws Docx4JException {

		CommentsPart comments = slide.getCommentsPart();
		if (sourceAuthors == null || comments == null) {
			return;
		}
		List<CTCommentAuthor> targetAuthors = targetAuthors().getCmAuthor();
		for (CTComment comment : comments.getContents().getCm()) {
			CTCommentAuthor source = find(sourceAuthors.getContents().getCmAuthor(), comment.getAuthorId());
			if (source == null) {
				continue;
			}
			CTCommentAuthor author = null;
			long nextId = 0;
			for (CTCommentAuthor candidate : targetAuthors) {
				if (Objects.equals(candidate.getName(), source.getName())
						&& Objects.equals(candidate.getInitials(), source.getInitials())) {
					author = candidate;
				}
				nextId = Math.max(nextId, candidate.getId() + 1);
			}
			if (author == null) {
				author = new CTCommentAuthor();
				author.setId(nextId);
				author.setName(source.getName());
				author.setInitials(source.getInitials());
				author.setClrIdx(source.getClrIdx());
				targetAuthors.add(author);
			}
			comment.setAuthorId(author.getId());
			comment.setIdx(author.getLastIdx() + 1);
			author.setLastIdx(comment.getIdx());
		}
	}

	/**
	 * The target's comment authors, looked up through its relationships,
	 * since the part the target was loaded with is removed before slides are copied.
	 */
	private CTCommentAuthorList targetAuthors() throws Docx4JException {

		MainPresentationPart mpp = target.getMainPresentationPart();
		RelationshipsPart rp = mpp.getRelationshipsPart();
		Relationship rel = rp.getRelationshipByType(Namespaces.PRESENTATIONML_COMMENT_AUTHORS);
		CommentAuthorsPart part;
		if (rel == null) {
			part = new CommentAuthorsPart();
			part.setJaxbElement(new CTCommentAuthorList());
			mpp.addTargetPart(part);
		} else {
			part = (CommentAuthorsPart) rp.getPart(rel);
		}
		return part.getContents();
	}

	private static CTCommentAuthor find(List<CTCommentAuthor> authors, long id) {
		for (CTCommentAuthor author : authors) {
			if (author.getId() == id) {
				return author;
			}
		}
		return null;
	}
}
