package ru.minevo;

/** Resource ID constants for the app module. */
public final class R {
    private R() {}

    /** Color resources. */
    public static final class color {
        private color() {}
        public static int app_background = 2131099677;
        public static int black = 2131099682;
        public static int purple_200 = 2131099775;
        public static int purple_500 = 2131099776;
        public static int purple_700 = 2131099777;
        public static int splash_background = 2131099784;
        public static int teal_200 = 2131099791;
        public static int teal_700 = 2131099792;
        public static int white = 2131099797;
    }

    /** Drawable resources. */
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230929;
        public static int ic_launcher_foreground = 2131230930;
        public static int ic_launcher_logo_inset = 2131230931;
        public static int ic_music_note = 2131231069;
        public static int splash_icon = 2131231166;
        public static int splash_transparent = 2131231167;
        public static int widget_bg = 2131231171;
        public static int widget_ic_next = 2131231172;
        public static int widget_ic_pause = 2131231173;
        public static int widget_ic_play = 2131231174;
        public static int widget_ic_prev = 2131231175;
        public static int widget_progress = 2131231176;
    }

    /** View ID resources. */
    public static final class id {
        private id() {}
        public static int preview_art = 2131296510;
        public static int widget_art = 2131296613;
        public static int widget_artist = 2131296614;
        public static int widget_btn_next = 2131296615;
        public static int widget_btn_play = 2131296616;
        public static int widget_btn_prev = 2131296617;
        public static int widget_progress = 2131296618;
        public static int widget_root = 2131296619;
        public static int widget_title = 2131296620;
    }

    /** Layout resources. */
    public static final class layout {
        private layout() {}
        public static int widget_minevo = 2131492936;
        public static int widget_preview = 2131492937;
    }

    /** Mipmap resources. */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    /** Raw resources. */
    public static final class raw {
        private raw() {}
        public static int libusb_license = 2131689472;
    }

    /** String resources. */
    public static final class string {
        private string() {}
        public static int app_cast_device_not_found = 2131755076;
        public static int app_connection_failed = 2131755077;
        public static int app_dap_output_unavailable = 2131755078;
        public static int app_device_bluetooth_headphones = 2131755079;
        public static int app_device_builtin_speaker = 2131755080;
        public static int app_device_internal_dac = 2131755081;
        public static int app_device_usb_device = 2131755082;
        public static int app_device_wired_headphones = 2131755083;
        public static int app_diag_album = 2131755084;
        public static int app_diag_android = 2131755085;
        public static int app_diag_artist = 2131755086;
        public static int app_diag_dac_connected = 2131755087;
        public static int app_diag_dac_not_selected = 2131755088;
        public static int app_diag_dac_report_title = 2131755089;
        public static int app_diag_date = 2131755090;
        public static int app_diag_device = 2131755091;
        public static int app_diag_device_name_dac = 2131755092;
        public static int app_diag_device_name_label = 2131755093;
        public static int app_diag_duration = 2131755094;
        public static int app_diag_format = 2131755095;
        public static int app_diag_hz = 2131755096;
        public static int app_diag_last_usb_error = 2131755097;
        public static int app_diag_no = 2131755098;
        public static int app_diag_no_data = 2131755099;
        public static int app_diag_no_usb_errors = 2131755100;
        public static int app_diag_off = 2131755101;
        public static int app_diag_on = 2131755102;
        public static int app_diag_output_type = 2131755103;
        public static int app_diag_output_type_dac = 2131755104;
        public static int app_diag_playback_report_title = 2131755105;
        public static int app_diag_position = 2131755106;
        public static int app_diag_queue_index = 2131755107;
        public static int app_diag_queue_size = 2131755108;
        public static int app_diag_rec_issue = 2131755109;
        public static int app_diag_rec_step1 = 2131755110;
        public static int app_diag_rec_step2 = 2131755111;
        public static int app_diag_rec_step3 = 2131755112;
        public static int app_diag_rec_step4 = 2131755113;
        public static int app_diag_saved_to_downloads = 2131755114;
        public static int app_diag_section_audio_info = 2131755115;
        public static int app_diag_section_device_info = 2131755116;
        public static int app_diag_section_engine_stats = 2131755117;
        public static int app_diag_section_output_device = 2131755118;
        public static int app_diag_section_playback = 2131755119;
        public static int app_diag_section_recommendations = 2131755120;
        public static int app_diag_section_usb_status = 2131755121;
        public static int app_diag_shuffle = 2131755122;
        public static int app_diag_source_not_open = 2131755123;
        public static int app_diag_status = 2131755124;
        public static int app_diag_status_paused = 2131755125;
        public static int app_diag_status_playing = 2131755126;
        public static int app_diag_status_stopped = 2131755127;
        public static int app_diag_track = 2131755128;
        public static int app_diag_uri = 2131755129;
        public static int app_diag_version = 2131755130;
        public static int app_diag_yes = 2131755131;
        public static int app_dlna_description_load_failed = 2131755132;
        public static int app_dlna_device = 2131755133;
        public static int app_dlna_folder = 2131755134;
        public static int app_dlna_no_avtransport = 2131755135;
        public static int app_dlna_untitled = 2131755136;
        public static int app_dsd_fallback_dop_unavailable = 2131755137;
        public static int app_dsd_fallback_generic = 2131755138;
        public static int app_dsd_fallback_native_unsupported = 2131755139;
        public static int app_dsd_mode_dop = 2131755140;
        public static int app_dsd_mode_native_dsd = 2131755141;
        public static int app_dsd_mode_pcm = 2131755142;
        public static int app_dsd_mode_unknown = 2131755143;
        public static int app_dsd_oboe_dop_warning = 2131755144;
        public static int app_http_server_failed = 2131755145;
        public static int app_iso_track_title_fallback = 2131755146;
        public static int app_loading_description = 2131755147;
        public static int app_name = 2131755148;
        public static int app_network_address_failed = 2131755149;
        public static int app_notification_channel_description = 2131755150;
        public static int app_notification_channel_name = 2131755151;
        public static int app_notification_default_title = 2131755152;
        public static int app_notification_next = 2131755153;
        public static int app_notification_pause = 2131755154;
        public static int app_notification_play = 2131755155;
        public static int app_notification_previous = 2131755156;
        public static int app_playback_stream_error = 2131755157;
        public static int app_radio_default = 2131755158;
        public static int app_usb_dac_bitperfect_fallback = 2131755159;
        public static int app_usb_dac_bitperfect_ready = 2131755160;
        public static int app_usb_dac_connection_failed = 2131755161;
        public static int app_usb_dac_descriptors_failed = 2131755162;
        public static int app_usb_dac_missing = 2131755163;
        public static int app_usb_dac_not_audio_device = 2131755164;
        public static int app_usb_dac_permission_request = 2131755165;
        public static int app_usb_dac_unavailable = 2131755166;
        public static int app_usb_rate_mismatch_warning = 2131755167;
        public static int language_hindi = 2131755378;
        public static int language_spanish = 2131755380;
        public static int notification_channel_desc = 2131755551;
        public static int notification_channel_id = 2131755552;
        public static int notification_channel_name = 2131755553;
        public static int widget_art_desc = 2131755771;
        public static int widget_no_media = 2131755772;
    }

    /** Style resources. */
    public static final class style {
        private style() {}
        public static int Theme_Minevo = 2131820845;
        public static int Theme_Minevo_Splash = 2131820846;
    }

    /** XML resources. */
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int device_filter = 2131951618;
        public static int network_security_config = 2131951619;
        public static int widget_info = 2131951620;
    }
}
