package kr.co.pelvetro.myhealth.v1;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int img_background_myhealth_login = 0x7f06009d;
        public static final int shape_button_view_default = 0x7f0600b7;
        public static final int shape_button_view_primary = 0x7f0600b8;
        public static final int shape_edit_text_default = 0x7f0600b9;
        public static final int shape_form_layout_default = 0x7f0600ba;

        private drawable() {
        }
    }

    public static final class id {
        public static final int emailEditText = 0x7f070072;
        public static final int formGroup = 0x7f07007a;
        public static final int loginButton = 0x7f07009d;
        public static final int nameEditText = 0x7f0700a6;
        public static final int passwordConfirmEditText = 0x7f0700ae;
        public static final int passwordEditText = 0x7f0700af;
        public static final int registButton = 0x7f0700b4;
        public static final int termsCheckBox = 0x7f0700dc;
        public static final int termsLinkBox = 0x7f0700dd;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_myhealth_login_v1 = 0x7f090026;
        public static final int activity_myhealth_regist_v1 = 0x7f090027;
        public static final int activity_myhealth_web = 0x7f090028;

        private layout() {
        }
    }

    public static final class string {
        public static final int email = 0x7f0b002b;
        public static final int login = 0x7f0b002d;
        public static final int name = 0x7f0b0033;
        public static final int password = 0x7f0b0035;
        public static final int passwordConfirm = 0x7f0b0036;
        public static final int regist = 0x7f0b0037;
        public static final int termsCheckText = 0x7f0b003a;

        private string() {
        }
    }

    public static final class style {
        public static final int myhealth_button_view_default = 0x7f0c015b;
        public static final int myhealth_button_view_primary = 0x7f0c015c;
        public static final int myhealth_edit_text_default = 0x7f0c015d;
        public static final int myhealth_form_group_default = 0x7f0c015e;

        private style() {
        }
    }
}
