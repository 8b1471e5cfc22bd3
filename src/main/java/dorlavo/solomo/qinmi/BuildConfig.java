package dorlavo.solomo.qinmi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
