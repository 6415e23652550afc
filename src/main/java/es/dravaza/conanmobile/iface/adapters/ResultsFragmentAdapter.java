/*
 * Maps each pager position to a newly created fragment, with the PAGE_ constants as positions and
 * PAGE_COUNT as the page total reported by getCount. getItem keeps no reference to what it builds;
 * FragmentPagerAdapter calls it only when the FragmentManager holds no fragment for that position
 * yet.
 */
package es.dravaza.conanmobile.iface.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import es.dravaza.conanmobile.iface.adapters.fragments.CompatAppsFragment;
import es.dravaza.conanmobile.osi_recommendations.OSIRecommendationsFragment;
import es.dravaza.conanmobile.permissions.PermissionsFragment;
import es.dravaza.conanmobile.results.ResultFragment;
import es.dravaza.conanmobile.securityprofile.SettingsFragment;
import es.dravaza.conanmobile.service.ServiceFragment;

/**
 * FragmentPagerAdapter utilizado para intercambiar entre las 6 páginas de resultados según el fragmento seleccionado.
 * <ul>
 * <li>ResultFragment
 * <li>SettingsFragment
 * <li>CompatAppsFragment
 * <li>PermissionsFragment
 * <li>ServiceFragment
 * <li>OSIRecommendationsFragment
 * </ul>
 */
@SuppressWarnings("unused")
public class ResultsFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Must equal the number of PAGE_ positions, 0 through 5; a larger value would make the pager
     * request positions that only reach the default case.
     */
    private static final int PAGE_COUNT = 6;

    /**
     * Reordering these values reorders the pages in the pager.
     */
    private static final int PAGE_RESULTS = 0;
    private static final int PAGE_SETTINGS = 1;
    private static final int PAGE_APPS = 2;
    private static final int PAGE_PERMS = 3;
    private static final int PAGE_SERVICE = 4;
    private static final int PAGE_RECOMMENDATIONS = 5;

    public ResultsFragmentAdapter(final FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(final int position) {

        // Depending on the selected position the corresponding results fragment
        // is shown in the ViewPager.
        Fragment selectedFragment;
        // Each case must break, or the following case would overwrite the chosen fragment.
        switch (position) {
            case PAGE_RESULTS:
                selectedFragment = new ResultFragment();
                break;
            case PAGE_SETTINGS:
                selectedFragment = new SettingsFragment();
                break;
            case PAGE_APPS:
                selectedFragment = new CompatAppsFragment();
                break;
            case PAGE_PERMS:
                selectedFragment = new PermissionsFragment();
                break;
            case PAGE_SERVICE:
                selectedFragment = new ServiceFragment();
                break;
            case PAGE_RECOMMENDATIONS:
                selectedFragment = new OSIRecommendationsFragment();
                break;
            // Any position outside 0 to 5 gets a results page instead of null.
            default:
                selectedFragment = new ResultFragment();
                break;
        }

        return selectedFragment;
    }

    /** Gets the number of fragments shown in the adapter. */
	@Override
    public int getCount()
	{
        // Fixed at six pages regardless of scan data.
        return PAGE_COUNT;
    }
}
