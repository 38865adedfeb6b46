package nl.aldator.sylda;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int colorAccent = 2131034155;

        public static int colorPrimary = 2131034156;

        public static int colorPrimaryDark = 2131034157;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_eye_closed = 2131165277;

        public static int ic_eye_open = 2131165278;

        public static int ic_settings = 2131165279;
    }

    public static final class id {

        private id() {
        }

        public static int labelRelay1 = 2131230816;

        public static int labelRelay2 = 2131230817;

        public static int message = 2131230822;

        public static int progressBar = 2131230834;

        public static int radioBle = 2131230838;

        public static int radioClient = 2131230839;

        public static int radioDeviceMode = 2131230840;

        public static int radioServer = 2131230841;

        public static int radioTransport = 2131230842;

        public static int radioUsb = 2131230843;

        public static int relay1Button = 2131230844;

        public static int relay2Button = 2131230845;

        public static int settingsButton = 2131230863;

        public static int settingsContainer = 2131230864;

        public static int spinner = 2131230871;

        public static int statusText = 2131230876;

        public static int themeDark = 2131230897;

        public static int themeGroup = 2131230898;

        public static int themeLight = 2131230899;

        public static int themeSystem = 2131230900;

        public static int updateModuleButton = 2131230910;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131427356;

        public static int activity_settings = 2131427357;

        public static int dialog_progress = 2131427359;

        public static int dialog_waiting = 2131427360;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131558428;

        public static int button_cancel = 2131558429;

        public static int button_close = 2131558430;

        public static int button_hold = 2131558431;

        public static int button_on = 2131558432;

        public static int button_pair = 2131558433;

        public static int button_retry_scan = 2131558434;

        public static int button_update_module = 2131558435;

        public static int cd_settings = 2131558443;

        public static int err_generic = 2131558444;

        public static int err_invalid_key = 2131558445;

        public static int err_key_not_ack = 2131558446;

        public static int err_key_retries = 2131558447;

        public static int err_no_cdc = 2131558448;

        public static int err_no_in = 2131558449;

        public static int err_no_out = 2131558450;

        public static int err_no_server_uuid = 2131558451;

        public static int err_server_not_ack = 2131558452;

        public static int err_set_id_write = 2131558453;

        public static int err_set_key_write = 2131558454;

        public static int err_usb_claim = 2131558455;

        public static int err_usb_open = 2131558456;

        public static int err_uuid_not_ack = 2131558457;

        public static int flash_chip = 2131558458;

        public static int flash_connecting = 2131558459;

        public static int flash_detect = 2131558460;

        public static int flash_done = 2131558461;

        public static int flash_failed = 2131558462;

        public static int flash_resetting = 2131558463;

        public static int flash_step_boot_app0 = 2131558464;

        public static int flash_step_bootloader = 2131558465;

        public static int flash_step_firmware = 2131558466;

        public static int flash_step_partitions = 2131558467;

        public static int flash_stub = 2131558468;

        public static int flash_sync = 2131558469;

        public static int flash_writing = 2131558470;

        public static int flash_written = 2131558471;

        public static int hint_label_relay1 = 2131558472;

        public static int hint_label_relay2 = 2131558473;

        public static int key_exchange_failed = 2131558474;

        public static int key_read_success = 2131558475;

        public static int msg_checking_version = 2131558476;

        public static int msg_connect_usb = 2131558477;

        public static int msg_env_waiting_reboot = 2131558478;

        public static int msg_flash_complete = 2131558479;

        public static int msg_flash_download_mode = 2131558480;

        public static int msg_initializing = 2131558481;

        public static int msg_ota_starting = 2131558482;

        public static int msg_pair_device = 2131558483;

        public static int msg_reading_key = 2131558484;

        public static int msg_writing_keys = 2131558485;

        public static int ota_complete = 2131558486;

        public static int ota_failed = 2131558487;

        public static int ota_load_failed = 2131558488;

        public static int ota_needs_usb_first = 2131558489;

        public static int ota_up_to_date = 2131558490;

        public static int ota_update_available = 2131558491;

        public static int section_labels = 2131558493;

        public static int section_theme = 2131558494;

        public static int settings = 2131558495;

        public static int settings_label = 2131558496;

        public static int status_bluetooth_disabled = 2131558498;

        public static int status_comm_error = 2131558499;

        public static int status_connected = 2131558500;

        public static int status_connecting = 2131558501;

        public static int status_default = 2131558502;

        public static int status_device_not_found = 2131558503;

        public static int status_discovering_services = 2131558504;

        public static int status_no_key = 2131558505;

        public static int status_permissions_denied = 2131558506;

        public static int status_scanning = 2131558507;

        public static int status_service_error = 2131558508;

        public static int status_service_not_found = 2131558509;

        public static int status_wrong_device = 2131558510;

        public static int theme_applied = 2131558511;

        public static int theme_dark = 2131558512;

        public static int theme_light = 2131558513;

        public static int theme_system = 2131558514;

        public static int title_firmware_flash = 2131558515;

        public static int title_key_conflict = 2131558516;

        public static int title_key_exchange = 2131558517;

        public static int title_ota_update = 2131558518;

        public static int title_overwriting_keys = 2131558519;

        public static int title_settings = 2131558520;

        public static int usb_access_denied = 2131558521;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 2131623941;
    }

    public static final class xml {

        private xml() {
        }

        public static int device_filter = 2131755008;
    }
}
