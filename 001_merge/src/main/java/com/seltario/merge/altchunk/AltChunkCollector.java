package com.seltario.merge.altchunk;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.CTAltChunk;

/**
 * Find every CTAltChunk in the document
 * 
 *
 */
public class AltChunkCollector extends TraversalUtil.CallbackImpl {
	
	@Override
	public java.util.List<Object> apply(Object o) {

		if ( o instanceof CTAltChunk ) { 
			
			getChunks().add(new AltChunkEntry((CTAltChunk)o));
		}
		
		return null;
		
	}
	
	// Encapsulate a slot for an CTAltChunk, together with the 
	// parent so we can find where it actually occurs
	public static class AltChunkEntry {
		
		AltChunkEntry(CTAltChunk chunk) { setChunk(chunk); this.parent = chunk.getParent(); }
		
		Object parent;

		private CTAltChunk chunk;
		public CTAltChunk getChunk() {
			return chunk;
		}
		public void setChunk(CTAltChunk chunk) {
			this.chunk = chunk;
		}
		
	}
	
	
	private List<AltChunkEntry> chunks = new ArrayList<AltChunkEntry>();
	public java.util.List<AltChunkEntry> getChunks() {
		return chunks;
	}


}
