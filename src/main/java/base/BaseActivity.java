package base;

import androidx.appcompat.app.AppCompatActivity;

// The app's base activity: it holds the host of the site that the app wraps.
public class BaseActivity extends AppCompatActivity {
	protected String host = String.format("%s.%s.%s", "www", "kitchenstore", "example");
}
