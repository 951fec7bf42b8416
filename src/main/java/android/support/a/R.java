package android.support.a;

public final class R {
    public static final class styleable {
        public static final int[] FontFamily = {2130903158, 2130903159, 2130903160, 2130903161, 2130903162, 2130903163};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130903156, 2130903164, 2130903165};
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }

    public static final class id {
        public static final int action_container = 2131230733;
        public static final int action_divider = 2131230735;
        public static final int action_image = 2131230736;
        public static final int action_text = 2131230742;
        public static final int actions = 2131230743;
        public static final int async = 2131230751;
        public static final int blocking = 2131230754;
        public static final int chronometer = 2131230761;
        public static final int forever = 2131230779;
        public static final int icon = 2131230782;
        public static final int icon_group = 2131230783;
        public static final int info = 2131230787;
        public static final int italic = 2131230788;
        public static final int line1 = 2131230791;
        public static final int line3 = 2131230792;
        public static final int normal = 2131230800;
        public static final int notification_background = 2131230801;
        public static final int notification_main_column = 2131230802;
        public static final int notification_main_column_container = 2131230803;
        public static final int right_icon = 2131230809;
        public static final int right_side = 2131230810;
        public static final int tag_transition_group = 2131230840;
        public static final int text = 2131230841;
        public static final int text2 = 2131230842;
        public static final int time = 2131230845;
        public static final int title = 2131230846;
    }
}
