/*
 * Dialog for choosing the integer "baby_looping" setting from a radio group and saving it to
 * default shared preferences. On creation it checks the radio child whose index equals the stored
 * value, defaulting to 2. On submit it parses the selected button's label as an integer, stores
 * it, and dismisses the dialog.
 */
package com.mellavex.bluetooth;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class BabyDialog extends DialogFragment {
    SharedPreferences prefsy;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public BabyDialog() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_baby_dialog, container, false);
        Button button = rootView.findViewById(R.id.submitButton);
        final RadioGroup loopingRadioGroup = rootView.findViewById(R.id.moodRadioGroup);
        
        prefsy = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        int checked = prefsy.getInt("baby_looping", 2);
        
        // The stored value is used here as a child index, while submit stores the button's label.
        // The two agree only when each label equals its position, e.g. label "2" on the third
        // child.
        loopingRadioGroup.check(loopingRadioGroup.getChildAt(checked).getId());
        
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int selectedId = loopingRadioGroup.getCheckedRadioButtonId();
                RadioButton selectedRadioButton = rootView.findViewById(selectedId);
                // parseInt throws NumberFormatException if the label is not a plain integer.
                int checked_num = Integer.parseInt(selectedRadioButton.getText().toString());
                
                prefsy.edit().putInt("baby_looping", checked_num).commit();
                dismiss();
            }
        });
        
        return rootView;
    }
}
