/*
 * Debug screen that sends one hand-entered key/value pair to the watch. The user types a numeric
 * key and a value, then presses either the integer button, which packs the value as a 16-bit
 * entry, or the string button, which packs it as text. Each press builds a fresh
 * AllInOneDictionary holding just that one entry and passes it to PebbleConnection.sendRaw. Input
 * that does not parse as an int is logged and nothing is sent.
 */
package de.elteLio.allInOne.gui;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.connection.AllInOneDictionary;
import de.elteLio.allInOne.connection.PebbleConnection;
import de.elteLio.allInOne.control.Util;

public class DebugFragment extends Fragment
{

    private EditText idText;
    private EditText valueText;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Fetched once per view creation and captured by the click listener below.
        final PebbleConnection connection = PebbleConnection.getInstance(this.getActivity());

        final View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // Covers both buttons; a bad key or value stops the message before sendRaw is
                // reached.
                try
                {
                    // Fresh per click, so each message holds only the single entry added below.
                    final AllInOneDictionary data = new AllInOneDictionary();

                    // One listener serves both buttons and picks the value type from the clicked
                    // view's id.
                    switch(view.getId())
                    {
                        case R.id.send_int_button:

                            // The value goes out in the 16-bit field, so 0..65535 arrive as
                            // typed; text that is not an int throws NumberFormatException and
                            // nothing is sent.
                            final int intValue = Integer.valueOf(DebugFragment.this.valueText.getText().toString());
                            data.addUint16(Integer.valueOf(DebugFragment.this.idText.getText().toString()), (short) intValue);
                            Log.i(Util.LOG_TAG, "Send Debug Message: " + Integer.valueOf(DebugFragment.this.idText.getText().toString()) + ":" + intValue);
                            connection.sendRaw(data);
                            break;

                        case R.id.send_string_button:

                            // The key is parsed first, so a non-numeric key throws and no string
                            // is sent.
                            data.addString(Integer.valueOf(DebugFragment.this.idText.getText().toString()), DebugFragment.this.valueText.getText().toString());
                            Log.i(Util.LOG_TAG, "Send Debug Message: " + Integer.valueOf(DebugFragment.this.idText.getText().toString()) + ":" + DebugFragment.this.valueText.getText().toString());
                            connection.sendRaw(data);
                            break;

                        default:
                            break;
                    }
                }
                catch(final NumberFormatException e)
                {
                    Log.e(Util.LOG_TAG, "ID or value is not an int");
                }
            }
        };

        // idText and valueText are set here, before any click can reach the listener that reads
        // them.
        final View view = inflater.inflate(R.layout.fragment_debug, container, false);

        final Button sendIntButton = (Button) view.findViewById(R.id.send_int_button);
        final Button sendStringButton = (Button) view.findViewById(R.id.send_string_button);
        this.idText = (EditText) view.findViewById(R.id.id_text);
        this.valueText = (EditText) view.findViewById(R.id.value_text);

        sendIntButton.setOnClickListener(clickListener);
        sendStringButton.setOnClickListener(clickListener);

        return view;
    }
}
