/*
 * Holds a fixed table of conversion capabilities, split into an image group and a media group, and
 * finds the ones that fit a free-text query. Every query and every stored word pass through
 * normalize, so matching ignores case, spaces and common punctuation. search first tries to cut
 * the query into a source and a target around an arrow word with splitPair. If some capability in
 * either group accepts that pair, only pair matches are returned; otherwise it falls back to
 * substring matching on titles, descriptions and word lists. Results keep the order of ENTRIES,
 * and all and hasAnyMatch are thin wrappers over search.
 */
package com.brilelio.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Has only static members. The private constructor below prevents instances, and the catalog
 * itself lives in the static ENTRIES array.
 */
public final class ConvertCatalog {

    /**
     * Group ids are compared with Entry.group by plain int equality in search, so an entry whose
     * group is neither value would never be returned by search or all.
     */
    public static final int GROUP_IMAGE = 0;
    public static final int GROUP_MEDIA = 1;

    /** 输入→输出分隔词，用于把提问拆成起点和终点两段 */
    private static final String[] ARROW_TOKENS = {
            "转换成", "转换为", "转成", "转为", "->", "=>", "→", "转", "to", ">"
    };

    private ConvertCatalog() {}

    /** 各能力的 mode 取值 */
    public static final class ModeKeys {
        /**
         * The 32 values are distinct, and each is used by exactly one entry in ENTRIES; this file
         * only copies them into Entry.mode and never compares them.
         */
        public static final String IMAGE = "image";
        public static final String IMG2PDF = "img2pdf";
        public static final String PDF2IMG = "pdf2img";
        public static final String PDF_TO_LONG_IMAGE = "pdf2long";
        public static final String PDF_COMPRESS = "pdfcompress";
        public static final String IMAGE_COMPRESS = "imgcompress";
        public static final String IMAGE_RESIZE = "imgresize";
        public static final String IMAGE_STITCH = "stitch";
        public static final String IMAGES_TO_GIF = "img2gif";
        public static final String GIF_TO_IMAGES = "gif2img";
        public static final String PDF_MERGE = "pdfmerge";
        public static final String PDF_EXTRACT = "pdfextract";
        public static final String VIDEO_TRIM = "videotrim";
        public static final String VIDEO_MERGE = "videomerge";
        public static final String VIDEO_MUTE = "mute";
        public static final String VIDEO_COMPRESS = "compress";
        public static final String VIDEO_TO_AUDIO = "video2audio";
        public static final String VIDEO_TO_GIF = "video2gif";
        public static final String VIDEO_FRAMES = "frames";
        public static final String AUDIO_CONVERT = "audio";
        public static final String AUDIO_TRIM = "audiotrim";
        public static final String AUDIO_MERGE = "audiomerge";
        public static final String LYRIC_EXTRACT = "lyricextract";
        public static final String SUBTITLE_CONVERT = "subconvert";
        public static final String SUBTITLE_READ = "subread";
        public static final String SUBTITLE_EXTRACT = "subextract";
        public static final String DOC_TO_PDF = "doc2pdf";
        public static final String DOC_TO_TEXT = "doc2text";
        public static final String SHEET_TO_CSV = "sheet2csv";
        public static final String PDF_DECRYPT = "pdfdecrypt";
        public static final String PDF_ENCRYPT = "pdfencrypt";
        public static final String PDF_ROTATE = "pdfrotate";

        private ModeKeys() {}
    }

    /**
     * 一条转换能力：展示用的 badge/title/description，加上用于匹配提问的 from/to/alias 词表。
     */
    public static final class Entry {
        /**
         * Every entry in ENTRIES has either GROUP_IMAGE or GROUP_MEDIA here, and search filters on
         * it.
         */
        public final int group;
        /** 列表里的 1~2 字角标 */
        public final String badge;
        public final String title;
        public final String description;
        /**
         * False only for the first three image entries (format conversion, images to PDF, PDF to
         * images) and true for all others; nothing in this file reads it.
         */
        public final boolean media;
        /** 取值见 {@link ModeKeys} */
        public final String mode;
        /**
         * from and to describe the source and target kinds and are read by matchesPair, while all
         * three lists feed matchesKeyword. Words are stored raw and normalized on every
         * comparison, so they may contain spaces or mixed case.
         */
        final String[] from;
        final String[] to;
        final String[] alias;

        /**
         * Keeps the given arrays by reference without copying, so changing an array afterwards
         * changes how the entry matches. An empty to array, as in the subtitle reading entry,
         * makes matchesPair always false.
         */
        public Entry(int group, String badge, String title, String description, boolean media,
              String mode, String[] from, String[] to, String[] alias) {
            this.group = group;
            this.badge = badge;
            this.title = title;
            this.description = description;
            this.media = media;
            this.mode = mode;
            this.from = from;
            this.to = to;
            this.alias = alias;
        }

        /**
         * True when any token, after normalize, contains the needle or is contained in it. Tokens
         * that normalize to empty are skipped, since an empty string is contained in every needle.
         * The needle must already be normalized, because it is not normalized here.
         */
        private static boolean containsToken(String[] tokens, String needle) {
            for (String token : tokens) {
                String normalizedToken = normalize(token);
                if (normalizedToken.isEmpty()) {
                    continue;
                }
                // The test runs both ways. The needle "pdf文件" hits the token "pdf" because it
                // contains it, and the needle "p" hits "pdf", "jpg" and "png" because they contain
                // it, so short needles match broadly. An empty needle would match any non-empty
                // token.
                if (normalizedToken.contains(needle) || needle.contains(normalizedToken)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Keyword fallback used by search. Title and description are checked one way only (they
         * must contain the needle), while the three word lists are checked both ways via
         * containsToken. For example, "压缩" is inside the title "图片压缩" and in several alias lists.
         * With an empty needle this is always true, but search never passes one.
         */
        public boolean matchesKeyword(String normalizedNeedle) {
            return normalize(title).contains(normalizedNeedle)
                    || normalize(description).contains(normalizedNeedle)
                    || containsToken(from, normalizedNeedle)
                    || containsToken(to, normalizedNeedle)
                    || containsToken(alias, normalizedNeedle);
        }

        /**
         * Both halves must hit: the source among the from words and the target among the to words.
         * For ["jpg","pdf"], the images-to-PDF entry matches because "jpg" is a from word and
         * "pdf" a to word. The PDF-to-images entry fails because "jpg" is not among its from
         * words.
         */
        public boolean matchesPair(String normalizedFrom, String normalizedTo) {
            return containsToken(from, normalizedFrom) && containsToken(to, normalizedTo);
        }
    }

    /** 小写并去掉空格/标点散字，方便做宽松匹配 */
    public static String normalize(String text) {
        // A null text becomes the empty string, which search treats as a request for the whole
        // group.
        if (text == null) {
            return "";
        }
        // Locale.ROOT keeps lowercasing the same under every device locale. The character class
        // removes whitespace, ASCII and full-width commas and stops, the middle dot, slash,
        // enumeration comma, underscore and hyphen, so "JPG 转 PNG" becomes "jpg转png". Because the
        // hyphen is removed, a typed "jpg -> png" reaches splitPair as "jpg>png".
        return text.toLowerCase(Locale.ROOT).replaceAll("[\\s.·,，。/、_\\-]", "");
    }

    /**
     * An empty query makes search return every entry of the group in table order.
     */
    public static List<Entry> all(int group) {
        return search("", group);
    }

    /**
     * 在指定分组里按"X转换成Y"或关键字搜索；关键字为空时返回该组全部。
     * 能拆出「起点→终点」且有任意能力匹配该配对时只按配对筛选，否则按关键字匹配。
     */
    public static List<Entry> search(String query, int group) {
        // The query is normalized once here; splitPair, matchesPair and matchesKeyword all expect
        // input in this form.
        String q = normalize(query);
        List<Entry> result = new ArrayList<>();
        if (q.isEmpty()) {
            for (Entry e : ENTRIES) {
                if (e.group == group) {
                    result.add(e);
                }
            }
            return result;
        }
        String[] pair = splitPair(q);
        // The pair test looks across both groups, not just the requested one. "视频转音频" is a pair
        // that only media entries accept, so a media search returns the video-to-audio entry. An
        // image search returns an empty list rather than falling back to keywords.
        if (pair != null && matchesPairAnywhere(pair)) {
            for (Entry e : ENTRIES) {
                if (e.group == group && e.matchesPair(pair[0], pair[1])) {
                    result.add(e);
                }
            }
            return result;
        }
        // Keyword path, taken when no arrow word splits the query or when the split pair fits no
        // entry in either group; the whole normalized query is then the needle.
        for (Entry e : ENTRIES) {
            if (e.group == group && e.matchesKeyword(q)) {
                result.add(e);
            }
        }
        return result;
    }

    /** 两组能力里是否有任何一条与提问匹配 */
    public static boolean hasAnyMatch(String query) {
        // Because of the pair rule in search, a query can yield results in one group and none in
        // the other, so both groups are checked.
        return !search(query, GROUP_IMAGE).isEmpty() || !search(query, GROUP_MEDIA).isEmpty();
    }

    /**
     * True if any entry in either group accepts the pair; search uses this to choose between the
     * pair path and the keyword path.
     */
    private static boolean matchesPairAnywhere(String[] pair) {
        for (Entry e : ENTRIES) {
            if (e.matchesPair(pair[0], pair[1])) {
                return true;
            }
        }
        return false;
    }

    /** 按箭头拆成「起点」「终点」两段；拆不出两段时返回 null */
    public static String[] splitPair(String normalizedQuery) {
        // Arrow words are tried in ARROW_TOKENS order and the first usable one wins, so longer
        // words come before the shorter ones they contain. "jpg转换成png" splits on "转换成" into "jpg"
        // and "png"; trying "转" first would leave "换成png" as the target. "to" is plain text, so
        // "heictojpg" gives "heic" and "jpg".
        for (String token : ARROW_TOKENS) {
            // indexOf finds only the first occurrence of each word. If that occurrence is at
            // position 0, as in "转png", the word is skipped entirely even if it appears again
            // later, and the next arrow word is tried.
            int index = normalizedQuery.indexOf(token);
            if (index > 0) {
                String from = normalizedQuery.substring(0, index);
                String to = normalizedQuery.substring(index + token.length());
                // The target can still be empty when the arrow word ends the query: "photo" split
                // on "to" gives "pho" and "", so that word is passed over.
                if (!from.isEmpty() && !to.isEmpty()) {
                    return new String[]{from, to};
                }
            }
        }
        return null;
    }

    /**
     * Table order sets the result order of search and all. The image group holds 17 entries and
     * the media group 15. Words repeat across entries, so one keyword can return several
     * capabilities. For example, "合并" in the image group returns the images-to-PDF entry (alias
     * "图片合并"), the stitching entry and the PDF-merge entry, in that order.
     */
    private static final Entry[] ENTRIES = {
            // ---------- 图片 ----------
            new Entry(GROUP_IMAGE, "图", "图片格式转换", "JPG、PNG、WEBP 互转，支持导入 HEIC/BMP", false,
                    ModeKeys.IMAGE,
                    new String[]{"图片", "照片", "jpg", "jpeg", "png", "webp", "heic", "bmp"},
                    new String[]{"图片", "jpg", "jpeg", "png", "webp"},
                    new String[]{"格式转换", "图片互转", "改格式"}),
            new Entry(GROUP_IMAGE, "P", "图片转 PDF", "多张图片按顺序合成一个 PDF 文件", false,
                    ModeKeys.IMG2PDF,
                    new String[]{"图片", "照片", "jpg", "jpeg", "png", "webp"},
                    new String[]{"pdf"},
                    new String[]{"合成pdf", "图片合并", "做pdf", "扫描件"}),
            new Entry(GROUP_IMAGE, "页", "PDF 转图片", "每一页导出为一张图片，保存到相册", false,
                    ModeKeys.PDF2IMG,
                    new String[]{"pdf"},
                    new String[]{"图片", "照片", "jpg", "jpeg", "png"},
                    new String[]{"pdf拆图", "pdf导出", "pdf转图"}),
            new Entry(GROUP_IMAGE, "缩", "图片压缩", "按最大边与质量压缩，可批量处理", true,
                    ModeKeys.IMAGE_COMPRESS,
                    new String[]{"图片", "照片", "jpg", "jpeg", "png", "webp"},
                    new String[]{"图片", "jpg", "webp"},
                    new String[]{"压缩", "瘦身", "减小体积", "变小", "图片变小"}),
            new Entry(GROUP_IMAGE, "拼", "长图拼接", "多张图片拼成一张长图，可选方向与间隔", true,
                    ModeKeys.IMAGE_STITCH,
                    new String[]{"图片", "照片", "jpg", "jpeg", "png"},
                    new String[]{"长图", "图片", "jpg", "png"},
                    new String[]{"拼接", "拼图", "合并", "长截图", "接图"}),
            new Entry(GROUP_IMAGE, "压", "PDF 压缩", "减小内嵌图片体积，保留文字，显示压缩前后大小", true,
                    ModeKeys.PDF_COMPRESS,
                    new String[]{"pdf"},
                    new String[]{"pdf"},
                    new String[]{"压缩", "瘦身", "减小体积", "pdf变小", "附件太大"}),
            new Entry(GROUP_IMAGE, "并", "PDF 合并", "多个 PDF 首尾相接，文字与矢量内容无损", true,
                    ModeKeys.PDF_MERGE,
                    new String[]{"pdf"},
                    new String[]{"pdf"},
                    new String[]{"合并", "合成", "拼接", "多个pdf", "pdf合并"}),
            new Entry(GROUP_IMAGE, "取", "PDF 提取页面", "按页码范围导出成新的 PDF，无损", true,
                    ModeKeys.PDF_EXTRACT,
                    new String[]{"pdf"},
                    new String[]{"pdf"},
                    new String[]{"拆分", "提取", "分割", "取页", "split", "pdf拆分"}),
            new Entry(GROUP_IMAGE, "长", "PDF 转长图", "整份 PDF 渲染成一张长图，便于分享", true,
                    ModeKeys.PDF_TO_LONG_IMAGE,
                    new String[]{"pdf"},
                    new String[]{"长图", "图片", "jpg", "png"},
                    new String[]{"pdf转长图", "长截图", "整份"}),
            new Entry(GROUP_IMAGE, "转", "PDF 页面旋转", "整份 PDF 顺时针旋转 90/180/270 度，无损", true,
                    ModeKeys.PDF_ROTATE,
                    new String[]{"pdf"},
                    new String[]{"pdf"},
                    new String[]{"旋转", "转向", "扶正", "方向", "横竖", "转90"}),
            new Entry(GROUP_IMAGE, "锁", "PDF 解除密码", "去掉打开密码与复制打印限制，需你已知道密码", true,
                    ModeKeys.PDF_DECRYPT,
                    new String[]{"pdf", "加密pdf"},
                    new String[]{"pdf"},
                    new String[]{"解除密码", "去密码", "解密", "去掉密码", "解锁", "取消密码"}),
            new Entry(GROUP_IMAGE, "密", "PDF 添加密码", "给 PDF 设置打开密码，AES-128 加密", true,
                    ModeKeys.PDF_ENCRYPT,
                    new String[]{"pdf"},
                    new String[]{"pdf", "加密pdf"},
                    new String[]{"添加密码", "加密", "设置密码", "加密码", "保护"}),
            new Entry(GROUP_IMAGE, "文", "文档转 PDF", "Word、Markdown、纯文本排成 PDF；搬的是内容不是版式", true,
                    ModeKeys.DOC_TO_PDF,
                    new String[]{"文档", "word", "doc", "docx", "txt", "文本", "md", "markdown"},
                    new String[]{"pdf"},
                    new String[]{"word转pdf", "文档转pdf", "txt转pdf", "md转pdf", "做pdf"}),
            new Entry(GROUP_IMAGE, "抽", "文档提取文字", "从 Word、PPT、PDF 里抽出文字，存成 TXT 或 Markdown", true,
                    ModeKeys.DOC_TO_TEXT,
                    new String[]{"文档", "word", "doc", "docx", "ppt", "pptx", "演示", "pdf"},
                    new String[]{"文字", "文本", "txt", "md", "markdown"},
                    new String[]{"提取文字", "提取文本", "word转文字", "pdf转文字", "ppt转文字"}),
            new Entry(GROUP_IMAGE, "表", "表格转 CSV", "Excel 工作表导出为 CSV，可用任意表格软件打开", true,
                    ModeKeys.SHEET_TO_CSV,
                    new String[]{"表格", "excel", "xlsx", "xls"},
                    new String[]{"csv", "表格", "文本", "txt"},
                    new String[]{"excel转csv", "表格导出", "转csv", "导出表格"}),
            new Entry(GROUP_IMAGE, "动", "图片转 GIF", "多张图片合成一张动图，可调尺寸与速度", true,
                    ModeKeys.IMAGES_TO_GIF,
                    new String[]{"图片", "照片", "jpg", "jpeg", "png", "webp"},
                    new String[]{"gif", "动图"},
                    new String[]{"合成动图", "做动图", "表情包", "图片动画", "连拍"}),
            new Entry(GROUP_IMAGE, "寸", "图片尺寸调整", "输出指定像素，内置证件照常用规格", true,
                    ModeKeys.IMAGE_RESIZE,
                    new String[]{"图片", "照片", "jpg", "jpeg", "png"},
                    new String[]{"图片", "jpg", "png", "证件照"},
                    new String[]{"尺寸", "改尺寸", "一寸", "二寸", "证件照", "resize", "调整大小"}),
            // ---------- 媒体 ----------
            new Entry(GROUP_MEDIA, "音", "视频提取音频", "从视频里分离音轨，存成 M4A、MP3、WAV 或 FLAC", true,
                    ModeKeys.VIDEO_TO_AUDIO,
                    new String[]{"视频", "mp4", "mkv", "mov", "avi", "3gp"},
                    new String[]{"音频", "mp3", "m4a", "wav", "aac", "flac", "音乐"},
                    new String[]{"提取音频", "扒音频", "取声音", "视频转音频"}),
            new Entry(GROUP_MEDIA, "乐", "音频格式转换", "M4A、MP3、WAV、FLAC 互转，码率可调", true,
                    ModeKeys.AUDIO_CONVERT,
                    new String[]{"音频", "音乐", "mp3", "m4a", "wav", "aac", "flac", "ogg"},
                    new String[]{"音频", "mp3", "m4a", "wav", "flac"},
                    new String[]{"音频互转", "转码", "改格式", "无损"}),
            new Entry(GROUP_MEDIA, "压", "视频压缩", "降低分辨率与码率，明显减小体积", true,
                    ModeKeys.VIDEO_COMPRESS,
                    new String[]{"视频", "mp4", "mkv", "mov", "avi"},
                    new String[]{"视频", "mp4"},
                    new String[]{"压缩", "瘦身", "减小体积", "变小", "视频变小"}),
            new Entry(GROUP_MEDIA, "G", "视频转 GIF", "截取片段生成动图，尺寸帧率可调", true,
                    ModeKeys.VIDEO_TO_GIF,
                    new String[]{"视频", "mp4", "mkv", "mov"},
                    new String[]{"gif", "动图"},
                    new String[]{"表情包", "做动图", "动画"}),
            new Entry(GROUP_MEDIA, "帧", "视频抽帧", "按等间隔导出多张画面为图片", true,
                    ModeKeys.VIDEO_FRAMES,
                    new String[]{"视频", "mp4", "mkv", "mov"},
                    new String[]{"图片", "jpg", "jpeg", "png", "照片"},
                    new String[]{"抽帧", "截图", "取帧", "封面", "视频截图"}),
            new Entry(GROUP_MEDIA, "剪", "视频裁剪", "截取一段视频，不重新编码、画质无损", true,
                    ModeKeys.VIDEO_TRIM,
                    new String[]{"视频", "mp4", "mkv", "mov"},
                    new String[]{"视频", "mp4"},
                    new String[]{"裁剪", "剪辑", "截取", "剪视频", "掐头去尾"}),
            new Entry(GROUP_MEDIA, "切", "音频裁剪", "截取一段音频，AAC、MP3、WAV、FLAC 无损，可做铃声", true,
                    ModeKeys.AUDIO_TRIM,
                    new String[]{"音频", "音乐", "mp3", "m4a", "wav", "aac"},
                    new String[]{"音频", "m4a", "铃声"},
                    new String[]{"裁剪", "剪音频", "截取", "做铃声", "剪歌"}),
            new Entry(GROUP_MEDIA, "帧图", "GIF 转图片", "把动图拆成一张张静态图片", true,
                    ModeKeys.GIF_TO_IMAGES,
                    new String[]{"gif", "动图"},
                    new String[]{"图片", "png", "jpg", "照片"},
                    new String[]{"gif拆帧", "动图转图片", "拆帧", "取帧"}),
            new Entry(GROUP_MEDIA, "连", "视频合并", "多段视频首尾相接成一条，自动统一分辨率", true,
                    ModeKeys.VIDEO_MERGE,
                    new String[]{"视频", "mp4", "mkv", "mov"},
                    new String[]{"视频", "mp4"},
                    new String[]{"合并", "拼接", "连接", "接起来", "视频合并", "多段视频"}),
            new Entry(GROUP_MEDIA, "接", "音频合并", "多段音频首尾相接成一条", true,
                    ModeKeys.AUDIO_MERGE,
                    new String[]{"音频", "音乐", "mp3", "m4a", "wav", "aac"},
                    new String[]{"音频", "mp3", "m4a", "wav"},
                    new String[]{"合并", "拼接", "连接", "接起来", "音频合并"}),
            new Entry(GROUP_MEDIA, "静", "视频静音", "去掉音轨保留画面，不重新编码", true,
                    ModeKeys.VIDEO_MUTE,
                    new String[]{"视频", "mp4", "mkv", "mov"},
                    new String[]{"视频", "mp4", "无声视频"},
                    new String[]{"静音", "去声音", "消音", "去音轨", "删声音"}),
            new Entry(GROUP_MEDIA, "幕", "视频提取字幕", "导出视频自带的字幕轨；烧在画面上的字幕取不到", true,
                    ModeKeys.SUBTITLE_EXTRACT,
                    new String[]{"视频", "mp4", "mkv", "mov", "avi"},
                    new String[]{"字幕", "srt", "vtt", "lrc", "txt", "文本"},
                    new String[]{"提取字幕", "扒字幕", "导出字幕", "内嵌字幕", "软字幕"}),
            new Entry(GROUP_MEDIA, "词", "音乐提取歌词", "读取音频文件自带的歌词标签，导出 LRC 或纯文本", true,
                    ModeKeys.LYRIC_EXTRACT,
                    new String[]{"音频", "音乐", "mp3", "m4a", "flac"},
                    new String[]{"歌词", "lrc", "txt", "文本"},
                    new String[]{"提取歌词", "扒歌词", "导出歌词", "内嵌歌词"}),
            new Entry(GROUP_MEDIA, "轴", "字幕格式转换", "SRT、VTT、LRC、ASS 互转，也可导出纯文本", true,
                    ModeKeys.SUBTITLE_CONVERT,
                    new String[]{"字幕", "歌词", "srt", "vtt", "lrc", "ass", "ssa"},
                    new String[]{"字幕", "歌词", "srt", "vtt", "lrc", "txt", "文本"},
                    new String[]{"字幕互转", "时间轴", "字幕转换", "改字幕格式"}),
            new Entry(GROUP_MEDIA, "阅", "字幕阅读", "打开 SRT、VTT、LRC、ASS 字幕，按时间轴逐条阅读", true,
                    ModeKeys.SUBTITLE_READ,
                    new String[]{"字幕", "歌词", "srt", "vtt", "lrc", "ass", "ssa"},
                    new String[]{},
                    new String[]{"阅读", "看字幕", "读字幕", "打开字幕", "查看字幕", "字幕预览"})
    };
}
