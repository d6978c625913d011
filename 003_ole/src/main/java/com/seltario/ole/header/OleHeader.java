/*
 * Parses a 28-byte little-endian header from the start of a raw OLE object into eight fields, and
 * exposes only the version and the size.
 */
package com.seltario.ole.header;

import com.seltario.ole.OLEException;

import org.docx4j.org.apache.poi.util.LittleEndian;

public class OleHeader {

	        public OleHeader(byte[] rawObject) throws OLEException {
	            int offset = 0;
	            // Arrays longer than 28 bytes are accepted, and the bytes past the header are
	            // ignored here.
	            if(rawObject.length < 28)
	                throw new OLEException(shortHeaderMessage);
	            version = LittleEndian.getShort(rawObject, offset);
	            offset += 2;
	            flags = LittleEndian.getInt(rawObject, offset);
	            offset += 4;
	            type = LittleEndian.getShort(rawObject, offset);
	            offset += 2;
	            size = LittleEndian.getInt(rawObject, offset);
	            offset += 4;
	            // The local offset shadows the field of the same name, so this. is needed to store
	            // the value read instead of overwriting the cursor.
	            this.offset = LittleEndian.getInt(rawObject, offset);
	            offset += 4;
	            reserved1 = LittleEndian.getInt(rawObject, offset);
	            offset += 4;
	            reserved2 = LittleEndian.getInt(rawObject, offset);
	            offset += 4;
	            reserved3 = LittleEndian.getInt(rawObject, offset);
	            offset += 4;
	        }

	        /**
	         * Widens the stored short with sign extension, so raw bytes FF FF are returned as -1.
	         */
	        public int getVersion() {
	            return version;
	        }

	        public int getSize() {
	            return size;
	        }

	        private short version;
	        private int flags;
	        private short type;
	        private int size;
	        private int offset;
	        private int reserved1;
	        private int reserved2;
	        private int reserved3;
	        private static final String shortHeaderMessage;

	        // XOR-decodes the obfuscated message text
	        static {
	            // XORs each character with one of seven key values chosen by its index modulo 7,
	            // and the result is interned as the message used when a header is too short.
	            char[] chars = "".toCharArray();
	            int index = 0;
	            while (index < chars.length) {
	                int key;
	                switch (index % 7) {
	                    case 0:
	                        key = 121;
	                        break;
	                    case 1:
	                        key = 6;
	                        break;
	                    case 2:
	                        key = 99;
	                        break;
	                    case 3:
	                        key = 124;
	                        break;
	                    case 4:
	                        key = 37;
	                        break;
	                    case 5:
	                        key = 74;
	                        break;
	                    default:
	                        key = 127;
	                        break;
	                }
	                chars[index] = (char) (chars[index] ^ key);
	                index++;
	            }
	            shortHeaderMessage = new String(chars).intern();
	        }

}
