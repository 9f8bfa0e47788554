/*
 * Asks for a username and password, prefilled from the launching intent's extras, and returns them
 * to the caller as an activity result. OK returns RESULT_OK and Cancel returns RESULT_CANCELED.
 * Both carry the current field values and the Remember checkbox under the same keys used for
 * input.
 */
package quavavex.shared.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class PasswordActivity extends Activity
{
	/**
	 * These extra keys serve both for the incoming prefill and for the returned result.
	 */
	public static final String SITE = "Site";
	public static final String USERNAME = "Username";
	public static final String PASSWORD = "Password";
	public static final String REMEMBER = "Remember";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			setContentView(R.layout.password);

			// Controls
			EditText UsernameEditText = (EditText)findViewById(R.id.UsernameEditText);
			EditText PasswordEditText = (EditText)findViewById(R.id.PasswordEditText);
			CheckBox RememberCheckBox = (CheckBox)findViewById(R.id.RememberCheckBox);

			// Extract arguments
			Bundle bundle = getIntent().getExtras();

			UsernameEditText.setText(bundle.getString(USERNAME));
			PasswordEditText.setText(bundle.getString(PASSWORD));
			// Remember starts checked when the caller passes no value.
			RememberCheckBox.setChecked(bundle.getBoolean(REMEMBER, true));

			// Handle buttons
			Button OkButton = (Button)findViewById(R.id.OkButton);
			OkButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Finish(true);
				}
			});

			Button CancelButton = (Button)findViewById(R.id.CancelButton);
			CancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Finish(false);
				}
			});
		}
		catch (Exception e)
		{
		}
	}

	private void Finish(boolean bResult)
	{
		Bundle bundle = new Bundle();

		// Controls
		EditText UsernameEditText = (EditText)findViewById(R.id.UsernameEditText);
		String strUsername = UsernameEditText.getText().toString();
		// Both values are trimmed, so leading or trailing spaces typed into the password are
		// dropped.
		strUsername = strUsername.trim();
		EditText PasswordEditText = (EditText)findViewById(R.id.PasswordEditText);
		String strPassword = PasswordEditText.getText().toString();
		strPassword = strPassword.trim();

		bundle.putString(USERNAME, strUsername);
		bundle.putString(PASSWORD, strPassword);
		bundle.putBoolean(REMEMBER, ((CheckBox)findViewById(R.id.RememberCheckBox)).isChecked());

		Intent intent = new Intent();
		intent.putExtras(bundle);
		// The intent is attached even on cancel, so the caller can read what was typed either way.
		setResult(bResult ? RESULT_OK : RESULT_CANCELED, intent);

		finish();
	}
}
