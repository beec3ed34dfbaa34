package com.brilelio.jjgszh.doc.ooxml;

/**
 * 幻灯片条目过滤器，同时负责按需反射加载 FLAC 扩展解码器，并附带若干小工具方法.
 */
public final class FlacExtractorFactory implements OoxmlZip.Filter {

    /** 是否是幻灯片正文，供 {@link OoxmlZip#read} 作为 filter 使用。 */
    @Override
    public boolean accept(String name) {
        return PptxReader.isSlidePart(name);
    }
}
