package dorlavo.solomo.qinmi;

/**
 * Holds the app's custom permission name as a string constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String qinmi="getui.permission.GetuiService.dorlavo.solomo.qinmi";
    }
}
