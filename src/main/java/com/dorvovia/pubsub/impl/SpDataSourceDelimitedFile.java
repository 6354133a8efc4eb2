package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;
import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDataRecord;

import java.io.IOException;
import java.util.Collection;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 *  Creates data records from a file of delimited data, using the Platform to match data to streams
 *  and to create the data records. Data records are parsed on demand. The {@link #size() size}
 *  method scans the file and counts its non-blank lines.
 *
 *  @see SpDataSourceFactory
 *
 */
class SpDataSourceDelimitedFile extends SpDataSourceFile {
    /** @serial The single-character delimiter used to split a line into fields. */
    private String _delimiter;
    /** @serial The underlying file reader. */
    private FastFile _fr;
    /** @serial The most-recently used stream */
    private SpStream _cachedStream = null;
    /**
     * This is the name of the stream held in _cachedStream.
     */
    private String _cachedStreamName;
    /** @serial The types of the columns of the stream for which we have most recently parsed data */
    private Vector _cachedStreamTypes;
    
    /**
     *  Constructs a data source backed by a file of delimited data.
     *  
     *  @param platform The platform containing the streams that the data parsed from this input will be
     *  associated with.
     *   
     *  @param filename The name of the input file.
     *  
     *  @param fr The open reader for the input file.
     *  
     *  @param delimiter A delimiter for separating the stream name, opcode, and
     *  data fields. It may be any one character, but the commonly-used values include comma, tab, and
     *  semicolon.
     */
    SpDataSourceDelimitedFile(SpPlatform platform, String filename, FastFile fr, char delimiter) {
        super(platform, filename);
        _fr = fr;
        char[] c = new char[1];
        c[0] = delimiter;
        _delimiter = new String(c);
    }
    
    /**
     *  Cleans up resources associated with this data source.  Note that since the finalizer does
     *  not run in any predetermined order, exceptions thrown when closing the file are simply
     *  swallowed, and this is regarded only as the ultimate cleanup effort.
     */
    protected void finalize() {
        try {
            if (_fr != null) {
                _fr.close();
                _fr = null;
                System.gc();
            }
        }
        catch (Exception e) {} // Hope we are shutting down, otherwise we've still got trouble
        finally {
            try {
                // This sits in finally so the parent finalizer runs even when closing the reader
                // throws.
                super.finalize();
            }
            catch(Throwable t) { } // Don't let this throw us off
        }
    }
    
    /** 
     *  Returns the character used to split a line into fields.
     *  
     *  @return The delimiter character.
     */
    public char getDelimiter() {
        return _delimiter.charAt(0);
    }
    
    /** 
     *  Returns the size of this data source by scanning through it from the start and
     *  ignoring blank lines.
     *  
     *  @return The number of non-blank lines in this source or -1 if there is an error computing
     *  the size.
     */
     public int size() {
        int cnt = 0;
        String line;
        try {
            // The reader is moved, and the rewind at the end means a call made mid-iteration
            // restarts parsing from the first line.
            _fr.seek(0);
            line = _fr.readLine();
            while( line != null ) {
                // Every non-blank line counts, including lines that fail to parse, so the result
                // can exceed the number of records returned.
                if( line.trim().length() > 0 ) cnt += 1;
                line = _fr.readLine();
            }
            _fr.seek(0);    // Rewind to the beginning
        }
        catch( Exception e ) {
            return -1;
        }
        return cnt;
    }
        
    /**
     *  Returns the next data record from the input file, or null if there are no more.
     *  
     *  @return An SpStreamDataRecord parsed from the file, or null if there are no more records,
     *  i.e., we're at the end of the file.
     */
    protected final SpStreamDataRecord getNextFromFile() {
        SpStreamDataRecord rec = null;
        // Once the end is reached the reader is null, so no further read is attempted.
        if (_parsed) return null;               
        String line = null;
        try {
            for ( line = _fr.readLine();
                  line != null && line.trim().length() == 0;
                  line = _fr.readLine() ) {
                // do nothing until we find the next non-white line or get to EOF
            }
            // End of file closes the reader here, and the null reader stops finalize from closing
            // it again.
            if (line == null) {
                _parsed = true;
                _fr.close();
                _fr = null;
            } else rec = parseLine(line);
        }
        catch(IOException e) {
            // A read failure is treated as the end of data.
            _parsed= true; 
            try {
                _fr.close();
                _fr = null;
            }
            catch (IOException ee) {}
        }    
        
        return rec;
    }
    
    /**
     *  Parses a line of delimited text input to produce an SpStreamDataRecord. This
     *  utility is private, and is not part of the SpDataSource interface.
     *  
     *  @param line The string of input data to parse.
     *  
     *  @return An SpStreamDataRecord parsed from the data, or null if the data is malformed.
     */
    private SpStreamDataRecord parseLine(String line) {
            // streamName, opcode, field_1, ..., field_n
            String[] values = line.split(Pattern.quote(_delimiter), -1);
            // Splitting with limit -1 keeps trailing empty strings, so "s,i,1," gives four values
            // and two fields, the last one null.
            int numFields;

            // 1. Get stream types from platform
            if (values.length < 3) {
                // A line needs at least a stream name, an opcode and one field.
                addError(line, "Expecting at least three fields in delimited record.");
                return null;    // just quit, nothing to do here          
            }
        
            // Save some time if the stream is same as for the most recently parsed record
            if (values[0] != _cachedStreamName) {
                // _streamMap gives the stream's index into _streams.
                Integer streamId = (Integer) _streamMap.get(values[0]);

                if (streamId == null) {
                    addError(line, "Stream " + values[0] + " not found in Platform.");
                    return null;
                } 

                _cachedStream = (SpStream) _streams.get(streamId);
                _cachedStreamName = values[0];
                _cachedStreamTypes = _cachedStream.getDefinition().getColumnTypes();
            }
            // The first two values are the stream name and opcode, and the rest must match the
            // column count exactly.
            numFields = values.length - 2;
            if (numFields != _cachedStreamTypes.size()) {
                addError(line, "Wrong number of fields for stream "
                        + values[0] + "; expecting "
                        + _cachedStreamTypes.size() + ", found "
                        + numFields + ".");
                return null;
            }          
            // Only the first character is read, so "insert" and "i" both give 1.
            char opChar = values[1].length() == 0 ? ' ' : values[1].charAt(0);
            // Map the opcode letter (i, u, d or p, in either case) to its numeric code
            int opCode = (opChar == 'i' || opChar == 'I') ? SpGatewayConstants.SO_INSERT
                    : (opChar == 'u' || opChar == 'U') ? SpGatewayConstants.SO_UPDATE
                    : (opChar == 'd' || opChar == 'D') ? SpGatewayConstants.SO_DELETE
                    : (opChar == 'p' || opChar == 'P') ? SpGatewayConstants.SO_UPSERT
                    : 127;   // undefined operation
            if( opCode == 127 ) {
                addError(line, "Bad opcode '" + values[1] + "'.");
                return null;
            }

            // 3. Now parse remaining fields to determine data records
            Collection dataFields = new Vector(values.length - 2);
            Object colData;
            for (int i = 0; i < numFields; ++i) {
                colData = null;
                // An empty field becomes null without parsing, while a non-empty field that fails
                // to parse rejects the whole line.
                if (!values[i + 2].equals("")) {
                    colData = SpStringUtils.parseData(
                                                                                     ((Integer) _cachedStreamTypes
                                                                                             .get(i)).intValue(),
                                                                                         values[i + 2], _dateFormatter);
                    if( colData == null ) {
                        addError(line, "Could not parse field " + values[i + 2] + " at the specified type.");
                        return null;
                    }
                }                
                dataFields.add(colData);
            }            
            SpStreamDataRecord rec = SpFactory
                    .createStreamDataRecord(_cachedStream, dataFields, opCode, 0, _stat);
            // The line is reported and null is returned, which hasNext treats as no next record.
            if (rec == null) addError(line, "Could not create data record.");
            
            return rec;
    }
 }
