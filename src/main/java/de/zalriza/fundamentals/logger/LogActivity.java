/*
 * Shows log lines in a RecyclerView through data binding. onCreate wires a LogViewModel and its
 * LogLoader to the layout, then loads entries from the intent extras, and the listener scrolls to
 * the last line each time the view model publishes a new adapter.
 */
package de.zalriza.fundamentals.logger;

import android.app.ActionBar;
import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.MenuItem;

import de.zalriza.fundamentals.BindingIds;
import de.zalriza.fundamentals.R;
import de.zalriza.fundamentals.databinding.LogListBinding;

public class LogActivity extends Activity {

    private static final String TAG = LogActivity.class.getSimpleName();

    private LogListBinding binding;
    private LogViewModel viewModel;

    /**
     * Reacts only to the adapter property. getLastPosition is the item count minus one, so a list
     * of 40 lines scrolls to index 39, and an empty list yields -1.
     */
    private Observable.OnPropertyChangedCallback listener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (propertyId == BindingIds.adapter) {
                binding.logList.getLayoutManager().scrollToPosition(viewModel.getLastPosition());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        viewModel = new LogViewModel();
        viewModel.setProvider(new LogLoader());
        viewModel.addOnPropertyChangedCallback(this.listener);

        binding = DataBindingUtil.setContentView(this, R.layout.log_activity);
        binding.setViewModel(viewModel);

        binding.logList.setHasFixedSize(true);
        binding.logList.setLayoutManager(new LinearLayoutManager(this));

        // Loading comes after the binding and the layout manager are set, because it fires the
        // adapter change that the listener answers through binding.logList.getLayoutManager().
        viewModel.loadFromBundle(getIntent().getExtras());

        updateActionBar();
    }

    public void updateActionBar() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(viewModel.getTitleRes());
            actionBar.setDisplayHomeAsUpEnabled(viewModel.isHomeUpEnabled());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onDestroy() {
        // Detaching here stops the view model from calling back into a destroyed activity.
        viewModel.removeOnPropertyChangedCallback(this.listener);
        super.onDestroy();
    }

}
