package com.tallalix.zxing;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }


        public static final int AppBaseTheme=2131558405;

        public static final int AppTheme=2131558406;
    }
    public static final class string {
        private string() {
        }


        public static final int zxing_app_name=2131492967;


        public static final int zxing_qr_tips=2131492968;


        /**
         * The QR title text message
         */
        public static final int zxing_qr_title=2131492969;
    }
    public static final class raw {
        private raw() {
        }

        /**
         The sound of the code scanning
         */
        public static final int beep=2131427328;
    }
    public static final class layout {
        private layout() {
        }


        public static final int activity_capture=2131361820;
    }
    public static final class id {
        private id() {
        }


        /**
         * The QR back button
         */
        public static final int back=2131165250;



        public static final int capture_center=2131165261;


        public static final int capture_container=2131165262;


        public static final int capture_crop_view=2131165263;


        public static final int capture_mask_bottom=2131165264;


        public static final int capture_mask_left=2131165265;


        public static final int capture_mask_right=2131165266;


        public static final int capture_mask_top=2131165267;


        public static final int capture_preview=2131165268;


        public static final int capture_scan_line=2131165269;


        public static final int decode=2131165287;


        /**
         Message  Parsing failed prompt MSG
         */
        public static final int decode_failed=2131165288;


        /**
         Message  Decoding succeeded prompt MSG
         */
        public static final int decode_succeeded=2131165289;



        public static final int qr_tips_text_view=2131165412;


        /**
         Message  Exiting Application MSG
         */
        public static final int quit=2131165413;




        public static final int restart_preview=2131165415;


        /**
         Message  Displays decoded results on the screen MSGs
         */
        public static final int return_scan_result=2131165416;


        public static final int textView1=2131165478;


        public static final int titleBg=2131165482;
    }
    public static final class drawable {
        private drawable() {
        }


        public static final int dfqp_qr_back=2131099751;


        /**
         The background code
         */
        public static final int dfqp_qr_code_bg=2131099752;


        public static final int dfqp_qr_scan_line=2131099753;


        /**
         The shadow
         */
        public static final int dfqp_qr_shadow=2131099754;




        /**
         The title
         */
        public static final int dfqp_qr_title_bg=2131099755;
    }
}
