package ir.selvora.app;

public final class R {
  private R() {}

  public static final class color {
    public static int neon_violet = 0x7f020004;
    public static int obsidian_bg = 0x7f020007;
    private color() {}
  }

  public static final class drawable {
    public static int icon_cyber_visor = 0x7f040006;
    public static int icon_emerald_portrait = 0x7f040007;
    public static int mascot_connected = 0x7f040008;
    public static int mascot_ps5 = 0x7f040009;
    public static int mascot_standby = 0x7f04000a;
    public static int mascot_turbo = 0x7f04000b;
    public static int mascot_victory = 0x7f04000c;
    public static int mascot_warning = 0x7f04000d;
    private drawable() {}
  }

  public static final class font {
    public static int vazirmatn_bold = 0x7f050000;
    public static int vazirmatn_regular = 0x7f050001;
    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int vpn_channel_description = 0x7f0a005a;
    public static int vpn_channel_name = 0x7f0a005b;
    private string() {}
  }

  public static final class style {
    public static int Theme_SelvoRa = 0x7f0b000a;
    private style() {}
  }
}
