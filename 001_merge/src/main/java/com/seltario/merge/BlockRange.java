package com.seltario.merge;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * A range of top-level blocks (paragraphs, tables, ...) of one source document.
 */
public class BlockRange {

	/** What to do with a style whose name the result already has. */
	public enum StyleHandler {
		/** Use the style the result already has. */
		USE_EARLIER,
		/** Keep this range's style, under a new id, named after that id. */
		RENAME_RETAIN
	}

	/** What to do with a list whose nsid the result already has. */
	public enum NumberingHandler {
		/** Use the earlier list if it is the same, else add this one as a new list. */
		USE_EARLIER_IFF_SAME,
		/** Always add this range's lists as new lists. */
		ADD_NEW_LIST,
		/** Use the earlier list with the same nsid, whatever its levels. */
		USE_EARLIER
	}

	/** What the range's section does with its headers and footers. */
	public enum HfBehaviour {
		DEFAULT("keep the headers and footers of the source"),
		NONE("an empty header and footer"),
		INHERIT("the headers and footers of the section before");

		private final String description;

		HfBehaviour(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	private WordprocessingMLPackage pkg;

	private List<Object> blocks;

	private boolean wholeDocument;

	private StyleHandler styleHandler;
	private NumberingHandler numberingHandler;
	private HfBehaviour hfBehaviour;

	/** The number of the range in the result, from 1; set as the range is added. */
	int rangeIndex;

	/** The whole of the document. */
	public BlockRange(WordprocessingMLPackage pkg) {
		this(pkg, 0, pkg.getMainDocumentPart().getContent().size());
	}

	/** count blocks from the one at start (from 0). */
	public BlockRange(WordprocessingMLPackage pkg, int start, int count) {
		this.pkg = pkg;
		List<Object> content = pkg.getMainDocumentPart().getContent();
		this.blocks = new ArrayList<Object>(content.subList(start, start + count));
		this.wholeDocument = start == 0 && count == content.size();
	}

	/** The blocks of the range, the live list that goes into the result. */
	public List<Object> getBlockContent() {
		return blocks;
	}

	public WordprocessingMLPackage getUnderlyingPkg() {
		return pkg;
	}

	public StyleHandler getStyleHandler() {
		return styleHandler;
	}

	public void setStyleHandler(StyleHandler styleHandler) {
		this.styleHandler = styleHandler;
	}

	public NumberingHandler getNumberingHandler() {
		return numberingHandler;
	}

	public void setNumberingHandler(NumberingHandler numberingHandler) {
		this.numberingHandler = numberingHandler;
	}

	public HfBehaviour getHeaderBehaviour() {
		return hfBehaviour;
	}

	public void setHeaderBehaviour(HfBehaviour hfBehaviour) {
		this.hfBehaviour = hfBehaviour;
	}

	/** Whether the range is the whole of its document. */
	public boolean getFlag() {
		return wholeDocument;
	}

	/** A range of whole blocks never starts inside a table row. */
	public boolean isSameRow() {
		return false;
	}

	/** The blocks of a range are at the top level of the body: depth 0. */
	public int getDepth() {
		return 0;
	}

	public int getDepthOnly() {
		return 0;
	}

	/** A range of whole blocks leaves no nesting level open. */
	public int getBrokenLevels() {
		return 0;
	}

	public int getNonTableDepth() {
		return 0;
	}
}
