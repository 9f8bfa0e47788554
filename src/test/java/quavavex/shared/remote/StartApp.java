package quavavex.shared.remote;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: `mvn -B test -Dtest=StartApp
 * [-Daccesskey=127.0.0.1:52200] [-Dseconds=15]`. Prints each activity that comes up with the
 * text of its visible views, and any dialog it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppHost host = new AppHost();
		host.launch(System.getProperty("accesskey"));
		long nEnd = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "15"));
		String strShown = null;
		String strDialog = null;
		while (System.currentTimeMillis() < nEnd) {
			host.run(200);
			Activity top = host.top();
			String strText = "== " + top.getClass().getName() + "\n" + AppHost.texts(top.getWindow().getDecorView());
			if (!strText.equals(strShown))
				System.out.println(strText);
			strShown = strText;
			strText = AppHost.dialogText();
			if (strText != null && !strText.equals(strDialog))
				System.out.println("== dialog\n" + strText);
			strDialog = strText;
		}
	}
}
