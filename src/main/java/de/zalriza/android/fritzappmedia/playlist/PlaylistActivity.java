/*
 * Shows one playlist by hosting a PlaylistFragment in the activity's content area and handing it
 * the playlist id from the launching intent. After recreation it finds the existing fragment by
 * its tag instead of adding another, so later calls such as setBottomInset reach the fragment on
 * screen. Up navigation and taps on the mini player both return to MainActivity with a section
 * number in an extra, reusing an existing MainActivity through CLEAR_TOP and SINGLE_TOP.
 */
package de.zalriza.android.fritzappmedia.playlist;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.gui.MainActivity;
import de.zalriza.android.fritzappmedia.gui.PlayingNowMiniFragment;
import de.zalriza.android.fritzappmedia.gui.ServiceConnectionBaseActivity;

public class PlaylistActivity extends ServiceConnectionBaseActivity implements PlayingNowMiniFragment.PlayingNowHost {

    private PlaylistFragment playlistFragment              = null;

	/**
	 * The playlist id travels under the "EXTRA_NAME" extra and is passed on to the fragment.
	 */
	public static Intent createIntent(final Context context, final String playlistId) {
		return new Intent(context, PlaylistActivity.class
		).putExtra("EXTRA_NAME", playlistId);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // When the activity is already finishing after super.onCreate, no fragment is added and
        // the action bar is left alone.
        if (isFinishing())
            return;

		// Only a fresh start adds the fragment; on recreation the fragment manager restores it,
		// and adding it again would stack a second copy.
		if (savedInstanceState == null) {
            playlistFragment = new PlaylistFragment();
			Bundle args = new Bundle();
			// Copies the id from the intent extra that createIntent sets.
			args.putString("EXTRA_NAME", getIntent().getExtras().getString("EXTRA_NAME"));
			playlistFragment.setArguments(args);
			getSupportFragmentManager()
			.beginTransaction()
			.add(android.R.id.content, playlistFragment, PlaylistFragment.class.getName())
			.commit()
			;
		}
		else {
			final Fragment fragment = getSupportFragmentManager().findFragmentByTag(PlaylistFragment.class.getName());
			if (fragment instanceof PlaylistFragment) {
				playlistFragment = (PlaylistFragment) fragment;
			}
		}

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.fragment_title_playlist);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.playlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up goes to MainActivity rather than back; CLEAR_TOP with SINGLE_TOP brings an
			// existing instance forward and drops the screens above it.
			startActivity(new Intent(this, MainActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
			.putExtra("de.zalriza.android.fritzappmedia.gui.MainActivity.EXTRA_SHOW_SECTION", 2)
			);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ignored when the window has no action bar.
	 */
	public void setSubtitle(String subtitle) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(subtitle);
		}
	}


    /**
     * Welche Mini-PlayControl-Leiste soll angezeigt werden?
     */
    @Override
    public boolean isMiniPlayerSuppressed() {
        // Returning false keeps the mini player visible on this screen.
        return false;
    }

    /**
	 * Wird eine PlayingNowMiniFragment {@link PlayingNowMiniFragment} aktiv, weil Medien ins Spiel ist wird bei Tab auf diese durchgereicht.
	 */
	@Override
	public void onPlayingNowMiniClick(final View view) {
        startActivity(
                new Intent(
                        this,
                        MainActivity.class
                ).addFlags(
                    	Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                ).putExtra(
                        "de.zalriza.android.fritzappmedia.gui.MainActivity.EXTRA_SHOW_SECTION",
                        3
                )
        );
	}

    @Override
    public void setBottomInset(int bottomInset) {
        // An inset that arrives while no fragment is known is dropped.
        if (playlistFragment != null)
            playlistFragment.setBottomInset(bottomInset);
    }
}
