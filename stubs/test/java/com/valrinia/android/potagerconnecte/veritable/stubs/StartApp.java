/*
 * The app's start on this machine, where Robolectric is the phone and StandInGarden the garden:
 * SplashscreenActivity launched as a new user launches it, with the permissions granted,
 * Bluetooth on and the garden in range, walked from the Starter screen through Scan and Connect
 * to the dashboard. It prints each screen with its texts and saves a screenshot of each under
 * target/screens/. Run by the README's start command.
 */
package com.valrinia.android.potagerconnecte.veritable.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Scan.ScanActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Splash.SplashscreenActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Starter.StarterActivity;
import com.valrinia.android.potagerconnecte.veritable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int screens;

    @Test
    public void start() throws IOException {
        Host host = new Host();
        host.grantPermissions();
        // A garden that has been growing a tomato for three weeks and basil for two months.
        Calendar tomato = Calendar.getInstance();
        tomato.add(Calendar.DAY_OF_YEAR, -21);
        Calendar basil = Calendar.getInstance();
        basil.add(Calendar.DAY_OF_YEAR, -60);
        new StandInGarden("VERITABLE00A1B2C3", "C4:64:E3:00:A1:B2")
                .planted(0, "VRT-TOMCER-0001", tomato.get(Calendar.DAY_OF_MONTH), tomato.get(Calendar.MONTH) + 1, tomato.get(Calendar.YEAR))
                .planted(2, "VRT-BASILI-0001", basil.get(Calendar.DAY_OF_MONTH), basil.get(Calendar.MONTH) + 1, basil.get(Calendar.YEAR))
                .inRange();

        show(host.launch(SplashscreenActivity.class, 500));
        show(host.run(4000));
        host.top(StarterActivity.class).findViewById(R.id.starter_connect_button).performClick();
        show(host.run(1000));
        RecyclerView devices = host.top(ScanActivity.class).findViewById(R.id.devicesRecyclerView);
        devices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deviceCardView).performClick();
        show(host.run(0));
        show(host.run(5000));
        host.top(MainActivity.class);
    }

    private void show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        String name = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
        System.out.println("== " + name + texts);
        File folder = new File("target/screens");
        folder.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
