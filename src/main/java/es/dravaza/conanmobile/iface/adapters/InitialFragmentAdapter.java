/*
 * Supplies the three pages of the initial pager: the main fragment at position 0, the service
 * screen at 1 and the recommendations screen at 2.
 */
package es.dravaza.conanmobile.iface.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import es.dravaza.conanmobile.iface.adapters.fragments.AbstractDravazaFragment;
import es.dravaza.conanmobile.osi_recommendations.OSIRecommendationsFragment;
import es.dravaza.conanmobile.service.ServiceFragment;

public class InitialFragmentAdapter extends FragmentPagerAdapter
{
	private static final int COUNT = 3;

	public InitialFragmentAdapter(FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public android.support.v4.app.Fragment getItem(int position)
	{
		switch (position)
		{
		case 0:
			return AbstractDravazaFragment.newInstance("main");
		case 1:
			return new ServiceFragment();
		case 2:
			return new OSIRecommendationsFragment();

		// Positions outside 0 to 2 fall back to a new main fragment, so getItem never returns
		// null.
		default:
			return AbstractDravazaFragment.newInstance("main");
		}
	}

	@Override
	public int getCount()
	{

		return COUNT;
	}

}
