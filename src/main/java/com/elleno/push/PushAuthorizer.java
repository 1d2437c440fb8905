/*
 * Single-method contract that maps one string to another, implemented by PushCertificate.
 */
package com.elleno.push;

public interface PushAuthorizer {
    String authorize(String data);
}
