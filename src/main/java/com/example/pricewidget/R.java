package com.example.pricewidget;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165271;
        public static int ic_refresh_widget = 2131165272;
        public static int ic_settings_widget = 2131165273;
        public static int settings_action_button = 2131165286;
        public static int widget_background = 2131165290;
    }

    public static final class id {
        private id() {}

        public static int asset_list = 2131230781;
        public static int btn_edit_widget = 2131230786;
        public static int btn_main_refresh = 2131230787;
        public static int btn_refresh_widget = 2131230788;
        public static int btn_text_bigger_widget = 2131230789;
        public static int btn_text_smaller_widget = 2131230790;
        public static int price_list = 2131230836;
        public static int row1 = 2131230842;
        public static int row10 = 2131230843;
        public static int row10_icon = 2131230844;
        public static int row10_label = 2131230845;
        public static int row10_value = 2131230846;
        public static int row11 = 2131230847;
        public static int row11_icon = 2131230848;
        public static int row11_label = 2131230849;
        public static int row11_value = 2131230850;
        public static int row12 = 2131230851;
        public static int row12_icon = 2131230852;
        public static int row12_label = 2131230853;
        public static int row12_value = 2131230854;
        public static int row13 = 2131230855;
        public static int row13_icon = 2131230856;
        public static int row13_label = 2131230857;
        public static int row13_value = 2131230858;
        public static int row14 = 2131230859;
        public static int row14_icon = 2131230860;
        public static int row14_label = 2131230861;
        public static int row14_value = 2131230862;
        public static int row15 = 2131230863;
        public static int row15_icon = 2131230864;
        public static int row15_label = 2131230865;
        public static int row15_value = 2131230866;
        public static int row16 = 2131230867;
        public static int row16_icon = 2131230868;
        public static int row16_label = 2131230869;
        public static int row16_value = 2131230870;
        public static int row1_icon = 2131230871;
        public static int row1_label = 2131230872;
        public static int row1_value = 2131230873;
        public static int row2 = 2131230874;
        public static int row2_icon = 2131230875;
        public static int row2_label = 2131230876;
        public static int row2_value = 2131230877;
        public static int row3 = 2131230878;
        public static int row3_icon = 2131230879;
        public static int row3_label = 2131230880;
        public static int row3_value = 2131230881;
        public static int row4 = 2131230882;
        public static int row4_icon = 2131230883;
        public static int row4_label = 2131230884;
        public static int row4_value = 2131230885;
        public static int row5 = 2131230886;
        public static int row5_icon = 2131230887;
        public static int row5_label = 2131230888;
        public static int row5_value = 2131230889;
        public static int row6 = 2131230890;
        public static int row6_icon = 2131230891;
        public static int row6_label = 2131230892;
        public static int row6_value = 2131230893;
        public static int row7 = 2131230894;
        public static int row7_icon = 2131230895;
        public static int row7_label = 2131230896;
        public static int row7_value = 2131230897;
        public static int row8 = 2131230898;
        public static int row8_icon = 2131230899;
        public static int row8_label = 2131230900;
        public static int row8_value = 2131230901;
        public static int row9 = 2131230902;
        public static int row9_icon = 2131230903;
        public static int row9_label = 2131230904;
        public static int row9_value = 2131230905;
        public static int txt_main_status = 2131230957;
        public static int txt_updated = 2131230958;
        public static int txt_widget_title = 2131230959;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
        public static int widget_price = 2131427369;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131492892;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131558405;
        public static int RefreshTheme = 2131558572;
        public static int WidgetPriceIcon = 2131558752;
        public static int WidgetPriceLabel = 2131558753;
        public static int WidgetPriceRow = 2131558754;
        public static int WidgetPriceValue = 2131558755;
    }

    public static final class xml {
        private xml() {}

        public static int price_widget_info = 2131689472;
    }
}
