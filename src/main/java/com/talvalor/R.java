package com.talvalor;

/**
 * R resources - Talvalor
 */
public final class R {
    
    public static final class drawable {
        public static int ic_launcher_foreground = 2131230867;
        public static int ic_launcher = 2131230866;
        public static int logo_empresa = 2131230876;
        
        private drawable() {}
    }
    
    public static final class layout {
        public static int activity_main = 2131492892;
        
        private layout() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        
        private mipmap() {}
    }
    
    public static final class string {
        public static int app_name = 2131755036;
        public static int loading = 2131755088;
        public static int no = 2131755189;
        public static int no_internet = 2131755190;
        public static int retry = 2131755196;
        public static int yes = 2131755207;

        // Biometric
        public static int biometric_prompt_title = 2131755045;
        public static int biometric_prompt_subtitle = 2131755044;
        public static int biometric_prompt_description = 2131755042;
        public static int biometric_prompt_negative_button = 2131755043;
        public static int biometric_success = 2131755046;
        public static int biometric_error_no_biometric = 2131755039;
        public static int biometric_error_hw_unavailable = 2131755038;
        public static int biometric_error_none_enrolled = 2131755040;
        public static int biometric_error_title = 2131755041;
        public static int enable_biometric_title = 2131755069;
        public static int enable_biometric_message = 2131755068;

        // Download
        public static int download_started = 2131755067;
        public static int download_failed = 2131755066;

        // Share
        public static int share_failed = 2131755201;
        public static int share_preparing = 2131755202;
        public static int share_video_title = 2131755203;
        
        private string() {}
    }
    
    public static final class style {
        public static int AppTheme = 2131820555;
        
        private style() {}
    }
    
    public static final class xml {
        public static int network_security_config = 2131951617;
        public static int file_paths = 2131951616;
        
        private xml() {}
    }
    
    public static final class color {
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int colorAccent = 2131099696;
        
        private color() {}
    }
    
    public static final class id {
        public static int webView = 2131296752;
        public static int progressBar = 2131296615;
        public static int errorText = 2131296435;
        public static int retryButton = 2131296622;
        public static int fullscreenContainer = 2131296459;
        public static int swipeRefresh = 2131296691;
        
        private id() {}
    }
    
    private R() {}
}
