package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpDataSource;
import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDataRecord;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/** Abstract parent of SpDataSourceFile implementations. */
abstract class SpDataSourceFile implements SpDataSource {
    /** @serial The name of the underlying input file. */
    protected String _filename;
    /** @serial The platform associated with this file. */
    protected SpPlatform _platform;
    /** @serial Vector of streams associated with the specified platform, used when parsing input. */
    protected Vector _streams;
    /** @serial Mapping of stream names to their indices in the stream Vector, used when parsing input. */
    protected HashMap _streamMap;
    /** @serial The format used for interpreting date fields. */
    private String _dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * This formatter parses date fields for the text formats. The constructor sets it to GMT, so
     * dates written without a zone are read as GMT.
     */
    protected SimpleDateFormat _dateFormatter;
    
    /** @serial The record parsed ahead by hasNext and not yet returned by next */
    protected SpStreamDataRecord _cachedRecord = null;
    /** @serial A record of a different stream held over to start the next block */
    protected SpStreamDataRecord _holdRecord = null;
    /** @serial True if parse has reached end of file in input source. */
    protected boolean _parsed;
    /** @serial The platform status used for creating SpStreamDataRecords */
    protected SpPlatformStatus _stat;
    /** @serial The maximum number of errors to keep track of during parsing. */
    protected int _maxErrors;
    /** @serial The text of the records that could not be parsed. */
    protected Vector _badRecords;
    /** @serial The error messages for the records that could not be parsed. */
    protected Vector _errors;
    /** The default number of errors to keep track of during parsing. */
    private static final int DEFAULT_MAX_ERRORS = 100;
    
    /** Constructs a file data source for the streams of the given platform. */
    SpDataSourceFile(SpPlatform platform, String filename) {
        _filename = filename;
        _streamMap = new HashMap();
        _maxErrors = DEFAULT_MAX_ERRORS;
        _badRecords = new Vector();
        _errors = new Vector();
        _platform = platform;
        _parsed = false;
        // The platform must not be null, and the factory checks this before construction.
        _streams = _platform.getStreams();
        // Build mapping of stream names to stream IDs
        for (int i = 0; i < _streams.size(); ++i) {
               // Stream names map to their index in _streams, and with duplicate names the later
               // stream wins.
               _streamMap.put(((SpStream) _streams.get(i)).getName(), new Integer(i));
        }
        _stat = SpFactory.createPlatformStatus();
        _dateFormatter = new SimpleDateFormat(_dateFormat);
        _dateFormatter.setTimeZone(TimeZone.getTimeZone( "GMT+00" ));
    }
    
    /**
     *  Returns the format to be used when interpreting data in date fields in input files.
     *  The format is defined in the Java SimpleDateFormat documentation at
     *  {@link java.text.SimpleDateFormat SimpleDateFormat}.
     *
     *  @return The format used for interpreting date fields in input files.
     */
    public String getDateFormat() {
        return _dateFormat;
    }
    
    /** 
     *  Sets the format to be used when interpreting data in date fields in input files.
     *  The format is defined in the Java SimpleDateFormat documentation at
     *  {@link java.text.SimpleDateFormat SimpleDateFormat}.
     *  
     *  @param format The new format to be used for interpreting date fields in input files.
     */
    public void setDateFormat(String format) {
        _dateFormat = format;
        _dateFormatter.applyPattern(format);
    }
    
    /**
     *  Sets the maximum number of errors to be tracked when parsing files. This is used so
     *  that parsing of a large file won't result in memory consumed by huge number of error 
     *  messages about a bad file. The default value is 100.
     *  
     *  @param maxErrors The maximum number of errors to track when parsing input.
     */
    public void setMaxErrors(int maxErrors) {
        // A value of 0 or less records no errors at all.
        _maxErrors = maxErrors;
    }
    
    /**
     *  Gets the maximum number of errors to be tracked when parsing files. This is used so
     *  that parsing of a large file won't result in memory consumed by huge number of error 
     *  messages about a bad file. The default value is 100.
     *  
     *  @return The maximum number of errors to track when parsing input.
     */
    public int getMaxErrors() {
        return _maxErrors;
    }
    
    /**
     *  Returns input records that could not be successfully parsed into data records.
     *  The returned Vector contains Strings holding the text of each bad record.
     *  
     *  @return A Vector of the bad records found when parsing input.
     */
    public Vector getBadRecords() {
        // The internal Vector itself is returned, so the caller sees later errors and any change
        // it makes shows up here.
        return _badRecords;
    }
    
    /**
     *  Returns a Vector of Strings, each of which describes the error corresponding to a record
     *  in bad records Vector.
     *  
     *  @return A Vector of the errors in parsing input.
     */
    public Vector getErrors() {
        return _errors;
    }
    
    /**
     *  Returns the name of the underlying input file.
     *  
     *  @return The name of the underlying input file.
     */
    public String getFilename() {
        return _filename;
    }
    
    /**
     *  Returns the character delimiter used for parsing fields in delimited files. If this does
     *  not have a character type, it should return Character.MAX_VALUE.
     *  
     *  @return The character delimiter used for parsing fields in delimited files or 
     *  Character.MAX_VALUE if this does not have a character type.
     */
    public char getDelimiter() {
        return Character.MAX_VALUE;
    }
    
    /**
     *  Indicates if this source contains another record, and parses it if it does.
     *  
     *  @return True if this source contains another record that was successfully parsed,
     *  or false if it does not or there is an error parsing it.
     */
    public boolean hasNext() {
        // One record is parsed ahead and kept, so repeated calls do not consume records. A parse
        // error also returns null here, so false can mean a bad record rather than the end of the
        // file.
        if (_cachedRecord == null) {
            _cachedRecord = getNextFromFile();
        }
        return _cachedRecord != null;
    }
    
    /**
     *  Returns the next data record, parsing it if necessary, or returns null if there is
     *  not a next record or an error occurs when parsing it (invalid opcode, etc.). This
     *  implementation calls the abstract method {@link #getNextFromFile() getNextFromFile}.
     *  
     *  @return The next data record, or null if there is not one or an error occurs.
     */
    public SpStreamDataRecord next() {
        SpStreamDataRecord rec = null;
        
        if (hasNext()) {
            rec = _cachedRecord;
            // Set cached record to null so that hasNext will know to parse new record
            _cachedRecord = null;
        }
        return rec;
    }
    
    /**
     *  Returns the next block of data records from this source with the same stream.
     *  
     *  @param blockSize The maximum number of data records to return. If fewer (including 
     *  zero) are returned, it is either due to parse errors or to reaching the last 
     *  record associated with the returned stream within the block size specified.
     *  
     *  @return The Vector of parsed SpStreamDataRecords, or an empty Vector of there is
     *  an error.
     */
    public Vector nextBlock(int blockSize) {
        // A negative blockSize makes the Vector constructor throw IllegalArgumentException.
        Vector dataBlock = new Vector(blockSize);
        SpStream blockStream = null;
        // A record of a different stream is held over for the next block
        
        // 1.  Set current stream to stream from last record if it exists
        if (_holdRecord != null && blockSize > 0) {
            blockStream = _holdRecord.getStream();
            dataBlock.add(_holdRecord);
            --blockSize;
            _holdRecord = null;
        }
        
        for (int i = 0; i < blockSize; ++i) {
            if (hasNext()) {
                SpStreamDataRecord rec = next();
                if (rec == null) break;                        
                SpStream recStream = rec.getStream();

                // The first record sets the block's stream, and streams are compared by identity.
                if (blockStream == null) blockStream = recStream;

                // If record has same stream, add to current block
                if (blockStream == recStream) {
                    dataBlock.add(rec);
                }
                else {   // different stream
                    // A record of another stream ends this block and becomes the first record of
                    // the next one.
                    _holdRecord = rec;
                    break;
                }
            }
            else {  // There are no more records
                break;
            }
        }
        return dataBlock;
    }
    
     
    /**
     *  Returns the number of good records in this source.
     *  
     *  @return The number of good records in this source, or -1 if this cannot be determined.
     */
    public abstract int size();
    
    /**
     *  Returns the next record, parsing it to generate an SpStreamDataRecord, or returns
     *  null if there is a parse error. If trying to read past the end of file, this should
     *  set the _parsed boolean to true, so that hasNext can return false thereafter.
     *  The errors and bad records are handled by the superclass call to addError.
     *  
     *  @return The next record, or null if there is a parse error.
     */
    protected abstract SpStreamDataRecord getNextFromFile();
    
    // Utility for adding errors, assuming caller has formatted these correctly. Errors
    // beyond the maximum are dropped.
    protected void addError(String recString, String errString) {
        // Both lists grow together, so the same index holds a record and its message, and errors
        // past the limit are dropped without notice.
        if (_badRecords.size() < _maxErrors) {
            _badRecords.add(recString);
            _errors.add(errString);
        }
    }
}
