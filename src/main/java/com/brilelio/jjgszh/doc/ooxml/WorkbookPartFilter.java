package com.brilelio.jjgszh.doc.ooxml;

/**
 * 表格条目过滤器. */
public final class WorkbookPartFilter implements OoxmlZip.Filter {

    /** 是否是表格读取所需的条目，供 {@link OoxmlZip#read} 作为 filter 使用。 */
    @Override
    public boolean accept(String name) {
        return XlsxReader.isWorkbookPart(name);
    }

}
