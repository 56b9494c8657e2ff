package pl.qualalio.mobile;

public final class R {
    public static final class drawable { public static final int icon = 0x7f010001, ic_notify = 0x7f010000; }
}
