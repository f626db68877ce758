package cm.pass.sdk;

public final class R {
	private R() {
	}

	public static final class anim {
		private anim() {
		}

		public static final int umcsdk_anim_loading = 2130772008;
	}

	public static final class dimen {
		private dimen() {
		}

		public static final int umcsdk_btn_height = 2131034339;
		public static final int umcsdk_capaids_margin = 2131034340;
		public static final int umcsdk_dimen_eight = 2131034341;
		public static final int umcsdk_dimen_fifteen = 2131034342;
		public static final int umcsdk_dimen_ten = 2131034343;
		public static final int umcsdk_dimen_twenty = 2131034344;
		public static final int umcsdk_font_eighteen = 2131034345;
		public static final int umcsdk_font_eleven = 2131034346;
		public static final int umcsdk_font_fourteen = 2131034347;
		public static final int umcsdk_font_seventeen = 2131034348;
		public static final int umcsdk_font_sixteen = 2131034349;
		public static final int umcsdk_font_ten = 2131034350;
		public static final int umcsdk_font_thirteen = 2131034351;
		public static final int umcsdk_font_twenteen = 2131034352;
		public static final int umcsdk_loginbtn_left = 2131034353;
		public static final int umcsdk_loginbtn_margin = 2131034354;
		public static final int umcsdk_min_width = 2131034355;
		public static final int umcsdk_mobilelogo_margin = 2131034356;
		public static final int umcsdk_padding_account = 2131034357;
		public static final int umcsdk_padding_container = 2131034358;
		public static final int umcsdk_server_checkbox_size = 2131034359;
		public static final int umcsdk_server_clause_margin = 2131034360;
		public static final int umcsdk_smscode_login_margin = 2131034361;
		public static final int umcsdk_smscode_margin = 2131034362;
		public static final int umcsdk_title_height = 2131034363;
		public static final int umcsdk_version_margin = 2131034364;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int dialog_loading = 2131099777;
		public static final int umcsdk_check_image = 2131100033;
		public static final int umcsdk_exception_bg = 2131100034;
		public static final int umcsdk_exception_icon = 2131100035;
		public static final int umcsdk_get_smscode_btn_bg = 2131100036;
		public static final int umcsdk_load_complete_w = 2131100037;
		public static final int umcsdk_load_dot_white = 2131100038;
		public static final int umcsdk_login_btn_bg = 2131100040;
		public static final int umcsdk_login_btn_normal = 2131100041;
		public static final int umcsdk_login_btn_press = 2131100042;
		public static final int umcsdk_login_btn_unable = 2131100043;
		public static final int umcsdk_mobile_logo = 2131100044;
		public static final int umcsdk_return_bg = 2131100045;
		public static final int umcsdk_shape_input = 2131100046;
		public static final int umcsdk_sms_normal = 2131100047;
		public static final int umcsdk_sms_press = 2131100048;
		public static final int umcsdk_sms_unable = 2131100049;
		public static final int umcsdk_toast_bg = 2131100050;
		public static final int umcsdk_uncheck_image = 2131100051;
	}

	public static final class string {
		private string() {
		}

		public static final int umcsdk_account_login = 2131558741;
		public static final int umcsdk_account_name = 2131558742;
		public static final int umcsdk_auto_login = 2131558743;
		public static final int umcsdk_auto_login_ing = 2131558744;
		public static final int umcsdk_capability = 2131558745;
		public static final int umcsdk_capaids_text = 2131558746;
		public static final int umcsdk_cmcc_wap = 2131558748;
		public static final int umcsdk_cmcc_wifi = 2131558749;
		public static final int umcsdk_get = 2131558750;
		public static final int umcsdk_get_sms_code = 2131558751;
		public static final int umcsdk_getphonenumber_timeout = 2131558752;
		public static final int umcsdk_getsmscode_failure = 2131558753;
		public static final int umcsdk_hint_passwd = 2131558754;
		public static final int umcsdk_hint_username = 2131558755;
		public static final int umcsdk_local_mobile = 2131558756;
		public static final int umcsdk_login = 2131558757;
		public static final int umcsdk_login_account_info_expire = 2131558758;
		public static final int umcsdk_login_failure = 2131558759;
		public static final int umcsdk_login_ing = 2131558760;
		public static final int umcsdk_login_limit = 2131558761;
		public static final int umcsdk_login_other_number = 2131558762;
		public static final int umcsdk_login_owner_number = 2131558763;
		public static final int umcsdk_login_success = 2131558764;
		public static final int umcsdk_network_error = 2131558765;
		public static final int umcsdk_oauth_version_name = 2131558766;
		public static final int umcsdk_openapi_error = 2131558767;
		public static final int umcsdk_other_wap = 2131558768;
		public static final int umcsdk_other_wifi = 2131558769;
		public static final int umcsdk_permission = 2131558770;
		public static final int umcsdk_permission_no = 2131558771;
		public static final int umcsdk_permission_ok = 2131558772;
		public static final int umcsdk_permission_tips = 2131558773;
		public static final int umcsdk_phonenumber_failure = 2131558774;
		public static final int umcsdk_pref_about = 2131558775;
		public static final int umcsdk_pref_item1 = 2131558776;
		public static final int umcsdk_pref_item2 = 2131558777;
		public static final int umcsdk_pref_value1 = 2131558778;
		public static final int umcsdk_pref_value2 = 2131558779;
		public static final int umcsdk_sms_login = 2131558780;
		public static final int umcsdk_smscode_error = 2131558781;
		public static final int umcsdk_smscode_wait_time = 2131558782;
		public static final int umcsdk_smslogin_failure = 2131558783;
		public static final int umcsdk_sure = 2131558784;
		public static final int umcsdk_switch_account = 2131558785;
		public static final int umcsdk_verify_identity = 2131558786;
		public static final int umcsdk_version_name = 2131558787;
	}
}
