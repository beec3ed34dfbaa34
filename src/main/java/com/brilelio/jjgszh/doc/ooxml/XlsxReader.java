/*
 * Pulls the cell text of one worksheet out of an .xlsx archive as rows of strings. readFirstSheet
 * has OoxmlZip keep only the shared-string table and the worksheet XML entries. It picks the
 * worksheet with the lowest trailing number and passes it, with the decoded shared strings, to
 * parseSheet. Both parse methods run SAX handlers through SecureXml.parse. Cells of type s are
 * resolved by position into the list that parseSharedStrings builds, so that list must stay in
 * document order.
 */
package com.brilelio.jjgszh.doc.ooxml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析 .xlsx（OOXML 表格）。
 *
 * <p>只读取共享字符串表 {@code sharedStrings.xml} 和<b>首个</b>工作表，其余工作表不会被使用.
 */
public final class XlsxReader {

    /** 共享字符串表，单元格通过下标引用它。 */
    private static final String SHARED_STRINGS = "xl/sharedStrings.xml";
    /** 工作表所在目录。 */
    private static final String SHEET_DIR = "xl/worksheets/";
    /**
     * 列下标在此范围内时按下标对齐写入，否则直接追加到行尾.
     */
    private static final int MAX_COLUMNS = 4096;

    private XlsxReader() {
    }

    /** 是否是表格读取所需的条目，供 {@link OoxmlZip#read} 作为 filter 使用。 */
    public static boolean isWorkbookPart(String name) {
        if (SHARED_STRINGS.equals(name)) {
            return true;
        }
        return OoxmlZip.isXmlUnder(name, SHEET_DIR);
    }

    /** 从文档读出的首个工作表，{@code name} 为工作表文件名（如 {@code sheet1.xml} ）。 */
    public static final class Sheet {
        public final String name;
        public final List<List<String>> rows;

        public Sheet(String name, List<List<String>> rows) {
            this.name = name;
            this.rows = rows;
        }
    }

    /**
     * 读出首个工作表（文件名末尾编号最小的那个）。
     *
     * <p>返回的 rows 中每行按列对齐：某格留空也占位，下游按下标取值不会错位。
     *
     * @throws IOException 找不到任何工作表时 -> 这个文件不是 .xlsx 表格
     */
    public static Sheet readFirstSheet(InputStream in) throws IOException {
        // The method reference applies the same entry test as WorkbookPartFilter, so only the
        // string table and the worksheet XML are loaded into memory.
        Map<String, byte[]> parts = OoxmlZip.read(in, XlsxReader::isWorkbookPart);

        byte[] sheetXml = null;
        String sheetName = null;
        int best = Integer.MAX_VALUE;
        for (Map.Entry<String, byte[]> entry : parts.entrySet()) {
            String name = entry.getKey();
            if (!OoxmlZip.isXmlUnder(name, SHEET_DIR)) {
                continue;
            }
            int number = OoxmlZip.trailingNumber(name);
            // Strict less-than means that, on equal numbers, the entry met first in the map's
            // iteration order wins.
            if (number < best) {
                best = number;
                sheetXml = entry.getValue();
                // Strips the directory prefix, so xl/worksheets/sheet1.xml is reported as
                // sheet1.xml.
                sheetName = name.substring(SHEET_DIR.length());
            }
        }
        if (sheetXml == null) {
            throw new IOException("这个文件里没有工作表，可能不是 .xlsx 表格");
        }

        // Without a string table the list is empty, so every t="s" cell later resolves to an empty
        // string.
        List<String> shared = parts.containsKey(SHARED_STRINGS)
                ? parseSharedStrings(parts.get(SHARED_STRINGS))
                : new ArrayList<>();
        return new Sheet(sheetName, parseSheet(sheetXml, shared));
    }

    /** 解析共享字符串表；{@code t="s"} 的单元格正文就是其中的下标. */
    public static List<String> parseSharedStrings(byte[] xml) throws IOException {
        List<String> shared = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        parse(xml, new DefaultHandler() {
            private boolean inText;
            /** Inside rPh, a phonetic reading that is not part of the cell's text. */
            private boolean inPhonetic;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes a) {
                String local = DocxReader.strip(qName);
                if ("si".equals(local)) {
                    // Each si is one entry; the text of all its t runs, such as
                    // <r><t>ab</t></r><r><t>c</t></r>, is joined into "abc" before it is added.
                    current.setLength(0);
                } else if ("rPh".equals(local)) {
                    inPhonetic = true;
                } else if ("t".equals(local)) {
                    // A t nested inside rPh stays excluded because inPhonetic is already set when
                    // that t opens.
                    inText = !inPhonetic;
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if (inText) {
                    current.append(ch, start, length);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                String local = DocxReader.strip(qName);
                if ("t".equals(local)) {
                    inText = false;
                } else if ("rPh".equals(local)) {
                    inPhonetic = false;
                } else if ("si".equals(local)) {
                    // Added even when empty, so the list index stays equal to the si position that
                    // cells refer to.
                    shared.add(current.toString());
                }
            }
        });
        return shared;
    }

    /**
     * Turns worksheet XML into rows of cell strings, one list per row element in document order;
     * row numbers are not read, so skipped rows leave no empty list behind.
     */
    public static List<List<String>> parseSheet(byte[] xml, List<String> shared) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        parse(xml, new DefaultHandler() {
            private List<String> row;
            private int column;
            private boolean sharedRef;
            private boolean inlineString;
            private boolean inValue;
            private final StringBuilder value = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes a) {
                String local = DocxReader.strip(qName);
                switch (local) {
                    case "row":
                        // A fresh list per row; cells met while row is null, outside any row, are
                        // dropped when the cell ends.
                        row = new ArrayList<>();
                        break;
                    case "c":
                        String type = DocxReader.value(a, "t");
                        sharedRef = "s".equals(type);
                        inlineString = "inlineStr".equals(type);
                        column = columnOf(DocxReader.value(a, "r"));
                        // Clearing here keeps text from the previous cell out of a cell that has
                        // no v or t.
                        value.setLength(0);
                        break;
                    case "v":
                    case "t":
                        // v holds the stored or cached value and t holds inline-string text; both
                        // feed the same buffer, and text in any other element is ignored.
                        inValue = true;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if (inValue) {
                    value.append(ch, start, length);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                String local = DocxReader.strip(qName);
                switch (local) {
                    case "v":
                    case "t":
                        inValue = false;
                        break;
                    case "row":
                        if (row != null) {
                            rows.add(row);
                        }
                        row = null;
                        break;
                    case "c":
                        if (row == null) {
                            break;
                        }
                        String text = value.toString();
                        if (sharedRef) {
                            // Non-numeric text gives -1, and any index outside the list yields an
                            // empty string; for example "7" with five shared strings gives "".
                            int index = DocxReader.number(text, -1);
                            text = index >= 0 && index < shared.size() ? shared.get(index) : "";
                        } else if (inlineString) {
                            text = text.trim();
                        }
                        // 补齐中间留空的列，让 row[i] 对应第 i 列
                        if (column < 0 || column >= MAX_COLUMNS) {
                            // Cells with no usable reference (-1) or past MAX_COLUMNS go to the
                            // end instead of being placed by position.
                            row.add(text);
                        } else {
                            // For cells A1 then C1, A lands at index 0; C (column 2) gets one ""
                            // added before it, giving ["a", "", "c"].
                            while (row.size() < column) {
                                row.add("");
                            }
                            if (row.size() == column) {
                                row.add(text);
                            } else {
                                // A column that is already filled, from a repeated or out-of-order
                                // reference, is overwritten rather than shifted.
                                row.set(column, text);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        return rows;
    }

    /** 把单元格引用（如 {@code B3}）的列字母换算成从 0 开始的列下标，空引用返回 -1。 */
    public static int columnOf(String ref) {
        if (ref == null || ref.isEmpty()) {
            return -1;
        }
        int column = 0;
        // Only the leading letters count: B3 stops at '3' with 2, minus one gives 1; AA10 gives
        // 1*26+1 = 27, so 26. A reference that starts with a digit leaves 0 and returns -1.
        for (int i = 0; i < ref.length(); i++) {
            char c = Character.toUpperCase(ref.charAt(i));
            if (c < 'A' || c > 'Z') {
                break;
            }
            column = column * 26 + (c - 'A' + 1);
        }
        return column - 1;
    }

    private static void parse(byte[] xml, DefaultHandler handler) throws IOException {
        SecureXml.parse(xml, handler, "表格");
    }
}
