package pager;

import androidx.viewpager.widget.PagerAdapter;

/** The pagers' adapter base. */
public abstract class PageAdapter extends PagerAdapter {
}
