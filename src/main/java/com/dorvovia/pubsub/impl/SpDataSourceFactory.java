package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpPlatformStatus;

import java.io.IOException;

/**
 *  Creates data sources for various methods of receiving data.
 *
 *  @see SpDataSource
 *
 */
public final class SpDataSourceFactory {
    // Utility class that only contains static create methods; the private constructor
    // prevents instantiation.
    private SpDataSourceFactory() { }

    /*
     *   Common initialization for all methods
     */
    private static FastFile openFile(String filename, SpPlatform platform, SpPlatformStatus status) {
        FastFile file = null;

        // The status is cleared first so a successful open leaves no earlier error code behind.
        status.clear();
        // The platform is checked before anything is built because the data source constructor
        // reads its streams at once. It is also checked before the file name, so a call missing
        // both reports -1000.
        if (platform == null) {
            status.setErrorCode(-1000);   // no platform
            return null;
        }
        if (filename == null) {
            status.setErrorCode(-1001);   // no file name
            return null;
        }
        try {
            // The opened file passes to the data source built from it, which closes it at end of
            // parse or in its finalizer.
            file = new FastFile(filename);
        } catch (IOException e) {
            status.setErrorCode(-1002);   // file could not be opened
            return null;
        }
        return file;
    }
    
    /**
     *  Creates a data source backed by a file of delimited data.
     *  
     *  @param platform The platform containing the streams that the data parsed from this input 
     *  will be associated with.
     *  
     *  @param filename The name of the input file.
     *  
     *  @param delimiter A delimiter for separating the stream name, opcode, and
     *  data fields. It may be any one character, but the commonly-used values include comma, tab, and
     *  semicolon.
     * 
     *  @param status The status of attempting to open the file. Cleared if successful.
     *  
     *  @return A source of data parsed from the input file, or null if there is an error.
     */
    public static SpDataSourceDelimitedFile createDelimited(SpPlatform platform, String filename,
            char delimiter, SpPlatformStatus status) {
        FastFile file = openFile(filename, platform, status);
        // On null, the error code set by openFile tells the caller why.
        return file == null ? null : 
                new SpDataSourceDelimitedFile(platform, filename, file, delimiter);
    }
    
    /**
     *  Creates a data source backed by a file of XML data in the format defined by
     *  the following XML Schema Definition:
     *  <pre>
     *  &lt;?xml version="1.0" encoding="UTF-8"?&gt;
     *  &lt;schema xmlns="http://www.w3.org/2001/XMLSchema" targetNamespace="CodeZine_dataset" version="1.0" elementFormDefault="qualified" xmlns:tns="CodeZine_dataset"&gt;
     *    &lt;element name="streamsDataSet" type="tns:streamsDataSet" /&gt;
     *    &lt;attribute name="DORVOVIA_OPS" type="string" /&gt;
     *    &lt;complexType name="streamsDataSet"&gt;
     *      &lt;sequence&gt;
     *        &lt;any minOccurs="0" maxOccurs="unbounded" namespace="##other" processContents="skip" /&gt;
     *      &lt;/sequence&gt;
     *    &lt;/complexType&gt;
     *  &lt;/schema&gt;
     *  </pre>
     *  
     *  @param filename The name of the input file.
     *  
     *  @param platform The platform containing the streams that the data parsed from this input 
     *  will be associated with.
     *  
     *  @param status The status of attempting to open the file. Cleared if successful.
     *  
     *  @return A source of data parsed from the input file, or null if there is an error.
     */
    public static SpDataSourceXmlFile createXml(SpPlatform platform, String filename, SpPlatformStatus status) {
        FastFile file = openFile(filename, platform, status);
        return file == null ? null : 
                new SpDataSourceXmlFile(platform, filename, file);
    }
    
    /**
     *  Creates a data source backed by a file of data in the binary data format.
     *  
     *  @param platform The platform containing the streams that the data parsed from this input 
     *  will be associated with.
     *  
     *  @param filename The name of the input file.
     * 
     *  @param status The status of attempting to open the file. Cleared if successful.
     *  
     *  @return A source of data parsed from the input file, or null if there is an error.
     */
    public static SpDataSourceBinaryFile createBinary(SpPlatform platform, String filename, SpPlatformStatus status) {
        FastFile file = openFile(filename, platform, status);
        return file == null ? null : 
                new SpDataSourceBinaryFile(platform, filename, file);
    }
}
