/*
 * Puts the map fragment's own view inside a TouchableWrapper so that presses and releases on the
 * map reach a listener. onCreateView must run before setTouchListener, because the wrapper exists
 * only after it. getView returns the unwrapped map view, not the wrapper.
 */
package br.com.jalvimex.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;

public class TouchableMapFragment extends MapFragment {

    private View mOriginalContentView;
    private TouchableWrapper mTouchView;

    public void setTouchListener(TouchableWrapper.OnTouchListener touchListener) {
        mTouchView.setTouchListener(touchListener);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        mOriginalContentView = super.onCreateView(layoutInflater, viewGroup, bundle);
        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(mOriginalContentView);
        return mTouchView;
    }

    @Override
    public View getView() {
        return mOriginalContentView;
    }

}
