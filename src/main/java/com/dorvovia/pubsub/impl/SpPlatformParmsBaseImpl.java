package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpPlatformParms;

/**
 * Class to specify connectivity parameters for a connection to an SP Platform.
 */
final class SpPlatformParmsBaseImpl implements SpPlatformParms {

	// connection parameters
	private String host; ///< String holding the ip address (or name) of the host
	private int port; ///< Integer holding tcp port number
	private String hotSpareHost; ///< String holding the ip address (or name) of the hot spare host
	private int hotSparePort; ///< Integer holding tcp port number of the hot spare host
	private String user; ///< String holding the SP account to authenticate with
	private String password; ///< String holding the password for the SP account
	private String auth; ///< String describing type of authentication
	private boolean isEncrypted; ///< If true requests SSL encrypted connection
	private boolean useRsa; ///< If true, requests an RSA authenticated connection.
	private String gatewayHost; ///< String holding the ip address (or name) of the gateway host (if used)
	private String appName; ///< application name, set for KERBV5 authentication

	// workspace and project
	private String workspaceName; ///< String naming the workspace
	private String projectName; ///< String naming the project
	private String keystoreFileName; ///< path of keystore file containing certificates
	private String keystorePassword; ///< password of keystore file containing certificates

	/**
	 * Class to hold parameters required to connect to Dorvovia SP Platform with PAM authentication,
	 * or RSA authentication if useRsa is true.
	 * 
	 * @param host IPv4 dotted-decimal address or name of host. 
	 * @param port integral host listen port. 
	 * @param user login name of required SP user account. 
	 * @param password password for required SP user account. 
	 * @param isEncrypted boolean request (true/false) for SSL-encrypted connection. 
	 * @param useRsa boolean request (true/false) for RSA authentication. 
	 */
	SpPlatformParmsBaseImpl(String host, int port, String user, String password, boolean isEncrypted, boolean useRsa) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		// The gateway host starts null and is the only field with a setter, so it is the only one
		// that can change after construction.
		this.gatewayHost = null;
		this.isEncrypted = isEncrypted;
		this.useRsa = useRsa;
		// The authentication type follows useRsa: true gives "RSA" and false gives "PAM". This
		// constructor never produces "KERBV5".
		if (useRsa) {
			this.auth = "RSA";
		} else {
			this.auth = "PAM";
		}
	}
	
	/**
	 * Class to hold parameters required to connect to Dorvovia SP Platform with PAM authentication,
	 * or RSA authentication if useRsa is true.
	 * 
	 * @param host IPv4 dotted-decimal address or name of host. 
	 * @param port integral host listen port. 
	 * @param user login name of required SP user account. 
	 * @param password password for required SP user account. 
	 * @param isEncrypted boolean request (true/false) for SSL-encrypted connection. 
	 * @param useRsa boolean request (true/false) for RSA authentication. 
	 * @param hotSpareHost IPv4 dotted-decimal address or name of hot spare host. 
	 * @param hotSparePort integral host listen port of hot spare host. 
	 */
	SpPlatformParmsBaseImpl(String host, int port, String user, String password, boolean isEncrypted, boolean useRsa, String hotSpareHost, int hotSparePort) {
		// This delegates so that auth is derived in one place. The hot spare fields are set
		// afterwards; otherwise they keep their defaults of null and 0.
		this(host, port, user, password, isEncrypted, useRsa);
		this.hotSpareHost = hotSpareHost;
		this.hotSparePort = hotSparePort;
	}

	/**
	 * Class to hold parameters required to connect to Dorvovia SP Platform with KERBV5
	 * (Kerberos Authentication Mechanism) authentication. 
	 * 
	 * @param host IPv4 dotted-decimal address or name of host. 
	 * @param port integral host listen port. 
	 * @param appName application name. 
	 * @param user login name of required SP user account. 
	 * @param password password for required SP user account. 
	 * @param isEncrypted boolean request (true/false) for SSL-encrypted connection. 
	 * @param hotSpareHost IPv4 dotted-decimal address or name of hot spare host. 
	 * @param hotSparePort integral host listen port of hot spare host. 
	 */
	SpPlatformParmsBaseImpl(String host, int port, String appName, String user, String password, boolean isEncrypted, String hotSpareHost, int hotSparePort) {
		// In the KERBV5 form, useRsa is always false and auth is fixed to "KERBV5", whatever else
		// is passed. The workspace, project and keystore fields stay null.
		this.host = host;
		this.port = port;
		this.appName = appName;
		this.user = user;
		this.password = password;
		this.gatewayHost = null;
		this.isEncrypted = isEncrypted;
		this.useRsa = false;
		this.auth = "KERBV5";
		// When hotSpareHost is null, hotSparePort is ignored and stays 0, so a null hot spare host
		// always pairs with port 0.
		if (hotSpareHost != null) {
			this.hotSpareHost = hotSpareHost;
			this.hotSparePort = hotSparePort;
		}
	}
	
	/**
	 * Class to hold parameters required to connect to Dorvovia SP Platform with PAM authentication,
	 * or RSA authentication if useRsa is true, for a given workspace and project.
	 * 
	 * @param host IPv4 dotted-decimal address or name of host.
	 * @param port integral host listen port.
	 * @param user login name of required SP user account.
	 * @param password password for required SP user account.
	 * @param isEncrypted boolean request (true/false) for SSL-encrypted connection.
	 * @param useRsa boolean request (true/false) for RSA authentication.
	 * @param workspaceName a string naming the workspace
	 * @param projectName a string naming the project
	 * @param keystoreFileName the fully qualified path of the keystore file
	 * @param keystorePassword password for the keystore file
	 */
	SpPlatformParmsBaseImpl(String host, int port, String user, String password, boolean isEncrypted, 
			boolean useRsa, String workspaceName, String projectName, String keystoreFileName, String keystorePassword) {
		// These assignments repeat those of the six-argument constructor instead of delegating, so
		// the RSA/PAM choice must be kept in step by hand. The hot spare fields stay null and 0.
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.gatewayHost = null;
		this.isEncrypted = isEncrypted;
		this.useRsa = useRsa;
		if (useRsa) {
			this.auth = "RSA";
		} else {
			this.auth = "PAM";
		}
		this.workspaceName = workspaceName;
		this.projectName = projectName;
		this.keystoreFileName = keystoreFileName;
		this.keystorePassword = keystorePassword;
	}
	/**
	 * Equality compares host, port, user, password, hot spare host and port,
	 * authentication type, encryption and RSA flags, and application name.
	 */
	@Override
	public boolean equals(Object otherObj) {
		if (this == otherObj) {
        	return true;
        }
        // The class is final, so comparing getClass() matches only other instances of this class.
        if (otherObj == null || otherObj.getClass() != this.getClass()) {
        	return false;
        }
        SpPlatformParmsBaseImpl other = (SpPlatformParmsBaseImpl) otherObj;
        if (isStringUnequal(host, other.host) ) {
        	return false;
        }
        if ( port != other.port) {
        	return false;
        }
        if (isStringUnequal(user, other.user) ) {
        	return false;
        }
        if (isStringUnequal(password, other.password) ) {
        	return false;
        }
        if (isStringUnequal(hotSpareHost, other.hotSpareHost) ) {
        	return false;
        }
        if ( hotSparePort != other.hotSparePort) {
        	return false;
        }
        if (isStringUnequal(auth, other.auth) ) {
        	return false;
        }
        // SSL?
        if (isEncrypted ^ other.isEncrypted) {
        	return false;
        }
        if (useRsa ^ other.useRsa) {
        	return false;
        }
        if (isStringUnequal(appName, other.appName) ) {
        	return false;
        }
        return true;
    }
	
	@Override
	public int hashCode() {
		// A null string adds 0 and a boolean adds 1 or 0, so any mix of unset fields hashes
		// without error. For example, with host null and port 8080: 5*31 = 155, then 155*31 + 8080
		// = 12885. Overflow wraps silently.
		int hash = 5;
		hash = 31 * hash + ( (host == null) ? 0 : host.hashCode() );
		hash = 31 * hash + port;
		hash = 31 * hash + ( (hotSpareHost == null) ? 0 : hotSpareHost.hashCode() );
		hash = 31 * hash + hotSparePort;
		hash = 31 * hash + ( (user == null) ? 0 : user.hashCode() );
		hash = 31 * hash + ( (password == null) ? 0 : password.hashCode() );
		hash = 31 * hash + ( (auth == null) ? 0 : auth.hashCode() );
		hash = 31 * hash + ( isEncrypted ? 1 : 0 );
		hash = 31 * hash + ( useRsa ? 1 : 0 );
		hash = 31 * hash + ( (appName == null) ? 0 : appName.hashCode() );

		return hash;
	}
	
	/**
	 *	Test for inequality.  Two nulls are considered equal.  Two strings are equal if they hold the same character sequence.
	 *	@param s1 is a string
	 *	@param s2 is another string
	 *  @return false iff both strings are equal
	 */
	private boolean isStringUnequal(String s1, String s2) {
		// The same reference, including both null, counts as equal.
		if (s1 == s2) {
			return false;
		}
		if ( (s1 == null) && (s2 == null) ) {
			return false;
		}
		// Exactly one is null
		if ( (s1 == null) || (s2 == null) ) {
			return true;
		}
		// Neither is null and s1 != s2.  Are the char contents the same?
		return !s1.equals(s2);
	}

	@Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }
    
    @Override
    public String getGatewayHost() {
        return gatewayHost;
    }

    /**
     * The gateway host takes no part in equals or hashCode, so changing it does not alter equality
     * or the hash.
     */
    @Override
    public void setGatewayHost(String gatewayHost) {
        this.gatewayHost = gatewayHost;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean isEncrypted() {
    	return isEncrypted;
    }

    @Override
    public String getHotSpareHost() {
        return hotSpareHost;
    }

    @Override
    public int getHotSparePort() {
        return hotSparePort;
    }
    
    @Override
    public boolean useRsa() {
		return useRsa;
	}
	
    @Override
	public String getAuthentication() {
		return auth;
	}

    @Override
	public String getAppName() {
		return appName;
	}

    @Override
	public String getWorkspaceName() {
		return workspaceName;
	}

    @Override
	public String getProjectName() {
		return projectName;
	}

    @Override
	public String getKeystoreFileName() {
		return keystoreFileName;
	}

    @Override
	public String getKeystorePassword() {
		return keystorePassword;
	}

}
