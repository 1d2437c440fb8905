/*
 * Implements PushAuthorizer in two modes, chosen by whether key is set. With a key, it answers
 * requests by producing the credential string key/certificate. Without a key, it checks such a
 * string against its own certificate and yields the key taken from that string.
 */
package com.elleno.push;

public class PushCertificate implements PushAuthorizer {

    private static final String CERTIFICATE_DELIM = "/";
    private String key, certificate;
    
    public PushCertificate() {
    }
    
    public PushCertificate(String certificate) {
        this.certificate = certificate;
    }
    
    public PushCertificate(String key, String certificate) {
        this.key = key;
        this.certificate = certificate;
    }
    
    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }
    
    @Override
    public String authorize(String data) {
        // Key mode: for key "dev" and certificate "abc", the request "certificate" yields
        // "dev/abc", "anonymous" yields null, and any other input is returned unchanged.
        if (key != null) {
            if (data.equals(PushManager.KEY_CERTIFICATE))
                return key + CERTIFICATE_DELIM + certificate;
            else if (data.equals(PushManager.KEY_ANONYMOUS))
                return null;
            else
                return data;
        }
        // Verify mode: data is split at the first '/', so with certificate "abc" the input
        // "dev/abc" returns "dev", while "/abc", "devabc" or a mismatching tail return null; a key
        // containing '/' can never match.
        int i = data.indexOf(CERTIFICATE_DELIM);
        if (i == -1)
            return null;
        String key = data.substring(0, i);
        if (key.length() == 0)
            return null;
        data = data.substring(i + 1);
        return data.equals(certificate) ? key : null;
    }
    
    @Override
    public String toString() {
        if (key != null)
            return key + CERTIFICATE_DELIM + certificate;
        else
            return certificate;
    }

}
