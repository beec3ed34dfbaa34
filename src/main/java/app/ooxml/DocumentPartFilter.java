package app.ooxml;

import com.brilelio.jjgszh.doc.ooxml.DocxReader;
import com.brilelio.jjgszh.doc.ooxml.OoxmlZip;

// The .docx body-part filter, for use with OoxmlZip.read.
public final class DocumentPartFilter implements OoxmlZip.Filter {
    @Override
    public boolean accept(String path) { return DocxReader.isDocumentPart(path); }
}
