/*
 * Throws SAXException for every external entity a parser asks to resolve, so no outside resource
 * is loaded.
 */
package com.solnedor.erp.local;

import org.xml.sax.InputSource;

public final class ExternalEntityRejector implements org.xml.sax.EntityResolver {
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws org.xml.sax.SAXException {
        throw new org.xml.sax.SAXException("External entity rejected");
    }
}
