/*
 * Checks a five-character code typed into five separate fields against Configuration.code, and on
 * a match sends it with Configuration.id to a remote GetToken endpoint through Volley. It expects
 * code and id to be filled beforehand, as FragmentGetNumber does. The reply text is parsed with
 * Gson from its first '{' into GetNumberResponse. On STATUS "OK" the returned token is saved and
 * the host activity is told through OnFragmentInteractionListener, using the button id as the
 * signal. The host must implement that interface, or attaching the fragment throws.
 */
package br.com.jalvimex.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.jalvimex.R;
import br.com.jalvimex.file.Configuration;
import br.com.jalvimex.file.GetNumberResponse;
import br.com.jalvimex.tools.NextViewWatcher;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

public class FragmentCheckCode extends Fragment {
    private OnFragmentInteractionListener mListener;
    /**
     * Shown only when the code matches, and closed on every response path of checkSMS, so the
     * click handler and the Volley callbacks share it.
     */
    private ProgressDialog mProgDialog;

    public FragmentCheckCode() {
    }

    public static FragmentCheckCode newInstance() {
        return new FragmentCheckCode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clearing the container drops views left by an earlier fragment; inflate uses
        // attachToRoot false because the framework adds the returned view itself.
        if (container != null) {
            container.removeAllViews();
        }

        View view = inflater.inflate(R.layout.fragment_check_code, container, false);

        final EditText et1 = view.findViewById(R.id.etNumber1);
        et1.requestFocus();

        final EditText et2 = view.findViewById(R.id.etNumber2);
        final EditText et3 = view.findViewById(R.id.etNumber3);
        final EditText et4 = view.findViewById(R.id.etNumber4);
        final EditText et5 = view.findViewById(R.id.etNumber5);

        et1.addTextChangedListener(new NextViewWatcher(1, et2));
        et2.addTextChangedListener(new NextViewWatcher(1, et3));
        et3.addTextChangedListener(new NextViewWatcher(1, et4));
        et4.addTextChangedListener(new NextViewWatcher(1, et5));

        Button button = view.findViewById(R.id.bt_check_code);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are joined in screen order, and an empty field adds nothing, so a partly
                // filled code gives a shorter string that is compared as it is.
                String sCode = et1.getText().toString() +
                        et2.getText().toString() +
                        et3.getText().toString() +
                        et4.getText().toString() +
                        et5.getText().toString();
                // Calling equals on the typed string means a null stored code simply gives false
                // and shows the wrong-code toast.
                if (sCode.equals(Configuration.getInstance().code)) {
                    mProgDialog = ProgressDialog.show(view.getContext(),
                            view.getContext().getString(R.string.check_code_title),
                            view.getContext().getString(R.string.wait_message),
                            true, true);

                    checkSMS(view.getContext(), sCode);
                } else {
                    Toast.makeText(view.getContext(), getString(R.string.wrong_code), Toast.LENGTH_SHORT).show();
                }

            }
        });

        et5.addTextChangedListener(new NextViewWatcher(1, button));

        return view;
    }

    /**
     * Builds the GET URL by appending the stored id and the typed code without encoding. It
     * creates a new queue on each call, which is stopped once its single request finishes.
     */
    private void checkSMS(final Context ctx, String autorizacao) {
        RequestQueue queue = Volley.newRequestQueue(ctx);

        String url ="https://www.service.example/Remoto/pg_GetToken/?";
        url += "nserie=" + Configuration.getInstance().id + "&";
        url += "autoriza=" + autorizacao;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Anything before the first '{' is skipped; a reply with no brace at all
                        // is treated as a failure.
                        int jsonStart = response.indexOf('{');

                        if (jsonStart < 0) {
                            mProgDialog.dismiss();
                            Toast.makeText(ctx, R.string.check_code_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String json = response.substring(jsonStart);
                        Gson gson = new Gson();
                        GetNumberResponse resp = gson.fromJson(json, GetNumberResponse.class);
                        // Dismissing before the status check closes the dialog on both the OK and
                        // the error branch.
                        mProgDialog.dismiss();
                        if (resp.STATUS.equals("OK")) {
                            Configuration config = Configuration.getInstance();
                            // Only the token changes here; save(ctx) then persists the
                            // configuration.
                            config.token = resp.TOKEN;
                            config.save(ctx);
                            onButtonPressed(R.id.bt_check_code);
                        } else {
                            Toast.makeText(ctx, R.string.check_code_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgDialog.dismiss();
                Toast.makeText(ctx, R.string.check_code_error, Toast.LENGTH_SHORT).show();
            }
        });

        // Add the request to the RequestQueue, whose threads end with it.
        queue.addRequestFinishedListener(request -> queue.stop());
        // The finished-listener is registered before add, so it cannot miss the single request's
        // completion.
        queue.add(stringRequest);


    }

    /**
     * Dropped silently once onDetach has cleared mListener.
     */
    public void onButtonPressed(int id) {
        if (mListener != null) {
            mListener.onFragmentInteraction(id);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attach(context);
    }

    /**
     * Both overloads route to attach, and repeated calls only reassign the same listener, so it
     * does no harm if both fire.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attach(activity);

    }

    /**
     * Failing here surfaces a wrong host at attachment rather than at the first callback.
     */
    public void attach(Context activity) {
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing it stops a late Volley reply from calling into a detached activity.
        mListener = null;
    }

}
