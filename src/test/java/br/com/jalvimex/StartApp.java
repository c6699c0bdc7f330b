/*
 * Launches the start screen with the intent a home-screen launcher sends, lets queued work run,
 * then writes what is visible to standard output and asserts nothing. The activity's window and
 * every alert dialog still showing are printed: text views in tree order, then each dialog's
 * title, message and buttons.
 */
package br.com.jalvimex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.jalvimex.ui.activity.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric, from its launcher, with the servers' stand-in running,
 * and prints what the screen shows. Run by the README's start command, not by the test command.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        idleFor(1500);
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            // The shadow list also holds dialogs that were later dismissed, so isShowing drops
            // those; only an AlertDialog has a title, message and buttons to read.
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("== dialog: " + shadowOf((AlertDialog) dialog).getTitle());
                System.out.println("   " + shadowOf((AlertDialog) dialog).getMessage());
                for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                    System.out.println("   [" + ((AlertDialog) dialog).getButton(which).getText() + "]");
                }
            }
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped with its whole subtree, so hidden screens inside
        // the layout add no lines.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print here; an empty TextView prints nothing
        // and, not being a ViewGroup, stops the walk there.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
