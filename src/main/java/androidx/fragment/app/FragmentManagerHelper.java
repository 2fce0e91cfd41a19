package androidx.fragment.app;

/**
 * Placed in FragmentManager's package to reach its package-private noteStateNotSaved.
 */
public final class FragmentManagerHelper {
    public static void noteStateNotSaved(FragmentManager fm) {
        fm.noteStateNotSaved();
    }
}
