/*
 * Lets a SAX parser pass every external entity lookup to SecureXml.rejectExternalEntity, returning
 * whatever InputSource that call gives or letting its SAXException propagate.
 */
package com.brilelio.jjgszh.doc.ooxml;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 把外部实体的解析交给 {@link SecureXml} 处理的 {@link EntityResolver}. */
public final class SecureEntityResolver implements EntityResolver {

    public SecureEntityResolver() {
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        return SecureXml.rejectExternalEntity(publicId, systemId);
    }

}
