package app.ooxml;

import com.brilelio.jjgszh.doc.ooxml.DocxReader;
import com.brilelio.jjgszh.doc.ooxml.OoxmlZip;

import java.util.HashMap;

// Small static helpers plus callback implementations used by document handling.
public final class OoxmlHelper implements OoxmlZip.Filter {
    public static String appendInt(int x, String s) { return new StringBuilder(s).append(x).toString(); }
    /**
     * Returns a new mutable map holding only the one given entry.
     */
    public static HashMap singletonMap(String k, String v) { HashMap m = new HashMap<>(); m.put(k, v); return m; }
    @Override
    public boolean accept(String p) { return DocxReader.isDocumentPart(p); }
}
