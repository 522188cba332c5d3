package com.brisabex.realityvision.android.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brisabex.realityvision.android.AppHost;
import com.brisabex.realityvision.android.ConnectToActivity;
import com.brisabex.realityvision.android.MainActivity;
import com.lansaria.insight32.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app started as a phone would start it, against the stand-in video server: a new user opens
 * the app, adds a connection in the form it shows, logs on, and the main screen is saved as
 * target/main-screen.png. Run: mvn -B test -Dtest=MainScreenExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenExample
{
	@Test
	public void logOnAndSaveMainScreen() throws Exception
	{
		final AppHost host = new AppHost();
		try
		{
			host.startServer();
			final MainActivity main = host.openMain();

			// No connection yet: the app opens its connection form
			ConnectToActivity form = host.follow(ConnectToActivity.class);
			((EditText)form.findViewById(R.id.editName)).setText("Stand-in");
			((EditText)form.findViewById(R.id.editHost)).setText("127.0.0.1");
			((EditText)form.findViewById(R.id.editPath)).setText("RV");
			((CheckBox)form.findViewById(R.id.checkBoxSecure)).setChecked(false);
			form.findViewById(R.id.checkBoxPort).performClick();
			((EditText)form.findViewById(R.id.editPort)).setText(String.valueOf(host.server.getPort()));
			form.findViewById(R.id.button01).performClick();

			// Back on the main screen the app connects and asks for the user's name and password
			host.answerLogon(AppHost.USER, AppHost.PASSWORD);
			host.waitFor("the launcher and the call bar", 20000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return host.launcherEnabled(main) && main.findViewById(R.id.callLayout).getVisibility() == View.VISIBLE;
				}
			});

			View screen = main.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/main-screen.png");
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Main screen saved as " + png.getAbsolutePath());
		}
		finally
		{
			host.close();
		}
	}
}
