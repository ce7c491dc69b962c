package com.galvilor.mobile;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon = 0x7f07004f;
        public static int bg_brand_header = 0x7f070050;
        public static int bg_card = 0x7f070051;
        public static int bg_dock_action_primary = 0x7f070052;
        public static int bg_dock_action_secondary = 0x7f070053;
        public static int bg_edge_dock_collapsed = 0x7f070054;
        public static int bg_edge_dock_expanded = 0x7f070055;
        public static int bg_mint_status = 0x7f070056;
        public static int bg_primary_button = 0x7f070057;
        public static int bg_route = 0x7f070058;
        public static int bg_secondary_button = 0x7f070059;
        public static int bg_translate_button = 0x7f07005a;
        public static int bg_translation_inline = 0x7f07005b;
        public static int doro_brand = 0x7f070077;
        public static int ic_app = 0x7f07007a;
        public static int translate_fab = 0x7f07008a;

        private drawable() {
        }
    }

    public static final class id {
        public static int activateButton = 0x7f080039;
        public static int autoOutgoingSwitch = 0x7f080042;
        public static int customLanguage = 0x7f08004f;
        public static int customLanguageGroup = 0x7f080050;
        public static int deactivateButton = 0x7f080053;
        public static int fallbackLanguage = 0x7f08005c;
        public static int followCustomerSwitch = 0x7f08005d;
        public static int licenseKey = 0x7f08006a;
        public static int licenseStatus = 0x7f08006b;
        public static int openAccessibilityButton = 0x7f08007c;
        public static int outgoingLanguageHint = 0x7f08007d;
        public static int privacyText = 0x7f08007f;
        public static int providerText = 0x7f080082;
        public static int serverUrl = 0x7f080095;
        public static int serviceStatus = 0x7f080096;
        public static int translationEngine = 0x7f0800bc;
        public static int usageStatus = 0x7f0800c0;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class string {
        public static int accessibility_description = 0x7f0d001b;
        public static int accessibility_service_name = 0x7f0d001c;
        public static int app_name = 0x7f0d001e;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;

        private xml() {
        }
    }
}
