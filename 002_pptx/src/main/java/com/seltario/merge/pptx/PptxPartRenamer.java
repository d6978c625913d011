package com.seltario.merge.pptx;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renames the parts reachable from a presentation's slides by inserting an index
 * into their names, updating the relationships and content type overrides to match.
 */
public class PptxPartRenamer {

    protected static Logger logger;


    public PptxPartRenamer(PresentationMLPackage presentationPackage, int renameIndex) {
        this.presentationPackage = presentationPackage;
        this.renameIndex = renameIndex;
    }

    public void processPresentationRelationships() {

        RelationshipsPart rp = presentationPackage.getMainPresentationPart().getRelationshipsPart();

        for (Relationship r : rp.getRelationships().getRelationship()) {

            if (r.getType().equals(strings[18])) {
                logger.info(strings[7] + r.getTarget());

                Part thisPart = rp.getPart(r);

                if (thisPart == null) {
                    logger.error(strings[0] + r.getTarget() );
                    continue;
                }

                if (processedParts.contains(thisPart) ) {
                    logger.warn(strings[36] + r.getTarget() );
                    continue;
                }

                logger.info( strings[14] + r.getTarget() );

                try {

                    PartName oldPN = thisPart.getPartName();

                    PartName newPN = uniquePartName(oldPN);

                    thisPart.rename(newPN);

                    r.setTarget( relativeTarget(presentationPackage.getMainPresentationPart(), thisPart.getPartName().getURI() ) );

                    // Also need to fix [Content_Types].xml
                    presentationPackage.getParts().getParts().put(newPN, thisPart );

                    moveContentTypeOverride(oldPN.getURI(),newPN.getURI());

                } catch (InvalidFormatException e) {
                    logger.error(e.getMessage(), e);
                }

                // Now we can proceed
                processSlide((SlidePart)thisPart );

            } else {
                logger.info(strings[22] + r.getTarget() );
                processPart(rp.getPart(r));
            }
        }

    }

    private  void processSlide(SlidePart sp) {
        processedParts.add(sp);

        logger.info( strings[27] + sp.getPartName() + "\n");

        RelationshipsPart rp = sp.getRelationshipsPart();

        List<Relationship> rels = rp.getRelationships().getRelationship();

        for (Relationship r : rels) {

            logger.info( strings[15] + r.getTarget() );

            if (!(r.getTargetMode() != null && r.getTargetMode().equals(strings[5])) && !r.getType().equals(strings[21])) {

                Part thisPart = rp.getPart(r);
                String oldTargetURL = r.getTarget();

                if (processedParts.contains(thisPart) ) {
                    logger.info(strings[8] + r.getTarget() );
                } else if (thisPart == null) {
                    logger.warn(strings[10] + r.getTarget() );
                    if (logger.isDebugEnabled() ){
                        logger.debug(strings[4], new Throwable());
                    }
                } else {

                    logger.debug(strings[29] + thisPart.getPartName().getName());

                    // don't relocate slides from here
                    if (!r.getType().equals(strings[18])) {

                        PartName oldPN = thisPart.getPartName();

                        try {
                            PartName newPN = uniquePartName(thisPart.getPartName());

                            thisPart.rename(newPN);

                            // Set up new relationship
                            r.setTarget( relativeTarget(sp, thisPart.getPartName().getURI()) );
                            logger.info(oldTargetURL + strings[28] + r.getTarget() );

                            // Also fix [Content_Types].xml
                            presentationPackage.getParts().getParts().put(newPN, thisPart );

                            moveContentTypeOverride(oldPN.getURI(),newPN.getURI());

                        } catch (InvalidFormatException e) {
                            logger.error(e.getMessage(), e);
                        }


                        processPart(thisPart);
                    }
                }
            }

            // Point the notes slide's relationship at this slide's current name
            NotesSlidePart nsp = sp.getNotesSlidePart();
            if (nsp!=null) {

                Relationship notesR = nsp.getRelationshipsPart().getRelationshipByType(strings[18]);

                if (notesR==null ) {
                    logger.info(nsp.getPartName().getName() + strings[17]);
                } else {
                    notesR.setTarget( relativeTarget(nsp, sp.getPartName().getURI()));
                }

            }
        }
    }

    private void processPart(Part part) {
        if (part == null) {
            return;
        }
        if (processedParts.contains(part)) {
            return;
        }
        processedParts.add(part);

        logger.info(strings[13] + part.getPartName());

        RelationshipsPart rp = part.getRelationshipsPart();

        List<Relationship> rels = rp.getRelationships().getRelationship();

        for (Relationship r : rels) {

            logger.info( strings[20] + r.getTarget() );

            if (r.getTargetMode() != null && r.getTargetMode().equals(strings[25])) {
                // external targets are left alone
            } else if (r.getType().equals(strings[16])
                || r.getType().equals(strings[23])) {

                processPart(rp.getPart(r));

            } else if (r.getType().equals(strings[11])
                || r.getType().equals(strings[21])
                || r.getType().equals(strings[35])
                || r.getType().equals(strings[19])
                || r.getType().equals(strings[31])) {

                // these relationship types are not followed

            } else {

                Part thisPart = rp.getPart(r);
                String oldTargetURL = r.getTarget();

                if (processedParts.contains(thisPart) ) {
                    logger.info(strings[37] + r.getTarget() );
                    continue;
                }

                if (thisPart == null) {
                    logger.info(strings[6] + r.getTarget() );

                    // Point the relationship at the name the missing part would get
                    URI resolvedNew = null;
                    try {
                        resolvedNew = URIHelper.resolvePartUri(
                                part.getPartName().getURI(),
                                new URI( r.getTarget() ));
                    } catch (URISyntaxException e) {
                        logger.error(strings[24] + r.getTarget()
                                + strings[9]
                                , e);
                        continue;
                    }
                    try {

                        PartName newPN = uniquePartName(
                                new PartName(resolvedNew, true) );

                        r.setTarget( relativeTarget(part, newPN.getURI()) );

                        logger.info(oldTargetURL
                                + strings[3] + r.getTarget() );

                    } catch (InvalidFormatException invalidEx) {
                        logger.error(strings[2] + resolvedNew, invalidEx);
                    }
                    continue;
                }

                try {
                    PartName oldPN = thisPart.getPartName();

                    PartName newPN = uniquePartName(thisPart.getPartName());

                    thisPart.rename(newPN);

                    // Set up new relationship
                    r.setTarget( relativeTarget(part, thisPart.getPartName().getURI()) );
                    logger.info(oldTargetURL + strings[12] + r.getTarget() );

                    // Also need to fix [Content_Types].xml
                    presentationPackage.getParts().getParts().put(newPN, thisPart );

                    moveContentTypeOverride(oldPN.getURI(),newPN.getURI());

                } catch (InvalidFormatException invalidEx) {
                    invalidEx.printStackTrace();
                }

                processPart(thisPart);

            }
        }
    }

    /**
     * Move the content type override from one part name to another;
     * does nothing if the old part name has no override.
     */
    private void moveContentTypeOverride(URI oldURI,
            URI newURI) {

        ContentTypeManager ctm = presentationPackage.getContentTypeManager();

        // Remove old Override name
        CTOverride o = ctm.getOverrideContentType().remove(oldURI);

        if (o==null) {
            return;
        }

        // Rename
        o.setPartName(newURI.toASCIIString());

        // Add it back again
        ctm.addOverrideContentType(newURI, o);

    }

    /*
     * return the path to target, relative to part
     */
    private String relativeTarget(Part part, URI uriTarget) {

        URI baseURI = part.getPartName().getURI();

        logger.debug(strings[1] + uriTarget + strings[33] + baseURI);

        URI relativized = URIHelper.relativizeURI(baseURI, uriTarget);

        String resultURI = relativized.toString();

        if (baseURI.getPath().equals("")) {
            if (resultURI.startsWith("")) {
                resultURI = resultURI.substring(1);
            }
        }
        logger.debug(strings[38] + resultURI);
        return resultURI;

    }

    PresentationMLPackage presentationPackage;

    protected Set<Part> processedParts = new HashSet<Part>();

    int renameIndex;

    /**
     * Builds a new part name with renameIndex inserted into the old one.
     *
     */
    private PartName uniquePartName(PartName partName)
      throws InvalidFormatException {

        String oldname = partName.getName();

        String newNameBase = oldname.substring(0, oldname.lastIndexOf("") + 1);
        String newNameExt = oldname.substring(oldname.lastIndexOf("") + 1);

        PartName result = new PartName(newNameBase + "" + renameIndex + "" + newNameExt);

        logger.info(oldname + strings[26] + result);

        return result;

    }


    public static void main(String[] args) throws Exception {

        PresentationMLPackage pmlp = (PresentationMLPackage)OpcPackage.load(
                new File(System.getProperty(strings[30]) + strings[39])
        );

        PptxPartRenamer renamer = new PptxPartRenamer(pmlp, 3);
        renamer.processPresentationRelationships();

        SaveToZipFile saver = new SaveToZipFile(pmlp);
        saver.save( new File(System.getProperty(strings[34]) + strings[32]) );

    }
    private static final String[] strings;

    // Decodes the string table: two blocks of length-prefixed segments, each XORed with a 7-entry key
    static {
        String[] decoded = new String[40];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String s = "";
        int length = "".length();
        char c = '\u0012';
        int index = -1;
        boolean lastBlock = false;

        while (length > 0) {
            index++;
            char ac[] = s.substring(index, index + c).toCharArray();
            int k = 0;
            do
            {
                int l;
                switch(k % 7)
                {
                case 0:
                    l = 76;
                    break;

                case 1:
                    l = 40;
                    break;

                case 2:
                    l = 62;
                    break;

                case 3:
                    l = 4;
                    break;

                case 4:
                    l = 106;
                    break;

                case 5:
                    l = 99;
                    break;

                default:
                    l = 59;
                    break;
                }
                ac[k] = (char)(ac[k] ^ l);
                k++;
            } while(k < ac.length);

            decoded[count++] = new String(ac).intern();

            if ((index += c) < length) {
                c = s.charAt(index);
                continue;
            }
            if (lastBlock) {
                break;
            }
            s = "";
            length = "".length();
            c = '\u0007';
            index = -1;
            lastBlock = true;
        }

        strings = decoded;
        logger = LoggerFactory.getLogger(PptxPartRenamer.class);
    }
}
