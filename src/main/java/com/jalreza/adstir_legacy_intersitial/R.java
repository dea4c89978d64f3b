package com.jalreza.adstir_legacy_intersitial;

public final class R {
	public static final class attr {
		public static final int adSize = 0x7f010027;
		public static final int adSizes = 0x7f010028;
		public static final int adUnitId = 0x7f010029;
	}
	public static final class integer {
		public static final int google_play_services_version=0x7f0c0004;
	}
	public static final class string {
		public static final int app_name=0x7f08003f;
		public static final int common_google_play_services_unknown_issue=0x7f080024;
	}
	public static final class style {
		public static final int Theme_IAPTheme=0x7f0a00e9;
	}
	public static final class styleable {
		public static final int[] AdsAttrs = {
			0x7f010027, 0x7f010028, 0x7f010029
		};
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
	};
}
