package com.bralato.extend;

public final class R {
    private R() {}

    public static final class attr {
        public static final int minTextSize=2130969332;
        public static final int precision=2130969438;
        public static final int sizeToFit=2130969531;
        private attr() {}
    }

    public static final class drawable {
        public static final int door_256=2131231122;
        public static final int ic_launcher=2131231191;
        private drawable() {}
    }

    public static final class string {
        public static final int app_name=2131820619;
        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme=2131886089;
        public static final int AppTheme=2131886090;
        private style() {}
    }

    public static final class styleable {
        public static final int AutofitTextView_minTextSize=0;
        public static final int AutofitTextView_precision=1;
        public static final int AutofitTextView_sizeToFit=2;
        public static final int[] AutofitTextView={2130969332,2130969438,2130969531};
        private styleable() {}
    }
}
