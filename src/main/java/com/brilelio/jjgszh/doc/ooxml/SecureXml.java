/*
 * Parses untrusted OOXML part bytes with SAX, checked in two layers. A byte scan first rejects any
 * part containing a DOCTYPE or ENTITY declaration, in ASCII/UTF-8 or either UTF-16 byte order.
 * Then the factory and the reader are each asked to forbid doctypes and external entities, and a
 * resolver is installed that throws on every external entity. The caller's handler gets both
 * content and error events. Configuration and SAX failures become IOExceptions prefixed with the
 * caller's label.
 */
package com.brilelio.jjgszh.doc.ooxml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 不可信 XML 安全解析包装。所有处理不可信 XML（docx/pptx 等）的 SAX 解析都必须走这里。
 *
 * <p>部件流先由调用方读入；解析阶段拒绝包含 {@code <!DOCTYPE}
 * 或 {@code <!ENTITY} 声明的部件；同时关闭解析器的外部实体能力。
 */
final class SecureXml {

    /**
     * An Apache Xerces feature that makes any DOCTYPE declaration a fatal parse error.
     */
    private static final String DISALLOW_DOCTYPE =
            "http://apache.org/xml/features/disallow-doctype-decl";
    /**
     * Standard SAX features; setting them to false stops the parser from resolving external
     * general and parameter entities.
     */
    private static final String EXTERNAL_GENERAL_ENTITIES =
            "http://xml.org/sax/features/external-general-entities";
    private static final String EXTERNAL_PARAMETER_ENTITIES =
            "http://xml.org/sax/features/external-parameter-entities";
    private static final String LOAD_EXTERNAL_DTD =
            "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    private SecureXml() {
    }

    static InputSource rejectExternalEntity(String publicId, String systemId) throws SAXException {
        throw new SAXException("禁止读取外部 XML 实体");
    }

    /**
     * Byte-by-byte search with ASCII-only case folding, so "<!doctype" matches "<!DOCTYPE". Bytes
     * at 0x80 or above are compared unchanged and cannot match the ASCII pattern.
     */
    private static boolean containsAsciiIgnoreCase(byte[] data, String pattern) {
        if (data == null || data.length < pattern.length()) {
            return false;
        }
        for (int i = 0; i <= data.length - pattern.length(); i++) {
            boolean match = true;
            for (int j = 0; j < pattern.length(); j++) {
                int a = data[i + j] & 0xFF;
                int b = pattern.charAt(j);
                if (a >= 'a' && a <= 'z') {
                    a -= 'a' - 'A';
                }
                if (b >= 'a' && b <= 'z') {
                    b -= 'a' - 'A';
                }
                if (a != b) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ASCII scan also covers UTF-8 because both patterns are pure ASCII; the two UTF-16 calls
     * cover two-byte encodings.
     */
    private static boolean containsDeclaration(byte[] data, String pattern) {
        return containsAsciiIgnoreCase(data, pattern)
                || containsUtf16IgnoreCase(data, pattern, true)
                || containsUtf16IgnoreCase(data, pattern, false);
    }

    /**
     * Each pattern character takes two bytes, and the scan tests every byte offset. With bigEndian
     * true, the first byte of each pair must equal the character and the second must be zero. With
     * false it is the reverse, so the two calls together cover both byte orders.
     */
    private static boolean containsUtf16IgnoreCase(byte[] data, String pattern, boolean bigEndian) {
        int width = pattern.length() * 2;
        if (data == null || data.length < width) {
            return false;
        }
        for (int i = 0; i <= data.length - width; i++) {
            boolean match = true;
            for (int j = 0; j < pattern.length(); j++) {
                int hi = data[i + j * 2 + (bigEndian ? 0 : 1)] & 0xFF;
                int lo = data[i + j * 2 + (bigEndian ? 1 : 0)] & 0xFF;
                int c = pattern.charAt(j);
                if (hi >= 'a' && hi <= 'z') {
                    hi -= 'a' - 'A';
                }
                if (c >= 'a' && c <= 'z') {
                    c -= 'a' - 'A';
                }
                if (lo != 0 || hi != c) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    /**
     * 安全解析部件；解析阶段禁止 DOCTYPE/外部实体。
     */
    public static void parse(byte[] data, DefaultHandler handler, String label) throws IOException {
        // This scan runs before any parser is configured, so rejection does not depend on which
        // feature setters succeed. A declaration anywhere in the bytes, even inside a comment,
        // rejects the part.
        if (containsDeclaration(data, "<!DOCTYPE") || containsDeclaration(data, "<!ENTITY")) {
            throw new IOException(label + "解析失败：文档包含不安全的 XML 实体声明");
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace awareness, handlers receive prefixed qNames such as "w:t", which
            // is why the readers strip prefixes.
            factory.setNamespaceAware(false);
            tryFactoryFeature(factory, "http://javax.xml.XMLConstants/feature/secure-processing",
                    true);
            tryFactoryFeature(factory, DISALLOW_DOCTYPE, true);
            tryFactoryFeature(factory, EXTERNAL_GENERAL_ENTITIES, false);
            tryFactoryFeature(factory, EXTERNAL_PARAMETER_ENTITIES, false);
            tryFactoryFeature(factory, LOAD_EXTERNAL_DTD, false);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // The same features are set again on the reader, because a factory may ignore a
            // feature the reader accepts.
            tryReaderFeature(reader, DISALLOW_DOCTYPE, true);
            tryReaderFeature(reader, EXTERNAL_GENERAL_ENTITIES, false);
            tryReaderFeature(reader, EXTERNAL_PARAMETER_ENTITIES, false);
            tryReaderFeature(reader, LOAD_EXTERNAL_DTD, false);
            // 外部实体一律拒绝
            reader.setEntityResolver((publicId, systemId) -> {
                throw new SAXException("禁止读取外部 XML 实体");
            });
            reader.setContentHandler(handler);
            // Used as the ErrorHandler, DefaultHandler ignores warnings and recoverable errors but
            // rethrows fatal errors, which ends the parse.
            reader.setErrorHandler(handler);
            // The parser works out the encoding from the in-memory bytes (BOM or XML declaration).
            reader.parse(new InputSource(new ByteArrayInputStream(data)));
        } catch (ParserConfigurationException | SAXException e) {
            // Only configuration and SAX exceptions are wrapped; an IOException from reader.parse
            // propagates unchanged.
            throw new IOException(label + "解析失败：" + safeMessage(e));
        }
    }

    /**
     * 取异常消息，消息为空时退化为异常类名，避免拼出 "解析失败：null"。
     */
    private static String safeMessage(Exception e) {
        String msg = e.getMessage();
        if (msg == null || msg.trim().isEmpty()) {
            return e.getClass().getSimpleName();
        }
        return msg;
    }

    /**
     * Any exception is swallowed so that an unsupported feature does not stop parsing; the byte
     * scan in parse still applies.
     */
    private static void tryFactoryFeature(SAXParserFactory factory, String feature,
                                          boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (Exception e) {
            // 不同解析器实现可能不支持部分特性；本地已拒绝带 DOCTYPE/ENTITY 声明的不安全部件。
        }
    }

    private static void tryReaderFeature(XMLReader reader, String feature, boolean value) {
        try {
            reader.setFeature(feature, value);
        } catch (Exception e) {
            // 同上：reader 级特性不支持时由工厂级设置和预解析门禁覆盖。
        }
    }
}
