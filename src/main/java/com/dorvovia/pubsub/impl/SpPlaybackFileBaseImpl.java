package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;
import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a binary archive that gets created when RECORDING is on. In general, this class handles
 * reading from the file, figuring out what the file name, its size, how many records it has,
 * if its byte order is big or little endian. Also, it reads and processes the file's header
 * records.
 */ 
class SpPlaybackFileBaseImpl implements SpPlaybackIterator {
    /** String: Name of the underlying file. */			private String                        name = null;
    /** FileInputStream: Handle to the file. */			private FileInputStream               recfptr;
    /** ByteOrder: Byte order of the binary records. */private ByteOrder                     byteOrder;
    /** long: The number of records parsed so far. */	private long                          numRecordsRead = 0;
    /** long: The number of bytes read so far. */		private long                          numBytesRead = 0;
    /** long: Size of the file in bytes. */				private long                          fileSize = 0;
    /** SpPlaybackBinRecord: The next parsed record. */	private SpPlaybackBinRecord           nextSbr = null;
    /** boolean: Whether or not to change opcode 3s to 7s. Defaults to true. */ private boolean sendUpsert = true;
    /** byte[]: Int bytes. 								*/ private byte[] intBytes = new byte[4];
    /** byte[]: Long bytes. 							*/ private byte[] longBytes = new byte[8];
    /** Vector: Stores list of recorded streams.  		*/ public Vector playbackStreams = new Vector();
    /** Map: Stores mapping of id of stream in file to streamId of target. */ Map streamMap = null;
    /** version number of the recording. */ private String version;

    SpPlaybackFileBaseImpl(String fileName, boolean sendUpsert) {
	
	this.name        = fileName;
	this.sendUpsert  = sendUpsert;
	numRecordsRead = 0;
	fileSize         = 0;

	// Ensure that the file exists and is readable.
	try {
	    recfptr = new FileInputStream(name);
	    recfptr.close();
	}
	catch (IOException ex) {
	}

	nextSbr = null;
	numRecordsRead = 0;
    }

    String getName() {
		return name;
    }

    /**
     * Opens the file for record reading and returns 0, -630 when no name is set, or -631 when the
     * file cannot be opened. The size is taken first because getPercentRead divides by it; for a
     * directory the size is left as it was.
     */
    synchronized int open() {
		numRecordsRead = 0;
		numBytesRead = 0;
		if (name == null) return -630;
	
		try {
			File f = new File(name);
			if (!f.isDirectory()) fileSize = f.length();
			recfptr = new FileInputStream(name);
			return 0;
		} catch (FileNotFoundException ex) {
			return -631;
		}
	}

    /**
     * Returns -632 when nothing is open and -633 when the close fails; on failure the handle is
     * kept.
     */
    synchronized int close() {
		if (recfptr == null) return -632;
		int frc = 0;
		try {
			recfptr.close();
			recfptr = null;
		} catch (IOException ex) {
			frc = -633;
		}
	
		return frc;
	}

    /**
     * Must follow open() and come before hasNext(). The order is fixed: the byte order must be
     * known before readMetadata reads its size int. The first nonzero code is returned, and -634
     * on an I/O error.
     */
    synchronized int readHeader() {
		if (recfptr == null) return -635;
		
		int frc = 0;

		try {
			frc = readVersion();			
			if (frc != 0) return frc;
				
			frc = readByteOrder();
			if (frc != 0) return frc;
			
			frc = readMetadata();
			
			if (frc != 0) return frc;	
		}
		catch (IOException ex) {
			frc = -634;
		}
		
		return frc;
	}

    @Override
    public synchronized long getNumRecordsRead() {
		return numRecordsRead;
    }

    @Override
    public synchronized boolean hasNext() {
		// Each call reads one more record, so calling hasNext twice without next skips a record.
		nextSbr = null; // default
    	if (recfptr != null) {
		
			ByteBuffer buf = null;	
			try {
				long time = readLongValue();
				if (time == -1) return false;
				int recordSize = readIntValue();
				// A record is an 8-byte timestamp and then a size that counts its own 4 bytes. For
				// a size of 20, 16 more bytes are read and the buffer holds all 20. A size of -1
				// also means end of file.
				if (recordSize <= 0) return false;
				buf = ByteBuffer.allocate(recordSize);
				buf.order(byteOrder);
				buf.putInt(recordSize);
				byte[] tmpBuffer = new byte[recordSize - 4];
				int bytesread = recfptr.read(tmpBuffer);				
				if (bytesread < tmpBuffer.length) return false;
				buf.put(tmpBuffer);
				// The timestamp and size bytes were already counted by readLongValue and
				// readIntValue.
				numBytesRead += tmpBuffer.length;

				nextSbr = new SpPlaybackBinRecord(time, buf);
				// Limit becomes recordSize and position 0, so the block is parsed from its start.
				buf.flip();
				int no_of_records = SpStreamDataRecordBaseImpl.getNoOfRecordsInBlock(buf, 10);
				numRecordsRead += no_of_records;		
				buf.rewind();

				// change streamid to that from target db
				if (streamMap != null) {
					// The block's stream id is the int at byte offset 6, read in the recorded byte
					// order.
					int streamid = buf.getInt(6);
					Integer newId = (Integer) streamMap.get(new Integer(streamid));
					if (newId != null && streamid != newId.intValue()) {
						buf.putInt(6, newId.intValue());
					}
					buf.rewind();
				}			

				if (sendUpsert) {
					// replace opcode 3 with opcode 7
					if (SpStreamDataRecordBaseImpl.getOpCodeInBlock(buf, 0) == SpGatewayConstants.SO_UPDATE) {
						SpStreamDataRecordBaseImpl.setOpCodeInBlock(buf, 0, SpGatewayConstants.SO_UPSERT);
					}
					buf.rewind();
				}

				return true;
			}
			catch (IOException ex) { 
				return false;
			}
		}
		return false;
    }

    @Override
    public synchronized Object next() {
		// Returns the record read by the last hasNext; a second call without hasNext returns null.
		SpPlaybackBinRecord rvSbr = nextSbr;
		nextSbr = null;
		return rvSbr;
    }

    /**
     * The file is its own iterator, so all reading state is shared and only one pass is possible.
     */
    synchronized SpPlaybackIterator createIterator() {
    	return this;
    }

	public synchronized int getPercentRead() {
		// For example, 512 of 2048 bytes gives 25.
		int percent = (int)(((float)numBytesRead / fileSize) * 100);
		// Float rounding can reach 100 before the last byte is counted, so 100 is kept back until
		// every byte is read.
		if (percent == 100 && numBytesRead != fileSize) percent = 99;
		return percent;
	}

	synchronized ByteOrder getByteOrder() {
		return byteOrder;
	}

	/** mapStreams looks for each recorded stream in the target platform; the data is published with the streamId of the
	    target stream. A missing or non-base target stream, or differing fields, is an error. */
	synchronized int mapStreams(SpPlatform platform) {
	
		boolean noMapNeeded = true;

		streamMap = new HashMap();
		// Every recorded stream must exist on the platform as a base stream with the same column
		// count, names and types, compared in order. The first mismatch returns -648.
		for (SpStream stream : (Vector<SpStream>) playbackStreams) {
			SpStream tstream = platform.getStream(stream.getName());
			if (tstream != null && tstream.isBase()) {
				// now need to map the id of this stream in the file to the 
				// target stream in the publication.
				if (stream.getId() != tstream.getId()) {
					noMapNeeded = false;
				}
				streamMap.put(new Integer(stream.getId()), new Integer(tstream.getId()));
			
				SpStreamDefinition ssd = stream.getDefinition();			
				SpStreamDefinition tssd = tstream.getDefinition();
				if (ssd.getNumColumns() != tssd.getNumColumns())
					return -648;
				if (!ssd.getColumnNames().equals(tssd.getColumnNames()))
					return -648;
				if (!ssd.getColumnTypes().equals(tssd.getColumnTypes()))
					return -648;
			} else {
				return -648;
			}
		}
		// When every id already matches, no map is kept and hasNext skips the rewrite.
		if (noMapNeeded) streamMap = null;
		return 0;
	}

	/** readVersion reads a null-terminated string to get the version. */
	private int readVersion() throws IOException {
		int frc = 0;
		version = readNullTerminatedString();
		// Only "1.0" is accepted, in any case. An end of file before the terminator gives "",
		// which is rejected with -636.
		if (!isVersionRecognized(version))
			frc =  -636;
		return frc;
	}
	
	/** readByteOrder reads a null-terminated string and populates this class's ByteOrder object. */
	private int readByteOrder() throws IOException {
		int frc = 0;
		String s = readNullTerminatedString();
		if (s.equalsIgnoreCase("little"))
		    byteOrder = ByteOrder.LITTLE_ENDIAN;
		else
		if (s.equalsIgnoreCase("big"))
		    byteOrder = ByteOrder.BIG_ENDIAN;
		else {
			byteOrder = null;
			frc = -637;
		}

		return frc;
	}

	/** readMetadata reads the string representing the metadata from the file and sets the member variables to match. */
	private int readMetadata() throws IOException {
		// A short read makes readIntValue return -1, which is rejected like any negative size with
		// -638.
		int metadata_size = readIntValue();
		if (metadata_size < 0) {
			return -638;
		} 

		byte metabytes[] = new byte[metadata_size];
		// One read must fill the whole array; a short read returns -639.
		int bytesread = recfptr.read(metabytes);
		if (bytesread == -1 || bytesread != metadata_size) {
			return -639;
		}
		numBytesRead += metabytes.length;

		Vector headerStrings = extractMetadataHeaderStrings(metabytes);

		// extract streams and fields here.
		return buildStreamInfo(headerStrings);
	}

	private boolean isVersionRecognized(String v) {
		boolean status = false;
		if (v.equalsIgnoreCase("1.0")) status = true;
		return status;
	}
	
	/** readNullTerminatedString reads a null-terminated string from the file and returns it. */
	private String readNullTerminatedString() throws IOException {
		int by = 0;
		StringBuffer stbuf = new StringBuffer();
		// Each byte becomes one char. The terminator is counted in numBytesRead but not returned.
		while ((by = recfptr.read()) != -1) {
		    numBytesRead++;
		    if (by == 0)
			break;

		    stbuf.append((char) by);
		}
		// Any chars read before the end of file are dropped.
		if (by == -1) return "";	// means we got EOF before encountering terminator null byte.

		return stbuf.toString();
    }

	/** readIntValue reads and returns a valid 32-bit int. */
    private int readIntValue() throws IOException  {
		// On a short read, nothing is counted and -1 is returned; callers take -1 as the end.
		int bytesread = recfptr.read(intBytes);
		if (bytesread != -1 && bytesread == intBytes.length) {
			numBytesRead += intBytes.length;
			return SpUtils.byteArrayToInt(intBytes, byteOrder);
		} else
			return -1;
	}

	/** readLongValue reads and returns a valid 64-bit long. */
	private long readLongValue() throws IOException  {
		int bytesread = recfptr.read(longBytes);
		if (bytesread != -1 && bytesread == longBytes.length) {
			numBytesRead += longBytes.length;
			return SpUtils.byteArrayToLong(longBytes, byteOrder);
		} else
			return -1;
	}

	/** extractMetadataHeaderStrings splits the header bytes into its null-terminated strings. */
	private Vector extractMetadataHeaderStrings(byte [] metabytes) {
		
		Vector mvect = new Vector();
		byte b;
		StringBuffer current = null;
		
		int length = metabytes.length;
		current = new StringBuffer();
		// Only zero-terminated strings are kept: "a\0b\0c" gives ["a", "b"], and the trailing "c"
		// is dropped.
		for (int i = 0; i < length; i++) {
			b = metabytes[i];
			if (b == 0) {
				mvect.add(current.toString());
				current = new StringBuffer();
			} else {
				current.append((char) b);
			}
		}

		return mvect;
	}

	/** buildStreamInfo builds the stream info from the header metadata. */
	private int buildStreamInfo(Vector headerStrings) {		
		String st;
		int nofields = 0;
		int nostreams = 0;

		// This local name hides the file name field.
		String name = "", sid = "", streamblock = "";
		boolean isbase = false;
		
		Vector cnames = new Vector(), ctypes = new Vector(), kvect = new Vector(), kcol = new Vector();

		// Tokens are split on whitespace, using "stream=<name> <id> <block>" and "field=<name>
		// <type> <key>". For example, "stream=s 3 base field=a 1 key field=b 2 no" gives stream s
		// with id 3, base, two fields, kvect [1,0] and kcol [1].
		for (int i = 0; i < headerStrings.size(); i++) {
			st = (String) headerStrings.elementAt(i);
			StringTokenizer stt = new StringTokenizer(st);
	
			while(stt.hasMoreTokens()) {
				st = stt.nextToken();

				int idx;

				if (st.startsWith("stream=")) {
					
					// The previous stream is stored only when the next one starts, or after the
					// loop. Fields seen before the first stream= go to the first stream.
					if (nostreams > 0) {
						// new stream
						addStream(name, Integer.parseInt(sid), isbase, nofields, cnames, ctypes, kvect, kcol);

						cnames = new Vector();
						ctypes = new Vector();
						kvect = new Vector();
						kcol = new Vector();
					}

					idx = "stream=".length();				
					name = st.substring(idx);
					
					sid = stt.nextToken();
					streamblock = stt.nextToken();
					isbase = false;
					if (streamblock.compareToIgnoreCase("base") == 0) isbase = true;
					nofields = 0;
					nostreams++;

				} else
				if (st.startsWith("field=")) {
					nofields++;
					// next word is tagged as field, get following two tokens for type and keytype.
					idx = "field=".length();
					String fieldname = st.substring(idx);
					int type = Integer.parseInt(stt.nextToken());
					String key = stt.nextToken();

					cnames.addElement(fieldname);
					ctypes.addElement(new Integer(type));

					boolean is_key = (key.compareToIgnoreCase("key") == 0) ? true : false;
					Integer keyFlag = is_key ? new Integer(1) : new Integer(0);
					kvect.addElement(keyFlag);
					// kcol holds one entry per key column.
					if (is_key) kcol.addElement(keyFlag);
				}
			}
		}
		if (nostreams > 0) {
			addStream(name, Integer.parseInt(sid), isbase, nofields, cnames, ctypes, kvect, kcol);		
		}

		return 0;
	}

	/** helper method to create SpStream objects. */
	private int addStream(String streamname, int streamid, boolean isbase, int nofields, Vector cnames, Vector ctypes, Vector kvect, Vector kcol) {
		SpStreamDefinitionBaseImpl sd = new SpStreamDefinitionBaseImpl(nofields, cnames, ctypes, kvect, kcol);
		SpStreamBaseImpl stream = new SpStreamBaseImpl(streamname, streamid, isbase, sd);
		playbackStreams.add(stream);
		return 0;
	}

	void dumpMetadata() {

		System.out.println("--- DUMPING RECORDED METADATA ---");
		System.out.println("version=" + version);
		// Any byte order other than big prints as little.
		System.out.println("" + ((byteOrder == ByteOrder.BIG_ENDIAN) ? "big" : "little"));
	
		int size = playbackStreams.size();
		for (int i = 0; i < size; i++) {
			SpStream stream = (SpStream) playbackStreams.elementAt(i);
			SpStreamDefinition sd = stream.getDefinition();

			System.out.println("Stream <" + stream.getName() + ", id=" + stream.getId() + " isBase=" + stream.isBase() + ">");
			int nocols = sd.getNumColumns();
		
			Vector cnames = sd.getColumnNames();
			Vector ctypes = sd.getColumnTypes();
			Vector kvect = sd.getKeyColumnVector();

			for (int j = 0; j < nocols; j++) {
				System.out.print("\tField <" + cnames.elementAt(j));
				System.out.print(", type="+ ctypes.elementAt(j));
				System.out.print(", isKey=" + sd.isKeyColumn(j));
				System.out.print(", keyColVector=" + kvect.elementAt(j));
				System.out.println(">");
			}
			System.out.println();
		}		
	}
}
