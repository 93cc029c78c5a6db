package net.meldemex.lib.openvpn;

public final class R {

    public static final class attr {
        public static final int adSize = 2130903074;
        public static final int adSizes = 2130903075;
        public static final int adUnitId = 2130903076;
        public static final int buttonSize = 2130903101;
        public static final int circleCrop = 2130903108;
        public static final int colorScheme = 2130903124;
        public static final int imageAspectRatio = 2130903170;
        public static final int imageAspectRatioAdjust = 2130903171;
        public static final int scopeUris = 2130903226;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131034152;
        public static final int common_google_signin_btn_text_dark_default = 2131034153;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034154;
        public static final int common_google_signin_btn_text_dark_focused = 2131034155;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034156;
        public static final int common_google_signin_btn_text_light = 2131034157;
        public static final int common_google_signin_btn_text_light_default = 2131034158;
        public static final int common_google_signin_btn_text_light_disabled = 2131034159;
        public static final int common_google_signin_btn_text_light_focused = 2131034160;
        public static final int common_google_signin_btn_text_light_pressed = 2131034161;
        public static final int common_google_signin_btn_tint = 2131034162;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165268;
        public static final int common_google_signin_btn_icon_dark = 2131165269;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165270;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165271;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165272;
        public static final int common_google_signin_btn_icon_disabled = 2131165273;
        public static final int common_google_signin_btn_icon_light = 2131165274;
        public static final int common_google_signin_btn_icon_light_focused = 2131165275;
        public static final int common_google_signin_btn_icon_light_normal = 2131165276;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165277;
        public static final int common_google_signin_btn_text_dark = 2131165278;
        public static final int common_google_signin_btn_text_dark_focused = 2131165279;
        public static final int common_google_signin_btn_text_dark_normal = 2131165280;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165281;
        public static final int common_google_signin_btn_text_disabled = 2131165282;
        public static final int common_google_signin_btn_text_light = 2131165283;
        public static final int common_google_signin_btn_text_light_focused = 2131165284;
        public static final int common_google_signin_btn_text_light_normal = 2131165285;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165286;
        public static final int googleg_disabled_color_18 = 2131165299;
        public static final int googleg_standard_color_18 = 2131165300;
    }

    public static final class id {
        public static final int adjust_height = 2131230743;
        public static final int adjust_width = 2131230744;
        public static final int auto = 2131230747;
        public static final int center = 2131230752;
        public static final int dark = 2131230766;
        public static final int icon_only = 2131230790;
        public static final int light = 2131230826;
        public static final int none = 2131230841;
        public static final int normal = 2131230842;
        public static final int progressBar = 2131230852;
        public static final int radio = 2131230855;
        public static final int standard = 2131230885;
        public static final int text = 2131230894;
        public static final int text2 = 2131230895;
        public static final int toolbar = 2131230930;
        public static final int wide = 2131230940;
        public static final int wrap_content = 2131230942;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296259;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131492912;
        public static final int common_google_play_services_enable_text = 2131492913;
        public static final int common_google_play_services_enable_title = 2131492914;
        public static final int common_google_play_services_install_button = 2131492915;
        public static final int common_google_play_services_install_text = 2131492916;
        public static final int common_google_play_services_install_title = 2131492917;
        public static final int common_google_play_services_notification_ticker = 2131492918;
        public static final int common_google_play_services_unknown_issue = 2131492919;
        public static final int common_google_play_services_unsupported_text = 2131492920;
        public static final int common_google_play_services_update_button = 2131492921;
        public static final int common_google_play_services_update_text = 2131492922;
        public static final int common_google_play_services_update_title = 2131492923;
        public static final int common_google_play_services_updating_text = 2131492924;
        public static final int common_google_play_services_wear_update_text = 2131492925;
        public static final int common_open_on_phone = 2131492926;
        public static final int common_signin_button_text = 2131492927;
        public static final int common_signin_button_text_long = 2131492928;
        public static final int s1 = 2131493042;
        public static final int s2 = 2131493043;
        public static final int s3 = 2131493044;
        public static final int s4 = 2131493045;
        public static final int s5 = 2131493046;
        public static final int s6 = 2131493047;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131558683;
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] AdsAttrs = {2130903074, 2130903075, 2130903076};
        public static final int[] LoadingImageView = {2130903108, 2130903170, 2130903171};
        public static final int[] SignInButton = {2130903101, 2130903124, 2130903226};
    }
}
