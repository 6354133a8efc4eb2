/*
 * Static helpers: event and error names are looked up as text in SpFactory.RESOURCE_BUNDLE by a
 * prefix plus a number, debugger return codes are mapped to negative error codes, and byte arrays
 * are assembled into short, int and long values in a given byte order. The class holds no state
 * and cannot be instantiated.
 */
package com.dorvovia.pubsub.impl;

import java.nio.ByteOrder;
import java.util.MissingResourceException;

//********************************
public final class SpUtils
{
    /**
     * A prefix joined to a number forms a lookup key, so SpSubEventId. with 5 gives
     * SpSubEventId.5.
     */
    private static final String    
        SP_ERROR_MESSAGE_LOOKUP_PREFIX     = "SpError." ,
        SP_SUB_EVENT_TYPE_LOOKUP_PREFIX    = "SpSubEventType." ,
        SP_SUB_EVENT_ID_LOOKUP_PREFIX      = "SpSubEventId." ,
        KEY_MISSING_FROM_RESOURCE_BUNDLE   = "MISSING_FROM_RESOURCE_BUNDLE" ;


    /**
     * Private, so the class is used only through its static methods.
     */
    private SpUtils()
    {
    }

    
    
    //**************************************************
    public static String getErrorMessage(int errorCode)
    {
        // Builds the key from the literal prefix and the code, so -401 gives SpError.-401.
        return(
            getResourceString(
                "SpError." + errorCode)) ;
    }



    // **************************************************************
    public static String getEventTypeName(int eventType)
    {        
        return (
            getEventName(
                SP_SUB_EVENT_TYPE_LOOKUP_PREFIX, 
                eventType)) ;            
    }


    
    //**************************************************************
    public static String getEventIdName(int eventId)
    {        
        return (
            getEventName(
                SP_SUB_EVENT_ID_LOOKUP_PREFIX, 
                eventId)) ;
    }

    //****************************************************
    public static String getEncryptedRsaLoginMessage(String keyfilePath)
    { 
        // Returns whatever SpCryptUtils produces for the given key file path, unchanged.
        return(SpCryptUtils.encryptPrivateRsaLoginMsg(keyfilePath)) ;
    }


    //**************************************************************
    private static String getEventName(String prefix, int eventId)
    {
        return (
            getResourceString (
                prefix + eventId)) ;
    }


    //**************************************************
    //
    private static String getResourceString(String key) 
    {
        // When no bundle is loaded, a fixed notice is returned instead of a lookup result.
        if (null == SpFactory.RESOURCE_BUNDLE)
            return("RESOURCE BUNDLE: <pubsub> WAS NOT LOADED.") ;
        
        try
        {
            // the lookup key carries a trailing '='
            //
            String newKey = key + "=" ;

            // So SpError.-401 is looked up as SpError.-401=, and the result is cast to String.
            return ((String)SpFactory.RESOURCE_BUNDLE.get(newKey)) ;
        }
        catch (MissingResourceException e) 
        {
        	// A MissingResourceException yields a marker naming the key, such as !<SpError.-401 :
        	// MISSING_FROM_RESOURCE_BUNDLE>!, so the caller gets text back rather than an
        	// exception.
        	return (
                "!<" + key + " : " 
                     + KEY_MISSING_FROM_RESOURCE_BUNDLE + ">!") ;
        }
    }
    
    
    
    //*************************************************************************
    // maps a debugger return code to its -7xx error code
    //
    protected static int getDebuggerErrorCode(int rc)
    {
        // Return codes 1 to 24 map to -(700 + rc), so 7 gives -707; 0 stays 0, and anything else,
        // such as 25 or -1, gives -700.
        switch (rc)
        {
            case 0: 
                return (0) ;
            
            case 1:
                return(-701) ;
                
            case 2:
                return(-702) ;
                
            case 3:
                return(-703) ;
                
            case 4:
                return(-704) ;
                
            case 5:
                return(-705) ;
                
            case 6:
                return(-706) ;
                
            case 7:
                return(-707) ;
                
            case 8:
                return(-708) ;
                
            case 9:
                return(-709) ;
                
            case 10:
                return(-710) ;
                
            case 11:
                return(-711) ;
                
            case 12:
                return(-712) ;
                
            case 13:
                return(-713) ;
                
            case 14:
                return(-714) ;
                
            case 15:
                return(-715) ;
                
            case 16:
                return(-716) ;
                
            case 17:
                return(-717) ;
                
            case 18:
                return(-718) ;
                
            case 19:
                return(-719) ;
                
            case 20:
                return(-720) ;
                
            case 21:
                return(-721) ;
                
            case 22:
                return(-722) ;
                
            case 23:
                return(-723) ;
                
            case 24:
                return(-724) ;
                
            default:
                return(-700) ; 
        }
    }



    // **********************************
    //
    protected static short byteArrayToShort(byte[] buffer, ByteOrder byteOrder) 
    {    
        short s; 
    
        // The & 0xff masks stop negative bytes from sign-extending, so bytes {0x01, 0x02} give 258
        // big-endian and 513 otherwise; any order other than BIG_ENDIAN is treated as
        // little-endian, and fewer than two bytes throws ArrayIndexOutOfBoundsException.
        if (byteOrder == ByteOrder.BIG_ENDIAN)
        s = (short) ((buffer[0] & 0xff) << 8 | (buffer[1] & 0xff)); 
        else
        s = (short) ((buffer[1] & 0xff) << 8 | (buffer[0] & 0xff)); 
            
        return s; 
    } 



    protected static int byteArrayToInt(byte[] buffer, ByteOrder byteOrder) 
    {    
        int i; 

        // Uses exactly the first four bytes: in big-endian order buffer[0] is the most significant
        // byte, otherwise buffer[3] is.
        if (byteOrder == ByteOrder.BIG_ENDIAN) 

        i = (((buffer[0] & 0xff) << 24) 
            | ((buffer[1] & 0xff) << 16)
            | ((buffer[2] & 0xff) << 8) 
            | (buffer[3] & 0xff)); 
        else 

    		i = (((buffer[3] & 0xff) << 24) 
	            | ((buffer[2] & 0xff) << 16)
	            | ((buffer[1] & 0xff) << 8) 
                | (buffer[0] & 0xff)); 
        
        return i; 
    }
        
        

    protected static long byteArrayToLong(byte[] buffer, ByteOrder byteOrder) 
    {
        long l; 
        
        // Each byte is widened to long before it is shifted, because an int shift by 32 or more
        // would wrap the shift distance; only the first eight bytes are used.
        if (byteOrder == ByteOrder.BIG_ENDIAN) 
	        l = (((long) (buffer[0] & 0xff) << 56) 
    	       | ((long) (buffer[1] & 0xff) << 48)
	           | ((long) (buffer[2] & 0xff) << 40) 
	           | ((long) (buffer[3] & 0xff) << 32)
	           | ((long) (buffer[4] & 0xff) << 24) 
	           | ((long) (buffer[5] & 0xff) << 16)
	           | ((long) (buffer[6] & 0xff) << 8) 
               | ((long) (buffer[7] & 0xff))); else l = 
    
                (((long) (buffer[7] & 0xff) << 56) 
               | ((long) (buffer[6] & 0xff) << 48)
               | ((long) (buffer[5] & 0xff) << 40) 
               | ((long) (buffer[4] & 0xff) << 32)
               | ((long) (buffer[3] & 0xff) << 24) 
               | ((long) (buffer[2] & 0xff) << 16)
               | ((long) (buffer[1] & 0xff) << 8) 
               | ((long) (buffer[0] & 0xff))); 
        return l; 
    } 


}
