/*
 * A pager adapter that keeps live fragments only for pages the pager asks for. When a page is
 * dropped, it saves that fragment's instance state and removes the fragment. It later recreates
 * the page through the subclass's createFragment and gives the new fragment that saved state. Two
 * lists indexed by page position hold the live fragments and the saved states, padded with nulls.
 * instantiateItem and destroyItem queue their adds and removes on one shared transaction, which
 * finishUpdate commits and runs. setPrimaryItem moves menu visibility and the user-visible hint to
 * the current page. saveState and restoreState carry both lists through a Bundle.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import de.zalriza.fundamentals.logger.Logger;

import java.util.ArrayList;

/**
 * A pager adapter that stores the state of its fragments but destroys them
 * when they are scrolled outside the cache area.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Opened lazily by the first add or remove of an update pass and cleared when finishUpdate
     * commits it.
     */
    private FragmentTransaction currentTransaction = null;
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment currentFragment = null;
    
    public FragmentStatePagerAdapter(final FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
    
    @SuppressWarnings("unused")
    public Fragment getFragment(final int position) {
        // Positions past the end of the list, like positions whose fragment was destroyed, yield
        // null.
        return fragments.size() > position ? fragments.get(position) : null;
    }
    
    public abstract Fragment createFragment(int position);
    
    @Override
    public void startUpdate(final ViewGroup container) {
    }
    
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        Fragment fragment;
        // A fragment still alive for this position is returned as is, without touching the
        // transaction.
        if (fragments.size() > position) {
            fragment = fragments.get(position);
            if (fragment != null) {
                return fragment;
            }
        }
        
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        
        fragment = createFragment(position);
        
        // A state saved when this position was destroyed is handed to the new fragment before it
        // is added.
        if (savedStates.size() > position) {
            Fragment.SavedState savedState = savedStates.get(position);
            if (savedState != null) {
                fragment.setInitialSavedState(savedState);
            }
        }
        // Pads with nulls so set works, e.g. size 2 and position 4 add three nulls.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // New pages start hidden; setPrimaryItem makes the current one visible.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        currentTransaction.add(container.getId(), fragment);
        
        return fragment;
    }
    
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        Fragment fragment = (Fragment) object;
        
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        // The list index is in range here because instantiateItem padded the fragment list for
        // this position.
        savedStates.set(position, fragmentManager.saveFragmentInstanceState(fragment));
        fragments.set(position, null);
        
        currentTransaction.remove(fragment);
    }
    
    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        Fragment fragment = (Fragment) object;
        // Only a change of primary page flips the flags, so repeated calls for the same page do
        // nothing.
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentFragment = fragment;
        }
    }
    
    @Override
    public void finishUpdate(final ViewGroup container) {
        if (currentTransaction != null) {
            // Allowing state loss keeps the commit from throwing after the activity state is
            // saved; executing the pending work right away makes the added fragments available at
            // once.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }
    
    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // A page's view is matched by identity with the fragment's own root view.
        return ((Fragment) object).getView() == view;
    }
    
    @Override
    public Parcelable saveState() {
        Bundle state = null;
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            // The array keeps null entries for positions never destroyed, so indexes still match
            // positions after a restore.
            state.putParcelableArray("states", fss);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                // Live fragments are stored by position, e.g. page 3 under "f3".
                String key = "f" + i;
                fragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }
    
    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            // The class loader must be set before the saved states are read back from the bundle.
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            savedStates.clear();
            fragments.clear();
            if (fss != null) for (Parcelable fs : fss) savedStates.add((Fragment.SavedState) fs);
            
            Iterable<String> keys = bundle.keySet();
            for (String key : keys) {
                // The "f" prefix separates page keys from the "states" entry.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Restored pages start hidden until setPrimaryItem picks the current one.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    } else {
                        Logger.warn("FragmentStatePagerAdapter", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }
}
