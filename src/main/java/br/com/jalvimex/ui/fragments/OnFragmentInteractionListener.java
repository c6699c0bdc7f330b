/*
 * Callback through which the fragments report, by view id, which step finished.
 */
package br.com.jalvimex.ui.fragments;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(int viewID);
}
