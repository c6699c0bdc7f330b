/*
 * Drawer listener that slides a content layout sideways in step with an opening drawer, so the
 * content moves along with the drawer.
 */
package br.com.jalvimex.tools;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.jalvimex.R;

public class DrawerOffSet implements DrawerLayout.DrawerListener {

    FrameLayout mLayout;

    public DrawerOffSet(FrameLayout frameLayout) {
        this.mLayout = frameLayout;
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        // The offset runs from 0 when closed to 1 when open. A 300-pixel drawer half open gives
        // 150, negated to -150 for the right drawer so the content moves left.
        float moveFactor = (drawerView.getWidth() * slideOffset);

        if (drawerView.getId() == R.id.navigation_right) {
            moveFactor *= -1;
        }

        mLayout.setTranslationX(moveFactor);
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {

    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }
}
