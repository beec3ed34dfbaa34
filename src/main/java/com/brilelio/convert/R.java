package com.brilelio.convert;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int accent = 0x7f050019;
        public static int bg_light = 0x7f050022;
        public static int black = 0x7f050023;
        public static int bottom_nav_color = 0x7f050024;
        public static int btn_convert_bg = 0x7f05002b;
        public static int card_bg = 0x7f050030;
        public static int divider = 0x7f05005f;
        public static int error = 0x7f050061;
        public static int primary = 0x7f0502f8;
        public static int primary_dark = 0x7f0502f9;
        public static int primary_light = 0x7f0502fc;
        public static int selector_chip_text = 0x7f050309;
        public static int selector_control_tint = 0x7f05030a;
        public static int success = 0x7f05030b;
        public static int surface_muted = 0x7f05030c;
        public static int surface_selected = 0x7f05030d;
        public static int text_hint = 0x7f050314;
        public static int text_primary = 0x7f050315;
        public static int text_secondary = 0x7f050316;
        public static int warning = 0x7f050319;
        public static int white = 0x7f05031a;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_consent_badge = 0x7f080079;
        public static int bg_consent_dialog = 0x7f08007a;
        public static int bg_consent_notice = 0x7f08007b;
        public static int bg_viewer_chip = 0x7f08007c;
        public static int ic_launcher_background = 0x7f080094;
        public static int ic_launcher_foreground = 0x7f080095;
        public static int ic_launcher_monochrome = 0x7f080096;
        public static int ic_search_clear = 0x7f08009f;
    }

    public static final class id {

        private id() {
        }

        public static int ad_banner_fragment = 0x7f090043;
        public static int app_page_container = 0x7f09004b;
        public static int bottom_nav = 0x7f090059;
        public static int btn_about_back = 0x7f09005b;
        public static int btn_audio_play = 0x7f09005c;
        public static int btn_back = 0x7f09005d;
        public static int btn_clear = 0x7f09005e;
        public static int btn_clear_logs = 0x7f09005f;
        public static int btn_consent_accept = 0x7f090060;
        public static int btn_consent_agreement = 0x7f090061;
        public static int btn_consent_decline = 0x7f090062;
        public static int btn_consent_privacy = 0x7f090063;
        public static int btn_conversion_history = 0x7f090064;
        public static int btn_convert = 0x7f090065;
        public static int btn_convert_back = 0x7f090066;
        public static int btn_copy_install_id = 0x7f090067;
        public static int btn_exit_app = 0x7f090068;
        public static int btn_files_back = 0x7f090069;
        public static int btn_files_clear = 0x7f09006a;
        public static int btn_history_open = 0x7f09006b;
        public static int btn_history_remove = 0x7f09006c;
        public static int btn_history_share = 0x7f09006d;
        public static int btn_legal_back = 0x7f09006e;
        public static int btn_media_back = 0x7f09006f;
        public static int btn_media_cancel = 0x7f090070;
        public static int btn_media_clear = 0x7f090071;
        public static int btn_media_convert = 0x7f090072;
        public static int btn_media_pick = 0x7f090073;
        public static int btn_pick = 0x7f090074;
        public static int btn_request_data_deletion = 0x7f090075;
        public static int btn_search_clear = 0x7f090076;
        public static int btn_share_item = 0x7f090077;
        public static int btn_share_logs = 0x7f090078;
        public static int btn_subread_back = 0x7f090079;
        public static int btn_subread_pick = 0x7f09007a;
        public static int btn_viewer_back = 0x7f09007b;
        public static int btn_viewer_open = 0x7f09007c;
        public static int btn_viewer_share = 0x7f09007d;
        public static int card_entry = 0x7f090080;
        public static int card_media_options = 0x7f090081;
        public static int card_media_range = 0x7f090082;
        public static int card_media_result = 0x7f090083;
        public static int card_options = 0x7f090084;
        public static int card_result = 0x7f090085;
        public static int empty_state = 0x7f0900c4;
        public static int et_search = 0x7f0900ca;
        public static int fl_viewer = 0x7f0900d9;
        public static int hsv_viewer_strip = 0x7f0900ec;
        public static int item_about = 0x7f0900f9;
        public static int item_about_feedback = 0x7f0900fa;
        public static int item_about_privacy = 0x7f0900fb;
        public static int item_about_terms = 0x7f0900fc;
        public static int item_conversion_history = 0x7f0900fd;
        public static int item_error_log = 0x7f0900fe;
        public static int item_feedback = 0x7f0900ff;
        public static int item_privacy = 0x7f090100;
        public static int item_revoke_consent = 0x7f090101;
        public static int item_terms = 0x7f090102;
        public static int iv_pdf_page = 0x7f090104;
        public static int layout_detail = 0x7f090109;
        public static int ll_file_list = 0x7f090113;
        public static int ll_group_image = 0x7f090114;
        public static int ll_group_media = 0x7f090115;
        public static int ll_media_options = 0x7f090116;
        public static int ll_media_progress = 0x7f090117;
        public static int ll_media_result_files = 0x7f090118;
        public static int ll_progress = 0x7f090119;
        public static int ll_quality = 0x7f09011a;
        public static int ll_result_files = 0x7f09011b;
        public static int ll_viewer_strip = 0x7f09011c;
        public static int nav_convert = 0x7f090158;
        public static int nav_profile = 0x7f090159;
        public static int pb_convert = 0x7f090183;
        public static int pb_files = 0x7f090184;
        public static int pb_media = 0x7f090185;
        public static int rb_jpg = 0x7f090192;
        public static int rb_png = 0x7f090193;
        public static int rb_webp = 0x7f090194;
        public static int rg_format = 0x7f090198;
        public static int rv_error_logs = 0x7f09019f;
        public static int rv_files = 0x7f0901a0;
        public static int rv_subread_cues = 0x7f0901a1;
        public static int sb_audio = 0x7f0901a5;
        public static int sb_quality = 0x7f0901a6;
        public static int sb_range_end = 0x7f0901a7;
        public static int sb_range_start = 0x7f0901a8;
        public static int splash_ad_container = 0x7f0901ca;
        public static int splash_fallback = 0x7f0901cb;
        public static int splash_root = 0x7f0901cc;
        public static int tv_about_install_id = 0x7f090228;
        public static int tv_about_oss = 0x7f090229;
        public static int tv_about_version = 0x7f09022a;
        public static int tv_audio_dur = 0x7f09022b;
        public static int tv_audio_name = 0x7f09022c;
        public static int tv_audio_pos = 0x7f09022d;
        public static int tv_convert_title = 0x7f09022e;
        public static int tv_cue_text = 0x7f09022f;
        public static int tv_cue_time = 0x7f090230;
        public static int tv_entry_badge = 0x7f090231;
        public static int tv_entry_desc = 0x7f090232;
        public static int tv_entry_title = 0x7f090233;
        public static int tv_files_empty = 0x7f090234;
        public static int tv_files_hint = 0x7f090235;
        public static int tv_files_title = 0x7f090236;
        public static int tv_footer_hint = 0x7f090237;
        public static int tv_format_label = 0x7f090238;
        public static int tv_group_image_title = 0x7f090239;
        public static int tv_group_media_title = 0x7f09023a;
        public static int tv_history_details = 0x7f09023b;
        public static int tv_history_name = 0x7f09023c;
        public static int tv_legal_title = 0x7f09023d;
        public static int tv_log_detail = 0x7f09023e;
        public static int tv_log_expand = 0x7f09023f;
        public static int tv_log_length = 0x7f090240;
        public static int tv_log_message = 0x7f090241;
        public static int tv_log_tag = 0x7f090242;
        public static int tv_log_time = 0x7f090243;
        public static int tv_media_info = 0x7f090244;
        public static int tv_media_progress = 0x7f090245;
        public static int tv_media_result = 0x7f090246;
        public static int tv_media_result_hint = 0x7f090247;
        public static int tv_media_result_title = 0x7f090248;
        public static int tv_media_selected = 0x7f090249;
        public static int tv_media_title = 0x7f09024a;
        public static int tv_progress = 0x7f09024b;
        public static int tv_quality_value = 0x7f09024c;
        public static int tv_range_summary = 0x7f09024d;
        public static int tv_result = 0x7f09024e;
        public static int tv_result_hint = 0x7f09024f;
        public static int tv_result_title = 0x7f090250;
        public static int tv_search_empty = 0x7f090251;
        public static int tv_selected_summary = 0x7f090252;
        public static int tv_subread_empty = 0x7f090253;
        public static int tv_subread_selected = 0x7f090254;
        public static int tv_subread_summary = 0x7f090255;
        public static int tv_total_conversions = 0x7f090256;
        public static int tv_use_days = 0x7f090257;
        public static int tv_version = 0x7f090258;
        public static int tv_version_info = 0x7f090259;
        public static int tv_viewer_info = 0x7f09025a;
        public static int tv_viewer_title = 0x7f09025b;
        public static int view_pager = 0x7f090262;
        public static int web_legal_content = 0x7f090269;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_about = 0x7f0b001c;
        public static int activity_app_page = 0x7f0b001d;
        public static int activity_convert = 0x7f0b001e;
        public static int activity_error_log = 0x7f0b001f;
        public static int activity_file_list = 0x7f0b0020;
        public static int activity_legal_document = 0x7f0b0021;
        public static int activity_main = 0x7f0b0022;
        public static int activity_media_convert = 0x7f0b0023;
        public static int activity_result_viewer = 0x7f0b0024;
        public static int activity_splash = 0x7f0b0025;
        public static int activity_subtitle_read = 0x7f0b0026;
        public static int dialog_privacy_consent = 0x7f0b0037;
        public static int fragment_convert = 0x7f0b0038;
        public static int fragment_profile = 0x7f0b0039;
        public static int item_convert_entry = 0x7f0b003c;
        public static int item_error_log = 0x7f0b003d;
        public static int item_history_result = 0x7f0b003e;
        public static int item_pdf_page = 0x7f0b003f;
        public static int item_subtitle_cue = 0x7f0b0040;
        public static int view_audio_player = 0x7f0b0081;
    }

    public static final class menu {

        private menu() {
        }

        public static int bottom_nav_menu = 0x7f0e0000;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int back_all = 0x7f0f0000;
        public static int ic_launcher = 0x7f0f0001;
        public static int ic_launcher_legacy = 0x7f0f0002;
        public static int ic_launcher_round = 0x7f0f0003;
    }

    public static final class string {

        private string() {
        }

        public static int about_desc = 0x7f12001b;
        public static int about_features = 0x7f12001c;
        public static int about_features_title = 0x7f12001d;
        public static int about_oss = 0x7f12001e;
        public static int about_oss_title = 0x7f12001f;
        public static int about_title = 0x7f120020;
        public static int about_version = 0x7f120021;
        public static int app_name = 0x7f120023;
        public static int app_slogan = 0x7f120024;
        public static int tv_title = 0x7f1200ba;
    }

    public static final class style {

        private style() {
        }

        public static int AppCheckBox = 0x7f13000c;
        public static int AppLightMaterialDialog = 0x7f13000d;
        public static int AppRadioButton = 0x7f13000e;
        public static int AppSectionLabel = 0x7f13000f;
        public static int AppSettingsCard = 0x7f130010;
        public static int AppSettingsDivider = 0x7f130011;
        public static int AppSettingsRow = 0x7f130012;
        public static int AppSettingsSummary = 0x7f130013;
        public static int AppSettingsSwitch = 0x7f130014;
        public static int AppSettingsTitle = 0x7f130015;
        public static int AppSettingsValue = 0x7f130016;
        public static int ConvertOptionLabel = 0x7f130130;
        public static int ConvertSectionTitle = 0x7f130131;
        public static int Theme_Jjzh = 0x7f130245;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int file_paths = 0x7f150002;
        public static int pangle_file_paths = 0x7f150003;
    }
}
