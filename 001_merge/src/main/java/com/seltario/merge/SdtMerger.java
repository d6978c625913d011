/*
 * Walks a content list, gathers the properties of every block, run, row and cell content control,
 * and calls setId() on any whose id matches one already recorded. The id map lives as long as the
 * merger, so successive calls share it and duplicates across several content lists are caught.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.model.datastorage.OpenDoPEHandler;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.wml.CTSdtCell;
import org.docx4j.wml.CTSdtRow;
import org.docx4j.wml.Id;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SdtRun;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdtMerger {
	
    protected static Logger logger = LoggerFactory.getLogger(SdtMerger.class);

	/**
	 * The map holds the first properties seen for each id. A re-assigned id is never added to it.
	 */
	private HashMap<BigInteger, SdtPr> sdtPrById = new HashMap<BigInteger, SdtPr>();

	void collectSdtPrs(List<SdtPr> sdtPrs,  List<Object> contentList) throws InvalidFormatException {
		
		SdtPrCollector collector = new SdtPrCollector();
		new TraversalUtil(contentList, collector);
		
		
		// Now compare ids
		for( SdtPr sdtPr : collector.sdtPrs) {
			
			Id id = sdtPr.getId();
			if (id==null || id.getVal()==null) {
				
				// Content controls without an id are left as they are
				continue;
			} else if (sdtPrById.containsKey(sdtPr.getId().getVal())) {
				
				// Id already seen, so give this one a fresh id
				sdtPr.setId();
				
			} else {
				// A later duplicate of this id leaves the map pointing at this first occurrence.
				sdtPrById.put(sdtPr.getId().getVal(), sdtPr);
			}
			
		}
		
		// Every collected entry is appended, including those without an id.
		sdtPrs.addAll(collector.sdtPrs);
		
	}

	static class SdtPrCollector extends TraversalUtil.CallbackImpl {
		
		List<SdtPr> sdtPrs = new ArrayList<SdtPr>(); 

		public List<Object> apply(Object o) {
			
			if (o instanceof SdtBlock
					|| o instanceof SdtRun
					|| o instanceof CTSdtRow
					|| o instanceof CTSdtCell) {
				
				// Controls that carry no properties yield null and are skipped.
				SdtPr sdtPr = OpenDoPEHandler.getSdtPr(o);
				if (sdtPr!=null) {
					sdtPrs.add(sdtPr);							
				} 				
			}
			
			return null;
			
			
		}
		
		
	}
}
