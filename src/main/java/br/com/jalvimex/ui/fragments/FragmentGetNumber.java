/*
 * Collects a country code, area code and phone number, checks their lengths, and sends them to a
 * remote GetNumSerie endpoint through Volley. The reply is read from its first '{'. An "ERRO "
 * marker shows the server's text in tvErrorMsg; otherwise Gson parses it into GetNumberResponse.
 * On STATUS "OK", AUTORIZACAO becomes Configuration.code and NUNSERIE becomes Configuration.id,
 * the values FragmentCheckCode later compares and sends. The host is then told through
 * OnFragmentInteractionListener with the button id.
 */
package br.com.jalvimex.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class FragmentGetNumber extends Fragment {
    private OnFragmentInteractionListener mListener;
    private ProgressDialog mProgDialog;
    /**
     * Set in onCreateView and written by the response listener for an unparseable reply or a
     * server error message; other failures use toasts.
     */
    private TextView tvErrorMsg;

    public FragmentGetNumber() {
    }

    public static FragmentGetNumber newInstance() {
        return new FragmentGetNumber();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container != null) {
            container.removeAllViews();
        }

        View view = inflater.inflate(R.layout.fragment_get_number, container, false);

        Button button = view.findViewById(R.id.bt_check_number);
        final EditText etCC = view.findViewById(R.id.etCC);
        final EditText etDDD = view.findViewById(R.id.etDDD);
        final EditText etNumber = view.findViewById(R.id.etNumber);
        // Prefilled as the default country code; the user may overwrite it.
        etCC.setText("55");
        tvErrorMsg = view.findViewById(R.id.tvErrorMsg);

        // Pairs DDD with the number field and CC with DDD, each with a length of 2.
        etDDD.addTextChangedListener(new NextViewWatcher(2, etNumber));
        etCC.addTextChangedListener(new NextViewWatcher(2, etDDD));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String CC = etCC.getText().toString();
                String DDD = etDDD.getText().toString();
                String Number = etNumber.getText().toString();

                Log.d("CC", CC);
                Log.d("DDD", DDD);
                Log.d("Nunmber", Number);

                // Counts characters only: DDD "11", a nine-character number and CC "55" pass,
                // while an eight-character number or an empty CC shows number_error.
                if (DDD.length() != 2 || Number.length() != 9 || CC.isEmpty()) {
                    Toast.makeText(view.getContext(), R.string.number_error, Toast.LENGTH_LONG).show();
                } else {
                    mProgDialog = ProgressDialog.show(view.getContext(),
                            view.getContext().getString(R.string.getnumber_title),
                            view.getContext().getString(R.string.wait_message),
                            true, true);

                    getSMS(CC, DDD, Number, view.getContext());
                }

            }
        });

        return view;
    }

    /**
     * Parameters are appended without encoding, and aparelho is always "Android"; a new queue is
     * created per call and stopped after its request.
     */
    private void getSMS(String CC, String DDD, String Number, final Context ctx) {
        RequestQueue queue = Volley.newRequestQueue(ctx);

        String url ="https://www.service.example/Remoto/pg_GetNumSerie/?";
        url += "pais=" + CC + "&";
        url += "ddd=" + DDD + "&";
        url += "celular=" + Number + "&";
        url += "aparelho=" + "Android";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // A reply with no '{' puts get_number_error in tvErrorMsg instead of a
                        // toast.
                        int jsonStart = response.indexOf('{');

                        if (jsonStart < 0) {
                            tvErrorMsg.setText(ctx.getString(R.string.get_number_error));
                            mProgDialog.dismiss();
                            return;
                        }

                        // Only an index above 0 counts, so a marker at position 0 falls through to
                        // JSON parsing.
                        int error = response.indexOf("ERRO ");

                        if (error > 0) {
                            // Shows the text from five characters after the marker up to three
                            // before the end; with the marker at index 10 in a 40-character reply,
                            // that is substring(15, 37).
                            tvErrorMsg.setText(response.substring(error + 5,response.length() - 3));
                            mProgDialog.dismiss();
                            return;
                        }

                        String json = response.substring(jsonStart);
                        Gson gson = new Gson();
                        GetNumberResponse resp = gson.fromJson(json, GetNumberResponse.class);
                        // Dismissed before the status check so both branches close the dialog.
                        mProgDialog.dismiss();
                        if (resp.STATUS.equals("OK")) {
                            Configuration config = Configuration.getInstance();
                            // Stored in memory only; no save call is made here.
                            config.code = resp.AUTORIZACAO;
                            config.id = resp.NUNSERIE;
                            Toast.makeText(ctx, resp.AUTORIZACAO + "", Toast.LENGTH_LONG);
                            onButtonPressed(R.id.bt_check_number);
                        } else {
                            Toast.makeText(ctx, R.string.get_number_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgDialog.dismiss();
                Toast.makeText(ctx, R.string.get_number_error, Toast.LENGTH_SHORT).show();
            }
        });

        // Add the request to the RequestQueue, whose threads end with it.
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Ignored once onDetach has cleared mListener.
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
     * Both overloads call attach, and repeating it only reassigns the same listener.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attach(activity);

    }

    /**
     * Throws when the host lacks the interface, so misuse fails at attachment.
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
        // Cleared so late Volley replies cannot reach a detached activity.
        mListener = null;
    }
}
