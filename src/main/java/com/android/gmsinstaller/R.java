package com.android.gmsinstaller;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int disabled_app_package_names=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int activator_desc=0x7f060003;
        public static final int btn_activator=0x7f060000;
        public static final int btn_activator_cancel=0x7f060002;
        public static final int downloadProgressBar=0x7f060001;
    }
    public static final class layout {
        public static final int activator=0x7f030000;
    }
    public static final class string {
        public static final int activator_cancel_fail=0x7f050006;
        public static final int activator_cancel_success=0x7f050005;
        public static final int activator_cancel_txt=0x7f050004;
        public static final int activator_desc_txt=0x7f05000a;
        public static final int activator_fail=0x7f050003;
        public static final int activator_success=0x7f050002;
        public static final int activator_txt=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int dialog_ok=0x7f05000d;
        public static final int dialog_reboot=0x7f05000c;
        public static final int dialog_tip=0x7f05000b;
        public static final int gms_start_activator=0x7f050008;
        public static final int gms_start_downlaod=0x7f050007;
        public static final int no_network_connection=0x7f050009;
    }
}
