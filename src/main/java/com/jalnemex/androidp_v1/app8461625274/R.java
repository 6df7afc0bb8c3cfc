package com.jalnemex.androidp_v1.app8461625274;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bottom_bar=0x7f020000;
        public static final int bottom_bar_highlight=0x7f020001;
        public static final int close=0x7f020002;
        public static final int facebook_icon=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int loadingscreen=0x7f020006;
        public static final int option=0x7f020007;
        public static final int scrollbar_horizontal_thumb=0x7f020008;
        public static final int scrollbar_horizontal_track=0x7f020009;
        public static final int share=0x7f02000a;
        public static final int star=0x7f02000b;
        public static final int tuner=0x7f02000c;
    }
    public static final class id {
        public static final int bottomBar=0x7f060001;
        public static final int bottomMenu=0x7f060002;
        public static final int contentViewLayout=0x7f060000;
        public static final int loading_image=0x7f060003;
        public static final int scrollNavView=0x7f060004;
        public static final int scrolLNavLinearLayout=0x7f060005;
    }
    public static final class layout {
        public static final int customslidingtabhost=0x7f030000;
        public static final int loading=0x7f030001;
        public static final int main=0x7f030002;
        public static final int scrollgroupradiobuttonview=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class xml {
        public static final int phonegap=0x7f040000;
        public static final int plugins=0x7f040001;
    }
}
