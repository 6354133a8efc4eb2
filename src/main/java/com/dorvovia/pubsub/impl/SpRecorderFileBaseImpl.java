/*
 * Writes a recording file. open creates or truncates the file named by name. writeHeader then
 * writes a version string, the byte-order word and a length-prefixed metadata area that describes
 * each stream and its columns. writeBinaryRecord adds one framed entry per data block until the
 * record limit is reached. Every multi-byte number goes through small scratch buffers set to the
 * chosen byte order, and the synchronized methods share these buffers. close flushes and releases
 * the stream, after which writes return -674.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDefinition;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Writes the recorded stream data and its metadata to a file.
 */

class SpRecorderFileBaseImpl {

	private SpPlatformBaseImpl spPlatformBaseImpl = null;
	private String name = null;
	private FileOutputStream recfptr;
	private ByteOrder byteOrder;
	private long maxNumRecords;
	/**
	 * Counts data records, not blocks: a transaction block adds its inner record count. open
	 * resets it to zero.
	 */
	private long numRecordsRecorded = 0;
	/**
	 * Each byte array is wrapped by a ByteBuffer in the file's byte order and viewed as a long,
	 * int or short buffer, so an absolute put into the view fills the array ready to write; with
	 * little-endian order, putting 1 into ib leaves intBytes as 1,0,0,0.
	 */
	private byte longBytes[];
	private ByteBuffer bb;
	private LongBuffer lb;
	private byte intBytes[];
	private ByteBuffer ibb;
	private IntBuffer ib;
	private byte shortBytes[];
	private ByteBuffer sbb;
	private ShortBuffer sb;

	private String charSet = "UTF-8";
	private String recorderVersion = "1.0";

	SpRecorderFileBaseImpl (SpPlatformBaseImpl spPlatformBaseImpl, String name, ByteOrder byteOrder, long maxNumRecords) {
		this.spPlatformBaseImpl = spPlatformBaseImpl;
		this.name = name;
		this.byteOrder = byteOrder; 
		this.maxNumRecords = maxNumRecords;
		numRecordsRecorded = 0;

		longBytes = new byte[8];
		bb = ByteBuffer.wrap(longBytes);
		bb.order(byteOrder);
		lb = bb.asLongBuffer();

		intBytes = new byte[4];
		ibb = ByteBuffer.wrap(intBytes);
		ibb.order(byteOrder);
		ib = ibb.asIntBuffer();
		
		shortBytes = new byte[2];
		sbb = ByteBuffer.wrap(shortBytes);
		sbb.order(byteOrder);
		sb = sbb.asShortBuffer();
	}


	// A utility function to return filename
	String getName() {
		return name;
	}


	synchronized int open() {
		numRecordsRecorded = 0;
	
		if (name == null) return -670;
		try {
			// Creates the file, or truncates an existing one; name serves as the file path.
			recfptr = new FileOutputStream (name);
		} catch (FileNotFoundException fne) {
			return -671;
		}

		return 0;
	}


	synchronized int close() {
		if (recfptr == null) return -672;
		try {
			recfptr.flush();
			recfptr.close();
			// Clearing the stream makes later writes return -674 and a second close return -672.
			recfptr = null;
			return 0;
		} catch (IOException ioe) {
			return -673;
		}
	}


	synchronized int writeBinaryRecord(long timestamp, int streamId, ByteBuffer data) {
		if (recfptr == null) return -674;
		// Zero means no limit. The limit is checked before each block, so with a limit of 10, 9
		// already recorded and a transaction block of 5 records, the block is still written and
		// the count becomes 14; after that, blocks are skipped and 0 is still returned.
		if (maxNumRecords == 0 || numRecordsRecorded < maxNumRecords) {
			try {
				// 1. Timestamp in msecs
				lb.put (0, timestamp);
				recfptr.write (longBytes);

				// 2. Record size
				byte blockBytes[] = data.array();
				// Writes the whole backing array, whatever the buffer's position or limit; the
				// size field is that length plus 10, so a 100-byte block is written with size 110.
				int iRecSize = 2 + 8 + blockBytes.length;
				ib.put (0, iRecSize);
				recfptr.write (intBytes);

				// 3. OpCode
				short op = data.getShort(SpGatewayConstants.SR_FLAG_OPCODE_POS);
				op &= 0xFFFF;
				sb.put (0, op);
				recfptr.write (shortBytes);

				// 4. Stream Id
				ib.put (0, streamId);
				recfptr.write (intBytes);

				// 5. All rest of data
				recfptr.write (blockBytes);

				// Rewind the buffer
				data.rewind();

				// The opcode and count are read at absolute indexes from the block start, so the
				// rewind above does not change what is counted.
				numRecordsRecorded += SpStreamDataRecordBaseImpl.getNoOfRecordsInBlock (data, 0);

			} catch (IOException ioe) {
				return -675;
			}

		}
		return 0;
	}


	synchronized int writeHeader (Collection streamNames) {
		if (recfptr == null) return -674;
	
		int iResult;
		String sByteOrder = byteOrder == ByteOrder.LITTLE_ENDIAN ? "little" : "big";

		try {
			// File header structure - 
			// Recorder Version number
			// Endian Info (little or big)
			// MetaData Size
			// MetaData

			// 1. Recorder Version number 
			recfptr.write (recorderVersion.getBytes(charSet));
			// Each header string ends with one zero byte, so the file starts with the version
			// text, a zero, then little or big, and another zero.
			recfptr.write (0);

			// 2. Endian Info
			recfptr.write (sByteOrder.getBytes(charSet));
			recfptr.write (0);

			// 3. Meta Data
			if ((iResult = writeMetaDataArea(streamNames)) != 0)
				return iResult;

			recfptr.flush();

		} catch (IOException ioe) {
			return -676;
		}

		return 0;
	}


	synchronized long getNumRecordsRecorded () {
		return numRecordsRecorded;
	}

	/**
	 * Builds the whole metadata text in memory before writing it. An unknown stream name returns
	 * -683 with nothing of this area written, but the version and byte-order strings already
	 * written by writeHeader stay in the file.
	 */
	private int writeMetaDataArea (Collection streamNames) throws IOException {
		Iterator streamIt = streamNames.iterator();
		String streamName;
		SpStream theStream;
		SpStreamDefinition streamdef;

		StringBuffer sbuf = new StringBuffer();

		while (streamIt.hasNext()) {
			streamName = (String)streamIt.next();
			if ((theStream = spPlatformBaseImpl.getStream (streamName)) == null)
				return -683;
			
			streamdef = theStream.getDefinition();

			// Write the stream and its info
			sbuf.append("stream=");
			sbuf.append(streamName);
			sbuf.append(' ');
			sbuf.append(theStream.getId());
			sbuf.append(' ');
			sbuf.append(theStream.isBase() ? "base" : "derived");
			// Each entry ends with a zero char, giving one stream=name id base-or-derived entry
			// followed by one field=name type key-or-nonkey entry per column.
			sbuf.append((char)0);

			Vector columnTypes = streamdef.getColumnTypes();
			Vector columnNames = streamdef.getColumnNames();
			int numCols = streamdef.getNumColumns();
			// Write each of the field and its info
			for(int i=0; i<numCols; ++i) {
				String fieldName = (String)columnNames.elementAt(i);
				sbuf.append("field=");
				sbuf.append(fieldName);
				sbuf.append(' ');
				// A column's type is stored as an Integer at the same index as its name; numCols
				// drives the loop, so both vectors need at least that many elements.
				sbuf.append(((Integer)columnTypes.elementAt(i)).intValue());
				sbuf.append(' ');
				sbuf.append(streamdef.isKeyColumn(i) ? "key" : "nonkey");
				sbuf.append((char)0);
			}
		}
		
		String sMetaData = sbuf.toString();
		byte [] metaDataarr = sMetaData.getBytes(charSet);
		int metaDataLen = metaDataarr.length;
		byte mdarr[] = new byte[4];
		ByteBuffer mdbb = ByteBuffer.wrap(mdarr);
		mdbb.order(byteOrder);
		IntBuffer mdib = mdbb.asIntBuffer();

		// Write the metadata area size
		mdib.put (0, metaDataLen);
		recfptr.write (mdarr);

		// Write the metadata area
		recfptr.write (metaDataarr);

		return 0;
	}
}
