/*
 * Merges structured document tags in a docx4j document body: content held in one kind of tagged
 * block replaces a matching placeholder block elsewhere. SdtBlockCollector walks the body and
 * files tagged blocks into two maps by the parameters in their tag query strings. It also records,
 * in document order, the placeholder keys and the section properties of paragraphs. merge then
 * goes through that ordered list, splices each source block's content in place of its placeholder,
 * and removes the source block from its own parent. contentOf and ContentList turn a parent
 * SdtBlock into a ContentAccessor, so both splicing steps can edit it the same way.
 */
package com.seltario.merge.sdt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.model.sdt.QueryString;
import org.docx4j.wml.Body;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdtContentMerger {

	protected static Logger log = LoggerFactory
			.getLogger(SdtContentMerger.class);

	/**
	 * Holds the log texts and reflective method names used below, looked up by fixed index; the
	 * table is filled once when the class loads.
	 */
	private static final String[] STRINGS;

	// Decodes the string table used by this class
	static {
		String[] table = new String[38];
		// Every one of the 38 slots starts filled, so an index that no decoded run reaches yields
		// a string rather than null.
		java.util.Arrays.fill(table, "");
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// Length of the first run; every later run takes its length from the single char just
		// before it, which is why offset is advanced past that char at the top of the loop.
		char partLength = '\u0013';
		int offset = -1;
		boolean secondPart = false;
		while (dataLength > 0) {
			offset++;
			char[] chars = data.substring(offset, offset + partLength)
					.toCharArray();
			int j = 0;
			do {
				int mask;
				// Each char of a run is XORed with a mask picked by its position in the run, with
				// the masks repeating every seven positions and restarting at each run.
				switch (j % 7) {
				case 0:
					mask = 22;
					break;
				case 1:
					mask = 42;
					break;
				case 2:
					mask = 25;
					break;
				case 3:
					mask = 72;
					break;
				case 4:
					mask = 48;
					break;
				case 5:
					mask = 40;
					break;
				default:
					mask = 25;
					break;
				}
				chars[j] = (char) (chars[j] ^ mask);
				j++;
			} while (j < chars.length);
			table[count++] = new String(chars).intern();
			offset += partLength;
			if (offset < dataLength) {
				partLength = data.charAt(offset);
				continue;
			}
			// After the first source is used up, decoding switches once to a second source with
			// its own starting run length, and stops when that source is used up too.
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			partLength = ')';
			offset = -1;
			secondPart = true;
		}
		STRINGS = table;
	}

	/**
	 * Presents a plain list as a ContentAccessor; getContent hands back the wrapped list itself,
	 * so edits made through it change that list.
	 */
	static class ContentList implements ContentAccessor {
		List items;

		ContentList(List items) {
			this.items = items;
		}

		@Override
		public List<Object> getContent() {
			return items;
		}
	}

	/**
	 * Gathers tagged SdtBlocks during a traversal and records each one with the parent it was
	 * found under, which is the list merge later edits.
	 */
	static class SdtBlockCollector extends TraversalUtil.CallbackImpl {
		Map<String, SdtBinding> byAlias;
		Map<String, SdtBinding> byTag;
		/**
		 * Mixes placeholder keys (String) and SectPr objects in document order; merge relies on
		 * this order to find the section a placeholder falls in.
		 */
		List<Object> keys;
		/**
		 * Parent of the element currently passed to apply; walkJAXBElements sets it just before
		 * each call.
		 */
		Object root;

		private static final String[] PARAM_NAMES;

		// Decodes the query string parameter names
		static {
			String[] table = new String[4];
			java.util.Arrays.fill(table, "");
			int count = 0;
			String data = "";
			int dataLength = data.length();
			char partLength = '\u0016';
			int offset = -1;
			boolean secondPart = false;
			while (dataLength > 0) {
				offset++;
				char[] chars = data.substring(offset, offset + partLength)
						.toCharArray();
				int j = 0;
				do {
					int mask;
					switch (j % 7) {
					case 0:
						mask = 43;
						break;
					case 1:
						mask = 34;
						break;
					case 2:
						mask = 93;
						break;
					case 3:
						mask = 122;
						break;
					case 4:
						mask = 104;
						break;
					case 5:
						mask = 121;
						break;
					default:
						mask = 53;
						break;
					}
					chars[j] = (char) (chars[j] ^ mask);
					j++;
				} while (j < chars.length);
				table[count++] = new String(chars).intern();
				offset += partLength;
				if (offset < dataLength) {
					partLength = data.charAt(offset);
					continue;
				}
				if (secondPart) {
					break;
				}
				data = "";
				dataLength = data.length();
				partLength = '\u0019';
				offset = -1;
				secondPart = true;
			}
			PARAM_NAMES = table;
		}

		SdtBlockCollector() {
			byAlias = new HashMap<>();
			byTag = new HashMap<String, SdtBinding>();
			keys = new ArrayList<>();
		}

		public List<Object> apply(Object o) {

			if (o instanceof SdtBlock //
					&& ((SdtBlock) o).getSdtPr() != null//
					&& ((SdtBlock) o).getSdtPr().getTag() != null) {

				SdtBlock block = (SdtBlock) o;
				Tag tag = block.getSdtPr().getTag();
				QueryString qs = new QueryString();
				HashMap<String, String> map = qs.parseQueryString(tag.getVal(),
						true);

				// A tag with the placeholder parameter goes to byTag and adds its key to keys;
				// otherwise a tag with the source parameter goes to byAlias; a tag with neither is
				// ignored.
				if (map.containsKey(PARAM_NAMES[2])) {
					String alt = map.get(PARAM_NAMES[3]);

					// A repeated key replaces the earlier map entry, but keys still gets one entry
					// for each occurrence.
					byTag.put(alt, new SdtBinding(block, root));
					keys.add(alt);
				} else if (map.containsKey(PARAM_NAMES[0])) {
					byAlias.put(map.get(PARAM_NAMES[1]), new SdtBinding(block, root));
				}

			} else if (o instanceof P) {

				P p = (P) o;
				if (p.getPPr() != null//
						&& p.getPPr().getSectPr() != null) {
					// Paragraph-level section breaks are recorded between the keys so each
					// placeholder can later find the section that ends after it.
					keys.add(p.getPPr().getSectPr());
				}
			}

			// We want to keep searching for SdtBlock in this one
			return null;
		}

		@Override
		public void walkJAXBElements(Object parent) {

			List children = getChildren(parent);
			if (children != null) {

				for (Object o : children) {
					o = XmlUtils.unwrap(o);

					// Records the direct parent, so an SdtBinding built in apply knows which list
					// holds its block.
					root = parent;
					apply(o);

					if (shouldTraverse(o)) {
						walkJAXBElements(o);
					}
				}
			}
		}

		static class SdtBinding {
			SdtBlock block;
			Object context;

			SdtBinding(SdtBlock block, Object context) {
				this.block = block;
				this.context = context;
			}
		}
	}

	/**
	 * Returns the first SectPr at or after index from, or null if none follows. Example: with keys
	 * ["a", sect1, "b", bodySect], from 0 gives sect1 and from 2 gives bodySect.
	 */
	private static SectPr findSectPr(List<Object> keys, int from) {
		for (int i = from; i < keys.size(); i++) {
			if (keys.get(i) instanceof SectPr) {
				return (SectPr) keys.get(i);
			}
		}

		return null;
	}

	public static void merge(Document document) {

		Body body = document.getBody();

		List<Object> content = body.getContent();

		// Search body for the SdtBlocks
		SdtBlockCollector collector = new SdtBlockCollector();
		new TraversalUtil(content, collector);

		log.info(STRINGS[29] + collector.byTag.keySet().size()
				+ STRINGS[21]);

		// The body's own section properties close the last section, so they go at the end of keys
		// after the traversal.
		if (body.getSectPr() != null) {
			collector.keys.add(body.getSectPr());
		}
		
		int keyIndex = -1;
		for (Object key : collector.keys) {

			// Counts SectPr entries too, so keyIndex always matches the position of key in
			// collector.keys.
			keyIndex++;
			if (key instanceof SectPr) {
				continue;
			}
			String s = (String) key;

			SdtBlockCollector.SdtBinding aliasBinding = collector.byAlias.get(s);

			// A placeholder with no matching source block is left as it is.
			if (aliasBinding == null) {
				
				log.error(STRINGS[24] + s);
				continue;
			}
			List<Object> subtree = aliasBinding.block.getSdtContent()
					.getContent();

			log.debug(STRINGS[27] + XmlUtils.marshaltoString(aliasBinding.block));

			if (aliasBinding.block.getSdtPr() != null
					&& aliasBinding.block.getSdtPr().getTag() != null
					&& aliasBinding.block.getSdtPr().getTag().getVal() != null) {
				// A source whose tag contains the marker text gets the section properties of the
				// section it sits in, copied onto a new paragraph at the front of its content.
				if (aliasBinding.block.getSdtPr().getTag().getVal()
						.contains(STRINGS[25])) {

					log.debug(STRINGS[31]);

					// Find the sectionPr for this section
					SectPr sectPr = findSectPr(collector.keys, keyIndex);

					if (sectPr == null) {
						log.warn(STRINGS[16]);
					} else {
						log.warn(STRINGS[12]);

						// Create a p with this sectPr
						org.docx4j.wml.P p = new org.docx4j.wml.P();
						org.docx4j.wml.PPr pPr = new org.docx4j.wml.PPr();
						pPr.setSectPr(sectPr);
						p.setPPr(pPr);

						// Add it to the content
						subtree.add(0, p); // as the first item
					}

				}
			}

			log.debug(STRINGS[0] + subtree.size());

			SdtBlockCollector.SdtBinding tagBinding = collector.byTag.get(s);
			log.info(STRINGS[23] + s + STRINGS[28]
					+ tagBinding.context.getClass().getName());

			// The recorded parent is used directly if it is a ContentAccessor, or through
			// contentOf if it is an SdtBlock; other parent types are handled by the branches
			// below.
			ContentAccessor tagAccessor = null;
			if (tagBinding.context instanceof ContentAccessor) {
				tagAccessor = (ContentAccessor) tagBinding.context;
			} else if (tagBinding.context instanceof SdtBlock) {
				tagAccessor = contentOf((SdtBlock) tagBinding.context);
			}
			if (tagAccessor != null) {
				log.debug(STRINGS[5]);

				int pos = tagAccessor.getContent()
						.indexOf(tagBinding.block);

				// rather than bother with a modified TraversalUtil, just
				// do a search again!
				if (pos == -1) {
					log.info(STRINGS[36]);
					int i = 0;
					for (Object e : tagAccessor.getContent()) {
						e = XmlUtils.unwrap(e);

						if (e.equals(tagBinding.block)) {
							pos = i;
							break;
						}
						i++;
					}
				}

				if (pos == -1) {
					log.error(STRINGS[6]);
					// Returning here stops the whole merge: keys already handled stay merged and
					// later keys are left untouched.
					return;
				}
				log.warn(STRINGS[3] + pos);

				// Replaces the placeholder block with the source items at the same index, keeping
				// their order.
				tagAccessor.getContent().remove(pos);
				boolean added = tagAccessor.getContent().addAll(pos,
						subtree);

				// addAll returns false only when the list is unchanged, meaning the source block
				// had no content.
				if (!added) {
					log.warn(STRINGS[2]);
				}

				if (log.isDebugEnabled()) {

					// just for debug ..

					if (subtree.size() > 0) {
						Object first = XmlUtils
								.unwrap(subtree.get(0));
						log.info(STRINGS[34]
								+ first.getClass().getName());
					}

					if (tagBinding.context instanceof SdtBlock) {
						SdtBlock tagBlock = (SdtBlock) tagBinding.context;
						Object parent = tagBlock.getParent();

						if (parent != null) {
							log.info(STRINGS[9]
									+ parent.getClass().getName());
							log.info(STRINGS[18]
									+ XmlUtils.unwrap(parent).getClass()
											.getName());
						}
					}

					try {

						String xml = XmlUtils.marshaltoString(tagBinding.context);
						log.debug(STRINGS[33] + xml);

					} catch (RuntimeException re) {
						// Logs the cause of a marshalling failure; the document has already been
						// changed at this point.
						Throwable t = re.getCause();
						log.error(t.getMessage(), t);

					}

				}

			} else if (tagBinding.context instanceof ArrayList) {
				log.debug(STRINGS[20]);
				ArrayList list = (ArrayList) tagBinding.context;

				int pos = list.indexOf(tagBinding.block);

				// rather than bother with a modified TraversalUtil, just
				// do a search again!
				if (pos == -1) {
					log.info(STRINGS[22]);
					int i = 0;
					for (int z = 0; z < list.size(); z++) {

						Object e = XmlUtils.unwrap(list.get(z));

						if (e.equals(tagBinding.block)) {
							pos = i;
							break;
						}
						i++;
					}
				}

				if (pos == -1) {
					log.error(STRINGS[26]);
					return;
				}
				log.warn(STRINGS[7] + pos);

				list.remove(pos);
				list.addAll(pos, subtree);
			} else {
				log.warn(STRINGS[13]
						+ tagBinding.context.getClass().getName());
				continue;
			}

			log.info(STRINGS[32] + s + STRINGS[17]
					+ aliasBinding.context.getClass().getName());

			// The source items now sit where the placeholder was, so the source block itself is
			// removed from its own parent.
			ContentAccessor aliasAccessor = null;
			if (aliasBinding.context instanceof ContentAccessor) {
				aliasAccessor = (ContentAccessor) aliasBinding.context;
			} else if (aliasBinding.context instanceof SdtBlock) {
				aliasAccessor = contentOf((SdtBlock) aliasBinding.context);
			}

			if (aliasAccessor != null) {
				log.debug(STRINGS[19]);

				int pos = aliasAccessor.getContent()
						.indexOf(aliasBinding.block);

				// rather than bother with a modified TraversalUtil, just
				// do a search again!
				if (pos == -1) {
					log.info(STRINGS[22]);
					int i = 0;
					for (Object e : aliasAccessor.getContent()) {
						e = XmlUtils.unwrap(e);

						if (e.equals(aliasBinding.block)) {
							pos = i;
							break;
						}
						i++;
					}
				}

				if (pos == -1) {
					log.error(STRINGS[26]);
					return;
				}
				log.warn(STRINGS[8] + pos);

				aliasAccessor.getContent().remove(pos);

			} else if (aliasBinding.context instanceof ArrayList) {
				log.debug(STRINGS[30]);
				ArrayList list = (ArrayList) aliasBinding.context;

				int pos = list.indexOf(aliasBinding.block);

				// rather than bother with a modified TraversalUtil, just
				// do a search again!
				if (pos == -1) {
					log.info(STRINGS[22]);
					int i = 0;
					for (int z = 0; z < list.size(); z++) {

						Object e = XmlUtils.unwrap(list.get(z));

						if (e.equals(aliasBinding.block)) {
							pos = i;
							break;
						}
						i++;
					}
				}

				if (pos == -1) {
					log.error(STRINGS[26]);
					return;
				}
				log.warn(STRINGS[14] + pos);

				list.remove(pos);
			} else {
				log.warn(STRINGS[35]
						+ aliasBinding.context.getClass().getName());
			}

		}
	}

	/**
	 * Finds an SdtBlock's content by reflection and returns it as a ContentAccessor, or null when
	 * the method's return type matches neither expected form or a reflective call fails.
	 */
	private static ContentAccessor contentOf(SdtBlock o) {

		try {
			// Look up the content accessor reflectively
			Method m = SdtBlock.class.getMethod(STRINGS[15]);

			// If the looked-up method already returns a ContentAccessor, its result is used
			// directly.
			if (m.getReturnType().equals(ContentAccessor.class)) {
				log.debug(STRINGS[4]);

				return (ContentAccessor) m.invoke(o);

			} else if (m.getReturnType().getName().equals(STRINGS[1])) {
				log.debug(STRINGS[10]);

				SdtContent content = o.getSdtContent();

				Method contentGetter = content.getClass().getMethod(STRINGS[37]);
				List<Object> list = (List<Object>) contentGetter.invoke(content);

				return new ContentList(list);

			} else {
				log.error(STRINGS[11]
						+ m.getReturnType().getName(), new Throwable());
				return null;
			}

		} catch (Exception e) {
			// Any reflective failure is logged and ends in null, which makes merge fall through to
			// its other parent checks.
			log.error(e.getMessage(), e);
		}

		return null;

	}
}
