package app.solsavia.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.solsavia.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "0.5.12";
    public static final String REVIEW_PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAElVY9f3W5WFFfAELretfzsi53bSg2tgZrTqyxJrl8bMZRrqK2t26jg9PJErXZ1Tq3N9NH5/vUaKSaQbXxRD3wMg==";
    public static final String PLAY_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAllMPBhOKhApAoi1P5IXV55J+b5PFHXwm0zAE6DgCxN08UBC87kRT8ckYGvLi/IK6bJ1XES+/cy50rEsIRerFrHxpZf5p8ItPIA1s4bZKijyDIGVfzG63LCPJlZsRDcJTdO6PttvEkUkVYiGos2pdprh3fFVi26xfLaZWnDKDIqqJU88DnjkjTFP4pBjLIdd4LGamgsngfGEPgUrroAnJrIYrvarkGKUq2ZVuTly4nGf8l95rVusqEVRdlJ7jKaWOIVnkMGTcZnBeButFmFZSFcALsI1TIbLRJ7T1n7EF0oRBQfI0YbVFwBUcYlTLGkbcjU5HZ+ihdpuz32gfmBCDSwIDAQAB";
}
