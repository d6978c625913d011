/*
 * Merges the list definitions of one Word numbering part (abstract lists, concrete nums and
 * picture bullets) into a target numbering, then rewrites paragraph, style and level references so
 * they point at the merged entries. setNumbering must be called first: it fixes the target and
 * fills lookup maps by abstractNumId and nsid, which mergeNumbering reads and updates so that
 * later merges see earlier additions. mergeNumbering returns an old-to-new numId map, which
 * NumIdRemapCallback and remapStyleNumIds then apply. Log texts come from a messages table built
 * once in a static initializer.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberingMerger {

	protected static Logger log = LoggerFactory.getLogger(NumberingMerger.class);

	/**
	 * Target abstractNums keyed by abstractNumId; addAbstractNum adds each new entry, and
	 * mergeNumbering looks up the new id here to read its nsid.
	 */
	Map<BigInteger, Numbering.AbstractNum> abstractNums = new HashMap<BigInteger, Numbering.AbstractNum>();
	/**
	 * Keyed by nsid value; a later put with the same nsid replaces the earlier entry.
	 */
	Map<String, Numbering.AbstractNum> abstractNumsByNsid = new HashMap<String, Numbering.AbstractNum>();
	Map<BigInteger, Numbering.Num> nums = new HashMap<BigInteger, Numbering.Num>();
	/**
	 * Holds only nums without a lvlOverride; setNumbering keeps the first per nsid, and
	 * mergeNumbering then overwrites entries with nums it adds.
	 */
	Map<String, Numbering.Num> numsByNsid = new HashMap<String, Numbering.Num>();

	/**
	 * Sizes of this target's lists are used to derive new abstractNum and num ids.
	 */
	private Numbering numbering;

	private static final String[] messages;

	static {
		// Every slot starts as a string, so an index that no unpack call writes is never null.
		String[] unpacked = new String[28];
		java.util.Arrays.fill(unpacked, "");
		int count = 0;
		// The two calls fill the table back to back; count carries the next free index from the
		// first call into the second, and the char ' ' widens to a first length of 32.
		count = unpack("", 5, unpacked, count);
		count = unpack("", ' ', unpacked, count);
		messages = unpacked;
	}

	// A packed string holds encoded segments; each segment after the first
	// is preceded by a char giving its length.
	private static int unpack(String packed, int firstLength, String[] target, int count) {
		// An empty packed string adds nothing and leaves count unchanged.
		if (packed.isEmpty()) {
			return count;
		}
		int length = firstLength;
		int pos = 0;
		while (true) {
			// Example: with firstLength 5 and a 9-char input, chars 0 to 4 form the first segment;
			// the char at 5 (value 3) sets the next length, chars 6 to 8 follow, and pos reaches
			// 9, so two segments are written.
			target[count++] = decode(packed.substring(pos, pos + length));
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			// Each char is XORed with one of seven masks picked by its index mod 7; applying the
			// same masks again restores the input.
			switch (index % 7) {
				case 0:
					mask = 119;
					break;
				case 1:
					mask = 71;
					break;
				case 2:
					mask = 84;
					break;
				case 3:
					mask = 87;
					break;
				case 4:
					mask = 22;
					break;
				case 5:
					mask = 102;
					break;
				default:
					mask = 118;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		// intern returns the JVM's canonical instance of the decoded text.
		return new String(chars).intern();
	}

	/**
	 * Sets the numbering that lists are merged into; the maps start from its own lists.
	 */
	public void setNumbering(Numbering numbering) {
		this.numbering = numbering;
		for (Numbering.AbstractNum abstractNum : numbering.getAbstractNum()) {
			abstractNums.put(abstractNum.getAbstractNumId(), abstractNum);
			if (abstractNum.getNsid() != null) {
				abstractNumsByNsid.put(abstractNum.getNsid().getVal(), abstractNum);
			}
		}
		for (Numbering.Num num : numbering.getNum()) {
			// Resolves the num's abstract list through the map just filled above, so the loop over
			// abstractNums must run first.
			Numbering.AbstractNum abstractNum = abstractNums.get(num.getAbstractNumId().getVal());
			// Only nums with an abstractNumId and no lvlOverride can be reused later, so only
			// those are indexed.
			if (hasAbstractNum(num) && abstractNum != null && abstractNum.getNsid() != null) {
				numsByNsid.putIfAbsent(abstractNum.getNsid().getVal(), num);
			}
		}
	}

	/*
	 * Adds each abstractNum of numberingToBeMerged to the target numbering
	 * (or maps it to an earlier one with the same nsid, depending on the handler),
	 * then appends the nums, and returns the map from old to new numId.
	 */
	protected Map<BigInteger, BigInteger> mergeNumbering(
			Numbering numberingToBeMerged, WordprocessingMLPackage target, BlockRange.NumberingHandler numberingHandler ) {
		
		Map<BigInteger, BigInteger> abstractNumIdMap =  new HashMap<BigInteger, BigInteger>();
		Map<BigInteger, BigInteger> numIdMap =  new HashMap<BigInteger, BigInteger>();
		// Shared across all abstractNums in one merge, so a picture bullet used by several levels
		// is copied only once.
		Map<BigInteger, BigInteger> bulletIdMap =  new HashMap<BigInteger, BigInteger>();
		
		
		for (Numbering.AbstractNum abstractNum : numberingToBeMerged.getAbstractNum() ) {
			
			// A list without an nsid cannot be matched, so it is always added with a fresh id and
			// a newly created random nsid.
			if (abstractNum.getNsid() == null) {
				
				// simply add this, with new ID
				log.debug(messages[23]);
				addAbstractNum(abstractNumIdMap, abstractNum, true);
				log.debug(messages[19] + abstractNum.getAbstractNumId());
		        copyPicBullets(numberingToBeMerged, abstractNum, bulletIdMap );
				continue;
			}
			
			Numbering.AbstractNum abstractNum2 = null;
			// A null handler behaves like USE_EARLIER_IFF_SAME.
			if (numberingHandler==null || numberingHandler.equals(BlockRange.NumberingHandler.USE_EARLIER_IFF_SAME) ) {
			
				// If the target numbering part contains an abstractList with that nsid
				abstractNum2 = abstractNumsByNsid.get(abstractNum.getNsid().getVal());
				
				if (abstractNum2==null) {
					// add this
					log.debug(messages[2]);
					// No target list has this nsid, so the list keeps its own.
					addAbstractNum(abstractNumIdMap, abstractNum, false);
					
			        copyPicBullets(numberingToBeMerged, abstractNum, bulletIdMap );
					
					continue;
				}
				  
				// Identical marshalled XML means the target list is reused and nothing, bullets
				// included, is copied.
				if (isSameAbstractNum(abstractNum, abstractNum2) ) {
					log.debug(messages[21]);
					abstractNumIdMap.put(abstractNum.getAbstractNumId(), abstractNum2.getAbstractNumId());
				
				} else {
					// add this, but with a new nsid
					addAbstractNum(abstractNumIdMap, abstractNum, true);
					log.debug(messages[4] + abstractNum.getAbstractNumId());
				
			        copyPicBullets(numberingToBeMerged, abstractNum, bulletIdMap );
				}
				
			} else if (numberingHandler.equals(BlockRange.NumberingHandler.ADD_NEW_LIST)) {
				// ADD_NEW_LIST always adds a copy with a new nsid, even when an identical list
				// exists.
				addAbstractNum(abstractNumIdMap, abstractNum, true);
				log.debug(messages[1] + abstractNum.getAbstractNumId());
		        copyPicBullets(numberingToBeMerged, abstractNum, bulletIdMap );
				
			} else if (numberingHandler.equals(BlockRange.NumberingHandler.USE_EARLIER)) {
				// map every list to the first one with the same nsid
				
				abstractNum2 = abstractNumsByNsid.get(abstractNum.getNsid().getVal());
				
				if (abstractNum2==null) {
					// add this
					log.debug(messages[7]);
					addAbstractNum(abstractNumIdMap, abstractNum, false);
					
			        copyPicBullets(numberingToBeMerged, abstractNum, bulletIdMap );
					
				} else {
					log.debug(messages[17]);
					// USE_EARLIER maps onto the target list whatever its content.
					abstractNumIdMap.put(abstractNum.getAbstractNumId(), abstractNum2.getAbstractNumId());
				}
				
			}
			
		}

		// Now relink the nums to the new abstractNums
		for (Numbering.Num num : numberingToBeMerged.getNum() ){ 

			BigInteger oldAbstractNumId = num.getAbstractNumId().getVal();
			BigInteger newAbstractNumId = abstractNumIdMap.get(oldAbstractNumId);
			// val is the nsid of the target abstractNum this num now points to.
			String val = abstractNums.get(newAbstractNumId).getNsid().getVal();
			
			BigInteger oldNumId = num.getNumId();
			boolean deleteLvlOverride = hasAbstractNum(num);
			log.debug(messages[12] + deleteLvlOverride);

			BigInteger newNumId = null;
			
			if (deleteLvlOverride) {
				
				// - look for a num already added for the same nsid
				// - if found, map this num to it instead
				log.debug(messages[15]);
				
				// An earlier num with the same nsid and no overrides stands in for this one; the
				// old id is mapped to it and this num is not added.
				Numbering.Num existingNum = this.numsByNsid.get(val);
				if (existingNum==null) {
					log.debug(messages[3]);
				} else {
					BigInteger existingNumId = existingNum.getNumId();		
					numIdMap.put(oldNumId, existingNumId);
					
					log.debug(messages[25] + oldNumId + messages[22] + existingNumId );
					continue;
				}
					
				// The new numId is the target's num count plus one, e.g. 4 nums give 5.
				newNumId = BigInteger.valueOf(numbering.getNum().size()+1);
			} else {
				// It has a lvlOverride, 
				// so add it to the output under a new numId
				newNumId = BigInteger.valueOf(numbering.getNum().size()+1);					
			}

			// The source Num object itself is changed and moved into the target.
			num.setNumId(newNumId);
			numIdMap.put(oldNumId, newNumId); 

			if (newAbstractNumId!=null) {
				num.getAbstractNumId().setVal(newAbstractNumId);
			}
			
			log.debug(messages[5] + newNumId);
			numbering.getNum().add(num);
			
			// Registering it lets later nums with this nsid, in this or a later merge, reuse it.
			if (deleteLvlOverride) {
				// This num is now a new "existing" num
				numsByNsid.put(val, num);
			}
			
		}
		
		// Only numIds from the merged part appear here; the remap methods leave other ids
		// unchanged.
		return numIdMap;
		
	}
	
	
	
	/**
	 * True only for a num with an abstractNumId and no lvlOverride, which makes it interchangeable
	 * with any other such num of the same nsid.
	 */
	private boolean hasAbstractNum(Numbering.Num num) {
		if (num.getLvlOverride().size()>0) { 
			return false;
		}		
		return (num.getAbstractNumId()!=null);
	}
			
	private void addAbstractNum(
			Map<BigInteger, BigInteger> abstractNumIdMap,
			Numbering.AbstractNum abstractNum, boolean newNsid) {
			
		BigInteger oldAbstractNumId = abstractNum.getAbstractNumId();
		// The new id is the current count, e.g. three lists with ids 0 to 2 give 3.
		BigInteger newAbstractNumId = BigInteger.valueOf(numbering.getAbstractNum().size());
		abstractNum.setAbstractNumId(newAbstractNumId);

		abstractNumIdMap.put(oldAbstractNumId, newAbstractNumId);		
		abstractNums.put(newAbstractNumId, abstractNum);
		
		numbering.getAbstractNum().add(abstractNum);
		
		if (newNsid) {

			if (abstractNum.getNsid()==null) {
				abstractNum.setNsid( Context.getWmlObjectFactory().createCTLongHexNumber() );
			}
			// A random value from 0 to FFFFFF, written by Long.toHexString in lowercase hex
			// without leading zeros.
			abstractNum.getNsid().setVal(Long.toHexString(
					Math.round( Math.random() * 16777215)  // FFFFFF
					));  // convert to hex before storing
		}
		
		// Indexed under its final nsid so that later source lists with that nsid find this one.
		abstractNumsByNsid.put(abstractNum.getNsid().getVal(), abstractNum);
		
	}
	
	
	
	private void copyPicBullets(
			Numbering sourceNumbering,
			Numbering.AbstractNum abstractNum,
			Map<BigInteger, BigInteger> bulletIdMap) {

		for (Lvl lvl : abstractNum.getLvl()) {
			
			if (lvl.getLvlPicBulletId() != null) {
				
				BigInteger bulletId = lvl.getLvlPicBulletId().getVal();
				
				// The first level that uses a bullet id triggers the copy; later levels reuse the
				// mapping.
				if (bulletIdMap.get(bulletId) == null) {

					Numbering.NumPicBullet bullet = findPicBullet(sourceNumbering.getNumPicBullet(), bulletId);
					
					// The error is logged with the whole source numbering as XML, and the level
					// keeps its old bullet id.
					if (bullet==null) {
						// the source numbering lacks the referenced picture bullet
						log.error(messages[18] + bulletId );
						log.error(XmlUtils.marshaltoString(sourceNumbering, true, true));
					} else {
						// find the next available id number 
						
						BigInteger nextPicBulletId = this.nextPicBulletId();
						log.debug(bulletId + messages[0] + nextPicBulletId );
						// A deep copy is added, so the source part's bullet is not re-numbered.
						Numbering.NumPicBullet newBullet = XmlUtils.deepCopy(bullet);
						newBullet.setNumPicBulletId(nextPicBulletId);
						numbering.getNumPicBullet().add(newBullet);
						
						log.debug(messages[11]
								+ newBullet.getNumPicBulletId());
						
						if (log.isDebugEnabled() ) {
							log.debug(XmlUtils.marshaltoString(newBullet, true, true));	
							
						}

						
						lvl.getLvlPicBulletId().setVal(nextPicBulletId);
						bulletIdMap.put(bulletId, nextPicBulletId);
					}
				} else {
					log.debug(bulletId + messages[24] + bulletIdMap.get(bulletId) );
					lvl.getLvlPicBulletId().setVal(bulletIdMap.get(bulletId));
				}
				
			}
		}		
	}
	
	/**
	 * Linear search by numPicBulletId; null when none matches.
	 */
	private Numbering.NumPicBullet findPicBullet(List<Numbering.NumPicBullet> list, BigInteger id) {
		
		for (Numbering.NumPicBullet npb : list) {
			if (npb.getNumPicBulletId().equals(id) ) {
				return npb;
			}
		}

		return null;
		
	}
	
	/**
	 * Returns the smallest positive id not used in the target, e.g. ids 1, 2 and 4 give 3.
	 */
	private BigInteger nextPicBulletId() {

		int next = 0;
		while (true) {
			next++;
			BigInteger nextPicBulletId = BigInteger.valueOf(next);
			if (!picBulletIdExists(nextPicBulletId)) {
				return nextPicBulletId;
			}
		}
	}
	
    public boolean picBulletIdExists(BigInteger id) {
    	for (Numbering.NumPicBullet npb : numbering.getNumPicBullet()) {
    		if (npb.getNumPicBulletId().equals(id) ) {
    			return true;
    		}
    	}
    	return false;
    }	


	/**
	 * Two nulls count as equal and one null as different; otherwise any difference in the
	 * marshalled XML text makes them different.
	 */
	public static boolean isSameAbstractNum(
			Numbering.AbstractNum absNum1,
			Numbering.AbstractNum absNum2) {

		if (absNum1 == null && absNum2 == null) {
			return (true);
		}

		if (absNum1 == null || absNum2 == null) {
			return (false);
		}
		
		// compare the marshalled forms, each written with an explicit element name
		String s1 = XmlUtils.marshaltoString(absNum1, true, true, Context.jc,
				messages[20], messages[10], Numbering.AbstractNum.class);
		
		String s2 = XmlUtils.marshaltoString(absNum2, true, true, Context.jc,
				messages[6], messages[9], Numbering.AbstractNum.class);
		
		boolean isSame = (s1.equals(s2));
		
		log.debug(messages[16] + isSame);
		
		return isSame;
	}
	

	/**
	 * Traversal callback that rewrites the numId of each numbered paragraph through numIdMap,
	 * which must be set before traversal.
	 */
	public static class NumIdRemapCallback extends TraversalUtil.CallbackImpl {

		Map<BigInteger, BigInteger> numIdMap;
		
		/**
		 * Decoded once at class load with its own seven-mask key and used as warning text.
		 */
		private static final String numIdKey = decode("");

		private static String decode(String encoded) {
			char[] chars = encoded.toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 90;
						break;
					case 1:
						mask = 26;
						break;
					case 2:
						mask = 50;
						break;
					case 3:
						mask = 61;
						break;
					case 4:
						mask = 79;
						break;
					case 5:
						mask = 63;
						break;
					default:
						mask = 95;
						break;
				}
				chars[index] = (char) (chars[index] ^ mask);
			}
			return new String(chars).intern();
		}
		
		@Override
		public List<Object> apply(Object o) {
			
			// Only paragraphs carry numPr; every path returns null, and the change is made in
			// place.
			if (!(o instanceof org.docx4j.wml.P ) ) {
				return null;
			}
			
			org.docx4j.wml.P p = (org.docx4j.wml.P)o;
			
			org.docx4j.wml.PPr pPr = null;
			if (p.getPPr() != null) {
				pPr = p.getPPr();
			} else {
				return null;
			}
				
			org.docx4j.wml.PPrBase.NumPr numPr = pPr.getNumPr();
			if (numPr == null) {
				return null;
			}
			
			org.docx4j.wml.PPrBase.NumPr.NumId numId =numPr.getNumId();
			// A numPr without a numId is logged and left as it is.
			if (numId ==null) {
				log.warn(numIdKey);
				return null;
			}
			BigInteger newVal = this.numIdMap.get(numId.getVal());
			// Ids missing from the map are left unchanged.
			if (newVal!=null) {
				numId.setVal(newVal);	
			}
			

			return null;
		}
		
	}

	void remapStyleNumIds(Styles styles,  Map<BigInteger, BigInteger> numIdMap) {
		
		log.debug(messages[13]);
		
		// A null map makes this a no-op.
		if (numIdMap == null) {
			log.debug(messages[8]);
			return;
		}
		
		for ( org.docx4j.wml.Style style : styles.getStyle() ) {
			
			if (style.getPPr()!=null) {
				
				log.debug(messages[27] + style.getStyleId() );
				
				org.docx4j.wml.PPrBase.NumPr numPr = style.getPPr().getNumPr();
				if (numPr!= null) {
					org.docx4j.wml.PPrBase.NumPr.NumId numId = numPr.getNumId();
					// A style whose numPr lacks a numId is logged and skipped.
					if (numId==null) {
						log.info(messages[14] + style.getStyleId() + messages[26] );
						continue;
					}
					
					BigInteger val = numIdMap.get(numId.getVal());
					if (val!=null) {
						numId.setVal(val);
					}						
				}
			}	
		}
			
		
	}

	/**
	 * Rewrites the pStyle of every level in the given numbering, which is not necessarily the
	 * target field, using an old-to-new style id map.
	 */
	void remapLvlPStyles(Numbering numbering, Map<String, String> map) {
		// Apply the @pStyle remapping to the levels of the abstractNums

		
		for (Numbering.AbstractNum absNum : numbering.getAbstractNum() ) {
			
			for ( Lvl numLvl : absNum.getLvl() ) {
				
				// Levels without a pStyle, or whose style id has no mapping, stay as they are.
				if (numLvl.getPStyle() != null) {
					String val = map.get(numLvl.getPStyle().getVal());
					if (val !=null) {
						numLvl.getPStyle().setVal(val);
					}
					
				}
			}
			
			
		}

		
	}
	
}
