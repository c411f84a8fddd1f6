// Stand-in for com.astuetz.viewpagertabs.ViewPagerTabProvider (ViewPagerTabs library, not served): the pager adapter names its pages.
package com.astuetz.viewpagertabs;

public interface ViewPagerTabProvider {
	String getTitle(int position);
}
