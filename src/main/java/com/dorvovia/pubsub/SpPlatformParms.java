/*
 * Connection parameters for a platform: primary and hot-spare host and port, credentials,
 * encryption, authentication method, keystore, application, workspace and project names.
 * setGatewayHost is the only value it lets a caller change.
 */
package com.dorvovia.pubsub;

public interface SpPlatformParms
{
    /**
     * Names of the authentication methods, of the kind getAuthentication returns; useRsa is a
     * separate boolean.
     */
    public static final String AUTH_PAM = "PAM";
    public static final String AUTH_RSA = "RSA";
    public static final String AUTH_KERBV5 = "KERBV5";

    public String getHost();
    public int getPort();
    public String getUser();
    public String getPassword();
    public boolean isEncrypted();
    public String getHotSpareHost();
    public int getHotSparePort();
    public boolean useRsa();
    public String getAuthentication();
    public String getAppName();
    public String getGatewayHost();
    public String getWorkspaceName();
    public String getProjectName();
    public String getKeystoreFileName();
    public String getKeystorePassword();
    public void setGatewayHost(String gatewayHost);
}
