package quavavex.shared.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does what Android does for the app and Robolectric leaves out: launches the activities the app
 * starts, one task stack with its lifecycle and results, creates MainService when the app starts
 * it, gives MediaPlayer media info, and keeps the main looper's clock in step with real time.
 */
public class AppHost {

	public final MainApplication app = (MainApplication)RuntimeEnvironment.getApplication();
	/** Intents started that no activity of the app handles (a browser page, for example). */
	public final List<Intent> external = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private long lastPump = System.nanoTime();

	public AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/** Starts the launcher activity as Android would, with the extras ActivityConnect passes. */
	public Activity launch(String strAccessKey) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ConnectActivity.class);
		if (strAccessKey != null) {
			intent.putExtra("AccessKey", strAccessKey);
			intent.putExtra("AutoConnect", true);
		}
		start(intent, -1);
		pump();
		return top();
	}

	/** Connects to the address from the start and picks the mode with this title on the mode list. */
	public Activity choose(int nPort, String strMode) {
		launch("127.0.0.1:" + nPort);
		return pick(strMode);
	}

	/** Picks the mode with this title on the mode list. */
	public Activity pick(String strMode) {
		ListView modes = waitFor(ModeActivity.class, 20000).findViewById(R.id.ModeListView);
		for (int z = 0; z < modes.getCount(); z++)
			if (modes.getItemAtPosition(z) instanceof ModeManager.Mode && ((ModeManager.Mode)modes.getItemAtPosition(z)).m_strTitle.equals(strMode))
				modes.performItemClick(null, z, z);
		settle(() -> !(top() instanceof ModeActivity), 10000);
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity activity = top();
		return cls.isInstance(activity) ? (T)activity : null;
	}

	/** Runs the app until the condition holds; false when it does not within the time. */
	public boolean settle(BooleanSupplier condition, long nTimeoutMs) {
		long nEnd = System.currentTimeMillis() + nTimeoutMs;
		while (true) {
			pump();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > nEnd)
				return false;
			try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
		}
	}

	public <T extends Activity> T waitFor(Class<T> cls, long nTimeoutMs) {
		settle(() -> top(cls) != null, nTimeoutMs);
		return top(cls);
	}

	/** Runs the app for the given time. */
	public void run(long nMs) {
		settle(() -> false, nMs);
	}

	/** One round of what the system does between the app's steps. */
	public void pump() {
		long nNow = System.nanoTime();
		Duration elapsed = Duration.ofNanos(nNow - lastPump);
		lastPump = nNow;
		shadowOf(Looper.getMainLooper()).idleFor(elapsed);
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (MainService.class.getName().equals(service.getComponent().getClassName()) && app.GetService() == null)
				Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
		}
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(app).peekNextStartedActivity() != null ? nextStarted() : null) != null) {
			if (started.intent.getComponent() == null)
				external.add(started.intent);
			else
				start(started.intent, started.requestCode);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int z = stack.size() - 1; z >= 0; z--) {
			if (stack.get(z).get().isFinishing())
				finish(z);
		}
	}

	private ShadowActivity.IntentForResult nextStarted() {
		Activity any = top();
		if (any != null)
			return shadowOf(any).getNextStartedActivityForResult();
		return new ShadowActivity.IntentForResult(shadowOf(app).getNextStartedActivity(), -1);
	}

	private void start(Intent intent, int nRequestCode) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int z = 0; z < stack.size(); z++) {
				if (stack.get(z).get().getClass().getName().equals(intent.getComponent().getClassName())) {
					for (int y = stack.size() - 1; y >= z; y--)
						stack.get(y).get().finish();
					break;
				}
			}
			for (int z = stack.size() - 1; z >= 0; z--) {
				if (stack.get(z).get().isFinishing())
					finish(z);
			}
		}
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
			stack.add(Robolectric.buildActivity(cls, intent).setup());
			requestCodes.add(nRequestCode);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void finish(int nIndex) {
		ActivityController<? extends Activity> controller = stack.remove(nIndex);
		int nRequestCode = requestCodes.remove(nIndex);
		boolean bWasTop = nIndex == stack.size();
		Activity activity = controller.get();
		if (bWasTop)
			controller.pause().stop();
		controller.destroy();
		if (bWasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			if (nRequestCode >= 0)
				shadowOf(below.get()).callOnActivityResult(nRequestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			below.restart().resume();
		}
	}

	/** The shown dialog's text, or null. */
	public static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		return texts(dialog.getWindow().getDecorView());
	}

	/** The text of every visible view: texts, hints of empty boxes, and image buttons' words. */
	public static String texts(View view) {
		StringBuilder builder = new StringBuilder();
		collect(view, builder);
		return builder.toString().trim();
	}

	private static void collect(View view, StringBuilder builder) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		CharSequence text = null;
		if (view instanceof EditText && ((EditText)view).getText().length() == 0)
			text = ((EditText)view).getHint();
		else if (view instanceof TextView)
			text = ((TextView)view).getText();
		else if (view instanceof ImageView)
			text = view.getContentDescription();
		if (text != null && text.length() > 0)
			builder.append(text).append('\n');
		if (view instanceof ViewGroup) {
			for (int z = 0; z < ((ViewGroup)view).getChildCount(); z++)
				collect(((ViewGroup)view).getChildAt(z), builder);
		}
	}
}
