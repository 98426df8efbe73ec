package ru.drabevan.app;

/**
 * Resource IDs for Lumi main app module.
 */
public final class R {
    private R() {}

  public static final class drawable {
    private drawable() {}

    public static  int ic_launcher_background = 2131230847;
    public static  int ic_launcher_foreground = 2131230848;
    public static  int lumi_app_icon = 2131230849;
    public static  int lumi_coin = 2131230850;
    public static  int lumi_hero_library = 2131230851;
    public static  int lumi_icon_background = 2131230852;
    public static  int lumi_item_apple = 2131230853;
    public static  int lumi_item_book = 2131230854;
    public static  int lumi_item_bread = 2131230855;
    public static  int lumi_item_carrot = 2131230856;
    public static  int lumi_item_gift = 2131230857;
    public static  int lumi_item_pear = 2131230858;
    public static  int lumi_items_atlas_01 = 2131230859;
    public static  int lumi_items_atlas_02 = 2131230860;
    public static  int lumi_items_atlas_03 = 2131230861;
    public static  int lumi_items_atlas_04 = 2131230862;
    public static  int lumi_items_atlas_05 = 2131230863;
    public static  int lumi_items_atlas_06 = 2131230864;
    public static  int lumi_launcher_bitmap = 2131230865;
    public static  int lumi_launcher_foreground = 2131230866;
    public static  int lumi_mascot_lumi = 2131230867;
    public static  int lumi_math_play = 2131230868;
    public static  int lumi_reading_hero = 2131230869;
    public static  int lumi_rewards_gift = 2131230870;
    public static  int lumi_robot = 2131230871;
    public static  int lumi_scene_bakery = 2131230872;
    public static  int lumi_scene_books = 2131230873;
    public static  int lumi_scene_city = 2131230874;
    public static  int lumi_scene_clock_bedtime = 2131230875;
    public static  int lumi_scene_clock_breakfast = 2131230876;
    public static  int lumi_scene_clock_day = 2131230877;
    public static  int lumi_scene_clock_dinner = 2131230878;
    public static  int lumi_scene_clock_draw = 2131230879;
    public static  int lumi_scene_clock_night = 2131230880;
    public static  int lumi_scene_clock_plant = 2131230881;
    public static  int lumi_scene_clock_play = 2131230882;
    public static  int lumi_scene_clock_read = 2131230883;
    public static  int lumi_scene_clock_room = 2131230884;
    public static  int lumi_scene_clock_sleep = 2131230885;
    public static  int lumi_scene_clock_wake = 2131230886;
    public static  int lumi_scene_flowers = 2131230887;
    public static  int lumi_scene_forest = 2131230888;
    public static  int lumi_scene_garden = 2131230889;
    public static  int lumi_scene_seaside = 2131230890;
    public static  int lumi_scene_shop = 2131230891;
    public static  int lumi_scene_space = 2131230892;
    public static  int lumi_scene_sports = 2131230893;
    public static  int lumi_scene_stationery = 2131230894;
    public static  int lumi_scene_toys = 2131230895;
    public static  int lumi_scene_winter = 2131230896;
    public static  int lumi_scene_workshop = 2131230897;
  }

  public static final class font {
    private font() {}
    public static  int nunito_variable = 2131296256;
    public static  int rubik_variable = 2131296257;
  }

  public static final class mipmap {
    private mipmap() {}

    public static  int ic_launcher = 2131623936;
    public static  int ic_launcher_round = 2131623937;
  }

  public static final class raw {
    private raw() {}

    public static  int lumi_complete = 2131689472;
    public static  int lumi_page = 2131689473;
    public static  int lumi_pair = 2131689474;
    public static  int lumi_place = 2131689475;
    public static  int lumi_reward = 2131689476;
    public static  int lumi_step = 2131689477;
  }

  public static final class string {
    private string() {}
    public static  int app_name = 2131755040;
  }

  public static final class style {
    private style() {}
    public static  int Theme_Lumi = 2131820815;
  }

  public static final class xml {
    private xml() {}

    public static  int backup_rules = 2131951616;
    public static  int data_extraction_rules = 2131951617;
  }
}
