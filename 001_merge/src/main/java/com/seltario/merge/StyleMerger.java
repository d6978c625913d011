package com.seltario.merge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleMerger {
	
	protected static Logger log;
	
	Map<String, Style> styleIdMap = new HashMap<String, Style>();
	Map<String, Style> styleNameMap = new HashMap<String, Style>();
	
	private static final String[] STRINGS;
	
	static {
		STRINGS = unpackStrings(70, "", '*', "", '\u0005', StyleMerger::stringMask);
		log = LoggerFactory.getLogger(StyleMerger.class);
	}
	
	// XOR mask applied to each character of this class's packed string table
	private static int stringMask(int index) {
		switch (index % 7) {
			case 0: return 40;
			case 1: return 78;
			case 2: return 22;
			case 3: return 23;
			case 4: return 6;
			case 5: return 10;
			default: return 42;
		}
	}
	
	/**
	 * Unpacks a string table stored as two blocks of length-prefixed pieces,
	 * each piece masked character by character.
	 */
	private static String[] unpackStrings(int count, String firstBlock, char firstLength,
			String secondBlock, char secondLength, IntUnaryOperator mask) {
		String[] result = new String[count];
		java.util.Arrays.fill(result, "");
		int n = 0;
		String block = firstBlock;
		char pieceLength = firstLength;
		boolean lastBlock = false;
		int pos = -1;
		while (!block.isEmpty()) {
			pos++;
			result[n++] = unmask(block.substring(pos, pos + pieceLength), mask);
			pos += pieceLength;
			if (pos < block.length()) {
				pieceLength = block.charAt(pos);
			} else if (lastBlock) {
				return result;
			} else {
				block = secondBlock;
				pieceLength = secondLength;
				pos = -1;
				lastBlock = true;
			}
		}
		return result;
	}
	
	private static String unmask(String piece, IntUnaryOperator mask) {
		char[] chars = piece.toCharArray();
		int i = 0;
		do {
			chars[i] = (char) (chars[i] ^ mask.applyAsInt(i));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
	
	// Traversal approach: rewrites style references in the document content
	public static class StyleRenamer extends TraversalUtil.CallbackImpl {
		
		Map<String, String> styleIdMap;
		String defaultParagraphStyle;
		Style defaultTableStyle;
		ThemeFontResolver fontMapper;
		
		private Map<String, Style> styleById = null;
		
		public int counter;
		
		private static final String[] RENAMER_STRINGS;
		
		static {
			RENAMER_STRINGS = unpackStrings(11, "", '\u0004', "", '(', StyleRenamer::stringMask);
		}
		
		// XOR mask applied to each character of this class's packed string table
		private static int stringMask(int index) {
			switch (index % 7) {
				case 0: return 4;
				case 1: return 48;
				case 2: return 82;
				case 3: return 112;
				case 4: return 112;
				case 5: return 91;
				default: return 95;
			}
		}
		
		public void indexStyles(Styles styles) {
			
			styleById = new HashMap<String, Style>();
			for (Style style : styles.getStyle() ) {
				styleById.put(style.getStyleId(), style);
			}		
		}
		
		@Override
		public List<Object> apply(Object o) {
			
			if (o instanceof Tbl) {
				Tbl tbl = (Tbl) o;
				
				// generate tblPr if there isn't one
				if (tbl.getTblPr()==null) {
					tbl.setTblPr(Context.getWmlObjectFactory().createTblPr());
				}				
				TblPr tblPr = tbl.getTblPr();			
				
				CTTblPrBase.TblStyle tblStyle = tblPr.getTblStyle();
				// does this table have a tblStyle?
				String mappedStyleId = null;
				if (tblStyle==null) {
					log.debug(RENAMER_STRINGS[2]);
					if (defaultTableStyle!=null) {
						log.debug(RENAMER_STRINGS[5] + defaultTableStyle.getName().getVal() );
						// .. give it one, that is the 'default' table style in the target
						mappedStyleId = defaultTableStyle.getStyleId();
						
						mappedStyleId = styleIdMap.get(mappedStyleId);
						if (mappedStyleId==null) {
							log.debug(RENAMER_STRINGS[8] + defaultTableStyle.getStyleId());
							mappedStyleId = defaultTableStyle.getStyleId();
						} else {
							log.debug(RENAMER_STRINGS[9] + mappedStyleId);
						}
						
						tbl.getTblPr().setTblStyle(Context.getWmlObjectFactory().createCTTblPrBaseTblStyle());
						tbl.getTblPr().getTblStyle().setVal( mappedStyleId );
					} else {
						log.info(RENAMER_STRINGS[6]);
					}
				} else {
					// give it the mapped style, if there is one 
					// (otherwise it is left alone)
					log.debug(RENAMER_STRINGS[4] + tblStyle.getVal() );
					
					String newStyleId = styleIdMap.get(tblStyle.getVal() );
					if (newStyleId!=null) {
						log.debug(RENAMER_STRINGS[7] + tblStyle.getVal() + RENAMER_STRINGS[10] + newStyleId);
						tblStyle.setVal(newStyleId);
					}
					
				}
				
			} else if (o instanceof P ) {
				
				P p = (P)o;
				
				// generate pPr if there isn't one
				if (p.getPPr()==null) {
					p.setPPr(Context.getWmlObjectFactory().createPPr());
				}				
				PPr pPr = p.getPPr();	
				
				PPrBase.PStyle pStyle = pPr.getPStyle();
				if (pStyle==null) {
					
					// give it the default paragraph style (mapped, if there is a mapping)
					String mappedStyleId = styleIdMap.get(this.defaultParagraphStyle);
					if ( mappedStyleId==null) { 
						mappedStyleId = this.defaultParagraphStyle;
					}
					p.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());
					p.getPPr().getPStyle().setVal(mappedStyleId);
					
				} else {
					
					PPrBase.PStyle inputStyle = p.getPPr().getPStyle();
					String inputStyleId = inputStyle.getVal();
					if (inputStyleId==null) {
						log.warn(RENAMER_STRINGS[3]);
						log.warn(XmlUtils.marshaltoString(p));
					}
					
					String mappedStyleId = styleIdMap.get(inputStyle.getVal() );
					if (mappedStyleId!=null ) {
						
						if (log.isDebugEnabled()) {
							log.debug(RENAMER_STRINGS[1] + inputStyle.getVal() + RENAMER_STRINGS[0] + mappedStyleId);
						}
						p.getPPr().getPStyle().setVal(mappedStyleId);
					} 
				}
						
				
			} else if  (o instanceof R ) {
				
				R r = (R)o;			
				
				if (r.getRPr() != null && r.getRPr().getRFonts()!=null ) {					
					fontMapper.resolveFonts(r.getRPr().getRFonts());
				}
				
				// generate rPr if there isn't one
				if (r.getRPr()==null) {
					r.setRPr(Context.getWmlObjectFactory().createRPr());
				}				
				RPr rPr = r.getRPr();	
				
				RStyle rStyle = rPr.getRStyle();
				if (rStyle!=null) {
					
					String mappedStyleId = styleIdMap.get(rStyle.getVal() );
					if (mappedStyleId!=null) {
						rStyle.setVal(mappedStyleId);
					}
				}		
				
			}
			
			return null;
			
		}

		@Override
		public boolean shouldTraverse(Object o) {
			
			// Traverse everything
			if (o instanceof P ) {
				return true;
			} 
			return true;
		}		
		
		
	}
	
	private boolean modified = false;
	
	
	private String separator = STRINGS[40];
	public void setSeparator(String separator) {
		this.separator = separator;
	}
	
	
	protected Map<String, String> mergeStyles(BlockRange.StyleHandler duplicateStyleHandler,
			Styles sourceStyles, Styles targetStyles, WordprocessingMLPackage targetPackage, int rangeNumber) throws Docx4JException {
		
		if (duplicateStyleHandler==null) {
			duplicateStyleHandler = BlockRange.StyleHandler.USE_EARLIER;
		}
					
		Map<String, Style> sourceStyleIdMap = new HashMap<String, Style>();
		for (Style style : sourceStyles.getStyle() ) {
			sourceStyleIdMap.put(style.getStyleId(), style);			
		}
		
		Map<String, Style> styleIdMapOverride = new HashMap<String, Style>();
		Map<String, String> styleMappings = new HashMap<String, String>();  
		Map<String, String> styleNameMapOverride = new HashMap<String, String>();
		StyleTree styletree = targetPackage.getMainDocumentPart().getStyleTree(true);
		
		// 1 first pass - table styles
		log.debug(STRINGS[66]);
		mergeTree(duplicateStyleHandler, styletree.getTableStylesTree().getRootElement(), false,
				rangeNumber, sourceStyleIdMap, styleIdMapOverride, styleMappings, styleNameMapOverride);
		
		// 2 second pass - paragraph styles
		log.debug(STRINGS[34]);
		if ( styletree.getParagraphStylesTree().getRootElement().getData()==null) {
			log.debug(STRINGS[67]);
			mergeTree(duplicateStyleHandler, styletree.getParagraphStylesTree().getRootElement(), false,
					rangeNumber, sourceStyleIdMap, styleIdMapOverride, styleMappings, styleNameMapOverride);
		} else {
			// we have defaultParagraphStyle; merge the root itself, then its children
			log.debug(STRINGS[25]);
			if ( mergeNode( duplicateStyleHandler, styletree.getParagraphStylesTree().getRootElement(), false,
					rangeNumber, sourceStyleIdMap, styleIdMapOverride, styleMappings, styleNameMapOverride) ) {
				mergeTree(duplicateStyleHandler, styletree.getParagraphStylesTree().getRootElement(), true,
						rangeNumber, sourceStyleIdMap, styleIdMapOverride, styleMappings, styleNameMapOverride);
			}
		}
		
		log.debug(STRINGS[63]);
		mergeTree(duplicateStyleHandler, styletree.getCharacterStylesTree().getRootElement(), false,
				rangeNumber, sourceStyleIdMap, styleIdMapOverride, styleMappings, styleNameMapOverride);
				
		log.debug(STRINGS[56]);
		for (Style style : sourceStyles.getStyle() ) {
			
			log.debug(STRINGS[51] + style.getStyleId());
			
			// .. ensure name is not null
			Style.Name name = style.getName();
			if (name==null) {
				log.info(STRINGS[15] + style.getStyleId() + STRINGS[33]);
				name = new Style.Name();
				name.setVal(style.getStyleId() );					
				style.setName(name);
			}  
			
			// Apply any styleId override recorded while merging the trees
			String targetStyleId = resolveStyleId(style.getStyleId(), styleMappings, styleNameMapOverride );
			if (targetStyleId==null) {

				if (log.isDebugEnabled()) {
					log.debug(style.getStyleId() + STRINGS[48]);
				}
				
			} else {
				log.debug(style.getStyleId() + STRINGS[31] + targetStyleId);
				style.setStyleId(targetStyleId);
				
				boolean renameRequired = false;
				if (style.getType().equals(STRINGS[68]) && style.isDefault() ) {
					String styleName = style.getName().getVal();
					if (styleName==null) {
						log.warn( STRINGS[52] + XmlUtils.marshaltoString(style) );
					}
					renameRequired = STRINGS[9].equals(styleName);
					
					if (log.isDebugEnabled()) {
						log.debug(STRINGS[57] + styleName + STRINGS[21] + renameRequired );
					}
				}
				
				if (duplicateStyleHandler==BlockRange.StyleHandler.RENAME_RETAIN || renameRequired) {
					style.getName().setVal(targetStyleId);
				} else {
					log.debug(duplicateStyleHandler.name());					
				}
			}
			
			/*
			 * The new doc should have ONLY ONE default style of each type,
			 * so styles coming from the source are never default. 
			*/			
			if (style.isDefault()) {
				style.setDefault(Boolean.FALSE);
			}
			
			// Now fix up any reference to a styleId which needs renaming
			if (style.getBasedOn()!=null) {
				String val = resolveStyleId(style.getBasedOn().getVal(), styleMappings, styleNameMapOverride );				
				if (val!=null) {									
					style.getBasedOn().setVal(val);
				}
			} 
			if (style.getNext()!=null) {
				String val = resolveStyleId(style.getNext().getVal(), styleMappings, styleNameMapOverride );
				if (val!=null) {					
					style.getNext().setVal(val);
				}
			} 
			if (style.getLink()!=null) {
				String val = resolveStyleId(style.getLink().getVal(), styleMappings, styleNameMapOverride );
				if (val!=null) {					
					style.getLink().setVal(val);
				}
			} 
			
		}
		
		log.debug(STRINGS[0]);
		for (Style style : sourceStyles.getStyle() ) {
			
			// only if name doesn't already exist in the target
			Style candidateByName = styleNameMap.get(style.getName().getVal() );
						
			// If not, add it
			if (candidateByName==null) {
				log.debug(STRINGS[1] + style.getName().getVal() );
				targetStyles.getStyle().add(style);

				styleNameMap.put(style.getName().getVal(), style);
				styleIdMap.put(style.getStyleId(), style);	
				
			} else {

				log.debug(STRINGS[47], style.getName().getVal());
			}	
		}
				
		return styleMappings;
	}

	/**
	 * Looks up the new styleId for a source styleId, preferring styleNameMapOverride
	 * over styleMappings.
	 */
	private String resolveStyleId(String sourceId, Map<String, String> styleMappings, 
			Map<String, String> styleNameMapOverride) {
		
		String val = styleNameMapOverride.get(sourceId);
		if (val!=null) {
			return val;
		}

		return styleMappings.get(sourceId);
	}

	
	private void mergeTree(BlockRange.StyleHandler duplicateStyleHandler,
			Node<StyleTree.AugmentedStyle> node, boolean initialRoot, int rangeNumber,
			Map<String, Style> sourceStyleIdMap,
			Map<String, Style> styleIdMapOverride,
			Map<String, String> styleMappings,
			Map<String, String> styleNameMapOverride) {

		if (node==null) return;
				
		for ( Iterator<Node<StyleTree.AugmentedStyle>> iterator = 
				node.getChildren().iterator(); iterator.hasNext();) {			
			Node<StyleTree.AugmentedStyle> childNode = iterator.next();
							
			if (mergeNode( duplicateStyleHandler, childNode, initialRoot,
					rangeNumber, sourceStyleIdMap, styleIdMapOverride, styleMappings,
					styleNameMapOverride)) {

				mergeTree(duplicateStyleHandler, childNode, true, rangeNumber, 
						sourceStyleIdMap, styleIdMapOverride, styleMappings, styleNameMapOverride);								
			}
		}
		
	}


	private boolean mergeNode(BlockRange.StyleHandler duplicateStyleHandler,
			Node<StyleTree.AugmentedStyle> node, boolean initialRoot, int rangeNumber,
			Map<String, Style> sourceStyleIdMap,
			Map<String, Style> styleIdMapOverride,
			Map<String, String> styleMappings,
			Map<String, String> styleNameMapOverride) {
		
		// Note, we're not concerned about the node's children here
		
		if (node==null) {
			log.debug(STRINGS[43]);
			return false;
		}
		
		Style sourceStyle = node.getData().getStyle();

		// Find the analogous style in the target
		log.debug(STRINGS[6] + sourceStyle.getStyleId() );
		if (sourceStyle.getType().equals(STRINGS[16])) {
			return false;
		}
		
		if (log.isDebugEnabled() ) {
			if (sourceStyle.getName() == null) {
				log.debug(STRINGS[20], sourceStyle.getStyleId(), STRINGS[49]);
			} else {
				log.debug(STRINGS[28], sourceStyle.getStyleId(), sourceStyle.getName().getVal());
			}
		}
		
		Style targetStyleByName = null;
		if (sourceStyle.getName()==null) {
			log.warn(STRINGS[32] + sourceStyle.getStyleId() + STRINGS[8]);
		} else {
			targetStyleByName = styleNameMap.get(sourceStyle.getName().getVal() );
			if (log.isDebugEnabled() && targetStyleByName==null) {
				log.debug(STRINGS[53] + sourceStyle.getName().getVal() );
			}
		}
		
		Style targetStyleById = styleIdMap.get(sourceStyle.getStyleId() );
		
		boolean recordMapping = false;
		boolean overwriteStyleIdOfFirstEncounter = false;
		boolean forceRename = false;
		
		// The default table style is treated specially
		if (sourceStyle.getType().equals(STRINGS[29]) && sourceStyle.isDefault() ) {

			String styleName = sourceStyle.getName().getVal();
			if (styleName==null) {
				log.warn(STRINGS[55] + XmlUtils.marshaltoString(sourceStyle) );
			}
			
			forceRename = STRINGS[62].equals(styleName);
			log.debug(STRINGS[27]);
		}	
		
		if (initialRoot) {
			
			log.debug(STRINGS[37]);
			if (targetStyleByName != null || forceRename) {
				if (targetStyleByName != null) {
					log.debug(STRINGS[11], targetStyleByName.getStyleId(), targetStyleByName.getName().getVal());
				}
				recordMapping = true;
				
				if (duplicateStyleHandler==BlockRange.StyleHandler.USE_EARLIER && targetStyleByName != null) {
					log.debug(STRINGS[7]);
					styleMappings.put(sourceStyle.getStyleId(), targetStyleByName.getStyleId() );
					overwriteStyleIdOfFirstEncounter = true;
				}
			}
			
		} else if (targetStyleByName == null && !forceRename) {
			
			log.debug(STRINGS[22]);
			// Does a style exist with same styleId
			if (targetStyleById==null) {											
				mergeTree(duplicateStyleHandler, node, false, rangeNumber, sourceStyleIdMap,
						styleIdMapOverride, styleMappings, styleNameMapOverride);
				return false;
			}
			log.debug(STRINGS[18], sourceStyle.getStyleId(), targetStyleById.getName().getVal());
			
		} else if (targetStyleByName == null) {
			
			log.debug(STRINGS[10]);
			
		} else if (duplicateStyleHandler==BlockRange.StyleHandler.USE_EARLIER) {
			
			log.debug(STRINGS[24]);
			if (targetStyleByName == targetStyleById) {
				// Nothing to do, except check for style dependencies
				mergeTree(duplicateStyleHandler, node, false, rangeNumber, sourceStyleIdMap,
						styleIdMapOverride, styleMappings, styleNameMapOverride);
				return false;
			}
			
			if (targetStyleById==null) {
				styleIdMapOverride.put(targetStyleByName.getStyleId(), sourceStyle);
				styleMappings.put(sourceStyle.getStyleId(), targetStyleByName.getStyleId() );
				return true;
			}
			
			if (forceRename) {
				log.debug(STRINGS[17]);
			} else {
				log.debug(STRINGS[45], sourceStyle.getStyleId(), targetStyleById.getName().getVal());
			}
			
		} else if (sameStyle(targetStyleByName, sourceStyle) ) {
			
			log.debug(STRINGS[39]);
			mergeTree(duplicateStyleHandler, node, false, rangeNumber, sourceStyleIdMap,
					styleIdMapOverride, styleMappings, styleNameMapOverride);
			return false;
		}
		
		registerStyle(sourceStyle, rangeNumber, sourceStyleIdMap,
				styleIdMapOverride, styleMappings, styleNameMapOverride,
				recordMapping, overwriteStyleIdOfFirstEncounter);			
		
		return true;
	}	
	

	private void registerStyle(Style style,
			int rangeNumber, Map<String, Style> sourceStyleIdMap,
			Map<String, Style> styleIdMapOverride,
			Map<String, String> styleMappings, 
			Map<String, String> styleNameMapOverride,
			boolean recordMapping,
			boolean overwriteStyleIdOfFirstEncounter) {
		
			String target = uniqueStyleId(style.getStyleId(), rangeNumber, sourceStyleIdMap, 
					styleIdMapOverride);			
			log.debug(STRINGS[65] + style.getStyleId() + STRINGS[38] + target);
			
			styleIdMapOverride.put(target, style);
			
			if (overwriteStyleIdOfFirstEncounter) {
				log.debug(STRINGS[2]);
				styleNameMapOverride.put(style.getStyleId(), target);
				return;
			}
			
			styleMappings.put(style.getStyleId(), target);
	}

	public static boolean sameStyle(Style a, Style b) {

		if (a.getStyleId()==null) {
			log.error(STRINGS[13] + XmlUtils.marshaltoString(a));
		}
		log.debug(a.getStyleId() + STRINGS[23] );
		
		// If they have a different base style, they aren't the same
		if (a.getBasedOn() !=null || b.getBasedOn() !=null) {
			
			if (a.getBasedOn() ==null) {				
				if (!b.getBasedOn().getVal().equals(STRINGS[42]) ) {
					log.debug(STRINGS[44] + b.getBasedOn() );				
					return false;
				}
			} else if (b.getBasedOn() ==null) {				
				log.debug(STRINGS[60]);
				return false;
			} else if (!a.getBasedOn().getVal().equals(b.getBasedOn().getVal()) ) {
				log.debug(STRINGS[58]);
				return false;
			}
		}
		
		// If they have a different type, they aren't the same
		if (a.getType()==null || b.getType()==null) {
			log.warn(STRINGS[69]);
			return false;
		} else if (!a.getType().equals(b.getType()) ) {
			log.debug(STRINGS[14]);
			return false;
		}

		if (a.getType().equals(STRINGS[68]) ) {

			// compare these completely
			boolean result = sameMarshalledXml(a, b);
			if (result) {
				log.debug(STRINGS[59]);
				return true;					
			} else {				
				log.debug(STRINGS[54]);
				return false;
			}
		}
		
		if (a.getType().equals(STRINGS[61]) ) {
			if (!pPrEquals(a.getPPr(), b.getPPr() ) ) {
				log.debug(STRINGS[50]);				
				return false;
			}
			log.debug(STRINGS[19]);
		}
		if (!rPrEquals(a.getRPr(), b.getRPr() ) ) {
			log.debug(STRINGS[5]);
			return false;
		}
		
		log.debug(STRINGS[35]);
		log.debug(STRINGS[26]);
		return true;
	}
	
	/**
	 * Compare two styles by marshalling them and comparing them
	 */
    public static boolean sameMarshalledXml(Style a, Style b) {
    	
    	if (a==null ||b==null) {
    		if (a==null && b==null) {
        		return true;        		
        	} else {
        		return false;
        	}
    	}
    	
    	// rsids are cleared (on the styles themselves) so they don't affect the comparison
    	a.setRsid(null);
    	b.setRsid(null);
    	
        String org = XmlUtils.marshaltoString(a, true, true);
        String test = XmlUtils.marshaltoString(b, true, true);

        if (org.equals(test)) {
           return true;
        }

        return false;
    }  	
	
	
    /**
     * Compare two PPr objects by their marshalled XML.
     */
    public static boolean pPrEquals(PPr a, PPr b) {

    	if (a==null ||b==null) {
    		if (a==null && b==null) {
        		return true;
        	} else {
        		// one is null and one isn't
        		return false;
        	}
    	}
    	
        String org = null;
        String test = null;

        org = XmlUtils.marshaltoString(a, true, true);
        test = XmlUtils.marshaltoString(b, true, true);

        log.debug(org);
        log.debug(test);
        
        if (org.equals(test)) {
           return true;
        }

        return false;
	}

	/**
	 * Compare two RPr objects by their marshalled XML.
	 */
    public static boolean rPrEquals(RPr a, RPr b) {

    	if (a==null ||b==null) {
    		if (a==null && b==null) {
        		return true;
        	} else {
        		// one is null and one isn't
        		return false;
        	}
    	}
    	
        String org = null;
        String test = null;

        org = XmlUtils.marshaltoString(a, true);
        test = XmlUtils.marshaltoString(b, true);
        
        if (org.equals(test)) {
           return true;
        }

        return false;
	}
    
    
    public String uniqueStyleId(String newStyleId, int rangeNumber,
    		Map<String, Style> sourceStyleIdMap,
    		Map<String, Style> styleIdMapOverride) {
    	
		int i=1;
		String combinedName = null;
		while (true) {
			if (i>1) {
				combinedName = newStyleId + i + "" + separator + rangeNumber;
			} else {
				combinedName = newStyleId + "" + separator + rangeNumber;
			}
			
			if ( isIdAvailable(combinedName, sourceStyleIdMap,
					styleIdMapOverride) ) {
				return combinedName;
			}
			i++;
		}
    }
    
    public boolean isIdAvailable(String combinedName, 
    		Map<String, Style> sourceStyleIdMap,
    		Map<String, Style> styleIdMapOverride) {
		if ( styleIdMap.get(combinedName)!=null ) {
			return false;
		}
		if ( sourceStyleIdMap.get(combinedName)!=null ) {
			return false;
		}
		if ( styleIdMapOverride.get(combinedName)!=null) {
			return false;
		}
    	return true;
    }
    
	
    public static Style findDefaultStyle(Styles target, String type) {
		for (Style style : target.getStyle() ) {
			if (style.isDefault() 
					&& style.getType().equals(type)) {
				log.debug(STRINGS[46] + style.getName().getVal() + STRINGS[41] + style.getStyleId()
						+ STRINGS[30] + style.getType() + STRINGS[4]);
				return style;
			} 
			
		}
		return null;
	}
	
	public void createDefaultStyle(Styles target, int rangeNumber) {
		
		// Collect styleIds
		Set<String> keys = new HashSet<String>();
		Set<String> names = new HashSet<String>();
		for (Style style : target.getStyle() ) {
			keys.add(style.getStyleId());
			names.add(style.getName().getVal());
		}
		
		String newStyleId = uniqueId(STRINGS[12], rangeNumber, keys);

		Style style = Context.getWmlObjectFactory().createStyle();
		style.setType(STRINGS[3]);
		style.setStyleId(newStyleId);		
		
		String newName = uniqueId(STRINGS[36], rangeNumber, names);
		Style.Name styleName = Context.getWmlObjectFactory().createStyleName();
		styleName.setVal(newName);
		style.setName(styleName);		
		
		style.setDefault(Boolean.TRUE);		
		
		target.getStyle().add(style);    			
		log.debug(STRINGS[64],  newName, newStyleId);		
	}
	
    private String uniqueId(String baseId, int rangeNumber, Set<String> keys) {
    	
		if (!keys.contains(baseId)) {
			return baseId;
		}
		
		int i=1;
		String combinedName = null;
		while (true) {
			if (i>1) {
				combinedName = baseId + i + "" + separator + rangeNumber;
			} else {
				combinedName = baseId + "" + separator + rangeNumber;
			}
			
			if (!keys.contains(combinedName) ) {
				// This is the winner.
				return combinedName;
			}
			i++;
		}
    }
	
}
