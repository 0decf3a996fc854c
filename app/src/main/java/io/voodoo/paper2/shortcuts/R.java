package io.voodoo.paper2.shortcuts;

public final class R {
	private R() {}

	public static final class drawable {
		public static int ic_shortcut_pen = 0x7f080143;
		public static int ic_shortcut_cubey = 0x7f080141;
		public static int ic_shortcut_gift = 0x7f080142;

		private drawable() {}
	}

	public static final class mipmap {
		public static int ic_shortcut_pen_adaptive = 0x7f0f0006;
		public static int ic_shortcut_cubey_adaptive = 0x7f0f0004;
		public static int ic_shortcut_gift_adaptive = 0x7f0f0005;

		private mipmap() {}
	}

	public static final class color {
		public static int shortcut_icon_background = 0x7f0600e2;

		private color() {}
	}
}
