package org.zenvirel.wallet;

/** The resource table built here for the app. */
public final class R {

    private R() {}

    /** Color values used in the app. */
    public static final class color {

        private color() {}

        public static int night = 2130968640;
    }

    /** Drawables used in the app. */
    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 2131099748;
        public static int ic_launcher_foreground = 2131099749;
    }

    /** Launcher icons for the app. */
    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131427328;
    }

    /** Plural strings used in the app. */
    public static final class plurals {

        private plurals() {}

        public static int next_matures = 2131492864;
    }

    /** Strings used in the app. */
    public static final class string {

        private string() {}

        public static int about_libraries = 2131558427;
        public static int about_text = 2131558428;
        public static int about_title = 2131558429;

        public static int address_title = 2131558430;
        public static int app_name = 2131558434;
        public static int arriving_label = 2131558435;

        public static int asking_node = 2131558436;
        public static int asking_server = 2131558437;

        public static int backup_go = 2131558438;
        public static int backup_other = 2131558439;
        public static int backup_same = 2131558440;
        public static int backup_text = 2131558441;
        public static int backup_title = 2131558442;

        public static int banner_text = 2131558443;
        public static int banner_title = 2131558444;

        public static int brand = 2131558445;

        public static int cancel = 2131558453;
        public static int check_back = 2131558454;
        public static int check_intro = 2131558455;
        public static int check_save = 2131558456;
        public static int check_title = 2131558457;
        public static int check_word = 2131558458;
        public static int copy = 2131558461;

        public static int dropped_forget = 2131558465;
        public static int dropped_forget_text = 2131558466;
        public static int dropped_forget_title = 2131558467;
        public static int dropped_forget_yes = 2131558468;
        public static int dropped_no_coin = 2131558469;
        public static int dropped_no_coin_server = 2131558470;
        public static int dropped_text = 2131558471;
        public static int dropped_text_server = 2131558472;
        public static int dropped_title = 2131558473;

        public static int err_setup_address = 2131558474;
        public static int err_setup_chain = 2131558475;
        public static int err_setup_format = 2131558476;
        public static int err_setup_https = 2131558477;
        public static int err_setup_no_address = 2131558478;
        public static int err_setup_not_json = 2131558479;
        public static int err_setup_password = 2131558480;
        public static int err_setup_too_long = 2131558481;
        public static int err_setup_too_many = 2131558482;
        public static int err_setup_url = 2131558483;
        public static int err_setup_user = 2131558484;

        public static int forget = 2131558485;
        public static int forget_text = 2131558486;
        public static int forget_text_server = 2131558487;
        public static int forget_title = 2131558488;
        public static int forget_yes = 2131558489;

        public static int further_go = 2131558490;
        public static int further_more_go = 2131558491;
        public static int further_more_text = 2131558492;
        public static int further_more_text_server = 2131558493;
        public static int further_text = 2131558494;
        public static int further_text_server = 2131558495;
        public static int further_title = 2131558496;

        public static int history_none = 2131558497;
        public static int history_not_whole = 2131558498;
        public static int history_paid = 2131558499;
        public static int history_received = 2131558500;
        public static int history_wallet = 2131558501;
        public static int history_watched = 2131558502;

        public static int immature = 2131558503;
        public static int immature_note = 2131558504;

        public static int in_waiting = 2131558506;

        public static int lock_hint = 2131558508;
        public static int lock_now = 2131558509;
        public static int lock_open = 2131558510;
        public static int lock_setting = 2131558511;
        public static int lock_text = 2131558512;

        public static int mining_block_time = 2131558579;
        public static int mining_blocks = 2131558580;
        public static int mining_coins = 2131558581;
        public static int mining_expected = 2131558582;
        public static int mining_expected_coins = 2131558583;
        public static int mining_found = 2131558584;
        public static int mining_found_note_server = 2131558585;
        public static int mining_hashrate = 2131558586;
        public static int mining_last_day = 2131558587;
        public static int mining_luck = 2131558588;
        public static int mining_mine = 2131558589;
        public static int mining_more_go = 2131558590;
        public static int mining_more_text = 2131558591;
        public static int mining_my_hashrate = 2131558592;
        public static int mining_needs_wallet = 2131558593;
        public static int mining_network = 2131558594;
        public static int mining_network_none_server = 2131558595;
        public static int mining_note = 2131558596;
        public static int mining_share = 2131558597;

        public static int new_intro = 2131558599;
        public static int new_next = 2131558600;
        public static int new_title = 2131558601;
        public static int new_warning = 2131558602;
        public static int new_written = 2131558603;

        public static int node_address = 2131558604;
        public static int node_answers = 2131558605;
        public static int node_height = 2131558606;
        public static int node_network = 2131558607;
        public static int node_syncing = 2131558608;
        public static int node_title = 2131558609;
        public static int node_updated = 2131558610;

        public static int notice_address_limit = 2131558612;
        public static int notice_clipboard_cleared = 2131558613;
        public static int notice_clipboard_empty = 2131558614;
        public static int notice_file_deleted = 2131558615;
        public static int notice_file_not_deleted = 2131558616;
        public static int notice_file_unreadable = 2131558617;
        public static int notice_look_limit = 2131558618;
        public static int notice_payment_arrived = 2131558619;
        public static int notice_payment_back = 2131558620;
        public static int notice_payment_back_server = 2131558621;
        public static int notice_payment_beaten = 2131558622;
        public static int notice_payment_gone = 2131558623;
        public static int notice_payment_gone_server = 2131558624;
        public static int notice_saved = 2131558625;
        public static int notice_wallet_made = 2131558626;
        public static int notice_wallet_ready = 2131558627;
        public static int notice_wallet_removed = 2131558628;
        public static int notice_words_removed = 2131558629;

        public static int notify_block = 2131558630;
        public static int notify_channel = 2131558631;
        public static int notify_denied = 2131558632;
        public static int notify_on = 2131558840;
        public static int notify_payment = 2131558633;
        public static int notify_reward = 2131558634;
        public static int notify_setting = 2131558635;
        public static int notify_text = 2131558636;
        public static int notify_text_server = 2131558637;
        public static int notify_title = 2131558638;

        public static int offer_addresses = 2131558639;
        public static int offer_chain = 2131558640;
        public static int offer_delete_file = 2131558641;
        public static int offer_no_account = 2131558642;
        public static int offer_node = 2131558643;
        public static int offer_own_sees = 2131558644;
        public static int offer_password = 2131558645;
        public static int offer_password_set = 2131558646;
        public static int offer_save = 2131558647;
        public static int offer_server = 2131558648;
        public static int offer_title = 2131558649;
        public static int offer_user = 2131558650;

        public static int ok = 2131558651;

        public static int output_reward = 2131558652;
        public static int output_where = 2131558653;

        public static int paper_check_again = 2131558843;
        public static int paper_check_again_server = 2131558844;
        public static int paper_done = 2131558846;
        public static int paper_done_server = 2131558847;
        public static int paper_go = 2131558654;
        public static int paper_hint = 2131558848;
        public static int paper_hint_server = 2131558849;
        public static int paper_keep = 2131558655;
        public static int paper_look = 2131558656;
        public static int paper_rest_to = 2131558657;
        public static int paper_text = 2131558658;
        public static int paper_text_server = 2131558659;
        public static int paper_title = 2131558660;
        public static int paper_to_wallet = 2131558661;
        public static int paper_warning = 2131558662;
        public static int paper_warning_part = 2131558663;
        public static int paper_warning_rest = 2131558664;

        public static int partial_note = 2131558665;

        public static int pending_long_text = 2131558666;
        public static int pending_no_room = 2131558667;
        public static int pending_text = 2131558668;
        public static int pending_text_server = 2131558669;
        public static int pending_title = 2131558670;
        public static int pending_unsure_text = 2131558671;
        public static int pending_unsure_text_server = 2131558672;
        public static int pending_unsure_title = 2131558673;
        public static int pending_unsure_title_server = 2131558674;

        public static int price_currency = 2131558675;
        public static int price_label = 2131558676;
        public static int price_text = 2131558677;
        public static int price_title = 2131558678;

        public static int problem_bad_address = 2131558679;
        public static int problem_bad_amount = 2131558680;
        public static int problem_bad_price = 2131558681;
        public static int problem_bad_words = 2131558682;
        public static int problem_busy = 2131558683;
        public static int problem_busy_server = 2131558684;
        public static int problem_earlier_payment = 2131558685;
        public static int problem_fee_rate = 2131558686;
        public static int problem_foreign = 2131558687;
        public static int problem_foreign_server = 2131558688;
        public static int problem_in_waiting = 2131558689;
        public static int problem_key_gone = 2131558690;
        public static int problem_login = 2131558691;
        public static int problem_moving_server = 2131558692;
        public static int problem_no_room = 2131558693;
        public static int problem_node = 2131558694;
        public static int problem_node_server = 2131558695;
        public static int problem_not_allowed = 2131558696;
        public static int problem_not_enough = 2131558697;
        public static int problem_nothing_to_spend = 2131558698;
        public static int problem_other_chain = 2131558699;
        public static int problem_other_chain_server = 2131558700;
        public static int problem_outcome_open = 2131558701;
        public static int problem_paper_refused = 2131558702;
        public static int problem_paper_refused_server = 2131558703;
        public static int problem_refused_kept = 2131558704;
        public static int problem_refused_kept_server = 2131558705;
        public static int problem_refused_no_room = 2131558706;
        public static int problem_refused_no_room_server = 2131558707;
        public static int problem_rejected = 2131558708;
        public static int problem_rejected_server = 2131558709;
        public static int problem_store = 2131558710;
        public static int problem_store_server = 2131558711;
        public static int problem_timeout = 2131558712;
        public static int problem_timeout_server = 2131558713;
        public static int problem_too_many_coins = 2131558714;
        public static int problem_too_many_inputs = 2131558715;
        public static int problem_too_many_waiting = 2131558716;
        public static int problem_unexpected = 2131558717;
        public static int problem_unlock = 2131558718;
        public static int problem_unreachable = 2131558719;
        public static int problem_unreachable_server = 2131558720;
        public static int problem_unsure = 2131558721;
        public static int problem_unsure_server = 2131558722;
        public static int problem_wallet_file = 2131558723;
        public static int problem_words_count = 2131558724;
        public static int problem_words_exist = 2131558725;
        public static int problem_words_fit = 2131558726;
        public static int problem_words_list = 2131558727;
        public static int problem_wrong_words = 2131558728;

        public static int public_sees = 2131558729;

        public static int receive_next = 2131558732;
        public static int receive_note = 2131558733;
        public static int receive_title = 2131558734;

        public static int recent_block = 2131558735;
        public static int recent_title = 2131558736;

        public static int refresh = 2131558737;

        public static int renumber_go = 2131558738;
        public static int renumber_text = 2131558739;
        public static int renumber_text_server = 2131558740;

        public static int restore_go = 2131558741;
        public static int restore_text = 2131558742;
        public static int restore_title = 2131558743;

        public static int save = 2131558744;

        public static int scan_button = 2131558745;
        public static int scan_close = 2131558746;
        public static int scan_denied = 2131558747;
        public static int scan_not_address = 2131558748;

        public static int selftest_failed = 2131558751;
        public static int selftest_passed = 2131558752;
        public static int selftest_run = 2131558753;
        public static int selftest_running = 2131558754;
        public static int selftest_text = 2131558755;
        public static int selftest_title = 2131558756;

        public static int send_against_text = 2131558757;
        public static int send_amount = 2131558758;
        public static int send_another = 2131558864;
        public static int send_beside_waiting = 2131558759;
        public static int send_change = 2131558760;
        public static int send_check = 2131558761;
        public static int send_confirm_text = 2131558762;
        public static int send_confirm_title = 2131558763;
        public static int send_everything = 2131558764;
        public static int send_fee = 2131558765;
        public static int send_fee_rate = 2131558766;
        public static int send_go = 2131558767;
        public static int send_inputs = 2131558768;
        public static int send_paste = 2131558769;
        public static int send_size = 2131558770;
        public static int send_title = 2131558771;

        public static int send_to = 2131558772;

        public static int sending = 2131558773;

        public static int sent_text = 2131558774;
        public static int sent_text_server = 2131558775;
        public static int sent_title = 2131558776;

        public static int server_address = 2131558777;
        public static int server_answers = 2131558778;
        public static int server_go = 2131558779;
        public static int server_intro = 2131558780;
        public static int server_sees = 2131558781;
        public static int server_setup_title = 2131558782;
        public static int server_title = 2131558783;

        public static int setup_how = 2131558784;
        public static int setup_intro = 2131558785;
        public static int setup_paste = 2131558786;
        public static int setup_pick_file = 2131558787;
        public static int setup_title = 2131558788;

        public static int spendable = 2131558790;

        public static int stored_words_discard = 2131558795;
        public static int stored_words_rebuild = 2131558796;
        public static int stored_words_text = 2131558797;
        public static int stored_words_title = 2131558798;

        public static int tab_history = 2131558801;
        public static int tab_mining = 2131558802;
        public static int tab_more = 2131558803;
        public static int tab_overview = 2131558804;
        public static int tab_receive = 2131558805;
        public static int tab_send = 2131558806;

        public static int total = 2131558810;

        public static int unlock_subtitle = 2131558811;
        public static int unlock_title = 2131558812;

        public static int value_about = 2131558813;

        public static int wallet_export_text = 2131558814;
        public static int wallet_new = 2131558815;
        public static int wallet_none_text = 2131558816;
        public static int wallet_none_title = 2131558817;
        public static int wallet_remove = 2131558818;
        public static int wallet_remove_open = 2131558819;
        public static int wallet_remove_text = 2131558820;
        public static int wallet_remove_title = 2131558821;
        public static int wallet_remove_yes = 2131558822;
        public static int wallet_restore_hint = 2131558823;
        public static int wallet_title = 2131558824;

        public static int words_count_12 = 2131558825;
        public static int words_count_24 = 2131558826;
        public static int words_count_text = 2131558827;
        public static int words_count_title = 2131558828;
        public static int words_label = 2131558829;
    }

    public static final class style {

        private style() {}

        public static int Theme_Zenvirel = 2131624205;
    }

    public static final class xml {

        private xml() {}

        public static int data_extraction_rules = 2131755008;
    }
}
