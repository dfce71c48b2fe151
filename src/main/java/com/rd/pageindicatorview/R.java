package com.rd.pageindicatorview;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int auto = 2131230767;
        public static final int color = 2131230799;
        public static final int drop = 2131230832;
        public static final int fill = 2131230843;
        public static final int horizontal = 2131230870;
        public static final int none = 2131230940;
        public static final int off = 2131230945;
        public static final int on = 2131230946;
        public static final int scale = 2131231007;
        public static final int slide = 2131231034;
        public static final int swap = 2131231053;
        public static final int thinWorm = 2131231067;
        public static final int vertical = 2131231093;
        public static final int worm = 2131231106;

        private id() {
        }
    }

    public static final class styleable {
        public static final int PageIndicatorView_piv_animationDuration = 0;
        public static final int PageIndicatorView_piv_animationType = 1;
        public static final int PageIndicatorView_piv_autoVisibility = 2;
        public static final int PageIndicatorView_piv_count = 3;
        public static final int PageIndicatorView_piv_dynamicCount = 4;
        public static final int PageIndicatorView_piv_interactiveAnimation = 5;
        public static final int PageIndicatorView_piv_orientation = 6;
        public static final int PageIndicatorView_piv_padding = 7;
        public static final int PageIndicatorView_piv_radius = 8;
        public static final int PageIndicatorView_piv_rtl_mode = 9;
        public static final int PageIndicatorView_piv_scaleFactor = 10;
        public static final int PageIndicatorView_piv_select = 11;
        public static final int PageIndicatorView_piv_selectedColor = 12;
        public static final int PageIndicatorView_piv_strokeWidth = 13;
        public static final int PageIndicatorView_piv_unselectedColor = 14;
        public static final int PageIndicatorView_piv_viewPager = 15;
        public static final int[] PageIndicatorView = new int[]{2130903420, 2130903421, 2130903422, 2130903423, 2130903424, 2130903425, 2130903426, 2130903427, 2130903428, 2130903429, 2130903430, 2130903431, 2130903432, 2130903433, 2130903434, 2130903435};

        private styleable() {
        }
    }

    public static final class attr {
        public static final int piv_animationDuration = 2130903420;
        public static final int piv_animationType = 2130903421;
        public static final int piv_autoVisibility = 2130903422;
        public static final int piv_count = 2130903423;
        public static final int piv_dynamicCount = 2130903424;
        public static final int piv_interactiveAnimation = 2130903425;
        public static final int piv_orientation = 2130903426;
        public static final int piv_padding = 2130903427;
        public static final int piv_radius = 2130903428;
        public static final int piv_rtl_mode = 2130903429;
        public static final int piv_scaleFactor = 2130903430;
        public static final int piv_select = 2130903431;
        public static final int piv_selectedColor = 2130903432;
        public static final int piv_strokeWidth = 2130903433;
        public static final int piv_unselectedColor = 2130903434;
        public static final int piv_viewPager = 2130903435;

        private attr() {
        }
    }
}
