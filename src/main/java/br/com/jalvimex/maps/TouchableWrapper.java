/*
 * A FrameLayout that reports each ACTION_DOWN as onTouch and each ACTION_UP as onRelease, then
 * passes the event on unchanged to its children. Because dispatchTouchEvent calls the listener
 * directly, setTouchListener must be called before the first down or up event arrives.
 */
package br.com.jalvimex.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

    public TouchableWrapper(Context context) {
        super(context);
    }

    private OnTouchListener onTouchListener;

    public interface OnTouchListener {
        void onTouch();
        void onRelease();
    }

    public void setTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchListener.onTouch(); break;
            case MotionEvent.ACTION_UP:
                onTouchListener.onRelease(); break;
        }
        return super.dispatchTouchEvent(event);
    }
}
