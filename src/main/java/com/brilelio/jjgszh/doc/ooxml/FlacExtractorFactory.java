package com.brilelio.jjgszh.doc.ooxml;

import g1.q_2;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import kotlin.UInt;
import kotlin.UIntArray;
import kotlin.jvm.functions.Function1;

import y1.j_2;
import y1.m_2;

/**
 * 幻灯片条目过滤器，同时负责按需反射加载 FLAC 扩展解码器，并附带若干小工具方法.
 */
public final class FlacExtractorFactory implements OoxmlZip.Filter, q_2.a_2, j_2.a_2.a_3 {

    /** 先减去 {@code from} 再乘 {@code scale}，最后加上 {@code to}。 */
    public static float rescale(float value, float from, float scale, float to) {
        // Example: rescale(5, 0, 2, 10) = (5 - 0) * 2 + 10 = 20.
        return (value - from) * scale + to;
    }

    /** 取出无符号数组 {@code index} 处的元素并交给 {@code function}。 */
    public static Object applyAt(int[] values, int index, Function1 function) {
        // values holds unsigned ints in raw int form; the element is boxed as UInt before the
        // call, and index must lie within the array.
        return function.invoke(UInt.box_impl(UIntArray.get_pVg5ArA(values, index)));
    }

    /** 依次拼接三段文本。 */
    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /** 以两段文本开头的 {@link StringBuilder}。 */
    public static StringBuilder builderOf(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    /** FLAC 原生库可用时返回 FlacExtractor 的构造器，否则返回 null。 */
    @Override
    public Constructor<? extends m_2> a() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Looked up by name so this class loads without the FLAC extension present; a missing
        // class surfaces as ClassNotFoundException, and null is returned when isAvailable is not
        // TRUE.
        if (Boolean.TRUE.equals(Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable")
                .invoke(null))) {
            return Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(m_2.class)
                    .getConstructor(int.class);
        }
        return null;
    }

    /** 是否是幻灯片正文，供 {@link OoxmlZip#read} 作为 filter 使用。 */
    @Override
    public boolean accept(String name) {
        return PptxReader.isSlidePart(name);
    }

    @Override
    public void invoke(Object value) {
        // 无需处理
    }
}
