package quavavex.shared.core;

public final class R {
	public static final class layout
	{
		public static final int main = 2130903075;
		public static final int browselibrarygriditem = 2130903066;
		public static final int browselibraryitem = 2130903067;
		public static final int password = 2130903093;
		public static final int separatedlistheader = 2130903102;
	};
	
	public static final class id
	{
		public static final int CancelButton = 2131624095;
		public static final int EditText01 = 2131624091;
		public static final int LinearLayout01 = 2131624038;
		public static final int image = 2131623983; 
		public static final int MainScrollView = 2131624086;
		public static final int MainLayout = 2131624087;
		public static final int OkButton = 2131624094;
		public static final int UsernameTextView = 2131624088;
		public static final int layout = 2131624027;
		public static final int UsernameEditText = 2131624089;
		public static final int RememberCheckBox = 2131624093;

		public static final int text = 2131624028;
		public static final int PasswordTextView = 2131624090;
		public static final int PasswordEditText = 2131624092;
		public static final int list_header_title = 2131624122;
	};
	
	
	public static final class string
	{
		public static final int app_name = 2131165252;
		public static final int hello = 2131165258;
		public static final int vendor = 2131165260;
	};
	
	public static final class drawable
	{
		public static final int icon = 2130837715;
		public static final int list_item_background = 2130837718;
		public static final int stub = 2130837757;
	};
}
