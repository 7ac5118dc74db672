/*
 * Supplies one fixed certificate chain and private key as the client identity for TLS handshakes
 * and never offers a server identity. The alias, chain and key are stored as given at
 * construction. The lookup methods hand them out only for the matching alias, and every other
 * request gets null, which the TLS layer reads as no credential.
 */
package com.solnedor.erp.local;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

import collections.Lists;
import runtime.Checks;

public final class TlsKeyManager extends X509ExtendedKeyManager {

    public final String alias;
    public final X509Certificate[] certificateChain;
    public final PrivateKey privateKey;

    public TlsKeyManager(String alias, X509Certificate[] certificateChain, PrivateKey privateKey) {
        this.alias = alias;
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Picks the alias only when keyTypes is non-null and its list contains "RSA";
        // issuers and socket are ignored.
        return keyTypes != null && Lists.asList(keyTypes).contains("RSA") ? alias : null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return Checks.areEqual(keyType, "RSA") ? new String[] {alias} : null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String requestedAlias) {
        return Checks.areEqual(requestedAlias, alias) ? certificateChain : null;
    }

    @Override
    public PrivateKey getPrivateKey(String requestedAlias) {
        return Checks.areEqual(requestedAlias, alias) ? privateKey : null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }
}
