package com.jalririx.expomapp.api14;

public final class R {
    public static final class anim {
        public static final int fadein_animation = 0x7f050000;
        public static final int fadeout_animation = 0x7f050001;
    }
    public static final class array {
        public static final int bandname_ch_array_expom2 = 0x7f070000;
        public static final int bandname_ch_array_expom3 = 0x7f070001;
        public static final int bandname_japan_array_expom3 = 0x7f070002;
        public static final int bandname_korea_array_expom3 = 0x7f070003;
        public static final int channelnaming_selection = 0x7f070004;
        public static final int plot_colors = 0x7f070005;
        public static final int preferencekeys_array_expom3 = 0x7f070006;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black = 0x7f080000;
        public static final int blue = 0x7f080001;
        public static final int darkactionbar = 0x7f080002;
        public static final int darkblue = 0x7f080003;
        public static final int darkgray = 0x7f080004;
        public static final int darkgreen = 0x7f080005;
        public static final int darkred = 0x7f080006;
        public static final int gray = 0x7f080007;
        public static final int green = 0x7f080008;
        public static final int lightblue = 0x7f080009;
        public static final int lightblue50 = 0x7f08000a;
        public static final int lightgray = 0x7f08000b;
        public static final int lightgray2 = 0x7f08000c;
        public static final int lightgreen = 0x7f08000d;
        public static final int lightgreen50 = 0x7f08000e;
        public static final int lightorange = 0x7f08000f;
        public static final int lightorange50 = 0x7f080010;
        public static final int lightred = 0x7f080011;
        public static final int lightred50 = 0x7f080012;
        public static final int lightviolet = 0x7f080013;
        public static final int lightviolet50 = 0x7f080014;
        public static final int orange = 0x7f080015;
        public static final int red = 0x7f080016;
        public static final int white = 0x7f080017;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f090000;
        public static final int activity_vertical_margin = 0x7f090001;
    }
    public static final class drawable {
        public static final int actionbaricon_bt = 0x7f020000;
        public static final int actionbaricon_bt_green = 0x7f020001;
        public static final int actionbaricon_settings = 0x7f020002;
        public static final int actionbaricon_stop = 0x7f020003;
        public static final int actionbaricon_warning = 0x7f020004;
        public static final int add_black = 0x7f020005;
        public static final int add_white = 0x7f020006;
        public static final int app_icon_hd = 0x7f020007;
        public static final int app_icon_launcher = 0x7f020008;
        public static final int app_icon_notification = 0x7f020009;
        public static final int band_off = 0x7f02000a;
        public static final int band_on = 0x7f02000b;
        public static final int battery_10 = 0x7f02000c;
        public static final int battery_100 = 0x7f02000d;
        public static final int battery_25 = 0x7f02000e;
        public static final int battery_50 = 0x7f02000f;
        public static final int battery_75 = 0x7f020010;
        public static final int battery_critical = 0x7f020011;
        public static final int button_selector = 0x7f020012;
        public static final int custom_progressbar = 0x7f020013;
        public static final int faw = 0x7f020014;
        public static final int select_all = 0x7f020015;
    }
    public static final class id {
        public static final int aboutdialogpreference_textview_website = 0x7f0d0006;
        public static final int bandselectionmenu_switch = 0x7f0d000b;
        public static final int button_scan = 0x7f0d0012;
        public static final int channelPlotFragmentPlot = 0x7f0d000c;
        public static final int channelnamingdialogpreference_spinner = 0x7f0d000d;
        public static final int channelselection_de_select_all = 0x7f0d001b;
        public static final int historylistview = 0x7f0d0015;
        public static final int historylistviewmenu_download = 0x7f0d001e;
        public static final int historyview_listitem_dateinterval = 0x7f0d0014;
        public static final int historyview_listitem_text = 0x7f0d0013;
        public static final int imageView1 = 0x7f0d0005;
        public static final int intro_logo = 0x7f0d0017;
        public static final int liveview_layout = 0x7f0d0018;
        public static final int liveviewitem_progressbar = 0x7f0d0019;
        public static final int liveviewitem_textview = 0x7f0d001a;
        public static final int mainview_battery_verticalprogressbar = 0x7f0d0008;
        public static final int mainviewmenu_batterystatus = 0x7f0d001f;
        public static final int mainviewmenu_btsearch = 0x7f0d0020;
        public static final int mainviewmenu_exit = 0x7f0d0022;
        public static final int mainviewmenu_settings = 0x7f0d0021;
        public static final int menu_delete = 0x7f0d001c;
        public static final int menu_share = 0x7f0d001d;
        public static final int new_devices = 0x7f0d0011;
        public static final int pager = 0x7f0d0016;
        public static final int paired_devices = 0x7f0d000f;
        public static final int progressBar1 = 0x7f0d0009;
        public static final int scrollView1 = 0x7f0d0000;
        public static final int status_text = 0x7f0d000a;
        public static final int textView1 = 0x7f0d0001;
        public static final int textView11 = 0x7f0d0007;
        public static final int textView2 = 0x7f0d0003;
        public static final int textView3 = 0x7f0d0002;
        public static final int textView8 = 0x7f0d0004;
        public static final int title_new_devices = 0x7f0d0010;
        public static final int title_paired_devices = 0x7f0d000e;
    }
    public static final class layout {
        public static final int aboutdialogpreference = 0x7f040000;
        public static final int action_battery = 0x7f040001;
        public static final int action_progress = 0x7f040002;
        public static final int action_status = 0x7f040003;
        public static final int action_switch = 0x7f040004;
        public static final int actionbar_progress_layout = 0x7f040005;
        public static final int channel_plot_fragment_layout = 0x7f040006;
        public static final int channelnamingdialogpreference = 0x7f040007;
        public static final int custom_checkboxpreference = 0x7f040008;
        public static final int device_list = 0x7f040009;
        public static final int device_name = 0x7f04000a;
        public static final int historylist_item = 0x7f04000b;
        public static final int historylist_view = 0x7f04000c;
        public static final int historyview = 0x7f04000d;
        public static final int intro = 0x7f04000e;
        public static final int liveview = 0x7f04000f;
        public static final int liveview_item = 0x7f040010;
        public static final int main_view = 0x7f040011;
    }
    public static final class menu {
        public static final int channelselect_view = 0x7f0c0000;
        public static final int context_historylistview = 0x7f0c0001;
        public static final int historylist_view = 0x7f0c0002;
        public static final int main_view = 0x7f0c0003;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class string {
        public static final int action_settings = 0x7f0a0000;
        public static final int app_name = 0x7f0a0001;
        public static final int app_name_full = 0x7f0a0002;
        public static final int app_version_name = 0x7f0a0003;
        public static final int attention = 0x7f0a0004;
        public static final int battery_level_below_10 = 0x7f0a0005;
        public static final int button_scan = 0x7f0a0006;
        public static final int calibration_file_expom2 = 0x7f0a0007;
        public static final int calibration_file_expom3 = 0x7f0a0008;
        public static final int channelnamingpreferencekey = 0x7f0a0009;
        public static final int closeapp = 0x7f0a000a;
        public static final int controleventspreference = 0x7f0a000b;
        public static final int createactivitypreference = 0x7f0a000c;
        public static final int databaseexportpreference = 0x7f0a000d;
        public static final int databasesucessfullyexportettofolder = 0x7f0a000e;
        public static final int date = 0x7f0a000f;
        public static final int debugliveviewpreference = 0x7f0a0010;
        public static final int dect_preference = 0x7f0a0011;
        public static final int deleteallactivitiespreference = 0x7f0a0012;
        public static final int developer = 0x7f0a0013;
        public static final int disconnectfromdevice = 0x7f0a0014;
        public static final int dvbt_preference = 0x7f0a0015;
        public static final int expom_battery_status = 0x7f0a0016;
        public static final int expom_battery_warning = 0x7f0a0017;
        public static final int exportingcsv = 0x7f0a0018;
        public static final int fm_preference = 0x7f0a0019;
        public static final int gsm1800dl_preference = 0x7f0a001a;
        public static final int gsm1800ul_preference = 0x7f0a001b;
        public static final int gsm900dl_preference = 0x7f0a001c;
        public static final int gsm900ul_preference = 0x7f0a001d;
        public static final int historylistview_menu_delete = 0x7f0a001e;
        public static final int historylistview_menu_share = 0x7f0a001f;
        public static final int ism24_preference = 0x7f0a0020;
        public static final int ism58_preference = 0x7f0a0021;
        public static final int live_view_debug_uppercase = 0x7f0a0022;
        public static final int live_view_uppercase = 0x7f0a0023;
        public static final int liveviewpreference = 0x7f0a0024;
        public static final int lte2600dl_preference = 0x7f0a0025;
        public static final int lte2600ul_preference = 0x7f0a0026;
        public static final int lte800dl_preference = 0x7f0a0027;
        public static final int lte800ul_preference = 0x7f0a0028;
        public static final int negativeanswer = 0x7f0a0029;
        public static final int none_found = 0x7f0a002a;
        public static final int none_paired = 0x7f0a002b;
        public static final int not_available = 0x7f0a002c;
        public static final int notificationwashoutpreference = 0x7f0a002d;
        public static final int numbofactivitiespreference = 0x7f0a002e;
        public static final int phonecallwashoutpreference = 0x7f0a002f;
        public static final int pleasewait = 0x7f0a0030;
        public static final int positiveanswer = 0x7f0a0031;
        public static final int receiving = 0x7f0a0032;
        public static final int running = 0x7f0a0033;
        public static final int scanning = 0x7f0a0034;
        public static final int sd_card_directory = 0x7f0a0035;
        public static final int select_device = 0x7f0a0036;
        public static final int thresholdtypeselectionpreference = 0x7f0a0037;
        public static final int title_other_devices = 0x7f0a0038;
        public static final int title_paired_devices = 0x7f0a0039;
        public static final int title_section1 = 0x7f0a003a;
        public static final int title_section2 = 0x7f0a003b;
        public static final int title_section3 = 0x7f0a003c;
        public static final int total_preference = 0x7f0a003d;
        public static final int triggermutepreference = 0x7f0a003e;
        public static final int umtsdl_preference = 0x7f0a003f;
        public static final int umtsul_preference = 0x7f0a0040;
        public static final int version = 0x7f0a0041;
        public static final int website = 0x7f0a0042;
        public static final int wimax35_preference = 0x7f0a0043;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0b0000;
        public static final int AppTheme = 0x7f0b0001;
        public static final int CustomActionBarTheme = 0x7f0b0002;
        public static final int MyActionBar = 0x7f0b0003;
        public static final int MyActionBarTabBackground = 0x7f0b0004;
        public static final int MyActionBarTabText = 0x7f0b0005;
        public static final int MyActionBarTitleText = 0x7f0b0006;
    }
    public static final class styleable {
        public static final int HelloGallery_android_galleryItemBackground = 0;
        public static final int[] HelloGallery = {0x0101004c};
    }
    public static final class xml {
        public static final int channel_selection_fragment = 0x7f060000;
        public static final int settings = 0x7f060001;
    }
}
