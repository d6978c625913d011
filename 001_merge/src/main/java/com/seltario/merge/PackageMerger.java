/*
 * Gathers the parts reachable from a container part through its relationships parts and copies
 * them into a WordprocessingMLPackage. Each part is cloned according to its type, and each cloned
 * relationships part is reattached to its source part. A clone whose name is already taken is
 * renamed. collectParts builds a flat list in which a relationships part comes before the parts it
 * targets, and copyParts depends on that order because it binds each following part to the most
 * recent relationships part, held in currentRelationships. A static string table, decoded in the
 * static initializer together with the logger, supplies log text and the content-type and
 * target-mode values used in comparisons.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ActiveXControlXmlPart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.VbaDataPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.relationships.Relationships;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageMerger {
	
	/**
	 * Assigned at the end of the static initializer, after the string table it logs from.
	 */
	protected static Logger log;
	/**
	 * Nesting of relationships parts during a walk; each method pushes on entry and pops before
	 * returning.
	 */
	private LinkedList<RelationshipsPart> relationshipStack = new LinkedList<RelationshipsPart>();
	/**
	 * Cloned relationships part that later non-relationships parts in copyParts are bound to;
	 * replaced whenever a relationships part appears in the list.
	 */
	private RelationshipsPart currentRelationships;
	/**
	 * Keyed by the source relationships part's name and kept across copyParts calls, so a
	 * relationships part listed more than once reuses one clone.
	 */
	private HashMap<PartName, RelationshipsPart> relationshipsByPart = new HashMap<PartName, RelationshipsPart>();

	/**
	 * Returns an empty list when the container has no relationships part; otherwise the list
	 * starts with that part, then each target followed by whatever collectPartsFrom gathers
	 * beneath it.
	 */
	public List<Part> collectParts(Part container) throws Docx4JException {
		List<Part> parts = new ArrayList<Part>();
		RelationshipsPart rp = container.getRelationshipsPart();
		if (rp == null) {
			return parts;
		}
		parts.add(rp);
		relationshipStack.push(rp);
		log.debug(strings[0]);
		Relationships relationships = rp.getJaxbElement();
		for (Relationship relationship : relationships.getRelationship()) {

			// Relationships with target mode strings[6] are skipped, so getPart is never called
			// for them.
			if (relationship.getTargetMode() != null
					&& relationship.getTargetMode().equals(strings[6])) {
				continue;
			}

			Part p = rp.getPart(relationship);
			parts.add(p);
			collectPartsFrom(parts, p.getRelationshipsPart());
		}
		relationshipStack.pop();
		return parts;
	}

	/**
	 * Works in two passes over the same relationships: first every direct target is added, then
	 * each target's own relationships part is walked. For example, rp with targets A and B, where
	 * A has relationships R with target C, yields rp, A, B, R, C.
	 */
	private void collectPartsFrom(List<Part> parts, RelationshipsPart rp)
			throws Docx4JException {
		if (rp == null) {
			return;
		}
		parts.add(rp);
		relationshipStack.push(rp);
		Relationships relationships = rp.getJaxbElement();
		for (Relationship relationship : relationships.getRelationship()) {
			if (relationship.getTargetMode() != null
					&& relationship.getTargetMode().equals(strings[13])) {
				log.debug(relationship.getTarget() + strings[7]);
				continue;
			} else {
				parts.add(rp.getPart(relationship));
			}
			log.debug(strings[14] + rp.getPart(relationship).getPartName().getName());
		}
		relationships = rp.getJaxbElement();
		for (Relationship relationship : relationships.getRelationship()) {
			if (relationship.getTargetMode() != null
					&& relationship.getTargetMode().equals(strings[13])) {
				log.debug(relationship.getTarget() + strings[8]);
				continue;
			} else {
				log.debug(strings[9] + relationship.getTarget() );
			}
			
			
			// A null child means the target has no outgoing relationships, so the recursion stops
			// there.
			RelationshipsPart child = rp.getPart(relationship).getRelationshipsPart();
			if (child!=null) {
				collectPartsFrom(parts, child);
			}
		}
		relationshipStack.pop();
		// Appends the enclosing relationships part again, so that copyParts, on reaching it,
		// switches currentRelationships back to that part's cached clone before later siblings are
		// copied.
		parts.add(relationshipStack.peek());
	}

	public void copyParts(WordprocessingMLPackage pkg, List<Part> parts,
			Map<PartName, PartName> sourceToDest) throws Docx4JException,
			JAXBException {
		// An empty list returns without changing currentRelationships.
		if (parts.isEmpty()) {
			return;
		}

		Part clone = null;
		RelationshipsPart clonedRp = null;
		PartName newPartName;
		for (Part part : parts) {
			log.debug(strings[2] + part.getPartName());
			String contentType = part.getContentType();
			if (contentType.equals(strings[11])) {
				// Parts with content type strings[11] are handled as relationships parts, as the
				// cast shows.
				clonedRp = relationshipsByPart.get(part.getPartName());
				if (clonedRp == null) {
					clonedRp = PartCloner
							.cloneRelationshipsPart((RelationshipsPart) part);
					relationshipsByPart.put(part.getPartName(), clonedRp);
				}
				currentRelationships = clonedRp;
				PartName sourcePartName = ((RelationshipsPart) part)
						.getSourceP().getPartName();
				// sourceToDest holds renames made by earlier name clashes, so the relationships go
				// to the renamed copy; a null map turns this off.
				if (sourceToDest != null) {
					PartName destPartName = sourceToDest.get(sourcePartName);
					if (destPartName != null) {
						sourcePartName = destPartName;
					}
				}
				// The source part must already be in pkg, copied earlier in this list or present
				// beforehand, because the lookup result is used without a check.
				Part existingPart = pkg.getParts().get(sourcePartName);
				existingPart.setRelationships(clonedRp);
				clonedRp.setSourceP(existingPart);
				continue;
			}
			
			// The first matching type decides which PartCloner method is used.
			if (part instanceof JaxbXmlPart) {
				clone = PartCloner.cloneJaxbXmlPart((JaxbXmlPart) part);
			} else if (part instanceof JaxbDmlPart) {
				clone = PartCloner.cloneJaxbDmlPart((JaxbDmlPart) part);
			} else if (part instanceof BinaryPart) {
				clone = PartCloner.cloneBinaryPart((BinaryPart) part);
			} else if (part instanceof CustomXmlDataStoragePart) {
				clone = PartCloner
						.cloneCustomXmlDataStoragePart((CustomXmlDataStoragePart) part);
			} else if (part instanceof CustomXmlDataStoragePropertiesPart) {
				clone = PartCloner
						.cloneJaxbXmlPart((JaxbXmlPart) part);
			} else if (!(part instanceof DefaultXmlPart)){
				if (part instanceof ActiveXControlXmlPart 
						|| part instanceof VbaDataPart) {
					// cloned as plain XML parts
				} else {
					log.error(strings[10] + part.getPartName().getName());
					continue;
				}
				clone = PartCloner.cloneXmlPart((XmlPart) part);
			} else {
				clone = PartCloner.cloneXmlPart((XmlPart) part);
				
			}
			
			// Finds the relationship in the current relationships clone that targets this part's
			// name; if there is none, the relationships XML is logged and an exception stops the
			// remaining parts.
			clone.setOwningRelationshipPart(currentRelationships);
			Relationship clonedRelationship = RelationshipFinder
					.findRelationship(currentRelationships, part.getPartName());
			if (clonedRelationship == null) {
				log.error(strings[12] + part.getPartName());
				log.error(XmlUtils.marshaltoString(
						currentRelationships.getJaxbElement(), true, Context.jcRelationships));
				throw new Docx4JException(strings[4] + part.getPartName());
			} else {
				clone.setSourceRelationship(clonedRelationship);
			}

			PartName clonePartName = clone.getPartName();
			Part existingPart = pkg.getParts().get(clonePartName);
			// On a name clash the clone gets a unique name, the rename is recorded for later
			// relationships parts, and the relationship target is rewritten relative to the owning
			// relationships part's source URI.
			if (existingPart != null) {
				log.debug(strings[3] + clonePartName.toString()
						+ strings[5]);
				String namePart = clonePartName.getName();
				String extPart = "";
				if (namePart.indexOf(extPart) > 0) {
					extPart = ""
							+ clone.getPartName().getExtension();
					namePart = namePart.substring(0,
							namePart.indexOf("") - 1);
				}
				newPartName = uniquePartName(namePart, extPart, pkg.getParts()
						.getParts());
				if (sourceToDest != null) {
					sourceToDest.put(clonePartName, newPartName);
				}
				PartRenamer.renamePart(clone, newPartName);

				URI sourceURI = newPartName.getURI();
				URI relationshipsURI = clone.getOwningRelationshipPart()
						.getSourceURI();
				String relativeURLString = URIHelper.relativizeURI(relationshipsURI, sourceURI).toString();
				if (relationshipsURI.getPath().equals("")) {
					if (relativeURLString.startsWith("")) {
						relativeURLString = relativeURLString.substring(1);
					}
				}
				clonedRelationship.setTarget(relativeURLString);
			}
			// Registered in the package's part map before it is linked to pkg and attached.
			pkg.getParts().put(clone);

			clone.setPackage(pkg);
			PartAttacher.attachPart(pkg, clone);
			log.debug(strings[1] + clone.getPartName().getName());
		}
	}

	/**
	 * Tries nameBase+extension first, then nameBase+2+extension, then 3, and so on, returning the
	 * first name absent from currentSet; the suffix 1 is never used. For example, if image.png and
	 * image2.png are both taken, image3.png is returned.
	 */
	static PartName uniquePartName(String nameBase, String defaultExtension,
			HashMap<PartName, Part> currentSet) throws InvalidFormatException {
		int runner = 1;
		boolean unique = true;
		PartName newGuess = null;

		do {
			if (runner > 1) {
				unique = false;
				newGuess = new PartName(nameBase + runner + defaultExtension);
			}
			if (unique) {
				newGuess = new PartName(nameBase + defaultExtension);
			}
			if (currentSet.get(newGuess) == null) {
				break;
			}
			runner++;
		} while (true);
		return newGuess;
	}

	private static final String[] strings;
	static {
		// decodes the string table: length-prefixed chunks, each XOR-ed with a 7-value key
		String[] decoded = new String[15];
		// Slots not reached by the decoder stay non-null.
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 16;
		// pos is incremented before each read, so starting at -1 makes the first chunk begin at
		// index 0 and each later chunk begin just after its length character.
		int pos = -1;
		boolean lastBlock = false;
		
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				int key;
				// The key repeats every seven characters, so characters 0 and 7 use the same
				// value.
				switch (k % 7) {
				case 0: key = 26; break;
				case 1: key = 73; break;
				case 2: key = 6; break;
				case 3: key = 19; break;
				case 4: key = 41; break;
				case 5: key = 8; break;
				default: key = 54; break;
				}
				chars[k] ^= key;
			} while (++k < chars.length);
			decoded[count++] = new String(chars).intern();
			
			pos += chunkLength;
			if (pos < dataLength) {
				// The character just after a chunk gives the length of the next chunk.
				chunkLength = data.charAt(pos);
				continue;
			}
			// Decoding stops once the second block has been used up.
			if (lastBlock) {
				break;
			}
			// the second block starts with 8-character chunks
			data = "";
			dataLength = data.length();
			chunkLength = 8;
			pos = -1;
			lastBlock = true;
		}
		
		strings = decoded;
		log = LoggerFactory.getLogger(PackageMerger.class);
	}
}
