/*
 * Walks a docx4j content tree from the last child to the first and pairs each altChunk with the
 * section properties that apply to it. Because a paragraph carrying a sectPr closes its section,
 * the backward walk meets that paragraph before the chunks in its section, so currentSectPr holds
 * the right copy when a chunk is reached. The constructor seeds currentSectPr with a copy of the
 * supplied sectPr, which covers chunks after the last sectPr paragraph. During the walk,
 * JAXB-wrapped children with no parent get one set.
 */
package com.seltario.merge.altchunk;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AltChunkSectionWalker extends TraversalUtil.CallbackImpl {
    
	protected static Logger log = LoggerFactory.getLogger(AltChunkSectionWalker.class);
	
	/**
	 * Entries are added in visiting order, so siblings appear in reverse document order.
	 */
	private List<SectionEntry> sectionEntries = new ArrayList<SectionEntry>();

	// Texts used by this class, stored encoded
	private static final String[] strings;

	static {
		// Every slot is first set to an empty string so that indexes no pool reaches stay
		// non-null. The second pool is written from the count the first returns.
		String[] unpacked = new String[11];
		java.util.Arrays.fill(unpacked, "");
		int count = unpack("", 19, unpacked, 0);
		unpack("", 25, unpacked, count);
		strings = unpacked;
	}

	/*
	 * Each packed pool starts with a segment of the given length;
	 * after every segment, one char gives the length of the next.
	 */
	private static int unpack(String packed, int firstLength, String[] out, int count) {
		if (packed.isEmpty()) {
			return count;
		}
		int length = firstLength;
		int pos = 0;
		while (true) {
			// For example, with firstLength 3 and a seven-char pool, chars 0 to 2 form the first
			// segment, char 3 gives a length of 3, and chars 4 to 6 form the next; pos then
			// reaches 7 and the loop ends. A length running past the end, or more than eleven
			// segments, throws.
			out[count++] = decode(packed.substring(pos, pos + length));
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * Each char is XORed with a key that cycles through seven values by position, so applying
	 * decode twice restores the input.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 108;
					break;
				case 1:
					key = 64;
					break;
				case 2:
					key = 107;
					break;
				case 3:
					key = 57;
					break;
				case 4:
					key = 109;
					break;
				case 5:
					key = 49;
					break;
				default:
					key = 26;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public List<SectionEntry> getSectionEntries() {
		return sectionEntries;
	}

	private SectPr currentSectPr;
	public AltChunkSectionWalker(SectPr sectPr) {
		
		// Never write to the original
		currentSectPr = copySectPr(sectPr);
		
	}
	
	/**
	 * Only the section type and pgMar are carried over. A supplied pgMar is deep-copied; otherwise
	 * a new one gets 1440-twip margins, zero gutter and 720-twip (half-inch) header and footer
	 * distances.
	 */
	private SectPr copySectPr(SectPr sectPr) {
		
		SectPr result = new SectPr();
		result.setType(new SectPr.Type()  );			
		result.getType().setVal(strings[10]);
		SectPr.PgMar mar;
		 
		// At least, copy pgMar.
		
		if (sectPr==null || sectPr.getPgMar()==null) {
			// 1 inch margins

			mar = Context.getWmlObjectFactory().createSectPrPgMar();
			
		} else {
		
			result.setPgMar(XmlUtils.deepCopy(sectPr.getPgMar()));
			return result;
		}
		
		result.setPgMar(mar);
		
		mar.setLeft(BigInteger.valueOf(1440));
		mar.setRight(BigInteger.valueOf(1440));
		mar.setTop(BigInteger.valueOf(1440));
		mar.setBottom(BigInteger.valueOf(1440));
		mar.setGutter(BigInteger.valueOf(0));
		
		mar.setHeader(BigInteger.valueOf(720));
		mar.setFooter(BigInteger.valueOf(720));
		
		return result;
		
	}

	/*
	 * Every time we encounter a p containing a sectPr,
	 * update currentSectPr
	 * 
	 * Children are walked from last to first, so an altChunk
	 * gets the sectPr last seen in that walk.
	 * 
	 */
	@Override
	public java.util.List<Object> apply(Object o) {

		if (o instanceof P) {
			P p = (P)o;
			if (p.getPPr()!=null && p.getPPr().getSectPr()!=null) {
				
				// Replaced rather than edited, so entries already recorded keep their SectPr.
				currentSectPr = copySectPr(p.getPPr().getSectPr());
				
			}
			
		}
		
		if ( o instanceof CTAltChunk ) {
			
			// All chunks met between two sectPr paragraphs share one SectPr instance, so editing
			// it through one entry changes the others.
			sectionEntries.add(
					new SectionEntry( (CTAltChunk)o, currentSectPr) );
			
		}
		
		// The result is discarded by walkJAXBElements below.
		return null;
		
	}
	
	

	public static class SectionEntry {

		private CTAltChunk chunk;
		public CTAltChunk getChunk() {
			return chunk;
		}

		private SectPr sectPr;
		public SectionEntry(CTAltChunk chunk, SectPr sectPr) {
			this.chunk = chunk;
			this.sectPr = sectPr;
		}
		
		public SectPr getSectPr() {
			return sectPr;
		}
		

		
	}
	
	@Override
	public void walkJAXBElements(Object parent) {

		// Iterating from the end is what makes a section's closing paragraph visible before the
		// chunks it governs.
		List children = getChildren(parent);
		if (children != null) {
			
			// Walk the children from last to first
			for (int i=children.size()-1; i>=0; i-- ) {
				
				Object o = children.get(i);
				Object value;
				
				if (o instanceof JAXBElement ) {
					
					value = ((JAXBElement) o).getValue();
					
					if (value instanceof Child) {
						// Children of a plain List only get debug logging; their parent is never
						// changed.
						if (parent instanceof List) {
							if (log.isDebugEnabled()) {
								if (((Child) value).getParent()==null) {
									log.debug(strings[4] + value.getClass().getName());
								} else {
									log.debug(strings[1] + value.getClass().getName()
											+ strings[8] +  ((Child) value).getParent().getClass().getName() );
								}
							}
						} else if (parent != ((Child) value).getParent()) {
							if (((Child) value).getParent() == null) {
								if (log.isWarnEnabled()) {
									log.warn(strings[0] + value.getClass().getName());
								}
								// Set the missing parent
								((Child) value).setParent(parent);
							} else if (log.isWarnEnabled()) {
								log.warn(strings[3] + value.getClass().getName() 
										 + strings[6] +  ((Child) value).getParent().getClass().getName() 
										 + strings[5] + parent.getClass().getName() );
							}
							if (log.isInfoEnabled()) {
								log.info(strings[7] + parent.getClass().getName());
							}
						}
					}
					
				} else {
					
					// Unwrapped children are logged but never get a parent set.
					value = o;
					
					if (log.isDebugEnabled()) {
						if (value instanceof Child) {
							if (((Child) value).getParent()==null) {
								log.debug(strings[0] + value.getClass().getName());
							} else if (parent != ((Child) value).getParent()) {
								log.debug(strings[3] + value.getClass().getName() 
										 + strings[6] +  ((Child) value).getParent().getClass().getName() 
										 + strings[2] + parent.getClass().getName() );
							}
						} else {
							log.info(value.getClass().getName() + strings[9]);
						}
					}
				}
				
				// apply runs before descending, so a node is recorded before anything nested
				// inside it.
				this.apply(value);
				
				if (shouldTraverse(value)) {
					
					walkJAXBElements(value);
					
				}

			}
						
		}
    	

	}
	
}
