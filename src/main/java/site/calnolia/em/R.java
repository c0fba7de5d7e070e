package site.calnolia.em;

/** Android resource IDs. */
public final class R {
    private R() {}

    public static final class string { public static int app_name = 2131230721; private string() {} }
    public static final class xml { public static int network_security_config = 2131427328; private xml() {} }
    public static final class style { public static int Theme_EminEdu = 2131296264; private style() {} }
}
