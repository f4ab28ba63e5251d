/*
 * Stand-in: the support PreferenceFragment that SettingsFragment extends is served under no name.
 * com.github.machinarius:preferencefragment holds the same class; this adds nothing to it.
 */
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
