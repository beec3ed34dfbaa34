package com.brilelio.jjgszh.doc.ooxml;

/**
 * 幻灯片条目过滤器.
 */
public final class SlidePartFilter implements OoxmlZip.Filter {

    /** 是否是幻灯片正文，供 {@link OoxmlZip#read} 作为 filter 使用。 */
    @Override
    public boolean accept(String name) {
        return PptxReader.isSlidePart(name);
    }
}
