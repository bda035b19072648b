package app.docreader;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int splash_background = 0x7f020007;
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_monochrome = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class id {
        private id() {}
        public static int tag_epub_search_state = 0x7f05005e;
        public static int tag_epub_scroll_request_id = 0x7f05005d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090009;
        public static int choose_file = 0x7f090015;
        public static int choose_folder_note = 0x7f090018;
        public static int quit_question = 0x7f0900d8;
        public static int library = 0x7f090057;
        public static int settings = 0x7f0900fa;
        public static int cancel = 0x7f090014;
        public static int empty_library_all = 0x7f090032;
        public static int empty_library_epub = 0x7f090034;
        public static int empty_library_pdf = 0x7f090036;
        public static int empty_library_fb2 = 0x7f090035;
        public static int empty_library_txt = 0x7f090037;
        public static int empty_library_archive = 0x7f090033;
        public static int refresh_library = 0x7f0900df;
        public static int sort_name_base = 0x7f0900ff;
        public static int sort_recently_opened = 0x7f090101;
        public static int sort_date_added_base = 0x7f0900fd;
        public static int sort_reading_progress = 0x7f090100;
        public static int sort_file_type = 0x7f0900fe;
        public static int rename = 0x7f0900e3;
        public static int remove = 0x7f0900e0;
        public static int remove_bookmark = 0x7f0900e1;
        public static int book_note = 0x7f09000a;
        public static int duplicate_name = 0x7f090031;
        public static int file = 0x7f090038;
        public static int books = 0x7f09000c;
        public static int loading = 0x7f090059;
        public static int retry = 0x7f0900eb;
        public static int actions = 0x7f090000;
        public static int undo = 0x7f090117;
        public static int redo = 0x7f0900de;
        public static int save = 0x7f0900ed;
        public static int search = 0x7f0900f0;
        public static int clear_search = 0x7f09001a;
        public static int search_note = 0x7f0900f4;
        public static int open_file = 0x7f0900c0;
        public static int add_bookmark = 0x7f090001;
        public static int table_of_contents = 0x7f090109;
        public static int section_count_label = 0x7f0900f6;
        public static int font_size = 0x7f090045;
        public static int line_spacing = 0x7f090058;
        public static int theme = 0x7f09010b;
        public static int theme_dark = 0x7f09010d;
        public static int theme_sepia = 0x7f090110;
        public static int theme_sage = 0x7f09010f;
        public static int theme_blush = 0x7f09010c;
        public static int theme_day = 0x7f09010e;
        public static int theme_system = 0x7f090111;
        public static int font = 0x7f090041;
        public static int page_navigation = 0x7f0900cc;
        public static int additional_settings = 0x7f090004;
        public static int reading_ruler = 0x7f0900dc;
        public static int ruler_position = 0x7f0900ec;
        public static int volume_buttons_turn_pages = 0x7f09011d;
        public static int invert_volume_buttons = 0x7f09004f;
        public static int keep_screen_on = 0x7f090050;
        public static int orientation = 0x7f0900c6;
        public static int orientation_follow_system = 0x7f0900c7;
        public static int orientation_portrait = 0x7f0900c9;
        public static int orientation_landscape = 0x7f0900c8;
        public static int rendering_page = 0x7f0900e4;
        public static int rendering_section = 0x7f0900e5;
        public static int unable_render_page = 0x7f090115;
        public static int unable_render_section = 0x7f090116;
        public static int page_label = 0x7f0900cb;
        public static int section_fallback = 0x7f0900f7;
        public static int quick_guide_title = 0x7f0900d7;
        public static int guide_icon = 0x7f090049;
        public static int page_of_count = 0x7f0900cd;
        public static int note = 0x7f0900bc;
        public static int delete = 0x7f09002b;
        public static int discard = 0x7f09002d;
        public static int move_up = 0x7f0900a1;
        public static int move_down = 0x7f0900a0;
        public static int go_to_section = 0x7f090048;
        public static int insert_timestamp = 0x7f09004e;
        public static int write_note_hint = 0x7f09011e;
        public static int discard_question = 0x7f09002e;
        public static int page = 0x7f0900ca;
        public static int info = 0x7f09004d;
        public static int format = 0x7f090046;
        public static int pdf_page_description = 0x7f0900cf;
        public static int unknown = 0x7f090118;
        public static int not_started = 0x7f0900bb;
        public static int current = 0x7f090028;
        public static int resume_page = 0x7f0900e8;
        public static int resume_page_of = 0x7f0900e9;
        public static int resume_percent = 0x7f0900ea;
        public static int prompt_yes = 0x7f0900d6;
        public static int prompt_no = 0x7f0900d5;
        public static int ok = 0x7f0900be;
        public static int dismiss = 0x7f09002f;
        public static int close = 0x7f09001b;
        public static int manage = 0x7f09009c;
        public static int add_note = 0x7f090002;
        public static int no_folder_selected_title = 0x7f0900b1;
        public static int no_folder_selected_body = 0x7f0900b0;
        public static int choose_folder = 0x7f090016;
        public static int no_recent_files_yet = 0x7f0900b8;
        public static int no_recent_format_files_yet = 0x7f0900b9;
        public static int no_reading_title = 0x7f0900b7;
        public static int no_reading_body = 0x7f0900b6;
        public static int mark_as_reading = 0x7f09009f;
        public static int no_bookmarks_title = 0x7f0900ab;
        public static int no_bookmarks_body = 0x7f0900aa;
        public static int no_bookmarks_yet = 0x7f0900ac;
        public static int resume_chapter = 0x7f0900e6;
        public static int no_entries_available = 0x7f0900af;
        public static int folder_access_lost_title = 0x7f09003e;
        public static int folder_access_lost_body = 0x7f09003d;
        public static int choose_folder_before_book_note = 0x7f090017;
        public static int could_not_open_book_note = 0x7f090023;
        public static int language = 0x7f090051;
        public static int language_system = 0x7f090055;
        public static int language_english = 0x7f090052;
        public static int language_nepali = 0x7f090053;
        public static int language_portuguese_brazil = 0x7f090054;
        public static int last_opened = 0x7f090056;
        public static int added = 0x7f090003;
        public static int all = 0x7f090005;
        public static int bookmarks = 0x7f09000b;
        public static int clear = 0x7f090019;
        public static int close_folder_menu = 0x7f09001d;
        public static int close_search = 0x7f09001e;
        public static int collection = 0x7f090020;
        public static int copy_name = 0x7f090123;
        public static int could_not_create_book_note = 0x7f090021;
        public static int could_not_create_note = 0x7f090022;
        public static int could_not_open_file = 0x7f090024;
        public static int could_not_open_file_body = 0x7f090025;
        public static int could_not_save_note = 0x7f090026;
        public static int could_not_save_note_body = 0x7f090027;
        public static int delete_permanently_question = 0x7f09002c;
        public static int file_type_in_location = 0x7f090039;
        public static int filter_files = 0x7f09003a;
        public static int finished = 0x7f09003b;
        public static int folder = 0x7f09003c;
        public static int folder_in_location = 0x7f09003f;
        public static int folders = 0x7f090040;
        public static int font_mono = 0x7f090042;
        public static int font_sans = 0x7f090043;
        public static int font_serif = 0x7f090044;
        public static int go_to = 0x7f090047;
        public static int home_tutorial_note = 0x7f09004a;
        public static int manage_folders = 0x7f09009d;
        public static int mark_as_finished = 0x7f09009e;
        public static int name_copied = 0x7f0900a2;
        public static int navigation_buttons = 0x7f0900a3;
        public static int navigation_swipe = 0x7f0900a5;
        public static int navigation_tap = 0x7f0900a6;
        public static int next = 0x7f0900a7;
        public static int next_match = 0x7f0900a8;
        public static int no_app_can_open_link = 0x7f0900a9;
        public static int no_books_found_body = 0x7f0900ad;
        public static int no_books_found_title = 0x7f0900ae;
        public static int no_folders_selected = 0x7f0900b2;
        public static int no_matches = 0x7f0900b3;
        public static int no_matching_books_body = 0x7f0900b4;
        public static int no_matching_books_title = 0x7f0900b5;
        public static int off = 0x7f0900bd;
        public static int on = 0x7f0900bf;
        public static int open_folder_menu = 0x7f0900c1;
        public static int open_link_question = 0x7f0900c2;
        public static int open_link_with = 0x7f0900c3;
        public static int open_previous_chapter_at_end = 0x7f0900c4;
        public static int opening_pdf = 0x7f0900c5;
        public static int page_short_label = 0x7f0900ce;
        public static int pin = 0x7f0900d0;
        public static int pinned = 0x7f0900d1;
        public static int previous = 0x7f0900d2;
        public static int previous_match = 0x7f0900d3;
        public static int progress = 0x7f0900d4;
        public static int reading = 0x7f0900db;
        public static int reading_status = 0x7f0900dd;
        public static int remove_question = 0x7f0900e2;
        public static int resume_chapter_of = 0x7f0900e7;
        public static int save_changes_body = 0x7f0900ee;
        public static int save_changes_title = 0x7f0900ef;
        public static int search_chapter = 0x7f0900f1;
        public static int search_current_chapter = 0x7f0900f2;
        public static int search_document = 0x7f0900f3;
        public static int searching_selected_folders = 0x7f0900f5;
        public static int select = 0x7f0900f8;
        public static int selected = 0x7f0900f9;
        public static int showing_first_40_results = 0x7f0900fb;
        public static int status = 0x7f090105;
        public static int unable_open_pdf = 0x7f090114;
        public static int unpin = 0x7f090119;
        public static int unsupported_file_type = 0x7f09011a;
        public static int version_areada = 0x7f09011b;
        public static int vibrate_on_page_turn = 0x7f09011c;
        public static int zip_could_not_open = 0x7f09011f;
        public static int zip_could_not_open_selected = 0x7f090120;
        public static int zip_no_supported_books = 0x7f090121;
        public static int zip_no_supported_books_body = 0x7f090122;
    }

    public static final class style {
        private style() {}
        public static int Theme_Areada = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
    }
}
