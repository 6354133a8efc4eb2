package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDataRecord;
import com.dorvovia.pubsub.SpStreamDefinition;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

/**
 *  Creates data records from a binary file of data. It uses the native byte order
 *  of the platform.
 *
 *  @see SpDataSourceFactory
 *
 */
class SpDataSourceBinaryFile extends SpDataSourceFile {
    /** @serial The file attached to this data source.    */
    private FastFile _file;
    /** @serial The byte order for parsing.    */
    private ByteOrder byteOrder = ByteOrder.nativeOrder();
    /** @serial The number of streams in the platform.    */
    private int _numStreams;
    /** @serial The number stream of the cached stream.    */
    private int _cachedStreamId = -1;
    /** @serial The cached stream.    */
    private SpStream _cachedStream = null;
    /** @serial The types of the columns of the stream for which we have most recently parsed data */
    private Vector _cachedStreamTypes = null;
    
    /** Bytes for holding integers while reading them */
    private byte [] intBytes = new byte[4];
    
    /**
     * Strings in the binary format are decoded as UTF-8. A decoder is not thread-safe, so each
     * thread has its own.
     */
    private static final Charset charset = Charset.forName("UTF-8"); 
    private static final ThreadLocal<CharsetDecoder> decoder = ThreadLocal.withInitial(charset::newDecoder);
    
    /**
     *  Constructs a data source backed by a file of binary-formatted data.
     *
     *  @param platform The platform containing the streams that the data parsed from this input will be
     *  associated with.
     *   
     *  @param filename The name of the input file.
     *  
     *  @param file The open input file.
     */
    SpDataSourceBinaryFile(SpPlatform platform, String filename, FastFile file) {
        super(platform, filename);
        _file = file;
        // The stream count is taken once here, and stream ids read later are checked against it.
        _numStreams = _platform.getStreams().size();
    }
    
    /**
     *  Cleans up resources associated with this data source.  Note that since the finalizer does
     *  not run in any predetermined order, exceptions thrown when closing the file are simply
     *  swallowed, and this is regarded only as the ultimate cleanup effort.
     */
    protected void finalize() {
        try {
            if (_file != null) {
                _file.close();
                _file = null;
                System.gc();
            }
        }
        catch (Exception e) {} // Hope we are shutting down, otherwise we've still got trouble
        finally {
            try {
                // This sits in finally so the parent finalizer runs even when closing the file
                // throws.
                super.finalize();
            }
            catch(Throwable t) { } // Don't let this throw us off
        }
    }
    
    /**
     *  Returns the number of good records in this source, by going through it from
     *  start to finish and stopping at the first record of negative length.
     *  
     *  @return The number of good records in this data source or -1 if 
     *  record can't be parsed.
     */
    public int size() {
        int count = 0;
        int ln = 0;
        long remaining;
        int thisStream;
        try {
            _file.seek(0);
            remaining = _file.available();
            // Each record is a 4-byte stream id, then a 4-byte length that counts itself but not
            // the id, then length minus 4 bytes of body. For a length of 20 the loop skips 16
            // bytes and takes 24 off the remaining count.
            while( remaining >= 8 ) { // need at least 4 for the length + 4 for the stream id
                thisStream = getInt();
                ln = getInt();

                if( ln < 0 ) break;   // a negative length ends the count

                count += 1;
                _file.skip(ln - 4);   // 4 bytes of the length are included in the total
                remaining -= (ln + 4); // 4 bytes for the stream id (not included in ln)
            }
            // getInt closes and nulls the file on a short or failed read, so a null file here
            // means the scan hit a truncated record.
            if( _file == null ) return -1;    // Means that we ran into a lurking error or exception
            // Rewinding lets parsing start from the first record, so a call made mid-iteration
            // restarts it.
            _file.seek(0);
        }
        catch( Exception e ) {
            return -1;
        }
        return count;
    }
    
    /**
     *  Closes the input file and cleans up before returning.
     */
    private void stopParse() {
        try {
            if (_file != null) _file.close();
        }
        catch (Exception e) {}
        // This marks the end so hasNext reports false, and the null file keeps finalize from
        // closing it a second time.
        _parsed = true;
        _file = null;
    }
    
    /**
     * Returns the integer encoded in the next four bytes of the underlying file.
     */
    private final int getInt() {
        try {
            // A short read at end of file ends the parse. The -1 returned cannot be told apart
            // from a stored -1, so callers treat every negative value as invalid.
            if (_file.read(this.intBytes)!= 4) {
                stopParse();
                return -1;
            }
            else
                return SpUtils.byteArrayToInt(this.intBytes, byteOrder);
        }
        catch (Exception e) {
            stopParse();
            return -1;
        }
    }
    
    /**
     * Returns the number of bytes left in the underlying file, or -1 if this cannot be determined.
     */
    private long remainingBytes() {
        try {
            return _file == null ? -1 : _file.available();
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * offset is an absolute index into byteBuf, and the buffer position is not moved. Any failure,
     * type 6 and unknown types all return null, which the caller stores as an empty column.
     */
    public static Object parseData(int type, ByteBuffer byteBuf, int offset) {        
        try{                    
            switch(type) {
                case SpStreamDefinition.COLTYPE_INT32: // integer
                    return new Integer(byteBuf.getInt(offset));
                case SpStreamDefinition.COLTYPE_INT64: // long
                    return new Long(byteBuf.getLong(offset));
                case SpStreamDefinition.COLTYPE_DOUBLE: // double
                    return new Double(byteBuf.getDouble(offset));
                case SpStreamDefinition.COLTYPE_DATE: // date in seconds
                    // Seconds are scaled to milliseconds, so 90 becomes 90000.
                    return new Date(byteBuf.getLong(offset) * 1000);
                case SpStreamDefinition.COLTYPE_STRING: // string
                    // for UTF-8 encoding
                    // 1. get the null-terminated subset of the string
                    ByteArrayOutputStream arrayBuf = new ByteArrayOutputStream();
                    int byteInt;
                    int i = offset;
                    // Bytes are read up to a zero byte; without one, get runs past the limit and
                    // the exception yields null.
                    while ((byteInt = byteBuf.get(i)) != 0) {
                        arrayBuf.write(byteInt);
                        ++i;
                    }
                    byte[] bytesArray = arrayBuf.toByteArray();
                    ByteBuffer subset = ByteBuffer.allocate(bytesArray.length);
                    subset.put(bytesArray);
                    subset.position(0);
                    CharBuffer decodedBuf = decoder.get().decode(subset);
                    return decodedBuf.toString();
                case SpStreamDefinition.COLTYPE_NULLVALUE:
                    return null; 
                case SpStreamDefinition.COLTYPE_MONEY: // money, fixed point with four decimal places
                    // There are four implied decimals, so a stored 123456 becomes 12.3456.
                    return new Double((double)byteBuf.getLong(offset)/10000);
                case SpStreamDefinition.COLTYPE_TIMESTAMP: // date in milliseconds
                    return new Date(byteBuf.getLong(offset));
                default:
                    return null;                                                                             
            }
        }
        catch(Exception e) {
            return null;
        }
                    
    }

    /**
     *  Returns the next input record, or null if there are no more.
     *  
     *  @return An SpStreamDataRecord parsed from the file, or null if there are no more
     *  records or the record could not be parsed.
     */
    protected SpStreamDataRecord getNextFromFile() {
        int thisStream = getInt();
        int ln;
        // This check comes after reading the id because getInt sets _parsed when it reaches end of
        // file.
        if (_parsed) return null;
        // A bad id ends the whole parse, not just this record.
        if( thisStream < 0 || thisStream >= _numStreams || _platform.getStream(thisStream) == null) {
            addError("BINARY RECORD", "Stream with id " + thisStream + " not found in Platform.");
            stopParse();
            return null;
        }
        // Runs of records for one stream reuse the stream and its column types.
        if (thisStream != _cachedStreamId) {
            _cachedStreamId = thisStream;
                _cachedStream = _platform.getStream(thisStream);
                _cachedStreamTypes = _cachedStream.getDefinition().getColumnTypes();
        }
        ln = getInt();
        // The length counts its own 4 bytes, so the body is ln - 4; a body longer than the bytes
        // left ends the parse.
        if (ln < 4 || ln - 4 > remainingBytes()) {
            addError("BINARY RECORD", "Record for stream " + thisStream + " has invalid length.");
            stopParse();
            return null;
        }
        
        SpStreamDataRecord rec = null;
        // 1. Read data into bytebuf
            // subtract the four bytes of the length itself, which have already been read
            ByteBuffer bb = ByteBuffer.allocate(ln - 4);
            bb.order(byteOrder);
            byte[] bytes = new byte[ln - 4];
            try {
                _file.read(bytes);
                bb.put(bytes);
                bb.position(0);
                int i;
                
                // 2. The opcode comes first
                short opCode = bb.getShort();

                int numColumns = _cachedStreamTypes.size();
                int [] offsets = new int[numColumns];

                // 3. Create index array to speed access to data columns
                for (i = 0; i < numColumns; ++i) {
                    // The body holds a 2-byte opcode, one 4-byte offset per column, then the
                    // column data. Offsets count from the start of the length field, which is why
                    // 4 is taken off: with 3 columns the data starts at body index 14, stored as
                    // 18.
                    offsets[i] = bb.getInt();                
                }

                Collection dataFields = new Vector(numColumns);
                
                // 4. Now extract columns from index
                for (i = 0; i < numColumns; ++i) {

                    // An offset of 0 marks a null column.
                    dataFields.add(offsets[i] == 0 ? null : parseData((
                            (Integer) _cachedStreamTypes.get(i))
                            .intValue(), bb, offsets[i] - 4));
                }
                
                // 5. Now produce data record
                rec = SpFactory.createStreamDataRecord(_cachedStream, dataFields, opCode, 0, _stat);
                // A null record is returned, and hasNext reads that the same as the end of data.
                if (rec == null) addError("BINARY RECORD", "Could not create data record.");             
            } catch (Exception e) {
                // Any exception, including a body too short for its header, ends the parse.
                addError("BINARY RECORD", "Record for stream " + thisStream + " has bad data.");
                stopParse();
            }
            
            return rec;                    
    }
}
