package ru.dalvotor.repetitora;

public final class R {
    public static final class string { public static final int app_name = 0x7f060000; }
    public static final class id {
        public static final int w_root = 0x7f090000;
        public static final int w_head = 0x7f090001;
        public static final int w_main = 0x7f090002;
        public static final int w_sub  = 0x7f090003;
        public static final int w_next = 0x7f090004;
        public static final int w_debt = 0x7f090005;
    }
    public static final class layout { public static final int widget = 0x7f040000; }
    public static final class drawable { public static final int ic_notify = 0x7f020000; public static final int widget_bg = 0x7f020001; }
    public static final class xml { public static final int widget_info = 0x7f050000; }
    public static final class mipmap { public static final int ic_launcher = 0x7f030000; }
    public static final class color { public static final int paper = 0x7f080000; }
    public static final class style { public static final int AppTheme = 0x7f070000; }
    public static final class attr {}
}
