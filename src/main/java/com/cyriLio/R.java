package com.cyriLio;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background=2131034141;
        public static int backgroundBar=2131034142;
        public static int blueline=2131034147;
        public static int colorAccent=2131034160;
        public static int colorPrimary=2131034161;
        public static int colorPrimaryDark=2131034162;
        public static int opaque=2131034198;
        public static int silver=2131034213;
        public static int white=2131034222;

        private color() {
        }
    }

    public static final class drawable {
        public static int _25321=2131165185;
        public static int bt=2131165267;
        public static int car=2131165276;
        public static int carbonfiber=2131165277;
        public static int computer=2131165297;
        public static int headset=2131165300;
        public static int heart=2131165301;
        public static int ic_launcher_background=2131165302;
        public static int ic_launcher_foreground=2131165303;
        public static int ic_search_black_24dp=2131165304;
        public static int icon=2131165305;
        public static int icon2=2131165306;
        public static int icon3=2131165307;
        public static int keyboard=2131165308;
        public static int myprogressbar=2131165309;
        public static int phone=2131165322;
        public static int pin=2131165323;
        public static int sortdown=2131165324;
        public static int sortup=2131165325;
        public static int toy=2131165328;
        public static int watch=2131165329;

        private drawable() {
        }
    }

    public static final class id {
        public static int COMPANY=2131230721;
        public static int FILL=2131230723;
        public static int ITEMREALNAME=2131230725;
        public static int MAC=2131230726;
        public static int NAME=2131230728;
        public static int PIN=2131230729;
        public static int REALNAME=2131230730;
        public static int SIGNAL=2131230732;
        public static int TYPE=2131230734;
        public static int adView=2131230787;
        public static int app_bar_gps=2131230793;
        public static int app_bar_help=2131230794;
        public static int app_bar_only_pinned=2131230795;
        public static int app_bar_search=2131230796;
        public static int app_bar_share=2131230797;
        public static int app_bar_sort=2131230798;
        public static int app_bar_sort_desc=2131230799;
        public static int app_bar_sort_name=2131230800;
        public static int app_foundsound=2131230801;
        public static int app_lostsound=2131230802;
        public static int btnBack=2131230813;
        public static int btnHide=2131230814;
        public static int btnLocation=2131230815;
        public static int btnPin=2131230816;
        public static int btnRename=2131230817;
        public static int button_scan=2131230819;
        public static int drawer_layout=2131230834;
        public static int help_exit=2131230842;
        public static int help_text=2131230843;
        public static int linearLayout=2131230857;
        public static int lst_progress=2131230860;
        public static int progress=2131230873;
        public static int progress0=2131230874;
        public static int progress1=2131230875;
        public static int pront=2131230878;
        public static int remove_zero=2131230880;
        public static int tableRow=2131230912;
        public static int toolbar=2131230934;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_help=2131427356;
        public static int device_selected=2131427361;
        public static int list_layout=2131427362;
        public static int main_screen=2131427363;
        public static int toolbar=2131427374;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu=2131492864;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher=2131558400;
        public static int ic_launcher_round=2131558401;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int found=2131623937;

        private raw() {
        }
    }

    public static final class string {
        public static int Back=2131689472;
        public static int Cancel=2131689473;
        public static int Hide=2131689474;
        public static int Location=2131689475;
        public static int OK=2131689476;
        public static int Pin=2131689477;
        public static int Rename=2131689478;
        public static int ScanOff=2131689479;
        public static int ScanOn=2131689480;
        public static int SearchStart=2131689481;
        public static int SearchStop=2131689482;
        public static int Signal=2131689483;
        public static int Unpin=2131689484;
        public static int White=2131689485;
        public static int accept=2131689513;
        public static int alias=2131689514;
        public static int app_name=2131689516;
        public static int banner_ad_unit_id=2131689517;
        public static int bt_not_enabled_leaving=2131689518;
        public static int bt_permissions=2131689519;
        public static int button_scan=2131689520;
        public static int city=2131689521;
        public static int company=2131689540;
        public static int coords=2131689541;
        public static int default_web_client_id=2131689543;
        public static int deny=2131689544;
        public static int firebase_database_url=2131689548;
        public static int foundsound=2131689549;
        public static int gcm_defaultSenderId=2131689550;
        public static int google_api_key=2131689551;
        public static int google_app_id=2131689552;
        public static int google_crash_reporting_api_key=2131689553;
        public static int google_storage_bucket=2131689554;
        public static int hello=2131689555;
        public static int help=2131689556;
        public static int help_text=2131689557;
        public static int location_disclosure=2131689558;
        public static int location_permissions=2131689559;
        public static int lostsound=2131689560;
        public static int mac=2131689561;
        public static int name=2131689562;
        public static int none_found=2131689566;
        public static int none_paired=2131689567;
        public static int not_connected=2131689568;
        public static int orderasc=2131689576;
        public static int orderdesc=2131689577;
        public static int ordername=2131689578;
        public static int project_id=2131689579;
        public static int removenosignal=2131689580;
        public static int scanning=2131689588;
        public static int search=2131689589;
        public static int select_device=2131689591;
        public static int send=2131689592;
        public static int share=2131689593;
        public static int sharesubject=2131689594;
        public static int showpinned=2131689595;
        public static int signal=2131689596;
        public static int start=2131689597;
        public static int title_app=2131689599;
        public static int title_connected_to=2131689600;
        public static int title_connecting=2131689601;
        public static int title_not_connected=2131689602;
        public static int title_other_devices=2131689603;
        public static int title_paired_devices=2131689604;
        public static int total=2131689605;
        public static int usegps=2131689606;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme=2131755013;
        public static int CustomTheme=2131755170;
        public static int ToolbarTheme=2131755287;
        public static int Toolbar_TitleText=2131755286;
        public static int full_screen_dialog=2131755363;

        private style() {
        }
    }

    public static final class xml {
        public static int searchable=2131886081;

        private xml() {
        }
    }

}
