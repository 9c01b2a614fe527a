package com.zalnovo.yunxi;

public final class R {

  private R() {
  }

  public static final class color {
    public static int PageContentColor = 0x7f050000;
    public static int PageTopBarColor = 0x7f050001;
    public static int black = 0x7f050023;
    public static int myGray = 0x7f0502f0;
    public static int transparent = 0x7f050309;
    
    private color() {
    }
  }

  public static final class dimen {
    public static int activity_horizontal_margin = 0x7f060051;
    public static int activity_vertical_margin = 0x7f060052;
    
    private dimen() {
    }
  }

  public static final class drawable {
    public static int ave = 0x7f07007a;
    public static int bottom_bar = 0x7f07007b;
    public static int bottom_bar2 = 0x7f07007c;
    public static int bottom_bar3 = 0x7f07007d;
    public static int bottom_bar3_2 = 0x7f07007e;
    public static int bottom_bar3_3 = 0x7f07007f;
    public static int bottom_bar4 = 0x7f070080;
    public static int bottom_bar_10 = 0x7f070081;
    public static int bottom_bar_10s = 0x7f070082;
    public static int bottom_bar_11 = 0x7f070083;
    public static int bottom_bar_12 = 0x7f070084;
    public static int bottom_bar_13 = 0x7f070085;
    public static int bottom_bar_14 = 0x7f070086;
    public static int bottom_bar_15 = 0x7f070087;
    public static int bottom_bar_16 = 0x7f070088;
    public static int bottom_bar_17 = 0x7f070089;
    public static int bottom_bar_18 = 0x7f07008a;
    public static int bottom_bar_19 = 0x7f07008b;
    public static int bottom_bar_20 = 0x7f07008c;
    public static int bottom_bar_21 = 0x7f07008d;
    public static int bottom_bar_22 = 0x7f07008e;
    public static int bottom_bar_23 = 0x7f07008f;
    public static int bottom_bar_24 = 0x7f070090;
    public static int bottom_bar_25 = 0x7f070091;
    public static int bottom_bar_26 = 0x7f070092;
    public static int bottom_bar_27 = 0x7f070093;
    public static int bottom_bar_28 = 0x7f070094;
    public static int bottom_bar_29 = 0x7f070095;
    public static int bottom_bar_30 = 0x7f070096;
    public static int bottom_bar_31 = 0x7f070097;
    public static int bottom_bar_32 = 0x7f070098;
    public static int bottom_bar_8 = 0x7f070099;
    public static int bottom_bar_9 = 0x7f07009a;
    public static int bottom_bar_9s = 0x7f07009b;
    public static int bottom_bar_s3 = 0x7f07009c;
    public static int bottom_bar_s4 = 0x7f07009d;
    public static int bottom_bar_s5 = 0x7f07009e;
    public static int bottom_bar_s6 = 0x7f07009f;
    public static int bottom_nav_item_bg_normal = 0x7f0700a0;
    public static int bottom_nav_item_bg_selected = 0x7f0700a1;
    public static int bottom_nav_item_bg_selected2 = 0x7f0700a2;
    public static int bottom_nav_item_bg_selected4 = 0x7f0700a3;
    public static int bottom_nav_item_bg_selector = 0x7f0700a4;
    public static int dingdan = 0x7f0700b2;
    public static int haha = 0x7f0700b3;
    public static int ic_dashboard_black_24dp = 0x7f0700bd;
    public static int ic_home_black_24dp = 0x7f0700be;
    public static int ic_launcher_background = 0x7f0700c0;
    public static int ic_launcher_foreground = 0x7f0700c1;
    public static int ic_notifications_black_24dp = 0x7f0700c9;
    public static int mine = 0x7f0700e1;
    public static int shop_cart = 0x7f070115;
    public static int shouye = 0x7f070116;
    
    private drawable() {
    }
  }

  public static final class id {
    public static int bottom = 0x7f08005e;
    public static int btn_agree = 0x7f080063;
    public static int btn_reject = 0x7f080064;
    public static int container = 0x7f08007f;
    public static int framelayout_main = 0x7f0800c9;
    public static int middle = 0x7f080112;
    public static int mobile_navigation = 0x7f080114;
    public static int nav_host_fragment_activity_main = 0x7f080135;
    public static int nav_view = 0x7f080137;
    public static int navigation_dashboard = 0x7f08013e;
    public static int navigation_haha = 0x7f08013f;
    public static int navigation_home = 0x7f080141;
    public static int navigation_notifications = 0x7f080142;
    public static int p1 = 0x7f080162;
    public static int p2 = 0x7f080163;
    public static int p2_1 = 0x7f080164;
    public static int p2_2 = 0x7f080165;
    public static int p3 = 0x7f080166;
    public static int text_dashboard = 0x7f0801d8;
    public static int text_haha = 0x7f0801d9;
    public static int text_home = 0x7f0801da;
    public static int text_notifications = 0x7f0801de;
    public static int title = 0x7f0801e6;
    public static int top = 0x7f0801ea;
    
    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int custom_dialog_box = 0x7f0b001e;
    public static int fragment_dashboard = 0x7f0b002e;
    public static int fragment_haha = 0x7f0b002f;
    public static int fragment_home = 0x7f0b0030;
    public static int fragment_notifications = 0x7f0b0031;
    public static int premission_dialog_box = 0x7f0b006d;
    
    private layout() {
    }
  }

  public static final class menu {
    public static int bottom_nav_menu = 0x7f0d0000;
    
    private menu() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_round = 0x7f0e0003;
    
    private mipmap() {
    }
  }

  public static final class navigation {
    public static int mobile_navigation = 0x7f0f0000;
    
    private navigation() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f11001c;
    public static int title_dashboard = 0x7f1100aa;
    public static int title_haha = 0x7f1100ab;
    public static int title_home = 0x7f1100ac;
    public static int title_notifications = 0x7f1100ad;
    
    private string() {
    }
  }

  public static final class style {
    public static int BottomNavigationView = 0x7f12011f;
    public static int BottomNavigationView_Active = 0x7f120120;
    public static int Theme_Bottom_nav = 0x7f120223;
    
    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 0x7f140000;
    public static int data_extraction_rules = 0x7f140001;
    
    private xml() {
    }
  }
}
