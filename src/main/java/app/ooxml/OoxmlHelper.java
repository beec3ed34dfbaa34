package app.ooxml;

import com.brilelio.jjgszh.doc.ooxml.DocxReader;
import com.brilelio.jjgszh.doc.ooxml.OoxmlZip;

import extract.Extractor;

import handler.ItemHandler;

import holder.Holder;

import java.util.HashMap;

import kotlin.UShort;
import kotlin.UShortArray;
import kotlin.jvm.functions.Function1;

import loading.Loader;

// Small static helpers plus callback implementations used by document handling.
public final class OoxmlHelper implements OoxmlZip.Filter, Loader.Listener, ItemHandler {
    /**
     * Reads element i of the unsigned short array as a boxed UShort and returns whatever f gives
     * back for it.
     */
    public static Object applyToUShort(short[] a, int i, Function1 f) { return f.invoke(UShort.box_impl(UShortArray.get_Mh2AYeg(a, i))); }
    public static String appendInt(int x, String s) { return new StringBuilder(s).append(x).toString(); }
    public static String concat(String a, String b) { return a + b; }
    /**
     * Returns a new mutable map holding only the one given entry.
     */
    public static HashMap singletonMap(String k, String v) { HashMap m = new HashMap<>(); m.put(k, v); return m; }
    @Override
    public boolean accept(String p) { return DocxReader.isDocumentPart(p); }
    @Override
    public Object apply(Object e) { return ((Extractor) e).getTarget().getClass().getSimpleName(); }
    // Only casts and null-checks the argument.
    @Override
    public void invoke(Object listener) { ((Holder) listener).getClass(); }
}
