package com.elleno.imageeditor;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int image_dialog_enter = 2130771980;
        public static final int image_dialog_exit = 2130771981;
        public static final int image_fade_in = 2130771982;
        public static final int image_fade_out = 2130771983;
    }

    public static final class attr {
        private attr() {
        }

        public static final int image_color = 2130837645;
        public static final int image_stroke_color = 2130837646;
    }

    public static final class color {
        private color() {
        }

        public static final int image_color_accent = 2130968701;
        public static final int image_color_black = 2130968702;
        public static final int image_color_blue = 2130968703;
        public static final int image_color_cyan = 2130968704;
        public static final int image_color_primary = 2130968705;
        public static final int image_color_red = 2130968706;
        public static final int image_color_text = 2130968707;
        public static final int image_color_white = 2130968708;
        public static final int image_color_yellow = 2130968709;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int image_color = 2131034245;
        public static final int image_color_margin = 2131034246;
        public static final int image_mode_space = 2131034247;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int image_bg_bottom = 2131099983;
        public static final int image_bg_top = 2131099984;
        public static final int image_btn_arrow = 2131099985;
        public static final int image_btn_cancel = 2131099986;
        public static final int image_btn_clip = 2131099987;
        public static final int image_btn_doodle = 2131099988;
        public static final int image_btn_mosaic = 2131099989;
        public static final int image_btn_ok = 2131099990;
        public static final int image_btn_rect = 2131099991;
        public static final int image_btn_rotate = 2131099992;
        public static final int image_btn_round = 2131099993;
        public static final int image_btn_text = 2131099994;
        public static final int image_btn_undo = 2131099995;
        public static final int image_ic_adjust = 2131099996;
        public static final int image_ic_arrow = 2131099997;
        public static final int image_ic_arrow_checked = 2131099998;
        public static final int image_ic_cancel = 2131099999;
        public static final int image_ic_cancel_pressed = 2131100000;
        public static final int image_ic_clip = 2131100001;
        public static final int image_ic_clip_checked = 2131100002;
        public static final int image_ic_delete = 2131100003;
        public static final int image_ic_doodle = 2131100004;
        public static final int image_ic_doodle_checked = 2131100005;
        public static final int image_ic_mosaic = 2131100006;
        public static final int image_ic_mosaic_checked = 2131100007;
        public static final int image_ic_ok = 2131100008;
        public static final int image_ic_ok_pressed = 2131100009;
        public static final int image_ic_rect = 2131100010;
        public static final int image_ic_rect_checked = 2131100011;
        public static final int image_ic_rotate = 2131100012;
        public static final int image_ic_rotate_pressed = 2131100013;
        public static final int image_ic_round = 2131100014;
        public static final int image_ic_round_checked = 2131100015;
        public static final int image_ic_text = 2131100016;
        public static final int image_ic_text_checked = 2131100017;
        public static final int image_ic_undo = 2131100018;
        public static final int image_ic_undo_disable = 2131100019;
    }

    public static final class id {
        private id() {
        }

        public static final int btn_clip = 2131165233;
        public static final int btn_text = 2131165252;
        public static final int btn_undo = 2131165253;
        public static final int cg_colors = 2131165273;
        public static final int cr_red = 2131165298;
        public static final int cr_white = 2131165299;
        public static final int et_text = 2131165343;
        public static final int ib_clip_cancel = 2131165396;
        public static final int ib_clip_done = 2131165397;
        public static final int ib_clip_rotate = 2131165398;
        public static final int image_canvas = 2131165404;
        public static final int layout_op_sub = 2131165506;
        public static final int rb_arrow = 2131165629;
        public static final int rb_doodle = 2131165630;
        public static final int rb_mosaic = 2131165631;
        public static final int rb_rect = 2131165632;
        public static final int rb_round = 2131165633;
        public static final int rg_modes = 2131165644;
        public static final int tv_cancel = 2131165775;
        public static final int tv_clip_reset = 2131165777;
        public static final int tv_done = 2131165796;
        public static final int vs_op = 2131165936;
        public static final int vs_op_sub = 2131165937;
    }

    public static final class layout {
        private layout() {
        }

        public static final int image_color_layout = 2131296468;
        public static final int image_edit_activity = 2131296469;
        public static final int image_edit_clip_layout = 2131296470;
        public static final int image_edit_opt_layout = 2131296471;
        public static final int image_text_dialog = 2131296472;
    }

    public static final class string {
        private string() {
        }

        public static final int image_cancel = 2131493113;
        public static final int image_clip = 2131493114;
        public static final int image_done = 2131493115;
        public static final int image_doodle = 2131493116;
        public static final int image_mosaic = 2131493117;
        public static final int image_mosaic_tip = 2131493118;
        public static final int image_open_error = 2131493119;
        public static final int image_reset = 2131493120;
        public static final int image_rotate = 2131493121;
        public static final int image_text = 2131493122;
        public static final int image_undo = 2131493123;
    }

    public static final class style {
        private style() {
        }

        public static final int ImageDialogAnimation = 2131558560;
        public static final int ImageEditTheme = 2131558561;
        public static final int ImageTextDialog = 2131558562;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] IMGColorRadio = {2130837645, 2130837646};
        public static final int IMGColorRadio_image_color = 0;
        public static final int IMGColorRadio_image_stroke_color = 1;
    }
}
