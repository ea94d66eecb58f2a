package ir.melderel.shahreasb;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated from the
 * resource data. It should not be modified by hand.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int black=0x7f050021;

    public static final int programicon_background=0x7f05004a;

    public static final int purple_200=0x7f05004b;

    public static final int purple_500=0x7f05004c;

    public static final int purple_700=0x7f05004d;

    public static final int teal_200=0x7f05005a;

    public static final int teal_700=0x7f05005b;

    public static final int white=0x7f05005e;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_launcher_background=0x7f070058;

    public static final int ic_launcher_foreground=0x7f070059;
  }

  public static final class id {
    private id() {}

    public static final int button=0x7f08005c;

    public static final int imageView=0x7f0800a5;

    public static final int imageView2=0x7f0800a6;

    public static final int textView=0x7f080120;

    public static final int textView2=0x7f080121;

    public static final int textView3=0x7f080122;

    public static final int webview=0x7f080138;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_errorss=0x7f0b001c;

    public static final int activity_main=0x7f0b001d;

    public static final int activity_startup=0x7f0b001e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher=0x7f0d0000;

    public static final int ic_launcher_round=0x7f0d0001;

    public static final int programicon=0x7f0d0002;

    public static final int programicon_foreground=0x7f0d0003;

    public static final int programicon_round=0x7f0d0004;
  }

  public static final class string {
    private string() {}

    public static final int app_name=0x7f0e001c;
  }

  public static final class style {
    private style() {}

    public static final int Theme_شهراسب=0x7f0f010a;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules=0x7f110000;

    public static final int data_extraction_rules=0x7f110001;

    public static final int file_paths=0x7f110002;
  }
}
