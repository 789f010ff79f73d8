package com.tortalin.app;

public final class R {
   private R() {}

   public static final class color {
      public static int colorAccent = 2131034159;
      public static int colorPrimary = 2131034160;
      public static int colorPrimaryDark = 2131034161;
      public static int ic_launcher_background = 2131034183;
      public static int statusBarColor = 2131034212;

      private color() {}
   }

   public static final class drawable {
      public static int ic_checkbox_checked = 2131165300;
      public static int ic_checkbox_unchecked = 2131165301;
      public static int ic_launcher_background = 2131165302;
      public static int ic_launcher_foreground = 2131165303;
      public static int ic_link = 2131165304;
      public static int ic_widget_board = 2131165305;
      public static int ic_widget_check = 2131165306;
      public static int ic_widget_edit = 2131165307;
      public static int ic_widget_note = 2131165308;
      public static int splash = 2131165323;
      public static int widget_background = 2131165327;
      public static int widget_background_small = 2131165328;
      public static int widget_color_dot = 2131165329;
      public static int widget_column_bg = 2131165330;
      public static int widget_preview_planner = 2131165331;
      public static int widget_preview_quick_note = 2131165332;
      public static int widget_preview_recent_notes = 2131165333;
      public static int widget_preview_tasks = 2131165334;

      private drawable() {}
   }

   public static final class id {
      public static int card_color_dot = 2131230795;
      public static int card_item_root = 2131230796;
      public static int card_title = 2131230797;
      public static int config_hint = 2131230807;
      public static int config_item_count = 2131230808;
      public static int config_item_icon = 2131230809;
      public static int config_item_label = 2131230810;
      public static int config_list = 2131230811;
      public static int config_subtitle = 2131230812;
      public static int config_title = 2131230813;
      public static int empty_view = 2131230825;
      public static int note_item_root = 2131230857;
      public static int note_timestamp = 2131230858;
      public static int note_title = 2131230859;
      public static int notes_list_view = 2131230860;
      public static int planner_card_list = 2131230867;
      public static int quick_note_root = 2131230870;
      public static int todo_checkbox = 2131230931;
      public static int todo_due_label = 2131230932;
      public static int todo_item_root = 2131230933;
      public static int todo_link_indicator = 2131230934;
      public static int todo_list_view = 2131230935;
      public static int todo_title = 2131230936;
      public static int widget_board_name = 2131230951;
      public static int widget_header = 2131230952;
      public static int widget_subtitle = 2131230953;

      private id() {}
   }

   public static final class layout {
      public static int activity_main = 2131427356;
      public static int activity_widget_config = 2131427357;
      public static int widget_config_item = 2131427376;
      public static int widget_note_item = 2131427377;
      public static int widget_planner = 2131427378;
      public static int widget_planner_card_item = 2131427379;
      public static int widget_quick_note = 2131427380;
      public static int widget_recent_notes = 2131427381;
      public static int widget_todo_item = 2131427382;
      public static int widget_todo_list = 2131427383;

      private layout() {}
   }

   public static final class mipmap {
      public static int ic_launcher = 2131492864;
      public static int ic_launcher_round = 2131492865;

      private mipmap() {}
   }

   public static final class string {
      public static int app_name = 2131623964;
      public static int com_google_firebase_crashlytics_mapping_file_id = 2131623972;
      public static int custom_url_scheme = 2131623992;
      public static int ga_trackingId = 2131623996;
      public static int gcm_defaultSenderId = 2131623997;
      public static int google_api_key = 2131623998;
      public static int google_app_id = 2131623999;
      public static int google_crash_reporting_api_key = 2131624000;
      public static int google_storage_bucket = 2131624001;
      public static int package_name = 2131624003;
      public static int planner_widget_description = 2131624004;
      public static int project_id = 2131624005;
      public static int quick_note_widget_description = 2131624006;
      public static int recent_notes_widget_description = 2131624007;
      public static int title_activity_main = 2131624010;
      public static int widget_description = 2131624011;

      private string() {}
   }

   public static final class style {
      public static int AppTheme = 2131689477;
      public static int AppTheme_NoActionBar = 2131689478;
      public static int AppTheme_NoActionBarLaunch = 2131689479;
      public static int WidgetConfigTheme = 2131689836;

      private style() {}
   }

   public static final class xml {
      public static int config = 2131820544;
      public static int file_paths = 2131820545;
      public static int global_tracker = 2131820546;
      public static int planner_widget_info = 2131820548;
      public static int quick_note_widget_info = 2131820549;
      public static int recent_notes_widget_info = 2131820550;
      public static int todo_widget_info = 2131820551;

      private xml() {}
   }
}
