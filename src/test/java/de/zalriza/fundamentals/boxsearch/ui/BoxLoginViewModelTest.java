/*
 * Drives the box login form through Robolectric. A view model is built from two trigger LiveData,
 * a coroutine scope on a job the test keeps, a search config and a box, then bound to the inflated
 * login layout. Clicks and typed text reach the view model through data binding, and its state
 * comes back as view changes. The tests read the triggers and the job to see what the form asked
 * for, so no real login runs.
 */
package de.zalriza.fundamentals.boxsearch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.MutableLiveData;
import android.databinding.DataBindingUtil;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.fundamentals.BindingIds;
import de.zalriza.fundamentals.boxsearch.api.enums.LoginType;
import de.zalriza.fundamentals.boxsearch.api.models.BoxInfo;
import de.zalriza.fundamentals.boxsearch.api.models.BoxSearchConfig;
import de.zalriza.fundamentals.databinding.BoxLoginBinding;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.JobKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The box login form through its view model and binding. */
@RunWith(RobolectricTestRunner.class)
public class BoxLoginViewModelTest {

	@Test
	public void formValidatesSubmitsAndSwitchesToTheOtherLogin() {
		// The activity serves as the lifecycle owner the binding needs for its LiveData to update
		// views.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MutableLiveData<Boolean> loginTrigger = new MutableLiveData<>();
		MutableLiveData<Boolean> submitTrigger = new MutableLiveData<>();
		// Keeping the job lets the test check that switching to the other login cancels the
		// scope's work.
		CompletableJob job = JobKt.Job(null);
		BoxInfo box = new BoxInfo("mac", "Home box", "FRITZ!Box 7590", "box.local", BoxInfo.Connectivity.GATEWAY, LoginType.PASSWORD);
		BoxLoginViewModel viewModel = new BoxLoginViewModel(loginTrigger, submitTrigger,
				CoroutineScopeKt.CoroutineScope(job), new BoxSearchConfig("Media", "Media", java.util.Collections.emptySet()), box);

		BoxLoginBinding binding = DataBindingUtil.inflate(activity.getLayoutInflater(), R.layout.box_login, null, false);
		// Without a lifecycle owner, LiveData-backed expressions in the layout would not refresh
		// the views.
		binding.setLifecycleOwner(activity);
		binding.setVariable(BindingIds.viewModel, viewModel);
		// Bindings apply lazily, so executing them here makes the views show the model before the
		// asserts.
		binding.executePendingBindings();
		assertEquals("Home box", binding.boxNameText.getText().toString());
		assertEquals(activity.getString(R.string.box_login_button_login, "Media"), binding.searchButton.getText().toString());

		// An empty password is refused with the input error and nothing is submitted.
		binding.searchButton.performClick();
		binding.executePendingBindings();
		assertEquals(activity.getString(R.string.box_login_error_input_empty), binding.passwordLayout.getError().toString());
		// Null, not false, shows the submit trigger was never set.
		assertNull(submitTrigger.getValue());

		// The typed password reaches the view model; submitting makes the form busy.
		binding.passwordInput.setText("secret");
		// Two-way binding copies the typed text into the view model without an
		// executePendingBindings call.
		assertEquals("secret", viewModel.getPassword().getValue());
		binding.searchButton.performClick();
		binding.executePendingBindings();
		assertEquals(Boolean.TRUE, submitTrigger.getValue());
		assertEquals(View.VISIBLE, binding.progressBar.getVisibility());
		assertFalse(binding.passwordInput.isEnabled());

		// Changing the login type alone is enough to change the status text.
		viewModel.getLoginType().setValue(LoginType.PUSH_BUTTON);
		binding.executePendingBindings();
		assertEquals(activity.getString(R.string.box_login_error_message_push_button), binding.statusText.getText().toString());

		// The other login cancels the running work and asks for the login.
		binding.loginButton.performClick();
		assertEquals(Boolean.TRUE, loginTrigger.getValue());
		assertTrue(job.isCancelled());
	}

	@Test
	public void correctedPasswordClearsItsError() {
		BoxInfo box = new BoxInfo("mac", "Home box", null, "box.local", BoxInfo.Connectivity.GATEWAY, LoginType.PASSWORD);
		BoxLoginViewModel viewModel = new BoxLoginViewModel(new MutableLiveData<>(), new MutableLiveData<>(),
				CoroutineScopeKt.CoroutineScope(JobKt.Job(null)), new BoxSearchConfig("Media", "Media", java.util.Collections.emptySet()), box);
		// The first submit, with no password, sets the error; the second, with a password, must
		// reset it to false rather than leave it set.
		viewModel.submit();
		viewModel.getPassword().setValue("secret");
		viewModel.submit();
		assertEquals(Boolean.FALSE, viewModel.getPasswordError().getValue());
	}
}
