package android.support.v4.app;

/**
 * Stand-in for the support library's Fragment, which is not served here: the framework's own.
 */
public class Fragment extends android.app.Fragment {
}
