package com.brilelio.jjgszh.doc;

/**
 * 清理 PDF 文字层：统一换行为 \n，分页符与 Unicode 行/段分隔符变成换行，
 * 各种特殊空格变成普通空格，去掉其余控制字符和零宽字符。
 */
public final class TextNormalizer {

    private TextNormalizer() {}

    public static String normalize(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                // CRLF and a lone CR both become one LF.
                if (i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                out.append('\n');
            } else if (c == '\f' || c == '\u2028' || c == '\u2029' || c == '\u000B') {
                out.append('\n');
            } else if (c == '\n' || c == '\t') {
                out.append(c);
            } else if (c == '\u00A0' || c == '\u3000' || c == '\u202F' || c == '\u205F'
                    || (c >= '\u2000' && c <= '\u200A')) {
                out.append(' ');
            } else if (Character.isISOControl(c) || c == '\u200B' || c == '\uFEFF' || c == '\u00AD') {
                // NUL, other control characters, zero-width space, BOM and soft hyphen carry no text.
                continue;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
