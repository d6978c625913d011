/*
 * Prunes a Word package's numbering definitions down to the ones its paragraphs and paragraph
 * styles actually use. removeUnusedNumbering first walks the paragraph style tree, then the body,
 * the headers and footers related to the main part, and the endnotes, footnotes and comments,
 * adding each paragraph-level numId into one shared set. rebuildNumbering then keeps only the num
 * entries whose id is in that set, plus the abstractNum entries those nums point to, and swaps
 * them into the numbering part. Both collection steps must finish before the rebuild, because the
 * set they fill decides what survives.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.model.styles.Tree;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Body;
import org.docx4j.wml.Br;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.Style;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remove unused numbering definitions
 * 
 */
public class UnusedNumberingRemover {
	
    protected static Logger log = LoggerFactory.getLogger(UnusedNumberingRemover.class);

    /**
     * Log message prefixes read by fixed index throughout the class; the static block below fills
     * it once at class load.
     */
    private static final String[] messages;

    // The log messages are stored XOR-encoded in two blocks; each entry after
    // the first in a block is preceded by a char holding its length.
    static {
        String[] decoded = new String[15];
        // Pre-filling means an index the blocks never reach still holds a non-null string when
        // concatenated into a log line.
        java.util.Arrays.fill(decoded, "");
        // The count runs across both blocks, so the entries of block 1 are stored right after
        // those of block 0.
        int count = 0;
        String[] blocks = { "", "" };
        // The first entry of a block has no length char in front of it, so its length comes from
        // here: block 0 starts with a 5-char entry and block 1 with a 22-char one.
        int[] firstLengths = { 5, 22 };
        for (int block = 0; block < blocks.length; block++) {
            String encoded = blocks[block];
            int pos = 0;
            int len = firstLengths[block];
            while (!encoded.isEmpty()) {
                char[] chars = encoded.substring(pos, pos + len).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    // The key index restarts at 0 for every entry, because k counts within the
                    // entry and not within the block.
                    chars[k] ^= messageKey(k);
                }
                decoded[count++] = new String(chars).intern();
                pos += len;
                // Stops when the entry just read ends at or past the end of the block, so no
                // length char is read beyond it.
                if (pos >= encoded.length()) {
                    break;
                }
                // The char is read as an int and gives the length of the next entry; the pos++
                // below then skips over that length char.
                len = encoded.charAt(pos);
                pos++;
            }
        }
        messages = decoded;
    }

    /**
     * The key repeats every 7 positions, so for example position 8 uses the same key as position
     * 1, since 8 % 7 == 1.
     */
    private static int messageKey(int index) {
        switch (index % 7) {
            case 0:
                return 42;
            case 1:
                return 22;
            case 2:
                return 71;
            case 3:
                return 29;
            case 4:
                return 39;
            case 5:
                return 36;
            default:
                return 102;
        }
    }

    /**
     * Traversal callback that records numIds in a set supplied by the caller and not copied, so
     * several walks with one instance all add to the caller's set.
     */
    private static class NumIdCollector extends TraversalUtil.CallbackImpl {

    	
    	NumIdCollector(Set<BigInteger> numIds) {
    		this.numIds = numIds;
    	}
    	
        Set<BigInteger> numIds;

        /**
         * This array shadows the outer messages field inside this class, so the indexes used here
         * refer to these entries.
         */
        private static final String[] messages;

        // Same encoding as the outer class, with its own key and a single block
        static {
            String[] decoded = new String[2];
            java.util.Arrays.fill(decoded, "");
            int count = 0;
            String encoded = "";
            int pos = 0;
            int len = 12;
            while (!encoded.isEmpty()) {
                char[] chars = encoded.substring(pos, pos + len).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    chars[k] ^= messageKey(k);
                }
                decoded[count++] = new String(chars).intern();
                pos += len;
                if (pos >= encoded.length()) {
                    break;
                }
                len = encoded.charAt(pos);
                pos++;
            }
            messages = decoded;
        }

        /**
         * Uses a different key table from the outer class, so each class can decode only its own
         * strings.
         */
        private static int messageKey(int index) {
            switch (index % 7) {
                case 0:
                    return 79;
                case 1:
                    return 39;
                case 2:
                    return 5;
                case 3:
                    return 110;
                case 4:
                    return 65;
                case 5:
                    return 121;
                default:
                    return 28;
            }
        }
        
        /**
         * A numId is recorded only when pPr, numPr and numId are all present; because the target
         * is a set, a numId shared by many paragraphs is stored once.
         */
        public List<Object> apply(Object o) {
            if (o instanceof P) {
                P p = (P) o;
                PPr pPr = p.getPPr();
                if (pPr != null && pPr.getNumPr() != null && pPr.getNumPr().getNumId() != null) {
                    PPrBase.NumPr numberingPr = pPr.getNumPr();
                    numIds.add(numberingPr.getNumId().getVal());
                    log.debug(messages[0] + numberingPr.getNumId().getVal());
                } else {
                	log.debug(messages[1]);
                }
            }
            return null;
        }

        @Override
        public boolean shouldTraverse(Object o) {

        	// Breaks, tabs and rendered page breaks are leaf run content that cannot hold
        	// paragraphs, so they are not descended into.
        	if (o instanceof Br
                   || o instanceof R.Tab
                   || o instanceof R.LastRenderedPageBreak ) {
                return false;
            } else {
                return true;
            }
        }
    }
	/**
	 * Changes the package in place; any numbering definition that no style or scanned paragraph
	 * references is removed from the numbering part.
	 */
	public void removeUnusedNumbering(WordprocessingMLPackage wmlp)
			throws Docx4JException {
		
		Tree<StyleTree.AugmentedStyle> paragraphStylesTree = wmlp.getMainDocumentPart().getStyleTree().getParagraphStylesTree();
		
		
		Set<BigInteger> referencedNumIds = new HashSet<BigInteger>();

		// 1. collect numIds referenced at style level
		collectStyleNumIds(paragraphStylesTree.getRootElement(), referencedNumIds);
		
		// 2. collect numIds referenced at para level
		collectReferencedNumIds(wmlp.getMainDocumentPart(), referencedNumIds);  // also handles footers/headers
		
		// 3. rebuild as needed
		rebuildNumbering(wmlp, referencedNumIds);
		
	}

	/**
	 * Example: nums 1, 2, 3 with abstractNums 0, 0, 5 and referenced set {1} leave only num 1 and
	 * abstractNum 0. If the set is empty, the result holds no entries at all.
	 */
	private static void rebuildNumbering(WordprocessingMLPackage wmlp, Set<BigInteger> referencedNumIds) throws Docx4JException {		
		
				
		// The numbering part is dereferenced directly, so the package must already have one.
		Numbering contents = wmlp.getMainDocumentPart().getNumberingDefinitionsPart().getContents();
		
		if (log.isDebugEnabled()) {
			
			log.debug(messages[12]);
			
			log.debug(messages[6] + contents.getAbstractNum().size());					
			log.debug(messages[4] + contents.getNum().size());			
			log.debug(messages[14] + referencedNumIds.size());					
		}
		
		Numbering nu = Context.getWmlObjectFactory().createNumbering();
		
		// Index the original abstractNum elements by id
		Map<BigInteger, Numbering.AbstractNum> abstractNums = new HashMap<BigInteger, Numbering.AbstractNum>();

		for( Numbering.AbstractNum abstractNum : contents.getAbstractNum() ) {
			
			// If two abstractNums share an id, the one that comes later wins the map entry.
			abstractNums.put(abstractNum.getAbstractNumId(), abstractNum);
			
		}
		
		Set<BigInteger> referencedAbstractNums = new HashSet<BigInteger>();
		
		// Kept nums stay in their original order; the same objects are moved into the new
		// Numbering rather than rebuilt.
		for( Numbering.Num num : contents.getNum() ) {
			
			if (referencedNumIds.contains(num.getNumId())) {

				log.debug(messages[7] + num.getNumId());
				nu.getNum().add(num);
				
				// A set is used, so an abstractNum shared by several kept nums is added only once.
				referencedAbstractNums.add(num.getAbstractNumId().getVal());
			}
			
		}

		// Use the abstractNum elements referenced in the Num elements		
		
		for( BigInteger i : referencedAbstractNums ) {
			
			log.debug(messages[2] + i);
			// The abstractNums are added in HashSet iteration order, not in their original
			// document order.
			nu.getAbstractNum().add(abstractNums.get(i));
			
		}
		
		
		if (log.isDebugEnabled()) {
			
			log.debug(messages[9]);			
			log.debug(messages[0] + nu.getNum().size());				
			log.debug(messages[3] + nu.getAbstractNum().size());					
		}

		
		// The contents are replaced only at the end, after the old contents have been fully read.
		wmlp.getMainDocumentPart().getNumberingDefinitionsPart().setContents(nu);
	}
	

	/**
	 * A recursive preorder walk that visits every style, so a base style's numbering is caught
	 * when the base style itself is visited.
	 */
	private <T> void collectStyleNumIds(Node<T> tree, Set<BigInteger> referencedNumIds) {
		
		if (tree==null) {
			return;
		}
		
		if (tree.getData()!=null) {
			// The cast is unchecked because the node type is generic; the tree passed in holds
			// AugmentedStyle data.
			Style s = ((StyleTree.AugmentedStyle)tree.getData()).getStyle();
			if (s.getPPr()!=null 
					&& s.getPPr().getNumPr()!=null && s.getPPr().getNumPr().getNumId()!=null) {
				referencedNumIds.add(
						s.getPPr().getNumPr().getNumId().getVal());
				log.debug( messages[5] + s.getPPr().getNumPr().getNumId().getVal() );			
			} else {
				log.debug( messages[13] + s.getName().getVal() 
						+ messages[11] + s.getStyleId() );
			}
		}
		
		for (Node child : tree.getChildren()) {
			collectStyleNumIds(child, referencedNumIds);
		}
	}
    
    /**
     * Returns the same set it was given, after adding to it; one worker is reused for every part
     * it scans.
     */
    public Set<BigInteger> collectReferencedNumIds(MainDocumentPart mdp, Set<BigInteger> numIds) {

        Body body = mdp.getJaxbElement().getBody();
        
        List<Object> bigList = body.getContent();

        NumIdCollector worker = new NumIdCollector(numIds);

        // The TraversalUtil constructor runs the walk of the body right away.
        new TraversalUtil(bigList, worker);

        
        
		RelationshipsPart rp = mdp.getRelationshipsPart();
		if (rp != null) {
			// Only headers and footers that are directly related to the main document part are
			// scanned.
			for (Relationship r : rp.getRelationships().getRelationship()) {
				Part part = rp.getPart(r);

				if (part instanceof FooterPart) {
					FooterPart fp = (FooterPart) part;
					// handle same as document body
					worker.walkJAXBElements(fp.getJaxbElement());
				} else if (part instanceof HeaderPart) {
					HeaderPart hp = (HeaderPart) part;
					// handle same as document body
					worker.walkJAXBElements(hp.getJaxbElement());
				} // end header

			}
		}
		
		// numbered paragraphs may also occur in endnotes, footnotes and comments
		if (mdp.getEndNotesPart() != null) {
			log.debug(messages[10]);
			worker.walkJAXBElements(
					mdp.getEndNotesPart().getJaxbElement() );
		}
		if (mdp.getFootnotesPart() != null) {
			log.debug(messages[1]);
			worker.walkJAXBElements(
					mdp.getFootnotesPart().getJaxbElement() );
		}
		

		if (mdp.getCommentsPart() != null) {
			log.debug(messages[8]);
			worker.walkJAXBElements(
					mdp.getCommentsPart().getJaxbElement() );
		}
		
		
		return numIds;
    }		
}
