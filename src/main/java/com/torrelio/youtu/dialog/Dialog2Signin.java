package com.torrelio.youtu.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.torrelio.youtu.R;
import com.torrelio.youtu.databinding.RecyclerItemSignInBinding;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The check-in week (the check-in info's "days", Monday to Sunday, each {date, signed}) and a button that checks
 * in today: the host gets today's date as the commit input.
 */
public class Dialog2Signin extends DialogFragment {
    public interface DialogSignIn {
        void onSignInCommit(String date);
    }

    private final Context host;
    private final String data;

    public Dialog2Signin(Context host, String data) {
        this.host = host;
        this.data = data;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View view = inflater.inflate(R.layout.dialog_sign_in, null);
        LinearLayout days = view.findViewById(R.id.sign_in_days);
        // Indexed 1 (Sunday) to 7 (Saturday) with an empty entry at 0. The names follow the
        // device's default locale.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        // Cell i gets index (i + 1) % 7 + 1. So i = 0 gives 2 (Monday), i = 5 gives 7 (Saturday)
        // and i = 6 gives 1 (Sunday); an eighth day would show Monday again.
        int i = 0;
        for (JsonElement e : JsonParser.parseString(data).getAsJsonObject().getAsJsonArray("days")) {
            String date = e.getAsJsonObject().get("date").getAsString();
            // Attached to days at once, so the cells appear in the order of the JSON array.
            RecyclerItemSignInBinding cell = RecyclerItemSignInBinding.inflate(inflater, days, true);
            // Monday is Calendar.MONDAY (2) ... Sunday is Calendar.SUNDAY (1)
            cell.itemSignInWek.setText(weekdays[(i++ + 1) % 7 + 1]);
            // Takes the day after "yyyy-MM-", e.g. "07" shown as "7". A date of 8 characters or
            // fewer throws.
            cell.itemSignInDay.setText(String.valueOf(Integer.parseInt(date.substring(8))));
            // Only the string "1" (or the number 1) counts as signed; a missing "signed" key
            // throws.
            cell.itemSignInSelect.setSelected("1".equals(e.getAsJsonObject().get("signed").getAsString()));
        }
        // The host must implement DialogSignIn, or the click throws ClassCastException. Locale.US
        // keeps the digits ASCII, and the device's default time zone decides what today is.
        view.findViewById(R.id.sign_in_commit).setOnClickListener(v -> {
            ((DialogSignIn) host).onSignInCommit(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
            dismiss();
        });
        return new AlertDialog.Builder(requireContext()).setView(view).create();
    }
}
