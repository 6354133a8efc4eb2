package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;
import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpStream;
import com.dorvovia.pubsub.SpStreamDataRecord;
import com.dorvovia.pubsub.SpStreamDefinition;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Creates data records from a file of XML data conforming to the following
 * XML Schema Definition: 
 * 
 * <?xml version="1.0" encoding="UTF-8"?>
 *   <schema xmlns="http://www.w3.org/2001/XMLSchema" targetNamespace="CodeZine_dataset" version="1.0" elementFormDefault="qualified" xmlns:tns="CodeZine_dataset">
 *   <element name="streamsDataSet" type="tns:streamsDataSet" />
 *   <!-- Defines an optional operation for each row in the data set. -->
 *   <attribute name="DORVOVIA_OPS" type="string" />
 *   <!-- Defines the streams dataset with each child element representing the values for one row in a stream.
 *           Each element name corresponds to the stream name, and each attribute to a field in the stream. -->
 *   <complexType name="streamsDataSet">
 *     <sequence>
 *       <any minOccurs="0" maxOccurs="unbounded" namespace="##other" processContents="skip" />
 *     </sequence>
 *   </complexType>
 *  </schema>
 *
 */
class SpDataSourceXmlFile extends SpDataSourceFile {
    
    /** Initial state of the XML file parser, before finding the '<' of an element. */
    private static final int state_begin = 0;
    /** Collecting the name of a stream, preceded by a '<' opener. */
    private static final int state_streamNameStart = 1;
    /** Collecting the name of a stream, after finding one character of the name. */
    private static final int state_streamName = 2;
    /** Searching for a field name within the context of a stream element. */
    private static final int state_searchingForFN = 3;
    /** Searching for the end of an empty element tag, i.e., waiting for a '>' close. */
    private static final int state_exitSlash = 4;
    /** Collecting the name of a field until the '=' is found. */
    private static final int state_collectingFN = 5;
    /** Searching for a field value (searching for the first quote of the value after the '='). */
    private static final int state_searchingForFV = 6;
    /** Collecting the field value (searching for second quote of value). */
    private static final int state_collectingFV = 7;
    /** The underlying file reader. */
    protected FastFile _fr;
    /** Mapping of column names to column indices for the most recently parsed stream. */
    private HashMap _cachedColumnMap;
    /** Stream object used in parsing and creation of stream data record */
    private SpStream _cachedStream;
    /**
     * This is the name of the stream held in _cachedStream.
     */
    private String _cachedStreamName = null;
    /** Column types of the most recently parsed stream */
    private Vector _cachedStreamTypes;
    /** The map used to hold the field names and values encountered for a given stream when
        extracting data for a record. */
    private HashMap _fn2val;
    /** Single StringBuffer used in the parse instead of repeatedly constructing new ones. */
    private StringBuffer _stringBuf;
    /** Holds the text of the element being parsed, for error reporting */
    private StringBuffer _lineBuf;
    
    /** Construct a wrapper for an XML file. */
    SpDataSourceXmlFile(SpPlatform platform, String filename, FastFile fr) {
        super(platform, filename);
        _fr = fr;
        _fn2val = new HashMap();
        _stringBuf = new StringBuffer();
        _lineBuf = new StringBuffer();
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
     *  Returns the size of this data source by scanning through it from the start and
     *  counting the complete elements.
     *  
     *  @return The number of elements in this source or -1 if there is an error computing
     *  the size.
     */
     public int size() {
        int cnt = 0;
        
        try {
            // The reader is moved, and the rewind at the end means a call made mid-iteration
            // restarts parsing from the first element.
            _fr.seek(0);
            while(scan()) {
                ++ cnt;
            }
            _fr.seek(0);    // Rewind to the beginning
        }
        catch( Exception e ) {
            return -1;
        }
        return cnt;
    }
     
     /**
      * Advances to the next XML element and returns true if another element is found.
      * @return True if another XML element is found.
      */
     private boolean scan() {
         // Only elements closed by "/>" are counted. The states follow getNextFromFile, so the
         // prolog, start and end tags and comments, ended by a '>' not after '/', count as none.
         // A '/' or '>' inside a quoted value is consumed by the value states.
         int i = -1;
         boolean scanDone = false;
         int state = state_begin;
         char c;
         
         try {
             while( !scanDone && ((i = _fr.read()) != -1) ) {
                 c = (char) i;
                 if (endsTagWithoutRecord(c, state)) {
                     state = state_begin;
                     continue;
                 }
                 
                switch(state){
                    case state_begin:
                        if (c== '<') state = state_streamNameStart;
                        break;                    
                    case state_streamNameStart:
                        state = state_streamName;
                        break;
                    case state_streamName:
                        if (Character.isWhitespace(c)) state = state_searchingForFN;
                        break;
                    case state_searchingForFN:
                        if (c== '/') state = state_exitSlash;
                        else if (!Character.isWhitespace(c)) state = state_collectingFN;
                        break;
                    case state_exitSlash:
                        if (c== '>') scanDone = true;
                        break;
                    case state_collectingFN:                          
                        if (c== '=') state = state_searchingForFV;
                        break;
                    case state_searchingForFV:
                        if (c== '"') state = state_collectingFV;
                        break;
                    case state_collectingFV:
                        if (c== '"') state = state_searchingForFN;
                        break;     
                }
            }
        } catch (IOException e) {
            // A read failure stops the scan as if at end of file.
            i = -1;
        }
        return scanDone;
    }
    
    
    /**
     * True for a '>' outside a value and not after '/': it ends the <?xml ...?> prolog, a start or
     * end tag such as the root element's, or a comment, none of which holds a record.
     */
    private static boolean endsTagWithoutRecord(char c, int state) {
        return c == '>' && (state == state_streamName || state == state_searchingForFN || state == state_collectingFN);
    }

    /**
     * Each column name maps to its index in the stream definition.
     */
    private HashMap makeColumnMap(SpStreamDefinition sd) {
        HashMap map = new HashMap();
        Vector colnames = sd.getColumnNames();
        int size = colnames.size();
        for (int i = 0; i < size; ++i) {
            map.put(colnames.get(i), Integer.valueOf(i));
        }
        return map;
    }
    
    /**
     * Converts name-value pairs (previous parsing empty element tag)
     * and stream name into an SpStreamDataRecord. 
     * 
     * @param sn The name of the stream these values correspond to
     * @param ln The text of the element we're parsing.
     *
     */
    private SpStreamDataRecord pack(String sn, String ln) {
        
        SpStreamDataRecord rec = null;
        Integer streamId;
        
        // The stream and column map are looked up again only when the stream name changes.
        if (sn!=_cachedStreamName) {
            streamId = (Integer) _streamMap.get(sn);
            if( streamId == null ) {
                addError(ln, "Stream " + sn + " not found in Platform.");
                return null;
            } 

            _cachedStreamName = sn;
            _cachedStream = (SpStream) _streams.get(streamId);
            SpStreamDefinition sdef = _cachedStream.getDefinition();
            _cachedStreamTypes = sdef.getColumnTypes();
            _cachedColumnMap = makeColumnMap(sdef);
        }
        
        // To accommodate default-valued columns, create field vector
        // of exactly correct size
        int fieldCnt = _cachedStreamTypes.size(); 
        int opCode;
        // DORVOVIA_OPS carries the opcode, not a column value.
        String opString = (String) _fn2val.get("DORVOVIA_OPS");
        
        // With no DORVOVIA_OPS attribute the record takes code 7, the same as 'p'.
        if (opString == null) opCode = SpGatewayConstants.SO_UPSERT;
        else {
            // Only the first character counts, so "update" gives 3.
            char opChar = opString.length() == 0 ? ' ' : opString.charAt(0);
            // Map the opcode letter (i, u, d or p, in either case) to its numeric code
            opCode = (opChar == 'i' || opChar == 'I') ? SpGatewayConstants.SO_INSERT
                    : (opChar == 'u' || opChar == 'U') ? SpGatewayConstants.SO_UPDATE
                    : (opChar == 'd' || opChar == 'D') ? SpGatewayConstants.SO_DELETE
                    : (opChar == 'p' || opChar == 'P') ? SpGatewayConstants.SO_UPSERT
                    : 127;   // undefined operation
            if( opCode == 127 ) {
                addError(ln, "Bad opcode '" + opChar + "'.");
                return null;
            }
        }
        // The constructor sets capacity only, leaving the size at zero. Columns not named in the
        // element stay null.
        Vector dataFields = new Vector(fieldCnt);
        
        for( int i = 0; i < fieldCnt; i +=1 ) {
              dataFields.add(null); // Must add nulls so setting by field index to work
        }
        
        Object colData;   
        // Skip the DORVOVIA_OPS attribute, which holds the opcode rather than a field
        for(String fieldName: (Set<String>) _fn2val.keySet() ) {
            if (fieldName.equals("DORVOVIA_OPS")) continue;
            Integer fieldId = (Integer) _cachedColumnMap.get(fieldName);
            // Attributes that name no column are ignored without an error.
            if( fieldId == null ) continue;
            String val = (String)_fn2val.get(fieldName);
            int valId = fieldId.intValue();
            // Values are parsed as written between the quotes, and entity references are not
            // expanded. One unparseable value rejects the whole element.
            colData = SpStringUtils.parseData((Integer) _cachedStreamTypes.get(valId),val, _dateFormatter);       
            if( colData == null ) {
                addError(ln, "Could not parse field " + val + " at the specified type.");
                return null;
            }  
            dataFields.set(valId,colData);            
        }
  
        rec = SpFactory.createStreamDataRecord(_cachedStream, dataFields, opCode, 0, _stat);
        // A null return reads to hasNext as no next record.
        if (rec == null) addError(ln, "Could not create data record.");
        
        return rec;
    }

    /**
     *  Returns the next data record from the input file, or null if there are no more.
     *  
     *  @return An SpStreamDataRecord parsed from the file, or null if there are no more records,
     *  i.e., we're at the end of the file.
     */
    protected final SpStreamDataRecord getNextFromFile() {
        
        // One empty-element tag such as <stream a="1" b="2"/> is read character by character, and
        // any text before '<' is skipped.
        int i = -1;
        int state = state_begin;
        char c;
        
        String sn = "";
        String ln = "";
        String fn = "";
        String fv = "";
        
        SpStreamDataRecord rec = null;
        boolean doneParse = false;
        
        // The buffers are shared across calls, so each call starts by clearing them.
        _fn2val.clear();
        _stringBuf.setLength(0);
        _lineBuf.setLength(0);

        try {
            while( !doneParse && ((i = _fr.read()) != -1) ) {
                c = (char) i;
                // Every character read since the last record, including text between elements,
                // goes into the error-report text.
                _lineBuf.append(c);
                if (endsTagWithoutRecord(c, state)) {
                    state = state_begin;
                    _stringBuf.setLength(0);
                    _fn2val.clear();
                    continue;
                }
                
                switch(state){
                    case state_begin:
                        if (c == '<') state = state_streamNameStart;
                        break;
                    case state_streamNameStart:
                        // The first character after '<' is taken into the stream name, whatever it
                        // is.
                        state = state_streamName;
                        _stringBuf.append(c);
                        break;
                    case state_streamName:
                        // The stream name ends at the first whitespace.
                        if (Character.isWhitespace(c)) {
                            state = state_searchingForFN;
                            sn = _stringBuf.toString();
                            _stringBuf.setLength(0);
                        }
                        else _stringBuf.append(c);
                        break;                    
                    case state_searchingForFN:
                        // A '/' outside a quoted value starts the close of the element, and only
                        // "/>" finishes a record.
                        if (c== '/') state = state_exitSlash;
                        else if (!Character.isWhitespace(c)) {
                            state = state_collectingFN;
                            _stringBuf.append(c);
                       }
                        break;
                    case state_exitSlash:
                        if (c== '>') {
                            doneParse = true;
                            // pack runs as soon as the element closes, and even a null from it
                            // ends this call.
                            rec = pack(sn, _lineBuf.toString());
                        }
                        break;
                    case state_collectingFN:                          
                        if (c== '=') {
                            state = state_searchingForFV;
                            fn = _stringBuf.toString();
                            _stringBuf.setLength(0);
                        }
                        else _stringBuf.append(c);
                        break;
                    case state_searchingForFV:
                        // Only a double quote opens a value.
                        if (c == '"') state = state_collectingFV;
                        break;
                    case state_collectingFV:
                        if (c== '"') {
                            fv = _stringBuf.toString();
                            _stringBuf.setLength(0);
                            // A repeated attribute name keeps the last value.
                            _fn2val.put(fn, fv);
                            fn = "";
                            fv = "";
                            state = state_searchingForFN;
                        }
                        else _stringBuf.append(c);
                        break;     
                }
            }
            // End of file in the middle of an element drops the partial element and returns null.
            if (i == -1) _parsed = true;
        }
        catch(IOException e) {
            // A read failure is treated as the end of data.
            _parsed = true;
        }    
        
        return rec;
    } 
}
