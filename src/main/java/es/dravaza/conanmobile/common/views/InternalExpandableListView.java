/*
 * An ExpandableListView that draws its group indicator in a strip at the right edge and records
 * which groups are expanded. Both constructors call setDefaults, which sizes the strip from the
 * indicator drawable and installs listeners that maintain expandedGroups; onSizeChanged then
 * places the strip using that width.
 */
package es.dravaza.conanmobile.common.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import es.dravaza.conanmobile.R;

import java.util.ArrayList;
import java.util.List;

public class InternalExpandableListView extends ExpandableListView {
	private static final int BOUNDS_SIZE = 60;

	/**
	 * Expanded group positions, each at most once, in the order they were expanded;
	 * getExpandedGroups returns this live list, not a copy.
	 */
	private transient final List<Integer> expandedGroups = new ArrayList<>();
	private transient int boundsSize = BOUNDS_SIZE;

	public InternalExpandableListView(Context context) {
		super(context);
		setDefaults(context);
	}

	public InternalExpandableListView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setDefaults(context);
	}

	public final void setDefaults(Context context) {
		setFooterDividersEnabled(true);
		setHeaderDividersEnabled(true);
		setScrollBarStyle(ExpandableListView.SCROLLBARS_OUTSIDE_OVERLAY);
		Drawable groupIndicator = context.getResources().getDrawable(R.drawable.group_indicator);
		// Drawable width plus right padding plus 15dp, truncated to whole pixels; e.g. a 24px
		// drawable, 8px padding and density 1.5 give 24 + 8 + 22 = 54.
		this.boundsSize = groupIndicator.getIntrinsicWidth() + this.getPaddingRight() + (int) (15 * context.getResources().getDisplayMetrics().density);
		setGroupIndicator(groupIndicator);

		setOnGroupExpandListener(new OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int positionId) {
				if (!expandedGroups.contains(positionId)) {
					expandedGroups.add(positionId);
				}
			}
		});
		setOnGroupCollapseListener(new OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int positionId) {
				if (expandedGroups.contains(positionId)) {
					// The Integer cast selects remove(Object); remove(int) would drop the entry at
					// that index instead.
					expandedGroups.remove((Integer) positionId);
				}
			}
		});
	}

	public List<Integer> getExpandedGroups() {
		return expandedGroups;
	}

	@Override
	public void onSizeChanged(int width, int height, int percentageWidth, int oldHeight) {
		super.onSizeChanged(width, height, percentageWidth, oldHeight);
		// The bounds span the last boundsSize pixels of the width; from API 18 the relative form
		// is used, so they follow layout direction.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			setIndicatorBounds(width - boundsSize, width);
		else
			setIndicatorBoundsRelative(width - boundsSize, width);
	}
}
