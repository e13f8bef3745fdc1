package com.brimetec.coolmusicplayer;

public final class R {

    public static final class color {
        public static int accent = 2130837504;
        public static int bar = 2130837507;
        public static int bg = 2130837508;
        public static int fg = 2130837509;
        public static int fg2 = 2130837510;
        public static int ic_launcher_background = 2130837511;

        private color() {
        }
    }

    public static final class drawable {
        public static int bar_bg = 2130968576;
        public static int ic_back = 2130968577;
        public static int ic_down = 2130968578;
        public static int ic_folder = 2130968579;
        public static int ic_folder_open = 2130968580;
        public static int ic_info = 2130968581;
        public static int ic_launcher_foreground = 2130968582;
        public static int ic_next = 2130968583;
        public static int ic_note = 2130968584;
        public static int ic_pause = 2130968585;
        public static int ic_play = 2130968586;
        public static int ic_prev = 2130968587;
        public static int ic_repeat = 2130968588;
        public static int ic_repeat_one = 2130968589;
        public static int ic_shuffle = 2130968590;
        public static int ic_stat_note = 2130968591;

        private drawable() {
        }
    }

    public static final class id {
        public static int about = 2131034112;
        public static int art = 2131034152;
        public static int artist = 2131034153;
        public static int back = 2131034155;
        public static int browse = 2131034157;
        public static int choose = 2131034159;
        public static int collapse = 2131034161;
        public static int dur = 2131034163;
        public static int empty = 2131034164;
        public static int folderTitle = 2131034166;
        public static int header = 2131034168;
        public static int icon = 2131034169;
        public static int intro = 2131034172;
        public static int list = 2131034176;
        public static int mini = 2131034179;
        public static int miniArt = 2131034180;
        public static int miniArtist = 2131034181;
        public static int miniNext = 2131034182;
        public static int miniPlay = 2131034183;
        public static int miniTitle = 2131034184;
        public static int next = 2131034185;
        public static int now = 2131034190;
        public static int pick = 2131034191;
        public static int play = 2131034192;
        public static int pos = 2131034193;
        public static int prev = 2131034194;
        public static int repeat = 2131034195;
        public static int root = 2131034198;
        public static int seek = 2131034199;
        public static int shuffle = 2131034200;
        public static int text = 2131034215;
        public static int title = 2131034218;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131165184;
        public static int row = 2131165209;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int licences = 2131296256;

        private raw() {
        }
    }

    public static final class string {
        public static int about = 2131361792;
        public static int about_text = 2131361793;
        public static int app_name = 2131361794;
        public static int back = 2131361795;
        public static int change_folder = 2131361796;
        public static int choose_folder = 2131361797;
        public static int empty = 2131361799;
        public static int intro = 2131361826;
        public static int licences = 2131361827;
        public static int next = 2131361834;
        public static int no_folder_car = 2131361835;
        public static int ok = 2131361836;
        public static int pause = 2131361837;
        public static int play = 2131361838;
        public static int play_all = 2131361839;
        public static int previous = 2131361840;
        public static int privacy = 2131361841;
        public static int privacy_url = 2131361842;
        public static int repeat = 2131361843;
        public static int shuffle = 2131361844;
        public static int terms = 2131361846;
        public static int terms_url = 2131361847;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CoolMusicPlayer = 2131427338;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2131558400;
        public static int data_extraction_rules = 2131558401;

        private xml() {
        }
    }

    private R() {
    }
}
