package com.talvavel.breakmonster;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099733;

        private color() {}
    }

    public static final class drawable {
        public static int audiophiles_wordmark = 2131230799;
        public static int bm_pro_launcher_bitmap = 2131230800;
        public static int bm_pro_rex_transparent = 2131230801;
        public static int breakmonster_folder = 2131230802;
        public static int breakmonster_stage = 2131230803;
        public static int breakmonster_title_poster = 2131230804;
        public static int flac_hq_button = 2131230888;
        public static int flac_station_badge = 2131230889;
        public static int folder_swipe_hint = 2131230890;
        public static int ic_launcher_foreground = 2131230936;
        public static int ic_stat_play = 2131231074;
        public static int karamonster_folder = 2131231084;
        public static int menu_backup_arrows = 2131231085;
        public static int menu_webtoon = 2131231086;
        public static int menu_youtube = 2131231087;
        public static int mixer_baba_0 = 2131231088;
        public static int mixer_baba_1 = 2131231089;
        public static int mixer_baba_2 = 2131231090;
        public static int mixer_baba_3 = 2131231091;
        public static int playlist_gesture_hint = 2131231135;
        public static int pro_file_badge_trex = 2131231136;
        public static int pterodactyl_closed = 2131231137;
        public static int pterodactyl_open = 2131231138;
        public static int queue_dj_console = 2131231180;
        public static int radio_1950s = 2131231181;
        public static int roll_monster_header_logo = 2131231182;
        public static int swipe_added_p1 = 2131231183;
        public static int swipe_added_p2 = 2131231184;
        public static int swipe_added_p3 = 2131231185;
        public static int swipe_added_p4 = 2131231186;
        public static int swipe_removed_p1 = 2131231187;
        public static int swipe_removed_p2 = 2131231188;
        public static int swipe_removed_p3 = 2131231189;
        public static int swipe_removed_p4 = 2131231190;
        public static int tera_license_crown = 2131231191;
        public static int tera_menu_book = 2131231192;
        public static int tera_menu_webtoon = 2131231193;
        public static int tera_menu_youtube = 2131231194;
        public static int tera_plan_lifetime = 2131231195;
        public static int tera_plan_monthly = 2131231196;
        public static int tera_plan_yearly = 2131231197;
        public static int tera_playlist_import_gold = 2131231198;
        public static int tera_search_gold = 2131231199;
        public static int teraphon_logo = 2131231200;
        public static int talvavel_wordmark = 2131231201;
        public static int wifi_note_launcher = 2131231205;
        public static int wifi_note_mark = 2131231206;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class raw {
        public static int baba_pterodaktil_dj_mixing = 2131623936;
        public static int monster_intro = 2131623937;

        private raw() {}
    }

    public static final class style {
        public static int Theme_BreakMonster = 2131755303;
        public static int Theme_Teraphon_ExternalAudio = 2131755308;
        public static int Theme_Teraphon_Launcher = 2131755309;

        private style() {}
    }

    public static final class xml {
        public static int license_backup = 2131886080;
        public static int license_data_extraction = 2131886081;
        public static int update_paths = 2131886082;

        private xml() {}
    }
}
