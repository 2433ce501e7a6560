package com.gardefen.remotemic;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent_blue = 2131034137;
        public static int accent_green = 2131034138;
        public static int accent_red = 2131034141;
        public static int accent_yellow = 2131034142;
        public static int bg_dark = 2131034149;
        public static int card_border = 2131034160;
        public static int card_dark = 2131034161;
        public static int mic_glow_active = 2131034813;
        public static int mic_glow_idle = 2131034814;
        public static int text_muted = 2131034892;
        public static int text_primary = 2131034893;
        public static int text_secondary = 2131034894;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_card = 2131165305;
        public static int bg_dialog = 2131165306;
        public static int bg_dot_indicator = 2131165307;
        public static int bg_futuristic_box = 2131165308;
        public static int bg_icon_button = 2131165309;
        public static int bg_mic_button = 2131165310;
        public static int bg_mic_button_active = 2131165311;
        public static int bg_mic_futuristic = 2131165312;
        public static int bg_mic_futuristic_active = 2131165313;
        public static int bg_pill_button = 2131165314;
        public static int bg_pill_footer = 2131165315;
        public static int ic_launcher_background = 2131165339;
        public static int ic_mic = 2131165343;
        public static int ic_terminal = 2131165349;

        private drawable() {
        }
    }

    public static final class id {
        public static int actionButtonsRow = 2131230768;
        public static int actionDivider = 2131230769;
        public static int bottomVoiceSection = 2131230816;
        public static int btnClearText = 2131230821;
        public static int btnCopyText = 2131230822;
        public static int btnDialogCancel = 2131230823;
        public static int btnDialogDone = 2131230824;
        public static int btnDialogMic = 2131230825;
        public static int btnMic = 2131230826;
        public static int btnOpenLogs = 2131230827;
        public static int btnSendToMac = 2131230828;
        public static int btnSheetClearLogs = 2131230829;
        public static int btnSheetCopyLogs = 2131230830;
        public static int dialogGlow = 2131230882;
        public static int etTranscript = 2131230914;
        public static int headerLayout = 2131230943;
        public static int ivMicIcon = 2131230965;
        public static int layoutStatus = 2131230970;
        public static int mainBoxCard = 2131230980;
        public static int micContainer = 2131231007;
        public static int rootLayout = 2131231105;
        public static int scrollViewSheetLogs = 2131231117;
        public static int statusIndicator = 2131231165;
        public static int topBoxBar = 2131231207;
        public static int tvCharCount = 2131231221;
        public static int tvDialogStatus = 2131231222;
        public static int tvDialogTitle = 2131231223;
        public static int tvDialogTranscript = 2131231224;
        public static int tvInstruction = 2131231225;
        public static int tvMacStatus = 2131231226;
        public static int tvSheetLogs = 2131231227;
        public static int tvSubtitle = 2131231228;
        public static int tvTitle = 2131231229;
        public static int viewGlow = 2131231236;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_voice_recognition = 2131427357;
        public static int dialog_logs_sheet = 2131427374;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int hold_to_speak = 2131689525;
        public static int live_transcript_placeholder = 2131689528;
        public static int open_voice_input_settings = 2131689629;
        public static int release_to_type = 2131689635;
        public static int save_host = 2131689636;
        public static int server_host_label = 2131689641;
        public static int status_ready = 2131689645;
        public static int status_recording = 2131689646;
        public static int status_sent = 2131689647;
        public static int status_transcribing = 2131689648;
        public static int test_connection = 2131689649;
        public static int voice_typing_service_name = 2131689650;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_GardefenRemoteMic = 2131755636;
        public static int Theme_GardefenRemoteMic_Dialog = 2131755637;

        private style() {
        }
    }

    public static final class xml {
        public static int recognition_service = 2131886080;

        private xml() {
        }
    }
}
