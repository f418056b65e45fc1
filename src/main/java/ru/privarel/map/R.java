package ru.privarel.map;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int ic_launcher_background = 0x7f0700a5;
        public static int ic_launcher_foreground = 0x7f0700a6;

        private drawable() {
        }
    }

    public static final class id {

        public static int error_message = 0x7f0800b6;
        public static int error_overlay = 0x7f0800b7;
        public static int finish_button = 0x7f0800c0;
        public static int history_button = 0x7f0800d8;
        public static int loading_indicator = 0x7f0800f9;
        public static int main = 0x7f0800fb;
        public static int native_idle_controls = 0x7f080137;
        public static int native_session_status = 0x7f080138;
        public static int pause_resume_button = 0x7f080168;
        public static int record_button = 0x7f080173;
        public static int recording_metrics = 0x7f080174;
        public static int recording_panel = 0x7f080175;
        public static int recording_status = 0x7f080176;
        public static int retry_button = 0x7f080179;
        public static int web_view = 0x7f0801fe;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {

        public static int allow_mobile_network = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int blocked_link = 0x7f0f001f;
        public static int cancel = 0x7f0f002d;
        public static int connection_error_message = 0x7f0f0044;
        public static int connection_error_title = 0x7f0f0045;
        public static int default_track_name = 0x7f0f0046;
        public static int delete_map = 0x7f0f0047;
        public static int delete_track = 0x7f0f0048;
        public static int delete_track_message = 0x7f0f0049;
        public static int delete_track_title = 0x7f0f004a;
        public static int download = 0x7f0f004b;
        public static int download_city = 0x7f0f004c;
        public static int download_enqueued = 0x7f0f004d;
        public static int download_map = 0x7f0f004e;
        public static int download_region = 0x7f0f004f;
        public static int download_too_large = 0x7f0f0050;
        public static int downloaded_map_deleted = 0x7f0f0051;
        public static int downloaded_maps = 0x7f0f0052;
        public static int export_gpx = 0x7f0f0055;
        public static int export_kml = 0x7f0f0056;
        public static int finish = 0x7f0f005a;
        public static int finish_track_message = 0x7f0f005b;
        public static int finish_track_title = 0x7f0f005c;
        public static int gps_session_checking = 0x7f0f005d;
        public static int gps_session_offline = 0x7f0f005e;
        public static int gps_session_signed_in = 0x7f0f005f;
        public static int gps_session_unauthorized = 0x7f0f0060;
        public static int loading = 0x7f0f0064;
        public static int location_permission_required = 0x7f0f0065;
        public static int login_required = 0x7f0f0066;
        public static int logout_blocked = 0x7f0f0067;
        public static int map_cache_clear = 0x7f0f0078;
        public static int map_cache_cleared = 0x7f0f0079;
        public static int map_cache_loading = 0x7f0f007a;
        public static int map_cache_summary = 0x7f0f007b;
        public static int map_cache_title = 0x7f0f007c;
        public static int my_tracks = 0x7f0f00d1;
        public static int no_downloaded_maps = 0x7f0f00d2;
        public static int no_external_app = 0x7f0f00d3;
        public static int no_file_picker = 0x7f0f00d4;
        public static int no_tracks = 0x7f0f00d5;
        public static int offline_login_required = 0x7f0f00d6;
        public static int offline_mode = 0x7f0f00d7;
        public static int offline_provider_notice = 0x7f0f00d8;
        public static int offline_provider_required = 0x7f0f00d9;
        public static int online_mode = 0x7f0f00da;
        public static int open_map = 0x7f0f00db;
        public static int pause = 0x7f0f00e1;
        public static int paused = 0x7f0f00e2;
        public static int radius = 0x7f0f00e3;
        public static int record = 0x7f0f00e4;
        public static int recording = 0x7f0f00e5;
        public static int recording_channel_description = 0x7f0f00e6;
        public static int recording_channel_name = 0x7f0f00e7;
        public static int recording_metrics_initial = 0x7f0f00e8;
        public static int recording_notification_active = 0x7f0f00e9;
        public static int recording_notification_paused = 0x7f0f00ea;
        public static int recording_notification_title = 0x7f0f00eb;
        public static int recording_restoring = 0x7f0f00ec;
        public static int region_boundaries_attribution = 0x7f0f00ed;
        public static int region_download_channel = 0x7f0f00ee;
        public static int region_download_notification = 0x7f0f00ef;
        public static int resume = 0x7f0f00f0;
        public static int retry = 0x7f0f00f1;
        public static int server_checking = 0x7f0f00f6;
        public static int share_track = 0x7f0f00f7;
        public static int show_on_map = 0x7f0f00f8;
        public static int ssl_error_message = 0x7f0f00fb;
        public static int sync_enqueued = 0x7f0f00fd;
        public static int sync_now = 0x7f0f00fe;
        public static int update_map = 0x7f0f00ff;
        public static int waiting_for_gps = 0x7f0f0100;
        public static int webview_update_required_message = 0x7f0f0101;

        private string() {
        }
    }

    public static final class style {

        public static int Base_Theme_PrivaRelMap = 0x7f10004b;
        public static int Theme_PrivaRelMap = 0x7f10020c;

        private style() {
        }
    }

    public static final class xml {

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;

        private xml() {
        }
    }
}
