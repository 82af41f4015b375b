package com.beldevan.scanner;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_scanner = 0x7f0b001c;
    }

    public static final class id {
        private id() {
        }

        public static int closeButton = 0x7f080072;
        public static int closeContainer = 0x7f080073;
        public static int previewView = 0x7f08010e;
        public static int flashButton = 0x7f0800bc;
        public static int scannerOverlay = 0x7f08012e;
        public static int markerOverlay = 0x7f0800f0;
        public static int hintText = 0x7f0800c9;
        public static int multiHintText = 0x7f0800f7;
        public static int permissionHint = 0x7f080109;
        public static int permissionCard = 0x7f080107;
        public static int permissionTitle = 0x7f08010a;
        public static int permissionDesc = 0x7f080108;
        public static int cancelText = 0x7f080061;
        public static int topBar = 0x7f080188;
        public static int freezeImage = 0x7f0800c1;
        public static int freezeMask = 0x7f0800c2;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_permission_hint = 0x7f07005a;
        public static int bg_hint_container = 0x7f070059;
        public static int bg_scanner_action = 0x7f07005b;
        public static int ic_scanner_close = 0x7f0700ef;
        public static int ic_flashlight_on = 0x7f0700ed;
        public static int ic_flashlight_off = 0x7f0700ec;
    }

    public static final class anim {
        private anim() {
        }

        public static int scanner_enter = 0x7f010030;
        public static int scanner_hold = 0x7f010032;
        public static int scanner_exit = 0x7f010031;
    }

    public static final class string {
        private string() {
        }

        public static int scanner_default_hint = 0x7f0f016f;
        public static int scanner_multi_hint = 0x7f0f0170;
        public static int scanner_permission_desc = 0x7f0f0171;
        public static int scanner_permission_title = 0x7f0f0172;
        public static int scanner_cancel = 0x7f0f016e;
        public static int app_name = 0x7f0f0022;
    }

    public static final class style {
        private style() {
        }

        public static int Animation_Scanner = 0x7f100007;
        public static int Theme_Scanner = 0x7f100122;
    }
}
